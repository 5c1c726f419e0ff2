/*
 * Property table for one PA with a single "Habilitado" state item; every edit is reported to the
 * owning PAInterface as a change of this PA.
 */
package PA;

import Main.Device;

import UI.JPropItem;
import UI.JPropTable;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;

public class PAConfigPane extends JPropTable{
    static final long serialVersionUID = -65524L;

    private PAInterface PAI;
    private int num_pat;
    private String name;

    private void MsgErr(String err){
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void onTableChanged(TableModelEvent e) {
        // Whichever row changed, the change is forwarded as PATChanged with this pane's PA number.
        int row = e.getFirstRow();
        items[row].getValueIndex();
        PAI.PATChanged(num_pat);
    }

    /**
     * Clase para manejar la tabla de configuración del Pre-Atendedor
     */
    public PAConfigPane(String descr, PAInterface pai, int pa) {
        // descr keeps the raw description; addItems reformats it into the item label.
        super(descr);
        name = descr;
        num_pat = pa;
        PAI = pai;
        addItems();
    }

    public void refreshItem(int item, JPropItem[] items){

    }

    public void refreshData(JPropItem[] items){
        for(int i=0; i<items.length; i++){
            refreshItem(i, items);
        }
        this.setItems(items);
    }

    private void addItems(){
        String[] str_slots = new String[Device.PAT_NUM_MSG_PRI+Device.PAT_NUM_MSG_SEC];
        int j;
        for(j=0; j<Device.PAT_NUM_MSG_PRI; j++){
            str_slots[j] = "Mensaje 0"+(j+1);
        }
        for(j=0; j<Device.PAT_NUM_MSG_SEC; j++){
            str_slots[Device.PAT_NUM_MSG_PRI+j] = "Mensaje 1"+j;
        }
        
        JPropItem[] items = new JPropItem[1];
        // descr must contain a comma. The text after the first comma loses its first and last
        // characters, so "PA 1,[Hall]" gives "Hall" and the label "Estado ( Hall )"; a description
        // without a comma throws here.
        name = name.split(",")[1];
        name = name.substring(1, name.length()-1);
        System.out.println("#addP:|"+name+"|");
        name = "Estado ( "+name+" )";
        items[0] = new JPropItem(name, true, new String[]{"Habilitado"});

        // The item starts at index 0, its only option.
        items[0].setValueIndex(0);
        refreshData(items);

        this.setItems(items);
    }

}
