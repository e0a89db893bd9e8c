package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    /**
     * Replaced at the start of each genDiffStockData run and filled only while detail logging is
     * on.
     */
    public StringBuilder logs = new StringBuilder(); // 日志内容
    private boolean SHOWDETIALLOG = false; // 是否展示详细日志
    private static final ORM orm = ORM.create();
    private static final int IDBATCHMAXSIZE = 50000;
    private static final int EFFECTORDERBATCHMAXSIZE = 100;
    private String EXPANDBOMTIMEMODE = "";

    private static GetEcoEffectOrderBusiness impl;

    /**
     * Created lazily on first use. Every caller shares this one instance, including its logs,
     * SHOWDETIALLOG and EXPANDBOMTIMEMODE fields.
     */
    public static GetEcoEffectOrderBusiness getInstance() {

        if (impl == null) {
            impl = new GetEcoEffectOrderBusiness();
        }
        return impl;
    }

    public boolean isShowDetialLog() {

        return SHOWDETIALLOG;
    }

    public List<Map<String, Object>> genDiffStockData(Set<Long> childBomIdSet, Set<Long> ecoBillIdSet, Set<Long> ecoBomEntryIdSet, String pageCacheOption) {

        List<Map<String, Object>> resultList = new ArrayList<>(128);
        // 变更单,子件bom,变更信息ID十必填项
        if (PlatformUtils.isNullSet(childBomIdSet) || PlatformUtils.isNullSet(ecoBillIdSet) || PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            return resultList;
        }
        // The mode is cleared at the start of every run, so getExpandBomDate reads the
        // ECN_ExpandBomTimeMode parameter once per run and reuses it for the rest of that run.
        EXPANDBOMTIMEMODE = null;
        // 初始化日志
        logs = new StringBuilder();
        if (isShowDetialLog()) {
            LogUtils.genLogs0(logs);
        }
        long startTime = System.currentTimeMillis();
        // 变更信息引用的所有生效物料清单变更信息ID及子件bom ID 及 子件物料ID
        Set<Long> mftBomEntryIdSet = new HashSet<>(16);
        Set<Long> childMaterialIdSet = new HashSet<>(16);

        // 存放相同的生产清单ID的变更信息
        List<Long> sortEntryIdList = new ArrayList<>(16);
        // The three sets passed in start empty and are filled from the change entries.
        // sortEntryIdList sets the order both loops walk.
        Map<Long, DynamicObject> ecobomEntryMap = getEcoBomEntryData(ecoBomEntryIdSet, mftBomEntryIdSet, childMaterialIdSet, sortEntryIdList);
        Date minActTime = getMinActtime(ecobomEntryMap);// 新增的生产清单引用的日期最小值
        if (isShowDetialLog()) {
            LogUtils.genLogs1(logs, ecobomEntryMap, ecoBomEntryIdSet, mftBomEntryIdSet, childMaterialIdSet, minActTime);
        }
        // 如果有缓存,缓存本次操作的分析总数
        int allCount = 0;
        int indexInt = 0;
        if (pageCacheOption != null) {
            // The total is only needed as the progress denominator, so it is computed only when a
            // page cache is given.
            allCount = getAllBillCount(ecobomEntryMap);
            PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("dealnum", Integer.toString(allCount));
            pageCache.put("steptitlename", ResManager.loadKDString("正在进行分析前数据查询...", "GetEcoEffectOrderBusiness_15", "mmc-pdm-business", new Object[0]));
        }
        Map<Long, DynamicObject> mftBomEntryMap = getMftBomEntryData(mftBomEntryIdSet);
        // 根据变更信息,查询所有变更单
        Map<Long, DynamicObject> changeBillMap = getEcoChangeBillData(ecoBillIdSet);
        // 根据子件bomID,查询生产清单
        Map<Object, DynamicObject> mftBomMap = getMftBomData(childBomIdSet);

        Set<Long> queryDbBomIdSet = new HashSet<>(16);
        Set<Long> queryDbBomEntryIdSet = new HashSet<>(16);

        // This first pass only sorts entries into two lookups. Add-mode entries query stock by bom
        // id, because the new entry is not on any stock yet. All other entries query stock by bom
        // entry id.
        for (Long ecoBomEntryId : sortEntryIdList) {

            DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
            Long bomentryId = ecoBomEntry.getLong("bomentry");// 引用生产清单分录
            if (PlatformUtils.isNullLong(bomentryId)) {
                continue;
            }
            DynamicObject bomEntry = mftBomEntryMap.get(bomentryId);
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            DynamicObject changeBill = changeBillMap.get(ecoBomId); // 所属工程变更单
            // The referenced bom entry is checked here, before its bomid is read.
            valideBomEntryExists(bomEntry, bomentryId, changeBill, getDynamicObjectId(ecoBomEntry, "entrymaterial"), getDynamicObjectId(ecoBomEntry, "featuretype"));
            Long bomId = bomEntry.getLong("bomid");
            if (isAddMode(ecoBomEntry)) {

                queryDbBomIdSet.add(bomId);
            } else {
                queryDbBomEntryIdSet.add(bomentryId);
            }
        }
        // 处理新增模式的变更信息
        List<Map<String, Object>> stockDataList = new ArrayList<>(128);
        QFilter otherFilter = null;
        // The smallest acttime narrows the database query. The exact acttime of each entry is
        // applied later in filterCurrentList.
        if (minActTime != null) {
            otherFilter = new QFilter("stockentry.demanddate", ">=", minActTime);
        }
        if (!queryDbBomIdSet.isEmpty()) {
            List<Map<String, Object>> stockList = getMftStockDataByBomId(queryDbBomIdSet, otherFilter);
            if (stockList != null && !stockList.isEmpty()) {

                stockDataList.addAll(stockList);
            }
        }
        // 处理非新增模式的变更信息
        if (!queryDbBomEntryIdSet.isEmpty()) {
            List<Map<String, Object>> stockList = getMftStockDataByBomEntryId(queryDbBomEntryIdSet, otherFilter);
            if (stockList != null && !stockList.isEmpty()) {
                stockDataList.addAll(stockList);
            }
        }
        // With no stock rows nothing can be affected, so the run ends before the progress values
        // are reset.
        if (PlatformUtils.isNullList(stockDataList)) {
            return resultList;
        }
        Map<Long, List<Map<String, Object>>> wsMap = new HashMap<>(16);
        Map<String, String> xStockMap = getXStockDataMap(stockDataList);

        Map<String, String> bomResultCacheMap = new HashMap<>(16);

        if (pageCacheOption != null) {
            PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("opProgressPro", String.valueOf(0));
            pageCache.put("steptitlename", "");
        }

        // 判读待判断的生产清单中的变更明细是否存在特征物料 及其对应的属性为特征
        Map<Long, Boolean> charaRuleMap = new HashMap<>(16);
        // 判读物料的特征属性的特征类型是否为特征物料
        initCharaRuleno(queryDbBomEntryIdSet, queryDbBomIdSet, charaRuleMap);
        // 上层需求，配置类，子件，上层编码,及其数量
        Map<String, List<Map<String, Object>>> pmaterialCacheMap = new HashMap<>(16);
        // allStep counts every change entry, skipped ones included, and is used only in the cost
        // log.
        int allStep = ecobomEntryMap.size();
        Map<String, Set<Long>> dataCacheMap = new HashMap<>(16);
        for (Long ecoBomEntryId : sortEntryIdList) {
            DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
            Long bomentryId = ecoBomEntry.getLong("bomentry");// 引用生产清单分录
            if (PlatformUtils.isNullLong(bomentryId)) {
                continue;
            }
            DynamicObject bomEntry = mftBomEntryMap.get(bomentryId);
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            DynamicObject changeBill = changeBillMap.get(ecoBomId); // 所属工程变更单
            Long bomId = bomEntry.getLong("bomid");
            // 如果是变后
            if (isAfterModifyMode(ecoBomEntry)) {
                // After-change entries are never handled on their own. They are reached through
                // their before-change entry by getEcoBomEntryAfter.
                continue;
            }
            Date acttime = ecoBomEntry.getDate("acttime");
            indexInt = indexInt + 1;
            if (pageCacheOption != null) {
                PageCache pageCache = new PageCache(pageCacheOption);
                // Progress percent is the count of entries already finished over allCount. For
                // example, indexInt 3 with allCount 10 gives 20. allCount is only set when
                // pageCacheOption is non-null, which is also the only case that reaches this line.
                pageCache.put("opProgressPro", String.valueOf(((indexInt - 1) * 100 / allCount)));
                if (PlatformUtils.isStop(pageCacheOption)) {
                    // A stop request throws away everything collected so far and returns an empty
                    // list, not a partial result.
                    return new ArrayList<>(16);
                }
            }
            DynamicObject ecoBomEntryAfter = null;
            Long afterBomentryId = 0L;
            if (isBeforeModifyMode(ecoBomEntry)) {
                // 需要查询变更后实体
                ecoBomEntryAfter = getEcoBomEntryAfter(ecobomEntryMap, ecoBomEntry);
                if (ecoBomEntryAfter != null) {
                    afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
                }
            }
            List<Map<String, Object>> currentStockDataList = null;
            Set<Long> currentBomentryIdset = new HashSet<>(16);
            currentBomentryIdset.add(bomentryId);
            // 1,新增物料-A
            if (isAddMode(ecoBomEntry)) {
                currentStockDataList = filterCurrentList(stockDataList, bomId, null, acttime);
                resultList.addAll(getAddDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, changeBill, mftBomMap, xStockMap, bomResultCacheMap, Long.valueOf(0), wsMap, dataCacheMap, charaRuleMap, pmaterialCacheMap,0L));
            } else if (isDisableModifyMode(ecoBomEntry)) {
                // 2,失效模式-D
                currentBomentryIdset.add(afterBomentryId);
                currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, acttime);
                resultList.addAll(getDisableDataStock(currentStockDataList, bomEntry, ecoBomEntry, changeBill, xStockMap, Long.valueOf(0)));
            } else {
                // 3,修改数量、损耗率、物料--c
                currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, acttime);

                resultList.addAll(getEditDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, ecoBomEntryAfter, changeBill, mftBomMap, xStockMap, bomResultCacheMap, wsMap,dataCacheMap, charaRuleMap, pmaterialCacheMap));
            }
        }
        long enddate = System.currentTimeMillis() - startTime;
        log.info("mmc-pdm-genDiffStockData,allCost:" + enddate + "ms," + "resultList.size=" + resultList.size() + ",allStep=" + allStep);
        List<Map<String, Object>> resultAllList = repeatResultData(resultList);
        if (isShowDetialLog()) {
            LogUtils.genLogs100(logs);
        }
        return resultAllList;
    }

    /**
     * Detail logging is on only for this call. The result list is dropped and only the log text is
     * returned.
     */
    public String genDiffStockDataWithLog(Set<Long> childBomIdSet, Set<Long> ecoBillIdSet, Set<Long> ecoBomEntryIdSet, String pageCacheOption) {

        SHOWDETIALLOG = true;
        genDiffStockData(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet, pageCacheOption);
        SHOWDETIALLOG = false;
        return logs.toString();
    }

    private List<Map<String, Object>> repeatResultData(List<Map<String, Object>> resultList) {
        int size = resultList.size();
        Set<String> repeatKeySet = new HashSet<>(size);
        List<Map<String, Object>> repeatResultList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = resultList.get(i);
            // Only the first row with a given key is kept, and the input order is preserved.
            if (repeatKeySet.add(getRepeatKeyString(dataMap))) {
                repeatResultList.add(dataMap);
            }
        }
        if (isShowDetialLog() && repeatResultList.size() != size) {
            LogUtils.genLogs91(logs, size, repeatResultList.size());
        }
        return repeatResultList;
    }

    private String getRepeatKeyString(Map<String, Object> dataMap) {
        StringBuilder sf = new StringBuilder();
        sf.append(getLongValue(dataMap, "stockid")).append("_");
        // For change type "C" the key uses the bom entry instead of the stock entry, so C rows for
        // one bom entry in one stock bill collapse into one row. For example, stockid 11,
        // stockentryid 22, materialmasterid 33, changetype A, ordertype X and ecopentyrid 44 give
        // "11_22_33_A_X_44".
        if ("C".equals(getStringValue(dataMap, "changetype"))) {
            sf.append(getLongValue(dataMap, "bomentryid"));
        } else {
            sf.append(getLongValue(dataMap, "stockentryid"));
        }
        sf.append("_");
        sf.append(getStringValue(dataMap, "materialmasterid")).append("_");
        sf.append(getStringValue(dataMap, "changetype")).append("_");
        sf.append(getStringValue(dataMap, "ordertype")).append("_");
        sf.append(getLongValue(dataMap, "ecopentyrid"));
        return sf.toString();
    }

    private List<Map<String, Object>> filterCurrentList(List<Map<String, Object>> stockDataList, Long bomId, Set<Long> currentBomentryIdset, Date acttime) {
        List<Map<String, Object>> currentStockDataList = new ArrayList<>(stockDataList.size());
        Set<String> stockSet = new HashSet<>(stockDataList.size());
        Set<String> stockEntrySet = new HashSet<>(stockDataList.size());
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockData = stockDataList.get(i);
            Date demandDate = getDateValue(stockData, "demanddate");
            // Rows whose demand date is before the entry's acttime are dropped. A null acttime
            // keeps every date.
            if (acttime == null || demandDate.compareTo(acttime) >= 0) {
                Long childBomId = getLongValue(stockData, "childbomid");
                Long bomEntryId = getLongValue(stockData, "bomentryid");
                Long stockId = getLongValue(stockData, "id");
                Long stockEntryId = getLongValue(stockData, "stockentry");
                String orderType = getStringValue(stockData, "ordertype");
                if (!childBomId.equals(bomId)) {
                    continue;
                }
                // 一个单据 同一个分录 重复过滤
                if (!stockEntrySet.add(stockId + "_" + orderType + "_" + stockEntryId)) {
                    continue;
                }
                // With no bom entry set (add mode), one row per bill and order type is kept.
                // Otherwise only rows whose bom entry is in the set are kept.
                if (PlatformUtils.isNullSet(currentBomentryIdset)) {
                    if (stockSet.add(stockId + "_" + orderType)) {
                        currentStockDataList.add(stockData);
                    }
                } else if (currentBomentryIdset.contains(bomEntryId)) {
                    currentStockDataList.add(stockData);
                }
            }
        }
        return currentStockDataList;
    }

    private Date getExpandBomDate(DynamicObject ecoBomEntry, Map<String, Object> stockDataMap) {
        // Read lazily and kept in the field. "B" takes the stock row's demand date, "C" takes its
        // expendbomtime, and any other value falls back to the change entry's acttime.
        if (EXPANDBOMTIMEMODE == null || "".equals(EXPANDBOMTIMEMODE)) {
            EXPANDBOMTIMEMODE = PdmParamSetHelper.getStringParamValue("ECN_ExpandBomTimeMode");
        }
        if ("B".equals(EXPANDBOMTIMEMODE)) {
            return getDateValue(stockDataMap, "demanddate");
        }
        if ("C".equals(EXPANDBOMTIMEMODE)) {
            return getDateValue(stockDataMap, "expendbomtime");
        }
        Date actTime = ecoBomEntry.getDate("acttime");
        return actTime;
    }

    private List<Map<String, Object>> getAddDataStock(List<Map<String, Object>> stockDataList, Map<Long, DynamicObject> mftBomEntryMap, DynamicObject ecoBomEntry, DynamicObject changeBill, Map<Object, DynamicObject> mftBomMap, Map<String, String> xstockMap,
        Map<String, String> bomResultCacheMap, Long parentSameBatchId, Map<Long, List<Map<String, Object>>> wsMap,Map<String, Set<Long>> dataCacheMap, Map<Long, Boolean> mapRuleno, Map<String, List<Map<String, Object>>> pmaterialCacheMap, Long materialId ) {
        Long bomentryId = ecoBomEntry.getLong("bomentry");
        DynamicObject bomentry = mftBomEntryMap.get(bomentryId);
        Long bomMaterialId = getDynamicObjectId(ecoBomEntry, "entrymaterial");
        // A non-zero materialId passed in takes the place of the entry's own material.
        if(!PlatformUtils.isNullLong(materialId)) {
        	bomMaterialId = materialId;
        }
        Long featureType = getDynamicObjectId(ecoBomEntry, "featuretype");
        valideBomEntryExists(bomentry, bomentryId, changeBill, bomMaterialId, featureType);
        Long bomId = bomentry.getLong("bomid");
        DynamicObject childBom = mftBomMap.get(bomId);
        List<Map<String, Object>> refStockDataMapList = new ArrayList<>(stockDataList.size());
        int stockDataSize = stockDataList.size();
        Set<String> stockIdSet = new HashSet<>(stockDataSize);
        // Keys look like stockId_bomentryId_orderType_childMaterialId. A match means the stock
        // already holds this added child, so it is not added again.
        Set<String> stockExistAddIdSet = getExistsStockAddData(stockDataList, bomentryId);
        log.info("getAddDataStock+getExistsStockAddData,,stockExistAddIdSet=" + (stockExistAddIdSet == null ? "null" : stockExistAddIdSet.toString()));
        Map<String, List<DynamicObject>> bomEntryXXMap = new HashMap<>(16);
        // 首先让变更单引用的分录等于生产清单的分录，以此进行分录筛选查询流程清单
        for (int i = 0; i < stockDataSize; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long childBomId = getLongValue(stockDataMap, "childbomid");
            if (!bomId.equals(childBomId)) {
                continue;
            }
            Date expandBomDate = getExpandBomDate(ecoBomEntry, stockDataMap);
            // 处理带生效，失效日期的，开启 和失效的判断
            if (!isValidDate(expandBomDate, bomentry)) {
                if (isShowDetialLog()) {
                    LogUtils.genLogs11(logs, expandBomDate, bomentry);
                }
                continue;
            }
            Long stockId = getLongValue(stockDataMap, "id");
            String orderType = getStringValue(stockDataMap, "ordertype");

            // 根据变更信息选择的子件物料,判断当前的分录是否 存在 动态条件
            List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomentry, stockDataMap, bomResultCacheMap, expandBomDate, childBom, mapRuleno,null, materialId);
            if (PlatformUtils.isNullList(bomEntryList)) {
                continue;
            }
            for (DynamicObject bomentryData : bomEntryList) {
                Long childMaterialId = getDynamicObjectId(bomentryData, "entrymaterialid");
                boolean isExistsData = stockExistAddIdSet.contains(stockId + "_" + bomentryId + "_" + orderType + "_" + childMaterialId);
                if (isShowDetialLog()) {
                    LogUtils.genLogs4(logs, stockDataMap, bomentry, isExistsData);
                }
                if (!isExistsData) {
                    // A key found in xstockMap is only logged. It never becomes a reference row.
                    String xStockString = genXStockKeyString("A", String.valueOf(stockId), orderType, String.valueOf(bomentryId), String.valueOf(childMaterialId));
                    if (xstockMap.containsKey(xStockString)) {
                        if (isShowDetialLog()) {
                            LogUtils.genLogs5(logs, bomentry, xstockMap.get(xStockString));
                        }
                    } else {
                        // 作为后面计算数量的对象
                        // 同单据只添加一次，防止重复添加
                        if (stockIdSet.add(orderType + "_" + String.valueOf(stockId))) {
                            refStockDataMapList.add(stockDataMap);
                        }
                    }
                }
            }
        }
        // No reference rows means nothing to add, so a new empty list is returned.
        if (refStockDataMapList.isEmpty()) {
            return new ArrayList<>(16);
        }
        stockDataSize = refStockDataMapList.size();

        List<Map<String, Object>> addStockDataList = new ArrayList<>(16);

        // Built from the full stock list, not only the reference rows, so duplicates are checked
        // across every fetched row.
        Set<String> existsSet = genExistsStockDataSet(stockDataList);
        
        log.info("getAddDataStock+genExistsStockDataSet,existsSet=" + (existsSet == null ? "null" : existsSet.toString()));
        log.info("getAddDataStock,refStockDataMapList=" + (refStockDataMapList == null ? "null" : refStockDataMapList.toString()));
        for (int i = 0; i < stockDataSize; i++) {
            Map<String, Object> refStockDataMap = refStockDataMapList.get(i);
            boolean isConfigBom = isConfigBom(refStockDataMap);
            Long sameBatchId = parentSameBatchId;
            // A parent batch id of 0 means this is a top-level call, so each reference row gets
            // its own new batch id. Otherwise the caller's batch id is shared.
            if (parentSameBatchId.equals(0L)) {
                sameBatchId = ID.genLongId();
            }
            Date expandBomDate = getExpandBomDate(ecoBomEntry, refStockDataMap);

            // 根据变更信息选择的子件物料,判断当前的分录是否 存在 动态条件
            List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomentry, refStockDataMap, bomResultCacheMap, expandBomDate, childBom, mapRuleno, null, materialId);
            if (PlatformUtils.isNullList(bomEntryList)) {

                continue;
            }
            for (int p = 0; p < bomEntryList.size(); p++) {
                bomentry = bomEntryList.get(p);
                // 处理带生效，失效日期的，开启 和失效的判断
                if (!isValidDate(expandBomDate, bomentry)) {
                    if (isShowDetialLog()) {
                        LogUtils.genLogs11(logs, expandBomDate, bomentry);
                    }
                    continue;
                }
                List<Map<String, Object>> wsList = new ArrayList<>(16);
                // 找到上级物料 及其数量 生产清单+物料+供料类型
                List<Map<String, Object>> parentMaterialList = getparentQtyData(getDynamicObjectId(childBom, "materialid"), getDynamicObjectId(childBom, "version"), getDynamicObjectId(childBom, "auxproperty"), stockDataList, refStockDataMap, bomResultCacheMap, pmaterialCacheMap,null);
                if (PlatformUtils.isNullList(parentMaterialList)) {// 只考虑上层物料

                    continue;
                }
                for (Map<String, Object> parentMaterialMap : parentMaterialList) {
                    Long pstockEntryId = getLongValue(parentMaterialMap, "stockentry");
                    BigDecimal parentFz = getBigDecimalValue(parentMaterialMap, "qtynumerator");
                    BigDecimal parentFm = getBigDecimalValue(parentMaterialMap, "qtydenominator");
                    // Parents with a zero or negative quantity numerator produce no added rows.
                    if (parentFz.compareTo(BigDecimal.ZERO) <= 0) {

                        continue;
                    }
                    log.info("getAddDataStock,parentFz=" + parentFz.toString() + ",parentFm=" + parentFm.toString() + ",pstockEntryId=" + pstockEntryId.toString());
                    // refStockData 作为引用的动态列表
                    // bomentry 作为层级依据的分录
                    List<Map<String, Object>> addStockDataMapList = putAddStockDataMap(refStockDataMap, bomentry, wsList, changeBill, ecoBomEntry, childBom, parentFz, parentFm, addStockDataList, sameBatchId, existsSet, pstockEntryId);
                    // Only jump-level entries are expanded one level further. The first added
                    // row's material master is used for that expansion.
                    if (PlatformUtils.isNullList(addStockDataMapList) || !bomentry.getBoolean("entryisjumplevel")) {
                        continue;
                    }
                    Map<String, Object> addStockDataMap = addStockDataMapList.get(0);
                    Long pMaterialMasterId = getLongValue(addStockDataMap, "materielmasterid");
                    List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom, addStockDataMap, expandBomDate, bomResultCacheMap, bomentry, pMaterialMasterId, false);
                    if (PlatformUtils.isNullList(bbdList)) {
                        continue;
                    }
                    for (Map<String, Object> pStockDataMap : addStockDataMapList) {
                        log.info("getAddDataStock,bbdList=" + bbdList.toString());
                        addBomNextResultToStock(refStockDataMap, bbdList, addStockDataList, pStockDataMap, sameBatchId, existsSet);
                    }
                }
            }
        }
        List<Map<String, Object>> gridList = convertAddData(addStockDataList, ecoBomEntry, changeBill);
        if (isShowDetialLog()) {
            LogUtils.genLogs9(logs, gridList);
        }
        return gridList;
    }

}
