package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: an ORM query. Select items ("expr [as] alias") and filters name field paths
 * through entries ("entry.seq") and refs ("material.materialattr"); the paths become joined
 * columns of one SQL query, the items are then computed per row. Entry fields give one row per
 * entry row.
 */
public final class OrmQuery {
    private final EntityDef root;
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String[]> columns = new LinkedHashMap<>();
    private final Map<String, EntityDef.FieldDef> fieldsByPath = new HashMap<>();

    public OrmQuery(String entity) {
        this.root = EntityDef.get(entity);
        aliases.put("", "t0");
    }

    /** The SQL column of a path, joining the tables it passes through; [column, type]. */
    private String[] column(String path) {
        String key = path.toLowerCase().trim();
        String[] known = columns.get(key);
        if (known != null) {
            return known;
        }
        String[] parts = key.split("\\.");
        EntityDef def = root;
        String at = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            String alias = aliases.get(at);
            EntityDef entry = def.entry(part);
            if (entry != null) {
                at = at + "." + part;
                if (!aliases.containsKey(at)) {
                    aliases.put(at, "t" + aliases.size());
                    joins.append(" LEFT JOIN ").append(entry.table).append(' ').append(aliases.get(at)).append(" ON ")
                            .append(aliases.get(at)).append('.').append(entry.fk).append(" = ").append(alias)
                            .append('.').append(def.pk);
                }
                def = entry;
                if (i == parts.length - 1) {
                    return remember(key, aliases.get(at) + "." + entry.pk, "long");
                }
                continue;
            }
            EntityDef.FieldDef f = def.field(part);
            if (f == null && part.endsWith("_id")) {
                f = def.field(part.substring(0, part.length() - 3));
            }
            if (f == null) {
                throw new IllegalArgumentException(def.name + " has no field " + part + " (in " + path + ")");
            }
            boolean last = i == parts.length - 1 || f.ref != null && i == parts.length - 2 && "id".equals(parts[i + 1]);
            if (last) {
                fieldsByPath.put(key, f);
                return remember(key, alias + "." + f.column, f.type);
            }
            at = at + "." + part;
            if (!aliases.containsKey(at)) {
                EntityDef ref = EntityDef.get(f.ref);
                aliases.put(at, "t" + aliases.size());
                joins.append(" LEFT JOIN ").append(ref.table).append(' ').append(aliases.get(at)).append(" ON ")
                        .append(aliases.get(at)).append('.').append(ref.pk).append(" = ").append(alias).append('.')
                        .append(f.column);
            }
            def = EntityDef.get(f.ref);
        }
        throw new IllegalArgumentException(path);
    }

    private String[] remember(String key, String column, String type) {
        String[] c = new String[] {column, type};
        columns.put(key, c);
        return c;
    }

    private static DataType dataType(String type) {
        switch (type) {
            case "string":
                return DataType.StringType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.LongType;
        }
    }

    /** Runs the query; orderBy is "path [asc|desc], ..." or null. */
    public DataSet run(String selectFields, QFilter[] filters, String orderBy) {
        List<Expr> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : Expr.splitList(selectFields)) {
            Object[] ea = Expr.parseWithAlias(item);
            Expr e = (Expr) ea[0];
            exprs.add(e);
            names.add(ea[1] != null ? (String) ea[1] : item.trim());
            e.fields().forEach(this::column);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> column(p)[0], params));
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(parts[0])[0])
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        } else {
            order.append(" ORDER BY t0.").append(root.pk);
            for (Map.Entry<String, String> a : aliases.entrySet()) {
                if (!a.getKey().isEmpty() && isEntryPath(a.getKey())) {
                    order.append(", ").append(a.getValue()).append(".fseq");
                }
            }
        }
        List<String> cols = new ArrayList<>(columns.keySet());
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(cols.get(i))[0]).append(" c").append(i);
        }
        if (cols.isEmpty()) {
            sql.append("t0.").append(root.pk);
        }
        sql.append(" FROM ").append(root.table).append(" t0").append(joins).append(where).append(order);
        List<Object[]> raw = DB.query(new DBRoute("orm"), sql.toString(), params.toArray(), rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[cols.size()];
                for (int i = 0; i < r.length; i++) {
                    EntityDef.FieldDef f = fieldsByPath.get(cols.get(i));
                    Object v = DB.value(rs.getObject(i + 1));
                    r[i] = f == null ? v : f.fromStored(v);
                }
                list.add(r);
            }
            return list;
        });
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            index.put(cols.get(i), i);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : raw) {
            Object[] row = new Object[exprs.size()];
            for (int k = 0; k < row.length; k++) {
                row[k] = exprs.get(k).eval(p -> r[index.get(p.toLowerCase().trim())]);
            }
            rows.add(row);
        }
        Field[] fields = new Field[exprs.size()];
        for (int k = 0; k < fields.length; k++) {
            String path = exprs.get(k).fieldPath();
            DataType t = path != null ? dataType(columns.get(path.toLowerCase())[1])
                    : DataType.of(rows.isEmpty() ? null : rows.get(0)[k]);
            fields[k] = new Field(names.get(k), t);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private boolean isEntryPath(String at) {
        EntityDef def = root;
        for (String part : at.substring(1).split("\\.")) {
            if (def.entry(part) == null) {
                return false;
            }
            def = def.entry(part);
        }
        return true;
    }
}
