package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 获取变更影响出库单 service
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
    /**
     * log
     */
    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    /**
     * Detailed-log text builds up here for the life of this instance. It is filled only when
     * isShowDetialLog() is true.
     */
    public StringBuilder logs = new StringBuilder();

    /**
     * 对变更影响的X单进行提交、审核操作
     *
     * @param xStockIdList
     * @param entityName
     * @return
     */
    public Map<String, Object> submitAndAuditXStock(List<Object> xStockIdList, String entityName) {
        if (PlatformUtils.isNullList(xStockIdList)) {
            // Null or empty input returns an empty map with no "msg", "successpkids" or
            // "unsuccesspkids" keys, so callers must allow for missing keys.
            return new HashMap<String, Object>(16);
        }
        // Submit runs on the whole list. Only ids that submitted are then passed to audit, so an
        // id that fails submit never reaches audit.
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", entityName,
            xStockIdList.toArray(), getOperateOption());
        String errorMsg = getErrorMsg(operationResult);
        List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        returnMap.put("msg", errorMsg == null ? "" : errorMsg);
        returnMap.put("successpkids", submitSuccessPkList);
        // Failed ids are computed against the full input list. After audit this holds ids that
        // failed either submit or audit.
        returnMap.put("unsuccesspkids", getUnSuccessfulIdList(xStockIdList, submitSuccessPkList));
        if (submitSuccessPkList != null && !submitSuccessPkList.isEmpty()) {
            operationResult = OperationServiceHelper.executeOperate("audit", entityName, submitSuccessPkList.toArray(),
                getOperateOption());
            errorMsg = getErrorMsg(operationResult);
            List<Object> auditSuccessPkList = operationResult.getSuccessPkIds();
            // Submit and audit messages are joined with one space, so the text can start or end
            // with a space when either is empty.
            String msg = ((returnMap.get("msg") == null ? "" : returnMap.get("msg").toString()) + " ")
                + (errorMsg == null ? "" : errorMsg);
            returnMap.put("msg", msg);
            // After an audit the success list is replaced, not merged, so it holds only ids that
            // passed both steps.
            returnMap.put("successpkids", auditSuccessPkList);
            returnMap.put("unsuccesspkids", getUnSuccessfulIdList(xStockIdList, auditSuccessPkList));
        }
        return returnMap;
    }

    /**
     * 参数设置的是否需要提交审核
     *
     * @return
     */
    public boolean isAutoSubmit() {
        return PdmParamSetHelper.getBooleanParamValue("ECN_AutoSubmitAndAuditXStock");
    }

    /**
     * 获取子件(子件id是子件指定生产bomid)集合对应的父件(父件id是指定生产bomid)集合
     *
     * @param childBomIdSet
     * @return
     */
    private Map<Long, Set<Long>> getChilidBomMap(Set<Long> childBomIdSet, QFilter otherFilter) {
        if (PlatformUtils.isNullSet(childBomIdSet)) {
            return new HashMap<Long, Set<Long>>(16);
        }
        // Each child starts in its own parent set, so a child with no parent rows still gets a
        // non-empty group key later.
        Map<Long, Set<Long>> bomMap = new HashMap<Long, Set<Long>>(childBomIdSet.size());
        for (Long childbomid : childBomIdSet) {
            Set<Long> pbomSet = new HashSet<Long>(16);
            pbomSet.add(childbomid);
            bomMap.put(childbomid, pbomSet);
        }
        // 根据子件指定生产bomid，获取父件对应的指定生产bomid
        String selectProperties = "stockentry.childbomid as childbomid,bomid as bomid";
        QFilter omQFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
        if (otherFilter != null) {
            omQFilter.and(otherFilter);
        }
        long startTime = System.currentTimeMillis();
        omQFilter.and(getMftStockCommonQuery("om_mftstock"));
        // Grouping on both columns removes duplicate parent/child pairs before they are added to
        // the sets.
        String[] groups = new String[] {"bomid", "childbomid"};
        try (DataSet omMftstockDataSet = QueryServiceHelper
            .queryDataSet(
                getAlgoxKeyString("getChilidBomMap-getOmMftStockDataSet"), "om_mftstock",
                selectProperties, new QFilter[] {omQFilter}, "")
            .groupBy(groups).finish()) {
            while (omMftstockDataSet.hasNext()) {
                Row arow = omMftstockDataSet.next();
                Long bomId = arow.getLong("bomid");
                Long childbomid = arow.getLong("childbomid");
                // The query filters on childBomIdSet, so every returned child id already has a
                // seeded entry here.
                Set<Long> pbomSet = bomMap.get(childbomid);
                pbomSet.add(bomId);
                bomMap.put(childbomid, pbomSet);
            }
        }
        long enddate = System.currentTimeMillis() - startTime;
        log.info("getChilidBomMap,getOmStockDatacost:" + enddate + "ms,omQFilter=" + omQFilter.toString());
        startTime = System.currentTimeMillis();
        // 根据子件指定生产bomid，获取父件对应的指定生产bomid
        QFilter pomQFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
        if (otherFilter != null) {
            pomQFilter.and(otherFilter);
        }
        pomQFilter.and(getMftStockCommonQuery("pom_mftstock"));
        try (DataSet pomMftstockDataSet = QueryServiceHelper
            .queryDataSet(
                getAlgoxKeyString("getChilidBomMap-getPomMftStockDataSet"), "pom_mftstock",
                selectProperties, new QFilter[] {pomQFilter}, "")
            .groupBy(groups).finish()) {
            while (pomMftstockDataSet.hasNext()) {
                Row arow = pomMftstockDataSet.next();
                Long bomId = arow.getLong("bomid");
                Long childbomid = arow.getLong("childbomid");
                Set<Long> pbomSet = bomMap.get(childbomid);
                pbomSet.add(bomId);
                bomMap.put(childbomid, pbomSet);
            }
        }
        enddate = System.currentTimeMillis() - startTime;
        log.info("getChilidBomMap,getpomStockDatacost:" + enddate + "ms,pomQFilter=" + pomQFilter.toString());
        return bomMap;
    }

    /**
     * 获取2个SET是否有交集
     *
     * @param setA
     * @param setB
     * @return
     */
    private boolean isUnionSet(Set<Long> setA, Set<Long> setB) {
        // The work is done on a copy, so retainAll leaves setA and setB unchanged.
        HashSet<Long> resSet = new HashSet<Long>(16);
        resSet.addAll(setA);
        resSet.retainAll(setB);
        return !resSet.isEmpty();
    }

    public Date getMinActTime(Set<Long> allEcoBomEntryIdSet) {
        // Stays null when no entry rows match; otherwise it holds the earliest facttime.
        Date minDate = null;
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" facttime ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" where  ");
        sb.appendIn("a.fentryid", allEcoBomEntryIdSet.toArray());
        try (DataSet ds =
            DB.queryDataSet(GetEcoEffectOrderBusiness.class.getName() + "_getMinActTime", scmDBRoute, sb)) {
            for (Row row : ds) {
                Date acttime = row.getDate("facttime");
                if (minDate == null || minDate.after(acttime)) {
                    minDate = acttime;
                }
            }
        }
        return minDate;
    }

    /**
     * 获取变更单对应的指定生产bomid，要根据实际完成时间进行排序
     *
     * @param allEcoBomEntryIdSet
     * @return
     */
    public Map<String, Object> getBomIdSetByEco(Set<Long> allEcoBomEntryIdSet) {
        Date minDate = null;
        Map<String, Object> dataMap = new HashMap<String, Object>(16);
        Set<Long> bomIdset = new HashSet<Long>(16);
        Set<Long> pentryIdSet = new HashSet<Long>(16);
        // Entries are added in the order returned by getSortEcoBomData, which is facttime then
        // audit date. Set iteration order is not used.
        List<Long> sortEcoBomEntryIdList = new ArrayList<Long>(allEcoBomEntryIdSet.size());
        try (DataSet ds = getSortEcoBomData(allEcoBomEntryIdSet)) {
            for (Row row : ds) {
                Date acttime = row.getDate("facttime");
                if (minDate == null || minDate.after(acttime)) {
                    minDate = acttime;
                }
                bomIdset.add(row.getLong("fbomid"));
                sortEcoBomEntryIdList.add(row.getLong("fecobomentryid"));
                pentryIdSet.add(row.getLong("fpentryid"));
            }
        }
        dataMap.put("pentryIdSet", pentryIdSet);
        dataMap.put("minacttime", minDate);
        dataMap.put("bomidset", bomIdset);
        dataMap.put("sortecobomentryidlist", sortEcoBomEntryIdList);
        return dataMap;
    }

    public String getKeyString(Set<Long> set) {
        // TreeSet sorts ascending, so equal sets give the same key whatever their iteration order.
        // For example, {7, 3} gives "3_7_".
        TreeSet<Long> ts = new TreeSet<Long>(set);
        ts.comparator();
        StringBuilder sb = new StringBuilder();
        for (Long id : ts) {
            sb.append(id).append("_");
        }
        return sb.toString();
    }

    public Long genLongId(ORM orm, String entityname) {
        return orm.genLongId(entityname);
    }

    /**
     * 初始化子件bomid对应的子件bomid集合
     *
     * @param childMap
     * @return
     */
    public Map<Long, Integer> initBomSetGroup(Map<Long, Set<Long>> childMap) {
        // Maps each child bom id to a group number. Children whose parent sets overlap end up with
        // merged sets, which give equal keys and therefore equal numbers.
        Map<Long, Integer> keyMap = new HashMap<Long, Integer>(childMap.size());
        for (Map.Entry<Long, Set<Long>> entrys : childMap.entrySet()) {
            Long childBomIdA = entrys.getKey();
            Set<Long> parentBomSetA = entrys.getValue();
            for (Map.Entry<Long, Set<Long>> entrys2 : childMap.entrySet()) {
                Long childBomIdB = entrys2.getKey();
                if (childBomIdB.equals(childBomIdA)) {
                    continue;
                }
                Set<Long> parentBomSetB = entrys2.getValue();
                if (isUnionSet(parentBomSetA, parentBomSetB)) {
                    // This changes the sets stored in childMap in place, so the caller's map is
                    // altered by this method.
                    parentBomSetA.addAll(parentBomSetB);
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> entrys : childMap.entrySet()) {
            Long childBomId = entrys.getKey();
            Set<Long> parentBomSet = entrys.getValue();
            String keyString = getKeyString(parentBomSet);
            // The group number is the hashCode of the sorted key string, not the string itself.
            keyMap.put(childBomId, keyString.hashCode());
            log.info("----GetEcoEffectOrderBusiness-----initBomSetGroup--------childBomId:" + childBomId
                + ",keyString=" + keyString);
        }
        return keyMap;
    }

    /**
     * 获取要扩展的物料
     *
     *
     * @param cacheMap
     * @param bomentry
     * @param stockDataMap
     * @param bomResultCacheMap
     * @param expandBomDate
     * @param childBom
     * @param charaRuleMap
     * @param bomentryBefore
     * @param materialId
     * @return
     */
    public List<DynamicObject> getFeatureMaterialBomEntryList(Map<String, List<DynamicObject>> cacheMap,
        DynamicObject bomentry, Map<String, Object> stockDataMap, Map<String, String> bomResultCacheMap,
        Date expandBomDate, DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore,
        Long materialId) {
        // An explicit material id skips both the feature expansion and the cache. The entry's
        // material is reset and it is returned alone.
        if (!PlatformUtils.isNullLong(materialId)) {
            List<DynamicObject> bomEntryList = new ArrayList<DynamicObject>(16);
            Long productOrgId = getLongValue(stockDataMap, "org");
            DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialId);
            reSetBomEntryMaterial(bomentry, mft);
            bomEntryList.add(bomentry);
            return bomEntryList;
        }
        Long stockId = getLongValue(stockDataMap, "id");
        String orderType = getStringValue(stockDataMap, "ordertype");
        // Cache key is the bom entry pk plus the stock id plus the order type. The same entry on
        // another order or order type is expanded separately.
        String keyString = getUnionString(getUnionString(bomentry.getPkValue(), stockId), orderType);
        // 从缓存中获取，防止性能太慢
        List<DynamicObject> bomEntryList = cacheMap.get(keyString);
        if (bomEntryList == null) {
            bomEntryList = initMftBomEntryFeatureData(bomentry, stockDataMap, bomResultCacheMap, expandBomDate, childBom,
                charaRuleMap, bomentryBefore);
            if (bomEntryList == null) {
                // A null result is cached as an empty list, so a failed expansion is not retried
                // for the same key.
                bomEntryList = new ArrayList<DynamicObject>(16);
            }
            cacheMap.put(keyString, bomEntryList);
        }
        return bomEntryList;
    }

    /**
     * 获取特征替代行的物料id
     *
     * @param bomEntryList
     * @return
     */
    public Set<Long> getBomEntryFeatureMaterialSet(List<DynamicObject> bomEntryList) {
        Set<Long> materialIdSet = new HashSet<Long>(bomEntryList.size());
        for (DynamicObject bomentry : bomEntryList) {
            materialIdSet.add(this.getDynamicObjectId(bomentry, "entrymaterialid"));
        }
        return materialIdSet;
    }

    /**
     * 如果父件是多对多配方半成品，且是联副产，要根据物料id过滤主副产的库存
     *
     * @param stockDataList
     * @param materialMasterId
     * @param isMulMaterial
     * @return
     */
    public List<Map<String, Object>> filterStockListByMaterial(List<Map<String, Object>> stockDataList,
        Long materialMasterId, boolean isMulMaterial) {
        // Filters only for multi-material parents. Otherwise the same list object is returned, not
        // a copy.
        if (isMulMaterial && !PlatformUtils.isNullList(stockDataList)) {
            int size = stockDataList.size();
            List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>(size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> stockDataMap = stockDataList.get(i);
                Long stockMaterialMasterId = getLongValue(stockDataMap, "materielmasterid");
                if (stockMaterialMasterId.equals(materialMasterId)) {
                    filterList.add(stockDataMap);
                }
            }
            return filterList;
        }
        return stockDataList;
    }

    /**
     * 是否必须X单
     *
     * @return
     */
    public boolean isConvertXN(Map<String, Object> stockDataMap, DynamicObject ecoBomEntry,
        DynamicObject ecoBomEntryAfter) {
        boolean isJumpLevel = getBooleanValue(stockDataMap, "isjumplevel");
        // A jump-level flag on the stock row decides the result, whatever either BOM entry says.
        if (isJumpLevel){
            return isJumpLevel;
        }
        boolean isJumpLevel1 = ecoBomEntry.getBoolean("entryisjumplevel");
        if (ecoBomEntryAfter == null) {
            // With no after entry, the before entry's flag decides.
            return isJumpLevel1;
        }
        boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");
        // isJumpLevel is always false here, so the result equals the after entry's jump-level
        // flag.
        return !isJumpLevel && isJumpLevel2;
    }

    /**
     * 是否转非X单
     *
     * @param ecoBomEntry
     * @param ecoBomEntryAfter
     * @return
     */
    public boolean isConvertUnXN(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {
        boolean isJumpLevel = ecoBomEntry.getBoolean("entryisjumplevel");
        if (ecoBomEntryAfter == null) {
            // With no after entry, the before entry's flag is returned. Otherwise the result is
            // true only for a change from jump-level to not jump-level.
            return isJumpLevel;
        }
        boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");
        return isJumpLevel && !isJumpLevel2;
    }

    /**
     * 是否需要重新拆解BOM
     *
     * @return
     */
    public boolean needExpandBom(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter,
        Map<Long, Boolean> charaRuleMap) {
        String entryType = bomEntryBefore.getString("entrytype");
        // Entry type "B" always forces a new expansion, before any feature-rule or jump-level
        // check.
        if ("B".equals(entryType)) {
            return true;
        }
        Long bomentryId = (Long)bomEntryBefore.getPkValue();
        if (!PlatformUtils.isNullLong(bomentryId) && isCharaRuleno(charaRuleMap, bomentryId)) {
            return true;
        }
        if (bomEntryAfter != null) {
            bomentryId = (Long)bomEntryAfter.getPkValue();
            if (!PlatformUtils.isNullLong(bomentryId) && isCharaRuleno(charaRuleMap, bomentryId)) {
                return true;
            }
            // A jump-level flag is checked only on the after entry, not on the before entry.
            if (bomEntryAfter.getBoolean("entryisjumplevel")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取父件单据行的id集合
     *
     * @param stockDataList
     * @return
     */
    public Set<Long> getPStockEntryIdSet(List<Map<String, Object>> stockDataList) {
        Set<Long> pstockEntryIdSet = new HashSet<Long>(16);
        int size = stockDataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long pstockEntryId = getLongValue(stockDataMap, "pstockentryid");
            pstockEntryIdSet.add(pstockEntryId);
        }
        return pstockEntryIdSet;
    }

    /** 是否拆解配置BOM **/
    public boolean isConfigBom(Map<String, Object> stockDataMap) {
        Long transactionType = getLongValue(stockDataMap, "transactiontypeid");
        Long configeCodeId = getLongValue(stockDataMap, "configuredcode");
        Long productMaterialMasterId = getLongValue(stockDataMap, "productmasterid");
        return isConfigBomInterface(transactionType, productMaterialMasterId, configeCodeId);
    }

    /**
     * 获取分销BOM基础数据对象集合
     *
     * @param isConfigBom
     * @param stockDataMap
     * @param expandBomDate
     * @param bomResultCacheMap
     * @param bomentry
     * @param pMaterialMasterId
     * @param includeParent
     * @return
     */
    public List<BomBaseData> getBomExpandBbdList(boolean isConfigBom, Map<String, Object> stockDataMap,
        Date expandBomDate, Map<String, String> bomResultCacheMap, DynamicObject bomentry, Long pMaterialMasterId,
        boolean includeParent) {
        List<BomBaseData> bbdList = null;
        Long routingId = getLongValue(stockDataMap, "routingid");
        Long configeCodeId = getLongValue(stockDataMap, "configuredcode");
        BigDecimal qty = getBigDecimalValue(stockDataMap, "qty");
        Long transactionType = getLongValue(stockDataMap, "transactiontypeid");
        if (isConfigBom) {
            log.info("getAddDataStock,isConfigBomInterface");
            Long productOrgId = getLongValue(stockDataMap, "org");
            JSONObject configCodeJs = new JSONObject();
            // The config expansion takes a JSON object that maps the configured code id to the
            // routing id, both as strings.
            configCodeJs.put(String.valueOf(configeCodeId), String.valueOf(routingId));
            log.info("configCodeJs=" + configCodeJs + ",pMaterialMasterId=" + pMaterialMasterId);
            // 物料基本信息对应的主键id
            Long materialMasterId = getLongValue(stockDataMap, "productmasterid");
            bbdList = expandConfigBom(configCodeJs, materialMasterId, expandBomDate, qty, bomResultCacheMap,
                pMaterialMasterId, productOrgId, includeParent);
            if (isShowDetialLog()) {
                LogUtils.genLogs6(logs, configeCodeId, materialMasterId, transactionType, qty, routingId, bbdList,
                    productOrgId, pMaterialMasterId, includeParent, expandBomDate);
            }
        } else {
            log.info("getAddDataStock,isMftBomInterface");
            Long expandBomId = getMftBomIdByBomEntry(bomentry);
            // With no manufacturing bom id, bbdList stays null and callers must handle a null
            // return.
            if (!PlatformUtils.isNullLong(expandBomId)) {
                bbdList = expandMfgBom(expandBomId, qty, expandBomDate, "E", routingId, bomResultCacheMap);
                if (isShowDetialLog()) {
                    LogUtils.genLogs7(logs, expandBomId, qty, transactionType, routingId, bbdList, expandBomDate);
                }
            }
        }
        return bbdList;
    }

    /**
     * 对子单据单据体行的备注信息，增加操作原因
     *
     * @param stockDataList
     */
    public void resetRemark(List<Map<String, Object>> stockDataList, String addRemark) {
        int size = stockDataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            String remark = getStringValue(stockDataMap, "remark");
            // The reason is prepended to the existing remark, and the caller's maps are changed in
            // place.
            stockDataMap.put("remark", addRemark + " " + remark);
        }
    }

    /**
     * 计算出需要变更的数字
     *
     * @param bomFz
     * @param bomFm
     * @param parentFz
     * @param parentFm
     * @param stockDataMap
     * @param isFz
     * @return
     */
    private BigDecimal getChangeQty(BigDecimal bomFz, BigDecimal bomFm, BigDecimal parentFz, BigDecimal parentFm,
        Map<String, Object> stockDataMap, boolean isFz) {
        BigDecimal stockFz = getBigDecimalValue(stockDataMap, "qtynumerator");
        BigDecimal stockFm = getBigDecimalValue(stockDataMap, "qtydenominator");
        if (isFz) {
            // 生产bom的分子*父件分子/父件分母
            BigDecimal newFz = bomFz.multiply(parentFz).divide(parentFm, new MathContext(12));
            return newFz.subtract(stockFz);
        }
        // The denominator change is a plain difference and is not scaled by the parent ratio.
        return bomFm.subtract(stockFm);
    }

    private DataSet getSortEcoBomData(Set<Long> ecoBomEntryIdSet) {
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");// 变更单id
        sb.append(",d.fid as fpentryid ");// 指定生产bomid
        sb.append(",d2.fentryid as fecobomentryid ");// 变更单分录id
        sb.append(",d.fbomid as fbomid ");// bomid
        sb.append(",h.fauditdate as fauditdate ");// 变更单审核时间
        sb.append(",d2.facttime as facttime ");// 实际生效时间
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
        sb.append(" where  ");
        sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
        // Rows are sorted by actual effective time, then by change-order audit date. The caller
        // closes the returned DataSet.
        return DB.queryDataSet(getAlgoxKeyString("splitEcoBomData"), scmDBRoute, sb)
            .orderBy(new String[] {"facttime", "fauditdate"});
    }

}
