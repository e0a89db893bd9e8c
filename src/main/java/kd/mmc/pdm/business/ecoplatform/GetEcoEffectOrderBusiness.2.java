package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    private static final String C_STR = "C";

    private List<Map<String, Object>> convertAddData(List<Map<String, Object>> addStockDataList, DynamicObject ecoBomEntry, DynamicObject changeBill) {
        List<Map<String, Object>> gridList = new ArrayList<>(addStockDataList.size());
        // Every row produced here has change type C.
        String changeType = C_STR;
        for (int i = 0; i < addStockDataList.size(); i++) {
            Map<String, Object> stockDataMap = addStockDataList.get(i);
            Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill, null, null, null, changeType, getBigDecimalValue(stockDataMap, "qtynumerator"), getBigDecimalValue(stockDataMap, "qtydenominator"), getBigDecimalValue(stockDataMap, "standqty"));
            // Added rows have no prior quantity, so the before quantity is stored as 0/1 and the
            // after quantity equals the change quantity.
            gridMap.put("entryqtynumerator", BigDecimal.ZERO);
            gridMap.put("entryqtynumerator2", gridMap.get("changeqtynumerator"));
            gridMap.put("entryqtydenominator", BigDecimal.ONE);
            gridMap.put("entryqtydenominator2", gridMap.get("changeqtydenominator"));
            gridList.add(gridMap);
        }
        return gridList;
    }

    /**
     * 判断替代是否为同一个物料
     */
    private boolean isSameMaterial(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter) {
        // This compares the material ids of the two entries by value.
        return this.getDynamicObjectId(bomEntryBefore, "entrymaterialid").equals(this.getDynamicObjectId(bomEntryAfter, "entrymaterialid"));
    }

    private void valideBomEntryExists(DynamicObject bomentry, Long bomentryId, DynamicObject changeBill, Long materialId, Long featureTypeId) {
        if (bomentry == null) {
            // The message names the material number first, then the feature type number, and
            // otherwise the literal text null. It is thrown only when bomentry is null; otherwise
            // nothing happens.
            if (!PlatformUtils.isNullLong(materialId)) {
                DynamicObject material = MaterialQueryHelper.getDataCacheByID(materialId);
                throw new KDBizException(new ErrorCode("valideBomEntryExists",
                        String.format(ResManager.loadKDString("\u5de5\u7a0b\u53d8\u66f4\u5355[%1$s]\u4e0b\u7684\u7269\u6599[%2$s]\uff0c\u5176BOM\u5206\u5f55\u7684ID[%3$s]\u5bf9\u5e94\u7684\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u6570\u636e\u5206\u6790\u5904\u7406.", "GetEcoEffectOrderBusiness_01", "mmc-pdm-business"),
                                changeBill.getString("billno"), material.getString("number"), bomentryId)));
            } else if (!PlatformUtils.isNullLong(featureTypeId)) {
                DynamicObject featureType = BusinessDataServiceHelper.loadSingleFromCache(featureTypeId, "mpdm_featuretype", "id,number");
                throw new KDBizException(new ErrorCode("valideBomEntryExists",
                        String.format(ResManager.loadKDString("\u5de5\u7a0b\u53d8\u66f4\u5355[%1$s]\u4e0b\u7684\u7279\u5f81\u7c7b[%2$s]\uff0c\u5176BOM\u5206\u5f55\u7684ID[%3$s]\u5bf9\u5e94\u7684\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u6570\u636e\u5206\u6790\u5904\u7406.", "GetEcoEffectOrderBusiness_01", "mmc-pdm-business"),
                                changeBill.getString("billno"), featureType.getString("number"), bomentryId)));
            } else {
                throw new KDBizException(new ErrorCode("valideBomEntryExists",
                        String.format(ResManager.loadKDString("\u5de5\u7a0b\u53d8\u66f4\u5355[%1$s]\u4e0b\u7684\u7269\u6599[%2$s]\uff0c\u5176BOM\u5206\u5f55\u7684ID[%3$s]\u5bf9\u5e94\u7684\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u6570\u636e\u5206\u6790\u5904\u7406.", "GetEcoEffectOrderBusiness_01", "mmc-pdm-business"),
                                changeBill.getString("billno"), "null", bomentryId)));
            }
        }
    }

    private BigDecimal getDiffQty(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter, List<Map<String, Object>> wsBeforeList, List<Map<String, Object>> wsAfterList) {
        // TODO:比较工序
        BigDecimal fz1 = bomEntryBefore.getBigDecimal("entryqtynumerator").divide(bomEntryBefore.getBigDecimal("entryqtydenominator"), new MathContext(12));
        // The result is the per-unit quantity after minus before, each quotient kept to 12
        // significant digits. A positive value means an increase. A zero denominator throws
        // ArithmeticException.
        BigDecimal fz2 = bomEntryAfter.getBigDecimal("entryqtynumerator").divide(bomEntryAfter.getBigDecimal("entryqtydenominator"), new MathContext(12));
        return fz2.subtract(fz1);
    }

    private boolean chkWsHasDiff(List<Map<String, Object>> wsList1, List<Map<String, Object>> wsList2) {
        return false;
    }

    private BigDecimal getStockFzQty(List<Map<String, Object>> beforeStockDataList, List<Map<String, Object>> afterStockDataList) {
        BigDecimal stockQty = BigDecimal.ZERO;
        if (!beforeStockDataList.isEmpty()) {
            for (int i = 0; i < beforeStockDataList.size(); i++) {
                // Each row adds numerator/denominator to the total, to 12 significant digits.
                // Empty lists contribute zero, and a zero denominator throws ArithmeticException.
                stockQty = stockQty.add(getBigDecimalValue(beforeStockDataList.get(i), "qtynumerator").divide(getBigDecimalValue(beforeStockDataList.get(i), "qtydenominator"), new MathContext(12)));
            }
        }
        if (!afterStockDataList.isEmpty()) {
            for (int i = 0; i < afterStockDataList.size(); i++) {
                stockQty = stockQty.add(getBigDecimalValue(afterStockDataList.get(i), "qtynumerator").divide(getBigDecimalValue(afterStockDataList.get(i), "qtydenominator"), new MathContext(12)));
            }
        }
        return stockQty;
    }

    /**
     * 生成物料建立关联的差异数据，例如：物料替换，物料数量变更
     *
     * @param beforeFilterStockDataList 替代前关联的库存数据
     * @param afterFilterStockDataList  新增物料，若替代前后的数量，比新增物料数量大，则从替代前物料中关联的库存数据里面挑选匹配的，否则自己关联
     */
    private List<Map<String, Object>> genStockEditDiffData(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter, List<Map<String, Object>> wsBeforeList, List<Map<String, Object>> wsAfterList, List<Map<String, Object>> beforeFilterStockDataList, List<Map<String, Object>> afterFilterStockDataList, BigDecimal parentQtyFz, BigDecimal parentQtyFm, DynamicObject ecoBomEntryBefore, DynamicObject ecoBomEntryAfter, DynamicObject changeBill, DynamicObject childBom, String orderType, Map<String, String> xstockMap, Long sameBatchId, Long materialId, boolean isDisable) {
        int allSize = beforeFilterStockDataList.size() + afterFilterStockDataList.size();
        List<Map<String, Object>> gridList = new ArrayList<>(allSize);
        Set<String> usedStockEntryIdSet = new HashSet<>(allSize);
        genNullWsList(wsAfterList, bomEntryAfter);
        // A single generated id ties together every row produced by this call, including the
        // disabled rows.
        if (PlatformUtils.isNullLong(sameBatchId)) {
            sameBatchId = ID.genLongId();
        }
        for (int i = 0; i < wsAfterList.size(); i++) {
            Map<String, Object> wsMap = wsAfterList.get(i);
            Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
            Long bomWorkStation = getLongValue(wsMap, "fworkstation");

            BigDecimal workqtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz");
            BigDecimal workqtyFm = getBigDecimalValue(wsMap, "fworkentryqtyfm");
            // The target unit quantity for this work station is (workqtyFz * parentQtyFz) /
            // (workqtyFm * parentQtyFm), kept to 12 significant digits. For example, 2/1 under a
            // parent of 1/4 gives 0.5.
            BigDecimal newUnitFz = workqtyFz.multiply(parentQtyFz).divide(workqtyFm.multiply(parentQtyFm), new MathContext(12));
            log.info("getEditDataStock,genStockEditDiffData ,materialId = " + materialId + ",i = " + i + ",bomWorkStation=" + bomWorkStation.toString()
                    + ",workqtyFz=" + workqtyFz.toString() + ",parentQtyFz=" + parentQtyFz.toString() + ",newUnitFz=" + newUnitFz.toString());
            List<Map<String, Object>> afterStockDataList = getStockListObject(afterFilterStockDataList, usedStockEntryIdSet, orderType);
            List<Map<String, Object>> beforeStockDataList = getStockListObject(beforeFilterStockDataList, usedStockEntryIdSet, orderType);

            // This sums only rows not yet consumed by an earlier work station. With a target of
            // 0.5 and stock rows of 0.2 and 0.1, the difference is 0.2.
            BigDecimal stockUnitFzQty = getStockFzQty(beforeStockDataList, afterStockDataList);
            // Rounding to 6 decimals lets residues below 0.0000005, left over from the 12-digit
            // divisions, count as zero, so they produce no A or B row.
            BigDecimal diffFzQty = newUnitFz.subtract(stockUnitFzQty).setScale(6, RoundingMode.HALF_UP);

            log.info("getEditDataStock,genStockEditDiffData ,i = " + i + ",stockUnitFzQty=" + stockUnitFzQty.toString() + ",diffFzQty=" + diffFzQty.toString());
            List<Map<String, Object>> updateStockList = new ArrayList<>(beforeStockDataList.size() + afterStockDataList.size());
            // After rows are added before before rows, so an increase lands on an after row first.
            updateStockList.addAll(afterStockDataList);
            updateStockList.addAll(beforeStockDataList);
            for (int j = 0; j < updateStockList.size(); j++) {
                Map<String, Object> stockDataMap = updateStockList.get(j);
                Long stockEntryId = getLongValue(stockDataMap, "stockentry");
                Long bomEntryId = getLongValue(stockDataMap, "bomentryid");
                String xStockString = genXStockKeyString("B", String.valueOf(stockEntryId), orderType, "", String.valueOf(materialId));
                // A row already present in xstockMap is skipped without entering
                // usedStockEntryIdSet, so it stays a candidate for the disable pass below. Zeroing
                // the difference leaves the remaining rows of this pass only the D branch.
                if (xstockMap.containsKey(xStockString)) {
                    diffFzQty = BigDecimal.ZERO;
                    log.info("getEditDataStock,genStockEditDiffData,xstockMap.containsKey(xStockString) ,xStockString = " + xStockString);
                    continue;
                }
                BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
                BigDecimal stockFz = getBigDecimalValue(stockDataMap, "qtynumerator").divide(getBigDecimalValue(stockDataMap, "qtydenominator"), new MathContext(12));
                // Every row that reaches this point is marked used, even if no branch below
                // matches. Later work stations will not see it, and it will not be disabled.
                usedStockEntryIdSet.add(orderType + "_" + getLongValue(stockDataMap, "stockentry"));
                // The whole increase goes to the first eligible row, and then the difference drops
                // to zero.
                if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) { // 增加
                    String changeType = "A";
                    BigDecimal changeUnitFz = diffFzQty;
                    BigDecimal changeStandQty = changeUnitFz.multiply(orderQty);
                    Map<String, Object> dataMap = copyMap(stockDataMap);
                    dataMap.put("samebatchid", sameBatchId);
                    BigDecimal changeFz = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, true);
                    BigDecimal changeFm = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, false);
                    String remark = String.format(ResManager.loadKDString("\u589e\u52a0\u5355\u4f4d\u6570\u91cf[%1$s]", "GetEcoEffectOrderBusiness_07", "mmc-pdm-business"), changeUnitFz);
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty);
                    dealEditQty(gridMap);
                    gridList.add(gridMap);
                    diffFzQty = BigDecimal.ZERO;
                } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) { // 减少
                    String changeType = "B";
                    BigDecimal changeUnitFz = stockFz;
                    // A decrease consumes rows in order. With a difference of -0.3 and rows of 0.2
                    // and 0.2, the first row is cut by 0.2 (leaving -0.1), and the second row is
                    // cut by 0.1.
                    if (diffFzQty.abs().compareTo(stockFz) >= 0) {
                        diffFzQty = diffFzQty.add(stockFz);
                    } else {
                        changeUnitFz = diffFzQty.abs();
                        diffFzQty = BigDecimal.ZERO;
                    }
                    BigDecimal changeStandQty = changeUnitFz.multiply(orderQty);
                    Map<String, Object> dataMap = copyMap(stockDataMap);
                    dataMap.put("samebatchid", sameBatchId);
                    BigDecimal changeFz = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, true);
                    BigDecimal changeFm = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, false);
                    String remark =  String.format(ResManager.loadKDString("\u51cf\u5c11\u5355\u4f4d\u6570\u91cf[%1$s]", "GetEcoEffectOrderBusiness_08", "mmc-pdm-business"), changeUnitFz);
                    if (isDisable) {
                        remark = String.format(ResManager.loadKDString("\u7ec4\u4ef6\u7269\u6599\u5728BOM\u5c55\u5f00\u4e2d\u5df2\u4e0d\u5b58\u5728,\u8fdb\u884c\u5931\u6548\u5904\u7406,\u51cf\u5c11\u5355\u4f4d\u6570\u91cf[%1$s]", "GetEcoEffectOrderBusiness_19", "mmc-pdm-business"), changeUnitFz);
                    }
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty);
                    dealEditQty(gridMap);
                    gridList.add(gridMap);
                } else if (bomEntryId.equals(bomEntryBefore.getLong("entryid"))) {
                    String changeType = "D";
                    BigDecimal changeQty = BigDecimal.ZERO;
                    BigDecimal changeFz = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, true);
                    BigDecimal changeFm = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, false);
                    Map<String, Object> dataMap = copyMap(stockDataMap);
                    dataMap.put("samebatchid", sameBatchId);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeQty);
                    dealEditQty(gridMap);
                    gridList.add(gridMap);
                }
            }
            // A positive difference can only survive the loop when this pass had no unused stock
            // row at all, because any row that is processed or skipped sets it to zero. The first
            // before row then serves only as a template, whether or not it was used. This throws
            // if beforeFilterStockDataList is empty.
            if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) { // 增加, 物料替换完成
                // 控制：如果物料替换后，替换的某个数量发生变更，在变更单执行完成后，就会对当前工序下的所有物料追溯工序，此时则把物料替换后的变化量相关的数据，自动补充进去，不需要用户自行维护增加新物料
                Map<String, Object> beforeStockDataMap = beforeFilterStockDataList.get(0);
                Long stockId = getLongValue(beforeStockDataMap, "id");
                String xStockString = genXStockKeyString("A", String.valueOf(stockId), orderType, String.valueOf(bomEntryAfter.getLong("entryid")), String.valueOf(materialId));
                // The key is built from the template row id and the after entry id, so this C row
                // is not added again when it already exists in xstockMap.
                if (!xstockMap.containsKey(xStockString)) {
                    String changeType = "C";
                    BigDecimal orderQty = getBigDecimalValue(beforeStockDataMap, "qty");
                    BigDecimal changeStandQty = diffFzQty.multiply(orderQty);
                    BigDecimal changeFz = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, beforeStockDataMap, true);
                    BigDecimal changeFm = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, beforeStockDataMap, false);
                    Map<String, Object> dataMap = copyMap(beforeStockDataMap);
                    setAddStockMapValue(dataMap, bomEntryAfter, changeFz, BigDecimal.ONE, changeStandQty, changeType, bomWorkCenter, bomWorkStation, sameBatchId);
                    dataMap.put("entryconfiguredcode", beforeStockDataMap.get("entryconfiguredcode"));
                    String remark = ResManager.loadKDString("BOM\u62c6\u5206\u65b0\u589e\u7269\u6599", "GetEcoEffectOrderBusiness_14", "mmc-pdm-business");
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty);
                    dealEditQty(gridMap);
                    gridList.add(gridMap);
                }
            } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) {
                // 减少量没有可扣减的库存数据，只记录日志
                log.info(" diffFzQty =" + diffFzQty + ", no stock substract");
            }
        }
        // Leftover after rows are disabled against bomEntryAfter, and leftover before rows against
        // bomEntryBefore.
        if (!afterFilterStockDataList.isEmpty()) {
            List<Map<String, Object>> disableList = getNoUsedStockDataList(afterFilterStockDataList, usedStockEntryIdSet);
            if (!disableList.isEmpty()) {
                List<Map<String, Object>> disableGridList = this.getDisableDataStock(disableList, bomEntryAfter, ecoBomEntryAfter, changeBill, xstockMap, sameBatchId);
                if (!disableGridList.isEmpty()) {
                    gridList.addAll(disableGridList);
                }
            }
        }
        if (!beforeFilterStockDataList.isEmpty()) {
            List<Map<String, Object>> disableList = getNoUsedStockDataList(beforeFilterStockDataList, usedStockEntryIdSet);
            if (!disableList.isEmpty()) {
                List<Map<String, Object>> disableGridList = this.getDisableDataStock(disableList, bomEntryBefore, ecoBomEntryBefore, changeBill, xstockMap, sameBatchId);
                if (!disableGridList.isEmpty()) {
                    gridList.addAll(disableGridList);
                }
            }
        }
        return gridList;
    }

    /**
     * 处理编辑分录中的汇总行
     */
    private void dealEditQty(Map<String, Object> dataMap) {
        BigDecimal changeFz = getBigDecimalValue(dataMap, "changeqtynumerator");
        BigDecimal changeFm = getBigDecimalValue(dataMap, "changeqtydenominator");
        BigDecimal changeDemandQty = getBigDecimalValue(dataMap, "changestandqty");
        BigDecimal stockFz = getBigDecimalValue(dataMap, "qtynumerator");
        BigDecimal stockFm = getBigDecimalValue(dataMap, "qtydenominator");
        BigDecimal stockDemandQty = getBigDecimalValue(dataMap, "demandqty");
        // The change values are added onto the stock values under the same keys, so the row
        // carries stock plus change. The map is modified in place.
        dataMap.put("qtynumerator", stockFz.add(changeFz));
        dataMap.put("qtydenominator", stockFm.add(changeFm));
        dataMap.put("demandqty", stockDemandQty.add(changeDemandQty));
    }

    /**
     * 未使用库存数据转"删除"分录
     */
    private List<Map<String, Object>> getNoUsedStockDataList(List<Map<String, Object>> stockDataList, Set<String> usedStockEntryIdSet) {
        List<Map<String, Object>> disableList = new ArrayList<>(stockDataList.size());
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long stockEntryId = getLongValue(stockDataMap, "stockentry");
            String orderType = getStringValue(stockDataMap, "ordertype");
            // The key here uses the row's own ordertype. The other lookups use the orderType
            // argument, so a row counts as used only when the two agree. Rows whose stockentry is
            // 0 are never disabled.
            if (!stockEntryId.equals(0L) && !usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) {
                disableList.add(stockDataMap);
            }
        }
        return disableList;
    }


    private List<Map<String, Object>> getStockListObject(List<Map<String, Object>> filterStockDataList, Set<String> usedStockEntryIdSet, String orderType) {
        List<Map<String, Object>> ppList = new ArrayList<>(16);
        if (!filterStockDataList.isEmpty()) {
            int size = filterStockDataList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> stockData = filterStockDataList.get(i);

                Long stockEntryId = getLongValue(stockData, "stockentry");
                // The key has the form orderType_stockentry, the same form that
                // genStockEditDiffData adds. The input order is kept, and empty input returns an
                // empty list.
                if (usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) continue;

                ppList.add(stockData);
            }
        }
        return ppList;
    }

}
