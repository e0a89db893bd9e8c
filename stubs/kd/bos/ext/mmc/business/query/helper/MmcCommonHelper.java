package kd.bos.ext.mmc.business.query.helper;

/** Stand-in: manufacturing common settings, here system properties. */
public class MmcCommonHelper {
    /** Whether BOMs are expanded at the exact time (true) or per day; -Dmmc.pdm.bomexpandtime=true. */
    public static boolean IsBomExpandTime() {
        return Boolean.getBoolean("mmc.pdm.bomexpandtime");
    }
}
