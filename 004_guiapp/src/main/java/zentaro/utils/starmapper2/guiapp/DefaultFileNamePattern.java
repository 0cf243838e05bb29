/*
 * Builds output file names from a signature, year and player number, and reads the year and player
 * back from existing file names. The constructor splits the pattern string once into an ordered
 * list of parts. applyPattern joins each part's value. parseFileName walks the same parts along a
 * relative path: each part starts where the previous one ended and writes what it reads into one
 * shared Helper, and the whole path must be used up.
 */
package zentaro.utils.starmapper2.guiapp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Default naming convention for output files.
 * Use: <code>Y</code> for year, <code>P</code> for player, <code>s</code>
 * or <code>S</code> for signature and <code>'</code> to quote literals
 */
public class DefaultFileNamePattern implements FileNamePattern {

    /**
     * Filled once by the constructor in pattern order; applyPattern and parseFileName both walk it
     * from front to back.
     */
    private PatternPart[] patternParts;

    public DefaultFileNamePattern() {
        // Splits into a case-insensitive signature, literal " ", year, literal ".p" and player, so
        // signature "game", year 2400 and player 1 give "game 2400.p1".
        this("S' 'Y'.p'P");
    }

    public DefaultFileNamePattern(String pattern) {
        if(pattern == null)
            throw new IllegalArgumentException("Pattern can't be null");

        List parts = new ArrayList(10);

        boolean inLit = false;
        int start = 0;

        // Each unquoted character becomes its own part, so "YY" gives two year parts, while text
        // between single quotes becomes one literal part.
        for(int i=0; i<pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if(ch == '\'') {
                // Inside a literal, a doubled quote skips past the second quote so the literal
                // goes on; the literal text is later cut from start + 1 up to the closing quote.
                if(inLit && (i < pattern.length() - 1) && pattern.charAt(i+1) == '\'') {
                    // skip one char
                    i++;
                } else if(inLit) {
                    // end literal
                    parts.add(new LiteralPart(pattern.substring(start + 1, i)));

                    inLit = false;
                    start = i + 1;
                } else {
                    // start literal
                    inLit = true;
                    // start points at the opening quote, which the end-of-literal branch drops
                    // through start + 1.
                    start = i;
                }
            } else if(!inLit) {
                // Here start always equals i, so part is the single character at i; the
                // post-increment moves start on to the next character.
                String part = pattern.substring(start++, i + 1);
                addPatternPart(part, parts);
            }
        }

        if(inLit)
            throw new IllegalArgumentException("Unterminated literal in pattern");

        patternParts = (PatternPart[]) parts.toArray(new PatternPart[parts.size()]);
    }

    private static void addPatternPart(String part, List parts) {
        // Lower-case s matches the signature case-sensitively and upper-case S ignores case; any
        // other unquoted character is rejected.
        if(part.equals("s")) {
            parts.add(new SignaturePart(true));
        } else if(part.equals("S")) {
            parts.add(new SignaturePart(false));
        } else if(part.equals("Y")) {
            parts.add(new YearPart());
        } else if(part.equals("P")) {
            parts.add(new PlayerNumberPart());
        } else {
            throw new IllegalArgumentException("Invalid pattern part: " + part);
        }
    }

    /**
     * Year and player are written with String.valueOf and have no padding, so player 3 gives "3".
     */
    public String applyPattern(String signature, int year, int player) {
        StringBuffer sb = new StringBuffer(32);
        Helper h = new Helper(signature, year, player);

        for(int i=0; i<patternParts.length; i++) {
            sb.append(patternParts[i].getValue(h));
        }

        return sb.toString();
    }

    public FileWrapper parseFileName(File p, File f, String signature) {
        String path;

        try {
            // The + 1 drops the separator after the parent's canonical path, which leaves the path
            // relative to p, subdirectories included.
            path = f.getCanonicalPath().substring(p.getCanonicalPath().length() + 1);
        } catch(IOException e) {
            return null;
        }

        // -1 marks year and player as not yet read; the first Y or P part that matches records its
        // value, and any later one must read the same value.
        Helper h = new Helper(signature, -1, -1);
        int end = 0;

        for(int i=0; i<patternParts.length; i++) {
            final PatternPart part = patternParts[i];
            end = part.getPartEnd(path, signature, end, h);

            // Any part that fails to match rejects the file at once, because no other split of the
            // path is tried.
            if(end == -1 || end > path.length()) {
                return null;
            }
        }
        // The parts must take the whole name: "game 2400.p1.bak" is no report.
        if(end != path.length()) {
            return null;
        }

        return new FileWrapper(f, h.year, h.player);
    }


    private static interface PatternPart {
        /**
         * Gets the value.
         * @param h
         * @return value
         */
        String getValue(Helper h);

        /**
         * Gets the part end.
         * @param path the original path
         * @param signature the signature looked for
         * @param start the start of processing this part
         * @param h helper
         * @return end position of this part in path, or -1 if it doesn't match
         */
        int getPartEnd(String path, String signature, int start, Helper h);
    }

    private static final class Helper {
        String signature;
        int year;
        int player;

        Helper(String signature, int year, int player) {
            this.signature = signature;
            this.year = year;
            this.player = player;
        }
    }

    private static final class SignaturePart implements PatternPart {

        private boolean caseSensitive;

        SignaturePart(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        public String getValue(Helper h) {
            return h.signature;
        }

        /**
         * Compares against the signature argument, not h.signature; parseFileName passes the same
         * value to both.
         */
        public int getPartEnd(String path, String signature, int start, Helper h) {
            int end = start + signature.length();
            if(end > path.length())
                return -1;
            final String sig = path.substring(start, end);
            if(caseSensitive) {
                return sig.equals(signature) ? end : -1;
            } else {
                return sig.equalsIgnoreCase(signature) ? end : -1;
            }
        }
    }

    private static final class LiteralPart implements PatternPart {

        private String literal;

        LiteralPart(String literal) {
            this.literal = literal;
        }

        public String getValue(Helper h) {
            return literal;
        }

        public int getPartEnd(String path, String signature, int start, Helper h) {
            final int end = start + literal.length();
            if(end > path.length())
                return -1;
            return path.substring(start, end).equals(literal) ? end : -1;
        }
    }

    private static final class YearPart implements PatternPart {
        YearPart() {
        }

        public String getValue(Helper h) {
            return String.valueOf(h.year);
        }

        public int getPartEnd(String path, String signature, int start, Helper h) {
            // Always reads exactly four characters, such as "2400", so only years written with
            // four digits are recognised.
            final int end = start + 4;
            if(end > path.length())
                return -1;
            final String year = path.substring(start, end);

            try {
                final int y = Integer.parseInt(year);

                // The first year part records the value; each later year part succeeds only on the
                // same number.
                if(h.year == -1)
                    h.year = y;
                return h.year == y ? end : -1;
            } catch(NumberFormatException e) {
                return -1;
            }
        }
    }

    private static final class PlayerNumberPart implements PatternPart {
        PlayerNumberPart() {
        }

        public String getValue(Helper h) {
            return String.valueOf(h.player);
        }

        public int getPartEnd(String path, String signature, int start, Helper h) {
            // nothing left for the player number
            if(start >= path.length())
                return -1;
            // The first character is taken whatever it is, then digits are taken greedily with no
            // backtracking: "12.bak" gives "12" and stops at '.'. A digit-reading part placed
            // right after P finds its digits already taken.
            int end = start + 1;
            while(end < path.length()) {
                final char ch = path.charAt(end);
                if(ch >= '0' && ch <= '9') {
                    end++;
                } else {
                    break;
                }
            }

            final String pn = path.substring(start, end);

            try {
                final int p = Integer.parseInt(pn);

                // As with the year, the first player part records the value and later ones must
                // match it.
                if(h.player == -1)
                    h.player = p;
                return h.player == p ? end : -1;
            } catch(NumberFormatException e) {
                return -1;
            }
        }
    }
}
