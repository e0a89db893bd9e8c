package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

/** Stand-in host: deletes whole objects (header, entries, sub-entries) by id. */
public class DeleteServiceHelper {
    public static int delete(DynamicObjectType entityType, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(entityType.getName(), pk);
        }
        return pks.length;
    }
}
