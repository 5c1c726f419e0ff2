package Main;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Test;

/**
 * Job 1: the main window starts from mainClass.main with its title and its tree of preatendedores.
 */
public class MainWindowTest {

    static JTree findTree(Component c) {
        if (c instanceof JTree) return (JTree) c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                JTree t = findTree(k);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void startsWithTreeOfOnePreatendedorAndTwelveMessages() throws Exception {
        mainClass.main(new String[0]);
        final JTree[] tree = new JTree[1];
        final String[] title = new String[1];
        for (int i = 0; i < 100 && (tree[0] == null || tree[0].getModel().getChildCount(tree[0].getModel().getRoot()) == 0); i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(new Runnable() { public void run() {
                if (mainClass.f != null) { tree[0] = findTree(mainClass.f); title[0] = mainClass.f.getTitle(); }
            } });
        }
        assertTrue(title[0], title[0].endsWith("CIO 144 [NO SINCRONIZADO]"));
        assertTrue(mainClass.f.isShowing());
        TreeModel m = tree[0].getModel();
        assertEquals(1, m.getChildCount(m.getRoot()));
        Object pa = m.getChild(m.getRoot(), 0);
        assertEquals(12, m.getChildCount(pa));
        assertEquals("Mensaje 01", m.getChild(pa, 0).toString());
    }
}
