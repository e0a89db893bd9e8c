package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityDef;

/**
 * Stand-in host: a form's data model over an object of an entity with its entry rows. A name is a
 * header field, or else a field of the entry that defines it, at the given row; set without a row,
 * an entry field goes to the entry's focused row, which here is the first. beginInit and endInit do
 * nothing: the stand-in fires no change events.
 */
public class DataModelStub implements IDataModel {
    private final DynamicObject data;

    public DataModelStub(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return holder(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        holder(name, 0).set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        holder(name, rowIndex).set(name, value);
    }

    private DynamicObject holder(String name, int rowIndex) {
        if (data.containsProperty(name)) {
            return data;
        }
        for (EntityDef entry : data.getDynamicObjectType().getDef().entries.values()) {
            if (entry.field(name) != null) {
                return data.getDynamicObjectCollection(entry.name).get(rowIndex);
            }
        }
        throw new IllegalArgumentException(data.getDynamicObjectType().getName() + " has no field " + name);
    }
}
