package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in host: one row of a DataSet; values are read by column name (case ignored) or index. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    Object[] values() {
        return values;
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Expr.text(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? null : Expr.dec(v);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Expr.truth(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
