package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in host: saves whole objects (header and entries) without an operation's checks. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.save(obj);
        }
        return objs;
    }
}
