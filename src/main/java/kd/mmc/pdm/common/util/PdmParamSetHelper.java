/*
 * Supplies application parameters from pdm-params.properties on the classpath, loaded once when
 * the class is initialized. A JVM system property of the same name overrides the file, and a key
 * found in neither gives "".
 */
package kd.mmc.pdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * PDM应用参数：取自参数文件 pdm-params.properties，同名系统属性优先
 */
public class PdmParamSetHelper {

    private static final Properties PARAMS = new Properties();

    static {
        try (InputStream in = PdmParamSetHelper.class.getClassLoader().getResourceAsStream("pdm-params.properties")) {
            if (in != null) {
                // A missing file leaves the parameters empty; a read error throws from the static
                // block, so class initialization fails.
                PARAMS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getStringParamValue(String key) {
        return System.getProperty(key, PARAMS.getProperty(key, ""));
    }

    public static boolean getBooleanParamValue(String key) {
        return Boolean.parseBoolean(getStringParamValue(key).trim());
    }

    public static int getIntParamValue(String key) {
        String value = getStringParamValue(key).trim();
        // Blank gives 0; non-numeric text throws NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
