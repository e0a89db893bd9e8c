package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.EntityDef;

/** Stand-in host: a property: a field of a definition (simple or ref), an entry, or a query column. */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final EntityDef.FieldDef field;
    private final EntityDef entry;

    public DynamicProperty(String name, EntityDef.FieldDef field, EntityDef entry) {
        this.name = name;
        this.field = field;
        this.entry = entry;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        if (entry != null) {
            return entry.locale ? LocaleDynamicObjectCollection.class : DynamicObjectCollection.class;
        }
        if (field == null) {
            return Object.class;
        }
        switch (field.type) {
            case "ref":
                return DynamicObject.class;
            case "string":
                return String.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "int":
                return Integer.class;
            case "date":
                return Date.class;
            default:
                return Long.class;
        }
    }

    public EntityDef.FieldDef getField() {
        return field;
    }

    public EntityDef getEntry() {
        return entry;
    }

    /** The value as stored in this field's column: ids for refs, Java types for the rest. */
    public Object toStored(Object v) {
        if (field == null) {
            return v;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (field.charStored) {
            if ("boolean".equals(field.type)) {
                return v != null && (Boolean.TRUE.equals(v) || "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())) ? "1" : "0";
            }
            return v == null || v.toString().isEmpty() ? " " : v.toString();
        }
        switch (field.type) {
            case "string":
                return v == null ? "" : v.toString();
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
            case "boolean":
                return v != null && (Boolean.TRUE.equals(v) || "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            case "int":
                return v == null || "".equals(v) ? 0 : new BigDecimal(v.toString()).intValue();
            case "date":
                return v == null || v instanceof Date ? v : parseDate(v.toString());
            default:
                return v == null || "".equals(v) ? 0L : new BigDecimal(v.toString()).longValue();
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
