package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in host: a condition "property op value" with further conditions joined by and().
 * toSql renders it for the stand-in ORM; toString renders an expression DataSet.filter accepts.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** The same conditions with each property renamed by renameOf. */
    public QFilter rename(Function<String, String> renameOf) {
        QFilter copy = new QFilter(renameOf.apply(property), cp, value);
        for (QFilter f : ands) {
            copy.and(f.rename(renameOf));
        }
        return copy;
    }

    /** Every property path this filter and its joined filters read. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (QFilter f : ands) {
            list.addAll(f.properties());
        }
        return list;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return Arrays.asList(value);
    }

    /** SQL with "?" for each value, the column of each property given by columnOf. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String col = columnOf.apply(property);
        String sql;
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> vals = values();
            if (vals.isEmpty()) {
                sql = "in".equals(cp) ? "1 = 0" : "1 = 1";
            } else {
                vals.forEach(v -> params.add(plain(v)));
                sql = col + " " + cp + " (" + String.join(",", java.util.Collections.nCopies(vals.size(), "?")) + ")";
            }
        } else if (value == null && ("=".equals(cp) || "is null".equals(cp))) {
            sql = col + " IS NULL";
        } else if (value == null && ("!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp))) {
            sql = col + " IS NOT NULL";
        } else {
            params.add(plain(value));
            sql = col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
        StringBuilder sb = new StringBuilder("(").append(sql);
        for (QFilter f : ands) {
            sb.append(" AND ").append(f.toSql(columnOf, params));
        }
        return sb.append(')').toString();
    }

    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        String text;
        if ("in".equals(cp) || "not in".equals(cp)) {
            text = property + " " + cp + " (" + values().stream().map(QFilter::literal).collect(Collectors.joining(","))
                    + ")";
        } else {
            text = property + " " + cp + " " + literal(value);
        }
        for (QFilter f : ands) {
            text = "(" + text + ") and (" + f + ")";
        }
        return text;
    }
}
