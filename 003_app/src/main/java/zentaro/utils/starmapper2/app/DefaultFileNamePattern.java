package zentaro.utils.starmapper2.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Default FileNamePattern implementation
 */
public class DefaultFileNamePattern implements FileNamePattern {

    /**
     * Parts in pattern order; applyPattern and parseFileName both walk them left to right.
     */
    private PatternPart[] patternParts;

    // temporary class for passing data between file and parser
    private final static class Helper {
        String sig;
        /**
         * During parsing -1 means not seen yet; the first Y or P part stores the value and later
         * ones must match it.
         */
        int year, player;

        Helper(String sig, int year, int player) {
            this.sig = sig;
            this.year = year;
            this.player = player;
        }
    }

    // common interface for pattern parts
    private static interface PatternPart {
        String getValue(Helper h);

        // returns end of the part in the string, or -1 on error
        int getPartEnd(String str, String sig, int begin, Helper h);
    }

    // pattern parts
    private static final class LiteralPart implements PatternPart {
        private String literal;

        LiteralPart(String literal) {
            this.literal = literal;
        }

        public String getValue(Helper h) {
            return this.literal;
        }

        public int getPartEnd(String str, String sig, int begin, Helper h) {
            // Checked first so that substring cannot run past the end of str.
            if(begin + literal.length() > str.length())
                return -1;

            return str.substring(begin, begin + literal.length()).equals(this.literal) ? begin + literal.length() : -1;
        }
    }

    // signature part, compared either case-sensitively or ignoring case
    private static final class SignaturePart implements PatternPart {
        private boolean cs;

        SignaturePart(boolean caseSensitive) {
            this.cs = caseSensitive;
        }

        public String getValue(Helper h) {
            return h.sig;
        }

        /**
         * Matches the sig argument, while getValue uses h.sig; parseFileName passes the same value
         * to both.
         */
        public int getPartEnd(String str, String sig, int begin, Helper h) {
            if(begin + sig.length() > str.length())
                return -1;

            String substr = str.substring(begin, begin + sig.length());

            if(this.cs)
                return substr.equals(sig) ? begin + sig.length() : -1;
            else
                return substr.equalsIgnoreCase(sig) ? begin + sig.length() : -1;
        }
    }

    // year is always 4 digits
    private static final class YearPart implements PatternPart {
        YearPart() {}

        public String getValue(Helper h) {
            return String.valueOf(h.year);
        }

        /**
         * Exactly four characters are taken: "2003" ends at begin + 4, while "203." fails.
         */
        public int getPartEnd(String str, String sig, int begin, Helper h) {
            if(begin + 4 > str.length())
                return -1;

            final String substr = str.substring(begin, begin + 4);
            try {
                // check if string is a number
                int year = Integer.parseInt(substr);
                // if we already have stored a year, see if it matches
                if(h.year == -1)
                    h.year = year;

                // A second Y part in the pattern only matches the same year as the first.
                return (h.year == year) ? begin + 4 : -1;
            } catch(NumberFormatException nfe) {
                return -1;
            }
        }
    }

    // player number is also specified
    private static final class PlayerNumberPart implements PatternPart {
        PlayerNumberPart() {}

        public String getValue(Helper h) {
            return String.valueOf(h.player);
        }

        public int getPartEnd(String str, String sig, int begin, Helper h) {
            int end;

            // nothing left to hold a number
            if(begin >= str.length())
                return -1;

            // find where does the number end
            for(end = begin + 1; end < str.length(); end++)
                if(str.charAt(end) < '0' || str.charAt(end) > '9')
                    break;

            // The digit run is greedy: for "12.x" at 0 it ends at 2, so a literal starting with a
            // digit can never follow P.
            final String substr = str.substring(begin, end);
            try {
                // check if string is a number
                int player = Integer.parseInt(substr);
                // if we already have stored a number, see if it matches
                if(h.player == -1)
                    h.player = player;

                return (h.player == player) ? end : -1;
            } catch(NumberFormatException nfe) {
                return -1;
            }
        }
    }

    /**
     * Creates a new DefaultFileNamePattern which constructs and parses file names
     * of the form "[sig] [year].p[player]". To build and parse names of another
     * form, for example "[sig]-[year]-[player]", use the other constructor.
     */
    public DefaultFileNamePattern() {
        this("S' 'Y'.p'P");
    }

    /**
     * Creates a new DefaultFileNamePattern which constructs and parses file names
     * using the given pattern. The pattern consists of a sequence of <i>literals</i>
     * enclosed in apostrophes (&apos;) and <i>pattern parts</i> not placed inside
     * apostrophes. There are the following pattern parts:
     * <ul>
     *
     * <li><code>S</code> : the signature, matched ignoring case</li>
     *
     * <li><code>s</code> : the signature, matched case-sensitively</li>
     *
     * <li><code>Y</code> : the year, parsed from exactly 4 digits, for example 2003</li>
     *
     * <li><code>P</code> : the player number is a 1- or more digit integer number,
     * for example 0, 1, 128</li>
     *
     * </ul>
     * <br>To include an apostrophe inside a literal, type it two times, e.g.
     * <code>'Don''t ask'</code> = <code>Don't ask</code>.
     * <br>Examples:
     * <ul>
     *
     * <li><code>"s' 'Y'.p'P"</code> will yield <code>"sig 2002.p16"</code></li>
     *
     * <li><code>"'expo-'S'-'Y'.p'P'.rls'"</code> will yield <code>"expo-sig-2001.p1.rls"</code></li>
     *
     * </ul>
     */
    public DefaultFileNamePattern(String pattern) {
        if(pattern == null) throw new IllegalArgumentException("Pattern can't be null");

        List parts = new ArrayList(10);
        boolean literal = false;
        // Inside a literal this is the index of the opening apostrophe; outside one it always
        // equals i.
        int patternBegin = 0;

        for(int i = 0; i < pattern.length(); i++) {
            if(pattern.charAt(i) == '\'') {
                // a doubled apostrophe inside a literal stands for a single one
                if(literal && i < pattern.length() - 1 && pattern.charAt(i+1) == '\'')
                    i++;

                else if(literal) {
                    // Starts after the opening apostrophe: "'Don''t'" gives the literal "Don't".
                    parts.add(new LiteralPart(pattern.substring(patternBegin+1, i).replace("''", "'")));
                    literal = false;
                    patternBegin = i+1;

                } else {
                    literal = true;
                    patternBegin = i;
                }
            } else if(!literal) {
                // Outside a literal every character is its own part, so "YP" gives two parts and
                // an unquoted space is rejected.
                addPatternPart(pattern.substring(patternBegin++, i+1), parts);
            }
        }

        if(literal)
            throw new IllegalArgumentException("Unterminated literal in pattern");

        this.patternParts = (PatternPart[]) parts.toArray(new PatternPart[parts.size()]);
    }

    private static void addPatternPart(String pattern, List parts) {

        // Case matters: "s" matches the signature exactly, "S" ignores case, and "y" or "p" are
        // invalid.
        if(pattern.equals("s"))
            parts.add(new SignaturePart(true));
        else if(pattern.equals("S"))
            parts.add(new SignaturePart(false));
        else if(pattern.equals("Y"))
            parts.add(new YearPart());
        else if(pattern.equals("P"))
            parts.add(new PlayerNumberPart());
        else
            throw new IllegalArgumentException("Invalid pattern part: " + pattern);
    }

    /**
     * {@inheritDoc}
     */
    public String applyPattern(String sig, int year, int player) {
        // Values are not padded: year 999 gives "999", which YearPart would not parse back.
        final StringBuffer buffer = new StringBuffer(32);
        final Helper h = new Helper(sig, year, player);

        for(int i = 0; i < this.patternParts.length; i++)
            buffer.append(this.patternParts[i].getValue(h));

        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    public FileWrapper parseFileName(File home, File file, String sig) {

        String relName;
        try {
            // file must lie below home; the +1 drops the separator, so a file directly in home is
            // matched by its bare name.
            relName = file.getCanonicalPath().substring(home.getCanonicalPath().length()+1);
        } catch(IOException ioe) {
            // An unreadable path is reported the same way as a non-matching name, as null.
            return null;
        }

        // we begin with sig == sig, year == -1, player == -1
        final Helper h = new Helper(sig, -1, -1);

        // begin at the beginning of file name
        int begin = 0;
        // end will become the beginning in the next loop run
        int end;

        for(int i = 0; i < this.patternParts.length; i++) {
            // Each part starts where the previous one ended, so the parts must follow each other
            // with nothing in between.
            end = this.patternParts[i].getPartEnd(relName, sig, begin, h);
            if(end == -1 || end > relName.length())
                return null;

            begin = end;
        }
        // The parts must take the whole name: "game 2400.p1.bak" is no report.
        if(begin != relName.length())
            return null;

        // year or player stays -1 when the pattern has no Y or P part.
        return new FileWrapper(file, h.year, h.player);
    }

}
