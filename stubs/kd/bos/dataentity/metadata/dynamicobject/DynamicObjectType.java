package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.EntityDef;

/** Stand-in host: the type of a DynamicObject: an entity, an entry, or the columns of a query. */
public class DynamicObjectType {
    private final String name;
    private final EntityDef def;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.def = null;
    }

    public DynamicObjectType(EntityDef def) {
        this.name = def.name;
        this.def = def;
        def.fields.values().forEach(f -> properties.add(new DynamicProperty(f.name, f, null)));
        def.entries.values().forEach(e -> properties.add(new DynamicProperty(e.name, null, e)));
    }

    public String getName() {
        return name;
    }

    public EntityDef getDef() {
        return def;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(String propertyName) {
        properties.add(new DynamicProperty(propertyName, null, null));
    }
}
