/*
 * Runnable that renders one map image per requested year. It parses the map and builds players
 * from the DataModel, putting each AR player's starbase mappings in level order first. It then
 * loads the report files whose year fits each year, draws the map and saves it through PCXEncoder.
 * The dialog receives progress text and error prompts. stop() sets a volatile flag that is checked
 * between files and years. A listener's imageFinished callback sets a flag and notifies under the
 * Worker monitor, and run waits on that monitor before moving to the next year. Failures end up in
 * returnStatus, which getReturnStatus reads.
 */
package zentaro.utils.starmapper2.guiapp;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zentaro.utils.starmapper.encoders.RawImage;
import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.Player;
import zentaro.utils.starmapper2.Starmapper;
import zentaro.utils.starmapper2.StarsMap;
import zentaro.utils.starmapper2.StarsPlaReader;
import zentaro.utils.starmapper2.event.ImageEvent;
import zentaro.utils.starmapper2.event.ImageProgressListener;
import zentaro.utils.starmapper2.event.ProgressListener;
import zentaro.utils.starmapper2.guiapp.DataModel.StarbaseMapping;

class Worker implements Runnable {

    /**
     * Ascending year order lets the run loop consume files with one forward-only cursor shared
     * across all years.
     */
    private static final Comparator fileWrapperComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((FileWrapper) o1).year - ((FileWrapper) o2).year;
        }
    };

    private volatile boolean stopped = false; // signals to the worker that user pressed Stop
    /**
     * Written by the listener and read by run, both inside synchronized (this), so a finish signal
     * is never missed.
     */
    volatile boolean imageFinished; // signals that image has been drawn

    private Throwable returnStatus = null;

    private FileWrapper[] files;
    private int[] years;
    private DrawDialogInit dialog; // dialog for showing "progress"
    private DataModel model;

    Worker(FileWrapper[] files, int[] years, DrawDialogInit dialog, DataModel model) {
        super();
        this.files = files;
        this.years = years;
        this.dialog = dialog;
        this.model = model;
    }

    /**
     * Only values the model actually holds (non-null) are set; each clip edge separately falls
     * back to MAP_BORDER.
     */
    private ImageParameters prepareImageParameters(DataModel model) {
        ImageParameters ip = new ImageParameters();

        Integer width = model.getImageWidth();
        if (width != null) {
            ip.setInt("width", width.intValue());
        }
        Integer height = model.getImageHeight();
        if (height != null) {
            ip.setInt("height", height.intValue());
        }

        int west = ImageParameters.Clip.MAP_BORDER;
        int south = ImageParameters.Clip.MAP_BORDER;
        int east = ImageParameters.Clip.MAP_BORDER;
        int north = ImageParameters.Clip.MAP_BORDER;

        Integer west_ = model.getClipWest();
        if (west_ != null) {
            west = west_.intValue();
        }
        Integer south_ = model.getClipSouth();
        if (south_ != null) {
            south = south_.intValue();
        }
        Integer east_ = model.getClipEast();
        if (east_ != null) {
            east = east_.intValue();
        }
        Integer north_ = model.getClipNorth();
        if (north_ != null) {
            north = north_.intValue();
        }

        ip.setObject("clip", new ImageParameters.Clip(west, south, east, north));

        Boolean names = model.isDrawNames();
        if (names != null) {
            ip.setBoolean("draw.names", names == Boolean.TRUE);
        }

        Boolean uninhabited = model.isDrawUninhabited();
        if (uninhabited != null) {
            ip.setBoolean("draw.uninhabited", uninhabited == Boolean.TRUE);
        }

        Boolean nu = model.isDrawNamesUninhabited();
        if (nu != null) {
            ip.setBoolean("draw.names.uninhabited", nu == Boolean.TRUE);
        }

        ip.setBoolean("buffer.reuse", true);

        return ip;
    }

    public void run() {
        StarsMap map;

        try {
            map = Starmapper.parseMap(model.getMapFile(), model.getSignature());

            Starmapper sm = new Starmapper(map);

            // Sorts the caller's array in place.
            Arrays.sort(files, fileWrapperComparator);
            ImageParameters ip = prepareImageParameters(model);

            // add progress listeners
            DrawingProgressListener listener = new DrawingProgressListener(dialog);

            sm.addImageProgressListener(listener);
            sm.addProgressListener(listener);

            // Indexed by slot; slots without a name stay null and are not added to the map. Slot i
            // is registered as player i + 1, which file.player - 1 maps back to.
            Player[] players = new Player[DataModel.NUMBER_OF_PLAYERS];
            for (int i = 0; i < players.length; i++) {
                String name = model.getPlayerName(i);
                if (name != null) {
                    players[i] = new Player(name, model.getPlayerColor(i));
                    boolean ar = model.isPlayerAR(i);
                    players[i].setAR(ar);
                    if (ar) {
                        Map starbases = model.getStarbaseMappings(i);

                        Map temp = new HashMap(DataModel.INITIAL_MAPPINGS);
                        temp.putAll(starbases);
                        List list = new ArrayList(starbases.values());

                        // topological sort; incomplete or circular mappings end the run with an error
                        String err = StarbaseMappingSorter.sort(temp, list);
                        if (err != null) {
                            throw new IllegalArgumentException(name + ": " + err);
                        }

                        // add starbases
                        for (Iterator iter = list.iterator(); iter.hasNext();) {
                            StarbaseMapping m = (StarbaseMapping) iter.next();
                            if (m.isMappedToPop()) {
                                players[i].addStarbaseMapping(m.getName(), m.getPop());
                            } else {
                                players[i].addStarbaseMapping(m.getName(), m.getMappedName());
                            }
                        }
                    }
                    sm.getMap().addPlayer(players[i], i + 1);
                }
            }

            PCXEncoder enc = new PCXEncoder(model.getSignature(), model.getOutputDir());

            boolean preserve = model.isPreserve() == Boolean.TRUE;

            // generowanie!
            int yeari = 0;
            int filei = 0;

            // Example, without preserve: years {2400, 2402} and file years 2399, 2400, 2401, 2402.
            // Year 2400 resets, skips 2399 and loads 2400. Year 2402 resets, skips 2401 and loads
            // 2402. With preserve, nothing is reset and every file up to each year accumulates.
            while (!stopped && yeari < years.length) {
                if (!preserve) sm.reset(); // fresh start for each image, unless storing
                dialog.setInfo("Loading reports for year " + years[yeari]);
                while (!stopped && filei < files.length && files[filei].year <= years[yeari]) {
                    if (preserve || files[filei].year == years[yeari]) { // optimization when not storing
                        StarsPlaReader sparef = null;
                        try {
                            sparef = map.new DefaultStarsPlaReader(new FileReader(files[filei].file), true);

                            sm.addPla(sparef, files[filei].year, players[files[filei].player - 1]);

                        } catch (Throwable e) {
                            if (sparef != null) {
                                try { sparef.close(); } catch (IOException ee) {}
                            }
                            if (!dialog.showError(e)) {
                                dialog.setInfo("Done!");
                                return;
                            }
                        }
                    }
                    filei++;
                }
                // Stopping between files returns without the "Done!" message.
                if (stopped) return;
                // Cleared before drawing so the wait below only accepts a finish signal from this
                // image.
                imageFinished = false;

                dialog.setInfo("Drawing map for year " + years[yeari]);
                RawImage image = sm.drawMap(years[yeari], ip);

                dialog.setInfo("Writing image...");
                try {
                    enc.save(image, years[yeari]);
                } catch (Throwable e) {
                    // A save failure the user declines to continue breaks out of the year loop to
                    // "Done!"; otherwise the run still waits for the image.
                    if (!dialog.showError(e)) {
                        break;
                    }
                }

                // wait for the image drawing to finish before next image
                synchronized (this) {
                    if (!imageFinished) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // ignore, but stop waiting
                        }
                    }
                    yeari++;
                }
            }

            dialog.setInfo("Done!");
        } catch (Throwable e) {
            returnStatus = e;
            dialog.close();
            return;
        }
    }

    /**
     * Only the loops read this flag, so a draw or save already in progress runs to completion.
     */
    void stop() {
        stopped = true;
    }

    void setReturnStatus(Exception e) {
        returnStatus = e;
    }

    Throwable getReturnStatus() {
        return returnStatus;
    }

    /**
     * Forwards drawing events to the dialog and, on finish, releases run's wait for the current
     * image.
     */
    private final class DrawingProgressListener implements ImageProgressListener, ProgressListener {

        private final DrawDialogInit dialog;

        DrawingProgressListener(DrawDialogInit dialog) {
            super();
            this.dialog = dialog;
        }

        public void imageProgress(ImageEvent e)  {
            dialog.redrawImage(e);
        }

        public void imageStarted(ImageEvent e)  {
            dialog.setImage(e.getImage());
            dialog.redrawImage(e);
        }

        public void imageFinished(ImageEvent e)  {
            dialog.redrawImage(null);
            synchronized (Worker.this) {
                imageFinished = true;
                Worker.this.notify();
            }
        }

        public void imageErrored(ImageEvent e)  {
            // Stores the error but does not signal imageFinished.
            setReturnStatus(e.getException());
        }

    }

}
