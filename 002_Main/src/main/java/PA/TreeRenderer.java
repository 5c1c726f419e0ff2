/*
 * Paints PA tree rows. A PANode gets a pink background and an icon chosen from its PAT's PATenable
 * in PAI.pat_configs. A MsgNode gets a blue background, an icon chosen from the cached
 * PAI.messages valido flag, and a tooltip built from a device header read at paint time. One
 * renderer instance draws every row, so each call sets its own colors and icon after the
 * superclass call prepares the label.
 */
package PA;

import Main.Device;
import Main.PATConfig;
import Main.PATMessage;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

import org.jvnet.substance.api.renderers.SubstanceDefaultTreeCellRenderer;

/**
 *
 * Construir el árbol de PA
 *
 */
class TreeRenderer extends SubstanceDefaultTreeCellRenderer
{
    static final long serialVersionUID = -65534;

    /**
     * The last device header read; a failed read leaves an empty header.
     */
    private PATMessage pmsg;
    private PAInterface PAI;

    // Colores por defecto
    final Color PADefaultColor	= new Color(250, 230, 250);
    final Color MsgDefaultColor = new Color(230, 230, 250);

    /**
     * Loaded once per renderer. A missing resource yields null, and rows using it show no icon.
     */
    final Icon iconAudioOk   = createImageIcon("/images/tb033.png", "");
    final Icon iconAudioNone = createImageIcon("/images/tb013.png", "");
    final Icon iconDayNight  = createImageIcon("/images/info.gif", "");
    final Icon iconOff       = createImageIcon("/images/a13.png", "");

    /** Get PATMessage */
    public PATMessage getPATMessage(int pat_num, int msg_num)
    {
        try
        {
            // Runs on every paint of a message row, so each repaint queries the device.
            pmsg = Device.PATGetAudioHeader(pat_num, msg_num);
        } catch (Exception ex)
        {
            System.out.printf("#Error(%s):%s", PAMsgPane.class.getName(), ex.getMessage());
            pmsg = new PATMessage();
        }
        return (pmsg);
    }

    /** Receptor del árbol de PA */
    public TreeRenderer(PAInterface pai)
    { PAI = pai; }

    /** Construcción de imagenes con text para pintar las celdas de los árboles */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                  int row, boolean has_focus)
    {
        // Sets text and selection colors first, so the background and icon set below override
        // them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, has_focus);

        if (value instanceof PANode)
        {
        	setBackground(PADefaultColor);
            PANode node = (PANode) value;
            // node.getPAT() must be a valid index into pat_configs.
            PATConfig pconfig = PAI.pat_configs[node.getPAT()];

            // Only 0 shows the off icon; 1 and any other value show the day/night icon.
            switch (pconfig.PATenable)
            {
                case 0: // Deshabilitado
                    setIcon(iconOff);
                    break;
                case 1: // Habilitado
                    setIcon(iconDayNight);
                    break;
                default:
                    setIcon(iconDayNight);
            }
        }
        if (value instanceof MsgNode)
        {
        	setBackground(MsgDefaultColor);
            MsgNode node = (MsgNode) value;
            PATMessage msg = PAI.messages[node.getPAT()][node.getMsg()];
            pmsg = getPATMessage(node.getPAT(), node.getMsg());
            String toolTipText = "";

            // The icon follows the cached valid flag, while the text comes from the fresh header,
            // e.g. "Audio: x - Duración: 12 segundos".
            if (msg.valido)
            {
            	toolTipText = "Audio: " + pmsg.descripcion + " - "
            			+ "Duración: " + pmsg.getDurationSecs()+ " segundos";
                setIcon(iconAudioOk); // Hay audio
                setToolTipText(toolTipText);
            }
            else
            {
            	toolTipText = "Audio no cargado";
                setIcon(iconAudioNone); // No hay audio
                setToolTipText(toolTipText);
            }
        }
        return (this);
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description) {
		// An absolute path is resolved from the classpath root.
		URL imgURL = getClass().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
};
