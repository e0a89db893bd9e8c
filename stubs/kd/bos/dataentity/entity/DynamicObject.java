package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

/**
 * Stand-in host: an object of an entity (or a row of a query). A ref field holds the referenced
 * object, loaded when first read if only its id was set; "NAME_id" reads the id of ref NAME,
 * "NAME.FIELD" a field of the object ref NAME holds.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        DynamicProperty p = type.getProperty(key);
        if (p == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            Object v = values.get(key.substring(0, key.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
        }
        if (p == null && key.contains(".") && type.getProperty(key.substring(0, key.indexOf('.'))) != null) {
            Object head = get(key.substring(0, key.indexOf('.')));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(key.indexOf('.') + 1)) : null;
        }
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        Object v = values.get(key);
        if (p.getEntry() != null && v == null) {
            v = p.getEntry().locale ? new LocaleDynamicObjectCollection(new DynamicObjectType(p.getEntry()), this)
                    : new DynamicObjectCollection(new DynamicObjectType(p.getEntry()), this);
            values.put(key, v);
        } else if (p.getField() != null && p.getField().ref != null && v != null && !(v instanceof DynamicObject)) {
            long id = new BigDecimal(v.toString()).longValue();
            v = id == 0 ? null : EntityStore.load(p.getField().ref, id);
            values.put(key, v);
        }
        return v;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (type.getProperty(key) == null) {
            if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
                values.put(key.substring(0, key.length() - 3), value);
                return;
            }
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        values.put(key, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Expr.text(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null || "".equals(v) ? 0L : Expr.dec(v).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : Expr.dec(v);
    }

    public boolean getBoolean(String name) {
        return Expr.truth(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
