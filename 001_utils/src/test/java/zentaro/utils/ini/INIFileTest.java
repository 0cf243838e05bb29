/*
 * Parses INI text through INIFile's Reader constructor. It checks that text after ';' and
 * surrounding blanks are cut from section names, keys and values. It checks that a repeated
 * section, or a line without '=', raises ParseException naming the 1-based line. It checks that
 * writeTo output parses back with sections and keys in their first order. Keys before any header
 * land in a section whose name is null.
 */
package zentaro.utils.ini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Iterator;

import org.junit.Test;

public class INIFileTest {

    private static INIFile parse(String text) throws Exception {
        return new INIFile(new StringReader(text));
    }

    @Test
    public void commentsAndWhitespaceAreCutOff() throws Exception {
        INIFile ini = parse("; a comment line\n  [game] ; section note\n map = a.MAP ; the map\nempty=\n");
        INISection game = ini.getSection("game");
        assertEquals("a.MAP", game.getValue("map"));
        assertEquals("", game.getValue("empty"));
        // A whole comment line is dropped, not read as a key.
        assertNull(game.getValue("; a comment line"));
    }

    @Test
    public void duplicateSectionIsRefused() throws Exception {
        try {
            parse("[a]\nx=1\n[b]\n[a]\n");
            fail("duplicate section accepted");
        } catch (ParseException e) {
            assertEquals("Duplicate section: a (line 4)", e.getMessage());
        }
    }

    @Test
    public void lineWithoutEqualsIsRefused() throws Exception {
        try {
            parse("[a]\njust text\n");
            fail("line without '=' accepted");
        } catch (ParseException e) {
            assertEquals("'=' missing: just text (line 2)", e.getMessage());
        }
    }

    @Test
    public void writeThenReadKeepsTheOrder() throws Exception {
        INIFile ini = parse("top=1\n[zeta]\nc=3\na=1\nb=2\n[alpha]\nk=v\n");
        StringWriter out = new StringWriter();
        ini.writeTo(out);
        INIFile back = parse(out.toString());

        // Sections come back in file order, not sorted: the nameless section holding top=1 first,
        // then zeta before alpha.
        Iterator sections = back.getSections().iterator();
        assertNull(((INISection) sections.next()).getName());
        INISection zeta = (INISection) sections.next();
        assertEquals("zeta", zeta.getName());
        assertEquals("alpha", ((INISection) sections.next()).getName());
        // Keys keep insertion order c, a, b rather than alphabetical order.
        Iterator keys = zeta.keys();
        assertEquals("c", keys.next());
        assertEquals("a", keys.next());
        assertEquals("b", keys.next());
        assertEquals("1", back.getSection(null).getValue("top"));
        assertEquals("v", back.getSection("alpha").getValue("k"));
    }
}
