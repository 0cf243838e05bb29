package zentaro.utils.starmapper2;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import zentaro.utils.starmapper.encoders.RawImage;
import zentaro.utils.starmapper2.event.ImageEvent;
import zentaro.utils.starmapper2.event.ImageProgressListener;
import zentaro.utils.starmapper2.event.ProgressListener;

/**
 * Zarządza procesem tworzenia mapek gwiezdnych.
 * 
 */
public class Starmapper implements Serializable {

    /**
     * Domyślna paleta kolorów. Indeks tablicy (+1) odpowiada numerowi rasy.
     */
    private static final Color[] DEFAULT_COLORS = {
        Color.red,
        Color.pink,
        Color.orange,
        Color.yellow,
        Color.green,
        Color.magenta,
        Color.cyan,
        Color.blue,
        Color.gray,
        
        Color.red.darker(),
        Color.green.darker(),
        Color.blue.darker(),
        Color.yellow.darker(),
        Color.cyan.darker(),
        Color.magenta.darker(),
        
        Color.lightGray,
    };
    
    /**
     * Komparator służący do sortowania planet według współrzędnej X.
     */
    private static final Comparator PLANET_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            // This sorts ascending by planet x.
            return ((PlanetInfoWrapper) o1).info.planet.x - ((PlanetInfoWrapper) o2).info.planet.x;
        }
    };
    
    /**
     * Największy zasięg wpływu planety brany pod uwagę przy rysowaniu.
     */
    private static final int MAX_INFLUENCE = 462;
    
    /**
     * Indeks koloru czarnego w palecie.
     */
    private static final byte COLOR_BLACK_INDEX = 0;
    /**
     * Indeks koloru białego w palecie.
     */
    private static final byte COLOR_WHITE_INDEX = 1;
    /**
     * Indeks pierwszego koloru rasy w palecie.
     */
    private static final byte PALETTE_START_INDEX = 2;
    
    /**
     * Liczba wierszy generowanych między wysłaniem zdarzeń o postępie generowania.
     */
    private static final int ROWS_PER_UPDATE_EVENT = 100;
    
    /**
     * Domyślne ustawienia tworzenia mapki.
     */
    private static final ImageParameters DEFAULT_IMAGE_PARAMS = new ImageParameters();
    
    /**
     * Domyślna czcionka dla dużego tekstu.
     */
    private static final StarmapperFont DEFAULT_BIG_FONT = new StarmapperBigFont();
    /**
     * Domyślna czcionka dla małego tekstu.
     */
    private static final StarmapperFont DEFAULT_SMALL_FONT = new StarmapperSmallFont();
    
    /**
     * Zwraca mapę gwiezdną wczytaną z pliku MAP.
     * 
     * @param filename nazwa pliku MAP
     * @param mapName nazwa mapy
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap parseMap(String filename, String mapName) throws IOException, ParseException {
        Reader reader = null;
        try {
            // reader is assigned inside the call so that finally closes it even when parsing
            // throws. If opening fails, it stays null and nothing is closed.
            return parseMap(reader = new FileReader(filename), mapName);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Zwraca mapę gwiezdną wczytaną z wskazywanego URL.
     * 
     * @param url URL
     * @param mapName nazwa mapy
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap parseMap(URL url, String mapName) throws IOException, ParseException {
        Reader reader = null;
        try {
            return parseMap(reader = new InputStreamReader(url.openStream()), mapName);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Zwraca mapę gwiezdną wczytaną z pliku MAP.
     * 
     * @param file plik MAP
     * @param mapName nazwa mapy
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap parseMap(File file, String mapName) throws IOException, ParseException {
        Reader reader = null;
        try {
            return parseMap(reader = new FileReader(file), mapName);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }
    
    /**
     * Zwraca mapę gwiezdną wczytaną z pliku przez podany <code>Reader</code>.
     * Plik musi być zapisany w formacie MAP.
     * 
     * @param reader <code>Reader</code>
     * @param mapName nazwa mapy
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap parseMap(Reader reader, String mapName) throws IOException, ParseException {
        StarsMap map = new StarsMap(mapName);
        LineNumberReader lnr = new LineNumberReader(reader);
        String line;
        // pierwsza linia to nagłówek - czytanie jej pomijamy
        lnr.readLine();
        // An empty input yields a map with no planets.
        while((line = lnr.readLine()) != null) {
            // Fields are tab-separated as index, x, y, name. Further tokens are ignored, and a
            // line with fewer tokens, even an empty one, fails.
            StringTokenizer stringTokenizer = new StringTokenizer(line, "\t");
            try {
                stringTokenizer.nextToken(); // index
                // błędna liczba oznacza, że plik jest niepoprawny
                int x = Integer.parseInt(stringTokenizer.nextToken());
                int y = Integer.parseInt(stringTokenizer.nextToken());
                String name = stringTokenizer.nextToken();
                // dodajemy planetę do mapy
                map.addPlanet(new Planet(name, x, y));
            } catch(NumberFormatException e) {
                // getLineNumber gives the number of the line just read, counting the header as
                // line 1.
                throw new ParseException("Invalid MAP format: " + e, lnr.getLineNumber());
            } catch(NoSuchElementException e) {
                throw new ParseException("Invalid MAP format: not enough tokens", lnr.getLineNumber());
            }
        }
        return map;
    }

    /**
     * Zwraca plik PLA wczytany z pliku.
     * @param filename nazwa pliku PLA
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(String filename, StarsMap map, int fromYear) throws IOException, ParseException {
        return parsePla(filename, map, fromYear, false);
    }

    /**
     * Zwraca plik PLA wczytany z pliku.
     * @param filename nazwa pliku PLA
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * @param strict true oznacza, że parser ma być rygorystyczny
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(String filename, StarsMap map, int fromYear, boolean strict) throws IOException, ParseException {
        Reader reader = null;
        try {
            return parsePla(reader = new FileReader(filename), map, fromYear, strict);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Zwraca plik PLA wczytany z wskazywanego URL.
     * @param url adres URL
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(URL url, StarsMap map, int fromYear) throws IOException, ParseException {
        return parsePla(url, map, fromYear, false);
    }

    /**
     * Zwraca plik PLA wczytany z wskazywanego URL.
     * @param url adres URL
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * @param strict true oznacza, że parser ma być rygorystyczny
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(URL url, StarsMap map, int fromYear, boolean strict) throws IOException, ParseException {
        Reader reader = null;
        try {
            return parsePla(reader = new InputStreamReader(url.openStream()), map, fromYear, strict);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Zwraca plik PLA wczytany z pliku.
     * @param file plik PLA
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(File file, StarsMap map, int fromYear) throws IOException, ParseException {
        return parsePla(file, map, fromYear, false);
    }

    /**
     * Zwraca plik PLA wczytany z pliku.
     * @param file plik PLA
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * @param strict true oznacza, że parser ma być rygorystyczny
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(File file, StarsMap map, int fromYear, boolean strict) throws IOException, ParseException {
        InputStreamReader isr = null;
        try {
            return parsePla(isr = new FileReader(file), map, fromYear, strict);
        } finally {
            if(isr != null) {
                isr.close();
            }
        }
    }

    /**
     * Zwraca plik PLA wczytany z wskazywanego source.
     * @param reader <code>Reader</code>
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(Reader reader, StarsMap map, int fromYear) throws IOException, ParseException {
        return parsePla(reader, map, fromYear, false);
    }

    /**
     * Zwraca plik PLA wczytany z wskazywanego source.
     * @param reader <code>Reader</code>
     * @param map mapa gwiezdna, do której zostaną przypisane odkrycia
     * @param fromYear rok, w którym odkrycia miały miejsce
     * @param strict true oznacza, że parser ma być rygorystyczny
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public static StarsMap.StarsPla parsePla(Reader reader, StarsMap map, int fromYear, boolean strict) throws IOException, ParseException {
        return map.new StarsPla(map.new DefaultStarsPlaReader(reader, !strict), fromYear);
    }

    
    /**
     * Zwraca domyślną paletę kolorów. Indeks tablicy (+1) odpowiada numerowi rasy.
     */
    public static Color[] getDefaultColors() {
        // This returns a copy, so callers cannot change the default palette.
        return DEFAULT_COLORS.clone();
    }
    
    
    /**
     * <code>EventQueue</code> dla tej kopii Starmappera. Not serialized: readObject takes the
     * system queue again.
     */
    private transient EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    /**
     * Mapa gwiezdna.
     */
    private final StarsMap map;
    /**
     * Model śledzący tworzenie mapy.
     */
    private final StarmapperModel model;
    /**
     * <code>ProgressListener</code>.
     */
    private ProgressListener progressListener = null;
    /**
     * <code>ImageProgressListener</code>.
     */
    private ImageProgressListener imageProgressListener = null;
    
    /**
     * Kopia starego buffera.
     */
    private transient byte[] buffer = null;
    
    
    /**
     * Tworzy kopię Starmappera zajmującą się tworzeniem mapy dla podanej mapy.
     * @param map mapa gwiezdna
     */
    public Starmapper(StarsMap map) {
        if(map == null) {
            throw new IllegalArgumentException("Null map in Starmapper");
        }
        this.map = map;
        this.model = new StarmapperModel(map.getPlanetCount());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    }

    /**
     * Zwraca mapę gwiezdną, którą zajmuje się Starmapper.
     */
    public StarsMap getMap() {
        return map;
    }

    /**
     * Dodaje odkrycia dotyczące odkryć z pliku PLA do Starmappera.
     * @param pla odkrycia dotyczące tej mapy
     */
    public void addPla(StarsMap.StarsPla pla) {
        model.addPla(pla, null);
    }
    
    /**
     * Dodaje odkrycia dotyczące odkryć z pliku PLA do Starmappera. Odkrycia
     * podanego gracza są traktowane jako ewentualny duplikat wcześniejszego
     * raportu danego gracza.
     * @param pla odkrycia dotyczące tej mapy
     * @param player odkrycia dotyczące tego gracza
     */
    public void addPla(StarsMap.StarsPla pla, Player player) {
        model.addPla(pla, player);
    }

    /**
     * Dodaje odkrycia dotyczące odkryć z pliku PLA do Starmappera.
     * @param spr <code>StarsPlaReader</code>
     * @param fromYear rok, w którym odkrycia miały miejsce
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public void addPla(StarsPlaReader spr, int fromYear) throws IOException, ParseException {
        model.addPla(spr, fromYear, null);
    }
    
    /**
     * Dodaje odkrycia dotyczące odkryć z pliku PLA do Starmappera. Odkrycia
     * podanego gracza są traktowane jako ewentualny duplikat wcześniejszego
     * raportu danego gracza.
     * @param spr <code>StarsPlaReader</code>
     * @param fromYear rok, w którym odkrycia miały miejsce
     * @param player odkrycia dotyczące tego gracza
     * 
     * @throws IOException gdy wystąpi błąd wejścia/wyjścia
     * @throws ParseException gdy wystąpi błąd parsowania
     */
    public void addPla(StarsPlaReader spr, int fromYear, Player player) throws IOException, ParseException {
        model.addPla(spr, fromYear, player);
    }
    
    /**
     * Resetuje Starmapper do stanu domyślnego - usuwa wszystkie odkrycia.
     */
    public void reset() {
        model.reset();
    }


    /**
     * Dodaje <code>ProgressListener</code> do listy osób śledzących postęp
     * tworzenia mapy gwiezdnej przez ten Starmapper.
     * @param l <code>ProgressListener</code>
     */
    public void addProgressListener(ProgressListener l) {
        if(l == null) {
            return;
        }
        progressListener = EventMulticaster.add(progressListener, l);
    }
    
    /**
     * Usuwa <code>ProgressListener</code> z listy osób śledzących postęp
     * tworzenia mapy gwiezdnej przez ten Starmapper.
     * @param l <code>ProgressListener</code>
     */
    public void removeProgressListener(ProgressListener l) {
        if(l == null) {
            return;
        }
        progressListener = EventMulticaster.remove(progressListener, l);
    }
    
    /**
     * Dodaje <code>ImageProgressListener</code> do listy osób śledzących
     * postęp tworzenia mapy gwiezdnej przez ten Starmapper.
     * @param l <code>ImageProgressListener</code>
     */
    public void addImageProgressListener(ImageProgressListener l) {
        if(l == null) {
            return;
        }
        imageProgressListener = EventMulticaster.add(imageProgressListener, l);
    }
    
    /**
     * Usuwa <code>ImageProgressListener</code> z listy osób śledzących
     * postęp tworzenia mapy gwiezdnej przez ten Starmapper.
     * @param l <code>ImageProgressListener</code>
     */
    public void removeImageProgressListener(ImageProgressListener l) {
        if(l == null) {
            return;
        }
        imageProgressListener = EventMulticaster.remove(imageProgressListener, l);
    }
    
    
    /**
     * Dispatchuje zdarzenie ImageEvent, jeśli jest ono wysyłane przez ten
     * Starmapper.
     * @param e zdarzenie
     */
    public void dispatchEvent(ImageEvent e) {
        // Only events posted by this instance are accepted.
        if(e.getSource() != this) {
            throw new IllegalArgumentException("Invalid use of dispatchEvent!");
        }
        switch(e.getID()) {
            case ImageEvent.IMAGE_IN_PROGRESS:
                if(imageProgressListener != null) {
                    imageProgressListener.imageProgress(e);
                }
                break;
            case ImageEvent.IMAGE_START:
                if(progressListener != null) {
                    progressListener.imageStarted(e);
                }
                break;
            case ImageEvent.IMAGE_FINISH:
                if(progressListener != null) {
                    progressListener.imageFinished(e);
                }
                break;
            case ImageEvent.IMAGE_ERROR:
                if(progressListener != null) {
                    progressListener.imageErrored(e);
                }
                break;
        }
    }
    
    /**
     * Wysyła zdarzenie IMAGE_STARTED.
     * @param image <code>RawImage</code>
     */
    private void fireStartEvent(RawImage image) {
        eventQueue.postEvent(new ImageEvent(this, image, ImageEvent.IMAGE_START, 0, image.getData().length));
    }

    /**
     * Wysyła zdarzenie IMAGE_PROGRESS.
     * @param image <code>RawImage</code>
     * @param position pozycja w bajtach
     */
    private void fireProgressEvent(RawImage image, int position) {
        eventQueue.postEvent(new ImageEvent(this, image, ImageEvent.IMAGE_IN_PROGRESS, position, image.getData().length));
    }
    
    /**
     * Wysyła zdarzenie IMAGE_FINISHED.
     * @param image <code>RawImage</code>
     */
    private void fireFinishEvent(RawImage image) {
        eventQueue.postEvent(new ImageEvent(this, image, ImageEvent.IMAGE_FINISH, image.getData().length, image.getData().length));
    }

    /**
     * Wysyła zdarzenie IMAGE_ERRORED.
     * @param image <code>RawImage</code>
     * @param position pozycja w bajtach
     * @param exception wyjątek
     */
    private void fireErrorEvent(RawImage image, int position, Exception exception) {
        eventQueue.postEvent(new ImageEvent(this, image, ImageEvent.IMAGE_ERROR, position, image.getData().length, exception));
    }

    
    /**
     * Tworzy mapę zawierającą planety wszystkich graczy na rok <code>year</code>.
     * @param year rok
     * @return obraz mapki
     */
    public RawImage drawMap(int year) {
        return drawMap(year, DEFAULT_IMAGE_PARAMS);
    }
    
    /**
     * Tworzy mapę zawierającą planety wszystkich graczy na rok <code>year</code>.
     * @param year rok
     * @param parameters parametry
     * @return obraz mapki
     */
    public RawImage drawMap(int year, ImageParameters parameters) {
        List l = new ArrayList(model.size());
        Rectangle bounds = map.getBounds();
        ImageParameters.Clip clip = (ImageParameters.Clip) parameters.getObject("clip");
        if(clip != null) {
            clip.applyTo(bounds);
        }
        // Values are recomputed on every call and stored on the shared wrappers, so the wrappers
        // hold the values of the latest call.
        for(Iterator it = model.iterator(); it.hasNext(); ) {
            PlanetInfoWrapper piw = (PlanetInfoWrapper) it.next();

            // pomijamy planety, o których raporty pochodzą z późniejszych lat
            if(piw.fromYear > year) {
                // fromYear has already been reduced by the report's age; a report describing a
                // later year than requested is not used.
                continue;
            }
            // pomijamy niezasiedlone planety
            if(piw.info.owner == null) {
                continue;
            }

            // liczymy wartość zasięgu wpływu planety
            piw.value = piw.info.getValue();
            // dodajemy planetę do listy
            if(clip != null) {
                // The clip test uses the influence radius, so a planet outside the clip still
                // counts if its influence reaches in.
                if(!isInMapBounds(piw.info.planet.x, piw.info.planet.y, piw.value, bounds)) {
                    continue;
                }
            }
            l.add(piw);
            // ownerIndex selects the counter slot and hence the palette entry, so it must fall in
            // 0..15 for the 16 counters.
            piw.ownerIndex = map.getPlayerIndex(piw.info.owner);
            // valuesq lets checkAround compare squared distances without taking a square root
            // first.
            piw.valuesq = piw.value * piw.value;
        }
        PlanetInfoWrapper[] planets = (PlanetInfoWrapper[]) l.toArray(new PlanetInfoWrapper[l.size()]);
        // drawInternal and checkAround rely on this ascending x order.
        Arrays.sort(planets, PLANET_COMPARATOR);
        
        return drawInternal(planets, prepareColorModel(), parameters, bounds, year);
    }

    /**
     * Przygotuj paletę kolorów.
     */
    private IndexColorModel prepareColorModel() {
        // The palette has two fixed entries (black and white) plus one per default color, 18 in
        // all.
        int count = DEFAULT_COLORS.length + PALETTE_START_INDEX;
        // przygotuj paletę kolorów
        byte[] reds = new byte[count];
        byte[] greens = new byte[count];
        byte[] blues = new byte[count];
        // pętla kolorów
        for(int i = 0, p = PALETTE_START_INDEX; i < DEFAULT_COLORS.length; i++, p++) {
            // kolor gracza, a jeśli go nie ma - kolor domyślny
            Player player = map.getPlayer(i + 1);
            // Palette slot p belongs to player i + 1. A missing player, or one without a color,
            // gets the default color.
            Color color = null;
            if(player != null) {
                color = player.getColor();
            }
            if(color == null) {
                color = DEFAULT_COLORS[i];
            }
            reds[p] = (byte) color.getRed();
            greens[p] = (byte) color.getGreen();
            blues[p] = (byte) color.getBlue();
        }
        // ustaw białe kolory
        reds[COLOR_WHITE_INDEX] = blues[COLOR_WHITE_INDEX] = greens[COLOR_WHITE_INDEX] = (byte) 255;
        // ustaw czarne kolory
        reds[COLOR_BLACK_INDEX] = blues[COLOR_BLACK_INDEX] = greens[COLOR_BLACK_INDEX] = (byte) 0;
        // stwórz model
        return new IndexColorModel(8, count, reds, greens, blues);
    }
    
    /**
     * Mapuje współrzędną X mapki na współrzędną mapy.
     */
    private static int mapPointX(int num, int indexRange, int xOffset, int width) {
      // This gives the map x of image column num. With xOffset 1000, width 800 and indexRange 400,
      // column 10 maps to 1000 + 10 * 800 / 400 = 1020.
      return (num * width / indexRange + xOffset);
    }
    
    /**
     * Mapuje współrzędną Y mapki na współrzędną mapy.
     */
    private static int mapPointY(int num, int indexRange, int yOffset, int height) {
      // Row 0 maps to the top of the map at yOffset + height, because map y grows upward while
      // rows grow downward. With yOffset 0, height 600 and indexRange 300, row 30 maps to 600 - 30
      // * 600 / 300 = 540.
      return (yOffset + height - num * height / indexRange);
    }

    /**
     * Mapuje współrzędną X planety na współrzędną mapki.
     */
    private static int reverseMapPointX(int num, int indexRange, int xOffset, int width) {
        // Scaling by indexRange - 1 puts the right map edge on the last column. With xOffset 1000,
        // width 800 and indexRange 400, x = 1800 gives 800 * 399 / 800 = 399.
        return (num - xOffset) * (indexRange - 1) / width;
    }
    
    /**
     * Mapuje współrzędną Y planety na współrzędną mapki.
     */
    private static int reverseMapPointY(int num, int indexRange, int yOffset, int height) {
        // With yOffset 0, height 600 and indexRange 300, y = 540 gives 300 * 60 / 600 = 30.
        return indexRange * (yOffset - num + height) / height;
    }
    
    /**
     * Sprawdza, czy pole wpływu zawiera się, choćby częściowo, w granicach
     * mapy <code>bounds</code>.
     * @param x współrzędna x planety
     * @param y współrzędna y planety
     * @param radius promień wpływu planety
     * @param bounds granice mapy
     * @return true jeśli zawiera się
     */
    private static boolean isInMapBounds(int x, int y, int radius, Rectangle bounds) {
        // This is true when the square of side 2 * radius around the planet touches the bounds,
        // edges included.
        return x + radius >= bounds.x
            && x - radius <= bounds.width + bounds.x
            && y + radius >= bounds.y
            && y - radius <= bounds.height + bounds.y;
    }
    
    private RawImage drawInternal(PlanetInfoWrapper[] planets, IndexColorModel colorModel,
            ImageParameters parameters, Rectangle bounds, int year)
    {
        // rozmiar mapki
        int width = parameters.calcWidth(bounds);
        int height = parameters.calcHeight(bounds);

        // 80 pikseli z prawej strony zajmuje legenda
        int realWidth = width - ImageParameters.OUT_IMG_DATABAR;

        int[] xm = new int[realWidth];
        double[] counter = new double[16];

        boolean reuse = parameters.getBoolean("buffer.reuse");
        boolean drawUninhabited = parameters.getBoolean("draw.uninhabited");
        boolean drawNames = parameters.getBoolean("draw.names");
        boolean drawUninhabitedNames = parameters.getBoolean("draw.names.uninhabited");

        // tworzymy bufor dla obrazu
        byte[] raster;
        // The stored array is reused only when it has exactly the needed size; otherwise a new
        // zero-filled array is allocated.
        if(reuse && buffer != null && buffer.length == width * height) {
            raster = buffer;
        } else {
            raster = new byte[width * height];
        }
        // tworzymy obraz
        RawImage image = new RawImage(raster, colorModel, width, height);
        // przygotuj zmienne

        int xoffset = bounds.x;
        int xmax = bounds.x + bounds.width;
        int yoffset = bounds.y;
        int rangeX = bounds.width;
        int rangeY = bounds.height;

        // powstrzymaj się od powtarzania alokacji pamięci
        if(reuse) {
            // A reused array still holds the previous image, so it is cleared. The RawImage
            // returned earlier shares this array and is overwritten by the next call that has
            // buffer.reuse set.
            buffer = raster;
            for(int i = 0; i < raster.length; i++) {
                raster[i] = 0;
            }
        } else {
            // Without reuse the stored array is dropped, so the next reusing call allocates again.
            buffer = null;
        }
        
        int position = 0;
        
        // Events are posted to the system event queue rather than delivered here, so listeners see
        // them later, possibly after this method has returned.
        fireStartEvent(image);
        try {
            // xm caches the map x of every drawing column, so the per-pixel loop does no division.
            for(int i = 0; i < xm.length; i++) {
                xm[i] = mapPointX(i, xm.length, xoffset, rangeX);
            }
            InternalList list = new InternalList(planets.length);

            // wiersze rysujemy porcjami, po każdej wysyłając zdarzenie o postępie
            int ymin = 0;
            int ymax = ROWS_PER_UPDATE_EVENT;
            
            while(ymin < height) {
                // The last batch is cut off at the image height.
                int yend = ymax < height ? ymax : height;
                // position is the raster index of the current pixel, and each row advances it by
                // exactly width. That is imin, then the drawn columns, then realWidth - imax, plus
                // the 80 legend columns added here.
                for(int y = ymin; y < yend; y++, position += ImageParameters.OUT_IMG_DATABAR) {
                    int my = mapPointY(y, height, yoffset, rangeY);

                    int listchanges = 0;
                    // The span starts inverted, with xmin at the right edge and xxmax at the left,
                    // so the first planet sets both ends; after that it only widens.
                    int xmin = xmax;
                    int xxmax = xoffset;

                    // usuń z listy planety, których zasięg nie sięga już tego wiersza
                    for(int i = list.start; i < list.end; i++) {
                        PlanetInfoWrapper planet = list.planets[i];
                        // Rows are scanned with map y decreasing, since row 0 is the top at
                        // yoffset + height. A planet whose lowest influence point lies above my
                        // will therefore not reach any later row. It is removed by moving the
                        // window's first element into its slot and advancing start; that element
                        // was already checked in this pass. Its inList flag stays set, so it is
                        // never added again.
                        if(planet.info.planet.y - planet.value > my) {
                            // przesuwamy start dalej
                            if(i != list.start) {
                                // The move breaks the x order of the window, so it counts as a
                                // change that forces a re-sort.
                                listchanges++;
                                list.planets[i] = list.planets[list.start];
                            }
                            list.start++;
                        } else if(xmin > xoffset || xxmax < xmax) {
                            // nie wykonuj tego jeśli zakres obejmuje już całą szerokość
                            int min = planet.info.planet.x - planet.value;
                            int xx = planet.info.planet.x + planet.value;
                            if(xmin > min) xmin = min;
                            if(xxmax < xx) xxmax = xx; // xxmax to koniec przedzialu
                        }
                    } // for

                    // dodaj nowe planety
                    for(int i = 0; i < planets.length; i++) {
                        if(!list.inList[i]) {
                            PlanetInfoWrapper planet = planets[i];
                            // A planet enters once the top of its influence (y + value) reaches
                            // the current row. Because my only decreases, this happens at most
                            // once per planet.
                            if(planet.info.planet.y + planet.value >= my) {
                                listchanges++;
                                list.inList[i] = true;
                                list.planets[list.end++] = planets[i];
                                // Extents stop being gathered once the span already covers the
                                // whole map width.
                                if(xmin > xoffset || xxmax < xmax) {
                                    // nie wykonuj tego jeśli zakres obejmuje już całą szerokość
                                    int min = planet.info.planet.x - planet.value;
                                    int xx = planet.info.planet.x + planet.value;
                                    if(xmin > min) xmin = min;
                                    if(xxmax < xx) xxmax = xx; // xxmax to koniec przedzialu
                                }
                            }
                        }
                    }
                    // jesli zadna planeta nie rysuje sie w tym rzedzie pixeli, to mozemy ruszyc dalej
                    if(list.start == list.end) {
                        // This skips the row's drawing columns. The loop update adds the 80 legend
                        // bytes, which leaves position at the start of the next row.
                        position += realWidth;
                        continue;
                    }

                    // przy niewielu zmianach wystarcza proste sortowanie
                    if(listchanges != 0) {
                        // After one or two changes the window is nearly sorted, so the
                        // bidirectional pass in sort is cheaper than a full sort. checkAround
                        // needs the x order.
                        if(listchanges < 3) {
                            sort(list.planets, list.start, list.end);
                        } else {
                            Arrays.sort(list.planets, list.start, list.end, PLANET_COMPARATOR);
                        }
                    }

                    // przechodze do dalszej czesci rzedu
                    int loop1start = list.start;

                    // rzutuj znów współrzędne
                    int imin = reverseMapPointX(xmin, realWidth, xoffset, rangeX);
                    // Two extra columns are scanned past the mapped end of the span, and both ends
                    // are then clamped to the drawing area.
                    int imax = reverseMapPointX(xxmax, realWidth, xoffset, rangeX) + 2;

                    if(imin < 0) imin = 0;
                    if(imax > realWidth) imax = realWidth;

                    position += imin;
                    
                    for(int x = imin; x < imax; x++, position++) {
                        int mx = xm[x];

                        counter[15] = 0;
                        counter[14] = 0;
                        counter[13] = 0;
                        counter[12] = 0;
                        counter[11] = 0;
                        counter[10] = 0;
                        counter[9] = 0;
                        counter[8] = 0;
                        counter[7] = 0;
                        counter[6] = 0;
                        counter[5] = 0;
                        counter[4] = 0;
                        counter[3] = 0;
                        counter[2] = 0;
                        counter[1] = 0;
                        counter[0] = 0;

                        // The counters are cleared above for every pixel. loop1start carries the
                        // pruning done by checkAround along the row.
                        loop1start = checkAround(mx, my, list, loop1start, counter);

                        // wreszcie szukanie najcięższego koloru
                        // w wypadku gdy 2 wartości są równe, wybrana zostanie ta o najniższym indeksie
                        int n = 0;
                        // The strict comparison keeps the lowest index on ties. Slot n becomes
                        // palette entry PALETTE_START_INDEX + n, so a pixel no planet reaches
                        // keeps background index 0 (black).
                        for(int i = 1; i < 16; i++) {
                            if(counter[i] > counter[n]) {
                                n = i;
                            }
                        }
                        if(counter[n] > 0) {
                            // jeśli największa wartość jest większa od zera - rysuj!
                            raster[position] = (byte) (PALETTE_START_INDEX + n);
                        }
                    }
                    
                    position += realWidth - imax;
                }
                ymin += ROWS_PER_UPDATE_EVENT;
                ymax += ROWS_PER_UPDATE_EVENT;
                // This is sent after each batch of up to ROWS_PER_UPDATE_EVENT rows, when position
                // equals the rows done times width.
                fireProgressEvent(image, position);
            }

            // narysuj planety na mapie
            Planet[] mapPlanets = map.getPlanets();
            for(int i = 0; i < mapPlanets.length; i++) {
                Planet planet = mapPlanets[i];
                PlanetInfoWrapper wrapper = model.getInfo(planet);
                PlanetInfo info = wrapper == null ? null : wrapper.info;

                // przelicz współrzędne mapki
                int x = reverseMapPointX(planet.x, realWidth, xoffset, rangeX);
                // Positions are rounded down by integer division and may fall outside the image.
                // Every write below is checked against realWidth and height, which leaves the
                // legend columns untouched.
                int y = reverseMapPointY(planet.y, height, yoffset, rangeY);
                // nazwy
                if(drawNames && (drawUninhabited && drawUninhabitedNames || info != null && info.owner != null)) {
                    // Labels are drawn for planets up to one pixel outside the drawing area. strx
                    // centres the name on the planet, or pins it to column 1 or to the right edge
                    // when it would not fit; a 30-pixel name at x = 10 starts at column 1. stry
                    // places it two rows below, or one text height above when it would run past
                    // the bottom.
                    if(x < realWidth + 1 && y < height + 1 && x >= -1 && y >= -1) {
                        int strwidth = DEFAULT_SMALL_FONT.stringWidth(planet.name);
                        int strheight = DEFAULT_SMALL_FONT.getHeight();
                        int strx = x < strwidth / 2
                            ? 1
                            : x + strwidth / 2 > realWidth
                                ? realWidth - strwidth
                                : x - strwidth / 2;
                        int stry = y + strheight > height
                            ? y - strheight
                            : y + 2;
                        DEFAULT_SMALL_FONT.drawString(planet.name, strx, stry,
                            raster, width, realWidth, colorModel, COLOR_WHITE_INDEX, COLOR_BLACK_INDEX);
                    }
                }
                // zasiedlona planeta: krzyżyk, a przy bazie gwiezdnej także narożniki
                if(info != null && info.owner != null) {
                    // Each step below moves one pixel from the previous position, so the order
                    // matters. Centre, up, right, down and left form a plus sign, and with a
                    // starbase the four corners fill the whole 3x3 square.
                    if(x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    --y;
                    if(x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    ++x;
                    if(info.sbase != null && x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    ++y;
                    if(x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    ++y;
                    if(info.sbase != null && x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    --x;
                    if(x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    --x;
                    if(info.sbase != null && x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    --y;
                    if(x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                    --y;
                    if(info.sbase != null && x < realWidth && y < height && x >= 0 && y >= 0) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                } else {
                    if(drawUninhabited && (x < realWidth && y < height && x >= 0 && y >= 0)) {
                        raster[y * width + x] = COLOR_WHITE_INDEX;
                    }
                }
            }

            // legenda: nazwy graczy i rok
            int y = DEFAULT_BIG_FONT.getHeight();
            int namesDrawn = 0;
            for(int i = 1; i <= 16; i++) {
                Player player = map.getPlayer(i);
                if(player != null) {
                    // namesDrawn counts the names drawn so far, so names stack downward from row 0
                    // with no gaps for missing players. Player i uses palette entry i + 1, the
                    // same entry prepareColorModel gives it.
                    DEFAULT_BIG_FONT.drawString(player.name, realWidth+2, y*namesDrawn++,
                        raster, width, width, (byte) (i + 1));
                }
            }

            // The year sits one big-font height above the bottom, in the legend column.
            DEFAULT_BIG_FONT.drawString("Year: " + year, realWidth+2, height-y,
                raster, width, width, COLOR_WHITE_INDEX);
        
            fireFinishEvent(image);
        } catch(Exception e) {
            // Any exception ends drawing. The error event carries the raster index reached, and
            // the partly drawn image is still returned.
            fireErrorEvent(image, position, e);
        }
        return image;
    }

    /**
     * This sorts [begin, end) by x in alternating passes. Each pass carries one element along and
     * shifts out-of-order neighbours by one slot; it stops after a pass with no shift. Strict
     * comparisons never move equal x values past each other. It is cheap for a nearly sorted
     * window.
     */
    private void sort(PlanetInfoWrapper[] planets, int begin, int end) {
        if(end - begin < 2) {
            return;
        }
        boolean sorted;
        do {
            // przejście od prawej do lewej
            sorted = true;
            PlanetInfoWrapper current = planets[end - 1];
            int currentIdx = end - 1;
        
            for(int i = end - 2; i >= begin; i--) {
                if(planets[i].info.planet.x > current.info.planet.x) {
                    planets[i+1] = planets[i];
                    sorted = false;
                    if(i == begin) {
                        // ustaw do końca
                        planets[i] = current;
                    }
                } else {
                    if(i + 1 != currentIdx) {
                        planets[i + 1] = current;
                    }
                    current = planets[i];
                    currentIdx = i;
                }
            }
            // A right-to-left pass without a shift means the range is already sorted.
            if(sorted) return;

            sorted = true;
            // przejście od lewej do prawej
            current = planets[begin];
            currentIdx = begin;

            for(int i = begin + 1; i < end; i++) {
                if(planets[i].info.planet.x < current.info.planet.x) {
                    planets[i-1] = planets[i];
                    sorted = false;
                    if(i == end - 1) {
                        planets[i] = current;
                    }
                } else {
                    if(i - 1 != currentIdx) {
                        planets[i-1] = current;
                    }
                    current = planets[i];
                    currentIdx = i;
                }
            }
        } while(!sorted);
    } // sort
    

    /**
     * Sumuje wpływy planet z listy na punkt (mx, my) w tablicy counter.
     * Zwraca indeks, od którego warto zaczynać sprawdzanie dla kolejnego punktu.
     */
    private int checkAround(int mx, int my, InternalList list, int from, double[] counter) {
        int start = from;
	
        for(int i = start; i < list.end; i++) {
            PlanetInfoWrapper planet = list.planets[i];
            int dx = mx - planet.info.planet.x;
            // planety leżące dalej w lewo nie będą już potrzebne
            if(dx > MAX_INFLUENCE) {
                // mx only grows along a row and the list is sorted by x. So a planet more than
                // MAX_INFLUENCE to the left stays out of reach for the rest of the row, and later
                // pixels start after it. This pruning holds only while no planet value exceeds
                // MAX_INFLUENCE.
                start = i + 1;
                continue;
            } else if(-dx > MAX_INFLUENCE) {
                // The list is sorted by x, so every later planet lies even further right.
                break; // pozostałe planety leżą jeszcze dalej w prawo
            }
            if(dx < 0) dx = -dx;
            
            if(dx < planet.value) {            
                int dy = my - planet.info.planet.y;
                int distsq = dx*dx + dy*dy;
                if(distsq < planet.valuesq) {
                    // The contribution is value / distance - 1. It is zero at the edge of the
                    // influence circle and grows toward the planet. With value 100, a pixel 50
                    // away adds 1.0 and one 25 away adds 3.0. At distance zero the division gives
                    // infinity, so the planet's owner takes that pixel.
                    counter[planet.ownerIndex] += planet.value / Math.sqrt(distsq) - 1;
                }
            }
        } // for
        // The returned index comes back as from for the next pixel of the same row, and it never
        // moves backwards.
        return start;
    }

    /**
     * Tablica informacji o planetach.
     */
    private final class StarmapperModel implements Serializable {
        private final Map data;

        StarmapperModel(int size) {
            data = new HashMap(size);
        }
        
        private void addInfo(PlanetInfo info, int fromYear, Player player) {
            PlanetInfoWrapper orig = (PlanetInfoWrapper) data.get(info.planet);
            if(orig == null) {
                data.put(info.planet, new PlanetInfoWrapper(info, fromYear - info.reportAge));
                return;
            }
            
            // Reports are compared by the year they describe, fromYear - reportAge; a report from
            // 2450 aged 3 counts as 2447. A newer report replaces the stored one. A report of the
            // same year replaces it too when its owner is the given player. Older reports are
            // ignored.
            if(orig.fromYear < fromYear - info.reportAge
                || orig.fromYear == fromYear - info.reportAge && player != null && player.equals(info.owner))
            {
                orig.info = info;
                orig.fromYear = fromYear - info.reportAge;
                return;
            } else if(orig.fromYear == fromYear - info.reportAge && (player == null || player != null && !player.equals(info.owner))) {
                // Another report of the same year is merged. Owner and starbase come from it only
                // where the stored report has none, while age and population stay as stored.
                Player owner = orig.info.owner == null ? info.owner : orig.info.owner; // biorę owner, chyba że null
                String sb = orig.info.sbase == null ? info.sbase : orig.info.sbase;
                orig.info = new PlanetInfo(orig.info.planet, owner, sb, orig.info.reportAge, orig.info.population);
                return;
            }
        }
        
        void addPla(StarsMap.StarsPla pla, Player player) {
            for(Iterator it = pla.getAllPlanets(); it.hasNext(); ) {
                addInfo((PlanetInfo) it.next(), pla.fromYear, player);
            }
        }
        
        void addPla(StarsPlaReader spr, int fromYear, Player player) throws IOException, ParseException {
            // Years below 2400 are rejected before anything is read.
            if(fromYear < 2400) {
                throw new IllegalArgumentException("Invalid Stars! year: " + fromYear);
            }
            // Reading continues until the reader returns null. Entries added before a
            // ParseException stay in the model.
            for(PlanetInfo info; (info = spr.readPlanetInfo()) != null; ) {
                addInfo(info, fromYear, player);
            }
        }
        
        PlanetInfoWrapper getInfo(Planet planet) {
            return (PlanetInfoWrapper) data.get(planet);
        }
        
        int size() {
            return data.size();
        }
        
        Iterator iterator() {
            return data.values().iterator();
        }
        
        void reset() {
            data.clear();
        }
    }
    
    /**
     * fromYear is the year the report describes. The transient fields are set only by drawMap and
     * are zero after deserialization until the next call.
     */
    private static final class PlanetInfoWrapper implements Serializable {
        PlanetInfo info;
        int fromYear;

        // indeks właściciela
        transient int ownerIndex;
        // obliczona wartość zasięgu wpływu
        transient int value;
        // kwadrat zasięgu wpływu
        transient int valuesq;
        
        PlanetInfoWrapper(PlanetInfo info, int fromYear) {
            this.info = info;
            this.fromYear = fromYear;
        }
    }

    /**
     * Lista planet używana przy tworzeniu pliku.
     */
    private static final class InternalList {
        /**
         * planets[start, end) is the active window of planets whose influence reaches the current
         * row. inList is indexed like the sorted input array and is never cleared.
         */
        final PlanetInfoWrapper[] planets;
        final boolean[] inList;

        int start = 0;
        int end = 0;
        
        InternalList(int max) {
            this.planets = new PlanetInfoWrapper[max];
            this.inList = new boolean[max];
        }
    }
}
