/*
 * Keeps every model value in plain fields and per-player arrays in memory, with no file behind it,
 * so each getter returns exactly what its setter stored. Player-indexed arrays are
 * NUMBER_OF_PLAYERS long and indexed directly, so an index outside that range throws
 * ArrayIndexOutOfBoundsException. Starbase mappings live in a per-player HashMap keyed by planet
 * name, created on first write. Saving always fails with IOException, and the model reports a null
 * source and an empty type.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class NullSourceDataModel extends DataModel {
    
    private String mapFile = null;
    private String plaDirectory = null;
    private String outputDirectory = null;
    /**
     * Names and colors start null and AR flags start false until set.
     */
    private String[] playerNames = new String[NUMBER_OF_PLAYERS];
    private Color[] playerColors = new Color[NUMBER_OF_PLAYERS];
    private boolean[] isPlayerAR = new boolean[NUMBER_OF_PLAYERS];
    /**
     * Per-player maps stay null until setStarbaseMapping creates one.
     */
    private Map[] starbaseMappings = new Map[NUMBER_OF_PLAYERS];
    /**
     * Null means unset for every Integer and Boolean setting, the same way the INI model reports a
     * missing key.
     */
    private Integer imageWidth = null;
    private Integer imageHeight = null;
    private Integer clipWest = null;
    private Integer clipSouth = null;
    private Integer clipEast = null;
    private Integer clipNorth = null;
    private Boolean preserve = null;
    private Boolean drawNames = null;
    private Boolean drawUninhabited = null;
    private Boolean drawNamesUninhabited = null;

    String getMapFile() {
        return mapFile;
    }

    void setMapFile( String mapFile ) {
        this.mapFile = mapFile;
    }

    String getPlaDirectory() {
        return plaDirectory;
    }

    void setPlaDirectory( String plaDirectory ) {
        this.plaDirectory = plaDirectory; 
    }

    String getOutputDir() {
        return outputDirectory;
    }

    void setOutputDir( String outputDirectory ) {
        this.outputDirectory = outputDirectory;
    }

    String getPlayerName( int index ) {
        return playerNames[index];
    }

    void setPlayerName( int index, String playerName ) {
        this.playerNames[index] = playerName;
    }

    Color getPlayerColor( int index ) {
        return playerColors[index];
    }

    void setPlayerColor( int index, Color playerColor ) {
        this.playerColors[index] = playerColor;
    }

    boolean isPlayerAR( int index ) {
        return isPlayerAR[index];
    }

    void setPlayerAR( int index, boolean isPlayerAR ) {
        this.isPlayerAR[index] = isPlayerAR;
    }

    StarbaseMapping getStarbaseMapping( int player, String name ) {
        Map m = starbaseMappings[player];
        // A player without a map yields null, as does an unknown name.
        return m == null ? null : (StarbaseMapping) m.get( name );
    }

    void setStarbaseMapping( int player, StarbaseMapping mapping ) {
        Map m = starbaseMappings[player];
        if( m == null ) {
            starbaseMappings[player] = m = new HashMap();
        }
        // Keyed by the mapping's name, so a second mapping with the same name replaces the first.
        m.put( mapping.getName(), mapping );
    }

    void removeStarbaseMapping( int player, StarbaseMapping mapping ) {
        // No-op when the player's map was never created.
        if( starbaseMappings[player] != null ) {
            starbaseMappings[player].remove( mapping.getName() );
        }
    }

    Map getStarbaseMappings( int player ) {
        Map m = starbaseMappings[player];
        // Callers get a read-only view that reflects later changes but cannot be edited; a player
        // without mappings gets the shared empty map.
        return m == null
                ? Collections.EMPTY_MAP
                : Collections.unmodifiableMap( m );
    }

    Integer getImageWidth() {
        return imageWidth;
    }

    void setImageWidth( Integer width ) {
        this.imageWidth = width;
    }

    Integer getImageHeight() {
        return imageHeight;
    }

    void setImageHeight( Integer height ) {
        this.imageHeight = height;
    }

    Integer getClipWest() {
        return clipWest;
    }

    void setClipWest( Integer clipWest ) {
        this.clipWest = clipWest;
    }

    Integer getClipSouth() {
        return clipSouth;
    }

    void setClipSouth( Integer clipSouth ) {
        this.clipSouth = clipSouth;
    }

    Integer getClipEast() {
        return clipEast;
    }

    void setClipEast( Integer clipEast ) {
        this.clipEast = clipEast;
    }

    Integer getClipNorth() {
        return clipNorth;
    }

    void setClipNorth( Integer clipNorth ) {
        this.clipNorth = clipNorth;
    }

    Boolean isPreserve() {
        return preserve;
    }

    void setPreserve( Boolean preserve ) {
        this.preserve = preserve;
    }

    Boolean isDrawNames() {
        return drawNames;
    }

    void setDrawNames( Boolean drawNames ) {
        this.drawNames = drawNames;
    }

    Boolean isDrawUninhabited() {
        return drawUninhabited;
    }

    void setDrawUninhabited( Boolean drawUninhabited ) {
        this.drawUninhabited = drawUninhabited;
    }
    
    Boolean isDrawNamesUninhabited() {
        return drawNamesUninhabited;
    }

    void setDrawNamesUninhabited( Boolean drawNamesUninhabited ) {
        this.drawNamesUninhabited = drawNamesUninhabited;
    }
    
    void saveData() throws IOException {
        // Always throws, so callers must be ready for an IOException.
        throw new IOException( "This model doesn't support saving" );
    }

    void saveData( String file ) throws IOException {
        // The path is ignored and the same IOException is thrown.
        saveData();
    }

    String getSource() {
        return null;
    }

    String getType() {
        // Empty type string, whereas the INI model returns "ini".
        return "";
    }

}
