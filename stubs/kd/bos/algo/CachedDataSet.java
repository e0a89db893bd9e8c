package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in host: the rows of a DataSet kept in process under a cache id until the hint's timeout;
 * Algo.getCacheDataSet(cacheId) finds them again, toDataSet() reads them back.
 */
public class CachedDataSet {
    private static final Map<String, CachedDataSet> STORE = new ConcurrentHashMap<>();
    private final String cacheId = UUID.randomUUID().toString().replace("-", "");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expires;

    CachedDataSet(RowMeta meta, List<Object[]> rows, CacheHint hint) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
        this.expires = System.currentTimeMillis() + hint.getTimeout();
        STORE.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    /** The cached rows as a new DataSet. */
    public DataSet toDataSet() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    /** The cached set of that id, or null when absent or expired. */
    static CachedDataSet get(String cacheId) {
        CachedDataSet cached = STORE.get(cacheId);
        return cached == null || cached.expires < System.currentTimeMillis() ? null : cached;
    }
}
