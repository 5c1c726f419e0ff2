/*
 * Combo box that listens to its own mouse presses and, when built with gotoDefaultOnClick set,
 * jumps back to the first item on each press; other mouse events do nothing.
 */
package PA;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;

public class CustomComboBox extends JComboBox implements MouseListener {
    static final long serialVersionUID = -65523L;
    private boolean doDefaultOnClick = false;
    private String[] defaultItems;

    public void mouseExited(MouseEvent e) {
        //  Do nothing
    }

    public void mouseEntered(MouseEvent e) {
        //  Do nothing
    }

    public void mouseReleased(MouseEvent e) {
    }

    /*
     *  Process the mouse pressed event and select the default (first) item
     */
    public void mousePressed(MouseEvent e) {
        // With the flag on, the box must hold an item, since an empty box reports -1 and selecting
        // 0 then fails.
        if (doDefaultOnClick && getSelectedIndex() != 0) {
            setSelectedIndex(0);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    

    public CustomComboBox(boolean gotoDefaultOnClick, String[] defaultItems) {
        super();
        this.doDefaultOnClick = gotoDefaultOnClick;
        this.defaultItems = defaultItems;
        this.addMouseListener(this);
    }
}
