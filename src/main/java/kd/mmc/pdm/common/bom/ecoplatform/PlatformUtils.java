package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.Map;

/**
 * 工程变更平台公共方法
 */
public class PlatformUtils {

    /**
     * 取Map中的Long值：数字或数字文本，空值返回null
     */
    public static Long getLongValue(Map<String, Object> dataMap, String key) {
        Object value = dataMap == null ? null : dataMap.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * Long为空或0
     */
    public static boolean isNullLong(Long value) {
        return value == null || value == 0L;
    }
}
