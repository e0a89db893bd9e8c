/*
 * Checks a change entry's implementation time against BOM entry validity periods. It returns an
 * empty string when the time passes, or a localized error text when it fails. One shared instance
 * is exposed through getInstance; it holds no fields, so callers share no state. checkValidData
 * picks its checks by entry mode and loads the before and after BOM entries from pdm_mftbomentry
 * by id when it needs them. getErrorString then formats the message from the bean and the validity
 * period that failed.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 变更分录实施时间校验：实施时间要落在所变更BOM分录的有效期内，
 * 以便按实施时间更新BOM分录的生效/失效时间后，生效时间不大于失效时间
 */
public class ActTimeValidataBusiness {

    private static final ActTimeValidataBusiness INSTANCE = new ActTimeValidataBusiness();

    public static ActTimeValidataBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 校验实施时间
     * 
     * @param bean
     * @return 通过时为空串，否则为错误信息
     */
    public String checkValidData(ActTimeBean bean) {
        Date actTime = bean.getActTime();
        // Without an implementation time no check runs, so the entry passes.
        if (actTime == null) {
            return "";
        }
        String entryMode = bean.getEntryMode();
        // 新增、替换后：实施时间为新分录的生效时间，不能晚于分录的失效时间
        if ("A".equals(entryMode) || "C".equals(entryMode)) {
            if (bean.getEntryInValidDate() != null && actTime.after(bean.getEntryInValidDate())) {
                // Only the entry's invalid date is passed here, so the valid-date slot of the
                // message formats as an empty string.
                return getErrorString(bean, null, bean.getEntryInValidDate());
            }
        }
        // 删除、替换前：原BOM分录在实施时间前一秒失效，不能早于其生效时间
        if ("B".equals(entryMode) || "E".equals(entryMode)) {
            DynamicObject beforeEntry = getMftBomEntry(bean.getMftBomEntryId());
            if (beforeEntry != null && beforeEntry.getDate("entryvaliddate") != null
                    && PlatformUtils.addSecond(actTime, -1).before(beforeEntry.getDate("entryvaliddate"))) {
                return getErrorString(bean, beforeEntry.getDate("entryvaliddate"), beforeEntry.getDate("entryinvaliddate"));
            }
        }
        // 替换：替换后的BOM分录自实施时间生效，不能晚于其失效时间
        if ("B".equals(entryMode)) {
            DynamicObject afterEntry = getMftBomEntry(bean.getMftBomEntryAfterId());
            if (afterEntry != null && afterEntry.getDate("entryinvaliddate") != null
                    && actTime.after(afterEntry.getDate("entryinvaliddate"))) {
                return getErrorString(bean, afterEntry.getDate("entryvaliddate"), afterEntry.getDate("entryinvaliddate"));
            }
        }
        return "";
    }

    private DynamicObject getMftBomEntry(Long mftBomEntryId) {
        if (PlatformUtils.isNullLong(mftBomEntryId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(mftBomEntryId, "pdm_mftbomentry");
    }

    private String getErrorString(ActTimeBean bean, Date validDate, Date invalidDate) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call because the instance
        // is shared. Null dates in the period become empty strings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return String.format(
                ResManager.loadKDString("工程变更单[%1$s]的实施时间[%2$s]不在BOM分录的有效期[%3$s ~ %4$s]内",
                        "ActTimeValidataBusiness_01", "mmc-pdm-business"),
                bean.getEcoBillNo(), sdf.format(bean.getActTime()), validDate == null ? "" : sdf.format(validDate),
                invalidDate == null ? "" : sdf.format(invalidDate));
    }
}
