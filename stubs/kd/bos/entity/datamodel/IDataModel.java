package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in host: the data model of a form (called members only); DataModelStub works over an object. */
public interface IDataModel {
    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void beginInit();

    void endInit();

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);
}
