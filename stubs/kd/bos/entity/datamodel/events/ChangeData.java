package kd.bos.entity.datamodel.events;

/** Stand-in host: a changed field value of a form's data model: the new value and its entry row. */
public class ChangeData {
    private final Object newValue;
    private final int rowIndex;

    public ChangeData(Object newValue, int rowIndex) {
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
