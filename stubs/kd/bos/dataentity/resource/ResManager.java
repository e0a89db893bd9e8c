package kd.bos.dataentity.resource;

/** Stand-in host: texts by resource key; returns the given text, filled with its arguments. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
