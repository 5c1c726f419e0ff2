/*
 * A titled panel with a two-column table (property name, value) of JPropItem rows. The value of
 * an editable item is chosen with a combo of its options (PA.CustomComboBox, which goes back to
 * the default option on a click when the item asks for it), unless the table is read-only.
 * Subclasses override onTableChanged (called after a user's edit changes a value) and
 * onTableClick (mouse press on a cell).
 */
package UI;

import PA.CustomComboBox;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class JPropTable extends JPanel {
    static final long serialVersionUID = -65522L;

    protected JPropItem[] items = new JPropItem[0];
    protected JTable lista;
    private boolean readOnly = false;
    private AbstractTableModel modelo;

    public JPropTable(String title)
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(title));

        modelo = new AbstractTableModel() {
            static final long serialVersionUID = -65520L;

            public int getRowCount() { return items.length; }

            public int getColumnCount() { return 2; }

            @Override
            public String getColumnName(int col) { return col == 0 ? "Propiedad" : "Valor"; }

            public Object getValueAt(int row, int col)
            {
                return col == 0 ? items[row].getName() : items[row].getValue();
            }

            @Override
            public boolean isCellEditable(int row, int col)
            {
                return col == 1 && !readOnly && items[row].isEditable();
            }

            // Solo lo llama el editor de la tabla: value es el índice elegido en el combo.
            @Override
            public void setValueAt(Object value, int row, int col)
            {
                int index = (Integer)value;
                if(index < 0 || index == items[row].getValueIndex()) return;
                items[row].setValueIndex(index);
                fireTableCellUpdated(row, col);
                onTableChanged(new TableModelEvent(this, row, row, col));
            }
        };

        lista = new JTable(modelo) {
            static final long serialVersionUID = -65519L;

            @Override
            public TableCellEditor getCellEditor(int row, int col)
            {
                JPropItem item = items[row];
                final CustomComboBox combo = new CustomComboBox(item.isDoDefaultOnClick(), item.getOptions());
                for(String op : item.getOptions()) combo.addItem(op);
                return new DefaultCellEditor(combo) {
                    static final long serialVersionUID = -65518L;

                    @Override
                    public Object getCellEditorValue() { return combo.getSelectedIndex(); }
                };
            }
        };
        lista.getTableHeader().setReorderingAllowed(false);
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int row = lista.rowAtPoint(e.getPoint());
                int col = lista.columnAtPoint(e.getPoint());
                if(row >= 0 && col >= 0) onTableClick(e, row, col);
            }
        });

        add(new JScrollPane(lista), BorderLayout.CENTER);
    }

    public void setItems(JPropItem[] items)
    {
        this.items = items;
        updateTableItems();
    }

    public JPropItem[] getItems()
    {
        return items;
    }

    /** Vuelve a mostrar los valores de los items. */
    public void updateTableItems()
    {
        modelo.fireTableDataChanged();
    }

    public void setReadOnly(boolean ro)
    {
        readOnly = ro;
        if(ro && lista.isEditing()) lista.getCellEditor().cancelCellEditing();
    }

    /** Un valor fue cambiado por el usuario. */
    protected void onTableChanged(TableModelEvent e) { }

    /** Click del mouse sobre una celda. */
    protected void onTableClick(MouseEvent e, int row, int col) { }
}
