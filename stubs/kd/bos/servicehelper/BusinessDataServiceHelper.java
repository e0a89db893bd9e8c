package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

/** Stand-in host: whole objects of an entity, with their entries; refs load when read. */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    /** The first object the filters select, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DataSet ids = new OrmQuery(entityName).run("id", filters, null);
        return ids.hasNext() ? EntityStore.load(entityName, ids.next().getLong("id")) : null;
    }
}
