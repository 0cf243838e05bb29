package zentaro.utils.starmapper2;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * StarsMap represents a Stars! map. It knows about planets existing on the map, players
 * playing on the map and can be used for storing reports from Stars! turns.
 */
public class StarsMap implements Serializable {
    /** Map's name. */
    public final String name;

    /**
     * Map of all planets in the map. Elements' keys are planets' names, elements' values
     * are planets.
     */
    private final Map planets = new HashMap(1024);

    /**
     * Players are stored in array of constant size (16 players max).
     */
    private final Player [] players = new Player[16];

    /**
     * Bounds of the map. Reset when planets are added or removed and recalculated on demand.
     */
    private Rectangle bounds = null;

    /**
     * Creates a map.
     * @param name map's name
     * @throws IllegalArgumentException if name is null
     */
    public StarsMap(String name) {
        if (name == null)
            throw new IllegalArgumentException("Map's name can't be null");
        this.name = name;
    }

    /**
     * Adds planet to the map.
     * @param planet planet to be added
     * @return planet with the same name that was already in map (null if there was no such planet)
     * @throws IllegalArgumentException if planet is null
     */
    public Planet addPlanet(Planet planet) {
        if (planet == null)
            throw new IllegalArgumentException("Can't add null planet to map " + name);
        // A planet inside the cached rectangle cannot enlarge it, so the cache is kept. A planet
        // outside it forces recalculation on the next getBounds.
        if (bounds != null && !bounds.contains(planet.x, planet.y))
            bounds = null;
        // A planet with the same name is replaced, and the replaced one is returned to the caller.
        return (Planet) planets.put(planet.name, planet);
    }

    /**
     * Searches for a planet in the map.
     * @param planetName planet's name
     * @return planet or null if not found (also if planetName was null)
     */
    public Planet getPlanet(String planetName) {
        return (Planet) planets.get(planetName);
    }

    /**
     * Removes planet from the map. If planet did not exist in the map but it should be removed from map's reports,
     * you have to remove it from particular reports.
     * @param planetName planet's name
     * @return planet or null if such planet did not exist in the map (also if planetName was null)
     */
    public Planet removePlanet(String planetName) {
        // Bounds are dropped only when a planet was actually removed.
        Planet planet = (Planet) planets.remove(planetName);
        if (planet != null)
            bounds = null;
        return planet;
    }

    /**
     * Checks if planet exists in the map.
     * @param planet planet to be checked
     * @return true if such planet exists, false if not (also if planet is null)
     */
    public boolean containsPlanet(Planet planet) {
        // An unknown name makes getPlanet return null, and equals with null is false, so planets
        // absent from the map report false.
        return planet != null && planet.equals(getPlanet(planet.name));
    }

    /**
     * Returns number of planets in the map.
     * @return planet count
     */
    public int getPlanetCount() {
        return planets.size();
    }

    /**
     * Returns a list of all planets in the map.
     * @return array with all planets in the map
     */
    public Planet [] getPlanets() {
        // The order follows HashMap iteration and is not sorted by name or position.
        Planet [] planets = new Planet[getPlanetCount()];
        int i = 0;
        for (Iterator iterator = this.planets.values().iterator(); iterator.hasNext();)
            planets[i++] = (Planet)iterator.next();
        return planets;
    }

    /**
     * Adds player to the map.
     * @param player player to be added
     * @return player number assigned to player
     * @throws IllegalArgumentException if there are too many players in the map
     * @throws IllegalArgumentException if player is null
     */
    public int addPlayer(Player player) {
        if (player == null)
            throw new IllegalArgumentException("Can't add null player to map " + name);
        // A player already in the map keeps its number, in whatever slot it is. Otherwise the first
        // empty slot is taken. Returned numbers are index + 1, so they range from 1 to 16.
        int emptyIdx = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) {
                if (emptyIdx == -1)
                    emptyIdx = i;
            }
            else if (players[i].equals(player))
                return i + 1;
        }
        if (emptyIdx == -1)
            throw new IllegalArgumentException("Cannot add player " + player.name + ": too many players in map " + name);
        players[emptyIdx] = player;
        return emptyIdx + 1;
    }

    /**
     * Adds player to the map. The new player replaces the previous one, if any.
     * @param player player to be added
     * @param number player number assigned to player
     * @return player that was previously assigned to this number (null if there was no such player)
     * @throws IllegalArgumentException if number is not in range 1 - 16 OR player is null
     */
    public Player addPlayer(Player player, int number) {
        if (number < 1 || number > players.length)
            throw new IllegalArgumentException("Invalid player number: " + number);
        if (player == null)
            throw new IllegalArgumentException("Can't add null player");
        // Player numbers are 1-based, so the slot index is number - 1; player 16 lives in
        // players[15].
        number--;
        Player oldPlayer = players[number];
        players[number] = player;
        return oldPlayer;
    }

    /**
     * Searches for a player in the map.
     * @param playerName name of player to be found
     * @return player or null if not found (also if playerName is null)
     */
    public Player getPlayer(String playerName) {
        if (playerName == null)
            return null;
        for (int i = 0; i < players.length; i++)
            if (players[i] != null && playerName.equals(players[i].name))
                return players[i];
        return null;
    }

    /**
     * Searches for a player in the map.
     * @param number number of player to be found
     * @return player or null if not found
     * @throws IllegalArgumentException if number is not in range 1 - 16
     */
    public Player getPlayer(int number) {
        if (number < 1 || number > players.length)
            throw new IllegalArgumentException("Invalid player number: " + number);
        return players[number - 1];
    }

    /**
     * Searches for a player in the map. If player is missing from the map (and createIfNotExist is true),
     * creates a new player. If there's not place for more players in the map, throws exception.
     * @param playerName name of player to be found
     * @param createIfNotExist if player not found, create one
     * @return player
     * @throws IllegalArgumentException if there are too many players in the map
     * @throws IllegalArgumentException if player not found and createIfNotExist flag is false
     */
    Player getPlayer(String playerName, boolean createIfNotExist) {
        // The first free slot is only remembered here, so a matching name in any later slot still
        // wins over creating a new player.
        int emptyIdx = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && playerName.equals(players[i].name))
                return players[i];
            if (players[i] == null && emptyIdx == -1)
                emptyIdx = i;
        }
        if (!createIfNotExist)
            throw new IllegalArgumentException("Player " + playerName + " not found in map " + name);
        if (emptyIdx == -1)
            throw new IllegalArgumentException("Cannot add player " + playerName + ": too many players in map " + name);
        // The new player takes the lowest free slot, which makes its player number emptyIdx + 1.
        return players[emptyIdx] = new Player(playerName);
    }

    /**
     * Removes player from the map. If player did not exist in the map but it should be removed from map's reports,
     * you have to remove it from particular reports.
     * @param playerName player's name
     * @return player or null if such player did not exist in the map (also if playerName was null)
     */
    public Player removePlayer(String playerName) {
        if (playerName == null)
            return null;
        for (int i = 0; i < players.length; i++)
            if (players[i] != null && playerName.equals(players[i].name)) {
                Player player = players[i];
                // Clearing the slot frees this number for a later addPlayer, and the other players
                // keep their numbers.
                players[i] = null;
                return player;
            }
        return null;
    }

    /**
     * Removes player from the map. If player did not exist in the map but it should be removed from map's reports,
     * you have to remove it from particular reports.
     * @param number player's number
     * @return player or null if such player did not exist in the map
     * @throws IllegalArgumentException if number is not in range 1 - 16
     */
    public Player removePlayer(int number) {
        if (number < 1 || number > players.length)
            throw new IllegalArgumentException("Invalid player number: " + number);
        number--;
        Player player = players[number];
        players[number] = null;
        return player;
    }

    /**
     * Removes player from the map. If player did not exist in the map but it should be removed from map's reports,
     * you have to remove it from particular reports.
     * @param player player to be removed
     * @return the removed player or null if such player did not exist in the map (also if player was null)
     */
    public Player removePlayer(Player player) {
        if (player == null)
            return null;
        for (int i = 0; i < players.length; i++)
            if (player.equals(players[i])) {
                Player oldPlayer = players[i];
                players[i] = null;
                return oldPlayer;
            }
        return null;
    }

    /**
     * Checks if player exists in the map.
     * @param player player to be checked
     * @return true if such player exists, false if not (also if player is null)
     */
    public boolean containsPlayer(Player player) {
        if (player == null)
            return false;
        for (int i = 0; i < players.length; i++)
            if (player.equals(players[i]))
                return true;
        return false;
    }

    /**
     * Returns index in array for particular player. Throws IllegalArgumentException if
     * such player does not exist in the map.
     * @param player player whose idx we want to obtain
     * @return index in players' array of player passed as parameter
     * @throws IllegalArgumentException if no such player exists in the map
     */
    byte getPlayerIndex(Player player) {
        // A byte is enough because the array has 16 slots, with indexes 0 to 15.
        for (byte i = 0; i < players.length; i++)
            if (player.equals(players[i]))
                return i;
        throw new IllegalArgumentException("getPlayerIndex: no player " + player.name + " in map " + name);
    }

    /**
     * Checks if two StarsMap instances are the same map object.
     * @param o other map, to see if it is the same as this one
     * @return true if both refer to the same map, false otherwise
     */
    public boolean equals(Object o) {
        // Maps are equal only when they are the same object. mergeWith relies on this to reject
        // reports of another map.
        return this == o;
    }

    /**
     * Returns rectangle describing map bounds (minimal rectangle that contains all planets).
     * Map bounds are recalculated only if they were changed (by adding or removing planet).
     * @return bounds of the map
     */
    public Rectangle getBounds() {
        // A copy is returned so that callers cannot alter the cached rectangle.
        if (this.bounds != null)
            return new Rectangle(this.bounds);
        calculateBounds();
        return new Rectangle(this.bounds);
    }

    /**
     * Recalculates map bounds and stores their value in this.bounds. If no planet exists
     * in the map, then new empty rectangle (0, 0, 0, 0) is stored.
     */
    private void calculateBounds() {
        // With no planets the scan would leave MAX_VALUE and MIN_VALUE as bounds, so an empty
        // rectangle is stored instead.
        if (planets.isEmpty()) {
            this.bounds = new Rectangle();
            return;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Iterator iterator = this.planets.values().iterator(); iterator.hasNext();) {
            Planet planet = (Planet)iterator.next();
            if (planet.x < minX)
                minX = planet.x;
            if (planet.x > maxX)
                maxX = planet.x;
            if (planet.y < minY)
                minY = planet.y;
            if (planet.y > maxY)
                maxY = planet.y;
        }
        // Width and height count planets on both edges: x from 10 to 20 gives width 11, and a
        // single planet gives 1x1. Rectangle.contains excludes the far edge, so without the +1
        // addPlanet would drop the cache for planets already lying on that edge.
        this.bounds = new Rectangle( minX, minY, maxX - minX + 1, maxY - minY + 1 );
    }

    /**
     * Represents single Stars! report, with infos about many planets from this
     * report.
     */
    public class StarsPla implements Serializable, Cloneable {
        /**
         * This report's year.
         */
        public final int fromYear;

        /**
         * Map of all planets from this report. Elements' keys are planets, elements' values
         * are infos about planet's condition.
         */
        private Map planetInfos = new HashMap(StarsMap.this.getPlanetCount() << 1);

        /**
         * Map that owns this report.
         */
        private StarsMap map = StarsMap.this;

        /**
         * Creates empty report with given year.
         * @param year report's year
         * @throws IllegalArgumentException if year is earlier than 2400 or negative.
         */
        public StarsPla(int year) {
            // Years before 2400 are rejected, which also excludes negative values.
            if (year < 2400)
                throw new IllegalArgumentException("Invalid Stars! year: " + year);
            this.fromYear = year;
        }

        /**
         * Reads the report from Reader (using provided StarsPlaReader to read and parse planet data).
         * @param in StarsPlaReader for reading PLA reports
         * @param year report's year
         * @throws IOException if something goes wrong
         * @throws ParseException if report contains some errors, that should be reported during normal
         *         operation of program and not indicate disaster
         */
        public StarsPla(StarsPlaReader in, int year) throws IOException, ParseException {
            // The year is checked before any planet info is read. Reading stops when the reader
            // returns null, and the reader is not closed here.
            this(year);
            PlanetInfo info;
            while ((info = in.readPlanetInfo()) != null)
                addPlanetInfo(info);
        }

        /**
         * Adds infos about planet. Planets and players from PlanetInfo have to exist in map, otherwise
         * report would be damaged. It would not make sense to record another information about planet,
         * if newer information already exists in report.
         * @param pInfo planet infos to be added
         * @return true if info was added successfully, false if newer info already existed in report
         * @throws IllegalArgumentException if planet doesn't exist in parent map or player doesn't
         *         exist in parent map (obviously, if player exists in planet infos)
         */
        public boolean addPlanetInfo(PlanetInfo pInfo) {
            // Both checks run before the report is touched, so a rejected info leaves the report
            // unchanged.
            if (!StarsMap.this.containsPlanet(pInfo.planet))
                throw new IllegalArgumentException("Planet " + pInfo.planet.name + " doesn't exist in map " + StarsMap.this.name);
            if (pInfo.owner != null && !StarsMap.this.containsPlayer(pInfo.owner))
                throw new IllegalArgumentException("Player " + pInfo.owner.name + " doesn't exist in map " + StarsMap.this.name);
            PlanetInfo oldInfo = (PlanetInfo) planetInfos.get(pInfo.planet);
            // A smaller reportAge means fresher data. On equal age the stored info is kept, so the
            // first one added wins.
            if (oldInfo == null || oldInfo.reportAge > pInfo.reportAge) {
                planetInfos.put(pInfo.planet, pInfo);
                return true;
            }
            return false;
        }

        /**
         * Removes planet infos for particular planet from this report.
         * @param planet planet, whose infos should be removed
         * @return infos (or null if such planet did not exist in report)
         */
        public PlanetInfo removePlanetInfo(Planet planet) {
            if (planet == null) return null;
            return (PlanetInfo) planetInfos.remove(planet);
        }

        /**
         * Returns infos about planets that have owner.
         * @return owned planets' infos
         */
        public PlanetInfo [] getColonisedPlanets() {
            List l = new ArrayList( StarsMap.this.getPlanetCount() );
            for (Iterator iterator = planetInfos.values().iterator(); iterator.hasNext();) {
                PlanetInfo pInfo = (PlanetInfo) iterator.next();
                if (pInfo.owner != null)
                    l.add(pInfo);
            }
            return (PlanetInfo []) l.toArray(new PlanetInfo[l.size()]);
        }

        /**
         * Returns infos about all planets.
         * @return planets' infos
         */
        public Iterator getAllPlanets() {
            // The iterator is a live view over this report's values, not a copy.
            return planetInfos.values().iterator();
        }

        /**
         * Merges this report with another one. Only newest planet infos are stored in each report,
         * so in the merged report only newest infos are stored (newest - not the newer as was in original,
         * but the newer as is now), adjusted to report's new year.
         * @param pla another report
         * @throws IllegalArgumentException if pla is null, if pla belongs to another map, or if
         *         pla<code>'s fromYear</code> is later than this<code>.fromYear</code>
         */
        public void mergeWith(StarsPla pla) {
            if (pla == null)
                throw new IllegalArgumentException("Can't merge with null PLA");
            // Only reports from the same or an earlier year can be merged into this one.
            if (this.fromYear < pla.fromYear)
                throw new IllegalArgumentException("Can't merge with later reports");
            if (!map.equals(pla.map))
                throw new IllegalArgumentException("Can't merge with report from another map");
            // This is never negative here; a report from 2410 merged with one from 2405 gives 5.
            int yearDiff = this.fromYear - pla.fromYear;
            PlanetInfo newPInfo, oldPInfo;
            for (Iterator iterator = pla.planetInfos.values().iterator(); iterator.hasNext();) {
                newPInfo = (PlanetInfo) iterator.next();
                oldPInfo = (PlanetInfo) planetInfos.get(newPInfo.planet);
                if (oldPInfo == null || oldPInfo.reportAge > newPInfo.reportAge + yearDiff) {
                    // A new PlanetInfo is built from both years instead of storing pla's object,
                    // so this report never holds the same PlanetInfo instance as pla.
                    planetInfos.put(newPInfo.planet, new PlanetInfo(newPInfo, pla.fromYear, this.fromYear));
                }
            }
        }
    }

    /**
     * Default implementation of reading PLA files.
     */
    public class DefaultStarsPlaReader implements StarsPlaReader {
        /**
         * Source of PLA data.
         */
        private final LineNumberReader in;

        /**
         * If this flag is true then players will be added to map. Otherwise, PlanetInfo creation will fail
         * with exception if player is not a member of parent map.
         */
        private final boolean addPlayers;

        // column indexes
        private static final int nameIdx = 0;
        private static final int ownerIdx = 1;
        private static final int popIdx = 4;
        // idx that are rarely needed
        private static final int sbaseIdx = 2;
        private static final int repAgeIdx = 3;
        // the last (highest) column's index
        private static final int maxIdx = popIdx;

        /**
         * Creates new reader for PLA file. Planets and players not belonging to the map will be
         * forbidden.
         * @param input reader from which we obtain PLA's contents
         * @throws ParseException if file is invalid
         * @throws IOException if stream cannot be read
         */
        public DefaultStarsPlaReader(Reader input) throws IOException, ParseException {
            // By default an unknown owner makes readPlanetInfo fail instead of being added to the
            // map.
            this(input, false);
        }

        /**
         * Creates new reader for PLA file.
         * @param input reader from which we obtain PLA's contents
         * @param allowNewPlayers if true then players not in map will be added
         * @throws ParseException if file is invalid
         * @throws IOException if stream cannot be read
         */
        public DefaultStarsPlaReader(Reader input, boolean allowNewPlayers) throws IOException, ParseException {
            in = (input instanceof LineNumberReader) ? (LineNumberReader)input : new LineNumberReader(input);
            this.addPlayers = allowNewPlayers;
            // The first line is not read as planet data. On an empty stream this returns null, and
            // the first readPlanetInfo then returns null as well.
            in.readLine();  // skip first line
        }

        /**
         * Returns info about next planet on the list.
         * @return planet info or null if EOF is reached
         * @throws ParseException if file is invalid
         * @throws IOException if stream cannot be read
         */
        public PlanetInfo readPlanetInfo() throws IOException, ParseException {
            String line = in.readLine();
            if (line == null) return null;
            // Delimiters come back as tokens so that an empty field between two tabs still counts
            // as a column. Otherwise consecutive tabs would merge and shift the later columns.
            // "Alpha\t\t\t3\t100\t" gives name Alpha, no owner, no starbase, age 3 and population
            // 100.
            StringTokenizer st = new StringTokenizer(line, "\t", true);
            try {
                Planet planet = null;
                Player owner = null;
                String sbase = null;
                int repAge = -1;
                int population = 0;
                String name = null, tmp;
                // Columns 0 to maxIdx are consumed in order, and any later ones are ignored. A
                // non-empty column also consumes the tab after it, so a line ending right after
                // the population value runs out of tokens and becomes a ParseException.
                for (int idx = 0; idx <= maxIdx; idx++) {
                    tmp = st.nextToken();
                    if (tmp.equals("\t")) {
                        // token was retrieved without skipping delimiters, that means it is empty
                        tmp = "";
                    }
                    else {
                        st.nextToken(); // skip delimiter
                    }
                    if (idx == nameIdx) {
                        name = tmp;
                        planet = StarsMap.this.getPlanet(tmp);
                    }
                    else if (idx == ownerIdx && !tmp.equals("")) {
                        // An unknown owner is either added to the map or rejected. That rejection,
                        // or a full map, surfaces as IllegalArgumentException, not ParseException.
                        owner = StarsMap.this.getPlayer(tmp, addPlayers);
                    }
                    else if (idx == popIdx && !tmp.equals("")) {
                        // An empty population column leaves the value at 0.
                        population = Integer.parseInt(tmp);
                    }
                    else if (idx == sbaseIdx && !tmp.equals("")) {
                        sbase = tmp;
                    }
                    else if (idx == repAgeIdx) {
                        // A report age is required, because an empty column reaches parseInt and
                        // ends as a ParseException.
                        repAge = Integer.parseInt(tmp);
                    }
                }
                // A name that is not in the map is a parse error; no new planet is created for it.
                if (planet == null || name == null)
                    throw new ParseException("Planet " + name + " not found in map " + StarsMap.this.name, in.getLineNumber());
                if (repAge == -1)
                    throw new ParseException("Invalid PLA format: no report age for planet", in.getLineNumber());
                return new PlanetInfo(planet, owner, sbase, repAge, population);
            }
            catch (NumberFormatException e) {
                // getLineNumber counts the skipped first line, so the first planet line is
                // reported as 2, matching its position in the file.
                throw new ParseException("Invalid PLA format: " + e, in.getLineNumber());
            }
            catch (NoSuchElementException e) {
                throw new ParseException("Invalid PLA format: not enough tokens", in.getLineNumber());
            }
        }

        /**
         * Closes this reader.
         * @throws IOException if stream cannot be closed
         */
        public void close() throws IOException {
            // Closing the LineNumberReader also closes the Reader given to the constructor.
            in.close();
        }
    }
}
