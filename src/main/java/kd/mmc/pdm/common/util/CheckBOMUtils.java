/*
 * Checks one BOM entry row and returns "" when it passes, otherwise one message that contains the
 * row number. checkValidDate compares the entry's valid and invalid dates; checkEntry runs the
 * type, quantity and version checks in a fixed order and reports only the first failure. Field
 * reads go through the null-tolerant MMCUtils getters.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * BOM分录校验：校验通过返回""，否则返回带行号的提示信息
 */
public class CheckBOMUtils {

    /**
     * 校验分录生效日期不晚于失效日期
     *
     * @param entry BOM分录
     * @param seq 行号
     * @return 提示信息
     */
    public static String checkValidDate(DynamicObject entry, int seq) {
        Date validDate = MMCUtils.getDynamicObjectDateData(entry, "entryvaliddate");
        Date invalidDate = MMCUtils.getDynamicObjectDateData(entry, "entryinvaliddate");
        // The check is skipped when either date is missing, and equal dates pass.
        if (validDate != null && invalidDate != null && validDate.after(invalidDate)) {
            return String.format(ResManager.loadKDString("第%1$s行生效日期晚于失效日期。", "CheckBOMUtils_0",
                    "mmc-pdm-business", new Object[0]), new Object[] { Integer.valueOf(seq) });
        }
        return "";
    }

    /**
     * 校验分录：物料分录须有组件编码，选项类分录须有选项类，用量分子、分母须大于0，BOM类型启用版本时物料分录须有组件版本
     *
     * @param entry BOM分录
     * @param isVersion BOM类型是否启用版本
     * @param seq 行号
     * @return 提示信息
     */
    public static String checkEntry(DynamicObject entry, boolean isVersion, int seq) {
        String msg = "";
        // Only entry type "B" is an option class row; every other value, including a blank one, is
        // checked as a material row.
        boolean isFeatureType = "B".equals(MMCUtils.getDynamicObjectStringData(entry, "entrytype"));
        BigDecimal numerator = entry.getBigDecimal("entryqtynumerator");
        BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
        if (isFeatureType && MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype") == null) {
            msg = ResManager.loadKDString("第%1$s行选项类不能为空。", "CheckBOMUtils_1", "mmc-pdm-business", new Object[0]);
        } else if (!isFeatureType && MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid") == null) {
            msg = ResManager.loadKDString("第%1$s行组件编码不能为空。", "CheckBOMUtils_2", "mmc-pdm-business", new Object[0]);
        } else if (numerator.signum() <= 0 || denominator.signum() <= 0) {
            msg = ResManager.loadKDString("第%1$s行用量分子、用量分母必须大于0。", "CheckBOMUtils_3", "mmc-pdm-business", new Object[0]);
        } else if (isVersion && !isFeatureType && MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion") == null) {
            msg = ResManager.loadKDString("第%1$s行组件版本不能为空。", "CheckBOMUtils_4", "mmc-pdm-business", new Object[0]);
        }
        // The template is filled only when a check failed: row 3 turns %1$s into 3, and a passing
        // row returns "" unchanged.
        return msg.isEmpty() ? msg : String.format(msg, new Object[] { Integer.valueOf(seq) });
    }
}
