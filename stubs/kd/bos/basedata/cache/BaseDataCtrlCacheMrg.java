package kd.bos.basedata.cache;

/**
 * Stand-in host: the base-data control cache. The stand-in's base-data filters are built on
 * each call and never cached, so clearing has nothing to remove.
 */
public class BaseDataCtrlCacheMrg {
    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
    }
}
