package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityDef;
import kd.bos.orm.EntityStore;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: whole objects of an entity, with their entries; refs load when read. A select
 * list is checked against the definition, but whole objects are loaded, so saving them back
 * keeps every field. The "FromCache" loads read the database (nothing is held between calls).
 */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    /** The first object the filters select, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DataSet ids = new OrmQuery(entityName).run("id", filters, null);
        return ids.hasNext() ? EntityStore.load(entityName, ids.next().getLong("id")) : null;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] objs = load(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects whose header or entry rows match the filters, in id order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** The objects whose header or entry rows match the filters, in the order given ("path [asc|desc], ..."). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet ds = new OrmQuery(entityName).run("id," + selectProperties, filters, orderBy)) {
            for (Row row : ds) {
                ids.add(row.get(0));
            }
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            list.add(EntityStore.load(entityName, id));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The objects of the type with these primary keys, in their order (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = EntityStore.load(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return EntityStore.load(type.getName(), pk);
    }

    /** The first object matching the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, "id", filters);
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects matching the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(EntityDef.get(entityName)));
    }
}
