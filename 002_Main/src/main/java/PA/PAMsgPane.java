/*
 * A property table for one PA message, with four rows: state (Vacío/Habilitado), audio file,
 * duration and date. Every row value is loaded from the header that Device.PATGetAudioHeader
 * returns for the pat/message pair. A right-click on the value column of rows 1 and 3 opens an
 * "Editar valor..." menu, which reloads that row from the device. A table edit writes only row 0's
 * choice into PAI.messages[num_pat][num_msg].valido, and any edit calls PAI.MsgChanged. Refreshing
 * row 0 also pushes the status to the parent PAForm through updateMsgStatus.
 */
package PA;

import Main.Device;
import Main.PATMessage;

import UI.JPropItem;
import UI.JPropTable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;

/**
 *
 * Propiedades de un mensaje de PA
 *
 */
public class PAMsgPane extends JPropTable
{
    /**
     * The last header read from the device, shared by getPATMessage and refreshItem; it is reused
     * when a later read fails.
     */
    private PATMessage pmsg;
    private PAInterface PAI;
    private int num_msg;
    /**
     * Together with num_msg, this indexes both PAI.messages and the device header calls.
     */
    private int num_pat;
    private PAForm parentF;
    /**
     * Starts as descr, then addItems rewrites it into the row 0 label.
     */
    private String name;

    /** Método constructor */
    public PAMsgPane(String descr, PAForm _parent, PAInterface pai, int pat, int msg)
    {
        super(descr);
        parentF = _parent;
        PAI = pai;
        num_msg = msg;
        num_pat = pat;
        name = descr;
        System.out.printf("#PAMsgPane:|%d|%d|name:|%s|\n", pat, msg, name);
        // Must come last, because addItems refreshes through parentF, PAI and the two indexes set
        // above.
        addItems();
    }

    /** Evento onTableClick */
    @Override
    protected void onTableClick(MouseEvent e, final int row, final int col)
    {
        // A local marker type for the anonymous listener below; it declares nothing of its own.
        abstract class myListener implements ActionListener { }

        // Only a right-click on the value column (col 1) reacts.
        if (e.getButton() == MouseEvent.BUTTON3 && col == 1)
        {
            // The clicked row is selected before the row checks, so the highlight moves even for
            // rows 0 and 2, which get no menu.
            lista.setRowSelectionInterval(row, row);
            if (row == 0) return; // Estado no editable
            // Row 1 only logs its description here and then falls through, so rows 1 and 3 both
            // get the menu.
            if (row == 1)
            {
                String descrip = PAI.messages[num_pat][num_msg].descripcion;
                System.out.println("#onTableClick: " + descrip);
            }
            if (row == 2) return; // Tiempo de duración no editable
            JPopupMenu popup = new JPopupMenu("properties_menu");
            popup.setInvoker(this);
            popup.setLocation(e.getXOnScreen(), e.getYOnScreen());

            // listener for popup menu
            myListener listener = new myListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (e.getActionCommand().equals("Edit"))
                    {
                        try
                        {
                            // Failures are only printed, so the table just keeps its previous
                            // value.
                            editParam(row);
                        } catch (Exception ex)
                        {
                            System.out.printf("#Error(%s):%s", PAMsgPane.class.getName(), ex.getMessage());
                        }
                    }
                }
            };

            // basic menu item builder (single click)
            JMenuItem item;
            popup.add(item = new JMenuItem("Editar valor..."));
            item.setActionCommand("Edit");
            item.setBackground(Color.white);
            item.setHorizontalTextPosition(SwingConstants.LEFT);
            item.addActionListener(listener);

            popup.setVisible(true);
        }
    }

    /** Manejador de mensajes */
    @SuppressWarnings("unused")
	private void MsgErr(String err) { JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE); }

    /** Evento editar parámetros */
    private boolean editParam(int row) throws Exception
    {
        if (row == 0) return (false); // Estado no editable
        if (row == 2) return (false); // Tiempo de duración no editable
        // Rereads the row from the device header, then repaints the table.
        refreshItem(row, this.items);
        updateTableItems();
        return (true);
    }

    /** Evento onTableChanged */
    @Override
    public void onTableChanged(TableModelEvent e)
    {
        int row = e.getFirstRow();
        // For row 0 the options are Vacío (0) and Habilitado (1), so index 1 sets valido to true.
        int valueIndex = items[row].getValueIndex();
        System.out.println("#onTCH:" + row + "|" + valueIndex + "|");
        
        if (row == 0)
        {
            if (valueIndex != 0) PAI.messages[num_pat][num_msg].valido = true;
            else PAI.messages[num_pat][num_msg].valido = false;
        }
        else if (row == 1)
        {
            // Row 1 changes are only logged; nothing is written back to the message.
            String oldVal = PAI.messages[num_pat][num_msg].descripcion;
            System.out.println("##audiofile:" + oldVal);
        }
        // Called for every row, including rows 2 and 3, which change nothing locally.
        PAI.MsgChanged(num_pat, num_msg);
    }

    /** Get PATMessage */
    public PATMessage getPATMessage(int pat_num, int msg_num)
    {
        try
        {
            // Each call goes to the device. On an exception it prints the error and returns an
            // empty header.
            pmsg = Device.PATGetAudioHeader(pat_num, msg_num);
        } catch (Exception ex)
        {
            System.out.printf("#Error(%s):%s", PAMsgPane.class.getName(), ex.getMessage());
            pmsg = new PATMessage();
        }
        return (pmsg);
    }

    /** Refrescar propiedades (items) */
    public void refreshItem(int item, JPropItem[] items)
    {
        // A fresh header is fetched for every single item refreshed.
        pmsg = getPATMessage(num_pat, num_msg);
        if (item == 0) //Habilitado
        {
            if (pmsg.valido) items[0].setValueIndex(1);
            else items[0].setValueIndex(0);
            System.out.println("##rI0:|" + PAI.messages[num_pat][num_msg].descripcion + "|valid:|" + pmsg.valido +"|");
            System.out.println("#refreshItem:|"+ pmsg.valido + "|");
            // Only the state row notifies the parent form, which keeps the tree status in step
            // with the table.
            parentF.updateMsgStatus(num_pat, num_msg, pmsg.valido);
        }
        else if (item == 1) // Archivo de Audio
        {
            // An empty description shows a blank cell.
            if (pmsg.descripcion.isEmpty()) items[1].setOptionValue(0, "");
            else
            {
                System.out.println("##rI1:|" + PAI.messages[num_pat][num_msg].descripcion + "|desc:|" + pmsg.descripcion +"|");
                items[1].setOptionValue(0, pmsg.descripcion);
            }
        }
        else if (item == 2) // Duración
        {
            // Zero seconds shows a blank cell rather than "0".
            if (pmsg.getDurationSecs() == 0) items[2].setOptionValue(0, "");
            else
            {
                String durac = String.valueOf(pmsg.getDurationSecs());
                System.out.println("##rI2:|" + PAI.messages[num_pat][num_msg].descripcion + "|durac:|" + durac +"|");
                items[2].setOptionValue(0, durac);
            }
        }
        else if (item == 3) // Fecha
        {
            if (pmsg.dts.isEmpty()) items[3].setOptionValue(0, "");
            else
            {
                // The raw dts is formatted by Device before display, while the log line prints the
                // cached PAI value for comparison.
                String dts = Device.getFDTSfromDTS(pmsg.dts);
                System.out.println("##rI3:|" + PAI.messages[num_pat][num_msg].dts +"|dts:|" + dts +"|");
                items[3].setOptionValue(0, dts);
            }
        }
    }

    /** Refrescar todas las propiedades */
    public void refreshData(JPropItem[] items)
    {
        int i;
        // With four rows this makes four device reads, because each refreshItem fetches again; the
        // table is repainted only once, at the end.
        for (i = 0; i < items.length; i++) refreshItem(i, items);
        updateTableItems();
    }

    /** Update Default Action Item */
    private void updateDefaultActionItem(int row, boolean forceUpdate)
    {
        String[] audiofile;
        JPropItem[] items;
        audiofile = new String[1];
        items = getItems();
        // Replaces the row's options with a single unset slot and points the row at it.
        items[row].setOptions(audiofile);
        items[row].setValueIndex(0);
        items[row].setDoDefaultOnClick();
        if (forceUpdate) this.updateTableItems();
    }

    /** Añadir menú en las propiedades de los mensajes */
    private void addItems()
    {
        JPropItem[] items;
        String[] audiofile;
        String[] duracion;
        String[] datetime;

        items = new JPropItem[4];

        // Estado (0 - 1)
        name = name.split(",")[2];
        name = name.substring(1, name.length() - 1);
        System.out.println("#addItems:|" + name + "|");
        name = "Estado ( P" + String.valueOf(num_pat+1) + ": " + name + " )";
        // The option order here must match onTableChanged, where index 0 means not valid.
        items[0] = new JPropItem(name, true, new String[] {"Vacío", "Habilitado"});
        items[0].setValueIndex(0);

        // Archivo de audio (1)
        audiofile = new String[1];
        items[1] = new JPropItem("Archivo de audio", false, audiofile);
        items[1].setValueIndex(0);
        items[1].setDoDefaultOnClick(); //Acción por defecto para hacer click

        // Duración en segundos (2)
        duracion = new String[1];
        items[2] = new JPropItem("Duración", true, duracion);
        items[2].setValueIndex(0);
        items[2].setDoDefaultOnClick(); //Acción por defecto para hacer click

        // Fecha y hora (3)
        datetime = new String[1];
        items[3] = new JPropItem("Fecha", true, datetime);
        items[3].setValueIndex(0);
        items[3].setDoDefaultOnClick(); //Acción por defecto para hacer click

        // Agrego las propiedades
        setItems(items);

        // Refresco las propiedades
        refreshData(this.items);
    }
}
