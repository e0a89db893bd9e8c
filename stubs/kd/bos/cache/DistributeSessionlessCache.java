package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in host: a distributed cache region, in-process; entries expire after their timeout. */
public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** The value, or null when absent or expired. */
    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return entry[0];
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
