package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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

    /** The object with the given id (whole, whatever the fields asked for), or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return EntityStore.load(entityName, pk);
    }

    /** The whole objects that match the filters, keyed by id in id order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Row row : new OrmQuery(entityName).run("id", filters, null)) {
            Object id = row.get(0);
            if (!objects.containsKey(id)) {
                objects.put(id, EntityStore.load(entityName, id));
            }
        }
        return objects;
    }
}
