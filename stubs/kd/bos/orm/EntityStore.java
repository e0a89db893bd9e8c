package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in host: loads, saves and deletes whole objects (header, entries, sub-entries) in their tables. */
public final class EntityStore {
    private EntityStore() {
    }

    /** The object of the entity with the given id, or null. */
    public static DynamicObject load(String entity, Object id) {
        EntityDef def = EntityDef.get(entity);
        List<DynamicObject> list = loadRows(def, def.pk, Collections.singletonList(id), null);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<DynamicObject> loadRows(EntityDef def, String keyColumn, List<Object> keys,
            DynamicObject parent) {
        List<DynamicObject> list = new ArrayList<>();
        String sql = "SELECT * FROM " + def.table + " WHERE " + keyColumn + " = ?"
                + (def.parent != null ? " ORDER BY fseq" : "");
        DynamicObjectType type = new DynamicObjectType(def);
        for (Object key : keys) {
            DB.query(new DBRoute("orm"), sql, new Object[] {key}, rs -> {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (EntityDef.FieldDef f : def.fields.values()) {
                        obj.set(f.name, f.fromStored(DB.value(rs.getObject(f.column))));
                    }
                    list.add(obj);
                }
                return null;
            });
        }
        for (DynamicObject obj : list) {
            for (EntityDef e : def.entries.values()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.name);
                rows.addAll(loadRows(e, e.fk, Collections.singletonList(obj.getPkValue()), obj));
            }
        }
        return list;
    }

    /** Inserts or updates the object and replaces its entry rows; new rows get ids. */
    public static void save(DynamicObject obj) {
        try (Connection con = DB.getConnection()) {
            saveRow(con, obj.getDynamicObjectType().getDef(), obj, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void saveRow(Connection con, EntityDef def, DynamicObject obj, Object parentId)
            throws SQLException {
        Object id = obj.getPkValue();
        if (id == null || ((Number) id).longValue() == 0) {
            id = ORM.create().genLongId(def.name);
            obj.set("id", id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (def.fk != null) {
            cols.add(def.fk);
            vals.add(parentId);
        }
        for (EntityDef.FieldDef f : def.fields.values()) {
            // a flat entity over entry rows may name one column twice (id and entryid)
            if (cols.stream().anyMatch(f.column::equalsIgnoreCase)) {
                continue;
            }
            DynamicProperty p = obj.getDynamicObjectType().getProperty(f.name);
            cols.add(f.column);
            vals.add(p.toStored(f.ref != null ? obj.get(f.name + "_id") : obj.get(f.name)));
        }
        String sql = "MERGE INTO " + def.table + " (" + String.join(",", cols) + ") KEY (" + def.pk + ") VALUES ("
                + String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
        execute(con, sql, vals);
        for (EntityDef e : def.entries.values()) {
            deleteRows(con, e, id);
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(e.name)) {
                seq++;
                if (row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                saveRow(con, e, row, id);
            }
        }
    }

    /** Deletes the rows of this level under the parent id, with their own entries. */
    private static void deleteRows(Connection con, EntityDef def, Object parentId) throws SQLException {
        for (EntityDef e : def.entries.values()) {
            execute(con, "DELETE FROM " + e.table + " WHERE " + e.fk + " IN (SELECT " + def.pk + " FROM " + def.table
                    + " WHERE " + def.fk + " = ?)", Collections.singletonList(parentId));
        }
        execute(con, "DELETE FROM " + def.table + " WHERE " + def.fk + " = ?", Collections.singletonList(parentId));
    }

    public static void delete(String entity, Object id) {
        EntityDef def = EntityDef.get(entity);
        try (Connection con = DB.getConnection()) {
            for (EntityDef e : def.entries.values()) {
                deleteRows(con, e, id);
            }
            execute(con, "DELETE FROM " + def.table + " WHERE " + def.pk + " = ?", Collections.singletonList(id));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void execute(Connection con, String sql, List<Object> vals) throws SQLException {
        try (PreparedStatement ps = DB.prepare(con, sql, vals.toArray())) {
            ps.executeUpdate();
        }
    }

}
