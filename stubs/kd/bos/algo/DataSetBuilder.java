package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in host: collects rows for a new DataSet; build() may be called more than once. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public synchronized DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFields().length];
        System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        rows.add(row);
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values());
    }

    public synchronized DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
