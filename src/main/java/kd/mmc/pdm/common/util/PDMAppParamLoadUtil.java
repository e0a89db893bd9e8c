/*
 * Reads a per-organization application parameter, checking the key with the organization ID
 * appended before the plain key.
 */
package kd.mmc.pdm.common.util;

/**
 * PDM应用参数（按组织）：参数名.组织ID 优先，其次参数名本身
 */
public class PDMAppParamLoadUtil {

    /**
     * 组织是否同步成本BOM（参数isSyncCostBom）
     */
    public static boolean isSyncCostBom(Long orgId) {
        // Example: org 100 reads "isSyncCostBom.100", then "isSyncCostBom" if that is blank; only
        // "true" in any case gives true.
        return Boolean.parseBoolean(getOrgParamValue("isSyncCostBom", orgId).trim());
    }

    private static String getOrgParamValue(String key, Long orgId) {
        String value = PdmParamSetHelper.getStringParamValue(key + "." + orgId);
        return value.trim().isEmpty() ? PdmParamSetHelper.getStringParamValue(key) : value;
    }
}
