package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in host: data mutexes. A record (entity and id) is locked for an operation key and stays
 * locked, in this process, until released with the same key; one holder at a time.
 */
public class MutexHelper {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    /** Locks the record for the operation; false, with a message in errInfo, while it is held. */
    public static boolean require(String entityKey, String dataId, String operationKey, boolean isStrict,
            StringBuilder errInfo) {
        String holder = HELD.putIfAbsent(entityKey + "|" + dataId, operationKey);
        if (holder != null) {
            errInfo.append(entityKey).append(' ').append(dataId).append(" is locked by ").append(holder);
            return false;
        }
        return true;
    }

    /** Frees the record's lock taken for the operation; false when it was not held so. */
    public static boolean release(String entityKey, String operationKey, String dataId) {
        return HELD.remove(entityKey + "|" + dataId, operationKey);
    }
}
