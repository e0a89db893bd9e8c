package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

/** Stand-in host: deletes whole objects (header, entries, sub-entries) by id, or those the filters select. */
public class DeleteServiceHelper {
    public static int delete(DynamicObjectType entityType, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(entityType.getName(), pk);
        }
        return pks.length;
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = new OrmQuery(entityName).run("id", filters, null)) {
            for (Row row : ds) {
                if (!ids.contains(row.get(0))) {
                    ids.add(row.get(0));
                }
            }
        }
        for (Object id : ids) {
            EntityStore.delete(entityName, id);
        }
        return ids.size();
    }
}
