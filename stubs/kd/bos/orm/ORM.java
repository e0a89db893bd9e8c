package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in host: id generation; ids grow from the start time, so they stay unique across runs on one database. */
public class ORM {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 100);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityPath) {
        return NEXT.incrementAndGet();
    }

    public long genLongId(DynamicObjectType type) {
        return NEXT.incrementAndGet();
    }

    /** A new empty object of the entity (no id yet; saving gives it one). */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(EntityDef.get(entityName)));
    }

    public long[] genLongIds(String entityPath, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.incrementAndGet();
        }
        return ids;
    }
}
