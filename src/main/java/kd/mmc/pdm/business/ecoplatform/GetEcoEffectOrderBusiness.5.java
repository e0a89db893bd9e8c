package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 查询变更生成的生产订组件
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    public StringBuilder logs = new StringBuilder();
    private static final ORM orm = ORM.create();

    private String getRemarkFromGridMap(Map<String, Object> gridMap) {
        if (gridMap == null) {
            return "";
        }
        String remark = getStringValue(gridMap, "remark");
        // 判断是否有工位和分录ID变化
        String changeType = getStringValue(gridMap, "changetype");
        // Only change types A, B and D are compared; any other type keeps the plain remark. equals
        // is called on the values read here, so changetype, workstation and bomentryid must not
        // come back null.
        if (changeType.equals("A") || changeType.equals("B") || changeType.equals("D")) {
            Long workStationId1 = getLongValue(gridMap, "workstation");
            Long workStationId2 = getLongValue(gridMap, "bomworkstation");

            Long bomentryId1 = getLongValue(gridMap, "bomentryid");
            Long bomentryId2 = getLongValue(gridMap, "oldbomentryid");
            if (!workStationId1.equals(workStationId2)) {
                String remark1 = ResManager.loadKDString("工位进行了调整",
                    "GetEcoEffectOrderBusiness_09", "mmc-pdm-business");
                // Notes are joined with a comma, and an empty remark takes the note alone.
                if ("".equals(remark)) {
                    remark = remark1;
                } else {
                    remark += "," + remark1;
                }
            }
            if (!bomentryId1.equals(bomentryId2)) {
                String remark1 = ResManager.loadKDString("BOM分录ID进行了调整",
                    "GetEcoEffectOrderBusiness_10", "mmc-pdm-business");
                if ("".equals(remark)) {
                    remark = remark1;
                } else {
                    remark += "," + remark1;
                }
            }
        }
        return remark;
    }

    private Long getBomWorkCenterId(DynamicObject bomentry, Map<String, Object> workStationEntryMap,
            Map<String, Object> stockDataMap) {
        // 直接取清单数据中的值
        return getLongValue(stockDataMap, "oprworkcenter");
    }

    private Long getBomWorkStationId(DynamicObject bomentry, Map<String, Object> workStationEntryMap,
            Map<String, Object> stockDataMap) {
        // 直接取清单数据中的值
        return getLongValue(stockDataMap, "workstation");
    }

    /**
     * With no BOM, returns the stock row's parent material. Otherwise returns the BOM's production
     * material, or, if that is unset, the one found from the master material and the row's org.
     */
    private Object getParenaMaterialMftId(Map<String, Object> stockDataMap, DynamicObject bom) {
        if (bom == null) {
            return stockDataMap.get("parentmaterial");
        }

        DynamicObject materialMft = bom.getDynamicObject("material");
        if (materialMft == null) {
            DynamicObject material = bom.getDynamicObject("materialid");
            // 根据物料主数据的ID查找生产物料的ID
            return getMateriaMftId(getLongValue(stockDataMap, "org"), material.getLong("id"));
        } else {
            return materialMft.getPkValue();
        }
    }

    private String getXStockBillNo(Map<String, Object> stockDataMap) {
        return "";
    }

    /**
     * The given id wins, then the id already on the row, then a newly generated one. In every case
     * the map ends up holding the returned id.
     */
    private Long initStockDataSameBatchId(Map<String, Object> stockDataMap, Long sameBatchId) {
        if (PlatformUtils.isNullLong(sameBatchId)) {
            if (stockDataMap.containsKey("samebatchid")) {
                sameBatchId = getLongValue(stockDataMap, "samebatchid");
            }
            if (PlatformUtils.isNullLong(sameBatchId)) {
                sameBatchId = ID.genLongId();
            }
            stockDataMap.put("samebatchid", sameBatchId);
        } else {
            stockDataMap.put("samebatchid", sameBatchId);
        }
        return sameBatchId;
    }

    /**
     * Depth first, collects every enabled row below a jump-level entry. A row that chkIsDisabled
     * flags is skipped together with everything under it. Each collected row gets the top entry as
     * its parent and the shared batch id, so all levels end up in one batch under one parent.
     */
    private void findNextStockData(List<Map<String, Object>> stockDataList, Long stockId, String orderType,
            Long pStockEntryId, List<Map<String, Object>> returnDataStockList, int loopcount, Long sameBatchId,
            Long topStockEntryId) {
        // loopcount is passed by value, so it limits the depth of one descent chain, not the total
        // number of calls, and siblings at one level see the same count. Past 2000 levels the data
        // is treated as cyclic and the whole operation fails with a business exception.
        if (loopcount > 2000) {
            String billno = getStockBillNo(stockDataList, stockId, orderType);
            String errorString = String.format(ResManager.loadKDString(
                "组件清单[%1$s]在进行下层分录ID[%2$s]查找时存在死循环，请检查数据.",
                "GetEcoEffectOrderBusiness_02", "mmc-pdm-business"), billno, pStockEntryId);
            throw new KDBizException(errorString);
        }
        loopcount++;
        List<Map<String, Object>> nextStockDataList =
            getMftStockDataByParent(stockId, orderType, 0L, pStockEntryId);

        log.info("getDisableDataStock,findNextStockData , stockId=" + String.valueOf(stockId) + ", orderType="
            + orderType + ", pStockEntryId=" + pStockEntryId);
        log.info("getDisableDataStock,findNextStockData , loopcount=" + loopcount + ",nextStockDataList="
            + nextStockDataList.toString());
        if (isShowDetialLog()) {
            String billno = getStockBillNo(stockDataList, stockId, orderType);
            LogUtils.genLogs33(logs, billno, orderType, pStockEntryId, nextStockDataList);
        }

        // A parent with no child rows adds nothing, and the descent stops here.
        if (PlatformUtils.isNullList(nextStockDataList)) {
            return;
        }

        Map<String, String> nextXStockMap = getXStockDataMap(nextStockDataList); // X码查询清单
        for (int i = 0; i < nextStockDataList.size(); i++) {
            Map<String, Object> stockDataMap = nextStockDataList.get(i);
            int isDisabledValue = chkIsDisabled(stockDataMap, nextXStockMap);
            if (isDisabledValue != 0) {
                if (isShowDetialLog()) {
                    LogUtils.genLogs34(logs, isDisabledValue, nextXStockMap, stockDataMap);
                }
                continue;
            }
            String remark = ResManager.loadKDString("父项为跳层件,失效子层组件数据",
                "GetEcoEffectOrderBusiness_06", "mmc-pdm-formplugin");
            stockDataMap.put("remark", remark);
            stockDataMap.put("parentstockentryid", topStockEntryId);
            stockDataMap.put("samebatchid", sameBatchId);
            returnDataStockList.add(stockDataMap);
            // Only jump-level children are descended. Their children join the same top entry and
            // batch.
            if (getBooleanValue(stockDataMap, "isjumplevel")) {
                Long currentStockId = getLongValue(stockDataMap, "stockentry");
                // 记录查询到的下级组件的日志
                if (isShowDetialLog()) {
                    LogUtils.genLogs32(logs, stockDataMap);
                }
                findNextStockData(stockDataList, stockId, orderType, currentStockId, returnDataStockList, loopcount,
                    sameBatchId, topStockEntryId);
            }
        }
    }

    /**
     * Matches on both id and order type, because an id alone does not say which stock entity a row
     * came from. Returns an empty string when nothing matches. stockId and orderType must not be
     * null.
     */
    private String getStockBillNo(List<Map<String, Object>> stockDataList, Long stockId, String orderType) {
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            if (stockId.equals(getLongValue(stockDataMap, "id"))
                && orderType.equals(getStringValue(stockDataMap, "ordertype"))) {
                return getStringValue(stockDataMap, "billno");
            }
        }
        return "";
    }

    private Set<Long> getBomEntryIdSetFrombbdList(List<BomBaseData> bbdList) {
        int size = bbdList.size();
        // Duplicate BOM entry ids collapse, so each entry is loaded only once.
        Set<Long> entryIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            BomBaseData bbd = bbdList.get(i);
            Long bomEntryId = bbd.getBomEntryId();
            entryIdSet.add(bomEntryId);
        }
        return entryIdSet;
    }

    private Long getParentStockEntryId(Map<String, Object> parentMap) {
        // 父项分录ID为空时,取父项数据自身的分录ID
        Long parentStockEntryId = getLongValue(parentMap, "parentstockentryid");
        // Rows added under a jump-level parent already carry the top entry here, so children at
        // any depth keep pointing at the original row.
        if (PlatformUtils.isNullLong(parentStockEntryId)) {
            parentStockEntryId = getLongValue(parentMap, "stockentry");
        }
        return parentStockEntryId;
    }

    private void initBomEntryMaterial(DynamicObject bomentry, Long materialMasterId) {
        // 分录物料为空时,按物料主数据补充物料信息
        Long bomMaterialMasterId = getDynamicObjectId(bomentry, "entrymaterialid");
        if (PlatformUtils.isNullLong(bomMaterialMasterId)) {
            DynamicObject material = getMaterialDy(materialMasterId);
            bomentry.set("entrymaterialid", material);
        }
    }

    // 计算属性字段,但是不回写数据,只填充到对应清单列表数据中
    private void addBomNextResultToStock(Map<String, Object> refStockMap, List<BomBaseData> bbdList,
            List<Map<String, Object>> addStockDataList, Map<String, Object> parentMap, Long sameBatchId,
            Set<String> existsSet) {
        int size = bbdList.size();
        BigDecimal parentQtyFz = getBigDecimalValue(parentMap, "qtynumerator");
        BigDecimal parentQtyFm = getBigDecimalValue(parentMap, "qtydenominator");

        Set<Long> bomEntryIdSet = getBomEntryIdSetFrombbdList(bbdList);
        Map<Long, DynamicObject> bomEntryMap = getMftBomEntryData(bomEntryIdSet);

        Long stockId = getLongValue(refStockMap, "id");
        String orderType = getStringValue(refStockMap, "ordertype");
        Long parentStockEntryId = getParentStockEntryId(parentMap);
        // 父项数量
        BigDecimal orderQty = getBigDecimalValue(parentMap, "qty");
        Long pStockEntryId = getLongValue(parentMap, "stockentry");
        // 父项物料ID与分录ID的对应关系
        Long materialMftId = getLongValue(parentMap, "materialid");
        // Maps each parent material to the stock entry its children must point at. It starts with
        // the parent row, and every added row registers its own material. A child is linked only
        // if its parent row comes earlier in bbdList, otherwise pstockentryid is null. If a
        // material appears twice, the later entry wins.
        Map<Long, Long> pmStockEntryIdMap = new HashMap<>(16);
        pmStockEntryIdMap.put(materialMftId, pStockEntryId);
        int i = 0;
        for (; i < size; i++) {
            BomBaseData bbd = bbdList.get(i);
            Long bomEntryId = bbd.getBomEntryId();
            DynamicObject bomentry = bomEntryMap.get(bomEntryId);
            if (bomentry == null) {
                continue;
            }
            Long materialMasterId = bbd.getMaterilID();
            // Must run before setAddStockMapValue, which takes materialid, materielmasterid and
            // the configure code from the entry's material. This changes the loaded bom entry
            // object itself.
            initBomEntryMaterial(bomentry, materialMasterId);
            // Each row starts as a copy of the reference stock row, so header fields come from it
            // and only the fields set below differ.
            Map<String, Object> dataMap = copyMap(refStockMap);
            // 工作中心
            Long bomWorkCenter = bbd.getWorkCenterId();
            // 工位
            Long bomWorkStation = bbd.getWorkStationId();

            String existsKeySting =
                genExistsStockDataKeyString(orderType, stockId, bomEntryId, materialMasterId);
            // The key also includes the parent stock entry, so the same BOM entry under a
            // different parent is not a duplicate. The set is only read here and nothing is added
            // to it.
            existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));
            if (existsSet.contains(existsKeySting)) {
                // 清单中已存在该组件,不需要重复添加
                log.info("getAddDataStock,addBomNextResultToStock,existsSet existsKeySting=" + existsKeySting);
                if (isShowDetialLog()) {
                    LogUtils.genLogs8(logs, dataMap, bomentry, bomWorkCenter, bomWorkStation);
                }
                continue;
            }
            BigDecimal workEntryQty = (BigDecimal)bbd.getQtynumerator();
            // 用量计算,考虑了父项的数量
            BigDecimal fz = workEntryQty.multiply(parentQtyFz).divide(parentQtyFm, new MathContext(12));
            BigDecimal fm = (BigDecimal)bbd.getQtydenominator();
            // 标准用量
            BigDecimal standqty = orderQty.multiply(fz).divide(fm, new MathContext(12));
            // 父项生产物料ID
            Long parentMaterialMftId = bbd.getPMaterialid();
            setAddStockMapValue(dataMap, bomentry, fz, fm, standqty, (String)bbd.getQtytype(), bomWorkCenter,
                bomWorkStation, sameBatchId);
            String remark = ResManager.loadKDString("父项为跳层件,新增子层组件数据",
                "GetEcoEffectOrderBusiness_04", "mmc-pdm-formplugin");
            dataMap.put("remark", remark);
            // 原始单据中的父项分录ID
            dataMap.put("parentstockentryid", parentStockEntryId);
            // 配置码
            dataMap.put("entryconfiguredcode", bbd.getConfigedCodeId());
            // 设置父项生产物料ID
            dataMap.put("parentmaterial", parentMaterialMftId);

            // Each new row gets a fresh entry id for the order type's entry entity. It must be set
            // before the row registers itself in pmStockEntryIdMap below.
            dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));
            dataMap.put("pstockentryid", pmStockEntryIdMap.get(parentMaterialMftId));
            pmStockEntryIdMap.put(getLongValue(dataMap, "materialid"), getLongValue(dataMap, "stockentry"));

            addStockDataList.add(dataMap);
            log.info("getAddDataStock,addBomNextResultToStock,i=" + i + ",dataMap=" + dataMap.toString());
        }
    }

    private boolean isConfigureMaterial(DynamicObject material) {
        if (material == null) {
            return false;
        }
        // An object loaded without configproperties is read again from the material cache, so a
        // missing property does not count as an empty value.
        if (!material.containsProperty("configproperties")) {
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
        }
        String configproperties =
            material.getString("configproperties") == null ? "" : material.getString("configproperties");
        // A null value counts as not configurable.
        return "2".equals(configproperties) || "3".equals(configproperties);
    }

    /**
     * Configurable materials take the configure code from the order row, others take the BOM
     * entry's own code.
     */
    private Long getConfigureCode(Map<String, Object> dataMap, DynamicObject bomentry) {
        DynamicObject materialMaster = bomentry.getDynamicObject("entrymaterialid");
        if (isConfigureMaterial(materialMaster)) {
            return getLongValue(dataMap, "configuredcode");
        }
        return getDynamicObjectId(bomentry, "entryconfiguredcode");
    }

    /**
     * A new row has nothing issued yet, so demand and unissued qty both equal the standard qty.
     * seq is reset to 0.
     */
    private void setAddStockMapValue(Map<String, Object> dataMap, DynamicObject bomentry, BigDecimal fz, BigDecimal fm,
            BigDecimal standqty, String qtyType, Long bomWorkCenter, Long bomWorkStation, Long sameBatchId) {
        // 物料
        dataMap.put("materialid", getMateriaMftByMasterId(getLongValue(dataMap, "org"), bomentry));
        // 物料主数据ID
        dataMap.put("materielmasterid", getDynamicObjectId(bomentry, "entrymaterialid"));
        // 配置码
        dataMap.put("entryconfiguredcode", getConfigureCode(dataMap, bomentry));

        // 用量分子
        dataMap.put("qtynumerator", fz);
        // 用量分母
        dataMap.put("qtydenominator", fm);
        // 物料单位
        dataMap.put("materialunitid", getDynamicObjectId(bomentry, "entryunit"));
        // 用量类型
        dataMap.put("qtytype", qtyType);
        // 标准用量
        dataMap.put("standqty", standqty);
        // 需求数量
        dataMap.put("demandqty", standqty);
        // 已发料数量
        dataMap.put("actissueqty", BigDecimal.ZERO);
        // 未发料数量
        dataMap.put("unissueqty", standqty);

        // 子项的BOMID
        dataMap.put("childbomid", bomentry.getLong("bomid"));
        // 子项的BOM分录ID
        dataMap.put("bomentryid", bomentry.getLong("entryid"));
        // 是否跳层件
        dataMap.put("isjumplevel", bomentry.getBoolean("entryisjumplevel"));
        // 工作中心
        if (!PlatformUtils.isNullLong(bomWorkCenter)) {
            // A null work center keeps the value copied from the reference row.
            dataMap.put("oprworkcenter", bomWorkCenter);
        }
        // 工位
        if (!PlatformUtils.isNullLong(bomWorkStation)) {
            // A null work station likewise keeps the copied value.
            dataMap.put("workstation", bomWorkStation);
        }
        // 损耗率
        dataMap.put("scraprate", bomentry.get("entryscraprate"));
        // 固定损耗
        dataMap.put("fixscrap", bomentry.get("entryfixscrap"));
        // 排序字段
        dataMap.put("seq", 0);
        // 同一批次标识
        dataMap.put("samebatchid", sameBatchId);
        // 子项BOM版本
        dataMap.put("bomchildversion", getDynamicObjectId(bomentry, "entryversion"));
        // 辅助属性
        dataMap.put("auxproperties", getDynamicObjectId(bomentry, "auxpropertyid"));
        // 替代方案
        dataMap.put("replaceplan", getDynamicObjectId(bomentry, "entryreplaceplan"));
        // 主替代
        dataMap.put("ismainreplace", bomentry.getBoolean("entryisreplaceplanmm"));
        // 优先级
        dataMap.put("priority", bomentry.getInt("reppriority"));
    }

    private QFilter getMftStockCommonQuery(String entityName) {
        return getMftStockQueryFromModel(entityName);
    }

    /**
     * Both stock entities get the same entry filter plus their own common filter. and() is called
     * without reassignment, so each filter is extended in place, which is why two separate objects
     * are built. pom rows are tagged A and om rows B before the union.
     */
    private List<Map<String, Object>> getMftStockDataByBomEntryId(Set<Long> mftBomEntryIdSet, QFilter otherFilter) {
        QFilter omQFilter = new QFilter("stockentry.bomentryid", "in", mftBomEntryIdSet);
        if (otherFilter != null) {
            omQFilter.and(otherFilter);
        }
        // 公共属性过滤
        omQFilter.and(getMftStockCommonQuery("om_mftstock"));
        DataSet omMftstockDataSet = getOmMftStockDataSet(omQFilter);

        QFilter pomQFilter = new QFilter("stockentry.bomentryid", "in", mftBomEntryIdSet);
        if (otherFilter != null) {
            pomQFilter.and(otherFilter);
        }
        // 公共属性过滤
        pomQFilter.and(getMftStockCommonQuery("pom_mftstock"));
        DataSet pomMftStockDataSet = getPomMftStockDataSet(pomQFilter);
        DataSet mftstockDataSet = pomMftStockDataSet.union(omMftstockDataSet);
        List<Map<String, Object>> stockDataList = MMCUtils.parseToList(mftstockDataSet);
        log.info("getMftStockDataByBomEntryId,pomQFilter=" + pomQFilter.toString() + ",stockDataList="
            + (stockDataList == null ? "null" : stockDataList.toString()));
        mftstockDataSet.close();
        if (isShowDetialLog()) {
            LogUtils.genLogs3(logs, stockDataList, pomQFilter, omQFilter);
        }
        return stockDataList;
    }

    /**
     * First resolves the matching entry ids, then loads rows in the id batches from splitIdData,
     * om rows before pom rows. An empty id list issues no row query.
     */
    private List<Map<String, Object>> getMftStockDataByBomId(Set<Long> childBomIdSet, QFilter otherFilter) {

        QFilter omQFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
        if (otherFilter != null) {
            omQFilter.and(otherFilter);
        }
        List<Map<String, Object>> stockDataList = new ArrayList<>(64);
        // 公共属性过滤
        omQFilter.and(getMftStockCommonQuery("om_mftstock"));
        List<Long> stockEntryIdList = transIdQFilter(omQFilter, "om_mftstock");
        List<List<Long>> splits = splitIdData(stockEntryIdList);
        if (!splits.isEmpty()) {
            for (List<Long> list : splits) {
                if (list != null && !list.isEmpty()) {
                    // 根据分录id分批查询
                    QFilter filters = new QFilter("stockentry.id", "in", list.toArray());
                    DataSet omMftstockDataSet = getOmMftStockDataSet(filters, getStockSelectProperties("om_mftstock"));
                    if (omMftstockDataSet != null) {
                        List<Map<String, Object>> toList = MMCUtils.parseToList(omMftstockDataSet);
                        if (toList != null && !toList.isEmpty()) {
                            stockDataList.addAll(toList);
                        }
                        omMftstockDataSet.close();
                    }
                }
            }
        }

        QFilter pomQFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
        if (otherFilter != null) {
            pomQFilter.and(otherFilter);
        }
        // 公共属性过滤
        pomQFilter.and(getMftStockCommonQuery("pom_mftstock"));
        stockEntryIdList = transIdQFilter(pomQFilter, "pom_mftstock");
        splits = splitIdData(stockEntryIdList);
        if (!splits.isEmpty()) {
            for (List<Long> list : splits) {
                if (list != null && !list.isEmpty()) {
                    // 根据分录id分批查询
                    QFilter filters = new QFilter("stockentry.id", "in", list.toArray());
                    DataSet pomMftStockDataSet =
                        getPomMftStockDataSet(filters, getStockSelectProperties("pom_mftstock"));
                    if (pomMftStockDataSet != null) {
                        List<Map<String, Object>> toList = MMCUtils.parseToList(pomMftStockDataSet);
                        if (toList != null && !toList.isEmpty()) {
                            stockDataList.addAll(toList);
                        }
                        pomMftStockDataSet.close();
                    }
                }
            }
        }
        if (isShowDetialLog()) {
            LogUtils.genLogs2(logs, stockDataList, pomQFilter, omQFilter);
        }
        return stockDataList;
    }

    public DataSet getPomMftStockDataSet(QFilter qFilter) {
        String selectProperties = getStockSelectProperties("pom_mftstock");
        return getPomMftStockDataSet(qFilter, selectProperties);
    }

    public DataSet getPomMftStockDataSet(QFilter qFilter, String selectProperties) {
        long startTime = System.currentTimeMillis();
        DataSet pomMftstockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getPomMftStockDataSet"),
            "pom_mftstock", selectProperties, new QFilter[] {qFilter}, "");
        // getStockBillNo and findNextStockData match on this constant ordertype column to tell pom
        // rows (A) from om rows (B).
        pomMftstockDataSet = pomMftstockDataSet.addField("'A'", "ordertype");
        long enddate = System.currentTimeMillis() - startTime;
        log.info("getPomMftStockDataSet,cost:" + enddate + "ms,qFilter=" + qFilter.toString());
        return pomMftstockDataSet;
    }

    private DataSet getOmMftStockDataSet(QFilter qFilter) {
        String selectProperties = getStockSelectProperties("om_mftstock");
        return getOmMftStockDataSet(qFilter, selectProperties);
    }

    private DataSet getOmMftStockDataSet(QFilter qFilter, String selectProperties) {
        long startTime = System.currentTimeMillis();
        DataSet omMftstockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getOmMftStockDataSet"),
            "om_mftstock", selectProperties, new QFilter[] {qFilter}, "");
        // Tags om rows as B, the counterpart of the A tag on pom rows.
        omMftstockDataSet = omMftstockDataSet.addField("'B'", "ordertype");
        long enddate = System.currentTimeMillis() - startTime;
        log.info("getOmMftStockDataSet,cost:" + enddate + "ms,qFilter=" + qFilter.toString());
        return omMftstockDataSet;
    }

}
