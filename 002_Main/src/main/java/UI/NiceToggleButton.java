/*
 * A toggle button that shows one text/icon while released ("up") and another while pressed
 * ("down"); it follows every change of the selected state, also the ones made by code.
 */
package UI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class NiceToggleButton extends JToggleButton {
    static final long serialVersionUID = -65521L;

    private String textUp, textDown;
    private Icon iconUp, iconDown;

    public NiceToggleButton(String up, String down)
    {
        this(up, down, null, null);
    }

    public NiceToggleButton(String up, String down, Icon imgUp, Icon imgDown)
    {
        super(up, imgUp);
        textUp = up;
        textDown = down;
        iconUp = imgUp;
        iconDown = imgDown;
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                boolean down = isSelected();
                setText(down ? textDown : textUp);
                setIcon(down ? iconDown : iconUp);
            }
        });
    }
}
