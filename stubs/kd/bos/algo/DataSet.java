/*
 * Keeps rows as Object arrays matched to a RowMeta by position; iterator() returns the set itself,
 * so once a loop has run, a second for-each sees nothing, and filter, orderBy and copy share the
 * row arrays rather than copying them.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in host: a DataSet held in memory. Rows stay readable after close(); hasNext/next move a
 * read cursor, while isEmpty, copy and the operations that derive new sets read every row.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(name -> new Row(meta, r).get(name)))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        for (Object[] r : other.rows) {
            Object[] row = new Object[meta.getFields().length];
            for (Field f : other.meta.getFields()) {
                int i = meta.getFieldIndex(f.getName());
                if (i >= 0) {
                    row[i] = r[other.meta.getFieldIndex(f.getName())];
                }
            }
            out.add(row);
        }
        return new DataSet(meta, out);
    }

    public DataSet addNullField(String... names) {
        String[] nulls = new String[names.length];
        Arrays.fill(nulls, "null");
        return addFields(nulls, names);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + exprs.length);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] row = Arrays.copyOf(r, fields.length);
            for (int k = 0; k < exprs.length; k++) {
                row[r.length + k] = Expr.parse(exprs[k]).eval(name -> new Row(meta, r).get(name));
            }
            out.add(row);
        }
        for (int k = 0; k < exprs.length; k++) {
            Object first = out.isEmpty() ? null : out.get(0)[r0() + k];
            fields[r0() + k] = new Field(aliases[k], DataType.of(first));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private int r0() {
        return meta.getFields().length;
    }

    /** Each item is "expr [as] alias" or a field name. */
    public DataSet select(String... items) {
        Field[] fields = new Field[items.length];
        Expr[] exprs = new Expr[items.length];
        for (int k = 0; k < items.length; k++) {
            Object[] ea = Expr.parseWithAlias(items[k]);
            exprs[k] = (Expr) ea[0];
            String name = ea[1] != null ? (String) ea[1] : exprs[k].fieldPath();
            int idx = meta.getFieldIndex(name);
            fields[k] = new Field(name, idx >= 0 ? meta.getFields()[idx].getDataType() : DataType.UnknownType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] row = new Object[items.length];
            for (int k = 0; k < items.length; k++) {
                row[k] = exprs[k].eval(name -> new Row(meta, r).get(name));
            }
            out.add(row);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Each item is "field [asc|desc]"; nulls sort first in ascending order. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> a[i] == null ? (b[i] == null ? 0 : -1)
                    : b[i] == null ? 1 : Expr.compare(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    /** Keeps the rows under a new cache id for the hint's timeout. */
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(meta, rows, hint);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    List<Object[]> rows() {
        return rows;
    }
}
