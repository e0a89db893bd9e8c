package kd.bos.orm;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in host: an entity definition, read from the class path resource entities/NAME.json:
 * {"table": .., "fields": {name: type | {"type": .., "column": ..}}, "entries": {name: {same}}}.
 * Types: string, long, int, decimal, boolean, date, ref:ENTITY. A field's column is "f" + name
 * ("f" + name + "id" for a ref). Every level has id (header fid, entry fentryid, sub-entry
 * fdetailid); entries also have seq (fseq) and point to their parent by fid / fentryid. An entry
 * with "locale": true holds the localized texts of its parent row (a LocaleDynamicObjectCollection).
 * A field given as {"type": .., "stored": "char"} is kept as the platform keeps a char column,
 * for raw SQL that compares it so: a boolean as '1' / '0', an empty string as ' '. "views": [names]
 * of a level are further tables over the same rows (the platform splits a level's columns over
 * several tables that raw SQL joins): here views of the level's one table.
 */
public final class EntityDef {
    private static final Map<String, EntityDef> CACHE = new ConcurrentHashMap<>();

    public final String name;
    public final String table;
    public final String pk;
    public final String fk;
    public final EntityDef parent;
    public final boolean locale;
    public final Map<String, FieldDef> fields = new LinkedHashMap<>();
    public final Map<String, EntityDef> entries = new LinkedHashMap<>();
    private final List<String> views = new ArrayList<>();

    /** A field: its type, column and, for a ref, the entity it points to. */
    public static final class FieldDef {
        public final String name;
        public final String type;
        public final String column;
        public final String ref;
        public final boolean charStored;

        FieldDef(String name, String type, String column) {
            this(name, type, column, null);
        }

        FieldDef(String name, String type, String column, String stored) {
            this.name = name;
            this.charStored = "char".equals(stored);
            this.type = type.startsWith("ref:") ? "ref" : type;
            this.ref = type.startsWith("ref:") ? type.substring(4) : null;
            this.column = column != null ? column : "f" + name + (this.ref != null ? "id" : "");
        }

        /** A value read from this field's column: a blank char-stored text comes back as "". */
        public Object fromStored(Object v) {
            return charStored && " ".equals(v) ? "" : v;
        }

        public String sqlType() {
            if (charStored) {
                return "boolean".equals(type) ? "CHAR(1) DEFAULT '0' NOT NULL" : "VARCHAR(2000) DEFAULT ' ' NOT NULL";
            }
            switch (type) {
                case "string":
                    return "VARCHAR(2000) DEFAULT '' NOT NULL";
                case "int":
                    return "INT DEFAULT 0 NOT NULL";
                case "decimal":
                    return "DECIMAL(38,10) DEFAULT 0 NOT NULL";
                case "boolean":
                    return "BOOLEAN DEFAULT FALSE NOT NULL";
                case "date":
                    return "TIMESTAMP";
                default:
                    return "BIGINT DEFAULT 0 NOT NULL";
            }
        }
    }

    private EntityDef(String name, JSONObject json, EntityDef parent, int depth) {
        this.name = name;
        this.parent = parent;
        this.locale = json.getBooleanValue("locale");
        this.table = json.getString("table");
        this.pk = json.getString("pk") != null ? json.getString("pk")
                : depth == 0 ? "fid" : depth == 1 ? "fentryid" : "fdetailid";
        this.fk = parent == null ? null : json.getString("fk") != null ? json.getString("fk") : parent.pk;
        fields.put("id", new FieldDef("id", "long", pk));
        if (parent != null) {
            fields.put("seq", new FieldDef("seq", "int", "fseq"));
        }
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (String key : f.keySet()) {
                Object v = f.get(key);
                FieldDef fd = v instanceof JSONObject
                        ? new FieldDef(key.toLowerCase(), ((JSONObject) v).getString("type"),
                                ((JSONObject) v).getString("column"), ((JSONObject) v).getString("stored"))
                        : new FieldDef(key.toLowerCase(), (String) v, null);
                fields.put(fd.name, fd);
            }
        }
        if (json.getJSONArray("views") != null) {
            views.addAll(json.getJSONArray("views").toJavaList(String.class));
        }
        JSONObject e = json.getJSONObject("entries");
        if (e != null) {
            for (String key : e.keySet()) {
                entries.put(key.toLowerCase(), new EntityDef(key.toLowerCase(), e.getJSONObject(key), this, depth + 1));
            }
        }
    }

    public static EntityDef get(String entity) {
        return CACHE.computeIfAbsent(entity.toLowerCase(), n -> {
            try (InputStream in = EntityDef.class.getClassLoader().getResourceAsStream("entities/" + n + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no entity definition entities/" + n + ".json");
                }
                return new EntityDef(n, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), null, 0);
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** Every entity definition on the class path. */
    public static Collection<EntityDef> all() {
        List<EntityDef> list = new ArrayList<>();
        try {
            Enumeration<URL> dirs = EntityDef.class.getClassLoader().getResources("entities");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    list.add(get(file.getName().replace(".json", "")));
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return list;
    }

    public FieldDef field(String fieldName) {
        return fields.get(fieldName.toLowerCase());
    }

    public EntityDef entry(String entryName) {
        return entries.get(entryName.toLowerCase());
    }

    /** The entity or entry of the given path ("pdm_mftbom", "pdm_mftbom.entry", "entry" of this). */
    public static EntityDef of(String path) {
        String[] parts = path.split("\\.");
        EntityDef def = get(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            def = def.entry(parts[i]);
        }
        return def;
    }

    /** CREATE TABLE statements of this level and its entries; a shared table gets the union of columns. */
    public void ddl(List<String> out) {
        out.add("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " BIGINT PRIMARY KEY)");
        if (fk != null) {
            out.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + fk + " BIGINT DEFAULT 0 NOT NULL");
        }
        for (FieldDef f : fields.values()) {
            if (!f.column.equalsIgnoreCase(pk)) {
                out.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + f.column + " " + f.sqlType());
            }
        }
        for (EntityDef e : entries.values()) {
            e.ddl(out);
        }
    }

    /** CREATE VIEW statements of this level and its entries (run after every table is complete). */
    public void viewDdl(List<String> out) {
        for (String view : views) {
            out.add("CREATE OR REPLACE VIEW " + view + " AS SELECT * FROM " + table);
        }
        for (EntityDef e : entries.values()) {
            e.viewDdl(out);
        }
    }
}
