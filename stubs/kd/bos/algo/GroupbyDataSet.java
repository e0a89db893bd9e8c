package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in host: groupBy(keys) with sum/max of columns; finish() gives one row per key, in first-seen order. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new String[] {"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new String[] {"max", field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Field[] fields = new Field[keys.length + aggs.size()];
        int[] idx = new int[fields.length];
        for (int k = 0; k < fields.length; k++) {
            String name = k < keys.length ? keys[k].trim() : aggs.get(k - keys.length)[1];
            idx[k] = meta.getFieldIndex(name);
            Field f = meta.getField(name);
            fields[k] = new Field(f.getName(), f.getDataType());
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            Object[] key = new Object[keys.length];
            for (int k = 0; k < keys.length; k++) {
                key[k] = r[idx[k]];
            }
            Object[] g = groups.computeIfAbsent(Arrays.asList(key), x -> Arrays.copyOf(key, fields.length));
            for (int a = 0; a < aggs.size(); a++) {
                int k = keys.length + a;
                Object v = r[idx[k]];
                if (v == null) {
                    continue;
                }
                if ("sum".equals(aggs.get(a)[0])) {
                    g[k] = g[k] == null ? Expr.dec(v) : Expr.dec(g[k]).add(Expr.dec(v));
                } else if (g[k] == null || Expr.compare(v, g[k]) > 0) {
                    g[k] = v;
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
