package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityDef;

/** Stand-in host: the type of a main entity (a bill or base data), over its entity definition. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(EntityDef def) {
        super(def);
    }
}
