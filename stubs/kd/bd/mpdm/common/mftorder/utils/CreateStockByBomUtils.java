/*
 * Copies the nine keyed values of one JSON row into a new BomBaseData; absent keys give null.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;

/** Stand-in: order component helpers; a BOM search row (JSON keyed by the BomBaseData fields) to BomBaseData. */
public class CreateStockByBomUtils {
    public static BomBaseData getBomBaseData(JSONObject js) {
        BomBaseData bbd = new BomBaseData();
        bbd.setBomEntryId(js.getLong("bomEntryId"));
        bbd.setMaterilID(js.getLong("materilID"));
        bbd.setPMaterialid(js.getLong("pMaterialid"));
        bbd.setWorkCenterId(js.getLong("workCenterId"));
        bbd.setWorkStationId(js.getLong("workStationId"));
        bbd.setQtynumerator(js.getBigDecimal("qtynumerator"));
        bbd.setQtydenominator(js.getBigDecimal("qtydenominator"));
        bbd.setQtytype(js.getString("qtytype"));
        bbd.setConfigedCodeId(js.getLong("configedCodeId"));
        return bbd;
    }
}
