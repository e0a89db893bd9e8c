package kd.bos.algo;

/** Stand-in host: the factory of in-memory DataSets. */
public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The DataSet cached under that id (DataSet.cache), or null when absent or expired. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }
}
