package kd.bos.entity;

import kd.bos.orm.EntityDef;

/** Stand-in host: entity metadata, from the entity definitions. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(EntityDef.get(entityNumber));
    }
}
