package zentaro.utils.starmapper2.guiapp;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

/**
 * GUI-based starmapper interface in java
 */
public class GUIApp {

    /**
     * Resolved once, when the class loads; both file choosers start here and it is the fallback
     * PLA directory.
     */
    static final File APP_HOME = getAppHome();

    private MainFrame mainFrame;

    // A reference to a model
    private DataModel model = null;
    private boolean modelModified = false;

    private EventListenerList modelListeners = new EventListenerList();

    // File choosers for open and save config
    private JFileChooser loadDialog = null;
    private JFileChooser saveDialog = null;

    private static File getAppHome() {
        String home = System.getProperty("user.dir");
        return new File(home);
    }

    private static String getType(String file) {
        String name = new File(file).getName();
        int dotIx = name.lastIndexOf('.');
        // Extension after the last dot of the file name only: "maps/a.b.XML" gives "XML", "readme"
        // gives null and "foo." gives "".
        return dotIx == -1 ? null : name.substring(dotIx + 1);
    }

    /**
     * Returns replace when object is null, otherwise object itself.
     */
    static Object isNull(Object object, Object replace) {return object == null ? replace : object;}
    /**
     * Maps both null and any value equal to the sentinel _null to null.
     */
    static Object toNull(Object object, Object _null) {return object == null || object.equals(_null) ? null : object;}

    /**
     * With no parent the window is centred on the whole screen; e.g. 200x100 on a 1000x800 screen
     * lands at (400, 350).
     */
    static void centerOnParent(Window window, Window parent) {
        Dimension size = window.getSize();
        Dimension pSize = (parent == null) ? Toolkit.getDefaultToolkit().getScreenSize() : parent.getSize();
        Point pLoc = (parent == null) ? new Point(0, 0) : parent.getLocation();
        window.setLocation(pLoc.x + (pSize.width - size.width) / 2, pLoc.y + (pSize.height - size.height) / 2);
    }
    
    /** 
     * Entry point
     * @param args First argument should be the name of configuration file to load
     */
    public static void main(String[] args) {
        try {
            new GUIApp().start(args);
        }
        catch (Throwable e) {
            // Throwable is caught so class-loading errors such as NoClassDefFoundError also reach
            // the dialog.
            JOptionPane.showMessageDialog(null, new String[] {e.toString(), "Just a guess: make sure you have starmapper2lib.jar somewhere on the CLASSPATH"}, "Critical Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    private void start(String[] args) {
        Splash splash = new Splash();
        splash.setVisible(true);

        // Init the main window
        mainFrame = new MainFrame(this);
        // Closing the main window goes through closeSettings, so unsaved changes are offered for
        // saving before the process exits; when they are kept, the window stays open.
        mainFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeSettings();
                if (!modelModified) {
                    System.exit(0);
                }
            }
        });

        // Load settings if we have any
        if (args.length != 0) {
            // The file-type prompt cannot appear here: modelModified is still false and no model
            // is set yet.
            loadSettings(args[0]);
        }
        // Covers both no argument and a failed load, so the rest of the app always sees a non-null
        // model.
        if (model == null) {
            setModel(new NullSourceDataModel(), true);
        }

        splash.dispose();
        mainFrame.setVisible(true);
    }

    /** Get an appropriate DataModel for given data type */
    private DataModel getModelForSource(String type, String loc) {
        try {
            if (type == null) {
                throw new IllegalArgumentException("Configuration file must have a type");
            }
            // The model class name is the type with the first letter uppercased and the rest lowercased
            String stype = new StringBuffer().append(type.substring(0, 1).toUpperCase()).append(
                type.substring(1).toLowerCase()).toString();
            // The model class must sit in this package and be named after the extension, e.g.
            // "XML" or "xml" both resolve to XmlDataModel. An empty extension makes substring
            // throw, which the catch below reports.
            Class sourceCls = getClass().getClassLoader().loadClass(getClass().getPackage().getName() + "." + stype + "DataModel");
            // The model needs a public constructor taking a single String; loc may be null when a
            // model is made only as a conversion target.
            return (DataModel)sourceCls.getConstructor(String.class).newInstance(new String[] { loc });
        }
        catch (Exception e) {
            mainFrame.showError(e, "Error loading DataModel:");
        }
        return null;
    }

    /** Set a new fully functional DataModel */
    void setModel(DataModel newModel, boolean force) {
        // force skips the prompt; "No" discards the changes, while "Cancel", closing the prompt or a
        // save that was cancelled or failed keeps the current model untouched.
        if (!force && modelModified) {
            int ret = JOptionPane.showConfirmDialog(mainFrame, "Data has been modified - save?");
            if (ret == JOptionPane.YES_OPTION) {
                saveSettings();
            }
            if (ret != JOptionPane.NO_OPTION && modelModified) {
                return;
            }
        }
        this.model = newModel;
        setModelModified(false);
        // Fire the model listeners
        Object listeners[] = modelListeners.getListenerList();
        // EventListenerList stores (class, listener) pairs, so listeners sit at the odd indices.
        for (int i = 1; i < listeners.length; i+= 2) {
            ((ModelListener)listeners[i]).modelReplaced(newModel);
        }
        mainFrame.updateTitle();
    }

    /** Get the DataModel for current configuration */
    DataModel getModel() {
        return model;
    }

    /** Mark the current DataModel as modified or not */
    void setModelModified(boolean modified) {
        // The title is refreshed only on an actual change of the flag.
        if (modelModified != modified) {
            modelModified = modified;
            mainFrame.updateTitle();
        }
    }

    /** Check if current DataModel has been modified */
    boolean getModelModified() {
        return modelModified;
    }

    /** Prompt the user for configuration file and then load it */
    void loadSettings() {
        if (loadDialog == null) {
            loadDialog = new JFileChooser(APP_HOME);
            loadDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            loadDialog.setMultiSelectionEnabled(false);
        }

        if (loadDialog.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            loadSettings(loadDialog.getSelectedFile().getAbsolutePath());
        }
    }

    /** Load settings from specified file or directory */
    void loadSettings(String loc) {
        try {
            DataModel newModel = getModelForSource(getType(loc), loc);

            if (newModel == null) {
                return;
            }

            setModel(newModel, false);
        }
        catch (Throwable e) {
            mainFrame.showError(e, "Error loading settings:");
        }
    }

    /** Close and unload current settings */
    void closeSettings() {
        setModel(new NullSourceDataModel(), false);
    }

    /** Save the current configuration and prompt the user for a filename if there is no default */
    void saveSettings() {
        // A model with no source has nowhere to save, so this falls back to asking for a file.
        if (model.getSource() == null) {
            saveSettingsAs();
        }
        else {
            try {
                model.saveData();
                setModelModified(false);
            }
            catch (IOException e) {
                mainFrame.showError(e, "Error saving data:");
            }
        }
    }

    /** Ask for a filename and then save the configuration */
    void saveSettingsAs() {
        if (saveDialog == null) {
            saveDialog = new JFileChooser(APP_HOME);
            saveDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            saveDialog.setMultiSelectionEnabled(false);
        }

        if (saveDialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            File selFile = saveDialog.getSelectedFile();

            // Only an explicit "No" cancels; any other answer overwrites.
            if (selFile.exists() && JOptionPane.showConfirmDialog(mainFrame, "File already exists, overwrite?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                return;
            }

            saveSettingsAs(selFile.getAbsolutePath());
        }
    }

    /** Save the configuration to given file or directory */
    void saveSettingsAs(String loc) {
        String oldType = model.getType();
        String newType = getType(loc);

        try {
            // Same type saves in place; a different type converts into a fresh model of the new
            // type. A missing extension never matches and ends in the type error from
            // getModelForSource.
            if (oldType.equalsIgnoreCase(newType)) {
                model.saveData(loc);
                setModelModified(false);
            }
            else {
                DataModel newModel = getModelForSource(newType, null);
    
                if (newModel == null) {
                    return;
                }
    
                // Convert data
                DataModel.convert(model, newModel);
    
                // Now write it out
                newModel.saveData(loc);

                // OK, we can switch to new model now
                setModel(newModel, true);
            }
        }
        catch (Throwable e) {
            mainFrame.showError(e, "Error saving data:");
        }
    }

    /** Creates a list of all files in source dir 
     *  that match current config (ie. by selected players) */
    private FileWrapper[] getPlaFiles(boolean[] players, int lastYear) {
        String plaDir = model.getPlaDirectory();
        File defaultDir = (plaDir == null) ? APP_HOME : new File(plaDir);

        if (!defaultDir.exists() || !defaultDir.isDirectory()) {
            JOptionPane.showMessageDialog(mainFrame, "PLA location is not a directory");
            return null;
        }

        FileNamePattern pattern = model.getFileNamePattern();
        String signature = model.getSignature();
        File[] dirFiles = defaultDir.listFiles();
        List al = new ArrayList(dirFiles.length);

        for (int a = 0; a != dirFiles.length; a++) {
            FileWrapper wrap = pattern.parseFileName(defaultDir, dirFiles[a], signature);
            // players is indexed by 1-based player number; lastYear 0 means no upper limit on the
            // year.
            if (wrap != null && players[wrap.player - 1] && (lastYear == 0 || wrap.year <= lastYear)) {
                al.add(wrap);
            }
        }

        // Returning null instead of an empty array lets callers treat both failure cases alike.
        if (al.size() == 0) {
            JOptionPane.showMessageDialog(mainFrame, "No reports to draw in PLA folder");
            return null;
        }
        return (FileWrapper[])al.toArray(new FileWrapper[al.size()]);
    }

    /** Draw a map of a given year */
    void drawYear(boolean[] players) {

        FileWrapper[] tmpFiles = getPlaFiles(players, 0);

        if (tmpFiles == null) {
            return;
        }

        // Find all unique years
        Set s = new HashSet(tmpFiles.length * 2 - 1);
        {
            for (int a = 0; a != tmpFiles.length; a++) {
                s.add(new Integer(tmpFiles[a].year));
            }
        }
        // Sorted ascending and non-empty, so the last element, the latest year, is a valid default
        // choice.
        Integer[] unique = (Integer[])s.toArray(new Integer[s.size()]);
        Arrays.sort(unique);

        // Ask the user which year he wants
        Integer year = (Integer)JOptionPane.showInputDialog(
            mainFrame,
            "Which year?",
            "Draw year",
            JOptionPane.QUESTION_MESSAGE, null,
            unique,
            unique[unique.length - 1]
        );

        if (year == null) {
            return;
        }

        int lastYear = year.intValue();

        // Now trim the array (exclude years from after chosen)
        List fTrimmed = new ArrayList(tmpFiles.length);
        {
            for (int a = 0; a != tmpFiles.length; a++) {
                // getPlaFiles was called with no year limit, so later reports are dropped here.
                if (tmpFiles[a].year <= lastYear) fTrimmed.add(tmpFiles[a]);
            }
        }
        tmpFiles = (FileWrapper[])fTrimmed.toArray(new FileWrapper[fTrimmed.size()]);

        // Now draw
        drawInternal(tmpFiles, lastYear);
    }

    /** This variant of drawYear() expects a year as second param */
    void drawYear(boolean[] players, int lastYear) {

        FileWrapper[] tmpFiles = getPlaFiles(players, lastYear);

        if (tmpFiles == null) {
            return;
        }

        // Now draw
        drawInternal(tmpFiles, lastYear);
    }

    /** Draw map for each year (superimposed on a single image) */
    void drawAllYears(boolean[] players) {

        FileWrapper[] tmpFiles = getPlaFiles(players, 0);

        if (tmpFiles == null) {
            return;
        }

        // Extract years
        Set s = new HashSet(tmpFiles.length * 2 - 1);
        {
            for (int a = 0; a != tmpFiles.length; a++) {
                s.add(new Integer(tmpFiles[a].year));
            }
        }
        // Ascending order matters: drawInternal opens the dialog with years[0], the earliest year.
        int[] years = new int[s.size()];
        {
            int a = 0;
            for (Iterator it = s.iterator(); it.hasNext();) {
                years[a++] = ((Integer)it.next()).intValue();
            }
        }
        Arrays.sort(years);

        // Draw
        drawInternal(tmpFiles, years);
    }

    private void drawInternal(FileWrapper[] files, int year) {
        drawInternal(files, new int[] {year});
    }

    private void drawInternal(FileWrapper[] files, int[] years) {
        // Nothing to draw; no dialog is shown.
        if (years.length == 0) {
            return;
        }

        try {
            // Open dialog
            DrawDialogInit win = new DrawDialogInit(mainFrame, years[0]);
    
            // Spawn the worker and register it
            final Worker worker = new Worker(files, years, win, model);
            // Closing the dialog is what stops the worker.
            win.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    worker.stop();
                }
            });
            // The worker must be started before setVisible, since that call blocks while the modal
            // dialog is open.
            new Thread(worker).start();
    
            // Now show modal dialog and wait
            win.setVisible(true);
    
            // When the window returns, check if there was an error
            Throwable t = worker.getReturnStatus();
            if (t != null) {
                mainFrame.showError(t, "Error occured while drawing:", win);
            }
        }
        catch (Exception e) {
            // Probably initialization error
            mainFrame.showError(e, "Error occured while drawing:");
        }
    }

    /** Invoke AR mapping dialog (mainly needed for cardinal mapping) */
    void manageStarbaseMappings(int player) {
        ARDialog ar = new ARDialog(mainFrame, model, player);
        ar.show();
        // Only an actual change in the dialog marks the model as modified.
        if (ar.isChanged()) {
            setModelModified(true);
        }
    }

    /** Add/Remove listeners for data model change */
    void addModelListener(ModelListener l) {
        // The same class key must be used in add and remove, or removal finds no match.
        modelListeners.add(ModelListener.class, l);
    }

    void removeModelListener(ModelListener l) {
        modelListeners.remove(ModelListener.class, l);
    }
}
