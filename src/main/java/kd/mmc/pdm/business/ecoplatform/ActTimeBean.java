/*
 * Carries one change entry's implementation time, the entry's validity dates, the BOM entry ids
 * before and after the change, and the bill number and entry mode. All fields are final and set
 * only by the constructor. ActTimeValidataBusiness.checkValidData reads the values through the
 * getters.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

/**
 * 变更分录实施时间校验数据
 */
public class ActTimeBean {

    private final Date actTime;
    private final Date entryValidDate;
    private final Date entryInValidDate;
    private final Long mftBomEntryId;
    /**
     * May be null. checkValidData loads this entry only for mode B, and getMftBomEntry returns
     * null for an id that PlatformUtils.isNullLong rejects, so a missing replacement entry skips
     * the check.
     */
    private final Long mftBomEntryAfterId;
    private final Long ecoBillId;
    private final String ecoBillNo;
    /**
     * Mode code that selects the checks in checkValidData: A and C check the end date, B and E
     * check the old entry's start date, and B also checks the replacement entry's end date.
     */
    private final String entryMode;
    private final String billStatus;
    private final Long materialId;

    /**
     * @param actTime 实施时间
     * @param entryValidDate 分录生效时间
     * @param entryInValidDate 分录失效时间
     * @param mftBomEntryId 变更前BOM分录
     * @param mftBomEntryAfterId 替换后BOM分录，可为null
     * @param ecoBillId 变更单ID
     * @param ecoBillNo 变更单号
     * @param entryMode 分录模式
     * @param billStatus 变更单状态
     * @param materialId 变更物料
     */
    public ActTimeBean(Date actTime, Date entryValidDate, Date entryInValidDate, Long mftBomEntryId,
            Long mftBomEntryAfterId, Long ecoBillId, String ecoBillNo, String entryMode, String billStatus,
            Long materialId) {
        this.actTime = actTime;
        this.entryValidDate = entryValidDate;
        this.entryInValidDate = entryInValidDate;
        this.mftBomEntryId = mftBomEntryId;
        this.mftBomEntryAfterId = mftBomEntryAfterId;
        this.ecoBillId = ecoBillId;
        this.ecoBillNo = ecoBillNo;
        this.entryMode = entryMode;
        this.billStatus = billStatus;
        this.materialId = materialId;
    }

    public Date getActTime() {
        return actTime;
    }

    public Date getEntryInValidDate() {
        return entryInValidDate;
    }

    public Long getMftBomEntryId() {
        return mftBomEntryId;
    }

    public Long getMftBomEntryAfterId() {
        return mftBomEntryAfterId;
    }

    public String getEcoBillNo() {
        return ecoBillNo;
    }

    public String getEntryMode() {
        return entryMode;
    }
}
