/*
 * Starts the main window with no arguments through the shared window driver, then checks that the
 * title ends with the CIO 144 unsynchronized suffix, that the frame is showing, and that the tree
 * root holds one preatendedor node whose twelve children begin with Mensaje 01.
 */
package Main;

import static org.junit.Assert.*;
import static testsupport.WindowDriver.*;

import javax.swing.tree.TreeModel;

import org.junit.Test;

/**
 * The main window starts from mainClass.main with its title and its tree of preatendedores.
 */
public class MainWindowTest {

    @Test
    public void startsWithTreeOfOnePreatendedorAndTwelveMessages() throws Exception {
        startWindow(new String[0]);
        assertTrue(title(), title().endsWith("CIO 144 [NO SINCRONIZADO]"));
        assertTrue(mainClass.f.isShowing());
        TreeModel m = tree().getModel();
        assertEquals(1, m.getChildCount(m.getRoot()));
        Object pa = m.getChild(m.getRoot(), 0);
        assertEquals(12, m.getChildCount(pa));
        assertEquals("Mensaje 01", m.getChild(pa, 0).toString());
    }
}
