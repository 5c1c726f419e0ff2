/*
 * One row of a JPropTable: a name and a value chosen among options (index valueIndex). An
 * editable item is edited with a combo of its options; with doDefaultOnClick a click on that
 * combo goes back to the first (default) option.
 */
package UI;

public class JPropItem {

    private String name;
    private boolean editable;
    private String[] options;
    private int valueIndex = 0;
    private boolean doDefaultOnClick = false;

    public JPropItem(String name, boolean editable, String[] options)
    {
        this.name = name;
        this.editable = editable;
        this.options = options;
    }

    public String getName() { return name; }

    public boolean isEditable() { return editable; }

    public String[] getOptions() { return options; }

    public void setOptions(String[] options) { this.options = options; }

    public void setOptionValue(int index, String value) { options[index] = value; }

    public int getValueIndex() { return valueIndex; }

    public void setValueIndex(int index) { valueIndex = index; }

    /** Texto de la opción elegida. */
    public String getValue() { return options[valueIndex]; }

    public boolean isDoDefaultOnClick() { return doDefaultOnClick; }

    public void setDoDefaultOnClick() { doDefaultOnClick = true; }
}
