/*
 * Plain holder of one BOM component row: Long ids plus a config code id, with both quantity parts
 * and the quantity type kept as untyped Object values.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

/** Stand-in: one component row of an expanded BOM (the getters callers read, the setters getBomBaseData fills). */
public class BomBaseData {
    private Long bomEntryId;
    private Long materilID;
    private Long pMaterialid;
    private Long workCenterId;
    private Long workStationId;
    private Object qtynumerator;
    private Object qtydenominator;
    private Object qtytype;
    private Long configedCodeId;

    public Long getBomEntryId() {
        return bomEntryId;
    }

    public void setBomEntryId(Long bomEntryId) {
        this.bomEntryId = bomEntryId;
    }

    public Long getMaterilID() {
        return materilID;
    }

    public void setMaterilID(Long materilID) {
        this.materilID = materilID;
    }

    public Long getPMaterialid() {
        return pMaterialid;
    }

    public void setPMaterialid(Long pMaterialid) {
        this.pMaterialid = pMaterialid;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    public Long getWorkStationId() {
        return workStationId;
    }

    public void setWorkStationId(Long workStationId) {
        this.workStationId = workStationId;
    }

    public Object getQtynumerator() {
        return qtynumerator;
    }

    public void setQtynumerator(Object qtynumerator) {
        this.qtynumerator = qtynumerator;
    }

    public Object getQtydenominator() {
        return qtydenominator;
    }

    public void setQtydenominator(Object qtydenominator) {
        this.qtydenominator = qtydenominator;
    }

    public Object getQtytype() {
        return qtytype;
    }

    public void setQtytype(Object qtytype) {
        this.qtytype = qtytype;
    }

    public Long getConfigedCodeId() {
        return configedCodeId;
    }

    public void setConfigedCodeId(Long configedCodeId) {
        this.configedCodeId = configedCodeId;
    }
}
