package zentaro.utils.starmapper2.app;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import zentaro.utils.ini.INIFile;
import zentaro.utils.ini.INISection;
import zentaro.utils.starmapper2.ImageParameters;
import zentaro.utils.starmapper2.Player;
import zentaro.utils.starmapper2.Starmapper;

/**
 * A SettingsHandler that reads NuHost INI files.
 */
class INISettingsHandler implements SettingsHandler {


    /**
     * Extracts a 1-based player number from the key name.
     *
     * @param key key name
     * @param prefix prefix to strip from key name
     * @throws {@link ParseException} on invalid player number
     */
    private static int getPlayerNumberFromKey(String key, String prefix) throws ParseException {
        // Starts at -1 so that an unparsable suffix also fails the range check, e.g. "playerX" as
        // well as "player17".
        int spn = -1;
        try {
            spn = Integer.parseInt(key.substring(prefix.length()));
        } catch(NumberFormatException nfe) { }

        if(spn < 1 || spn > Settings.NUMBER_OF_PLAYERS)
            throw new ParseException("INI: Invalid player number: " + key, prefix.length());

        return spn;
    }

    /**
     * Reads a given NuHost INI file.
     *
     * @param settings a Parameters object to store settings into
     * @param name file name
     * @throws java.io.IOException on IO errors
     * @throws java.text.ParseException on invalid or missing parameters
     */
    @Override
	public void applySettings(Settings settings, String name) throws IOException, ParseException {
        final File fd = new File(name);
        // Null when name has no parent directory; File(null, child) then resolves child by itself.
        final File dir = fd.getParentFile();

        // set sane map file name to avoid nasty null pointer exceptions later
        settings.setObject("map.file", new File(name.substring(0, name.length()-4) + ".MAP"));

        // load an ini file
        final INIFile ini = new INIFile(fd);

        System.out.println("Processing " + fd.getName() + "...");

        // start with player names
        INISection player_section = ini.getSection("players");
        // Without a [players] section no player is added, and any starbases section then fails.
        if(player_section != null) {
            final Iterator all_keys = player_section.keys();
            while(all_keys.hasNext()) {
                final String name_key = (String) all_keys.next();
                if(!name_key.startsWith("player"))
                    continue;

                // Every key beginning with "player" must carry a number from 1 to 16, so a key
                // "players" throws.
                final int spn = getPlayerNumberFromKey(name_key, "player");

                // make sure we don't have a duplicate player number
                if(settings.getObject("player." + spn) != null)
                    throw new ParseException("INI: Duplicate player number in names: " + spn, -1);

                // grab the name and check if it's valid
                String nick = player_section.getValue(name_key);
                if(nick.equals(""))
                    throw new ParseException("INI: null name for player " + spn, -1);

                // make sure we don't have a duplicate nick
                for(int i = 1; i <= Settings.NUMBER_OF_PLAYERS; i++) {
                    Player pl = (Player) settings.getObject("player." + i);
                    if(pl != null && pl.name.equals(nick))
                        throw new ParseException("INI: Duplicate player name: " + nick, -1);
                }

                // OK, add the player
                settings.setObject("player." + spn, new Player(nick));

                System.out.println("Player " + spn + ": " + nick);
            }
        }

        // now for player colors
        final INISection color_section = ini.getSection("colors");
        if(color_section == null) {
            // if no colors are present, give default colors to all specified players
            final Color[] def_colors = Starmapper.getDefaultColors();

            // Player i takes default color i - 1, so the defaults must cover 16 players.
            for(int i = 1; i <= Settings.NUMBER_OF_PLAYERS; i++) {
                Player pl = (Player) settings.getObject("player." + i);
                if(pl != null)
                    pl.setColor(def_colors[i-1]);
            }
        }
        else {
            final Color[] def_colors = Starmapper.getDefaultColors();
            final Iterator all_keys = color_section.keys();

            // if there are colors defined but non-present in [players], they'll simply be lost
            // if there are players, but no colors are present for them, defaults will be used
            while(all_keys.hasNext()) {
                final String color_key = (String) all_keys.next();
                if(!color_key.startsWith("player"))
                    continue;

                final int spn = getPlayerNumberFromKey(color_key, "player");

                // skip players that don't exist
                Player pl = (Player) settings.getObject("player." + spn);
                // Unlike starbases sections, colors for unknown players are skipped without error.
                if(pl == null) continue;

                // make sure we don't have a duplicate color
                if(pl.getColor() != null)
                    throw new ParseException("INI: Duplicate player number in colors: " + spn, -1);

                // read the color
                StringTokenizer r_g_b = new StringTokenizer(color_section.getValue(color_key), ", ");
                try {
                    final int red = Integer.parseInt(r_g_b.nextToken()),
                        green = Integer.parseInt(r_g_b.nextToken()),
                        blue = Integer.parseInt(r_g_b.nextToken());
                    // Values outside 0 to 255 make the Color constructor throw
                    // IllegalArgumentException, which is not turned into a ParseException.
                    pl.setColor(new Color(red, green, blue));
                } catch(NumberFormatException nfe) {
                    throw new ParseException("INI: Invalid color format for player " + spn, -1);
                } catch(NoSuchElementException nee) {
                    throw new ParseException("INI: Invalid color format for player " + spn, -1);
                }
            }

            // for all players that weren't given a color, give default color
            for(int i = 1; i <= Settings.NUMBER_OF_PLAYERS; i++) {
                Player pl = (Player) settings.getObject("player." + i);
                if(pl != null && pl.getColor() == null)
                    pl.setColor(def_colors[i-1]);
            }

        }

        // The stored object must be an ImageParameters, or this cast fails.
        ImageParameters params = (ImageParameters) settings.getObject("image.parameters");

        // before main settings, get map & config file names
        final INISection game_section = ini.getSection("game");
        // map and pladir are resolved against the INI file's own directory.
        if(game_section != null) {
            // if value is not present, simply leave the project file dir
            final String map = game_section.getValue("map");
            if(map != null)
                settings.setObject("map.file", new File(dir, map));

            final String pladir = game_section.getValue("pladir");
            if(pladir != null)
                settings.setObject("pla.dir", new File(dir, pladir));
        }

        final INISection setting_section = ini.getSection("settings");
        if(setting_section != null) {
            // get image width and height, if present
            final String size = setting_section.getValue("outsize");
            if(size != null) {
                StringTokenizer w_h = new StringTokenizer(size, ", ");
                try {
                    // Width comes first, then height; a missing second token is reported like a
                    // bad number.
                    params.setInt("width", Integer.parseInt(w_h.nextToken()));
                    params.setInt("height", Integer.parseInt(w_h.nextToken()));
                } catch(NumberFormatException nfe) {
                    throw new ParseException("INI: Invalid image size: " + size, -1);
                } catch(NoSuchElementException nee) {
                    throw new ParseException("INI: Invalid image size: " + size, -1);
                }
            }

            // just preserve the value, mode checks will be performed when starting
            final String preserve = setting_section.getValue("preserve");
            // Only the exact lowercase "true" enables a flag; "TRUE" or "yes" store false. The
            // same holds for the flags below.
            if(preserve != null)
                settings.setBoolean("preserve", preserve.equals("true"));

            // clip
            final String clip = setting_section.getValue("clip");
            if(clip != null) {
                StringTokenizer w_h = new StringTokenizer(clip, ", ");
                try {
                    // Four values, in the order the Clip constructor takes them.
                    params.setObject("clip", new ImageParameters.Clip(
                        Integer.parseInt(w_h.nextToken()), Integer.parseInt(w_h.nextToken()),
                        Integer.parseInt(w_h.nextToken()), Integer.parseInt(w_h.nextToken())
                    ));
                } catch(NumberFormatException nfe) {
                    throw new ParseException("INI: Invalid clip size: " + clip, -1);
                } catch(NoSuchElementException nee) {
                    throw new ParseException("INI: Invalid clip size: " + clip, -1);
                }
            }

            final String names = setting_section.getValue("names");
            if(names != null) params.setBoolean("draw.names", names.equals("true"));

            final String uninhabited = setting_section.getValue("uninhabited");
            if(uninhabited != null) params.setBoolean("draw.uninhabited", uninhabited.equals("true"));

            final String names_uninhabited = setting_section.getValue("names-uninhabited");
            if(names_uninhabited != null) params.setBoolean("draw.names.uninhabited", names_uninhabited.equals("true"));

            final String encoder = setting_section.getValue("encoder");
            if(encoder != null) settings.setString("encoder.class", encoder);

            final String year = setting_section.getValue("year");
            if(year != null) {
                try {
                    settings.setInt("draw.year", Integer.parseInt(year));
                } catch(NumberFormatException nfe) {
                    throw new ParseException("INI: Invalid year value: " + year, -1);
                }
            }

            final String rebuf = setting_section.getValue("reusebuffer");
            if(rebuf != null) params.setBoolean("buffer.reuse", rebuf.equals("true"));

            // scan for non-standard parameters
            final Iterator all_keys = setting_section.keys();
            while(all_keys.hasNext()) {
                final String param = (String) all_keys.next();
                // "encoder.quality" becomes encoder property "quality"; the plain "encoder" key
                // has no dot and is not copied.
                if(param.startsWith("encoder.")) {
                    final String param_name = param.substring(8);
                    final String param_val = setting_section.getValue(param);
                    ((Properties) settings.getObject("encoder.properties")).setProperty(param_name, param_val);
                }
            }
        }

        // finally read the [starbases.<playername>] sections
        final Iterator all_sections = ini.getSections().iterator();
        // Runs after [players] so that every starbases section can be tied to a known player name.
        while(all_sections.hasNext()) {
            // conditions are:
            // - the name of the section is not null
            // - the name of the section starts with "starbases."
            // - player with such name exists in the settings
            final INISection starbase_section = (INISection) all_sections.next();
            final String section_name = starbase_section.getName();
            if(section_name == null || !section_name.startsWith("starbases."))
                continue;

            // Strips "starbases.", so "starbases.x" refers to the player named "x".
            final String nick = section_name.substring(10);
            Player pl = null;
            for(int p = 1; p <= Settings.NUMBER_OF_PLAYERS; p++) {
                final Player tmp_pl = (Player) settings.getObject("player." + p);
                if(tmp_pl != null && nick.equals(tmp_pl.name)) {
                    pl = tmp_pl;
                    break;
                }
            }

            // Unlike colors, a section for an unknown player is an error.
            if(pl == null)
                throw new ParseException("INI: Invalid player " + nick + " in starbases section", -1);

            pl.setAR(true);

            // add mapping
            final Iterator all_mappings = starbase_section.keys();
            while(all_mappings.hasNext()) {
                final String star_sig = (String) all_mappings.next();
                final String starbase_num_str = starbase_section.getValue(star_sig);
                // Integer values are mapped as numbers; anything else is mapped as the raw string.
                try {
                    final int map = Integer.parseInt(starbase_num_str);
                    pl.addStarbaseMapping(star_sig, map);
                } catch(NumberFormatException nfe) {
                    pl.addStarbaseMapping(star_sig, starbase_num_str);
                }
            }
        }
    }
}
