package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in host: reads referenced data into objects. The stand-in's objects load a reference when it is
 * first read, so there is nothing to load ahead.
 */
public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
