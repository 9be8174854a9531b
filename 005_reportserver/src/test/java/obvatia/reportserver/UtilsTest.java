/*
 * Fixes the results of three Utils helpers for sample inputs: version labels, removal of line
 * comments, and the base name of exported files.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void versionLabel() {
        assertTrue(Utils.isVersionLabel("v.24-01-15"));
        assertTrue(Utils.isVersionLabel("V  24.01.15"));
        assertTrue(Utils.isVersionLabel("v 24-01-1507"));
        // v or V, dots or spaces after it, and dashes or dots in the date are accepted; two or
        // four closing digits pass, but three do not.
        assertFalse(Utils.isVersionLabel("v.24-01-150"));
        assertFalse(Utils.isVersionLabel("v.24/01/15"));
        assertFalse(Utils.isVersionLabel("x.24-01-15"));
        assertFalse(Utils.isVersionLabel(null));
    }

    @Test
    void trimComments() {
        String noComment = "a = 1";
        // Input without a comment comes back as the same object.
        assertSame(noComment, Utils.trimComments(noComment));
        // CRLF becomes LF and the empty line is dropped, while the spaces before // stay.
        assertEquals("x = 1; \ny = 2; ", Utils.trimComments("x = 1; // one\r\n\r\ny = 2; // two"));
        assertEquals("a \nb", Utils.trimComments("a // c\nb"));
    }

    @Test
    void prefixFileNameExported() {
        assertEquals("Kunde", Utils.getPrefixFileNameExported("C:\\rep\\Kunde.RPT"));
        // Folders and the scheme go, and only the last extension is cut.
        assertEquals("b.c", Utils.getPrefixFileNameExported("file:/r/a/b.c.rpt"));
        assertEquals("Orders", Utils.getPrefixFileNameExported("Orders.xml"));
        // A name without a dot throws instead of being returned.
        assertThrows(StringIndexOutOfBoundsException.class, () -> Utils.getPrefixFileNameExported("Orders"));
    }
}
