/*
 * Backs the GUI model with an INI structure, empty when no source path is given, and maps each
 * typed getter and setter to a section and key: paths in "game", names in "players", RGB triples
 * in "colors", starbase entries in "starbases." plus the player's name, and image options in
 * "settings". Reads go through getValue. Writes go through setValue, which first drops any
 * existing key by rebuilding the section in removeFromSection. Multi-number values such as outsize
 * and clip are read one token at a time and rewritten whole. Starbase sections are looked up by
 * the player's current name, so renaming a player detaches that player's section. saveData
 * reorders the starbase sections and writes everything to the source path.
 */
package zentaro.utils.starmapper2.guiapp;

import java.awt.Color;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import zentaro.utils.ini.INIFile;
import zentaro.utils.ini.INISection;
import zentaro.utils.starmapper2.ImageParameters;

class IniDataModel extends DataModel {

    /**
     * Parsed INI content that every getter and setter reads and edits in memory; only saveData
     * writes it out.
     */
    private INIFile ini;
    /**
     * Path the INI was loaded from and is written back to; while it is null, saveData() writes
     * nothing until saveData(String) supplies a path.
     */
    private String source;
    
    /**
     * Default for each of the four clip numbers, kept as text so it can be joined straight into a
     * clip value.
     */
    private static final String CLIP_BORDER = String.valueOf( ImageParameters.Clip.MAP_BORDER );
    /**
     * Fallback tokens used when only one outsize number is set; for example, setting width 800 on
     * a file without outsize writes "800 480".
     */
    private static final String[] DEFAULT_IMAGE_SIZE =
            { "640", "480" };
    /**
     * Clip defaults in the order west, south, east, north, matching the token indices 0 to 3 used
     * by the clip accessors.
     */
    private static final String[] DEFAULT_CLIP =
            { CLIP_BORDER, CLIP_BORDER, CLIP_BORDER, CLIP_BORDER };
    
    public IniDataModel() throws IOException, ParseException {
        this( null );
    }
    
    public IniDataModel( String source ) throws IOException, ParseException {
        // A null source gives an empty INIFile; otherwise the file is parsed, and its IOException
        // or ParseException reaches the caller.
        this.ini = source == null
                ? new INIFile()
                : new INIFile( source );
        
        this.source = source;
    }

    /**
     * returns a copy of the section without the given key, replacing the old
     * section in the file; returns the old section if the key wasn't there
     */
    private INISection removeFromSection( INISection oldSection, String key ) {
        INISection section = new INISection( oldSection.getName() );
        boolean found = false;
        
        // Copies every entry except the one whose name equals key (exact, case-sensitive match)
        // into a fresh section with the same name.
        for( Iterator it = oldSection.keys(); it.hasNext(); ) {
            String s = (String) it.next();
            if( s.equals( key ) ) {
                found = true;
            } else {
                section.addValue( s, oldSection.getValue( s ) );
            }
        }
        
        // Nothing was removed, so the original section stays in place and is returned; callers can
        // use the returned section in either case.
        if( !found ) {
            return oldSection;
        }
        
        // Swaps the copy into the set from getSections. From here on, callers must work with the
        // returned section, because the old one is no longer in that set.
        Set sections = ini.getSections();
        sections.remove( oldSection );
        sections.add( section );
        
        return section;
    }
    
    private String getValue( String sectionName, String key ) {
        // A null key comes from findPlayerKey finding no entry, and reads as an absent value.
        if( key == null ) {
            return null;
        }
        
        INISection section = ini.getSection( sectionName );
        
        if( section == null ) {
            return null;
        } else {
            return section.getValue( key );
        }
    }
    
    private void setValue( String sectionName, String key, String value ) {
        if( key == null ) {
            return;
        }
        
        INISection section = ini.getSection( sectionName );
        
        // A null value deletes the key; the section stays even if it becomes empty.
        if( value == null ) {
            if( section != null ) {
                removeFromSection( section, key );
            }
        } else {
            // Creates the section on first write. Otherwise any existing entry for the key is
            // removed first, and the value goes into the rebuilt section that removeFromSection
            // returns.
            if( section == null ) {
                section = new INISection( sectionName );
                ini.getSections().add( section );
            } else {
                section = removeFromSection( section, key );
            }
            section.addValue( key, value );
        }
    }
    
    private Integer getMultipleValue( String sectionName, String key, int which ) {
        try {
            String val = getValue( sectionName, key );
            
            if( val == null ) {
                return null;
            }
            // Splits on commas and spaces, so both "640,480" and "640 480" give 640 at which=0 and
            // 480 at which=1.
            StringTokenizer st = new StringTokenizer( val, ", " );
            for( int i = 0; i < which; i++ ) {
                st.nextToken();
            }
            // Too few tokens or a non-number ends in the catch and returns null, the same as a
            // missing key.
            return new Integer( st.nextToken() );
        } catch( Exception e ) {
            return null;
        }
    }
    
    /**
     * replaces one token of a multi-token value; missing tokens are filled
     * in from the defaults
     */
    private void setMultipleValue( String sectionName, String key, String val, int which, String[] defaults ) {
        String value = getValue( sectionName, key );
        // With no stored value and nothing to set, the file is left untouched instead of gaining a
        // value made only of defaults.
        if( value == null ) {
            if( val == null ) {
                return;
            }
            // Builds a new space-separated value with val at position which and defaults
            // everywhere else; for clip with which=2, the east slot gets val and the other three
            // get CLIP_BORDER.
            StringBuffer sb = new StringBuffer( 32 );
            for( int i = 0; i < defaults.length; i++ ) {
                if( i != 0 ) {
                    sb.append( " " );
                }
                sb.append( i == which ? val : defaults[i] );
            }
            setValue( sectionName, key, sb.toString() );
        } else {
            // Rewrites the stored value token by token, always with spaces between tokens. Missing
            // tokens take their defaults, extra tokens beyond defaults.length are dropped, and a
            // null val resets only its own slot. For example, "800" with which=1 and val "600"
            // becomes "800 600".
            StringBuffer sb = new StringBuffer( 32 );
            StringTokenizer st = new StringTokenizer( value, ", " );
            for( int i = 0; i < defaults.length; i++ ) {
                if( i != 0 ) {
                    sb.append( " " );
                }
                String s = st.hasMoreTokens() ? st.nextToken() : null;
                if( i != which ) {
                    sb.append( s == null ? defaults[i] : s );
                } else {
                    sb.append( val == null ? defaults[i] : val );
                }
            }
            setValue( sectionName, key, sb.toString() );
        }
    }
    
    /**
     * taking player number as parameters (0-15) return saved key in specified section
     * that contains data of that player; returns null if the key wasn't found
     */
    private String findPlayerKey( String section, int player ) {
        // player keys in INIs are 1-based
        player++;
        
        // Keys are scanned instead of building "playerN" directly, so a key like "player01" still
        // matches player 0: its suffix "01" parses to 1.
        INISection sect = ini.getSection( section );
        if( sect == null ) {
            return null;
        }
        
        for( Iterator it = sect.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            if( key.startsWith( "player" ) ) {
                try {
                    // Keys whose suffix is not a number, such as "playerX", throw here and are
                    // skipped.
                    if( Integer.parseInt( key.substring( 6 ) ) == player ) {
                        return key;
                    }
                } catch( NumberFormatException e ) {
                    // ignore
                }
            }
        }
        
        return null;
    }

    String getMapFile() {
        return getValue( "game", "map" );
    }

    void setMapFile( String mapFile ) {
        setValue( "game", "map", mapFile );
    }

    String getPlaDirectory() {
        return getValue( "game", "pladir" );
    }

    void setPlaDirectory( String plaDirectory ) {
        setValue( "game", "pladir", plaDirectory );
    }

    String getOutputDir() {
        return getValue( "game", "outdir" );
    }

    void setOutputDir( String outputDirectory ) {
        setValue( "game", "outdir", outputDirectory );
    }

    /**
     * If the player has no key, null is passed on and getValue returns null.
     */
    String getPlayerName( int index ) {
        return getValue( "players", findPlayerKey( "players", index ) );
    }

    void setPlayerName( int index, String playerName ) {
        String key = findPlayerKey( "players",  index );
        // Clearing a player who has no entry needs no change.
        if( key == null && playerName == null ) {
            return;
        }
        // New entries are keyed "player" plus index+1, so index 0 writes player1, matching the
        // 1-based lookup in findPlayerKey.
        if( key == null ) {
            key = new StringBuffer().append( "player" ).append( index + 1 ).toString();
        }
        setValue( "players", key, playerName );
    }

    Color getPlayerColor( int index ) {
        // Reads the first three tokens as red, green and blue; "255 128 0" gives Color(255, 128,
        // 0), and any further tokens are ignored.
        String key = findPlayerKey( "colors", index );
        String val = getValue( "colors", key );
        if( val == null ) {
            return null;
        }
        StringTokenizer st = new StringTokenizer( val, ", " );
        try {
            // Missing tokens, non-numbers and components outside 0-255 (which Color's constructor
            // rejects) all end in the catch, where the entry is deleted so the next read simply
            // finds no key.
            return new Color(
                    Integer.parseInt( st.nextToken() ),
                    Integer.parseInt( st.nextToken() ),
                    Integer.parseInt( st.nextToken() )
            );
        } catch( Exception e ) {
            // color was badly configured... whatever, but at
            // least it won't cause us much trouble later on
            removeFromSection( ini.getSection( "colors" ), key );
            return null;
        }
    }

    void setPlayerColor( int index, Color playerColor ) {
        String key = findPlayerKey( "colors",  index );
        if( key == null && playerColor == null ) {
            return;
        }
        if( key == null ) {
            key = new StringBuffer().append( "player" ).append( index + 1 ).toString();
        }
        // Stores the color as space-separated red, green and blue integers, the layout
        // getPlayerColor parses; a null color deletes the key.
        setValue( "colors", key,
                playerColor == null ? null :
                new StringBuffer()
                        .append( playerColor.getRed() ).append( " " )
                        .append( playerColor.getGreen() ).append( " " )
                        .append( playerColor.getBlue() ).toString() );
    }

    /**
     * A player counts as AR exactly when a section named "starbases." plus the player's name
     * exists, even an empty one. A null name is appended as "null".
     */
    boolean isPlayerAR( int index ) {
        return ini.getSection( new StringBuffer()
                .append( "starbases." )
                .append( getPlayerName( index ) ).toString() ) != null;
    }

    void setPlayerAR( int index, boolean isPlayerAR ) {
        String name = new StringBuffer()
                .append( "starbases." )
                .append( getPlayerName( index ) ).toString();
        
        INISection section = ini.getSection( name );
        
        // Nothing to do when the section's presence already matches the requested flag.
        if( isPlayerAR == ( section != null ) ) {
            return;
        }
        
        // Turning the flag on adds an empty section. Turning it off removes the section only when
        // it has no entries, so a section that still holds mappings stays.
        if( section == null ) {
            section = new INISection( name );
            ini.getSections().add( section );
        } else if( !section.keys().hasNext() ) {
            ini.getSections().remove( section );
        }
    }

    StarbaseMapping getStarbaseMapping( int player, String name ) {
        INISection section = ini.getSection( new StringBuffer()
                .append( "starbases." )
                .append( getPlayerName( player ) ).toString() );
        
        if( section == null ) {
            return null;
        }
        
        try {
            // A missing entry gives parseInt a null, which throws NumberFormatException too, so
            // the result is then a name mapping holding null rather than null itself.
            int pop = Integer.parseInt( section.getValue( name ) );
            return new StarbaseMapping( name, pop );
        } catch( NumberFormatException e ) {
            return new StarbaseMapping( name, section.getValue( name ) );
        }
    }

    void setStarbaseMapping( int player, StarbaseMapping mapping ) {
        String name = new StringBuffer()
                .append( "starbases." )
                .append( getPlayerName( player ) ).toString();
        
        INISection section = ini.getSection( name );
        
        if( section == null ) {
            ini.getSections().add( section = new INISection( name ) );
        }
        // Drops an existing entry first so the planet ends up with one value; removeFromSection
        // returns the new section that must receive the value.
        if( section.getValue( mapping.getName() ) != null ) {
            section = removeFromSection( section, mapping.getName() );
        }
        if( mapping.isMappedToPop() ) {
            section.addValue( mapping.getName(), String.valueOf( mapping.getPop() ) );
        } else {
            section.addValue( mapping.getName(), mapping.getMappedName() );
        }
    }

    void removeStarbaseMapping( int player, StarbaseMapping mapping ) {
        INISection section = ini.getSection( new StringBuffer()
                .append( "starbases." )
                .append( getPlayerName( player ) ).toString() );
        // With no section there is nothing to remove; a section emptied here is kept.
        if( section != null ) {
            removeFromSection( section, mapping.getName() );
        }
    }

    /**
     * returns a map of starbase mappings for given player; keys are the
     * names of the planets, values are StarbaseMappings
     */
    Map getStarbaseMappings( int player ) {
        INISection section = ini.getSection( new StringBuffer()
                .append( "starbases." )
                .append( getPlayerName( player ) ).toString() );
        
        if( section == null ) {
            // The shared immutable empty map, so callers must not try to add to the result.
            return Collections.EMPTY_MAP;
        }
        
        Map ret = new HashMap();
        
        for( Iterator it = section.keys(); it.hasNext(); ) {
            String name = (String) it.next();
            String value = section.getValue( name );
            
            // Same rule as getStarbaseMapping: numeric text is a population, anything else is a
            // mapped name.
            try {
                int pop = Integer.parseInt( value );
                ret.put( name, new StarbaseMapping( name, pop ) );
            } catch( NumberFormatException e ) {
                ret.put( name, new StarbaseMapping( name, value ) );
            }
        }
        
        return ret;
    }

    Integer getImageWidth() {
        // Width is token 0 and height token 1 of outsize.
        return getMultipleValue( "settings", "outsize", 0 );
    }

    void setImageWidth( Integer width ) {
        setMultipleValue( "settings", "outsize", 
                width == null ? null : width.toString(), 0, DEFAULT_IMAGE_SIZE );
    }

    Integer getImageHeight() {
        return getMultipleValue( "settings", "outsize", 1 );
    }

    void setImageHeight( Integer height ) {
        setMultipleValue( "settings", "outsize",
                height == null ? null : height.toString(), 1, DEFAULT_IMAGE_SIZE );
    }

    Integer getClipWest() {
        // Clip tokens are ordered west, south, east, north, matching DEFAULT_CLIP.
        return getMultipleValue( "settings", "clip", 0 );
    }

    void setClipWest( Integer clipWest ) {
        setMultipleValue( "settings", "clip",
            clipWest == null ? null : clipWest.toString(), 0, DEFAULT_CLIP );
    }

    Integer getClipSouth() {
        return getMultipleValue( "settings", "clip", 1 );
    }

    void setClipSouth( Integer clipSouth ) {
        setMultipleValue( "settings", "clip",
            clipSouth == null ? null : clipSouth.toString(), 1, DEFAULT_CLIP );
    }

    Integer getClipEast() {
        return getMultipleValue( "settings", "clip", 2 );
    }

    void setClipEast( Integer clipEast ) {
        setMultipleValue( "settings", "clip",
            clipEast == null ? null : clipEast.toString(), 2, DEFAULT_CLIP );
    }

    Integer getClipNorth() {
        return getMultipleValue( "settings", "clip", 3 );
    }

    void setClipNorth( Integer clipNorth ) {
        setMultipleValue( "settings", "clip",
            clipNorth == null ? null : clipNorth.toString(), 3, DEFAULT_CLIP );
    }

    Boolean isPreserve() {
        String val = getValue( "settings", "preserve" );
        // Null when unset, TRUE only for the exact text "true", and FALSE for anything else, such
        // as "TRUE" or "yes".
        return val == null ? null : val.equals( "true" ) ? Boolean.TRUE : Boolean.FALSE;
    }

    void setPreserve( Boolean preserve ) {
        // Boolean.toString writes "true" or "false", which the reader accepts; null deletes the
        // key.
        setValue( "settings", "preserve", preserve == null ? null : preserve.toString() );
    }

    Boolean isDrawNames() {
        String val = getValue( "settings", "names" );
        return val == null ? null : val.equals( "true" ) ? Boolean.TRUE : Boolean.FALSE;
    }

    void setDrawNames( Boolean drawNames ) {
        setValue( "settings", "names", drawNames == null ? null : drawNames.toString() );
    }

    Boolean isDrawUninhabited() {
        String val = getValue( "settings", "uninhabited" );
        return val == null ? null : val.equals( "true" ) ? Boolean.TRUE : Boolean.FALSE;
    }

    void setDrawUninhabited( Boolean drawUninhabited ) {
        setValue( "settings", "uninhabited", drawUninhabited == null ? null : drawUninhabited.toString() );
    }

    Boolean isDrawNamesUninhabited() {
        String val = getValue( "settings", "names-uninhabited" );
        return val == null ? null : val.equals( "true" ) ? Boolean.TRUE : Boolean.FALSE;
    }

    void setDrawNamesUninhabited( Boolean drawNamesUninhabited ) {
        setValue( "settings", "names-uninhabited", drawNamesUninhabited == null ? null : drawNamesUninhabited.toString() );
    }

    void saveData() throws IOException {
        // Without a source there is nowhere to write, so the call silently does nothing.
        if( source != null ) {
            // rewrite the starbase sections of AR players in sorted order
            for( int i = 0; i < NUMBER_OF_PLAYERS; i++ ) {
                if( !isPlayerAR( i ) ) {
                    continue;
                }
                
                Map mappings = getStarbaseMappings( i );
                // Hands StarbaseMappingSorter a name-keyed copy and a list of the mappings; the
                // list, as the sorter leaves it, sets the entry order of the rebuilt section.
                Map present = new HashMap( INITIAL_MAPPINGS );
                present.putAll( mappings );
                
                List starbases = new ArrayList( mappings.size() );
                starbases.addAll( mappings.values() );
                
                StarbaseMappingSorter.sort( present, starbases );
                
                String key = new StringBuffer()
                        .append( "starbases." )
                        .append( getPlayerName( i ) ).toString();
                INISection oldSect = ini.getSection( key );
                // The old section is removed and a freshly filled one is added in its place under
                // the same name.
                ini.getSections().remove( oldSect );
                
                INISection sect = new INISection( key );
                for( Iterator it = starbases.iterator(); it.hasNext(); ) {
                    StarbaseMapping mapping = (StarbaseMapping) it.next();
                    if( mapping.isMappedToPop() ) {
                        sect.addValue( mapping.getName(), String.valueOf( mapping.getPop() ) );
                    } else {
                        sect.addValue( mapping.getName(), mapping.getMappedName() );
                    }
                }
                ini.getSections().add( sect );
            }
            
            // Writes the whole INI structure to source; an IOException reaches the caller.
            ini.writeTo( source );
            
        }
    }

    void saveData( String f ) throws IOException {
        // A null path is ignored. Otherwise it becomes the new source, so later saveData() calls
        // keep writing there.
        if( f != null ) {
            this.source = f;
            saveData();
        }
    }

    String getSource() {
        return source;
    }

    String getType() {
        return "ini";
    }

}
