package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

/** Stand-in host: flat ORM queries over the entity definitions. */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new OrmQuery(entityName).run(selectFields, filters, orderBys);
    }

    /** The first top rows only. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        DataSet ds = queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        DataSetBuilder builder = new DataSetBuilder(ds.getRowMeta());
        for (int i = 0; i < top && ds.hasNext(); i++) {
            builder.append(ds.next());
        }
        return builder.build();
    }

    /** The rows as objects whose properties are the select aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet ds = queryDataSet(entityName, entityName, selectFields, filters, null);
        DynamicObjectType type = new DynamicObjectType(entityName);
        String[] names = ds.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(name);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject obj = rows.addNew();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
        }
        return rows;
    }

    /** Whether any record matches the filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryDataSet(entityName, entityName, "id", filters, null).isEmpty();
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
