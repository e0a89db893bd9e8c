package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 查询变更生成的生产订组件
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    /**
     * Text of the detailed trace. genDiffStockData replaces it with a fresh builder on every run
     * that gets past its input check, and the LogUtils.genLogs* helpers append to it only while
     * isShowDetialLog() is true.
     */
    public StringBuilder logs = new StringBuilder(); // 日志内容
    /**
     * Turned on only by genDiffStockDataWithLog, which sets it back to false in a finally block;
     * every detail-log branch in this class checks it through isShowDetialLog().
     */
    private boolean SHOWDETIALLOG = false; // 是否展示详细日志
    /**
     * Shared ORM handle, used here only through genLongId to allocate ids for new stock entry
     * rows.
     */
    private static final ORM orm = ORM.create();
    /**
     * Largest id list splitIdData passes to one query; for example 120000 stock entry ids become
     * sub-lists of 50000, 50000 and 20000.
     */
    private static final int IDBATCHMAXSIZE = 50000;
    /**
     * Threshold for splitEffectOrderData: a list of at most 100 rows stays one batch, otherwise
     * whole groups are gathered until a batch holds at least 100 rows.
     */
    private static final int EFFECTORDERBATCHMAXSIZE = 100;
    /**
     * Cached value of the ECN_ExpandBomTimeMode parameter; genDiffStockData sets it to null at the
     * start of each run, and getExpandBomDate reads the parameter again on its first call of that
     * run.
     */
    private String EXPANDBOMTIMEMODE = "";
    /**
     * Change type given to every row built by convertAddData; it selects the "new row" branches in
     * genGrideDataMap and reCalNewStockQty.
     */
    private static final String C_STR = "C";

    /**
     * Instance handed out by getInstance; created on the first request.
     */
    private static GetEcoEffectOrderBusiness impl;

    /**
     * Creates the instance on the first call with no locking and returns the same object
     * afterwards, so all callers share its logs, detail-log flag and cached expand-date mode.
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

    /**
     * Returns the change rows for the given change entries. The result is empty when any of the
     * three id sets is empty, when no stock rows match, or when a stop is requested through the
     * page cache. A non-null pageCacheOption turns on progress values (dealnum, opProgressPro,
     * steptitlename) and stop checks. The first loop only validates entries and picks the stock
     * query route. The second loop builds the rows per entry and skips after-mode entries, which
     * are reached through their before-mode partners.
     */
    public List<Map<String, Object>> genDiffStockData(Set<Long> childBomIdSet, Set<Long> ecoBillIdSet, Set<Long> ecoBomEntryIdSet, String pageCacheOption) {

        List<Map<String, Object>> resultList = new ArrayList<>(128);
        // 变更单,子件bom,变更信息ID十必填项
        if (PlatformUtils.isNullSet(childBomIdSet) || PlatformUtils.isNullSet(ecoBillIdSet) || PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            return resultList;
        }
        // Forces getExpandBomDate to read the parameter again, so a change to it between runs
        // takes effect.
        EXPANDBOMTIMEMODE = null;
        // 初始化日志
        logs = new StringBuilder();
        // The builder was just replaced, so the trace holds only this run; the header is written
        // only when detail logging is on.
        if (isShowDetialLog()) {
            LogUtils.genLogs0(logs);
        }
        // Start of the timing reported in the final info log line.
        long startTime = System.currentTimeMillis();
        // 变更信息引用的所有生效物料清单变更信息ID及子件bom ID 及 子件物料ID
        Set<Long> mftBomEntryIdSet = new HashSet<>(16);
        Set<Long> childMaterialIdSet = new HashSet<>(16);

        // 存放相同的生产清单ID的变更信息
        List<Long> sortEntryIdList = new ArrayList<>(16);
        // Besides returning the entries keyed by id, this call fills three lists passed in:
        // mftBomEntryIdSet with referenced production BOM entry ids, childMaterialIdSet with entry
        // materials, and sortEntryIdList in load order (ecobomid, then entryseq). Both loops below
        // walk sortEntryIdList, so it fixes the processing order.
        Map<Long, DynamicObject> ecobomEntryMap = getEcoBomEntryData(ecoBomEntryIdSet, mftBomEntryIdSet, childMaterialIdSet, sortEntryIdList);
        // Earliest act time over all loaded entries. It becomes a demand-date lower bound on the
        // stock queries, so rows whose demand date is before every change's act time are not
        // loaded.
        Date minActTime = getMinActtime(ecobomEntryMap);// 新增的生产清单引用的日期最小值
        if (isShowDetialLog()) {
            LogUtils.genLogs1(logs, ecobomEntryMap, ecoBomEntryIdSet, mftBomEntryIdSet, childMaterialIdSet, minActTime);
        }
        // 如果有缓存,缓存本次操作的分析总数
        int allCount = 0;
        // Counts entries handled by the second loop and drives the progress percentage; allCount,
        // its divisor, is filled only when page caching is on.
        int indexInt = 0;
        // allCount counts loaded entries that are not after-mode (C), the same entries the second
        // loop can reach.
        if (pageCacheOption != null) {
            allCount = getAllBillCount(ecobomEntryMap);
            PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("dealnum", Integer.toString(allCount));
            pageCache.put("steptitlename", ResManager.loadKDString("正在进行分析前数据查询...", "GetEcoEffectOrderBusiness_15", "mmc-pdm-business", new Object[0]));
        }
        // Keyed by BOM entry id. The change bill map below is keyed by each bill's pentry ecobomid
        // and the BOM map by BOM id, matching the lookups made in both loops.
        Map<Long, DynamicObject> mftBomEntryMap = getMftBomEntryData(mftBomEntryIdSet);
        // 根据变更信息,查询所有变更单
        Map<Long, DynamicObject> changeBillMap = getEcoChangeBillData(ecoBillIdSet);
        // 根据子件bomID,查询生产清单
        Map<Object, DynamicObject> mftBomMap = getMftBomData(childBomIdSet);

        // Add-mode entries query stock rows by child BOM id (queryDbBomIdSet), so any component
        // row of that BOM qualifies. Every other mode, after-mode included, queries by the
        // referenced BOM entry id (queryDbBomEntryIdSet).
        Set<Long> queryDbBomIdSet = new HashSet<>(16);
        Set<Long> queryDbBomEntryIdSet = new HashSet<>(16);

        // Validation pass: valideBomEntryExists throws when a referenced BOM entry was not loaded,
        // so the second loop can read bomid from mftBomEntryMap results.
        for (Long ecoBomEntryId : sortEntryIdList) {

            DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
            Long bomentryId = ecoBomEntry.getLong("bomentry");// 引用生产清单分录
            // Entries with no referenced BOM entry are skipped here and again in the second loop.
            if (PlatformUtils.isNullLong(bomentryId)) {
                continue;
            }
            DynamicObject bomEntry = mftBomEntryMap.get(bomentryId);
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            DynamicObject changeBill = changeBillMap.get(ecoBomId); // 所属工程变更单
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
        // When no entry has an act time the filter stays null, and both queries take stock rows of
        // every demand date.
        QFilter otherFilter = null;
        if (minActTime != null) {
            otherFilter = new QFilter("stockentry.demanddate", ">=", minActTime);
        }
        // Both query results go into one list. A row found by both routes appears twice, and
        // filterCurrentList drops the repeat per stock, order type and stock entry.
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
        // Without any stock row no change row can be built.
        if (PlatformUtils.isNullList(stockDataList)) {
            return resultList;
        }
        // Passed through unchanged to the add and edit handlers.
        Map<Long, List<Map<String, Object>>> wsMap = new HashMap<>(16);
        // Built once for all loaded rows. It maps keys of stock entries and orders already named
        // in change bills of status A or B to their bill numbers, and the handlers skip a change
        // whose key is present.
        Map<String, String> xStockMap = getXStockDataMap(stockDataList);

        // Shared across entries, so repeated BOM expansions reuse earlier results.
        Map<String, String> bomResultCacheMap = new HashMap<>(16);

        // Resets progress to zero and clears the step title before the per-entry loop.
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
        // charaRuleMap, filled just above, marks BOM entries that have a character rule. It covers
        // every such entry of the add-mode BOMs and each listed non-add entry that has one.
        // pmaterialCacheMap keeps parent-quantity query results for getparentQtyData. allStep
        // counts every loaded entry and is used only in the final log line.
        int allStep = ecobomEntryMap.size();
        // Passed through unchanged to the add and edit handlers.
        Map<String, Set<Long>> dataCacheMap = new HashMap<>(16);
        // Per-entry pass, in the same order as the validation pass.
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
                // After-mode entries (C) do not produce rows themselves; getEcoBomEntryAfter pairs
                // each one with its before-mode entry below.
                continue;
            }
            Date acttime = ecoBomEntry.getDate("acttime");
            // Example: with allCount 8, the third handled entry reports (3 - 1) * 100 / 8 = 25.
            indexInt = indexInt + 1;
            if (pageCacheOption != null) {
                PageCache pageCache = new PageCache(pageCacheOption);
                pageCache.put("opProgressPro", String.valueOf(((indexInt - 1) * 100 / allCount)));
                // A stop request discards all rows built so far and returns a new empty list.
                if (PlatformUtils.isStop(pageCacheOption)) {
                    return new ArrayList<>(16);
                }
            }
            DynamicObject ecoBomEntryAfter = null;
            Long afterBomentryId = 0L;
            // Only before-mode entries (B) look up their after partner; for other modes
            // ecoBomEntryAfter stays null and afterBomentryId stays 0.
            if (isBeforeModifyMode(ecoBomEntry)) {
                // 需要查询变更后实体
                ecoBomEntryAfter = getEcoBomEntryAfter(ecobomEntryMap, ecoBomEntry);
                if (ecoBomEntryAfter != null) {
                    afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
                }
            }
            List<Map<String, Object>> currentStockDataList = null;
            // BOM entry ids a stock row must reference to count for this entry; the add branch
            // ignores it and passes null, meaning any entry of the BOM.
            Set<Long> currentBomentryIdset = new HashSet<>(16);
            currentBomentryIdset.add(bomentryId);
            // 1,新增物料-A
            if (isAddMode(ecoBomEntry)) {
                // Add mode passes no entry set, so filterCurrentList keeps one row per order of
                // this BOM, and getAddDataStock uses each as the reference for a new row.
                currentStockDataList = filterCurrentList(stockDataList, bomId, null, acttime);
                resultList.addAll(getAddDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, changeBill, mftBomMap, xStockMap, bomResultCacheMap, 0L, wsMap, dataCacheMap, charaRuleMap, pmaterialCacheMap,0L));
            } else if (isDisableModifyMode(ecoBomEntry)) {
                // 2,失效模式-D
                currentBomentryIdset.add(afterBomentryId);
                // For a disable entry afterBomentryId is still 0, so the set holds the entry's own
                // id and 0.
                currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, acttime);
                resultList.addAll(getDisableDataStock(currentStockDataList, bomEntry, ecoBomEntry, changeBill, xStockMap, 0L));
            } else {
                // 3,修改数量、损耗率、物料--c
                currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, acttime);

                // Reached by modes other than A, C and E; the after partner found above supplies
                // the new values.
                resultList.addAll(getEditDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, ecoBomEntryAfter, changeBill, mftBomMap, xStockMap, bomResultCacheMap, wsMap,dataCacheMap, charaRuleMap, pmaterialCacheMap));
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("mmc-pdm-genDiffStockData,allCost:" + costTime + "ms," + "resultList.size=" + resultList.size() + ",allStep=" + allStep);
        // Removes duplicates that different entries produced for the same stock row; the cost log
        // above counts rows before this step.
        List<Map<String, Object>> resultAllList = repeatResultData(resultList);
        if (isShowDetialLog()) {
            LogUtils.genLogs100(logs);
        }
        return resultAllList;
    }

    /**
     * Runs genDiffStockData with detail logging and returns the trace text instead of the rows;
     * the flag is reset in finally, so a failed run does not leave logging on.
     */
    public String genDiffStockDataWithLog(Set<Long> childBomIdSet, Set<Long> ecoBillIdSet, Set<Long> ecoBomEntryIdSet, String pageCacheOption) {

        SHOWDETIALLOG = true;
        try {
            genDiffStockData(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet, pageCacheOption);
        } finally {
            SHOWDETIALLOG = false;
        }
        return logs.toString();
    }

    /**
     * Keeps the first row for each key from getRepeatKeyString and preserves input order; for
     * example five rows of which two share a key give four.
     */
    private List<Map<String, Object>> repeatResultData(List<Map<String, Object>> resultList) {
        int size = resultList.size();
        Set<String> repeatKeySet = new HashSet<>(size);
        List<Map<String, Object>> repeatResultList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = resultList.get(i);
            if (repeatKeySet.add(getRepeatKeyString(dataMap))) {
                repeatResultList.add(dataMap);
            }
        }
        if (isShowDetialLog() && repeatResultList.size() != size) {
            LogUtils.genLogs91(logs, size, repeatResultList.size());
        }
        return repeatResultList;
    }

    /**
     * Key parts: stock id, then BOM entry id for C rows or stock entry id otherwise, then material
     * master, change type, order type and pentry id, joined by underscores. C rows built by the
     * add paths carry a freshly generated stock entry id, so their BOM entry id is used to spot
     * the same addition made twice. For instance, two C rows for stock 10, entry 7, material 5,
     * order type A and pentry 3 both give "10_7_5_C_A_3", and the second is dropped.
     */
    private String getRepeatKeyString(Map<String, Object> dataMap) {
        StringBuilder sf = new StringBuilder();
        sf.append(getLongValue(dataMap, "stockid")).append("_");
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

    /**
     * Keeps rows of one BOM whose demand date is on or after acttime, or of every date when
     * acttime is null, and drops a repeated stock, order type and stock entry triple. With no
     * entry set it keeps the first row per stock and order type; otherwise it keeps rows whose BOM
     * entry id is in the set.
     */
    private List<Map<String, Object>> filterCurrentList(List<Map<String, Object>> stockDataList, Long bomId, Set<Long> currentBomentryIdset, Date acttime) {
        List<Map<String, Object>> currentStockDataList = new ArrayList<>(stockDataList.size());
        Set<String> stockSet = new HashSet<>(stockDataList.size());
        Set<String> stockEntrySet = new HashSet<>(stockDataList.size());
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockData = stockDataList.get(i);
            Date demandDate = getDateValue(stockData, "demanddate");
            if (acttime == null || demandDate.compareTo(acttime) >= 0) {
                Long childBomId = getLongValue(stockData, "childbomid");
                Long bomEntryId = getLongValue(stockData, "bomentryid");
                Long stockId = getLongValue(stockData, "id");
                Long stockEntryId = getLongValue(stockData, "stockentry");
                String orderType = getStringValue(stockData, "ordertype");
                // Rows of other BOMs are dropped before the repeat check, so they do not block a
                // later row.
                if (!childBomId.equals(bomId)) {
                    continue;
                }
                // 一个单据 同一个分录 重复过滤
                if (!stockEntrySet.add(stockId + "_" + orderType + "_" + stockEntryId)) {
                    continue;
                }
                // One row per order: the add handler needs a single reference row per order, not
                // one per existing component.
                if (PlatformUtils.isNullSet(currentBomentryIdset)) {
                    if (stockSet.add(stockId + "_" + orderType)) {
                        currentStockDataList.add(stockData);
                    }
                } else if (currentBomentryIdset.contains(bomEntryId)) {
                    // Edit and disable entries keep every row on their BOM entries, one per stock
                    // entry.
                    currentStockDataList.add(stockData);
                }
            }
        }
        return currentStockDataList;
    }

    /**
     * Chooses the date at which the BOM is expanded for a stock row: mode B takes the row's demand
     * date, mode C the order entry's expendbomtime, and any other value the change entry's act
     * time. The mode is read from the parameter once per run and cached in EXPANDBOMTIMEMODE.
     */
    private Date getExpandBomDate(DynamicObject ecoBomEntry, Map<String, Object> stockDataMap) {
        if (EXPANDBOMTIMEMODE == null || "".equals(EXPANDBOMTIMEMODE)) {
            EXPANDBOMTIMEMODE = PdmParamSetHelper.getStringParamValue("ECN_ExpandBomTimeMode");
        }
        if ("B".equals(EXPANDBOMTIMEMODE)) {
            return getDateValue(stockDataMap, "demanddate");
        }
        if ("C".equals(EXPANDBOMTIMEMODE)) {
            return getDateValue(stockDataMap, "expendbomtime");
        }
        return ecoBomEntry.getDate("acttime");
    }

    /**
     * Builds new-component rows (type C) for an add change. Phase one picks, per order, one
     * reference stock row of this BOM: the expand date must lie in the entry's validity window,
     * the component must not yet be in the order's stored stock list, and no open change bill may
     * already add it. Phase two takes each reference row and each BOM entry resolved for it, reads
     * parent quantities, creates rows through putAddStockDataMap and, for jump-level entries, adds
     * their lower levels through addBomNextResultToStock. A non-zero materialId forces that
     * feature material, and a parentSameBatchId of 0 gives each reference row its own batch id.
     */
    private List<Map<String, Object>> getAddDataStock(List<Map<String, Object>> stockDataList, Map<Long, DynamicObject> mftBomEntryMap, DynamicObject ecoBomEntry, DynamicObject changeBill, Map<Object, DynamicObject> mftBomMap, Map<String, String> xstockMap,
        Map<String, String> bomResultCacheMap, Long parentSameBatchId, Map<Long, List<Map<String, Object>>> wsMap,Map<String, Set<Long>> dataCacheMap, Map<Long, Boolean> mapRuleno, Map<String, List<Map<String, Object>>> pmaterialCacheMap, Long materialId ) {
        Long bomentryId = ecoBomEntry.getLong("bomentry");
        DynamicObject bomentry = mftBomEntryMap.get(bomentryId);
        Long bomMaterialId = getDynamicObjectId(ecoBomEntry, "entrymaterial");
        // A forced feature material also replaces the entry material named in the missing-entry
        // error.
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
        // Holds keys stockId_bomentryId_orderType_materialMasterId for components of this BOM
        // entry already present in the orders' stored stock lists, read from the database by
        // queryStockAddData.
        Set<String> stockExistAddIdSet = getExistsStockAddData(stockDataList, bomentryId);
        log.info("getAddDataStock+getExistsStockAddData,,stockExistAddIdSet=" + (stockExistAddIdSet == null ? "null" : stockExistAddIdSet.toString()));
        Map<String, List<DynamicObject>> featureBomEntryCacheMap = new HashMap<>(16);
        // 首先让变更单引用的分录等于生产清单的分录，以此进行分录筛选查询流程清单
        for (int i = 0; i < stockDataSize; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long childBomId = getLongValue(stockDataMap, "childbomid");
            if (!bomId.equals(childBomId)) {
                continue;
            }
            // The expand date can depend on the row (modes B and C), so the validity test runs per
            // row.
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
            List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(featureBomEntryCacheMap, bomentry, stockDataMap, bomResultCacheMap, expandBomDate, childBom, mapRuleno,null, materialId);
            if (PlatformUtils.isNullList(bomEntryList)) {
                continue;
            }
            for (DynamicObject bomentryData : bomEntryList) {
                Long childMaterialId = getDynamicObjectId(bomentryData, "entrymaterialid");
                // Same key layout as queryStockAddData, so a component already stored under this
                // entry and material is not added again.
                boolean isExistsData = stockExistAddIdSet.contains(stockId + "_" + bomentryId + "_" + orderType + "_" + childMaterialId);
                if (isShowDetialLog()) {
                    LogUtils.genLogs4(logs, stockDataMap, bomentry, isExistsData);
                }
                if (!isExistsData) {
                    // An A-type key means an open change bill already adds this material under
                    // this entry to this order.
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
        // No order needs the component, so no rows.
        if (refStockDataMapList.isEmpty()) {
            return new ArrayList<>(16);
        }
        stockDataSize = refStockDataMapList.size();

        List<Map<String, Object>> addStockDataList = new ArrayList<>(16);

        // Keys order type, stock, BOM entry, material and parent stock entry over all input rows,
        // not only the references; putAddStockDataMap and addBomNextResultToStock skip an addition
        // whose key is already present.
        Set<String> existsSet = genExistsStockDataSet(stockDataList);
        
        log.info("getAddDataStock+genExistsStockDataSet,existsSet=" + (existsSet == null ? "null" : existsSet.toString()));
        log.info("getAddDataStock,refStockDataMapList=" + (refStockDataMapList == null ? "null" : refStockDataMapList.toString()));
        for (int i = 0; i < stockDataSize; i++) {
            Map<String, Object> refStockDataMap = refStockDataMapList.get(i);
            boolean isConfigBom = isConfigBom(refStockDataMap);
            // A caller's batch id groups these rows with the caller's own rows (getEditDataStock
            // passes one shared by a replacement's disable and add rows); otherwise each reference
            // row starts its own batch.
            Long sameBatchId = parentSameBatchId;
            if (parentSameBatchId.equals(0L)) {
                sameBatchId = ID.genLongId();
            }
            Date expandBomDate = getExpandBomDate(ecoBomEntry, refStockDataMap);

            // 根据变更信息选择的子件物料,判断当前的分录是否 存在 动态条件
            List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(featureBomEntryCacheMap, bomentry, refStockDataMap, bomResultCacheMap, expandBomDate, childBom, mapRuleno, null, materialId);
            // The same call as in phase one with the same cache key, so the list comes from
            // featureBomEntryCacheMap.
            if (PlatformUtils.isNullList(bomEntryList)) {

                continue;
            }
            for (int p = 0; p < bomEntryList.size(); p++) {
                // The variable bomentry now points at the resolved entry, which supplies material,
                // quantities and jump-level flag for the new rows.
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
                    // A parent row with a zero or negative numerator gives no child quantity and
                    // is skipped.
                    if (parentFz.compareTo(BigDecimal.ZERO) <= 0) {

                        continue;
                    }
                    log.info("getAddDataStock,parentFz=" + parentFz.toString() + ",parentFm=" + parentFm.toString() + ",pstockEntryId=" + pstockEntryId.toString());
                    // refStockData 作为引用的动态列表
                    // bomentry 作为层级依据的分录
                    List<Map<String, Object>> addStockDataMapList = putAddStockDataMap(refStockDataMap, bomentry, wsList, changeBill, ecoBomEntry, childBom, parentFz, parentFm, addStockDataList, sameBatchId, existsSet, pstockEntryId);
                    // Lower levels are added only under jump-level entries, and only when this
                    // call added something.
                    if (PlatformUtils.isNullList(addStockDataMapList) || !bomentry.getBoolean("entryisjumplevel")) {
                        continue;
                    }
                    Map<String, Object> addStockDataMap = addStockDataMapList.get(0);
                    // Material master of the new parent row, passed on as the parent material of
                    // the expansion.
                    Long pMaterialMasterId = getLongValue(addStockDataMap, "materielmasterid");
                    List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom, addStockDataMap, expandBomDate, bomResultCacheMap, bomentry, pMaterialMasterId, false);
                    if (PlatformUtils.isNullList(bbdList)) {
                        continue;
                    }
                    // Every row added for this parent gets its own copy of the lower level, linked
                    // under that row.
                    for (Map<String, Object> pStockDataMap : addStockDataMapList) {
                        log.info("getAddDataStock,bbdList=" + bbdList.toString());
                        addBomNextResultToStock(refStockDataMap, bbdList, addStockDataList, pStockDataMap, sameBatchId, existsSet);
                    }
                }
            }
        }
        // Turns the collected rows into output rows; when detail logging is on the result is also
        // traced.
        List<Map<String, Object>> gridList = convertAddData(addStockDataList, ecoBomEntry, changeBill);
        if (isShowDetialLog()) {
            LogUtils.genLogs9(logs, gridList);
        }
        return gridList;
    }

    /**
     * Converts new stock rows into output rows of type C. Each row's own quota and standard
     * quantity are passed as the change, and the before quota is shown as 0/1 since the component
     * did not exist before.
     */
    private List<Map<String, Object>> convertAddData(List<Map<String, Object>> addStockDataList, DynamicObject ecoBomEntry, DynamicObject changeBill) {
        List<Map<String, Object>> gridList = new ArrayList<>(addStockDataList.size());
        String changeType = C_STR;
        for (int i = 0; i < addStockDataList.size(); i++) {
            Map<String, Object> stockDataMap = addStockDataList.get(i);
            // reCalNewStockQty takes a C row's change quota as its new quota, so the output row's
            // quota equals the added row's.
            Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill, null, null, null, changeType, getBigDecimalValue(stockDataMap, "qtynumerator"), getBigDecimalValue(stockDataMap, "qtydenominator"), getBigDecimalValue(stockDataMap, "standqty"));
            // Before values 0/1 and after values equal to the change quota describe a component
            // that goes from nothing to its new quota.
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
        // Compares material master ids; getDynamicObjectId gives 0 for an unset field, so two
        // entries without a material count as the same.
        return this.getDynamicObjectId(bomEntryBefore, "entrymaterialid").equals(this.getDynamicObjectId(bomEntryAfter, "entrymaterialid"));
    }

    /**
     * Does nothing when the BOM entry was loaded. Otherwise it throws a KDBizException whose
     * localized message is filled with the change bill number, then the material number when a
     * material id is given, else the feature type number when a feature type id is given, else the
     * text "null", and finally the BOM entry id.
     */
    private void valideBomEntryExists(DynamicObject bomentry, Long bomentryId, DynamicObject changeBill, Long materialId, Long featureTypeId) {
        if (bomentry == null) {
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

    /**
     * After quota minus before quota, each divided to 12 significant digits; for example before
     * 2/1 and after 3/2 give 1.5 - 2 = -0.5.
     */
    private BigDecimal getDiffQty(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter, List<Map<String, Object>> wsBeforeList, List<Map<String, Object>> wsAfterList) {
        // TODO:比较工序
        BigDecimal fz1 = bomEntryBefore.getBigDecimal("entryqtynumerator").divide(bomEntryBefore.getBigDecimal("entryqtydenominator"), new MathContext(12));
        BigDecimal fz2 = bomEntryAfter.getBigDecimal("entryqtynumerator").divide(bomEntryAfter.getBigDecimal("entryqtydenominator"), new MathContext(12));
        return fz2.subtract(fz1);
    }

    private boolean chkWsHasDiff(List<Map<String, Object>> wsList1, List<Map<String, Object>> wsList2) {
        return false;
    }

    /**
     * Sums numerator / denominator over both lists at 12 significant digits; rows 2/1 and 1/2 give
     * 2.5.
     */
    private BigDecimal getStockFzQty(List<Map<String, Object>> beforeStockDataList, List<Map<String, Object>> afterStockDataList) {
        BigDecimal stockQty = BigDecimal.ZERO;
        if (!beforeStockDataList.isEmpty()) {
            for (int i = 0; i < beforeStockDataList.size(); i++) {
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
        // With no workstation data, a single default row carrying the after entry's quota and zero
        // work center and station is used, so the loop runs once.
        genNullWsList(wsAfterList, bomEntryAfter);
        // A new batch id is drawn when isNullLong holds for the given one.
        if (PlatformUtils.isNullLong(sameBatchId)) {
            sameBatchId = ID.genLongId();
        }
        // Example with one workstation row: work quota 3/1 and parent 1/1 give a target of 3. One
        // stock row at 2/1 leaves a difference of 1, which becomes an A row with change 1/1 and a
        // standard change of 1 times the order quantity.
        for (int i = 0; i < wsAfterList.size(); i++) {
            Map<String, Object> wsMap = wsAfterList.get(i);
            Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
            Long bomWorkStation = getLongValue(wsMap, "fworkstation");

            BigDecimal workqtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz");
            BigDecimal workqtyFm = getBigDecimalValue(wsMap, "fworkentryqtyfm");
            // Target unit quota = workFz * parentFz / (workFm * parentFm). A parent numerator of 0
            // (the isDisable case) makes it 0, so the whole stock quota is removed.
            BigDecimal newUnitFz = workqtyFz.multiply(parentQtyFz).divide(workqtyFm.multiply(parentQtyFm), new MathContext(12));
            log.info("getEditDataStock,genStockEditDiffData ,materialId = " + materialId + ",i = " + i + ",bomWorkStation=" + bomWorkStation.toString()
                    + ",workqtyFz=" + workqtyFz.toString() + ",parentQtyFz=" + parentQtyFz.toString() + ",newUnitFz=" + newUnitFz.toString());
            // Both calls filter by the orderType parameter plus stock entry, dropping rows an
            // earlier workstation row already used.
            List<Map<String, Object>> afterStockDataList = getStockListObject(afterFilterStockDataList, usedStockEntryIdSet, orderType);
            List<Map<String, Object>> beforeStockDataList = getStockListObject(beforeFilterStockDataList, usedStockEntryIdSet, orderType);

            // After-entry rows come before before-entry rows, both here and in the update loop
            // below.
            BigDecimal stockUnitFzQty = getStockFzQty(beforeStockDataList, afterStockDataList);
            // Rounding to six decimals lets residue from the 12-digit divisions count as no
            // change.
            BigDecimal diffFzQty = newUnitFz.subtract(stockUnitFzQty).setScale(6, RoundingMode.HALF_UP);

            log.info("getEditDataStock,genStockEditDiffData ,i = " + i + ",stockUnitFzQty=" + stockUnitFzQty.toString() + ",diffFzQty=" + diffFzQty.toString());
            List<Map<String, Object>> updateStockList = new ArrayList<>(beforeStockDataList.size() + afterStockDataList.size());
            updateStockList.addAll(afterStockDataList);
            updateStockList.addAll(beforeStockDataList);
            // Each row either absorbs part of the difference or, once the difference is zero, may
            // get a D row; the difference is consumed in list order.
            for (int j = 0; j < updateStockList.size(); j++) {
                Map<String, Object> stockDataMap = updateStockList.get(j);
                Long stockEntryId = getLongValue(stockDataMap, "stockentry");
                Long bomEntryId = getLongValue(stockDataMap, "bomentryid");
                // A B-type key means an open change bill already changes this stock entry for this
                // material. The row is left alone and not marked as used, and the remaining
                // difference is set to zero so no other row takes it.
                String xStockString = genXStockKeyString("B", String.valueOf(stockEntryId), orderType, "", String.valueOf(materialId));
                if (xstockMap.containsKey(xStockString)) {
                    diffFzQty = BigDecimal.ZERO;
                    log.info("getEditDataStock,genStockEditDiffData,xstockMap.containsKey(xStockString) ,xStockString = " + xStockString);
                    continue;
                }
                BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
                BigDecimal stockFz = getBigDecimalValue(stockDataMap, "qtynumerator").divide(getBigDecimalValue(stockDataMap, "qtydenominator"), new MathContext(12));
                // Marked rows are skipped by later workstation rows and by the final disable pass.
                usedStockEntryIdSet.add(orderType + "_" + getLongValue(stockDataMap, "stockentry"));
                if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) { // 增加
                    String changeType = "A";
                    BigDecimal changeUnitFz = diffFzQty;
                    // Example: a difference of 0.5 on an order quantity of 200 gives a standard
                    // change of 100.
                    BigDecimal changeStandQty = changeUnitFz.multiply(orderQty);
                    Map<String, Object> dataMap = copyMap(stockDataMap);
                    dataMap.put("samebatchid", sameBatchId);
                    // The row's change quota is changeUnitFz over 1, as in its remark and standard quantity
                    // (a decrease below passes it negated).
                    BigDecimal changeFz = changeUnitFz;
                    BigDecimal changeFm = BigDecimal.ONE;
                    String remark = String.format(ResManager.loadKDString("\u589e\u52a0\u5355\u4f4d\u6570\u91cf[%1$s]", "GetEcoEffectOrderBusiness_07", "mmc-pdm-business"), changeUnitFz);
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty);
                    gridList.add(gridMap);
                    diffFzQty = BigDecimal.ZERO;
                } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) { // 减少
                    String changeType = "B";
                    BigDecimal changeUnitFz = stockFz;
                    // When the decrease is at least the row's quota, the whole quota is removed
                    // and the rest carries on (diff + stockFz moves toward zero); otherwise only
                    // |diff| is removed and the difference ends. Example: diff -3 on a 2/1 row
                    // removes 2 and leaves -1 for the next row.
                    if (diffFzQty.abs().compareTo(stockFz) >= 0) {
                        diffFzQty = diffFzQty.add(stockFz);
                    } else {
                        changeUnitFz = diffFzQty.abs();
                        diffFzQty = BigDecimal.ZERO;
                    }
                    BigDecimal changeStandQty = changeUnitFz.multiply(orderQty);
                    Map<String, Object> dataMap = copyMap(stockDataMap);
                    dataMap.put("samebatchid", sameBatchId);
                    // Negated so that reCalNewStockQty, which adds the change to the stock quota,
                    // lowers it.
                    BigDecimal changeFz = changeUnitFz.negate();
                    BigDecimal changeFm = BigDecimal.ONE;
                    String remark =  String.format(ResManager.loadKDString("\u51cf\u5c11\u5355\u4f4d\u6570\u91cf[%1$s]", "GetEcoEffectOrderBusiness_08", "mmc-pdm-business"), changeUnitFz);
                    // isDisable, set when the material is not among the after entry's resolved
                    // materials, picks another localized remark.
                    if (isDisable) {
                        remark = String.format(ResManager.loadKDString("\u7ec4\u4ef6\u7269\u6599\u5728BOM\u5c55\u5f00\u4e2d\u5df2\u4e0d\u5b58\u5728,\u8fdb\u884c\u5931\u6548\u5904\u7406,\u51cf\u5c11\u5355\u4f4d\u6570\u91cf[%1$s]", "GetEcoEffectOrderBusiness_19", "mmc-pdm-business"), changeUnitFz);
                    }
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty);
                    gridList.add(gridMap);
                } else if (bomEntryId.equals(bomEntryBefore.getLong("entryid"))) {
                    String changeType = "D";
                    BigDecimal changeQty = BigDecimal.ZERO;
                    BigDecimal changeFz = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, true);
                    BigDecimal changeFm = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, stockDataMap, false);
                    Map<String, Object> dataMap = copyMap(stockDataMap);
                    dataMap.put("samebatchid", sameBatchId);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeQty);
                    gridList.add(gridMap);
                }
            }
            // An increase that no row absorbed becomes one new C row copied from the first before
            // row, with the after entry's material, unless an open change bill already adds it.
            if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) { // 增加, 物料替换完成
                // 控制：如果物料替换后，替换的某个数量发生变更，在变更单执行完成后，就会对当前工序下的所有物料追溯工序，此时则把物料替换后的变化量相关的数据，自动补充进去，不需要用户自行维护增加新物料
                Map<String, Object> beforeStockDataMap = beforeFilterStockDataList.get(0);
                Long stockId = getLongValue(beforeStockDataMap, "id");
                String xStockString = genXStockKeyString("A", String.valueOf(stockId), orderType, String.valueOf(bomEntryAfter.getLong("entryid")), String.valueOf(materialId));
                if (!xstockMap.containsKey(xStockString)) {
                    String changeType = "C";
                    BigDecimal orderQty = getBigDecimalValue(beforeStockDataMap, "qty");
                    // Standard change = leftover difference times the order quantity of that first
                    // row.
                    BigDecimal changeStandQty = diffFzQty.multiply(orderQty);
                    BigDecimal changeFz = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, beforeStockDataMap, true);
                    BigDecimal changeFm = getChangeQty(workqtyFz, workqtyFm, parentQtyFz, parentQtyFm, beforeStockDataMap, false);
                    Map<String, Object> dataMap = copyMap(beforeStockDataMap);
                    // Rewrites the copy as the after entry's component with change quota changeFz
                    // over 1 and the shared batch id; its stock entry id stays the copied row's.
                    setAddStockMapValue(dataMap, bomEntryAfter, changeFz, BigDecimal.ONE, changeStandQty, changeType, bomWorkCenter, bomWorkStation, sameBatchId);
                    dataMap.put("entryconfiguredcode", beforeStockDataMap.get("entryconfiguredcode"));
                    String remark = ResManager.loadKDString("BOM\u62c6\u5206\u65b0\u589e\u7269\u6599", "GetEcoEffectOrderBusiness_14", "mmc-pdm-business");
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty);
                    gridList.add(gridMap);
                }
            } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) {
                // 减少量没有可扣减的库存数据，只记录日志
                log.info(" diffFzQty =" + diffFzQty + ", no stock substract");
            }
        }
        // Leftover after-entry rows are disabled against the after entry and its change entry, and
        // leftover before rows below against the before ones. getDisableDataStock still applies
        // its own entry, issue, open-bill and validity-date filters.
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
     * 未使用库存数据转"删除"分录
     */
    private List<Map<String, Object>> getNoUsedStockDataList(List<Map<String, Object>> stockDataList, Set<String> usedStockEntryIdSet) {
        // Keeps rows with a non-zero stock entry whose own order type and stock entry are not in
        // the used set.
        List<Map<String, Object>> disableList = new ArrayList<>(stockDataList.size());
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long stockEntryId = getLongValue(stockDataMap, "stockentry");
            String orderType = getStringValue(stockDataMap, "ordertype");
            if (!stockEntryId.equals(0L) && !usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) {
                disableList.add(stockDataMap);
            }
        }
        return disableList;
    }


    /**
     * Rows not yet used, keyed with the given order type rather than each row's own.
     */
    private List<Map<String, Object>> getStockListObject(List<Map<String, Object>> filterStockDataList, Set<String> usedStockEntryIdSet, String orderType) {
        List<Map<String, Object>> unusedStockList = new ArrayList<>(16);
        if (!filterStockDataList.isEmpty()) {
            int size = filterStockDataList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> stockData = filterStockDataList.get(i);

                Long stockEntryId = getLongValue(stockData, "stockentry");
                if (usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) continue;

                unusedStockList.add(stockData);
            }
        }
        return unusedStockList;
    }

	/**
	 * Passes a quota change of a jump-level parent down to the rows below it in the same order,
	 * one level per call. Child rows are read from the database by order id and parent stock
	 * entry. Each child gets an A or B row from getNextStockDiffQty, and jump-level children
	 * recurse with their own change.
	 */
	private void updateStockNextData(Long sameBatchId, BigDecimal parentChangeQty, Long stockId, String orderType,
			Map<String, Object> parentStockMap, List<Map<String, Object>> gridList, int level,DynamicObject ecoBomEntryBefore,
			DynamicObject ecoBomEntryAfter,DynamicObject changeBill, boolean isConvertToUnXN,boolean isDisable) {
		log.info("mmc-pdm-updateStockNextData:level =" + level + ",stockId=" + stockId + ",orderType=" + orderType
				+ ",parentStockMap=" + parentStockMap.toString() + ",isConvertToUnXN = " + isConvertToUnXN
				+ ",isDisable = " + isDisable);
		// 递归层级过深时视为数据死循环
		if (level > 15) {
			// Entered when level exceeds 15; getEditDataStock starts at 1, so the 16th nested call
			// throws with the parent's bill number and sequence.
			String billno = getStringValue(parentStockMap, "billno");
			int parentseq = getIntValue(parentStockMap, "seq");
			String errorString = String.format(ResManager.loadKDString("组件清单[%1$s]在进行下层序号[%2$s]查找时存在死循环，请检查数据.",
					"GetEcoEffectOrderBusiness_02", "mmc-pdm-business", new Object[0]), billno,
					parentseq);
			throw new KDBizException(errorString);
		}
		level++;
		Long stockEntryId = getLongValue(parentStockMap, "stockentry");
		// A parent material id of 0 leaves that filter off, so only the order id and parent stock
		// entry select the children.
		List<Map<String, Object>> stockDataList = getMftStockDataByParent(stockId, orderType, 0L, stockEntryId);
		log.info("mmc-pdm-updateStockNextData:parentStockEntryId =" + stockEntryId + ",stockId=" + stockId
				+ ",orderType=" + orderType + ",stockDataList=" + stockDataList.toString());
		if (isShowDetialLog()) {
			String billno = getStringValue(parentStockMap, "billno");
			Long parentMaterialMasterId = getLongValue(parentStockMap, "materielmasterid");
			LogUtils.genLogs54(logs, billno, orderType, stockEntryId, parentMaterialMasterId, stockDataList);
		}
		if (PlatformUtils.isNullList(stockDataList)) {
			return;
		}
		// A zero parent quota (disable, or conversion to non-jump) makes getNextStockDiffQty
		// return each child's whole quota negated, removing the children; otherwise it is the
		// parent's unit quota at 12 significant digits.
		BigDecimal parentFz = (isDisable || isConvertToUnXN)?BigDecimal.ZERO:getBigDecimalValue(parentStockMap, "qtynumerator")
				.divide(getBigDecimalValue(parentStockMap, "qtydenominator"), new MathContext(12));
		// Children point to the parent's own parent entry when it has one, else to the parent row,
		// so every level links to the top changed row.
		Long parentStockEntryId = getParentStockEntryId(parentStockMap);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			// The batch id is written on the fetched map, so the recursive call and the output row
			// both carry it.
			stockDataMap.put("samebatchid", sameBatchId);
			BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
			BigDecimal totalDiffQty = getNextStockDiffQty(stockDataMap,parentFz,
					parentChangeQty);
			log.info("mmc-pdm-updateStockNextData:i =" + i + ",totalDiffQty=" + totalDiffQty.toString()+
					",stockDataMap=" + (stockDataMap==null?"null":stockDataMap.toString()));
			if(totalDiffQty.compareTo(BigDecimal.ZERO) == 0) continue;
			// Positive differences add (A); negative ones reduce (B).
			String changeType = totalDiffQty.compareTo(BigDecimal.ZERO) > 0?"A":"B";
			BigDecimal changeFz = totalDiffQty;
			// Example: a change of -2 on an order quantity of 50 gives a standard change of -100.
			BigDecimal changeStandQty = changeFz.multiply(orderQty);
			Map<String, Object> dataMap = copyMap(stockDataMap);
			String remark = String.format(ResManager.loadKDString("上层为跳层件，子层增加分子数量[%1$s]",
					"GetEcoEffectOrderBusiness_11", "mmc-pdm-business", new Object[0]), changeFz);
			if (changeFz.compareTo(BigDecimal.ZERO) < 0) {
				remark = String.format(ResManager.loadKDString("上层为跳层件，子层减少分子数量[%1$s]",
						"GetEcoEffectOrderBusiness_12", "mmc-pdm-business", new Object[0]), changeFz);
			}
			if(isConvertToUnXN) {
				remark = String.format(ResManager.loadKDString("上层物料从跳层件变更为非跳层件，将子层数据进行失效操作,减少分子数量[%1$s]",
						"GetEcoEffectOrderBusiness_18", "mmc-pdm-business", new Object[0]), changeFz);
			}
			if (isDisable) {
				remark = String.format(ResManager.loadKDString("上层物料不存在于BOM展开清单中，将子层数据进行失效操作,减少分子数量[%1$s]",
						"GetEcoEffectOrderBusiness_20", "mmc-pdm-business", new Object[0]), changeFz);
			}
			dataMap.put("remark", remark);
			dataMap.put("parentstockentryid", parentStockEntryId);
			Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill,
					null, null, null, changeType, changeFz, BigDecimal.ONE, changeStandQty);
			gridList.add(gridMap);
			// The child's own quota becomes parentFz in the next call and totalDiffQty the parent
			// change, so changes scale level by level.
			if (getBooleanValue(stockDataMap, "isjumplevel")) {
				updateStockNextData(sameBatchId, totalDiffQty, stockId,orderType, stockDataMap, gridList,
						level,ecoBomEntryBefore,ecoBomEntryAfter,changeBill,isConvertToUnXN,isDisable);
			}
		}

	}

	// 按上层分子的变化比例计算下层分子的变化量，上层分子为0时下层全部扣减
	private BigDecimal getNextStockDiffQty(Map<String, Object> stockDataMap, BigDecimal parentFz,
			BigDecimal parentChangeQty) {
		// Child unit quota at 12 significant digits.
		BigDecimal fz = getBigDecimalValue(stockDataMap, "qtynumerator").divide(
				getBigDecimalValue(stockDataMap, "qtydenominator"),new MathContext(12));
		// A zero parent quota yields the child's whole quota negated.
		if(parentFz.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO.subtract(fz);
		}
		// Proportional share of the parent's change, fz / parentFz * parentChange: a child at 4/1
		// under a parent at 2/1 whose quota rises by 1 rises by 2.
		return fz.divide(parentFz,new MathContext(12)).multiply(parentChangeQty);
	}

	/**
	 * Fills an empty workstation list with one default row from the entry's quota and zero work
	 * station, work center and entry id; a list that has data is left unchanged.
	 */
	private void genNullWsList(List<Map<String, Object>> wsList, DynamicObject bomentry) {
		if (wsList.isEmpty()) {
			Map<String, Object> wsMap = new HashMap<>(16);
			wsMap.put("fworkentryqtyfz", bomentry.getBigDecimal("entryqtynumerator"));
			wsMap.put("fworkentryqtyfm", bomentry.getBigDecimal("entryqtydenominator"));
			wsMap.put("fworkstation", 0L);
			wsMap.put("fworkcenter", 0L);
			wsMap.put("fentryid", 0L);
			wsList.add(wsMap);
		}
	}

	/**
	 * Entity whose id sequence new stock entry ids come from: A is a production order, any other
	 * value an outsourcing order.
	 */
	private String getStockEntryEntityName(String orderType) {
		if ("A".equals(orderType)) {
			return "pom_mftstock.stockentry";
		} else {
			return "om_mftstock.stockentry";
		}
	}

	/**
	 * Builds rows for a before/after pair. When the material changes, the before rows are disabled
	 * and the after entry is added as new, under one batch id. When it stays, each order and each
	 * material of its before rows goes to genStockEditDiffData with parent quantities taken from
	 * the order's stock. Lower-level work for jump-level changes follows, then additions for
	 * feature materials the after entry now resolves to.
	 */
	private List<Map<String, Object>> getEditDataStock(List<Map<String, Object>> stockDataList,
			Map<Long, DynamicObject> mftBomEntryMap, DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter,
			DynamicObject changeBill, Map<Object, DynamicObject> mftBomMap, Map<String, String> xstockMap,
			Map<String, String> bomResultCacheMap, Map<Long, List<Map<String, Object>>> wsMap,
			Map<String, Set<Long>> dataCacheMap, Map<Long, Boolean> charaRuleMap,
			Map<String, List<Map<String, Object>>> pmaterialCacheMap) {

		Long beforeBomentryId = ecoBomEntry.getLong("bomentry");
		DynamicObject bomEntryBefore = mftBomEntryMap.get(beforeBomentryId);
		valideBomEntryExists(bomEntryBefore, beforeBomentryId, changeBill, getDynamicObjectId(ecoBomEntry, "entrymaterial"),
				getDynamicObjectId(ecoBomEntry, "featuretype"));
		Long bomId = bomEntryBefore.getLong("bomid");
		DynamicObject childBom = mftBomMap.get(bomId);

		// Both entries must exist; valideBomEntryExists throws otherwise.
		Long afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
		DynamicObject bomEntryAfter = mftBomEntryMap.get(afterBomentryId);
		valideBomEntryExists(bomEntryAfter, afterBomentryId, changeBill, getDynamicObjectId(ecoBomEntryAfter, "entrymaterial"),
				getDynamicObjectId(ecoBomEntryAfter, "featuretype"));
		List<Map<String, Object>> gridList = new ArrayList<>(128);
		Map<String, List<DynamicObject>> featureBomEntryCacheMap = new HashMap<>(16);
		// Keys of all given rows, used when lower levels are added for a change to jump-level.
		Set<String> existsSet = genExistsStockDataSet(stockDataList);
		if (!isSameMaterial(bomEntryBefore, bomEntryAfter)) {
			log.info("getEditDataStock,isSameMaterial = false");
			if (isShowDetialLog()) {
				LogUtils.genLogs51(logs, bomEntryBefore, bomEntryAfter, childBom);
			}
			// One batch id ties the disable rows of the old material to the add rows of the new
			// one.
			Long sameBatchId = ID.genLongId();
			// 原料件分录行失效
			List<Map<String, Object>> disableList = getDisableDataStock(stockDataList, bomEntryBefore, ecoBomEntry,
					changeBill, xstockMap, sameBatchId);
			// 替代件生成新增的数据
			List<Map<String, Object>> addList = getAddDataStock(stockDataList, mftBomEntryMap, ecoBomEntryAfter,
					changeBill, mftBomMap, xstockMap, bomResultCacheMap, sameBatchId, wsMap, dataCacheMap, charaRuleMap,
					pmaterialCacheMap, 0L);
			gridList.addAll(disableList);
			gridList.addAll(addList);
			return gridList;
		} else {
			// One key per order (stock id with order type); the loop handles orders one by one.
			Set<String> stockIdSet = getStockIdSet(stockDataList);
			Long materialMasterId = getDynamicObjectId(childBom, "materialid");
			Long versionId = getDynamicObjectId(childBom, "version");
			Long auxpropertyId = getDynamicObjectId(childBom, "auxproperty");
			// True when the before entry is jump-level and the after entry is not.
			boolean isConverToUnXN = isConvertUnXN(ecoBomEntry, ecoBomEntryAfter);
			// True for feature-type entries, entries with a character rule, or a jump-level after
			// entry; then the after entry is resolved per order instead of being used as it is.
			boolean needExpandBom = needExpandBom(bomEntryBefore, bomEntryAfter, charaRuleMap);
			String convertXNRemark = ResManager.loadKDString("工程变更单进行了跳层属性变更(从非跳层到跳层),组件进行虚拟件下层展开后新增.", "GetEcoEffectOrderBusiness_21",
					"mmc-pdm-business", new Object[0]);
			for (String stockIdStr : stockIdSet) {
				Set<Long> materialIdSet = new HashSet<>(16);
				// 获取原料件所有原始清单
				List<Map<String, Object>> beforeStockList = getStocDataByBomEntryId(stockDataList, beforeBomentryId,
						stockIdStr, materialIdSet);

				// An order without rows on the before entry has nothing to change; the call above
				// also collected the materials of those rows into materialIdSet.
				if (PlatformUtils.isNullList(beforeStockList)) {
					log.info("getEditDataStock,stockIdStr = " + stockIdStr + ",beforeStockList is null,beforeBomentryId="+
							beforeBomentryId +"");
					continue;
				}

				// getAfterStockDataList
				List<Map<String, Object>> afterStockList = getStocDataByBomEntryId(stockDataList, afterBomentryId,
						stockIdStr, null);
				// Rows of this order already on the after entry; genStockEditDiffData uses them
				// first and disables what remains.
				log.info("getEditDataStock,stockIdStr = " + stockIdStr + ",afterStockList="
						+ (afterStockList == null ? "null" : afterStockList.toString()));
				// 如果materialIdSet为空，则取变更后分录的物料
				if (materialIdSet.isEmpty()) {
					// With no material from the before rows, the after entry's own material is
					// used; with neither, the order is skipped.
					Long materialId = getDynamicObjectId(bomEntryAfter, "entrymaterialid");
					if (!PlatformUtils.isNullLong(materialId)) {
						materialIdSet.add(materialId);
					}
				}
				if (materialIdSet.isEmpty()) {
					continue;
				}
				// Fresh batch id per order, shared by all its materials' rows.
				Long sameBatchId = ID.genLongId();
				List<Map<String, Object>> editList = null;
				// The first before row decides whether lower levels come from a configured BOM or
				// a production BOM.
				boolean isConfigBom = isConfigBom(beforeStockList.get(0));
				// Several materials on one entry, for example a feature entry resolved to two
				// materials, means each material's rows are handled apart.
				boolean isMulMaterial = materialIdSet.size() > 1;
				Set<Long> addNewMaterialIdSet = new HashSet<>(16);
				for (Long materialId : materialIdSet) {// 按物料处理
					// 找出原料件-单物料相关数据
					List<Map<String, Object>> newBeforeStockList = filterStockListByMaterial(beforeStockList, materialId,
							isMulMaterial);
					List<Map<String, Object>> newAfterStockList = filterStockListByMaterial(afterStockList, materialId,
							isMulMaterial);
					if (newBeforeStockList.isEmpty()) {
						continue;
					}

					// Parent stock entry ids of these rows; parent quantities are read only for
					// those parents.
					Set<Long> pstockEntryIdSet = getPStockEntryIdSet(newBeforeStockList);
					Map<String, Object> firstMap = newBeforeStockList.get(0);
					Long stockId = getLongValue(firstMap, "id");
					String orderType = getStringValue(firstMap, "ordertype");
					BigDecimal parentQtyFz = BigDecimal.ONE;
					BigDecimal parentQtyFm = BigDecimal.ONE;
					List<Map<String, Object>> beforeWsList = new ArrayList<>(16);
					List<Map<String, Object>> afterWsList = new ArrayList<>(16);
					// The result defaults to 1/1 when no parent row is found; see getparentQty for
					// how several parents combine.
					Map<String, BigDecimal> parentMap = getparentQty(materialMasterId, versionId, auxpropertyId,
							newBeforeStockList, firstMap, bomResultCacheMap, pmaterialCacheMap, pstockEntryIdSet);
					parentQtyFz = parentMap.get("qtynumerator");
					parentQtyFm = parentMap.get("qtydenominator");

					// Both lists are new and empty here, so isNullWs is true; genStockEditDiffData
					// later puts the default row into afterWsList.
					boolean isNullWs = PlatformUtils.isNullList(beforeWsList) && PlatformUtils.isNullList(afterWsList);
					// Unit quota change from before entry to after entry, later scaled by the
					// parent quantity for the levels below.
					BigDecimal totalDiffQty = getDiffQty(bomEntryBefore, bomEntryAfter, beforeWsList,
							afterWsList);
					boolean isWsDiff = chkWsHasDiff(beforeWsList, afterWsList);
					log.info("getEditDataStock,stockIdStr = " + stockIdStr + ",totalDiffQty=" + totalDiffQty.toString()
							+ ",isWsDiff=" + String.valueOf(isWsDiff));

					List<DynamicObject> bomEntryList = new ArrayList<>(16);
					// With expansion, the after entry is resolved for this order's first before
					// row, giving the materials it now stands for.
					if (needExpandBom) {
						Date expandBomDate = getExpandBomDate(ecoBomEntryAfter, newBeforeStockList.get(0));
						bomEntryList = getFeatureMaterialBomEntryList(featureBomEntryCacheMap, bomEntryAfter,
								newBeforeStockList.get(0), bomResultCacheMap, expandBomDate, childBom, charaRuleMap,
								bomEntryBefore, 0L);
					} else {
						bomEntryList.add(bomEntryAfter);
					}
					Set<Long> bomMaterialIdSet = getBomEntryFeatureMaterialSet(bomEntryList);
					// When the current stock material is no longer among them, the parent
					// numerator is set to 0, so the target becomes 0 and the whole quota is taken
					// away.
					boolean isDisable = !bomMaterialIdSet.contains(materialId);
					if(isDisable) {
						parentQtyFz = BigDecimal.ZERO;
					}

					editList = genStockEditDiffData(bomEntryBefore, bomEntryAfter, beforeWsList, afterWsList,
							newBeforeStockList, newAfterStockList, parentQtyFz, parentQtyFm, ecoBomEntry,
							ecoBomEntryAfter, changeBill, childBom, orderType, xstockMap, sameBatchId, materialId,isDisable);

					if (!editList.isEmpty()) {
						gridList.addAll(editList);
					}
					// Lower levels are touched only when rows were produced for this level.
					if (isNullWs && !PlatformUtils.isNullList(editList) && !PlatformUtils.isNullList(newBeforeStockList)) {
						// 往下递归处理涉及到下层BOM展开的数据
						for (int i = 0; i < newBeforeStockList.size(); i++) {
							Map<String, Object> stockDataMap = newBeforeStockList.get(i);
							// True when the stock row is already jump-level or the after entry is;
							// then lower levels are expanded and missing children added.
							boolean isConverToXN = isConvertXN(stockDataMap, ecoBomEntry, ecoBomEntryAfter);
							if (isConverToXN) {
								Date expandBomDate = getExpandBomDate(ecoBomEntryAfter, stockDataMap);
								// Expansion below the after entry for this order; children already
								// stored are skipped through existsSet.
								List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom, stockDataMap, expandBomDate,
										bomResultCacheMap, bomEntryAfter, materialId, false);
								if (!PlatformUtils.isNullList(bbdList)) {
									List<Map<String, Object>> addStockDataList = new ArrayList<>(bbdList.size());
									addBomNextResultToStock(stockDataMap, bbdList, addStockDataList, stockDataMap,
											sameBatchId, existsSet);
									if (!addStockDataList.isEmpty()) {
										resetRemark(addStockDataList,convertXNRemark);
										gridList.addAll(convertAddData(addStockDataList, ecoBomEntryAfter, changeBill));
									}
								}
							} else if(isConverToUnXN || isDisable || totalDiffQty.compareTo(BigDecimal.ZERO) != 0) {
								// Otherwise lower levels change only for a switch to non-jump, a
								// disabled material or a non-zero quantity change.
								stockId = getLongValue(stockDataMap, "id");
								log.info("getEditDataStock,isjumplevel ,begin update nextdata,stockId = " + stockId
										+ ",stockDataMap=" + stockDataMap.toString());
								if (isShowDetialLog()) {
									LogUtils.genLogs53(logs, stockDataMap);
								}
								// Parent change passed down = totalDiffQty * parentQtyFz /
								// parentQtyFm; a change of -0.5 under a parent of 2/1 gives -1.
								updateStockNextData(sameBatchId, totalDiffQty.multiply(parentQtyFz)
										.divide(parentQtyFm,new MathContext(12)), stockId,
										orderType, stockDataMap, gridList, 1,ecoBomEntry,ecoBomEntryAfter,changeBill,isConverToUnXN,isDisable);
							}
						}
					}

					// Materials the after entry resolves to that this order did not have are
					// queued for addition below.
					if (!bomMaterialIdSet.isEmpty()) {
						for (Long bomMaterialId : bomMaterialIdSet) {
							if (materialIdSet.contains(bomMaterialId)) {
								continue;
							}
							addNewMaterialIdSet.add(bomMaterialId);
						}
					}
				}
				//处理新增特征条件物料
				if (!addNewMaterialIdSet.isEmpty()) {
					// Material numbers for the remarks, keyed by id.
					Map<Object, DynamicObject> addMaterial = BusinessDataServiceHelper.loadFromCache("bd_material",
							"number", new QFilter[] { new QFilter("id", "in", addNewMaterialIdSet) });
					for (Long material : addNewMaterialIdSet) {
						String addFeatureMaterialRemark = String.format(
								ResManager.loadKDString("新增特征物料[%1$s]后进行下层展开时增加.", "GetEcoEffectOrderBusiness_22",
										"mmc-pdm-business", new Object[0]),
								addMaterial.get(material).getString("number"));
						// Adds each new feature material by running the add handler again with
						// that material forced, using this order's before rows as references and
						// the shared batch id.
						List<Map<String, Object>> addStockDataList = getAddDataStock(beforeStockList, mftBomEntryMap,
								ecoBomEntryAfter, changeBill, mftBomMap, xstockMap, bomResultCacheMap, sameBatchId, wsMap,
								dataCacheMap, charaRuleMap, pmaterialCacheMap, material);
						if (!addStockDataList.isEmpty()) {
							resetRemark(addStockDataList,addFeatureMaterialRemark);
							gridList.addAll(addStockDataList);
						}
					}
				}
			}
		}
		
		if (isShowDetialLog()) {
			LogUtils.genLogs52(logs, gridList);
		}
		return gridList;
	}

	/*
	 * 组装新增相关数据
	 */
	private List<Map<String, Object>> putAddStockDataMap(Map<String, Object> refStockDataMap,
			DynamicObject bomentry, List<Map<String, Object>> wsList, DynamicObject changeBill,
			DynamicObject ecoBomEntry, DynamicObject bom, BigDecimal parentQtyFz, BigDecimal parentQtyFm,
			List<Map<String, Object>> addStockDataList, Long sameBatchId, Set<String> existsSet, Long pStockEntryId) {

		// Ensures at least one workstation row, so this method returns at most one new row per
		// workstation row.
		genNullWsList(wsList, bomentry);// 生成空的工作台

		// 当前单据的分录新增数据
		List<Map<String, Object>> currentAddStockDataList = new ArrayList<>(16);

		Long childMaterialId = getDynamicObjectId(bomentry, "entrymaterialid");

		for (int i = 0; i < wsList.size(); i++) {
			Map<String, Object> dataMap = copyMap(refStockDataMap);
			Map<String, Object> wsMap = wsList.get(i);
			Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
			Long bomWorkStation = getLongValue(wsMap, "fworkstation");

			String orderType = getStringValue(dataMap, "ordertype");
			Long stockId = getLongValue(refStockDataMap, "id");

			String existsKeySting = genExistsStockDataKeyString(orderType, stockId, bomentry.getLong("entryid"),
					childMaterialId);
			// The parent stock entry is part of the key, so the same component can be added once
			// under each parent row.
			existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));
			if (existsSet.contains(existsKeySting)) {
				log.info("getAddDataStock,putAddStockDataMap,existsSet.contains(existsKeySting),existsKeySting="
						+ existsKeySting);
				continue;
			}

			BigDecimal workEntryQtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz");
			BigDecimal orderQty = getBigDecimalValue(dataMap, "qty");

			// Numerator = workstation numerator * parent numerator / parent denominator;
			// denominator = entry denominator; standard quantity = order qty * fz / fm. For
			// example 2 * 3 / 2 = 3 over 1, and an order quantity of 10 gives 30.
			BigDecimal fz = workEntryQtyFz.multiply(parentQtyFz).divide(parentQtyFm, new MathContext(12));
			BigDecimal fm = bomentry.getBigDecimal("entryqtydenominator");

			BigDecimal standqty = orderQty.multiply(fz).divide(fm, new MathContext(12));

			dataMap.put("oprworkcenter", bomWorkCenter);
			dataMap.put("workstation", bomWorkStation);

			// Copies the entry's material, units and flags onto the row; demand and unissued
			// quantity equal the standard quantity.
			setAddStockMapValue(dataMap, bomentry, fz, fm, standqty, bomentry.getString("entryqtytype"), bomWorkCenter,
					bomWorkStation, sameBatchId);

			String remark = ResManager.loadKDString("新增组件数据", "GetEcoEffectOrderBusiness_03", "mmc-pdm-formplugin");
			dataMap.put("remark", remark);
			// 0 marks a row added at this level; pstockentryid below links it into the order's
			// structure.
			dataMap.put("parentstockentryid", 0L);// 父分录调整处理

			// A new id per row lets lower-level rows from addBomNextResultToStock point at it.
			dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));// 生成一个新的分录ID

			dataMap.put("pstockentryid", pStockEntryId);// 父子分录ID关联

			addStockDataList.add(dataMap);
			currentAddStockDataList.add(dataMap);// 当前单据分录的增量数据

			log.info("getAddDataStock,workEntryQtyFz=" + (workEntryQtyFz == null ? "null" : workEntryQtyFz.toString())
					+ ",fz=" + (fz == null ? "null" : fz.toString()) + ",fm=" + (fm == null ? "null" : fm.toString())
					+ ",bomWorkStation=" + (bomWorkStation == null ? "null" : bomWorkStation.toString()));
		}

		return currentAddStockDataList;
	}

	/*
	 * 判断库存分录是否不参与失效处理
	 * 
	 * @return 0=参与失效处理 1=该组件需求数量已领完 2=定额分子是0或负数 3=存在对应的被挖分配数据
	 */
	private int chkIsDisabled(Map<String, Object> stockDataMap, Map<String, String> xstockMap) {

		// Return codes are checked in order and the first match wins; for example demand 10 with
		// 10 issued returns 1 even when the numerator is 0.
		BigDecimal demandQty = getBigDecimalValue(stockDataMap, "demandqty");
		BigDecimal actIssueQty = getBigDecimalValue(stockDataMap, "actissueqty");
		// 需求数量是否已领完

		if (demandQty.compareTo(actIssueQty) <= 0) {
			return 1;
		}

		BigDecimal fz = getBigDecimalValue(stockDataMap, "qtynumerator");
		if (fz.compareTo(BigDecimal.ZERO) <= 0) {
			return 2;
		}

		String stockEntryId = String.valueOf(getLongValue(stockDataMap, "stockentry"));
		String orderType = getStringValue(stockDataMap, "ordertype");
		String materialId = String.valueOf(getLongValue(stockDataMap, "materielmasterid"));
		// Same B-type key as queryXStockNoAuditData builds: stock entry, order type, empty BOM
		// entry and material.
		String xStockString = genXStockKeyString("B", stockEntryId, orderType, "", materialId);

		if (xstockMap.containsKey(xStockString)) {
			return 3;
		}

		return 0;

	}

	/*
	 * 生成原始数据KEY
	 */
	private Set<String> genExistsStockDataSet(List<Map<String, Object>> stockDataList) {
		// Key per row: order type, stock id, BOM entry, material master and parent stock entry;
		// the add paths build the same key to find existing components.
		int size = stockDataList.size();
		Set<String> existsSet = new HashSet<>(size);

		for (int i = 0; i < size; i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);

			String orderType = getStringValue(stockDataMap, "ordertype");
			Long stockId = getLongValue(stockDataMap, "id");
			Long bomentryId = getLongValue(stockDataMap, "bomentryid");
			Long materialId = getLongValue(stockDataMap, "materielmasterid");
			Long pstockEntryId = getLongValue(stockDataMap, "pstockentryid");

			String keyString = genExistsStockDataKeyString(orderType, stockId, bomentryId, materialId);
			existsSet.add(getUnionString(keyString, nullValue(pstockEntryId)));
		}

		return existsSet;
	}

	/**
	 * 处理失效数据
	 * 
	 * @param stockDataList     库存数据
	 * @param bomEntry      失效版本信息
	 * @param ecoBomEntry       单据分录
	 * @param changeBill        单据头
	 */
	private List<Map<String, Object>> getDisableDataStock(List<Map<String, Object>> stockDataList,
			DynamicObject bomEntry, DynamicObject ecoBomEntry, DynamicObject changeBill,
			Map<String, String> xstockMap, Long parentSameBatchId) {

		// Only rows on the change entry's own BOM entry are disabled; other rows in the list are
		// ignored here.
		Long bomentryId = ecoBomEntry.getLong("bomentry");

		List<Map<String, Object>> disableDataStockList = new ArrayList<>(16);
		// Type B marks a decrease; the rows end with zero quota and demand (set below).
		String changeType = "B";
		//单据内相同返回保持分批版本一致
		Map<String,Long> bomentrySameBatchIdMap=new HashMap<>(16);

		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);

			Long stockBomentryId = getLongValue(stockDataMap, "bomentryid");
			if (!stockBomentryId.equals(bomentryId)) {
				continue;
			}

			// Rows already fully issued, with a non-positive quota, or with an open change bill
			// are left as they are.
			int isDisabledValue = chkIsDisabled(stockDataMap, xstockMap);

			if (isShowDetialLog()) {
				LogUtils.genLogs31(logs, stockDataMap, bomEntry, ecoBomEntry, isDisabledValue, xstockMap);
			}

			if (isDisabledValue != 0) {
				log.info("getDisableDataStock,chkIsDisabled = true bomentryId=" + bomentryId.toString());

				continue;
			}

			// 判断是否在有效期内，是的话不处理
			Date expandBomDate = getExpandBomDate(ecoBomEntry, stockDataMap);
			// A row whose expand date still lies in the entry's validity window keeps the
			// component and is not disabled.
			if (isValidDate(expandBomDate, bomEntry)) {
				if (isShowDetialLog()) {
					LogUtils.genLogs36(logs, stockDataMap, bomEntry, ecoBomEntry, expandBomDate);
				}
				continue;
			}

			Long stockId = getLongValue(stockDataMap, "id");
			
			//单据+子项的键
			String keys=PlatformUtils.getUnionString(stockId, bomentryId);
			
			// With a caller's batch id every row gets it; without one, the row keeps a batch id it
			// already carries or gets a new one. The first id used for an order and BOM entry is
			// then reused for its later rows, so two rows of order 10 on entry 7 share one batch.
			Long sameBatchId=parentSameBatchId;
			if(!parentSameBatchId.equals(0L)) {
				initStockDataSameBatchId(stockDataMap, parentSameBatchId);sameBatchId=parentSameBatchId;
				
			}else {
				sameBatchId=initStockDataSameBatchId(stockDataMap, null);//非透传情况需要重新生成批次号
			}
			//判断相同单据+子项是否需要调整分批
			Long existingSameBatchId=bomentrySameBatchIdMap.get(keys);
			if(PlatformUtils.isNullLong(existingSameBatchId)) {
				//相同层级之间保持一致
				bomentrySameBatchIdMap.put(keys, sameBatchId);
			}else {
				//非相同层级所以需要使用上层的批次号
				sameBatchId=existingSameBatchId;
			}
			stockDataMap.put("samebatchid",sameBatchId);// 相同批号。
			
			// The input map itself is changed and collected; the remark and parent entry below are
			// written onto it.
			disableDataStockList.add(stockDataMap);// 损益数据
			
			
			String remark = ResManager.loadKDString("失效组件数据", "GetEcoEffectOrderBusiness_05",
					"mmc-pdm-formplugin");
			stockDataMap.put("remark", remark);
			stockDataMap.put("parentstockentryid", 0L);// 父分录调整处理

			stockDataMap.put("samebatchid",sameBatchId);// 相同批号。
			
			// 下阶组件处理
			if (getBooleanValue(stockDataMap, "isjumplevel")) {
				log.info("getDisableDataStock,isjumplevel = true bomentryId=" + bomentryId.toString());

				// Descendants of a jump-level row are read from the database and disabled with the
				// same batch id; their parent entry points at this top row.
				stockId = getLongValue(stockDataMap, "id");
				String orderType = getStringValue(stockDataMap, "ordertype");
				Long topStockEntryId = getLongValue(stockDataMap, "stockentry");

				if (isShowDetialLog()) {
					LogUtils.genLogs32(logs, stockDataMap);
				}
				// 递归查找下阶
				findNextStockData(stockDataList, stockId, orderType, topStockEntryId, disableDataStockList, 0,
						sameBatchId,topStockEntryId);
			}
		}

		// 生成损益单数据
		List<Map<String, Object>> gridList = new ArrayList<>(disableDataStockList.size());

		// The disabled row's quota is passed as the change; the overrides after genGrideDataMap
		// set the final values.
		for (int i = 0; i < disableDataStockList.size(); i++) {
			Map<String, Object> stockDataMap = disableDataStockList.get(i);
			Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill, null, null, null,
					changeType, getBigDecimalValue(stockDataMap, "qtynumerator"),
					getBigDecimalValue(stockDataMap, "qtydenominator"),
					getBigDecimalValue(stockDataMap, "standqty"));

			// These overrides replace what reCalNewStockQty produced, since the change passed here
			// is the stock quota itself, not a signed difference. A disabled row must end with zero
			// quota and zero demand.
			gridMap.put("qtynumerator", BigDecimal.ZERO);
			gridMap.put("qtydenominator", BigDecimal.ONE);
			gridMap.put("demandqty", BigDecimal.ZERO);

			gridList.add(gridMap);
		}

		if (isShowDetialLog()) {
			LogUtils.genLogs35(logs, gridList);
		}

		// 最终子项用料
		return gridList;

	}

	/**
	 * Builds one output row from a stock row and the change context. Stock values fill most
	 * fields. A given bomEntry (edit paths) supplies the after-change BOM values instead, and a
	 * given ecoBomEntryAfter supplies the act time, quota and material of the after side.
	 * reCalNewStockQty then sets the new quota and demand from the change quota.
	 */
	private Map<String, Object> genGrideDataMap(Map<String, Object> stockDataMap, DynamicObject ecoBomEntry,
			DynamicObject ecoBomEntryAfter, DynamicObject ecoBill, DynamicObject bomEntry, DynamicObject bom,
			Map<String, Object> workStationEntryMap, String changeType, BigDecimal changeQtyFz,
			BigDecimal changeQtyFm, BigDecimal changeStandQty) {
		Map<String, Object> gridMap = new HashMap<>(128);
		gridMap.put("org", stockDataMap.get("org"));// 库存组织
		gridMap.put("ecochangebillno", ecoBill.get("billno"));// 调整单号
		gridMap.put("orderbillno", stockDataMap.get("orderno"));// 订单号
		// After-mode C is reported as B.
		gridMap.put("entrymode",
				"C".equals(ecoBomEntry.getString("entrymode")) ? "B" : ecoBomEntry.getString("entrymode"));// 变更分录模式
		gridMap.put("changetype", changeType);// 变更类型
		gridMap.put("changeqtynumerator", changeQtyFz);// 定额分子
		gridMap.put("changeqtydenominator", changeQtyFm);// 定额分母
		gridMap.put("changestandqty", changeStandQty);// 标准用料
		gridMap.put("material", stockDataMap.get("materialid"));// 物料
		gridMap.put("materialmasterid", stockDataMap.get("materielmasterid"));// 物料主ID
		gridMap.put("unit", stockDataMap.get("materialunitid"));// 单位
		gridMap.put("qtynumerator", stockDataMap.get("qtynumerator"));// 定额分子
		gridMap.put("qtydenominator", stockDataMap.get("qtydenominator"));// 定额分母
		gridMap.put("productmaterialmft", stockDataMap.get("productid"));// 产品
		gridMap.put("productunit", stockDataMap.get("unitid"));// 产品单位
		gridMap.put("orderqty", stockDataMap.get("qty"));// 订单数量

		gridMap.put("fixscrap", stockDataMap.get("fixscrap"));// 固定损耗
		gridMap.put("scraprate", stockDataMap.get("scraprate"));// 损耗率
		gridMap.put("demandqty", stockDataMap.get("demandqty"));// 需求数量
		// A new component (C) has nothing issued or outstanding yet.
		gridMap.put("unissueqty", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("unissueqty"));// 欠料数量
		gridMap.put("actissueqty", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("actissueqty"));// 已领数量

		gridMap.put("childbomid", bomEntry == null ? stockDataMap.get("childbomid") : bomEntry.get("bomid"));// 子项参考bom

		gridMap.put("demanddate", stockDataMap.get("demanddate"));// 需求日期
		gridMap.put("acttime", ecoBomEntryAfter == null ? ecoBomEntry.get("acttime") : ecoBomEntryAfter.get("acttime"));// 生效时间

		gridMap.put("workcenter", stockDataMap.get("oprworkcenter"));// 工作中心
		gridMap.put("bomworkcenter", getBomWorkCenterId(bomEntry, workStationEntryMap, stockDataMap));// 替代后工作中心

		gridMap.put("workstation", stockDataMap.get("workstation"));// 工作台
		gridMap.put("bomworkstation", getBomWorkStationId(bomEntry, workStationEntryMap, stockDataMap));// 替代后工作台

		gridMap.put("parentmaterial", getParenaMaterialMftId(stockDataMap, bom));// 父物料

		gridMap.put("isjumplevel", bomEntry == null ? stockDataMap.get("isjumplevel") : bomEntry.get("entryisjumplevel"));// 下阶组件
		gridMap.put("stockno", stockDataMap.get("billno"));// 库存单
		gridMap.put("configuredcode", (stockDataMap.get("entryconfiguredcode")));// 配置项

		gridMap.put("mftbom", bom == null ? stockDataMap.get("childbomid") : bom.getLong("id"));// 工程固定BOM
		gridMap.put("productbom", (stockDataMap.get("bomid")));// 产品固定BOM

		gridMap.put("productconfiguredcode", (stockDataMap.get("configuredcode")));// 配置项
		gridMap.put("productworkcenter", (stockDataMap.get("workcenter")));// 产品工作中心

		gridMap.put("transactiontype", (stockDataMap.get("transactiontypeid")));// 装配业务类型
		gridMap.put("ordertype", (stockDataMap.get("ordertype")));// 单据类型

		gridMap.put("stockseq", (stockDataMap.get("seq")));// 序号
		gridMap.put("entryqtytype", bomEntry == null ? stockDataMap.get("qtytype") : bomEntry.get("entryqtytype"));// 用量类型

		gridMap.put("entryqtynumerator", ecoBomEntry.get("entryqtynumerator"));// 定额分子
		gridMap.put("entryqtynumerator2",
				ecoBomEntryAfter == null ? ecoBomEntry.get("entryqtynumerator")
						: ecoBomEntryAfter.get("entryqtynumerator"));// 替代后定额分子

		gridMap.put("entryqtydenominator", ecoBomEntry.get("entryqtydenominator"));// 定额分母
		gridMap.put("entryqtydenominator2",
				ecoBomEntryAfter == null ? ecoBomEntry.get("entryqtydenominator")
						: ecoBomEntryAfter.get("entryqtydenominator"));// 替代后定额分母

		gridMap.put("stockid", stockDataMap.get("id"));// 库存单ID
		gridMap.put("stockentryid", stockDataMap.get("stockentry"));// 库存单分录ID

		gridMap.put("orderid", stockDataMap.get("orderid"));// 订单ID
		gridMap.put("orderentryid", stockDataMap.get("orderentryid"));// 订单分录ID

		// With a BOM entry given this is its id; getRemarkFromGridMap compares it with
		// oldbomentryid to note an entry change.
		gridMap.put("bomentryid", bomEntry == null ? stockDataMap.get("bomentryid") : bomEntry.getLong("id"));// BOM分录ID

		gridMap.put("oldbomentryid", stockDataMap.get("bomentryid"));// 原始BOM分录ID

		gridMap.put("ecoid", ecoBill.getLong("id"));// 变更单ID
		// The pentry of the bill whose ecobomid matches the change entry, 0 when none does.
		gridMap.put("ecopentyrid", getEcoPEntryId(ecoBill, ecoBomEntry.getLong("ecobomid")));// 变更单子项分录ID

		gridMap.put("ecobomentryid", ecoBomEntry.get("id"));// ECOBOM分录ID
		gridMap.put("afterecobomentryid", ecoBomEntryAfter == null ? 0L : ecoBomEntryAfter.get("id"));// 替代后ECOBOM分录ID

		gridMap.put("xstockbillno", getXStockBillNo(stockDataMap));///// 被挖分配数据

		gridMap.put("samebatchid", stockDataMap.get("samebatchid"));// 相同批号。

		gridMap.put("remark", getStringValue(stockDataMap, "remark"));// 备注

		gridMap.put("parentstockentryid", getLongValue(stockDataMap, "parentstockentryid"));// 父分录ID
		gridMap.put("pstockentryid", getLongValue(stockDataMap, "pstockentryid"));// 上阶分录ID（用于关联关系）

		// Runs after every field it compares is set.
		gridMap.put("remark", getRemarkFromGridMap(gridMap));// 处理各种备注对象

		gridMap.put("changematerial", getChangeMaterial(ecoBomEntry, ecoBomEntryAfter));// 变更组件

		// A C row has no original stock row, so the original material and quota fields are zero.
		gridMap.put("stockmaterial", "C".equals(changeType) ? 0L : stockDataMap.get("materialid"));// 原始分录物料
		gridMap.put("stockmaterialunit", "C".equals(changeType) ? 0L : stockDataMap.get("materialunitid"));// 原始分录物料单位
		gridMap.put("stockqtynumerator", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("qtynumerator"));// 原始分录物料定额分子
		gridMap.put("stockqtydenominator", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("qtydenominator"));// 原始分录物料定额分母
		gridMap.put("entrygroupno", ecoBomEntry.get("entrygroupno"));// 变更分录组号
		gridMap.put("entryrefno", ecoBomEntry.get("entryrefno"));// 分录参照号

		gridMap.put("bomchildversion", bomEntry == null ? getLongValue(stockDataMap, "bomchildversion")
				: getDynamicObjectId(bomEntry, "entryversion"));// 替代后版本
		gridMap.put("auxproperties", bomEntry == null ? getLongValue(stockDataMap, "auxproperties")
				: getDynamicObjectId(bomEntry, "auxpropertyid"));// 替代后辅助属性

		gridMap.put("afterreplaceplan", bomEntry == null ? getLongValue(stockDataMap, "replaceplan")
				: getDynamicObjectId(bomEntry, "entryreplaceplan"));// 替代后替代组

		gridMap.put("afterreppriority", bomEntry == null ? getIntValue(stockDataMap, "priority") : bomEntry.getInt("reppriority"));// 替代后优先级
		
		gridMap.put("afterisreplaceplanmm", bomEntry == null ? getBooleanValue(stockDataMap, "ismainreplace") : bomEntry.getBoolean("entryisreplaceplanmm"));// 替代主选
		gridMap.put("entrytype", ecoBomEntry.getString("entrytype"));// 变更分录类型

		// 定额分子重新计算下
		reCalNewStockQty(gridMap);

		// Runs after the quota recalculation; getChangeEntry reads the feature type when the entry
		// type is B, otherwise the material.
		gridMap.put("changeentrynumber", getChangeEntry(ecoBomEntry, ecoBomEntryAfter, "number"));
		gridMap.put("changeentryname", getChangeEntry(ecoBomEntry, ecoBomEntryAfter, "name"));

		gridMap.put("featuretype",
				bomEntry == null ? getDynamicObjectId(ecoBomEntry, "featuretype") : getDynamicObjectId(bomEntry, "featuretype"));// 替代后特征类别值

		return gridMap;
	}

	/**
	 * New quota by change type: C takes the change quota, D keeps the stored quota, and other
	 * types add the change as described below. A negative result is clamped to 0, and demand is
	 * order quantity * numerator / denominator. For example, a B change of -3/1 on 2/1 gives -1,
	 * clamped to 0 with demand 0.
	 */
	private void reCalNewStockQty(Map<String, Object> gridMap) {
		BigDecimal stockEntryfz = PlatformUtils.getBigDecimalValue(gridMap, "qtynumerator");
		BigDecimal stockEntryfm = PlatformUtils.getBigDecimalValue(gridMap, "qtydenominator");
		BigDecimal changefz = PlatformUtils.getBigDecimalValue(gridMap, "changeqtynumerator");
		BigDecimal changefm = PlatformUtils.getBigDecimalValue(gridMap, "changeqtydenominator");
		BigDecimal orderQty = PlatformUtils.getBigDecimalValue(gridMap, "orderqty");

		// A zero or negative change denominator is treated as 1.
		if (changefm.compareTo(BigDecimal.ZERO) <= 0) {
			changefm = BigDecimal.ONE;
		}

		BigDecimal newfz = BigDecimal.ZERO;
		BigDecimal newfm = BigDecimal.ONE;

		String changeType = PlatformUtils.getStringValue(gridMap, "changetype");
		if ("C".equals(changeType)) {
			newfz = changefz;
			newfm = changefm;
		} else if ("D".equals(changeType)) {
			// 新增为原始定额
			newfz = stockEntryfz;
			newfm = stockEntryfm;
		} else {
			// For types other than C and D, the signed change quota (a decrease B comes negative)
			// is added to the original quota while the original denominator is kept, so the
			// change is scaled by that denominator. For example, with type A, 4/2 + 1/1 gives 6/2.
			newfz = stockEntryfz.add(changefz.multiply(stockEntryfm).divide(changefm, new MathContext(12)));
			newfm = stockEntryfm;
		}

		if (newfz.compareTo(BigDecimal.ZERO) < 0) {// 不允许小于0
			newfz = BigDecimal.ZERO;
		}

		gridMap.put("qtynumerator", newfz);
		gridMap.put("qtydenominator", newfm);
		// Example: order quantity 100 with a quota of 6/2 gives demand 300.
		gridMap.put("demandqty", orderQty.multiply(newfz).divide(newfm, new MathContext(12)));// 需求数量

	}

	/**
	 * The after entry's material when there is one, else the entry's own.
	 */
	private Object getChangeMaterial(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {
		return ecoBomEntryAfter == null ? getDynamicObjectId(ecoBomEntry, "entrymaterial")
				: getDynamicObjectId(ecoBomEntryAfter, "entrymaterial");
	}

	private Object getChangeEntry(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter, String fieldNumber) {

		DynamicObject material = ecoBomEntryAfter == null ? ecoBomEntry.getDynamicObject("entrymaterial")
				: ecoBomEntryAfter.getDynamicObject("entrymaterial");
		DynamicObject featureType = ecoBomEntryAfter == null ? ecoBomEntry.getDynamicObject("featuretype")
				: ecoBomEntryAfter.getDynamicObject("featuretype");

		// 分录类型为B时取特征类别，否则取物料
		return "B".equals(ecoBomEntry.getString("entrytype")) ? featureType.getString(fieldNumber)
				: material.getString(fieldNumber);
	}

    /**
     * For A, B and D rows, appends one localized note when the row's workstation differs from
     * bomworkstation and another when bomentryid differs from oldbomentryid, each after a comma
     * when a remark is already present.
     */
    private String getRemarkFromGridMap(Map<String, Object> gridMap) {
        if (gridMap == null) {
            return "";
        }
        String remark = getStringValue(gridMap, "remark");
        // 判断是否有工位和分录ID变化
        String changeType = getStringValue(gridMap, "changetype");
        if (changeType.equals("A") || changeType.equals("B") || changeType.equals("D")) {
            Long workStationId1 = getLongValue(gridMap, "workstation");
            Long workStationId2 = getLongValue(gridMap, "bomworkstation");

            Long bomentryId1 = getLongValue(gridMap, "bomentryid");
            Long bomentryId2 = getLongValue(gridMap, "oldbomentryid");
            if (!workStationId1.equals(workStationId2)) {
                String remark1 = ResManager.loadKDString("工位进行了调整",
                    "GetEcoEffectOrderBusiness_09", "mmc-pdm-business");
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

    /**
     * Takes the row's operation work center; the BOM entry and workstation map are not read.
     */
    private Long getBomWorkCenterId(DynamicObject bomentry, Map<String, Object> workStationEntryMap,
            Map<String, Object> stockDataMap) {
        // 直接取清单数据中的值
        return getLongValue(stockDataMap, "oprworkcenter");
    }

    /**
     * Takes the row's workstation; the BOM entry and workstation map are not read.
     */
    private Long getBomWorkStationId(DynamicObject bomentry, Map<String, Object> workStationEntryMap,
            Map<String, Object> stockDataMap) {
        // 直接取清单数据中的值
        return getLongValue(stockDataMap, "workstation");
    }

    /**
     * Without a BOM this is the row's stored parent material. With one, it is the BOM's material
     * production record, or the one found by org and material master, which throws when none
     * exists.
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
     * When isNullLong holds for the given id, the row's existing batch id is kept if that one is
     * usable, else a new id is drawn; any other id is written as given. The id written is
     * returned.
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
     * Collects descendants of a jump-level stock entry, depth first, from the database. Rows
     * refused by chkIsDisabled are skipped together with their whole subtree. Each kept row gets
     * the remark, the top entry as parent and the batch id, and is appended to
     * returnDataStockList.
     */
    private void findNextStockData(List<Map<String, Object>> stockDataList, Long stockId, String orderType,
            Long pStockEntryId, List<Map<String, Object>> returnDataStockList, int loopcount, Long sameBatchId,
            Long topStockEntryId) {
        // loopcount grows by one per nested call and siblings receive the same value, so it
        // measures depth; past 2000 the method throws with the bill number.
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

        if (PlatformUtils.isNullList(nextStockDataList)) {
            return;
        }

        // Open change bill keys are built per level from the rows just read.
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
            // Every descendant points at the top disabled row, not at its direct parent.
            stockDataMap.put("parentstockentryid", topStockEntryId);
            stockDataMap.put("samebatchid", sameBatchId);
            returnDataStockList.add(stockDataMap);
            if (getBooleanValue(stockDataMap, "isjumplevel")) {
                Long currentStockEntryId = getLongValue(stockDataMap, "stockentry");
                // 记录查询到的下级组件的日志
                if (isShowDetialLog()) {
                    LogUtils.genLogs32(logs, stockDataMap);
                }
                findNextStockData(stockDataList, stockId, orderType, currentStockEntryId, returnDataStockList, loopcount,
                    sameBatchId, topStockEntryId);
            }
        }
    }

    /**
     * Bill number of the first row with this stock id and order type, "" when none; used only in
     * messages.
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
        Set<Long> entryIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            BomBaseData bbd = bbdList.get(i);
            Long bomEntryId = bbd.getBomEntryId();
            entryIdSet.add(bomEntryId);
        }
        return entryIdSet;
    }

    /**
     * Rows added below a row that already has a parent link inherit that link; otherwise they
     * point at the row itself.
     */
    private Long getParentStockEntryId(Map<String, Object> parentMap) {
        // 父项分录ID为空时,取父项数据自身的分录ID
        Long parentStockEntryId = getLongValue(parentMap, "parentstockentryid");
        if (PlatformUtils.isNullLong(parentStockEntryId)) {
            parentStockEntryId = getLongValue(parentMap, "stockentry");
        }
        return parentStockEntryId;
    }

    /**
     * Fills an empty material master from the expansion result so later field reads find a
     * material.
     */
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
        // Adds the lower levels returned by a BOM expansion below a parent row, without saving
        // them. For each result whose BOM entry can be loaded and whose key is not in existsSet, a
        // new row copied from refStockMap gets the result's quota scaled by the parent's quota, a
        // new stock entry id, and a parent link found through pmStockEntryIdMap.
        int size = bbdList.size();
        BigDecimal parentQtyFz = getBigDecimalValue(parentMap, "qtynumerator");
        BigDecimal parentQtyFm = getBigDecimalValue(parentMap, "qtydenominator");

        // The BOM entries named in the results are loaded in one query.
        Set<Long> bomEntryIdSet = getBomEntryIdSetFrombbdList(bbdList);
        Map<Long, DynamicObject> bomEntryMap = getMftBomEntryData(bomEntryIdSet);

        Long stockId = getLongValue(refStockMap, "id");
        String orderType = getStringValue(refStockMap, "ordertype");
        Long parentStockEntryId = getParentStockEntryId(parentMap);
        // 父项数量
        BigDecimal orderQty = getBigDecimalValue(parentMap, "qty");
        // Parent entry id used in the exists key for every result and as the start of the link
        // map.
        Long pStockEntryId = getLongValue(parentMap, "stockentry");
        // 父项物料ID与分录ID的对应关系
        Long materialMftId = getLongValue(parentMap, "materialid");
        // Maps each production material to the stock entry of its row. It starts with the parent,
        // and each new row is added once built, so a result whose parent material was built
        // earlier links to that row. Example: parent M1 at entry 100; child C1 gets link 100 and
        // entry 101; a grandchild under C1 gets link 101. A result whose parent material has no
        // row yet gets a null link.
        Map<Long, Long> pmStockEntryIdMap = new HashMap<>(16);
        pmStockEntryIdMap.put(materialMftId, pStockEntryId);
        int i = 0;
        for (; i < size; i++) {
            BomBaseData bbd = bbdList.get(i);
            Long bomEntryId = bbd.getBomEntryId();
            DynamicObject bomentry = bomEntryMap.get(bomEntryId);
            // Results whose BOM entry cannot be loaded are skipped.
            if (bomentry == null) {
                continue;
            }
            Long materialMasterId = bbd.getMaterilID();
            initBomEntryMaterial(bomentry, materialMasterId);
            Map<String, Object> dataMap = copyMap(refStockMap);
            // 工作中心
            Long bomWorkCenter = bbd.getWorkCenterId();
            // 工位
            Long bomWorkStation = bbd.getWorkStationId();

            String existsKeySting =
                genExistsStockDataKeyString(orderType, stockId, bomEntryId, materialMasterId);
            existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));
            if (existsSet.contains(existsKeySting)) {
                // 清单中已存在该组件,不需要重复添加
                log.info("getAddDataStock,addBomNextResultToStock,existsSet existsKeySting=" + existsKeySting);
                if (isShowDetialLog()) {
                    LogUtils.genLogs8(logs, dataMap, bomentry, bomWorkCenter, bomWorkStation);
                }
                continue;
            }
            // Numerator = result numerator * parent numerator / parent denominator; 2 under a 3/1
            // parent gives 6, and with denominator 1 and a parent quantity of 10 the standard
            // quantity is 60.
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

            dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));
            dataMap.put("pstockentryid", pmStockEntryIdMap.get(parentMaterialMftId));
            // Later results whose parent is this row's material now link to this row.
            pmStockEntryIdMap.put(getLongValue(dataMap, "materialid"), getLongValue(dataMap, "stockentry"));

            addStockDataList.add(dataMap);
            log.info("getAddDataStock,addBomNextResultToStock,i=" + i + ",dataMap=" + dataMap.toString());
        }
    }

    /**
     * A material is configurable when configproperties is "2" or "3"; one loaded without that
     * property is reloaded from the cache first.
     */
    private boolean isConfigureMaterial(DynamicObject material) {
        if (material == null) {
            return false;
        }
        if (!material.containsProperty("configproperties")) {
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
        }
        String configproperties =
            material.getString("configproperties") == null ? "" : material.getString("configproperties");
        return "2".equals(configproperties) || "3".equals(configproperties);
    }

    /**
     * A configurable material takes the order's configured code; any other takes the entry's own.
     */
    private Long getConfigureCode(Map<String, Object> dataMap, DynamicObject bomentry) {
        DynamicObject materialMaster = bomentry.getDynamicObject("entrymaterialid");
        if (isConfigureMaterial(materialMaster)) {
            return getLongValue(dataMap, "configuredcode");
        }
        return getDynamicObjectId(bomentry, "entryconfiguredcode");
    }

    /**
     * Writes the BOM entry's component data onto a stock map for a new row. Demand and unissued
     * quantity equal the standard quantity, nothing is issued, and the sequence is 0.
     * getMateriaMftByMasterId throws when the material has no production record in the row's org.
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
            // When isNullLong holds for the work center or station, the value copied from the
            // reference row stays.
            dataMap.put("oprworkcenter", bomWorkCenter);
        }
        // 工位
        if (!PlatformUtils.isNullLong(bomWorkStation)) {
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
     * Stock rows whose component references one of the given BOM entries, from both entities,
     * combined with production rows first; the union dataset is closed after conversion.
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
     * Works in two steps per entity. transIdQFilter returns the largest stock entry id per order
     * and child BOM under the full filter, then those entries are loaded in batches of up to 50000
     * ids. The result holds one row per order and child BOM, outsourcing rows first.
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
                    // The id list came from the filtered query, so the entry ids alone select the
                    // rows here.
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
        // Adds the constant order type A; every later step tells the two entities apart by this
        // column.
        pomMftstockDataSet = pomMftstockDataSet.addField("'A'", "ordertype");
        long costTime = System.currentTimeMillis() - startTime;
        log.info("getPomMftStockDataSet,cost:" + costTime + "ms,qFilter=" + qFilter.toString());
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
        // Outsourcing rows carry order type B.
        omMftstockDataSet = omMftstockDataSet.addField("'B'", "ordertype");
        long costTime = System.currentTimeMillis() - startTime;
        log.info("getOmMftStockDataSet,cost:" + costTime + "ms,qFilter=" + qFilter.toString());
        return omMftstockDataSet;
    }

	/**
	 * 根据父物料组装关系id获取当前层包含的物料清单
	 *
	 * @param stockId
	 * @param orderType 生产订单A，否则委外订单
	 * @param pStockEntryId
	 * @return
	 */
	private List<Map<String, Object>> getMftStockDataByParent(Long stockId, String orderType,
			Long parentMaterialMftId, Long pStockEntryId) {
		// Stock rows of one order, narrowed by parent material and parent stock entry when those
		// are set.
		QFilter qFilter = new QFilter("id", "=", stockId);
		if (!PlatformUtils.isNullLong(parentMaterialMftId)) {
			qFilter.and(new QFilter("stockentry.parentmaterial", "=", parentMaterialMftId));
		}
		if (!PlatformUtils.isNullLong(pStockEntryId)) {
			qFilter.and(new QFilter("stockentry.pstockentryid", "=", pStockEntryId));
		}
		return getMftStockData(qFilter, orderType);
	}

	/**
	 * 根据条件和单据类型获取物料清单
	 *
	 * @param qFilter
	 * @param orderType
	 * @return
	 */
	private List<Map<String, Object>> getMftStockData(QFilter qFilter, String orderType) {
		DataSet ds = null;
		// A selects production order stock, anything else outsourcing stock; the dataset is closed
		// after conversion.
		if ("A".equals(orderType)) {
			ds = getPomMftStockDataSet(qFilter);
		} else {
			ds = getOmMftStockDataSet(qFilter);
		}
		List<Map<String, Object>> stockDataList = MMCUtils.parseToList(ds);
		ds.close();
		return stockDataList;
	}

	/**
	 * Select list shared by both stock entities. Each field gets the alias that the map-based code
	 * reads; for example processroute is read as routingid and bomreversion as bomchildversion.
	 */
	public static String getStockSelectProperties(String entityNumber) {
		StringBuilder sb = new StringBuilder();
		sb.append("id").append("  ").append("id");
		sb.append(",org").append("  ").append("org");
		sb.append(",billno").append("  ").append("billno");
		sb.append(",productid").append("  ").append("productid");
		sb.append(",productmasterid").append("  ").append("productmasterid");
		sb.append(",configuredcode").append("  ").append("configuredcode");
		sb.append(",unitid").append("  ").append("unitid");
		sb.append(",qty").append("  ").append("qty");
		sb.append(",transactiontypeid").append("  ").append("transactiontypeid");
		sb.append(",bomid").append("  ").append("bomid");
		sb.append(",processroute").append("  ").append("routingid");
		sb.append(",orderno").append("  ").append("orderno");
		sb.append(",orderid").append("  ").append("orderid");
		sb.append(",orderentryid").append("  ").append("orderentryid");
		sb.append(",orderentryid.planstatus").append("  ").append("planstatus");
		sb.append(",orderentryid.pickstatus").append("  ").append("pickstatus");
		sb.append(",orderentryid.bizstatus").append("  ").append("bizstatus");
		sb.append(",orderentryid.workcenter").append("  ").append("workcenter");
		sb.append(",orderentryid.expendbomtime").append("  ").append("expendbomtime");

		sb.append(",stockentry").append("  ").append("stockentry");
		sb.append(",stockentry.entryconfiguredcode").append("  ").append("entryconfiguredcode");
		sb.append(",stockentry.materialid").append("  ").append("materialid");
		sb.append(",stockentry.materielmasterid").append("  ").append("materielmasterid");
		sb.append(",stockentry.qtynumerator").append("  ").append("qtynumerator");
		sb.append(",stockentry.qtydenominator").append("  ").append("qtydenominator");
		sb.append(",stockentry.materialunitid").append("  ").append("materialunitid");
		sb.append(",stockentry.qtytype").append("  ").append("qtytype");
		sb.append(",stockentry.standqty").append("  ").append("standqty");
		sb.append(",stockentry.demandqty").append("  ").append("demandqty");
		sb.append(",stockentry.actissueqty").append("  ").append("actissueqty");
		sb.append(",stockentry.unissueqty").append("  ").append("unissueqty");
		sb.append(",stockentry.childbomid").append("  ").append("childbomid");
		sb.append(",stockentry.demanddate").append("  ").append("demanddate");
		sb.append(",stockentry.parentmaterial").append("  ").append("parentmaterial");
		sb.append(",stockentry.bomentryid").append("  ").append("bomentryid");
		sb.append(",stockentry.isjumplevel").append("  ").append("isjumplevel");

		sb.append(",stockentry.oprworkcenter").append("  ").append("oprworkcenter");
		sb.append(",stockentry.workstation").append("  ").append("workstation");
		sb.append(",stockentry.seq").append("  ").append("seq");
		sb.append(",stockentry.bomreversion").append("  ").append("bomchildversion");
		sb.append(",stockentry.childauxpropertyid").append("  ").append("auxproperties");
		sb.append(",stockentry.fixscrap").append("  ").append("fixscrap");
		sb.append(",stockentry.scraprate").append("  ").append("scraprate");
		sb.append(",stockentry.pstockentryid").append("  ").append("pstockentryid");
		sb.append(",stockentry.replaceplan").append("  ").append("replaceplan");
		sb.append(",stockentry.priority").append("  ").append("priority");
		sb.append(",stockentry.ismainreplace").append("  ").append("ismainreplace");
		return sb.toString();
	}

	/**
	 * Query name per method, prefixed with this class name.
	 */
	@Override
	public String getAlgoxKeyString(String paramString) {
		return GetEcoEffectOrderBusiness.class.getName() + "_" + paramString;
	}

	/**
	 * 工程变更单表头字段
	 * 
	 * @return
	 */
	private String getECOBillSelectFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("id  ");
		sb.append(",org  ");
		sb.append(",billno  ");
		sb.append(",pentry.ecobomid  ");
		sb.append(",pentry.id ");
		return sb.toString();
	}

	/**
	 * 根据ecoBillIdSet获取工程变更单数据
	 * 
	 * @param ecoBillIdSet
	 * @return
	 */
	private Map<Long, DynamicObject> getEcoChangeBillData(Set<Long> ecoBillIdSet) {
		// Each pentry of a bill maps its ecobomid to the bill, so change entries are matched to
		// their bill by ecobomid.
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(ecoBillIdSet.size());
		QFilter filter = new QFilter("id", "in", ecoBillIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_bom_eco", getECOBillSelectFields(), qFilters);
		for (DynamicObject dy : coll) {
			DynamicObjectCollection pcoll = dy.getDynamicObjectCollection("pentry");
			for (int i = 0; i < pcoll.size(); i++) {
				dataMap.put(getEcoBomId(pcoll.get(i)), dy);
			}
		}
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getEcoChangeBillData,cost:" + costTime + "ms,ecoBillIdSet.size=" + ecoBillIdSet.size());
		return dataMap;
	}

	private Long getEcoBomId(DynamicObject pentry) {
		return pentry.getLong("ecobomid");
	}

	private Long getEcoPEntryId(DynamicObject changeBill, Long ecoBomId) {
		DynamicObjectCollection pcoll = changeBill.getDynamicObjectCollection("pentry");
		for (int i = 0; i < pcoll.size(); i++) {
			DynamicObject entry = pcoll.get(i);
			if (ecoBomId.equals(getEcoBomId(entry))) {
				return entry.getLong("id");
			}
		}
		// 0 when no pentry carries the ecobomid.
		return 0L;
	}

	private String getEcoBomEntryDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",entrymode ");
		sb.append(",entrytype ");
		sb.append(",entrymaterial ");
		sb.append(",featuretype ");
		sb.append(",entryunit ");

		sb.append(",tranqty ");
		sb.append(",transtartdate ");
		sb.append(",acttime ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");

		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entryconfiguredcode ");

		sb.append(",entryqtytype ");
		sb.append(",entryauxproperty ");
		sb.append(",bomentry ");
		sb.append(",entrybomentryid ");

		sb.append(",ecobomid ");
		sb.append(",entryisjumplevel ");
		sb.append(",entrygroupno ");
		sb.append(",entryrefno ");
		sb.append(",continuouspoint ");

		sb.append(",iscanestimate ");
		sb.append(",entryisreplace ");
		sb.append(",entryreplaceplan ");
		sb.append(",entryisreplaceplanmm ");
		sb.append(",reppriority ");

		sb.append(",entryseq ");
		return sb.toString();
	}

	/**
	 * 根据物料清单行ID获取明细行数据
	 * 
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	private Map<Long, DynamicObject> getEcoBomEntryData(Set<Long> ecoBomEntryIdSet, final Set<Long> bomentryIdSet,
			final Set<Long> childMaterialIdSet, List<Long> sortEntryIdList) {
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(16);

		QFilter filter = new QFilter("id", "in", ecoBomEntryIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		String selectProperties = getEcoBomEntryDataSelectProperties();
		// Sorted by ecobomid then entryseq; this order becomes sortEntryIdList.
		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProperties, qFilters,
				"ecobomid,entryseq");
		for (DynamicObject dy : coll) {

			sortEntryIdList.add(dy.getLong("id"));
			dataMap.put(dy.getLong("id"), dy);
			// Either output set may be null, in which case it is not filled.
			if (bomentryIdSet != null) {
				Long bomentryId = dy.getLong("bomentry");
				if (!PlatformUtils.isNullLong(bomentryId)) {
					bomentryIdSet.add(bomentryId);
				}
			}

			if (childMaterialIdSet != null) {
				Long materialId = getDynamicObjectId(dy, "entrymaterial");
				if (!PlatformUtils.isNullLong(materialId)) {
					childMaterialIdSet.add(materialId);
				}
			}
		}
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getEcoBomEntryData,cost:" + costTime + "ms,ecoBomEntryIdSet.size=" + ecoBomEntryIdSet.size());
		return dataMap;
	}

	/**
	 * Returns null for a null or empty map; a null acttime on the first entry leaves the minimum
	 * unset, so the next entry seeds it, and a null acttime on a later entry is skipped.
	 */
	private Date getMinActtime(Map<Long, DynamicObject> dyMap) {
		if (dyMap == null) {
			return null;
		}
		Date minDate = null;
		for (final Map.Entry<Long, DynamicObject> entrys : dyMap.entrySet()) {
			Date actTime = entrys.getValue().getDate("acttime");
			if (minDate == null) {
				minDate = actTime;
				continue;
			}
			if (actTime != null && actTime.before(minDate)) {
				minDate = actTime;
			}
		}
		return minDate;
	}

	private String getMftBomEntrySelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("entryid ");
		sb.append(",entryseq ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",entrymaterialattr ");
		sb.append(",entrymaterial ");
		sb.append(",entryunit ");
		sb.append(",entryqtytype ");
		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		sb.append(",entryisjumplevel ");
		sb.append(",bomid ");
		sb.append(",entryconfiguredcode ");
		sb.append(",entrymaterialid ");
		sb.append(",entryversion ");
		sb.append(",auxpropertyid ");
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entrytype ");
		sb.append(",entryisreplace ");
		sb.append(",entryreplaceplan ");
		sb.append(",entryisreplaceplanmm ");
		sb.append(",reppriority ");
		sb.append(",featuretype ");
		return sb.toString();
	}

	/**
	 * 根据生产BOM单据行id获取生产BOM单据行明细数据
	 * 
	 * @param mftBomEntryIdSet
	 * @return
	 */
	private Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
		// An empty id set returns an empty map without a query.
		if (mftBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(mftBomEntryIdSet.size());

		QFilter filter = new QFilter("entryid", "in", mftBomEntryIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		String selectProperties = getMftBomEntrySelectProperties();
		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_mftbomentry", selectProperties, qFilters);
		for (DynamicObject dy : coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getMftBomEntryData,cost:" + costTime + "ms,mftBomEntryIdSet.size=" + mftBomEntryIdSet.size());
		return dataMap;
	}

	/**
	 * Primary key of a reference field, 0 when the field does not hold a DynamicObject (null
	 * included).
	 */
	private Long getDynamicObjectId(DynamicObject dy, String field) {
		if (dy.get(field) instanceof DynamicObject && dy.get(field) != null) {
			return (Long) dy.getDynamicObject(field).getPkValue();
		} else {
			return 0l;
		}
	}

	/**
	 * 获取物料主数据对应物料生产信息
	 * 
	 * @param org
	 * @param materialMasterId
	 * @return
	 */
	private Long getMateriaMftId(Long org, Long materialMasterId) {
		DynamicObject mft = getMateriaMftDynamicObject(org, materialMasterId);
		return mft.getLong("id");
	}

	/**
	 * Production record of the material in the org, from cache; when it is missing, throws with
	 * the material and org numbers.
	 */
	private DynamicObject getMateriaMftDynamicObject(Long org, Long materialMasterId) {
		Set<Long> masterIdSet = new HashSet<Long>(16);
		masterIdSet.add(materialMasterId);
		Map<Object, DynamicObject> mft = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet, org);
		if (mft != null && mft.get(materialMasterId) != null) {
			return mft.get(materialMasterId);
		}
		DynamicObject materialDy = getMaterialDy(materialMasterId);
		DynamicObject orgDy = getOrgDy(org);

		throw new KDBizException(new ErrorCode("valideMaterialMftInfo", String.format(ResManager.loadKDString(
				"物料[%1$s]在生产组织[%2$s]下不存在物料生产信息，请先维护好基础数据.", "GetEcoEffectOrderBusiness_13", "mmc-pdm-business",
				new Object[0]), materialDy.getString("number"), orgDy.getString("number"))));
	}

	/**
	 * 获取物料生产ID，如果为空，根据主物料ID获取物料生产ID
	 * 
	 * @param bomentry
	 * @return
	 */
	private Long getMateriaMftByMasterId(Long org, DynamicObject bomentry) {
		// The entry's production material when set, else the one found from its material master.
		Long mftId = getDynamicObjectId(bomentry, "entrymaterial");
		if (PlatformUtils.isNullLong(mftId)) {
			Long masterId = getDynamicObjectId(bomentry, "entrymaterialid");
			return getMateriaMftId(org, masterId);
		}
		return mftId;
	}

	private DynamicObject getMaterialDy(Long materialid) {
		return MaterialQueryHelper.getDataCacheByID(materialid);
	}

	private DynamicObject getOrgDy(Long org) {
		return OrgQueryHelper.getDataCacheByID(org);
	}

	/**
	 * 根据生产BOM ID获取生产BOM数据
	 * 
	 * @param mftBomIdSet
	 * @return
	 */
	private Map<Object, DynamicObject> getMftBomData(Set<Long> mftBomIdSet) {
		// An empty set gives an empty map; otherwise BOMs keyed by id come from the cache.
		if (mftBomIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();
		QFilter filter = new QFilter("id", "in", mftBomIdSet);
		QFilter[] qFilters = new QFilter[] { filter };
		String selectProperties = "id,material,materialid,createorg,number,version,auxproperty,replaceno";

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectProperties,
				qFilters);
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getMftBomEntryData,cost:" + costTime + "ms,mftBomEntryIdSet.size=" + mftBomIdSet.size());
		return map;
	}

	/**
	 * 根据生产bom单据行ID获取生产BOM单据ID
	 * 
	 * @param bomentry
	 * @return
	 */
	private Long getMftBomIdByBomEntry(DynamicObject bomentry) {
		// Finds a BOM whose material is this entry's material and whose org, type, status and
		// enabled flag match those of the entry's own BOM. With several matches the last row read
		// wins; with none the result is 0.
		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append(" select h.fid fid ");
		sb.append(" from t_pdm_mftbom h ");
		sb.append(" inner join t_pdm_mftbomentry d on h.fmatid = d.fentrymatid ");
		sb.append(" inner join t_pdm_mftbom h1 on h1.fid  =d.fid and h1.forgid  = h.forgid  ");
		sb.append(" and h1.ftypeid  = h.ftypeid  ");
		sb.append(" and h1.fstatus  = h.fstatus  ");
		sb.append(" and h1.fenable  = h.fenable ");
		sb.append(" where d.fentryid = ").append(bomentry.getPkValue());
		Long bomId = 0l;
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getMftBomIdByBomEntry"), scmDBRoute, sb.toString())) {
			for (Row row : ds) {
				bomId = row.getLong("fid");
			}
		}
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getMftBomIdByBomEntry,cost:" + costTime + "ms,bomId=" + bomId);
		return bomId;
	}

	private Long getLongValue(Map<String, Object> data, String field) {
		return PlatformUtils.getLongValue(data, field);
	}

	private int getIntValue(Map<String, Object> data, String field) {
		return PlatformUtils.getIntValue(data, field);
	}

	private BigDecimal getBigDecimalValue(Map<String, Object> data, String field) {
		return PlatformUtils.getBigDecimalValue(data, field);
	}

	private Date getDateValue(Map<String, Object> data, String field) {
		return PlatformUtils.getDateValue(data, field);
	}

	private String getStringValue(Map<String, Object> data, String field) {
		return PlatformUtils.getStringValue(data, field);
	}

	private boolean getBooleanValue(Map<String, Object> data, String field) {
		return PlatformUtils.getBooleanValue(data, field);
	}

	/**
	 * 是否新增模式
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isAddMode(DynamicObject ecoBomEntry) {
		// genDiffStockData dispatches on these codes: A goes to the add handler, E to disable, B
		// to edit with its C partner, and C alone is skipped.
		return "A".equals(ecoBomEntry.getString("entrymode"));
	}

	/**
	 * 是否变更前模式
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isBeforeModifyMode(DynamicObject ecoBomEntry) {
		return "B".equals(ecoBomEntry.getString("entrymode"));
	}

	/**
	 * 是否变更后模式
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isAfterModifyMode(DynamicObject ecoBomEntry) {
		return "C".equals(ecoBomEntry.getString("entrymode"));
	}

	/**
	 * 是否无效
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isDisableModifyMode(DynamicObject ecoBomEntry) {
		return "E".equals(ecoBomEntry.getString("entrymode"));
	}

	// -----------------------展开BOM------------------------------------------------------

	/**
	 * 按生产BOM展开
	 * 
	 * @param bomId
	 * @param qty
	 * @param expendbomtime
	 * @param type
	 * @param routeId
	 * @param bomResultCacheMap
	 * @return
	 */
	private List<BomBaseData> expandMfgBom(Long bomId, BigDecimal qty, Date expendbomtime, String type, Long routeId,
			Map<String, String> bomResultCacheMap) {

		// A new expander per call; the shared cache map carries results between calls.
		ExpandBomByMfgBom business = new ExpandBomByMfgBom();
		return business.expandBom(bomId, qty, expendbomtime, type, routeId, bomResultCacheMap);
	}

	/**
	 * 按配置号展开
	 * 
	 * @param configCodeJs
	 * @param materialMasterId
	 * @param searchTime
	 * @param qty
	 * @param bomResultCacheMap
	 * @param pMaterialMasterId
	 * @param productOrgId
	 * @param includeParent
	 * @return
	 */
	private List<BomBaseData> expandConfigBom(JSONObject configCodeJs, Long materialMasterId, Date searchTime,
			BigDecimal qty, Map<String, String> bomResultCacheMap, Long pMaterialMasterId, Long productOrgId,
			boolean includeParent) {

		ExpandBomByConfigBom business = new ExpandBomByConfigBom();
		return business.expandBom(configCodeJs, materialMasterId, searchTime, qty, bomResultCacheMap, pMaterialMasterId,
				productOrgId, includeParent);
	}

	/**
	 * 根据变更前行获取同一BOM行、同一工程变更BOM的变更后EcoBomEntry行
	 * 
	 * @param ecobomEntryMap
	 * @param ecoBomEntryBefore
	 * @return
	 */
	private DynamicObject getEcoBomEntryAfter(Map<Long, DynamicObject> ecobomEntryMap,
			DynamicObject ecoBomEntryBefore) {
		// The after entry is the first C-mode entry in the map's iteration order with the same
		// entrybomentryid and ecobomid; null when none.
		Long bomentryId = ecoBomEntryBefore.getLong("entrybomentryid");
		Long ecoBomId = ecoBomEntryBefore.getLong("ecobomid");

		for (final Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
			DynamicObject ecoBomEntry = entrys.getValue();
			if (isAfterModifyMode(ecoBomEntry) && bomentryId.equals(ecoBomEntry.getLong("entrybomentryid"))
					&& ecoBomId.equals(ecoBomEntry.getLong("ecobomid"))) {
				return ecoBomEntry;
			}
		}
		return null;
	}

	private String genStockIdKey(final Long stockId, String orderType) {
		return getUnionString(stockId, orderType);
	}

	/**
	 * 获取库存信息中对应结构的上阶物料、数量、单据信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getparentQtyData(Long materialMatserId, Long bomVersionId, Long auxPropertyId,
			List<Map<String, Object>> stockDataList, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Map<String, List<Map<String, Object>>> cacheMap,
			Set<Long> pStockEntryIdSet) {
		// 获取引用的订单物料，如果是该订单的物料，则直接返回数量1
		Long orderMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		// Parent quantity rows for a material, read from one order's stock entries. The result is
		// cached, empty lists included, under a key that holds every input that shapes the query.
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(16);
		// When the order's product is the material, it is the top level and the parent quantity is
		// 1/1.
		if (orderMaterialMasterId.equals(materialMatserId)) {
			log.info("getAddDataStock-getparentQtyData,orderMaterialMasterId.equals(materialMatserId)");
			Map<String, Object> resultMap = new HashMap<String, Object>(16);
			resultMap.put("qtynumerator", BigDecimal.ONE);
			resultMap.put("qtydenominator", BigDecimal.ONE);
			resultMap.put("stockentry", 0L);
			resultList.add(resultMap);
			return resultList;
		}
		Long stockId = getLongValue(refStockDataMap, "id");
		String orderType = getStringValue(refStockDataMap, "ordertype");
		// The key holds stock id, order type, material, BOM version, auxiliary property and the
		// parent entry filter, so a call with another pStockEntryIdSet does not get this list.
		String keyString = "parentQtyCache_" + stockId + "_" + orderType + "_" + materialMatserId + "_" + bomVersionId
				+ "_" + auxPropertyId + "_" + (PlatformUtils.isNullSet(pStockEntryIdSet) ? "" : getKeyString(pStockEntryIdSet));
		if (cacheMap.containsKey(keyString)) {
			return cacheMap.get(keyString);
		}
		/*
		 * 查询库存数据，计算上阶物料与引用单据上阶物料关系
		 */
		String stockEntryTable = "t_pom_manustockentry";
		// Outsourcing orders use another entry table.
		if ("B".equals(orderType)) {
			stockEntryTable = "t_om_mftstockentry";
		}
		List<Object> paramList = new ArrayList<>(16);
		StringBuilder sb = new StringBuilder();
		sb.append(" select");
		sb.append(" fdetailid ").append(" as ").append("stockentry");
		sb.append(",fqtynumerator ").append(" as ").append("qtynumerator");
		sb.append(",fqtydenominator ").append(" as ").append("qtydenominator");
		sb.append(" from ").append(stockEntryTable).append(" b ");// 订单备料明细
		sb.append(" where fentryid = ? ");// 父单据主键
		sb.append(" and fmaterielmasterid = ? ");// 子数据对应物料
		sb.append(" and fbomreversion = ? ");// 上阶物料的BOM版本
		sb.append(" and fchildauxpropertyid = ? ");// 辅助属性
		// Parameters are added in the order of the placeholders above.
		paramList.add(stockId);
		paramList.add(materialMatserId);
		paramList.add(bomVersionId);
		paramList.add(auxPropertyId);
		// 构建库存明细条件
		if (!PlatformUtils.isNullSet(pStockEntryIdSet)) {
			// Example: parents {5, 9} add "( fdetailid = ? or fdetailid = ? )", with the two ids
			// appended as parameters.
			sb.append(" and ( ");
			int size = pStockEntryIdSet.size();
			int loop = 0;
			for (Long pstockEntryId : pStockEntryIdSet) {
				loop++;
				sb.append(" fdetailid = ? ");
				if (loop < size) {
					sb.append(" or ");
				}
				paramList.add(pstockEntryId);
			}
			sb.append(" ) ");
		}
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getparentQtyData"), scmDBRoute, sb.toString(),
				paramList.toArray());) {
			for (Row row : ds) {
				BigDecimal fz = row.getBigDecimal("qtynumerator");
				BigDecimal fm = row.getBigDecimal("qtydenominator");
				Long stockEntryId = row.getLong("stockentry");
				Map<String, Object> resultMap = new HashMap<String, Object>(16);
				resultMap.put("qtynumerator", fz);
				resultMap.put("qtydenominator", fm);
				resultMap.put("stockentry", stockEntryId);
				resultList.add(resultMap);
				log.info("getAddDataStock-getparentQtyData-LOOP,fz="
						+ (fz == null ? "null" : fz.toString()) + ",fm="
						+ (fm == null ? "null" : fm.toString()) + ",stockentryid="
						+ stockEntryId.toString());
			}
		}
		cacheMap.put(keyString, resultList);
		return resultList;
	}

	/**
	 * 计算并获取库存信息中对应结构的上阶物料、数量、单据信息
	 * 
	 * @return
	 */
	private Map<String, BigDecimal> getparentQty(Long materialMatserId, Long bomVersionId, Long auxPropertyId,
			List<Map<String, Object>> stockDataList, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Map<String, List<Map<String, Object>>> cacheMap,
			Set<Long> pStockEntryIdSet) {
		/*
		 * 汇总上阶用量：分母一致时累加分子，分母不一致时取用量合计、分母为1
		 */
		List<Map<String, Object>> parentMaterialList = getparentQtyData(materialMatserId, bomVersionId, auxPropertyId,
				stockDataList, refStockDataMap,
				bomResultCacheMap, cacheMap, pStockEntryIdSet);
		// Combines parent rows into one quota. With equal denominators the numerators are summed:
		// 1/2 and 3/2 give 4/2. With different denominators the unit quotas are summed over 1: 1/2
		// and 1/3 give 0.833333333333/1. Rows with a zero or negative numerator are left out.
		Map<String, BigDecimal> parentMap = new HashMap<String, BigDecimal>(16);
		// 没有上阶用量数据时默认为1/1
		parentMap.put("qtynumerator", BigDecimal.ONE);// 分子
		parentMap.put("qtydenominator", BigDecimal.ONE);// 分母
		if (PlatformUtils.isNullList(parentMaterialList)) {
			return parentMap;
		}
		BigDecimal qty = BigDecimal.ZERO;
		BigDecimal qtyFz = BigDecimal.ZERO;
		BigDecimal qtyFm = BigDecimal.ZERO;
		boolean isSameFM = true;
		for (Map<String, Object> parentMaterialMap : parentMaterialList) {
			BigDecimal parentFz = getBigDecimalValue(parentMaterialMap, "qtynumerator");
			BigDecimal parentFm = getBigDecimalValue(parentMaterialMap, "qtydenominator");
			// 分子小于等于0则丢弃
			if (parentFz.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// The first kept row sets the denominator that later rows are compared with.
			if (qtyFm.compareTo(BigDecimal.ZERO) == 0) {
				qtyFm = parentFm;
			} else if (qtyFm.compareTo(parentFm) != 0) {// 分母不同
				isSameFM = false;
			}
			qty = qty.add(parentFz.divide(parentFm, new MathContext(12)));// 用量合计
			qtyFz = qtyFz.add(parentFz);
		}
		if (!isSameFM) // 用量的分母如果不一致
		{
			qtyFm = BigDecimal.ONE;
			qtyFz = qty;
		}
		// A numerator that sums to zero is reported as 1, and with no kept row (every numerator
		// zero or negative) the denominator too, as the 1/1 default.
		parentMap.put("qtynumerator", qtyFz.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyFz);
		parentMap.put("qtydenominator", qtyFm.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyFm);
		return parentMap;
	}

	/**
	 * 获取变更范围内关联未作废补货单-变更策略变更
	 * 
	 * @return
	 */
	private Map<String, String> queryXStockNoAuditData(Set<String> stockEntryIdSet, String orderType,
			Map<String, String> xStockMap) {
		// Open change bills (status A or B) that change the given stock entries; each row adds the
		// key B, stock entry, order type, empty BOM entry, material to xStockMap with the bill
		// number. Empty input returns an empty map and leaves xStockMap as it is.
		if (stockEntryIdSet == null || stockEntryIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		String xStockHeadTable = "t_pom_xmftorderentry_s";
		String xStockEntryTable = "t_pom_xmanustockentry_b";
		String xStockEntryTable2 = "t_pom_xmanustockentry";
		// Outsourcing orders read their own tables.
		if ("B".equals(orderType)) {// 委外订单
			xStockHeadTable = "t_om_xmftorderentry_s";
			xStockEntryTable = "t_om_xmftstockentry_a";
			xStockEntryTable2 = "t_om_xmftstockentry";
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" s.fbillno ").append(" as ").append("fxbillno");
		sb.append(",b.fstockentryid ").append(" as ").append("fstockentryid");// 库存明细主键
		sb.append(",b2.fmaterielmasterid ").append(" as ").append("fmaterialid");
		sb.append(" from ").append(xStockEntryTable).append(" b ");// 变更单备料明细
		sb.append(" inner join ").append(xStockHeadTable).append(" s on b.fentryid = s.fentryid  ");
		sb.append(" inner join ").append(xStockEntryTable2).append(" b2 on b2.fdetailid =  b.fdetailid  ");
		sb.append(" where s.fbillstatus in('A','B') and ");
		sb.appendIn("b.fstockentryid", stockEntryIdSet.toArray());
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getXStockNoAuditData"), scmDBRoute, sb);) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockentryid = row.getString("fstockentryid");
				String fmaterialId = row.getString("fmaterialid");
				String keyString = genXStockKeyString("B", fstockentryid, orderType, "", fmaterialId);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

	/**
	 * 获取变更范围内关联未作废补货单-变更策略新增
	 * 
	 * @return
	 */
	private Map<String, String> queryXStockNoAuditAddData(Set<String> stockIdSet, String orderType,
			Map<String, String> xStockMap) {
		// Open change bills that add components (change type A) to the given orders; key A, stock
		// id, order type, BOM entry, material.
		if (stockIdSet == null || stockIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		if ("B".equals(orderType)) {// 委外订单
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");// 库存主键
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_xmftstockentry_a b ");// 变更单备料明细
			sb.append(" inner join t_om_xmftstockentry a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_om_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
			sb.append(" b.fentrychangetype = 'A' and ");
			sb.appendIn("b.fstockid", stockIdSet.toArray());
		} else {
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");// 库存主键
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",c.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_pom_xmanustockentry_b b ");// 变更单备料明细
			sb.append(" inner join t_pom_xmanustockentry_a a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_pom_xmanustockentry c on c.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_pom_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
			sb.append(" a.fentrychangetype = 'A' and ");
			sb.appendIn("b.fstockid", stockIdSet.toArray());
		}
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getXStockNoAuditAddData"), scmDBRoute, sb);) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockid = row.getString("fstockid");
				String fbomentryid = row.getString("fbomentryid");
				String fmaterialid = row.getString("fmaterialid");
				String keyString = genXStockKeyString("A", fstockid, orderType, fbomentryid, fmaterialid);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

	/**
	 * 查找库存新增
	 * 
	 * @return
	 */
	private void queryStockAddData(Set<Long> stockIdSet, String orderType, Set<String> existStockIdSet,
			Set<Long> bomentryIdSet) {
		// Adds stock id, BOM entry, order type and material keys for components already stored in
		// the given orders under the given BOM entries.
		if (stockIdSet == null || stockIdSet.isEmpty()) {
			return;
		}
		int stockSize = stockIdSet.size();
		int bomentrySize = bomentryIdSet.size();
		List<Long> paramList = new ArrayList<>(stockSize + bomentrySize + 1);
		// 查询订单备料中已存在的BOM分录
		StringBuilder sb = new StringBuilder();
		int seq = 0;
		sb.append(" select");
		sb.append(" a.fentryid ").append(" as ").append("fstockid");// 库存主键
		sb.append(" ,a.fbomentryid ").append(" as ").append("fbomentryid");
		// Production order material comes from a joined table; outsourcing has it on the same row.
		if ("A".equals(orderType))// 生产订单
		{
			sb.append(" ,b.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_pom_manustockentry_a a ");
			sb.append(" inner join t_pom_manustockentry b on a.fdetailid = b.fdetailid ");// 生产订单备料明细
		} else {
			sb.append(" ,a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_mftstockentry a ");// 委外订单备料明细
		}
		// One placeholder per id with commas between; the BOM entry list below is built the same
		// way.
		sb.append(" where a.fentryid in ( ");
		for (Long stockId : stockIdSet) {
			seq++;
			paramList.add(stockId);
			sb.append(" ? ");
			if (seq != stockSize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		// 变更父BOM范围内
		sb.append(" and a.fbomentryid in (  ");
		seq = 0;
		for (Long bomentryId : bomentryIdSet) {
			seq++;
			paramList.add(bomentryId);
			sb.append(" ? ");
			if (seq != bomentrySize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("queryStockAddData"), scmDBRoute, sb.toString(),
				paramList.toArray());) {
			for (Row row : ds) {
				Long fstockid = row.getLong("fstockid");
				Long fbomentryid = row.getLong("fbomentryid");
				Long fmaterialId = row.getLong("fmaterialid");
				existStockIdSet.add(fstockid + "_" + fbomentryid + "_" + orderType + "_" + fmaterialId);
			}
		}
		return;
	}

	/**
	 * 建立变更单数据唯一标识键
	 * 
	 * @param queryType
	 * @param stockId
	 * @param orderType
	 * @param bomentryId
	 * @param materialId
	 * @return
	 */
	private String genXStockKeyString(String queryType, String stockId, String orderType, String bomentryId,
			String materialId) {
		// Key shape shared by both open-bill queries and all their lookups; queryType A marks
		// additions, B changes to existing entries.
		return getUnionString(queryType, stockId, orderType, bomentryId, materialId);
	}

	/**
	 * 建立库存明细唯一标识键
	 * 
	 * @param orderType
	 * @param stockId
	 * @param bomentryId
	 * @param materialId
	 * @return
	 */
	private String genExistsStockDataKeyString(String orderType, Long stockId, Long bomentryId, Long materialId) {
		// Key shape shared by genExistsStockDataSet and the add paths; callers append the parent
		// stock entry.
		return getUnionString(orderType, nullValue(stockId), nullValue(bomentryId), nullValue(materialId));
	}

	/**
	 * 查找该库存,未作废的关联补货单或变更策略
	 * 
	 * @return
	 */
	private Map<String, String> getXStockDataMap(List<Map<String, Object>> stockDataList) {
		// Groups rows by order type, then runs the change query per group of stock entries and the
		// addition query per group of orders, collecting both key kinds in one map.
		long startTime = System.currentTimeMillis();
		// 按订单类型分组库存数据
		Map<String, Set<String>> stockIdMap = new HashMap<String, Set<String>>(16);
		Map<String, Set<String>> stockEntryIdMap = new HashMap<String, Set<String>>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = this.getLongValue(stockDataMap, "id");// 库存主键
			Long stockEntryId = this.getLongValue(stockDataMap, "stockentry");// 库存明细主键
			String orderType = getStringValue(stockDataMap, "ordertype");
			Set<String> stockIdSet = stockIdMap.get(orderType);
			if (stockIdSet == null) {
				stockIdSet = new HashSet<String>(stockDataList.size());
			}
			stockIdSet.add(String.valueOf(stockId));
			stockIdMap.put(orderType, stockIdSet);
			Set<String> stockEntryIdSet = stockEntryIdMap.get(orderType);
			if (stockEntryIdSet == null) {
				stockEntryIdSet = new HashSet<String>(stockDataList.size());
			}
			stockEntryIdSet.add(String.valueOf(stockEntryId));
			stockEntryIdMap.put(orderType, stockEntryIdSet);
		}
		Map<String, String> xMap = new HashMap<String, String>(128);
		for (Map.Entry<String, Set<String>> entrys : stockEntryIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<String> stockEntryIdSet = entrys.getValue();
			queryXStockNoAuditData(stockEntryIdSet, orderType, xMap);
		}
		for (Map.Entry<String, Set<String>> entrys : stockIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<String> stockIdSet = entrys.getValue();
			queryXStockNoAuditAddData(stockIdSet, orderType, xMap);
		}
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getXStockDataMap,cost:" + costTime + "ms,stockDataList.size=" + stockDataList.size());
		return xMap;
	}

	/**
	 * 查找库存中已存在指定BOM分录的数据
	 * 
	 * @return
	 */
	private Set<String> getExistsStockAddData(List<Map<String, Object>> stockDataList, Long bomentryId) {
		// Groups order ids by order type and asks for components stored under this one BOM entry.
		long startTime = System.currentTimeMillis();
		// 按订单类型分组库存数据
		Map<String, Set<Long>> stockIdMap = new HashMap<String, Set<Long>>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = this.getLongValue(stockDataMap, "id");// 库存主键
			String orderType = getStringValue(stockDataMap, "ordertype");
			Set<Long> stockIdSet = stockIdMap.get(orderType);
			if (stockIdSet == null) {
				stockIdSet = new HashSet<Long>(stockDataList.size());
			}
			stockIdSet.add(stockId);
			stockIdMap.put(orderType, stockIdSet);
		}
		Set<String> existStockIdSet = new HashSet<>(stockDataList.size());
		// 单一变更范围的bomentryid
		Set<Long> bomentryIdSet = new HashSet<>(16);
		bomentryIdSet.add(bomentryId);
		for (Map.Entry<String, Set<Long>> entrys : stockIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<Long> stockIdSet = entrys.getValue();
			queryStockAddData(stockIdSet, orderType, existStockIdSet, bomentryIdSet);
		}
		long costTime = System.currentTimeMillis() - startTime;
		log.info("getExistsStockAddData,cost:" + costTime + "ms,stockDataList.size=" + stockDataList.size());
		return existStockIdSet;
	}

	/**
	 * 获取所有库存主键-转换为带订单类型的标识
	 * 
	 * @return
	 */
	private Set<String> getStockIdSet(List<Map<String, Object>> stockDataList) {
		// One key per order and order type.
		Set<String> stockIdSet = new HashSet<>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = this.getLongValue(stockDataMap, "id");// 库存主键
			String orderType = this.getStringValue(stockDataMap, "ordertype");
			stockIdSet.add(genStockIdKey(stockId, orderType));
		}
		return stockIdSet;
	}

	/**
	 * 根据单据主键找到对应的库存明细
	 * 
	 * @param stockDataList
	 * @param bomentryId
	 * @param stockIdStr
	 * @param materialIdSet
	 * @return
	 */
	private List<Map<String, Object>> getStocDataByBomEntryId(List<Map<String, Object>> stockDataList, Long bomentryId,
			String stockIdStr, Set<Long> materialIdSet) {
		// Rows of one order on one BOM entry; the material of every match is recorded when a set
		// is given.
		List<Map<String, Object>> resultDataList = new ArrayList<>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			String orderType = getStringValue(stockDataMap, "ordertype");
			Long stockBomentryId = getLongValue(stockDataMap, "bomentryid");
			Long stockMaterialId = getLongValue(stockDataMap, "materielmasterid");
			if (stockIdStr.equals(genStockIdKey(stockId, orderType)) && stockBomentryId.equals(bomentryId)) {
				// 范围内物料
				if (materialIdSet != null) {
					materialIdSet.add(stockMaterialId);
				}
				resultDataList.add(stockDataMap);
			}
		}
		return resultDataList;
	}

	/**
	 * 判断物料是否为配置物料
	 * 
	 * @param productMaterial
	 * @return
	 */
	private boolean materialIsConfig(DynamicObject productMaterial) {
		// Only "2" counts here, while isConfigureMaterial also accepts "3".
		return "2".equals(productMaterial.get("configproperties"));
	}

	/**
	 * 判断BOM类型中是否有超级BOM类型
	 *
	 * @param bomTypeIDList：bomType
	 * @return
	 */
	private boolean containSuperBomType(List<Object> bomTypeIDList) {
		// purpose B marks the super BOM type.
		QFilter qfilter = new QFilter("id", "in", bomTypeIDList);
		qfilter.and(new QFilter("purpose", "=", "B"));

		Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("mpdm_bomtype", "id",
				new QFilter[] { qfilter });
		return bomMap != null && !bomMap.isEmpty();
	}

	// 交易类型的BOM类型中是否包含超级BOM类型
	private boolean transactionTypeChkSuperBom(DynamicObject transactionType) {
		// Collects the BOM type ids of the transaction type and checks whether any of them is a
		// super BOM type.
		if (transactionType != null) {
			DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				List<Object> pkValues = new ArrayList<>(bomtypes.size());
				for( DynamicObject dyn : bomtypes ) {
					pkValues.add(dyn.get("fbasedataid_id"));
				}
				if( containSuperBomType(pkValues) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 有配置码、物料为配置件且交易类型包含超级BOM类型时返回true
	 */
	private boolean isConfigBomInterface(Long transactionTypeId, Long materialId, Long configcodeId) {
		// 没有选择配置码
		if (PlatformUtils.isNullLong(configcodeId)) {
			return false;
		}

		// Reached only with a configured code; the product material must then have
		// configproperties "2" and the transaction type a super BOM type.
		DynamicObject material = getMaterialDy(materialId);
		if (!materialIsConfig(material)) {
			return false;
		}

		DynamicObject transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeId);
		if(transactionTypeChkSuperBom(transactionType)) {
			return true;
		}
		return false;
	}

	/**
	 * 统计不是修改后模式的分录数
	 */
	private int getAllBillCount(Map<Long, DynamicObject> ecobomEntryMap) {
		// Same count as the entries the per-entry loop can reach, used as the progress divisor.
		int count = 0;
		for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
			DynamicObject ecoBomEntry = entrys.getValue();
			if (isAfterModifyMode(ecoBomEntry)) {
				continue;
			}
			count += 1;
		}
		return count;
	}
	
	/**
	 * Maps an output row to another field layout; C rows become changeType A and all other types
	 * B. When isNullLong holds for both BOM workstation and work center, the product work center
	 * is used.
	 */
	public static Map<String, Object> convertMap(Map<String, Object> dataMap) {
		Map<String, Object> convertDataMap = new HashMap<>(128);
		convertDataMap.put("ordertype", dataMap.get("ordertype"));
		convertDataMap.put("stockid", PlatformUtils.getLongValue(dataMap, "stockid"));
		convertDataMap.put("stockentryid", PlatformUtils.getLongValue(dataMap, "stockentryid"));
		BigDecimal newfz = PlatformUtils.getBigDecimalValue(dataMap, "qtynumerator");
		BigDecimal newfm = PlatformUtils.getBigDecimalValue(dataMap, "qtydenominator");
		String changeType = PlatformUtils.getStringValue(dataMap, "changetype");
		convertDataMap.put("changeType", "B");// 更改前
		if ("C".equals(changeType)) {
			convertDataMap.put("changeType", "A");//更改后
		}
		convertDataMap.put("materialmftid", dataMap.get("material"));
		convertDataMap.put("materialid", dataMap.get("materialmasterid"));
		convertDataMap.put("ecobillno", dataMap.get("ecochangebillno"));
		convertDataMap.put("qtynumerator", newfz);
		convertDataMap.put("qtydenominator", newfm);
		convertDataMap.put("qtytype", dataMap.get("entryqtytype"));
		convertDataMap.put("scraprate", dataMap.get("scraprate"));
		convertDataMap.put("fixscrap", dataMap.get("fixscrap"));
		convertDataMap.put("isjumplevel", dataMap.get("isjumplevel"));
		convertDataMap.put("bomentryid", dataMap.get("bomentryid"));
		convertDataMap.put("parentmaterial", dataMap.get("parentmaterial"));
		
		convertDataMap.put("childbomid", dataMap.get("childbomid"));
		convertDataMap.put("entryconfiguredcode", dataMap.get("configuredcode"));//子项配置码
		Long workStationId = PlatformUtils.getLongValue(dataMap, "bomworkstation");//工位
		Long workCenterId =  PlatformUtils.getLongValue(dataMap, "bomworkcenter");//工作中心
		if(PlatformUtils.isNullLong(workStationId) && PlatformUtils.isNullLong(workCenterId) ) {
			workCenterId =  PlatformUtils.getLongValue(dataMap, "workcenter");// 看下部件是否有工作中心
		}
		
		convertDataMap.put("workcenterId", workCenterId);
		convertDataMap.put("workStationId", workStationId);
		
		convertDataMap.put("bomreversion", dataMap.get("bomchildversion"));
		convertDataMap.put("childauxpropertyid", dataMap.get("auxproperties"));// 子级辅助属性
		convertDataMap.put("pstockentryid", dataMap.get("pstockentryid"));

		convertDataMap.put("ecobomentryid", dataMap.get("ecobomentryid"));
		convertDataMap.put("samebatchid", dataMap.get("samebatchid"));

		return convertDataMap;
	}

	/**
	 * 根据差量计算的结果分批新增生效单，并进行提交、审核，返回合并后的结果
	 */
	public Map<String, Object> autoCreateStockChange(Set<Long> allChildBomIdSet,Set<Long> allEcoBillIdSet,
			Set<Long> allEcoBomEntryIdSet) {
		// Runs the difference calculation for the given sets and turns the rows into change bills
		// batch by batch. A failing batch deletes what it created and records the message, while
		// the other batches go on. allSize is set to the total row count at the end.
		Map<String, Object> allResultMap = new HashMap<>(16);
		List<Map<String, Object>> gridDataList = genDiffStockData(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, null);
		if (gridDataList == null || gridDataList.isEmpty()) {
			allResultMap.put("errormsg", "");// 无须处理
			return allResultMap;
		} 

		final int allSize = gridDataList.size();
		List<Map<String, Object>> listData = gridDataList;
		log.info("------GetEcoEffectOrderBusiness----autoCreateStockChange------listData.size = " + listData.size());
		// Rows of one order, change entry and batch stay in one sub-list.
		List<List<Map<String, Object>>> splitList = splitEffectOrderData(listData);
		for(int i = 0; i < splitList.size(); i++) {
			List<Map<String, Object>> subList = splitList.get(i);
			Map<String, Object> resultMap = new HashMap<>(16);
			AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
			List<Object> resultList = addBusiness.addData(subList);
			if(resultList != null && !resultList.isEmpty()) {
				try {
					resultMap = addBusiness.genNextBillData(resultList);
					submitAndAuditXStock(resultMap);
				}catch (Exception e) {
					log.error(e);
					// Undoes this batch's created data when bill generation or submit and audit
					// fails.
					addBusiness.deleteNextBillData(resultList);
					resultMap.put("errormsg", e.getMessage());
				}
			}
			mergeMap(allResultMap, resultMap);
		}
		// Replaces the allSize summed by mergeMap with the total row count.
		allResultMap.put("allSize", allSize);
		return allResultMap;
	}
	
	/**
	 * Puts a non-empty message in front of the stored one, separated by a space.
	 */
	private void mergeMsgString(String msg, Map<String, Object> resultMap) {
		if(StringUtils.isNotEmpty(msg)) {
			msg = msg + " " + (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
			resultMap.put("errormsg",msg);
		}
	}
	
	/**
	 * Returns either list when the other is empty; otherwise the second is appended to the first,
	 * which is changed and returned.
	 */
	private List<Object> mergeList(List<Object> aList, List<Object> bList){
		if(aList == null || aList.isEmpty()) {
			return bList;
		}
		if(bList == null || bList.isEmpty()) {
			return aList;
		}
		aList.addAll(bList);
		return aList;
	}
	
	/**
	 * Adds one batch's messages, id lists and allSize to the running result. Success counts the
	 * ids in all four lists and unsuccess is allSize minus success; for example 120 rows and 80
	 * ids leave 40.
	 */
	public void mergeMap(Map<String, Object> allResultMap,Map<String, Object> resultMap) {
		String errormsg = (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
		mergeMsgString(errormsg,allResultMap);
		
		List<Object> xstockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> xstockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");
		
		List<Object> stockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_pom");
		List<Object> stockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_om");
		
		int allSize2 = (resultMap.get("allSize") == null ? 0 : Integer.parseInt(resultMap.get("allSize").toString()) );
		
		List<Object> xstockids_pom = PlatformUtils.getPkIdsFromMap(allResultMap, "xstockids_pom");
		List<Object> xstockids_om = PlatformUtils.getPkIdsFromMap(allResultMap, "xstockids_om");
		
		List<Object> stockids_pom = PlatformUtils.getPkIdsFromMap(allResultMap, "stockids_pom");
		List<Object> stockids_om = PlatformUtils.getPkIdsFromMap(allResultMap, "stockids_om");
		
		int allSize = (allResultMap.get("allSize") == null ? 0 : Integer.parseInt(allResultMap.get("allSize").toString()) );
		
		List<Object> xstockids_pomAll = mergeList(xstockids_pom,xstockids_pom2);
		List<Object> xstockids_omAll = mergeList(xstockids_om,xstockids_om2);
		
		List<Object> stockids_pomAll = mergeList(stockids_pom,stockids_pom2);
		List<Object> stockids_omAll = mergeList(stockids_om,stockids_om2);
		
		allResultMap.put("xstockids_pom", xstockids_pomAll);
		allResultMap.put("xstockids_om", xstockids_omAll);
		
		allResultMap.put("stockids_pom", stockids_pomAll);
		allResultMap.put("stockids_om", stockids_omAll);
		
		allSize += allSize2;
		final int successSize = (xstockids_pomAll == null ? 0 : xstockids_pomAll.size()) +
				(xstockids_omAll == null ? 0 : xstockids_omAll.size()) +
				(stockids_pomAll == null ? 0 : stockids_pomAll.size()) + 
				(stockids_omAll == null ? 0 : stockids_omAll.size()) ;
		
		allResultMap.put("allSize", allSize);
		allResultMap.put("successSize",successSize);
		allResultMap.put("unSuccessSize",allSize - successSize);
		
	}
	
	public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoBomEntryIdSet,boolean isAll) {
		// 扩展得到实体的所有值
		Set<Long> allEntryIdSet = ecoBomEntryIdSet;
		// With isAll the given ids are first widened through EcoUtils.getAllEcoBomEntryIdSet.
		if(isAll) {
			allEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
		}
		if (allEntryIdSet == null || allEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		Set<Long> childBomIdSet = new HashSet<>(16);
		Set<Long> ecoBillIdSet = new HashSet<>(16);
		Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);
		
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d2.fentryid", allEntryIdSet.toArray());
		// Only audited bills (status C) and after-version rows (A) count.
		sb.append(" and h.fbillstatus = 'C' ");
		sb.append(" and d.fentryversioncontrol = 'A'  ");// 变更后

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb)) {

			for (Row row : ds) {
				Long ecobillid = row.getLong("fid");
				Long fbomid = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				childBomIdSet.add(fbomid);
				ecoBillIdSet.add(ecobillid);
				allEcoBomEntryIdSet.add(fecobomentryid);
			}
			
		}
		Map<String, Set<Long>> dataMap = new HashMap<>(16);
		dataMap.put("ecoBillIdSet", ecoBillIdSet);
		dataMap.put("childBomIdSet", childBomIdSet);
		dataMap.put("allEcoBomEntryIdSet", allEcoBomEntryIdSet);
		return dataMap;
	}
	
	public Map<String, Map<Long, Long>> getEcoBomEntryRefMap(Set<Long> ecoBomEntryIdSet) {
		// Builds three maps per change entry: its BOM, its bill and its pentry; a later row for
		// the same entry overwrites.
		if(ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		Map<Long, Long> bomIdMap = new HashMap<>(16);
		Map<Long, Long> ecoIdMap = new HashMap<>(16);
		Map<Long, Long> pentryIdMap = new HashMap<>(16);
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d.fentryid as fpentryid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
		sb.append(" and h.fbillstatus = 'C' ");
		sb.append(" and d.fentryversioncontrol = 'A'  ");// 变更后

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				Long ecobillid = row.getLong("fid");
				Long fbomid = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				Long fpentryid = row.getLong("fpentryid");
				bomIdMap.put(fecobomentryid, fbomid);
				ecoIdMap.put(fecobomentryid, ecobillid);
				pentryIdMap.put(fecobomentryid, fpentryid);
			}
		}
		Map<String, Map<Long, Long>> dataMap = new HashMap<>(16);
		dataMap.put("bomIdMap", bomIdMap);
		dataMap.put("ecoIdMap", ecoIdMap);
		dataMap.put("pentryIdMap", pentryIdMap);
		return dataMap;
	}
	
	private Map<String, Object> updateByAllData(Set<Long> ecoBomEntryIdSet,boolean isAll) {
		// Collects BOMs, bills and entries for the given ids. With one BOM and one bill a single
		// batch runs; otherwise they are split with splitEcoBomData and splitEcoBomDataMerge, each
		// batch runs, and the results are merged.
		Map<String, Set<Long>> allData = getEffectAllData(ecoBomEntryIdSet,isAll);
		if(allData == null || allData.isEmpty()) {
			return new HashMap<>(16);
		}
		Set<Long> ecoBillIdSet = allData.get("ecoBillIdSet");
		Set<Long> childBomIdSet = allData.get("childBomIdSet");
		Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");
		if(childBomIdSet.size() == 1 && ecoBillIdSet.size() == 1) {
			// 只有一个BOM和一个变更单时，整体处理
			return autoCreateStockChange(childBomIdSet, ecoBillIdSet, allEcoBomEntryIdSet);
		}
		List<List<Long>> splitList = splitEcoBomData(allEcoBomEntryIdSet);
		Map<String, Map<Long, Long>> refMap = getEcoBomEntryRefMap(allEcoBomEntryIdSet);
		List<List<Long>> loopList = splitEcoBomDataMerge(splitList,refMap);
		final int size = loopList.size();
		Map<String, Object> allResultMap = new HashMap<>(16);
		for(int i = 0; i < size; i++) {
			List<Long> batchList = loopList.get(i);
			// Rebuilds the BOM, bill and entry sets from the batch's entry ids through refMap.
			Map<String, Set<Long>> aMap = getMapset(batchList,0L,refMap);
			childBomIdSet  = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>) aMap.get("childBomIdSet");
			ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>) aMap.get("ecoBillIdSet");
			ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>) aMap.get("ecoBomEntryIdSet");
			Map<String, Object> aResultMap = autoCreateStockChange(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet);
			mergeMap(allResultMap, aResultMap);
		}
		return allResultMap;
	}
	
	private String getSameKeys(Long oneEcoBomEntryId,Map<String, Map<Long, Long>> refMap) {
		// Grouping key from the entry's bill id and BOM id; missing maps give 0.
		Map<Long, Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		Map<Long, Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap");
		Long bomId = (bomIdMap == null || bomIdMap.isEmpty() ? Long.valueOf(0L) : bomIdMap.get(oneEcoBomEntryId));
		Long ecoId = (ecoIdMap == null || ecoIdMap.isEmpty() ? Long.valueOf(0L) : ecoIdMap.get(oneEcoBomEntryId));
		return PlatformUtils.getUnionString(ecoId,bomId);
	}
	
	private Map<String, Set<Long>> getMapset(List<Long> batchList,Long oneEcoBomEntryId,Map<String, Map<Long, Long>> refMap) {
		// Sets of entries, BOMs and bills for a batch; with an empty batch the single
		// oneEcoBomEntryId is used. Ids for which isNullLong holds are left out.
		Map<String, Set<Long>> aMap = new HashMap<>(16);
		Set<Long> childBomIdSet = new HashSet<>(16);
		Set<Long> ecoBillIdSet = new HashSet<>(16);
		Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
		Map<Long, Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		Map<Long, Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap");
		if(PlatformUtils.isNullList(batchList)) {
			Long bomId = 0L;
			Long ecoId = 0L;
			if(bomIdMap != null && !bomIdMap.isEmpty()) {
				bomId = bomIdMap.get(oneEcoBomEntryId);
			}
			if(ecoIdMap != null && !ecoIdMap.isEmpty()) {
				ecoId = ecoIdMap.get(oneEcoBomEntryId);
			}
			if(!PlatformUtils.isNullLong(oneEcoBomEntryId)) {
				ecoBomEntryIdSet.add(oneEcoBomEntryId);
			}
			if(!PlatformUtils.isNullLong(bomId)) {
				childBomIdSet.add(bomId);
			}
			if(!PlatformUtils.isNullLong(ecoId)) {
				ecoBillIdSet.add(ecoId);
			}
		}else {
			for (int i = 0; i < batchList.size(); i++) {
				Long ecoBomEntryId = batchList.get(i);
				Long bomId = 0L;
				Long ecoId = 0L;
				if(bomIdMap != null && !bomIdMap.isEmpty()) {
					bomId = bomIdMap.get(ecoBomEntryId);
				}
				if(ecoIdMap != null && !ecoIdMap.isEmpty()) {
					ecoId = ecoIdMap.get(ecoBomEntryId);
				}
				if(!PlatformUtils.isNullLong(ecoBomEntryId)) {
					ecoBomEntryIdSet.add(ecoBomEntryId);
				}
				if(!PlatformUtils.isNullLong(bomId)) {
					childBomIdSet.add(bomId);
				}
				if(!PlatformUtils.isNullLong(ecoId)) {
					ecoBillIdSet.add(ecoId);
				}
			}
		}
		
		aMap.put("childBomIdSet", childBomIdSet);
		aMap.put("ecoBillIdSet", ecoBillIdSet);
		aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		return aMap;
	}

	/**
	 * 根据ECO分录id，按子项BOM分组后依次自动生成变更
	 * 
	 * @param pentryIdSet ECO分录id
	 */
	public Map<String, Object> createStockChangeByPentryId(Set<Long> pentryIdSet) {

		// Groups the pentries' after-version change entries by child BOM, in order of first
		// appearance when sorted by act time then audit date, runs one batch per BOM and merges
		// the results.
		if (pentryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(",h.fauditdate as fauditdate ");
		sb.append(",d2.facttime as facttime ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d.fentryid", pentryIdSet.toArray());
		// Unlike getEffectAllData, this query does not filter on bill status.
		sb.append(" and d.fentryversioncontrol = 'A'  ");

		Map<String, Map<String, Set<Long>>> splitMap = new HashMap<>(16);
		List<String> sortKetList = new ArrayList<>(16);

		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("createStockChangeByPentryId"), scmDBRoute, sb)
				.orderBy(new String[] { "facttime", "fauditdate" })) {
			for (Row row : ds) {

				Long ecobillid = row.getLong("fid");
				Long childBomId = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				String keyString = String.valueOf(childBomId);

				Map<String, Set<Long>> aMap = splitMap.get(keyString);
				if (aMap == null) {
					aMap = new HashMap<>(16);
				}
				Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16)
						: (HashSet<Long>) aMap.get("childBomIdSet");
				Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16)
						: (HashSet<Long>) aMap.get("ecoBillIdSet");
				Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16)
						: (HashSet<Long>) aMap.get("ecoBomEntryIdSet");

				childBomIdSet.add(childBomId);
				ecoBillIdSet.add(ecobillid);
				ecoBomEntryIdSet.add(fecobomentryid);

				aMap.put("childBomIdSet", childBomIdSet);
				aMap.put("ecoBillIdSet", ecoBillIdSet);
				aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
				splitMap.put(keyString, aMap);

				// Records each BOM once, in the order it first appears, which fixes the batch
				// order.
				if (!sortKetList.contains(keyString)) {
					sortKetList.add(keyString);
				}
			}
		}

		Map<String, Object> allResultMap = new HashMap<>(16);

		for (int i = 0; i < sortKetList.size(); i++) {
			String keyString = sortKetList.get(i);

			Map<String, Set<Long>> aMap = splitMap.get(keyString);
			Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("childBomIdSet");
			Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBillIdSet");
			Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBomEntryIdSet");

			Map<String, Object> aResultMap = autoCreateStockChange(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet);

			mergeMap(allResultMap, aResultMap);

		}
		return allResultMap;
	}

	/**
	 * 根据ECO子项分录id生成变更
	 * 
	 * @param ecoBomEntryIdSet
	 * @param isAll            是否全量
	 */
	public Map<String, Object> createStockChangeByKey(Set<Long> ecoBomEntryIdSet, boolean isAll) {

		// Empty input returns an empty map.
		if (ecoBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		return updateByAllData(ecoBomEntryIdSet, isAll);
	}

	/**
	 * 聚合参数后统一处理
	 */
	public Map<String, Object> createStockChangeLoop(List<Long> ecoBomEntryIdList) {

		// Groups entries by bill and BOM, in the input order of each group's first entry, and runs
		// one batch per group.
		if (ecoBomEntryIdList.isEmpty()) {
			return new HashMap<>(16);
		}

		int size = ecoBomEntryIdList.size();
		Map<String, Object> allResultMap = new HashMap<>(16);
		Map<String, Map<Long, Long>> refMap = getEcoBomEntryRefMap(new HashSet<>(ecoBomEntryIdList));
		Map<String, List<Long>> groupMap = new HashMap<>(16);
		List<String> sortList = new ArrayList<>(16);

		for (int i = 0; i < size; i++) {
			Long ecoBomEntryId = ecoBomEntryIdList.get(i);
			String oneKeys = getSameKeys(ecoBomEntryId, refMap);
			List<Long> gList = groupMap.get(oneKeys);
			if (gList == null) {
				gList = new ArrayList<>(16);
			}
			gList.add(ecoBomEntryId);
			groupMap.put(oneKeys, gList);

			if (!sortList.contains(oneKeys)) {
				sortList.add(oneKeys);
			}
		}

		for (String oneKeys : sortList) {
			List<Long> subList = groupMap.get(oneKeys);
			Map<String, Set<Long>> aMap = getMapset(subList, 0L, refMap);
			Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("childBomIdSet");
			Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBillIdSet");
			Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBomEntryIdSet");

			Map<String, Object> aResultMap = autoCreateStockChange(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet);
			mergeMap(allResultMap, aResultMap);
		}

		return allResultMap;
	}

	/**
	 * 根据业务模型的过滤规则获取查询条件
	 * 
	 * @param entityName mft、pom
	 */
	private QFilter getMftStockQueryFromModel(String entityName) {

		// Filter rule for the entity, taken from enabled rules with status C; the first rule with
		// a non-empty value in the map's iteration order is turned into a QFilter. With none, a
		// filter on id = 0 is returned.
		QFilter qfilter = new QFilter("objectentity", "=", entityName);
		qfilter.and(new QFilter("enable", "=", "1"));
		qfilter.and(new QFilter("status", "=", "C"));
		// 加载启用的过滤规则
		Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(
				"pdm_ecorequirefilter", "filterrule,filterrulevalue,filterrulevalue_tag",
				new QFilter[] { qfilter });

		if (dataMap == null || dataMap.isEmpty()) {
			return new QFilter("id", "=", 0L);
		}
		for (Map.Entry<Object, DynamicObject> entrys : dataMap.entrySet()) {
			DynamicObject datamodel = entrys.getValue();

			String filterrulevalue = datamodel.getString("filterrulevalue_tag");
			if (null == filterrulevalue || "".equals(filterrulevalue)) {
				continue;
			}
			return PlatformUtils.getQFilter(filterrulevalue, entityName);
		}
		return new QFilter("id", "=", 0L);
	}

	/**
	 * 获取子项是否为物料特性
	 */
	private boolean isCharaRuleno(Map<Long, Boolean> cacheMap, Long bomentryId) {
		// True when the entry id is a key in the map; the values are not read.
		return cacheMap.containsKey(bomentryId) ? true : false;
	}

	/**
	 * 初始化子项是否为物料特性
	 */
	private void initCharaRuleno(Set<Long> bomentryIdSet, Set<Long> bomIdSet, Map<Long, Boolean> cacheMap) {

		// Add-mode BOMs mark all their entries that have a rule; the other entries are checked one
		// by one.
		if (!bomIdSet.isEmpty()) {
			long startTime = System.currentTimeMillis();
			SqlBuilder sb = new SqlBuilder();
			sb.append(" select d.fentryid as fbomentryid ");
			sb.append(" from t_pdm_mftbomentry d ");
			sb.append(" where ");
			sb.appendIn("d.fid", bomIdSet.toArray());
			sb.append(" and exists(Select 1 from t_pdm_superbomchrulentry a where a.fentryid = d.fentryid and a.fchararuleid > 0) ");

			try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb)) {
				for (Row row : ds) {
					Long entryId = row.getLong("fbomentryid");
					cacheMap.put(entryId, Boolean.TRUE);
				}
			}
			long costTime = System.currentTimeMillis() - startTime;
			log.info("initCharaRuleno1,cost:" + costTime + "ms,bomIdSet.size=" + bomIdSet.size());
		}

		if (!bomentryIdSet.isEmpty()) {
			long startTime = System.currentTimeMillis();
			SqlBuilder sb = new SqlBuilder();
			sb.append(" select fentryid as fbomentryid ");
			sb.append(" from t_pdm_superbomchrulentry ");
			sb.append(" where ");
			sb.appendIn(" fentryid", bomentryIdSet.toArray());
			sb.append(" and fchararuleid > 0 ");

			try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb)) {
				for (Row row : ds) {
					Long entryId = row.getLong("fbomentryid");
					cacheMap.put(entryId, Boolean.TRUE);
				}
			}
			long costTime = System.currentTimeMillis() - startTime;
			log.info("initCharaRuleno2,cost:" + costTime + "ms,bomentryIdSet.size=" + bomentryIdSet.size());
		}

	}

	/**
	 * 完善子项信息
	 * 
	 * @param bomentry 子项信息
	 */
	private List<DynamicObject> initMftBomEntryFeatureData(DynamicObject bomentry,
			Map<String, Object> refStockDataMap, Map<String, String> bomResultCacheMap, Date expandBomDate,
			DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore) {

		// Resolves a BOM entry to the entries that apply to one order. A non-feature entry without
		// a character rule (its own or the before entry's) is returned as it is. Otherwise the
		// order must use a configured BOM: its expansion is searched for results on this entry,
		// the first match modifies the entry in place, and each further match gets a copy.
		// Anything else logs an error and gives an empty list. A resolved entry missing a material
		// throws.
		List<DynamicObject> bomentryList = new ArrayList<>(16);
		// 正常子项，特性子项
		if (!"B".equals(bomentry.getString("entrytype"))) {
			boolean existCharaRulenoA = isCharaRuleno(charaRuleMap, bomentry.getLong("id"));
			boolean existCharaRulenoB = false;
			if (bomentryBefore != null) {
				existCharaRulenoB = isCharaRuleno(charaRuleMap, bomentryBefore.getLong("id"));
			}
			if (!existCharaRulenoA && !existCharaRulenoB) {
				bomentryList.add(bomentry);
				return bomentryList;
			}
		}

		Long initBomEntryId = bomentry.getLong("id");
		List<BomBaseData> bbdList = null;
		Long transactionType = getLongValue(refStockDataMap, "transactiontypeid");
		Long configeCodeId = getLongValue(refStockDataMap, "configuredcode");
		Long productMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		Long routingId = getLongValue(refStockDataMap, "routingid");
		String orderNo = getStringValue(refStockDataMap, "orderno");

		if (isConfigBomInterface(transactionType, productMaterialMasterId, configeCodeId)) {
			log.info("getAddDataStock,initMftBomEntryFeatureData,isConfigBomInterface");
			Long productOrgId = getLongValue(refStockDataMap, "org");
			JSONObject configCodeJs = new JSONObject();
			// Configured code mapped to routing, the form the configured BOM expansion takes.
			configCodeJs.put(String.valueOf(configeCodeId), String.valueOf(routingId));
			BigDecimal qty = getBigDecimalValue(refStockDataMap, "qty");

			bbdList = expandConfigBom(configCodeJs, productMaterialMasterId, expandBomDate, qty, bomResultCacheMap,
					productMaterialMasterId, productOrgId, false);

			if (!PlatformUtils.isNullList(bbdList)) {
				int size = bbdList.size();
				// 多个物料或一个物料
				for (int i = 0; i < size; i++) {
					BomBaseData bbd = bbdList.get(i);
					Long bomEntryId = bbd.getBomEntryId();
					if (bomEntryId.equals(initBomEntryId)) {
						Long materialMasterId = bbd.getMaterilID();
						DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialMasterId);
						// Several matches mean several materials for one entry, one copy each.
						if (bomentryList.size() == 0) {
							reSetBomEntryMaterial(bomentry, mft);
							bomentryList.add(bomentry);
							log.info("getAddDataStock,initMftBomEntryFeatureData,pp one material:materialMasterId="
									+ materialMasterId + ",mft=" + (mft == null ? "" : mft.toString()));
						} else {
							DynamicObject splitBomentry = PlatformUtils.copyDynamicObject(bomentry);
							reSetBomEntryMaterial(splitBomentry, mft);
							bomentryList.add(splitBomentry);
							log.info("getAddDataStock,initMftBomEntryFeatureData,pp mul material:materialMasterId="
									+ materialMasterId + ",mft=" + (mft == null ? "" : mft.toString()));
						}
					}
				}
			}
		} else {
			if (isShowDetialLog()) {
				LogUtils.genLogs9(logs, refStockDataMap);
			}
			log.error("getAddDataStock,initMftBomEntryFeatureData,orderNo = " + orderNo
					+ ",is not ConfigBomInterface,data error ");
		}

		if (!bomentryList.isEmpty()) {
			for (int i = 0; i < bomentryList.size(); i++) {
				DynamicObject cb = bomentryList.get(i);

				if (cb.get("entrymaterial") == null || cb.get("entrymaterialid") == null) {
					log.info("getAddDataStock,initMftBomEntryFeatureData,material is null,not find");
					log.info("getAddDataStock,initMftBomEntryFeatureData,materialmft=" + cb.get("entrymaterial"));
					log.info("getAddDataStock,initMftBomEntryFeatureData,materialid=" + cb.get("entrymaterialid"));
					throw new KDBizException(new ErrorCode("initMftBomEntryFeatureData",
							String.format(
									ResManager.loadKDString("BOM[%1$s]下的组件分录序号[%2$s]为选项件，在工单[%3$s]下无法匹配到准确的物料信息及物料生产信息.",
											"GetEcoEffectOrderBusiness_17", "mmc-pdm-business", new Object[0]),
									childBom.getString("number"), cb.get("entryseq"), orderNo)),
							new Object[0]);
				}
			}

		}

		if (isShowDetialLog()) {
			LogUtils.genLogs10(logs, bomentryList, bomentry);
		}
		return bomentryList;
	}

	/**
	 * Sets production material, material master, material attribute and unit from the production
	 * record, on the given object.
	 */
	private void reSetBomEntryMaterial(DynamicObject bomentry, DynamicObject mft) {
		bomentry.set("entrymaterial", mft);
		bomentry.set("entrymaterialid", mft.getDynamicObject("masterid"));
		bomentry.set("entrymaterialattr", mft.getString("materialattr"));
		bomentry.set("entryunit", mft.getDynamicObject("mftunit"));
	}

	/**
	 * 按单据和子项BOM分组，取每组最大的分录id
	 */
	private List<Long> transIdQFilter(QFilter oldQFilter, String entityName) {

		// Largest stock entry id per order and child BOM under the filter.
		long startTime = System.currentTimeMillis();

		String selectProperties = "id,stockentry.id entryid,stockentry.childbomid childbomid";
		String[] groups = new String[] { "id", "childbomid" };
		List<Long> entryIdList = new ArrayList<>(64);

		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(getAlgoxKeyString("transIdQFilter"), entityName, selectProperties,
						new QFilter[] { oldQFilter }, "")
				.groupBy(groups).max("entryid").finish()) {
			while (dataSet.hasNext()) {
				Row arow = dataSet.next();
				entryIdList.add(arow.getLong("entryid"));
			}
		}

		long costTime = System.currentTimeMillis() - startTime;
		log.info("getPomMftStockDataSet,cost:" + costTime + "ms,entryIdList.size=" + entryIdList.size());

		return entryIdList;
	}

	/**
	 * 获取未成功的数据id
	 */
	public List<Object> getUnSuccessfulIdList(List<Object> xStockIdList, List<Object> successfulIdList) {

		// All ids when nothing succeeded; otherwise the ids not in the success list, in input
		// order.
		if (PlatformUtils.isNullList(successfulIdList)) {
			return xStockIdList;
		}

		List<Object> unSuccessfulList = new ArrayList<>(16);
		for (Object id : xStockIdList) {
			if (!successfulIdList.contains(id)) {
				unSuccessfulList.add(id);
			}
		}
		return unSuccessfulList;
	}

	/**
	 * 操作选项
	 */
	@Override
	public OperateOption getOperateOption() {
		// Operation options for submit and audit: warnings and interaction are skipped, and strict
		// validation and logging are on.
		OperateOption operateOption = OperateOption.create();
		// 忽略提示：服务端新增忽略警告参数ignorewarn
		operateOption.setVariableValue("ignorewarn", String.valueOf(true));
		// 忽略交互
		operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		// 严格引用校验：设置是否严格引用校验 strictvalidation 为 true
		operateOption.setVariableValue("strictvalidation", String.valueOf(true));
		// 显示日志
		operateOption.setVariableValue("needlog", String.valueOf(true));
		return operateOption;
	}

	/**
	 * 配置为自动提交时，提交并审核生成的变更单
	 */
	public Map<String, Object> submitAndAuditXStock(Map<String, Object> resultMap) {

		// Does nothing unless ECN_AutoSubmitAndAuditXStock is set; otherwise production bills and
		// then outsourcing bills are submitted and audited, and their outcomes are merged into
		// resultMap.
		if (!isAutoSubmit()) {
			return resultMap;
		}

		List<Object> savePomSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> saveOmSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");

		Map<String, Object> pomMap = this.submitAndAuditXStock(savePomSuccessPkIds, "pom_xmftstock");
		setReturnMap(resultMap, pomMap);

		Map<String, Object> omMap = this.submitAndAuditXStock(saveOmSuccessPkIds, "om_xmftstock");
		setReturnMap(resultMap, omMap);

		return resultMap;
	}

	/***
	 * 记录返回信息
	 */
	public void setReturnMap(Map<String, Object> resultMap, Map<String, Object> xMap) {

		// Appends the operation message, merges the success ids and adds the failed ids to the
		// stored failures.
		if (xMap == null || xMap.isEmpty()) {
			return;
		}
		String errormsg = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();

		String msg = xMap.get("msg") == null ? "" : xMap.get("msg").toString();
		if (!StringUtils.isEmpty(msg)) {
			resultMap.put("errormsg", errormsg + " " + msg);
		}

		List<Object> unSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "unsuccesspkids");

		List<Object> auditSuccessPkIds = PlatformUtils.getPkIdsFromMap(xMap, "successpkids");
		List<Object> auditUnSuccessPkIds = PlatformUtils.getPkIdsFromMap(xMap, "unsuccesspkids");

		// successpkids and unsuccesspkids both accumulate across calls, so after the pom and om
		// calls they hold the ids of both.
		resultMap.put("successpkids", mergeList(PlatformUtils.getPkIdsFromMap(resultMap, "successpkids"), auditSuccessPkIds));

		if (!PlatformUtils.isNullList(auditUnSuccessPkIds)) {
			if (!PlatformUtils.isNullList(unSuccessPkIds)) {
				unSuccessPkIds.addAll(auditUnSuccessPkIds);
				resultMap.put("unsuccesspkids", unSuccessPkIds);
			} else {
				resultMap.put("unsuccesspkids", auditUnSuccessPkIds);
			}
		}

	}

    /**
     * 对变更影响的X单进行提交、审核操作
     *
     * @param xStockIdList
     * @param entityName
     * @return
     */
    public Map<String, Object> submitAndAuditXStock(List<Object> xStockIdList, String entityName) {
        // Submits the bills and audits those that were submitted. After the audit, failures are
        // all input ids not audited, so submit failures are counted too.
        if (PlatformUtils.isNullList(xStockIdList)) {
            return new HashMap<String, Object>(16);
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", entityName,
            xStockIdList.toArray(), getOperateOption());
        String errorMsg = getErrorMsg(operationResult);
        List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        returnMap.put("msg", errorMsg == null ? "" : errorMsg);
        returnMap.put("successpkids", submitSuccessPkList);
        returnMap.put("unsuccesspkids", getUnSuccessfulIdList(xStockIdList, submitSuccessPkList));
        if (submitSuccessPkList != null && !submitSuccessPkList.isEmpty()) {
            operationResult = OperationServiceHelper.executeOperate("audit", entityName, submitSuccessPkList.toArray(),
                getOperateOption());
            errorMsg = getErrorMsg(operationResult);
            List<Object> auditSuccessPkList = operationResult.getSuccessPkIds();
            String msg = ((returnMap.get("msg") == null ? "" : returnMap.get("msg").toString()) + " ")
                + (errorMsg == null ? "" : errorMsg);
            returnMap.put("msg", msg);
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
        // Maps each child BOM to a set holding itself and every parent BOM id found on stock rows
        // that use it, across both entities; splitEcoBomData groups child BOMs by these sets.
        if (PlatformUtils.isNullSet(childBomIdSet)) {
            return new HashMap<Long, Set<Long>>(16);
        }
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
                // Seeded above for every requested child BOM, and the query filters on those ids,
                // so the set exists.
                Set<Long> pbomSet = bomMap.get(childbomid);
                pbomSet.add(bomId);
                bomMap.put(childbomid, pbomSet);
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("getChilidBomMap,getOmStockDatacost:" + costTime + "ms,omQFilter=" + omQFilter.toString());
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
        costTime = System.currentTimeMillis() - startTime;
        log.info("getChilidBomMap,getpomStockDatacost:" + costTime + "ms,pomQFilter=" + pomQFilter.toString());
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
        // True when the sets share an element; a copy is intersected, so neither input changes.
        HashSet<Long> resSet = new HashSet<Long>(16);
        resSet.addAll(setA);
        resSet.retainAll(setB);
        return !resSet.isEmpty();
    }

    public Date getMinActTime(Set<Long> allEcoBomEntryIdSet) {
        // Earliest act time over the given entries, null when none is found.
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
        // One query gives the earliest act time, the BOM ids, the pentry ids and the entry ids in
        // act time then audit date order.
        Date minDate = null;
        Map<String, Object> dataMap = new HashMap<String, Object>(16);
        Set<Long> bomIdset = new HashSet<Long>(16);
        Set<Long> pentryIdSet = new HashSet<Long>(16);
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
        // Sorted ids, each followed by "_": {9, 3} gives "3_9_", so equal sets give equal keys in
        // any order.
        TreeSet<Long> ts = new TreeSet<Long>(set);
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
        // Merges each child's parent set with every other set it overlaps, in place and in one
        // pass, so later checks see earlier merges; each child is then keyed by the hash of its
        // sorted set. Example: A {A, P} and B {B, P} share P, both grow to {A, B, P}, and both get
        // the same key.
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
                    parentBomSetA.addAll(parentBomSetB);
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> entrys : childMap.entrySet()) {
            Long childBomId = entrys.getKey();
            Set<Long> parentBomSet = entrys.getValue();
            String keyString = getKeyString(parentBomSet);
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
        // A forced material resets the given entry to that material's production record and
        // returns it, with no cache.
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
        // Cache key: BOM entry pk, stock id and order type.
        String keyString = getUnionString(getUnionString(bomentry.getPkValue(), stockId), orderType);
        // 从缓存中获取，防止性能太慢
        List<DynamicObject> bomEntryList = cacheMap.get(keyString);
        if (bomEntryList == null) {
            bomEntryList = initMftBomEntryFeatureData(bomentry, stockDataMap, bomResultCacheMap, expandBomDate, childBom,
                charaRuleMap, bomentryBefore);
            if (bomEntryList == null) {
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
        // Material master ids of the resolved entries; an entry without one adds 0.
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
        // Filters only when several materials share the entry; otherwise the list is returned as
        // it is.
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
        // True when the stock row is jump-level; otherwise the after entry's flag, or the entry's
        // own flag when there is no after entry.
        boolean isJumpLevel = getBooleanValue(stockDataMap, "isjumplevel");
        if (isJumpLevel){
            return isJumpLevel;
        }
        boolean isJumpLevel1 = ecoBomEntry.getBoolean("entryisjumplevel");
        if (ecoBomEntryAfter == null) {
            return isJumpLevel1;
        }
        boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");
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
        // True for a jump-level before entry with a non-jump after entry; with no after entry, the
        // before flag alone decides.
        boolean isJumpLevel = ecoBomEntry.getBoolean("entryisjumplevel");
        if (ecoBomEntryAfter == null) {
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
        // True for feature-type entries (B), for entries with a character rule on either side, and
        // for a jump-level after entry.
        String entryType = bomEntryBefore.getString("entrytype");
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
        // Parent entry of each row as read by getLongValue; these ids narrow the parent-quantity
        // query.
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
        // Reads the order's transaction type, configured code and product from the row.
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
        // The configured path expands the product's configured BOM with pMaterialMasterId as
        // parent. The production path finds the BOM of the entry's material via
        // getMftBomIdByBomEntry and expands it with type "E". When no BOM is found the result is
        // null.
        List<BomBaseData> bbdList = null;
        Long routingId = getLongValue(stockDataMap, "routingid");
        Long configeCodeId = getLongValue(stockDataMap, "configuredcode");
        BigDecimal qty = getBigDecimalValue(stockDataMap, "qty");
        Long transactionType = getLongValue(stockDataMap, "transactiontypeid");
        if (isConfigBom) {
            log.info("getAddDataStock,isConfigBomInterface");
            Long productOrgId = getLongValue(stockDataMap, "org");
            JSONObject configCodeJs = new JSONObject();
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
        // Puts the given reason in front of each row's remark, separated by a space.
        int size = stockDataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            String remark = getStringValue(stockDataMap, "remark");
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
        // Numerator: target bomFz * parentFz / parentFm minus the stored numerator. Denominator:
        // bomFm minus the stored denominator. Example: 3/1 under 2/1 with stored 4/1 gives 2 and
        // 0.
        BigDecimal stockFz = getBigDecimalValue(stockDataMap, "qtynumerator");
        BigDecimal stockFm = getBigDecimalValue(stockDataMap, "qtydenominator");
        if (isFz) {
            // 生产bom的分子*父件分子/父件分母
            BigDecimal newFz = bomFz.multiply(parentFz).divide(parentFm, new MathContext(12));
            return newFz.subtract(stockFz);
        }
        return bomFm.subtract(stockFm);
    }

    private DataSet getSortEcoBomData(Set<Long> ecoBomEntryIdSet) {
        // Change entries with bill and BOM, ordered by act time then audit date; the caller closes
        // the dataset.
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");// 变更单id
        sb.append(",d.fentryid as fpentryid ");// 指定生产bom分录id
        sb.append(",d2.fentryid as fecobomentryid ");// 变更单分录id
        sb.append(",d.fbomid as fbomid ");// bomid
        sb.append(",h.fauditdate as fauditdate ");// 变更单审核时间
        sb.append(",d2.facttime as facttime ");// 实际生效时间
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
        sb.append(" where  ");
        sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
        return DB.queryDataSet(getAlgoxKeyString("splitEcoBomData"), scmDBRoute, sb)
            .orderBy(new String[] {"facttime", "fauditdate"});
    }

	/**
	 * 拆分ECO分录ID
	 * 
	 * @return 返回一个ecobomentry的list集合
	 */
	public List<List<Long>> splitEcoBomData(Set<Long> ecoBomEntryIdSet){
		// Splits change entries into batches whose BOMs can share orders. With loop mode off or a
		// single entry there is one batch; with a single BOM there is one batch in act time order;
		// otherwise entries are grouped by the parent-BOM key from initBomSetGroup.
		List<List<Long>> splitList = new ArrayList<List<Long>>(16);
		if (ecoBomEntryIdSet.isEmpty()) {
			return splitList;
		}
		boolean effectOrderLoopMode = PdmParamSetHelper.getBooleanParamValue("ECN_EffectOrderLoopMode");
		if(!effectOrderLoopMode || ecoBomEntryIdSet.size() == 1) {
			splitList.add(new ArrayList<Long>(ecoBomEntryIdSet));
			return splitList;
		}
		
		//查询所有ECO单分录涉及到的父子父BOM合集
		Map<String, Object> bomMap = this.getBomIdSetByEco(ecoBomEntryIdSet);
		Set<Long> childBomIdSet = (HashSet<Long>) bomMap.get("bomidset");
		if(log.isInfoEnabled()) {
			log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------ecoBomEntryIdSet.size:"+ecoBomEntryIdSet.size()+",childBomIdSet.size ="+childBomIdSet.size());
		}
		// A single BOM keeps the act time order from getBomIdSetByEco.
		if (childBomIdSet.size() == 1) {
			List<Long> sortEcoBomEntryIdList = (ArrayList<Long>) bomMap.get("sortecobomentryidlist");
			splitList.add(sortEcoBomEntryIdList);
			return splitList;
		}else {
			// The earliest act time limits the stock rows used to link BOMs, as in
			// genDiffStockData.
			Date minActTime = (Date) bomMap.get("minacttime");
			QFilter otherFilter = null;
			if(minActTime!=null) {
				otherFilter = new QFilter("stockentry.demanddate",">=",minActTime);
				if(log.isInfoEnabled()) log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------otherFilter:"+otherFilter.toString());
			}
			//查询bomSet和子bom关系
			Map<Long, Set<Long>> childMap = this.getChilidBomMap(childBomIdSet, otherFilter);
			if(log.isInfoEnabled()) {
				log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------childMap.size:"+childMap.size());
			}
			// Child BOMs sharing any parent BOM get the same key.
			Map<Long, Integer> bomKeyMap = this.initBomSetGroup(childMap);
			
			Map<Integer,List<Long>> splitMap = new HashMap<Integer,List<Long>>(16);
			// 查询ecobomentry
			DataSet ds = this.getSortEcoBomData(ecoBomEntryIdSet);
			// 循环组装数据
			try (ds){
				for (Row row : ds) {
					Long childBomId = row.getLong("fbomid");
					Long fecobomentryid = row.getLong("fecobomentryid");
					// Every child BOM from this query is in bomKeyMap, since getChilidBomMap seeds
					// one set per BOM in bomidset.
					int keyHashCode = bomKeyMap.get(childBomId);
					// A key of 0 falls back to the hash of the BOM id.
					if(keyHashCode == 0) keyHashCode = String.valueOf(childBomId).hashCode();	
					List<Long> aList = splitMap.get(keyHashCode);
					if (aList == null) {
						aList = new ArrayList<Long>(16);
					}
					aList.add(fecobomentryid);
					splitMap.put(keyHashCode, aList);
				}
			}
			
			// Batches come out in the map's iteration order.
			for(Map.Entry<Integer, List<Long>> entrys:splitMap.entrySet()) {
				splitList.add(entrys.getValue());
			}
		}
		
		return splitList;
	}
	
	/**
	 * 对处理完的ecobomentry集合进行合并操作：
	 * 多条的集合按相同关键字分组存储，
	 * 只有一条的集合合并成一个集合存储
	 * 
	 * @return 返回一个ecobomentry的list集合
	 */
	public List<List<Long>> splitEcoBomDataMerge(List<List<Long>> splitList,Map<String, Map<Long, Long>> refMap){
		// Batches with one entry are pooled into one list added last, even when that list is
		// empty; larger batches are split by bill and BOM.
		if (PlatformUtils.isNullList(splitList)) {
			return splitList;
		}
		int size = splitList.size();
		// 合并后集合
		List<List<Long>> mergeList = new ArrayList<List<Long>>(size);
		List<Long> oneMergeList = new ArrayList<Long>(size);
		Map<String, List<Long>> groupMap = new HashMap<String, List<Long>>(16);
		for (int i = 0; i < size; i++) {
			List<Long> oneList = splitList.get(i);
			if (!PlatformUtils.isNullList(oneList)) {
				if(oneList.size() == 1) {
					oneMergeList.addAll(oneList);
				}else {
					groupMap = new HashMap<String, List<Long>> (16);
					for (int j = 0; j < oneList.size(); j++) {
						Long id = oneList.get(j);
						String oneKeys = this.getSameKeys(id, refMap);
						List<Long> gList = groupMap.get(oneKeys);
						if (gList == null)
							gList = new ArrayList<Long>(16);
						gList.add(id);
						groupMap.put(oneKeys, gList);
					}
					for (Map.Entry<String, List<Long>> es : groupMap.entrySet()) {
						mergeList.add(es.getValue());
					}
				}
			}
		}
		// The pooled single entries form the final batch.
		mergeList.add(oneMergeList);
		return mergeList;
	}
	
	/**
	 * 对stockEntryId按每50000条进行拆分
	 * 
	 * @return 返回stockEntryId的list集合
	 */
	public List<List<Long>> splitIdData(List<Long> stockEntryIdList){
		// Lists of at most 50000 stay whole; longer ones become subList views of the input.
		int size = stockEntryIdList.size();
		List<List<Long>> splitList = new ArrayList<List<Long>>(16);
		if(size<=IDBATCHMAXSIZE) {
			splitList.add(stockEntryIdList);
			return splitList;
		}
		// Ceiling of size / 50000.
		int times = size / IDBATCHMAXSIZE;
		if ((size % IDBATCHMAXSIZE) > 0) {
			times = times + 1;
		}
		List<Long> subList = null;
		
		for (int i = 1; i <= times; i++) {
			if (i < times) {
				subList = stockEntryIdList.subList(IDBATCHMAXSIZE * (i - 1), IDBATCHMAXSIZE * i);
			} else {
				subList = stockEntryIdList.subList(IDBATCHMAXSIZE * (i - 1), size);
			}
			splitList.add(subList);
		}
		
		return splitList;
	}
	
	/**
	 * 对受影响订单list数据进行拆分
	 * 按订单类型、stockid、ecobomentryid、批次id分组，再合并成每批至少100条的集合
	 */
	public List<List<Map<String,Object>>> splitEffectOrderData(List<Map<String,Object>> lists){
		// Lists of at most 100 rows stay one batch. Otherwise rows are grouped by order type,
		// stock, change entry and batch id, and whole groups are gathered until a batch reaches
		// 100. Groups are never split, so groups of 60 and 70 make one batch of 130; leftover rows
		// form a last batch.
		List<List<Map<String,Object>>> splitList = new ArrayList<List<Map<String,Object>>>(16);
		int size = lists.size();
		if(size<=EFFECTORDERBATCHMAXSIZE) {
			splitList.add(lists);
			return splitList;
		}
		Map<String, List<Map<String,Object>>> groupMap = new HashMap<String, List<Map<String,Object>>>(16);
		for (int i = 0; i < size; i++) {
			Map<String,Object> datas = lists.get(i);
			Long stockId = this.getLongValue(datas, "stockid");
			Long ecoBomEntryId = this.getLongValue(datas, "ecobomentryid");
			Long sameBatchId = this.getLongValue(datas, "samebatchid");	
			String orderType = this.getStringValue(datas, "ordertype");	
			String keyString = orderType+"_"+stockId+"_"+ecoBomEntryId+"_"+sameBatchId;
			List<Map<String,Object>> groupList = groupMap.get(keyString);
			if(groupList == null) {
				groupList = new ArrayList<Map<String,Object>>(16);
			}
			groupList.add(datas);
			groupMap.put(keyString, groupList);
		}
		
		List<Map<String,Object>> mergeList = new ArrayList<Map<String,Object>>(100);
		for(Map.Entry<String, List<Map<String,Object>>> entrys:groupMap.entrySet()) {
			List<Map<String,Object>> childList = entrys.getValue();
			mergeList.addAll(childList);
			// The size includes every group added since the last cut.
			int childSize = mergeList.size();
			//达到100条时切割
			if(childSize>=EFFECTORDERBATCHMAXSIZE) {
				splitList.add(mergeList);
				mergeList = new ArrayList<Map<String,Object>>(100);
			}
		}
		
		if(mergeList.size()>0) {
			splitList.add(mergeList);
		}
		log.info("-----------splitEffectOrderData------splitList.size="+splitList.size()+",lists.size = "+lists.size());
		return splitList;
	}

	/**
	 * 判断BOM分录在展开日期是否有效
	 * 
	 * @param expandBomDate 展开日期
	 * @param bomentry BOM分录
	 * @return 返回是否有效
	 */
	public boolean isValidDate(Date expandBomDate, DynamicObject bomentry) {
		// Valid when the expand date is neither before the valid date nor after the invalid date,
		// so both bounds count as valid.
		Date validDate = bomentry.getDate("entryvaliddate");
		Date inValidDate = bomentry.getDate("entryinvaliddate");
		if (expandBomDate.before(validDate) || expandBomDate.after(inValidDate)) {
			return false;
		}
		return true;
	}

}
