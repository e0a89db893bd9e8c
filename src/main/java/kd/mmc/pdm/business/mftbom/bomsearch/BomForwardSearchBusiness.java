/*
 * Expands manufacturing BOMs forward, from parent to children, for a search report, turning each
 * entry into a row map with its computed usage quantity. getBomLevelSearch calls getDataSet, which
 * loads the first-level entries, picks a replacement group and computes quantities. It then calls
 * getEntryDataSet level by level: each level queries the BOMs of the previous level's child
 * materials and runs one DateSetTask per parent on a thread pool, appending matched children to a
 * shared DataSetBuilder. Batch quantities, childless parents and the deepest parent set are kept
 * in instance fields between these steps and are not cleared between calls. proMatId and isFisrt
 * must be set before getSelectItems builds a query, because both end up in its select list.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.proconfig.proconfiglist.WorkStationSplitBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 正查
 */
public class BomForwardSearchBusiness {
    private static final Log logger = LogFactory.getLog(BomForwardSearchBusiness.class);

    /**
     * Holds, under the key "lastLevel2", the parent set of the deepest getEntryDataSet call;
     * getLastLevelSet reads it after the recursion to find the bottom rows for showType B.
     */
    private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<String, DataSet>());
    /**
     * Parent rows for which a DateSetTask found no child BOM entries. Worker threads add to it
     * concurrently, which the synchronized wrapper allows; getLastLevelSet turns it into part of
     * the last-level set.
     */
    private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<Row>());

    /**
     * Batch-quantity rows from t_pdm_mftbomqtyentry, keyed by BOM entry id. getQtyEntry fills it
     * before quantities are computed, and getQtyEntryCommonused, which also runs inside worker
     * tasks, reads it.
     */
    private Map<Long, List<JSONObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<Long, List<JSONObject>>());

    /**
     * Keys of bottom-level rows: the entry material id followed directly by the entry version,
     * e.g. material 5001 and version 7 give "50017". Filled by getLastLevelSet and handed out by
     * getLastIds.
     */
    private Set<String> lastLevelIds = new HashSet<String>();
    /**
     * Compared only with the string "true"; in that case getDataSet keeps the first-level rows
     * whose randomId column equals 'leaf'.
     */
    private String isLeaf = "false";
    /**
     * While true, getSelectItems emits bomlevel as "1." plus the entry sequence. getEntryDataSet
     * sets it to false before it queries any child level, so deeper queries get the bare sequence,
     * which DateSetTask appends to the parent's bomlevel.
     */
    private boolean isFisrt = true;
    /**
     * Quantity of the top-level product. It is written into every select list as a literal, used
     * as the parent quantity of first-level batch rows, and divides work-station quantities in
     * workCenterEntryFilter.
     */
    private BigDecimal demandCount = new BigDecimal("1.00");
    /**
     * When true, getDataSet expands below the first level even for showType D or E without jump
     * levels, and getShowTogeterItems leaves entrymaterialattr out of the grouping keys.
     */
    private boolean issuperbom = false;
    /**
     * When false, entries whose entrymaterialattr is "10040" are neither queried nor given a task
     * in getEntryDataSet, so their sub-BOMs are not expanded.
     */
    private boolean purExpand = true;

    /**
     * Set by the work-station constructor, which turns it off when either the work-center set or
     * the station map is empty.
     */
    private boolean isWorkStationSplit = false;
    /**
     * Allowed work centers. Together with workStationMap it decides, through isWorkStationFilter,
     * whether rows are split per work station in the old mode.
     */
    private Set<Long> workCerterSet = new HashSet<>();
    /**
     * Allowed work stations per work center id. A station counts only when its center is also in
     * workCerterSet.
     */
    private Map<Long, Set<Long>> workStationMap = new HashMap<>();
    /**
     * Column aliases of getWorkEntryInfo's SQL, also used as keys of the maps it returns.
     */
    private static final String FWORKCENTER = "fworkcenter";
    private static final String FWORKSTATION = "fworkstation";
    private static final String FWORKENTRYQTY = "fworkentryqty";
    private static final String FENTRYID = "fentryid";
    /**
     * Material id of the searched product; it stays -1 until getPrInfo finds a materialid filter.
     * getSelectItems writes it into every query as the literal column proMatId.
     */
    private Long proMatId = -1L;

    /**
     * Null unless a control-mode constructor supplied a BOM expand configuration. When set,
     * DateSetTask replaces the parent row's BOM type with one of the three configured type ids
     * before it matches child BOMs.
     */
    private Map<String, Long> expandConfigMap;

    /**
     * Route used by the direct SQL in getQtyEntry and getWorkEntryInfo.
     */
    public final static DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Leaves workCerterSet and workStationMap empty and expandConfigMap null, so no work-station
     * split in the old mode and no configured BOM type apply; purExpand keeps its default true.
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
    }

    /** 新工艺路线， 新参数支持工作站分录过滤 */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, Set<Long> workCerterSet, 
            boolean isWorkStationSplit, Map<Long, Set<Long>> workStationMap) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.isWorkStationSplit = isWorkStationSplit;
        this.workCerterSet = workCerterSet;
        this.workStationMap = workStationMap;
        // Splitting needs both a work-center set and a station map; if either is null or empty the
        // flag is forced off. issuperbom stays false with this constructor.
        if(this.workCerterSet == null || this.workCerterSet.isEmpty()) {
            this.isWorkStationSplit = false;
        }else {
            if(this.workStationMap == null || this.workStationMap.isEmpty()) {
                this.isWorkStationSplit = false;
            }
        }
    }

    // 控制模式
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom, DynamicObject bomExpandConfig) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        // Filling expandConfigMap switches DateSetTask to control mode, where child BOMs are
        // matched by the configured BOM type instead of the parent row's type.
        this.getBomExpandConfigMap(bomExpandConfig);
    }

    /**
     * Same as the control-mode constructor, plus purexpand: false stops the expansion of entries
     * whose material attribute is "10040".
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean issuperbom, DynamicObject bomExpandConfig,
            boolean purexpand) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.getBomExpandConfigMap(bomExpandConfig);
    }

    /**
     * Stores the ids of the configured super, product and order BOM types. A missing type is
     * stored as 0, since ConcurrentHashMap does not accept null values; a type of 0 then matches
     * only child BOMs whose type is 0. Repeated calls overwrite the three keys in the same map.
     */
    public final void getBomExpandConfigMap(DynamicObject bomExpandConfig) {
        if (expandConfigMap == null) {
            expandConfigMap = new ConcurrentHashMap<String, Long>(10);
        }
        DynamicObject superbomtype = bomExpandConfig.getDynamicObject("superbomtype");
        DynamicObject probomtype = bomExpandConfig.getDynamicObject("probomtype");
        DynamicObject orderbomtype = bomExpandConfig.getDynamicObject("orderbomtype");
        expandConfigMap.put("superbomtype", superbomtype == null ? 0 : superbomtype.getLong("id"));
        expandConfigMap.put("probomtype", probomtype == null ? 0 : probomtype.getLong("id"));
        expandConfigMap.put("orderbomtype", orderbomtype == null ? 0 : orderbomtype.getLong("id"));
    }

    /**
     * 单层展BOM
     * 
     * @param filter 查询过滤条件+页面选择条件
     */
    public List<Map<String, Object>> getOneLevelSearch(QFilter[] filter, BigDecimal demandCount) {
        // Returns the first-level entries of the BOMs that match filter, sorted by entrySeq.
        // Quantities come from getSelectItems, which computes commonused in the query from the
        // instance's demandCount field.
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(100);
        String selectItems = getSelectItems("1");

        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems,
                filter, null);
        DataSet ordSet = dataSet.orderBy(new String[] {"entrySeq"});
        try {
            // Any parse failure is wrapped in a KDBizException; both sets are closed in finally
            // whether it fails or not.
            retList = MMCUtils.parseToList(ordSet);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("bomSearchException",
                    ResManager.loadKDString("查询BOM异常：", "BomForwardSearchBusiness_0", "mmc-pdm-business", new Object[0])));
        } finally {
            dataSet.close();
            ordSet.close();
        }
        return retList;
    }

    /**
     * 多层展BOM
     * 
     * @param isshowlast 是否只展示最底层
     */
    public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType,
            boolean isshowlast, Date searchDate, DynamicObject insteadObj, String rondomId) {
        // Runs the full forward expansion through getDataSet and turns the result into row maps.
        // rondomId "0" makes getDataSet take the requested replacement group even when that group
        // has no rows.
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(100);
        DataSet dataSet = null;
        try {
            dataSet = getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId);
            retList = MMCUtils.parseToList(dataSet);

            // Only showType D drops jump-level rows here. For D, getDataSet has expanded only
            // below jump-level rows, so their children stay while the jump rows themselves are
            // removed.
            if (!("D".equals(showType))) {
                return retList;
            }
            // 过滤掉跳层的子项
            int isize = retList.size();
            List<Map<String, Object>> nonJumpList = new ArrayList<Map<String, Object>>(isize);
            for (int i = 0; i < isize; i++) {
                Map<String, Object> aMap = retList.get(i);
                if (!(Boolean) aMap.get("entryisjumplevel")) {
                    nonJumpList.add(aMap);
                }
            }
            return nonJumpList;
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("bomSearchException",
                    ResManager.loadKDString("DataSet转换List失败：", "BomForwardSearchBusiness_1", "mmc-pdm-business", new Object[0])));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 汇总展BOM
     */
    public List<Map<String, Object>> getSumLevelSeach(QFilter[] filter, BigDecimal demandCount) {
        return new ArrayList<Map<String, Object>>(100);
    }

    /**
     * 取得一阶分录DataSet
     */
    public DataSet getLeverDate(QFilter[] allDataFilter) {
        // Queries first-level entries for the given filters with the current select list. All rows
        // of one call share one random prefix in randomId, joined to the BOM version;
        // firstLevelCommonUsed later replaces it per row. The returned set is sorted by entrySeq
        // and must be closed by the caller.
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");

        String selectItems = getSelectItems("1");
        // tmpver carries the top BOM version down to every child row, so grouping for showType B
        // keeps different versions apart.
        selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";

        return QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems, allDataFilter, null)
                .orderBy(new String[] {"entrySeq"});
    }

    /**
     * 最底层的物料id与版本拼接的集合
     */
    public Set<String> getLastIds() {
        // Filled only by getLastLevelSet, so it is empty until getDataSet has reached its result
        // step; the live field is returned, not a copy.
        return this.lastLevelIds;
    }

    /**
     * Sets proMatId from the value of any filter on property materialid; with several such filters
     * the last one wins. The value's text must parse as a long. It has to run before getLeverDate,
     * since getSelectItems reads proMatId.
     */
    private void getPrInfo(QFilter[] globalDataFilter) {
        for (int i = 0; i < globalDataFilter.length; i++) {
            QFilter filter = globalDataFilter[i];
            String field = filter.getProperty();
            Object value = filter.getValue();
            if ("materialid".equals(field)) {
                proMatId = Long.parseLong(value.toString());
            }
        }
    }

    /**
     * 取得子项DataSet 递归实现
     */
    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, String showType, boolean isshowlast,
            Date searchDate, DynamicObject insteadObj, String rondomId) throws Exception {
        // 获取物料id
        getPrInfo(globalDataFilter);

        DataSet retDataSet = null;
        // Replacement-group filter: replaceno equals the id of insteadObj, or 0 when none is
        // given. Its text is used below as a DataSet filter expression, and its value is parsed
        // again in each DateSetTask.
        QFilter insteadNum = new QFilter("replaceno", "=", insteadObj == null ? 0 : insteadObj.get("id"));
        DataSet globalTmpSet = getLeverDate(globalDataFilter);

        // The four columns that work-station splitting and path building fill later are added as
        // nulls, so the row meta used for every level already has them.
        globalTmpSet = globalTmpSet.addNullField(new String[] {"workcenter", "workstation", "workentryqty" , "longmaterialids"});

        // Each filter below is taken from its own copy, so checking globalset for rows does not
        // disturb the sets filtered afterwards.
        DataSet globalTmpSet1 = globalTmpSet.copy();
        DataSet globalset = globalTmpSet1.filter(insteadNum.toString());
        DataSet globalTmpSet2 = globalset.copy();
        DataSet globalDataSet = null;

        try {
            // Group choice: if the requested replacement group has rows, or rondomId is "0", that
            // group is used (or, with isLeaf "true", its rows whose randomId is 'leaf'); otherwise
            // the rows of group 0. E.g. group id 7 with no rows falls back to replaceno 0.
            if (globalset.hasNext() || "0".equals(rondomId)) {
                if ("true".equals(isLeaf)) {
                    globalDataSet = globalTmpSet2.filter(" randomId = 'leaf' ");
                } else {
                    globalDataSet = globalTmpSet.filter(insteadNum.toString());
                }
            } else {
                globalDataSet = globalTmpSet.filter(" replaceno = 0");

            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;

        } finally {
            globalTmpSet.close();
            globalTmpSet1.close();
            globalTmpSet2.close();
            globalset.close();
        }
        // Order matters: feature-type rows are expanded into material rows first, then batch
        // quantities are loaded for every batch-type entry, because firstLevelCommonUsed reads
        // qtyEntrymap.
        List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
        firstLevelList = featureTypeToMat(firstLevelList);
        getQtyEntry(firstLevelList);

        // Computes quantities, splits by work station and rebuilds a DataSet with the same row
        // meta; the two flags it returns decide whether deeper levels are expanded.
        Map<String, Object> fmp = firstLevelCommonUsed(firstLevelList, globalDataSet.getRowMeta());
        globalDataSet = (DataSet) fmp.get("dataset");
        boolean hasjumplevel = (boolean) fmp.get("hasjumplevel");
        boolean hasdata = (boolean) fmp.get("hasdata");

        try {
            // 没有数据直接返回
            if (!hasdata) {
                return globalDataSet;
            }
            // 非超级BOM、没有跳层且展示方式为D/E时不再向下展开
            if (issuperbom || hasjumplevel || !(("D".equals(showType) || "E".equals(showType)))) {
            } else {
                return globalDataSet;
            }

        } catch (Exception e) {
            logger.info(e.toString());
            throw e;

        }

        // One executor per search, named with a fresh UUID. It is shut down in finally and waited
        // on for at most five minutes; work still running after that is not waited for.
        ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());

        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());

        try {
            // builder collects the rows of every deeper level. getEntryDataSet closes the set it
            // is given, so a copy is passed and globalDataSet stays usable for the union below.
            builder = getEntryDataSet(allDataFilter, builder, globalDataSet.copy(), exec, 0, searchDate, insteadNum, showType);
        } catch (MoreLevleException e1) {
            throw new KDBizException(e1,
                    new ErrorCode("dead-cycle", ResManager.loadKDString("查询目标出现死循环",
                            "BomForwardSearchBusiness_2", "mmc-pdm-business", new Object[0])));

        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        } finally {
            try {
                exec.shutdown();
                // 最多等待5分钟
                exec.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                logger.info(e.toString());
            }
        }

        DataSet searchDataSet = builder.build();

        // Built before the showType branch, so lastLevelIds is filled for every search that
        // reaches this point, not only for showType B.
        DataSet lastLevelDataSet = getLastLevelSet(globalDataSet);

        // With no child rows at any depth the first level is returned alone, whatever the
        // showType.
        if (searchDataSet.hasNext()) {
            // A, D and E return the tree: first level and descendants unioned and sorted by
            // longnumber.
            if ("A".equals(showType) || "D".equals(showType) || "E".equals(showType)) {
                retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
            } else if ("B".equals(showType)) {
                // B sums commonused per getShowTogeterItems key: over bottom-level rows only when
                // isshowlast, otherwise over all rows, then sorted by entry material. Any other
                // showType leaves the result null.
                if (isshowlast) {
                    String showItems = getShowTogeterItems();
                    retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused").finish();
                } else {
                    retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
                    String showItems = getShowTogeterItems();
                    retDataSet = retDataSet.groupBy(showItems.split(",")).sum("commonused").finish()
                            .orderBy(new String[] {"entrymaterialId"});
                }
            }

        } else {
            retDataSet = globalDataSet.copy();
        }

        return retDataSet;
    }

    /** 计算longmaterialids字段 */
    private void setLongMaterialIds(List<Map<String, Object>> levelList) {
        // Only in the new work-station mode; each row's path of material ids is built by
        // WorkStationSplitBusiness with no parent map.
        if(MMCUtils.isNewWsMode()) {
            for(int i = 0 ; i < levelList.size(); i++) {
                Map<String, Object> map = levelList.get(i);
                map.put("longmaterialids", WorkStationSplitBusiness.genLongMaterialIdsMftbom(null, map));
            }
        }
    }
    
    /**
     * Splits first-level rows per allowed work station. In the new work-station mode
     * WorkStationSplitBusiness does the split, with demandCount as both demand and parent
     * quantity. Otherwise rows go through workCenterEntryFilter; a row that is a jump level, has
     * no work entries or no allowed station keeps one copy with work center 0, station 0 and
     * quantity 0. Null or empty input is returned unchanged.
     */
    private List<Map<String, Object>> firstLevelSplit(List<Map<String, Object>> firstLevelList){
        if(firstLevelList == null || firstLevelList.isEmpty()){
            return firstLevelList;
        }
        if (MMCUtils.isNewWsMode()) {
            this.setLongMaterialIds(firstLevelList);
            return WorkStationSplitBusiness.splitWorkStation(firstLevelList, this.workCerterSet, this.workStationMap, this.demandCount, this.demandCount);
        }
        List<Map<String, Object>> retList = new ArrayList<>(firstLevelList.size());
        if(firstLevelList == null || firstLevelList.isEmpty()){
            return firstLevelList;
        }
        // Stays null when the work-station filter is off, which sends every row down the unsplit
        // branch.
        Map<Long, List<Map<String, Object>>> workEntryMap = null;
        if(this.isWorkStationFilter()) {
            workEntryMap = this.getWorkEntryInfo(firstLevelList);
        }
        int size = firstLevelList.size();
        for(int i = 0 ; i < size ; i++){
            Map<String, Object> childMap = firstLevelList.get(i);
            long entryId = (long) childMap.get("entry_Id");
            
            boolean entryisjumplevel = (boolean) childMap.get("entryisjumplevel");
            
            if(entryisjumplevel ||  workEntryMap == null){
                childMap.put("workcenter", 0L);
                childMap.put("workstation", 0L);
                childMap.put("workentryqty", BigDecimal.ZERO);
                retList.add(childMap);
                continue;
            }
            List<Map<String, Object>> workEntryList = workEntryMap.get(entryId);
            // demandCount is the parent quantity here, so the factor pCommonused / demandCount in
            // workCenterEntryFilter is 1 and first-level station quantities keep their stored
            // values.
            List<Map<String, Object>> workSplitList = workCenterEntryFilter(childMap, workEntryList, this.demandCount);
            if(workSplitList == null || workSplitList.isEmpty()){
                childMap.put("workcenter", 0L);
                childMap.put("workstation", 0L);
                childMap.put("workentryqty", BigDecimal.ZERO);
                retList.add(childMap);
                continue;
            }
            // The original row is replaced by one copy per allowed station.
            retList.addAll( workSplitList);
        }
        return retList;
    }

    /**
     * Returns one copy of childMap per work entry whose center is in workCerterSet and whose
     * station is in that center's set, or null when there are no entries or the filter is off.
     * Each copy's workentryqty is the stored quantity × pCommonused / demandCount at 12
     * significant digits, e.g. 4 × 6 / 2 = 12. An empty list means no entry matched; callers then
     * keep the row with zeros.
     */
    private List<Map<String, Object>> workCenterEntryFilter(Map<String, Object> childMap, 
            List<Map<String, Object>> workEntryList, BigDecimal pCommonused) {
        if(workEntryList == null || workEntryList.isEmpty()){
            return null;
        }
        if(!this.isWorkStationFilter()) {
            return null;
        }
        int size = workEntryList.size();
        List<Map<String, Object>> retList = new ArrayList<>(size);
        
        for(int i = 0 ; i < size ; i++){
            Map<String , Object> workEntryObj = workEntryList.get(i);
            long workcenter = (long) workEntryObj.get(FWORKCENTER);
            long workstation = (long) workEntryObj.get(FWORKSTATION);
            BigDecimal workEntryqty = (BigDecimal) workEntryObj.get(FWORKENTRYQTY);
            if(workCerterSet.contains(workcenter)) {
                Set<Long> workStationSet = workStationMap.get(workcenter);
                if(workStationSet != null && workStationSet.contains(workstation)){
                	workEntryqty = workEntryqty.multiply(pCommonused).divide(this.demandCount,new MathContext(12));
                    Map<String, Object> newMap = mapCopy(childMap);
                    if(newMap == null ||newMap.isEmpty()){
                        continue;
                    }
                    newMap.put("workcenter", workcenter);
                    newMap.put("workstation", workstation);
                    newMap.put("workentryqty", workEntryqty);
                    retList.add(newMap);
                }
            }
        }
        return retList;
        
    }

    /**
     * Computes each first-level row's quantity from demandCount and gives the row a fresh
     * randomId. It also reports whether any row is a jump level and whether any row is left. Rows
     * of other quantity types keep the query's demandCount × numerator / denominator. The rows are
     * then split by work station and, in the new work-station mode, given their longmaterialids.
     */
    private Map<String, Object> firstLevelCommonUsed(List<Map<String, Object>> firstLevelList, RowMeta rowMeta) {

        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
        boolean hasJumpLevel = false;
        int size = firstLevelList.size();
        for (int i = 0; i < size; i++) {
            // Each row gets its own random id, replacing the query-wide one. DateSetTask appends
            // "-" and a new id for each child, so randomId traces a row's path from the first
            // level.
            UUID uuid = UUID.randomUUID();
            String randomId = uuid.toString().replace("-", "");

            Map<String, Object> firstLevelMap = firstLevelList.get(i);
            //子项用量分子，分母
            BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator");
            BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator");
            //固定损耗，损耗率
            BigDecimal childEntryQtyFixscrap = (BigDecimal) firstLevelMap.get("entryfixscrap");
            BigDecimal childEntryQtyScraprate = (BigDecimal) firstLevelMap.get("entryscraprate");
            
            String issolid = (String) firstLevelMap.get("issolid");
            long childEntryId = (long) firstLevelMap.get("entry_Id");
            String entryqtytype = (String) firstLevelMap.get("entryqtytype");

            firstLevelMap.put("randomId", randomId);
            
            // A null jump flag counts as not jumping.
            Object jumpObj = firstLevelMap.get("entryisjumplevel");
            if(jumpObj != null && (boolean) jumpObj){
                hasJumpLevel = true;
            }
            
            BigDecimal childCommonused = BigDecimal.ZERO;
            // Batch rows use demandCount as the parent quantity to pick the batch range; e.g. with
            // demandCount 10 and a non-fixed range 0 to 100 with ratio 3/2, commonused is 15. The
            // matched range's ratio, scrap values and issolid are written back to the row.
            if ("C".equals(entryqtytype)) { // 分批用量
                Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId, demandCount, childEntryQtyNumerator,
                        childEntryQtyDenominator);
                childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
                childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
                childEntryQtyFixscrap = (BigDecimal) retQtyMap.getOrDefault("entryfixscrap", childEntryQtyFixscrap);
                childEntryQtyScraprate = (BigDecimal) retQtyMap.getOrDefault("entryscraprate", childEntryQtyScraprate);
                issolid = (String) retQtyMap.getOrDefault("issolid", issolid);
                childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
                
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("entryfixscrap", childEntryQtyFixscrap);
                firstLevelMap.put("entryscraprate", childEntryQtyScraprate);
                firstLevelMap.put("issolid", issolid);
                
                firstLevelMap.put("commonused", childCommonused);
                retList.add(firstLevelMap);
                
            } else if ("B".equals(entryqtytype)) { // 固定用量
            	// Fixed usage ignores the demand: 3 / 2 gives 1.5 whatever demandCount is.
            	// parentfxd "1" is passed on by DateSetTask to every descendant.
            	childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator,new MathContext(12));
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("commonused", childCommonused);
                firstLevelMap.put("parentfxd", "1");
                retList.add(firstLevelMap);
            } else {// 比例用量
                retList.add(firstLevelMap);
            }

        }
        // Splitting runs after the quantities are set, so each station copy carries the computed
        // commonused.
        retList = firstLevelSplit(retList);
        DataSet ds = MMCUtils.parseToDataSet(this, retList, rowMeta);
        
        Map<String, Object> returnMap = new HashMap<String, Object>(4);
        returnMap.put("dataset", ds);
        returnMap.put("hasjumplevel", hasJumpLevel);
        // hasdata counts rows after feature expansion and station splitting, so a level whose rows
        // were all dropped reports no data.
        returnMap.put("hasdata", retList.size() > 0);
        return returnMap;
    }

    /**
     * Unions descendants with the first level and sorts by longnumber as text. A child's
     * longnumber is its parent's plus "-" and its entry id, e.g. "101-205", so it sorts right
     * after "101" and before a sibling "1010", since "-" sorts before digits.
     */
    public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
        DataSet retDataSet = searchDataSet.union(globalDataSet);

        retDataSet = retDataSet.orderBy(new String[] {"longnumber asc"});
        return retDataSet;
    }

    /**
     * 取得子项行级钻取，递归最后两条数据有相同的父ID，作为获取所有父ID的保存，父与子始终用父ID和子物料ID绑定
     */
    public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter, DataSetBuilder builder, DataSet globalDataSet,
            ExecutorService exec, int level, Date searchDate, QFilter insteadNum, String showType) throws Exception {
        // Cleared before the child query, so getSelectItems emits bomlevel as the bare entry
        // sequence, which DateSetTask joins to the parent's bomlevel.
        isFisrt = false;
        try {
            // level is the depth of this call, starting at 1; a depth of 31 is treated as a cycle.
            level++;
            if (level > 30) {
                throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环",
                        "BomForwardSearchBusiness_3", "mmc-pdm-business", new Object[0]));
            }
            RowMeta rowMeta = globalDataSet.getRowMeta();

            List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<FutureTask<List<Map<String, Object>>>>(32);

            Set<Long> mids = new HashSet<Long>(10000);
            // First pass over the parents: checks each for a repeated entry and gathers the
            // material ids whose BOMs are to be queried.
            DataSet tmpGLDataSet = globalDataSet.copy();
            try {
                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();

                    if (isRepeatBom(tmpRow)) {
                        throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环",
                                "BomForwardSearchBusiness_4", "mmc-pdm-business", new Object[0]));
                    }
                    long entryMaterialId = tmpRow.getLong("entrymaterialId");
                    String entryType = tmpRow.getString("entrytype");
                    // A material entry (type A) without a material cannot be expanded and stops
                    // the search; a feature entry (type B) without a material is just skipped
                    // below.
                    if (entryMaterialId <= 0 && "A".equals(entryType)) {
                        String number = tmpRow.getString("number");
                        throw new KDBizException(ResManager.loadKDString("BOM[%s]分录对应子物料出现空值",
                                "BomForwardSearchBusiness_5", "mmc-pdm-business", new Object[] {number}));
                    }
                    // 展开物料的处理
                    if ((!("D".equals(showType) || "E".equals(showType))) || tmpRow.getBoolean("entryisjumplevel")) {
                        // 共用物料是否展开
                        if (purExpand || !"10040".equals(tmpRow.getString("entrymaterialattr"))) {
                            if (entryMaterialId <= 0 && "B".equals(entryType)) {
                                continue;
                            }
                            mids.add(entryMaterialId);
                        }
                    }
                }
                // Nothing to expand: the recursion ends and builder is returned as it is.
                if (mids.isEmpty()) {
                    return builder;
                }

            } catch (Exception e) {
                logger.info("获取下层物料出错：" + e.getMessage());
                throw e;
            } finally {
                tmpGLDataSet.close();
            }

            // Child query: the BOMs of the collected materials, further limited by allDataFilter.
            QFilter material = new QFilter("materialid", "in", mids);

            DataSet leverData = getLeverDate((QFilter[]) ArrayUtils.add(allDataFilter, material));

            leverData = leverData.addNullField(new String[] {"workcenter", "workstation", "workentryqty" , "longmaterialids"});

            Algo algo = Algo.create(getClass().getName());
            DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);
            // childLeverData starts as an empty set with the parent row meta and collects this
            // level's matched children batch by batch.
            DataSet childLeverData = childLeverBuild.build();

            try {
                List<Map<String, Object>> childList = MMCUtils.parseToList(leverData);
                if (childList.isEmpty()) {
                    return builder;
                }
                
                Map<Long, List<Map<String, Object>>> workEntryMap = null;
                // new ws模式下不需要workEntryMap
                if(!MMCUtils.isNewWsMode() && this.isWorkStationFilter()) {
                    workEntryMap = this.getWorkEntryInfo(childList);
                }
                // Feature rows are expanded and batch ranges loaded before any task starts, since
                // tasks read qtyEntrymap.
                childList = featureTypeToMat(childList);
                getQtyEntry(childList);

                // The child maps pass through a DataSet built on the parent row meta and back to a
                // list; newChildList is then shared by all tasks of this level.
                DataSet entryDataSet = MMCUtils.parseToDataSet(getClass(), childList, rowMeta);

                List<Map<String, Object>> newChildList = null;

                newChildList = MMCUtils.parseToList(entryDataSet.copy());

                // 遍历父项
                tmpGLDataSet = globalDataSet.copy();

                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    // The same two conditions as in the first pass decide which parents get a
                    // task.
                    if ((!("D".equals(showType) || "E".equals(showType))) || tmpRow.getBoolean("entryisjumplevel")) {
                        // 共用物料是否展开
                        if (purExpand || !"10040".equals(tmpRow.getString("entrymaterialattr"))) {
                            // Each task gets its own iterator over the shared child list, so tasks
                            // scan it independently; a task copies a child map before changing it.
                            FutureTask<List<Map<String, Object>>> ft = new FutureTask<List<Map<String, Object>>>(
                                    new DateSetTask(newChildList.iterator(), tmpRow, level, insteadNum, workEntryMap));
                            taskList.add(ft);
                            exec.submit(ft);

                            // 每500个任务汇总一次结果集
                            if (taskList.size() % 500 == 0) {
                                DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
                                // 将子项连接的数据和下层数据连接
                                childLeverData = childLeverData.union(childTmpData);
                                taskList.clear();
                            }
                        }
                    }

                }
            } catch (Exception e) {
                logger.info("查询下层BOM出错：" + e.getMessage());
                throw e;
            } finally {
                tmpGLDataSet.close();
                leverData.close();
            }

            // Collects the remaining tasks; their rows also go into builder.
            DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
            // 将子项连接的数据和下层数据连接
            childLeverData = childLeverData.union(childTmpData);
            taskList.clear();

            // No parent at this level found a child, so the recursion ends.
            if (!childLeverData.hasNext()) {
                return builder;
            }

            // The children found here become the parents of the next level; the recursive call
            // closes the copy it is given.
            DataSet nextleverData = childLeverData.copy();
            try {
                if (nextleverData != null && nextleverData.hasNext()) {
                    // "lastLevel2" is overwritten at each deeper level, and the set it replaces is
                    // closed. After the recursion it holds the parents handed to the deepest call.
                    DataSet lastLevel2 = lastDataSetMap.put("lastLevel2", nextleverData.copy());
                    if (lastLevel2 != null) {
                        lastLevel2.close();
                    }
                    // level has already been incremented, so the next call works one level deeper.
                    builder = getEntryDataSet(allDataFilter, builder, nextleverData.copy(), exec, level, searchDate, insteadNum,
                            showType);
                }
            } catch (Exception e1) {
                StackTraceElement[] stackTrace = e1.getStackTrace();
                logger.info("循环方法调用失败：" + Arrays.toString(stackTrace));
                throw e1;
            } finally {
                if (childLeverData != null) {// 关闭递归过程中后面生成的数据
                    childLeverData.close();
                }
                if (nextleverData != null) {// 关闭递归过程中后面生成的数据
                    nextleverData.close();
                }

            }

            return builder;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw e;
        } finally {
            // The parent set passed in is closed here on every path, so callers hand over copies.
            globalDataSet.close();
        }

    }

    /**
     * Waits for each future in submission order and returns a DataSet of this batch's rows;
     * unionDataChild also appends the same rows to the shared builder. A null result, from a
     * parent with no children, adds nothing; a failed task rethrows through futureTask.get.
     */
    private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList, RowMeta rowMeta, DataSetBuilder builder)
            throws Exception {
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);

        for (int i = 0; i < taskList.size(); i++) {
            FutureTask<List<Map<String, Object>>> futureTask = taskList.get(i);
            if (futureTask != null) {
                try {
                    List<Map<String, Object>> childList =  futureTask.get();
                    if(childList != null){
                        curbuilder = unionDataChild(childList, rowMeta, builder, curbuilder);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        return curbuilder.build();
    }

    /**
     * Turns each child map into a value array in the order of the row meta's field names, a
     * missing key giving null, and appends that array to both the shared builder and the batch
     * builder.
     */
    public DataSetBuilder unionDataChild(List<Map<String, Object>> childList, RowMeta rowMeta, DataSetBuilder builder,
            DataSetBuilder curbuilder) {
        if(childList.isEmpty()){
            return curbuilder;
        }
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < childList.size(); i++) {
            Map<String, Object> map = childList.get(i);
            Object[] objArray = new Object[map.size()];
            for (int k = 0; k < names.length; k++) {
                String fiedName = names[k];
                Object value = map.get(fiedName);
                objArray[k] = value;
            }
            builder.append(objArray);
            curbuilder.append(objArray);
        }

        return curbuilder;
    }

    /**
     * 正查thread类
     */
    private class DateSetTask implements Callable<List<Map<String, Object>>> {

        /**
         * One task's inputs: the parent row, an iterator over every candidate child map of the
         * level, the recursion depth, the replacement-group filter, and the old-mode work entries,
         * which are null when not used.
         */
        private Row row = null;
        private Iterator<Map<String, Object>> childList = null;
        private int level = 0;
        private QFilter insteadNum = null;
        private Map<Long, List<Map<String, Object>>> workEntryMap;

        public DateSetTask(Iterator<Map<String, Object>> childList, Row row, int level, QFilter insteadNum,
                Map<Long, List<Map<String, Object>>> workEntryMap) {
            this.childList = childList;
            this.row = row;
            this.level = level;
            this.insteadNum = insteadNum;
            this.workEntryMap = workEntryMap;
        }

        /**
         * Finds the child BOM entries of one parent row, computes their quantities, tree keys and
         * work-station split, and keeps one replacement group. Returns null when none match, after
         * recording the parent as a last-level row.
         */
        @Override
        public List<Map<String, Object>> call() throws Exception {
            // The task's level is one deeper than the call that made it. levelStr is "--" repeated
            // level − 1 times followed by the level, so children of first-level rows get "--2" and
            // their children "----3".
            level++;
            String levelStr  = "";
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < level - 1; i++) {
                str.append("--");
            }

            levelStr = str.append(level).toString();

            long entrymaterialId = row.getLong("entrymaterialId");
            long entryversion = row.getLong("entryversion");
            long entryauxproperty = row.getLong("entryauxproperty");
            String bomlevel = String.valueOf(row.get("bomlevel"));
            BigDecimal commonused = row.getBigDecimal("commonused");
            String longnumber = row.getString("longnumber");
            String randomId = row.getString("randomId");
            String entryconfigproperties = row.getString("entryconfigproperties");
            // 页面选择bom类型展开的处理
            long bomType = row.getLong("type");
            long tmpver = row.getLong("tmpver");
            long entryConfigCode = row.getLong("entryConfigCode");

            // In control mode the parent's BOM type is replaced: configuration property "2" or "3"
            // selects the super BOM type, any other the product BOM type, and a nonzero entry
            // configured code overrides both with the order BOM type. E.g. property "2" with code
            // 0 uses superbomtype.
            if (BomForwardSearchBusiness.this.expandConfigMap != null) {
                if ("2".equals(entryconfigproperties) || "3".equals(entryconfigproperties)) {
                    bomType = BomForwardSearchBusiness.this.expandConfigMap.get("superbomtype");
                } else {
                    bomType = BomForwardSearchBusiness.this.expandConfigMap.get("probomtype");
                }
                // 如果有配置属性，按照控制配置bom类型展开
                if (entryConfigCode != 0) {
                    bomType = BomForwardSearchBusiness.this.expandConfigMap.get("orderbomtype");
                }

            }
            
            String parentLongMaterialIds =  row.getString("longmaterialids");
            boolean isNewWsMode = MMCUtils.isNewWsMode();
            
            List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

            while (childList.hasNext()) {
                Map<String, Object> childMap = childList.next();

                long childMaterialId = (long) childMap.get("materialId");
                long childBomType = (long) childMap.get("type");
                long childVersionId = (long) childMap.get("bomVer");
                long auxproperty = (long) childMap.get("auxproperty");
                long childConfigCode = (long) childMap.get("configCode");
                BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator");
                BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator");

                BigDecimal childEntryQtyFixscrap = (BigDecimal) childMap.get("entryfixscrap");
                BigDecimal childEntryQtyScraprate = (BigDecimal) childMap.get("entryscraprate");
                
                String issolid = (String) childMap.get("issolid");
                
                String childEntryId = (String) childMap.get("entryId");
                String childEntrySeq = (String) childMap.get("entrySeq");
                String entryqtytype = (String) childMap.get("entryqtytype");

                long entryId = (long) childMap.get("entry_Id");

                // A child BOM belongs to this parent only if its material, version, configured
                // code and auxiliary property equal those of the parent's entry, and its type
                // equals bomType.
                if (entrymaterialId == childMaterialId && entryversion == childVersionId && entryConfigCode == childConfigCode
                        && entryauxproperty == auxproperty && bomType == childBomType) {
                    // The map is shared by every task of this level, so it is copied before any
                    // field is written.
                    childMap = new HashMap<>(childMap);
                    BigDecimal childCommonused = new BigDecimal("0");
                    // Batch usage uses the parent's commonused to pick the range. Fixed usage is
                    // numerator / denominator alone. Ratio usage is parent commonused × numerator
                    // / denominator at 12 significant digits, e.g. 6 × 2 / 3 = 4.
                    if ("C".equals(entryqtytype)) { // 分批用量
                        Map<String, Object> retQtyMap = getQtyEntryCommonused(entryId, commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                        childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
                        childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
                        childEntryQtyFixscrap = (BigDecimal) retQtyMap.getOrDefault("entryfixscrap", childEntryQtyFixscrap);
                        childEntryQtyScraprate = (BigDecimal) retQtyMap.getOrDefault("entryscraprate", childEntryQtyScraprate);
                        issolid = (String) retQtyMap.getOrDefault("issolid", issolid);
                        childCommonused = (BigDecimal) retQtyMap.get("childCommonused");

                        childMap.put("entryqtynumerator", childEntryQtyNumerator);
                        childMap.put("entryqtydenominator", childEntryQtyDenominator);
                        
                        childMap.put("entryfixscrap", childEntryQtyFixscrap);
                        childMap.put("entryscraprate", childEntryQtyScraprate);
                        childMap.put("issolid", issolid);
                    }else if("B".equals(entryqtytype)){
                    	childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator,new MathContext(12));
                    }else{
                        childCommonused = commonused.multiply(childEntryQtyNumerator).divide(childEntryQtyDenominator,new MathContext(12));
                    }

                    UUID uuid = UUID.randomUUID();
                    String newRandomId = uuid.toString().replace("-", "");

                    // Tree keys: bomlevel "1.2" and entry sequence "3" give "1.2.3"; longnumber
                    // "101" plus entryId "-205" gives "101-205"; randomId appends "-" and a new
                    // id.
                    String childBomlevel = bomlevel + "." + childEntrySeq;
                    String childLongNumber = longnumber + childEntryId;
                    String childRandomId = randomId + "-" + newRandomId;

                    childMap.put("commonused", childCommonused);
                    childMap.put("bomlevel", childBomlevel);
                    childMap.put("level", levelStr);
                    childMap.put("longnumber", childLongNumber);
                    childMap.put("randomId", childRandomId);
                    childMap.put("tmpver", tmpver);
                    // tmpver keeps the top BOM version, and pcommonused the parent's quantity.
                    childMap.put("pcommonused", commonused);

                    // parentfxd becomes "1" when the parent has it or this entry is fixed usage,
                    // and then holds for every row below.
                    if ("1".equals(row.getString("parentfxd"))) {
                        childMap.put("parentfxd", "1");
                    } else {
                        if ("B".equals(entryqtytype)) {
                            childMap.put("parentfxd", "1");
                        }
                    }
                    // new ws模式只计算longmaterialids，工作站拆分在循环后统一处理
                    if(isNewWsMode){
                        Long entryMaterialId = PlatformUtils.getLongValue(childMap, "entrymaterialId");
                        if(PlatformUtils.isNullLong(entryMaterialId)){
                            //父项的整路径物料ID:A%B%C
                            childMap.put("longmaterialids", parentLongMaterialIds);
                        }else{
                            String currentLongMaterialIds = parentLongMaterialIds + 
                                    "%" + entryMaterialId;
                            childMap.put("longmaterialids", currentLongMaterialIds);
                        }
                        retChildList.add(childMap);
                        continue;
                    }else{
                    	// Old mode: the same rules as firstLevelSplit, but station quantities are
                    	// scaled by the parent's commonused rather than by demandCount.
                    	boolean entryisjumplevel = (boolean) childMap.get("entryisjumplevel");
        				if (entryisjumplevel || workEntryMap == null) {
        					childMap.put("workcenter", 0L);
        					childMap.put("workstation", 0L);
        					childMap.put("workentryqty", BigDecimal.ZERO);
        					retChildList.add(childMap);
        					continue;
        				}
        				List<Map<String, Object>> workEntryList = workEntryMap.get(entryId);
        				List<Map<String, Object>> workSplitList = workCenterEntryFilter(childMap, workEntryList,
        						commonused);
        				if (workSplitList == null || workSplitList.isEmpty()) {
        					childMap.put("workcenter", 0L);
        					childMap.put("workstation", 0L);
        					childMap.put("workentryqty", BigDecimal.ZERO);
        					retChildList.add(childMap);
        					continue;
        				}
        				retChildList.addAll(workSplitList);
                    }
                }
            }
            // new ws模式下按工作站拆分子项
            if(isNewWsMode && !retChildList.isEmpty()) {
                retChildList = WorkStationSplitBusiness.splitWorkStation(retChildList, 
                        BomForwardSearchBusiness.this.workCerterSet, 
                        BomForwardSearchBusiness.this.workStationMap, 
                        BomForwardSearchBusiness.this.demandCount, commonused);
            }
            // No matching child: the parent becomes a bottom row for getLastLevelSet, and the null
            // result adds nothing in getThreadResult.
            if(retChildList.isEmpty()) {
                lastDataSetList.add(row);
                return null;
            }

            List<Map<String, Object>> requestedGroupList = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> groupZeroList = new ArrayList<Map<String, Object>>();

            // Children of the requested replacement group are kept if there are any, otherwise
            // those of group 0. E.g. requested 7 with children in groups 0, 7, 7 and 3 keeps the
            // two group 7 rows; with no group 7 rows it keeps the group 0 row. If neither exists
            // an empty list is returned and the parent is not recorded as a bottom row.
            long replaceno = Long.parseLong(insteadNum.getValue() + ""); // 替换组

            for (int i = 0; i < retChildList.size(); i++) {
                Map<String, Object> childMap = retChildList.get(i);
                long childReplaceNo = (long) childMap.get("replaceno"); // 替换组

                if (replaceno == childReplaceNo) {
                    requestedGroupList.add(childMap);
                }
                if (childReplaceNo == 0) {
                    groupZeroList.add(childMap);
                }
            }

            if (!requestedGroupList.isEmpty()) {
                retChildList = Collections.synchronizedList(requestedGroupList);
            } else {
                retChildList = Collections.synchronizedList(groupZeroList);
            }

            return retChildList;
        }

    }

    /**
     * 获取分批用量分录的固定用量，子项用量分子，分母
     */
    private Map<String, Object> getQtyEntryCommonused(long entryId, BigDecimal parentCommonused,
            BigDecimal entryNumerator, BigDecimal entryDenominator) {
        // Returns childCommonused, entryNumerator and entryDenominator; when a batch range matched
        // it also returns entryfixscrap, entryscraprate and issolid, which callers otherwise leave
        // as they were.
        BigDecimal childCommonused = BigDecimal.ONE;
        Map<String, Object> retMap = new HashMap<>(16);

        List<JSONObject> list = qtyEntrymap.get(entryId);
        // An entry with no batch rows is proportional with its own ratio.
        if (list == null) {
            // 非分批用量分录
            childCommonused = parentCommonused.multiply(entryNumerator).divide(entryDenominator,new MathContext(12));
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }
        JSONObject bomQtyObj = null;
        int size = list.size();
        // The first range in list order with start <= parent quantity < end wins; with ranges
        // 0–100 and 100–500, a parent quantity of 100 selects the second.
        for (int i = 0; i < size; i++) {
            JSONObject bomObj = list.get(i);
            BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
            if (startqty.compareTo(parentCommonused) <= 0 && endtqty.compareTo(parentCommonused) > 0) {
                bomQtyObj = bomObj;
                break;
            }
        }

        // No range contains the parent quantity, so the entry's own ratio applies.
        if (bomQtyObj == null) {
        	childCommonused = parentCommonused.multiply(entryNumerator).divide(entryDenominator,new MathContext(12));
            // 没有匹配的分批区间
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }

        BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
        BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
        BigDecimal qtyentryfixscrap = bomQtyObj.getBigDecimal("qtyentryfixscrap");
        BigDecimal qtyentryscraprate = bomQtyObj.getBigDecimal("qtyentryscraprate");
        
        boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");     
        // Step-fixed range: the quantity is numerator / denominator, independent of the parent,
        // e.g. 5 / 1 = 5, and issolid is "true".
        if (isstepfix) {
        	childCommonused = qtyentryqtynumerator.divide(qtyentryqtydenominator,new MathContext(12));
            // 固定用量
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", qtyentryqtynumerator);
            retMap.put("entryDenominator", qtyentryqtydenominator);
            retMap.put("entryfixscrap", qtyentryfixscrap);
            retMap.put("entryscraprate", qtyentryscraprate);
            retMap.put("issolid", "true");
            return retMap;

        } else {
        	// Otherwise the range's ratio scales the parent quantity, e.g. 150 × 1 / 10 = 15, and
        	// issolid is "false".
        	childCommonused = parentCommonused.multiply(qtyentryqtynumerator).divide(qtyentryqtydenominator, new MathContext(12));
            // 非固定用量
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", qtyentryqtynumerator);
            retMap.put("entryDenominator", qtyentryqtydenominator);

            retMap.put("entryfixscrap", qtyentryfixscrap);
            retMap.put("entryscraprate", qtyentryscraprate);

            retMap.put("issolid", "false");
            return retMap;
        }

    }

    /**
     * 一度取得分批用量数据
     */
    private void getQtyEntry(List<Map<String, Object>> levelList) {

        // Loads the batch ranges of every batch-usage entry in levelList with one query and files
        // them in qtyEntrymap by entry id. A list with no batch entries runs no query.
        if (levelList == null) {
            return;
        }
        Set<Long> entryIdSet = new HashSet<>(16);
        for (int i = 0; i < levelList.size(); i++) {
            Map<String, Object> childMap = levelList.get(i);

            
            String entryqtytype = String.valueOf(childMap.get("entryqtytype"));// 用量类型：分批用量(C)，固定用量(B)，比例用量
            if ("C".equals(entryqtytype)) {// 分批用量
                long entryId = Long.parseLong(childMap.get("entry_Id").toString());
                
                entryIdSet.add(entryId);
            }
        }
        if (entryIdSet.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbatchstartqty as qtyentrybatchstartqty ");
        sql.append(",fbatchendqty as qtyentrybatchendqty");
        sql.append(",fisstepfix as qtyentryisstepfix");

        sql.append(",fqtynumerator as qtyentryqtynumerator");
        sql.append(",fqtydenominator as qtyentryqtydenominator");
        sql.append(",ffixscrap as qtyentryfixscrap");
        sql.append(",fscraprate as qtyentryscraprate");
        sql.append(",fentryid as entryId");

        sql.append(" from t_pdm_mftbomqtyentry ");
        sql.append(" where ");
        sql.appendIn("fentryid", entryIdSet.toArray());
        // The handler fills qtyEntrymap as a side effect and returns null; rows are appended to
        // any list already held for the entry id.
        DB.query(scmDBRoute, sql, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    long entryId = rs.getLong("entryId");
                    BigDecimal qtyentrybatchstartqty = rs.getBigDecimal("qtyentrybatchstartqty");
                    BigDecimal qtyentrybatchendqty = rs.getBigDecimal("qtyentrybatchendqty");
                    boolean qtyentryisstepfix = rs.getBoolean("qtyentryisstepfix");
                    BigDecimal qtyentryqtynumerator = rs.getBigDecimal("qtyentryqtynumerator");
                    BigDecimal qtyentryqtydenominator = rs.getBigDecimal("qtyentryqtydenominator");
                    BigDecimal qtyentryfixscrap = rs.getBigDecimal("qtyentryfixscrap");
                    BigDecimal qtyentryscraprate = rs.getBigDecimal("qtyentryscraprate");
                    JSONObject json = new JSONObject();
                    json.put("qtyentrybatchstartqty", qtyentrybatchstartqty);
                    json.put("qtyentrybatchendqty", qtyentrybatchendqty);
                    json.put("qtyentryisstepfix", qtyentryisstepfix);
                    json.put("qtyentryqtynumerator", qtyentryqtynumerator);
                    json.put("qtyentryqtydenominator", qtyentryqtydenominator);
                    json.put("qtyentryfixscrap", qtyentryfixscrap);
                    json.put("qtyentryscraprate", qtyentryscraprate);

                    List<JSONObject> list = qtyEntrymap.get(entryId);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(json);
                    qtyEntrymap.put(entryId, list);

                }

                rs.close();
                return null;
            }
        });

    }

    /**
     * 判断递归是否是死循环：根据DataSet longnumber字段判断
     */
    private boolean isRepeatBom(Row row) {
        // Returns false whenever it returns; a cycle is reported by throwing a KDBizException
        // instead.
        boolean retFlag = false;
        // 判断当前分录ID在长编码中是否重复出现
        long entryId = row.getLong("entry_Id");
        String longnumber = row.getString("longnumber");
        String lastEntryId = String.valueOf(entryId);

        // The row's entry id occurring more than once in its longnumber means the path has passed
        // this entry before, e.g. entry 101 in "101-205-101". The error names the number of the
        // row's BOM material; if that material is not found, no error is raised.
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);

        if (longnumber.indexOf(lastEntryId) < lastEntryIndex) {
            QFilter filter = new QFilter("id", "=", row.getLong("materialId"));
            try (DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_material",
                    "id,number", new QFilter[] {filter}, null)) {
                if (materialMtfDataSet.hasNext()) {
                    Row tmpRow = materialMtfDataSet.next();
                    String number = tmpRow.getString("number");

                    throw new KDBizException(String.format(
                            ResManager.loadKDString("查询目标在节点【%s】处出现死循环", "BomForwardSearchBusiness_6", "mmc-pdm-business", new Object[0]),
                            number));
                }
            }
        }
        return retFlag;
    }

    /**
     * 递归层级超过30层的异常类
     */
    private static class MoreLevleException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * Raised when getEntryDataSet goes deeper than 30 levels; getDataSet turns it into a
         * dead-cycle KDBizException.
         */
        public MoreLevleException(String msg) {
            super(msg);
        }
    }

    /**
     * 取得最后一级的数据
     */
    private DataSet getLastLevelSet(DataSet globalDataSet) {
        // Bottom rows for showType B: the deepest parent set from lastDataSetMap, unioned with the
        // parents that found no children; if both are missing, the first level itself. The
        // material-and-version key of each of these rows is added to lastLevelIds.
        DataSet lastLevelDataSet = lastDataSetMap.get("lastLevel2");

        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());

        DataSet lastLevelSet = null;
        for (int i = 0; i < lastDataSetList.size(); i++) {
            Row row = lastDataSetList.get(i);
            builder.append(row);
            lastLevelSet = builder.build();
        }

        if (lastLevelDataSet == null) {
            lastLevelDataSet = lastLevelSet;
        } else {
            if (lastLevelSet == null) {

            } else {
                lastLevelDataSet = lastLevelDataSet.union(lastLevelSet);
            }

        }
        // 跳层数据添加到最后一层资源
        if (lastLevelDataSet == null) {
            // No deeper data, so the first-level rows are the bottom level.
            lastLevelDataSet = globalDataSet.copy();
        }

        // A copy is read so the returned set keeps its rows.
        DataSet tmpDataSet = lastLevelDataSet.copy();
        while (tmpDataSet.hasNext()) {
            Row row = tmpDataSet.next();
            long entrymaterialId = row.getLong("entrymaterialId");
            long entryversion = row.getLong("entryversion");
            String lastLevelId = Long.toString(entrymaterialId) + Long.toString(entryversion);
            lastLevelIds.add(lastLevelId);
        }

        return lastLevelDataSet;
    }

    /**
     * 特征类型行展开
     */
    private List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList) {
        // Replaces feature entries (type B) by the materials of the configuration schemes of their
        // feature type. A null list is returned unchanged.
        if(dataMapList == null){
            return dataMapList;
        }
        //获取特征对象物料
        int size = dataMapList.size();
        Set<Long> featureTypeSet = new HashSet<Long>(size);
        for(int i = 0 ; i < size ; i++){
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            if("B".equals(entryType)){
                Object featureTypeObj = dataMap.get("featuretype");
                long featureTypeId = featureTypeObj == null ? 0 : Long.parseLong(featureTypeObj.toString());
                featureTypeSet.add(featureTypeId);
            }
        }
        
        Set<Long> matIdSet = new HashSet<Long>(16);
        //存在特征对象物料
        Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>(size);
        // Only schemes with status "C" and enable "1" count; map collects the scheme materials per
        // feature type id, and matIdSet all of them.
        if(!featureTypeSet.isEmpty()){
            QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeSet);
            QFilter statusQFilter = new QFilter("status", "=", "C");
            QFilter useQFilter = new QFilter("enable", "=", "1");
            //获取可用的配置方案
            try( 
                 DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_proconfigscheme"
                     ,"materielnum,featureinfo.featuretype featureTypeId",new QFilter[] {filter.and(statusQFilter).and(useQFilter)},null);
            ){
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    long material = row.getLong("materielnum");
                    long featureTypeId = row.getLong("featureTypeId");                   
                    Set<Long> set = map.get(featureTypeId);
                    if(set == null){
                        set = new HashSet<Long>(16);
                    }
                    set.add(material);
                    map.put(featureTypeId, set);
                    matIdSet.add(material);
                }
            }
            
        }
        //获取物料基本信息
        Map<Long, Map<String, Object>> retMatMap = getFeatureTypeMaterial(matIdSet);
        
        //生成新的展开行（特征类型）
        return createFeatureTypeEntry(dataMapList, map, retMatMap);
    }

    /**
     * 物料基本信息
     * @param matIdSet 存储物料ID
     * @return Map<Long, Map<String, Object>> <K:物料ID,V:{number:物料编码,baseunit:基本单位}>
     */
    private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
        // An empty set returns an empty map without a query. Only materials with status "C" and
        // enable "1" are returned, so a scheme material failing that is left out by
        // createFeatureTypeEntry.
        if(matIdSet.isEmpty()){
            return new HashMap<Long, Map<String,Object>>(1);
        }
        Map<Long, Map<String, Object>> retMatMap = new HashMap<Long, Map<String,Object>>(matIdSet.size());
        
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter useQFilter = new QFilter("enable", "=", "1");
        
        try(
             DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "bd_material"
                  ,"id,number,baseunit",new QFilter[] {filter.and(statusQFilter).and(useQFilter)},null);
        ){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");
                Map<String, Object> matMap = new HashMap<String, Object>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);
                
                retMatMap.put(matId, matMap);
            }
        }
        
        
        return retMatMap;
    }

    /**获取展开单据工作站分录
     * @param childList 展开的分录行
     * @return <K:分录ID,V:[{fentryid:分录ID,fworkcenter:工作中心,
     * fworkstation:工作站,fworkentryqty:需求数量}]>
     */
    private Map<Long, List<Map<String, Object>>> getWorkEntryInfo(List<Map<String, Object>> childList) {
        // Reads the work-center and work-station rows of the non-jump entries in one SQL query and
        // groups them by entry id; jump-level rows get no entry. Empty input, or input with only
        // jump rows, returns an empty map without a query.
        if(childList == null || childList.isEmpty()){
            return new HashMap<Long, List<Map<String,Object>>>(16);
        }
        int size = childList.size();
        Map<Long, List<Map<String, Object>>> retMap = new HashMap<Long, List<Map<String,Object>>>(size);
        Set<Long> entryIdSet = new HashSet<Long>(size);
        for(int i = 0 ; i < size ; i++){
            Map<String, Object> dataMap = childList.get(i);
            boolean entryisjumplevel = (boolean) dataMap.get("entryisjumplevel");
            if(!entryisjumplevel){
                //筛选出非跳层行
                long entryId = (long) dataMap.get("entry_Id");
                entryIdSet.add(entryId);
            }
        }
        if(entryIdSet.isEmpty()){
        	return retMap;
        }
        
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" fworkcenter ").append(" as ").append(FWORKCENTER);
        sb.append(",fworkstation ").append(" as ").append(FWORKSTATION);
        sb.append(",fworkentryqty ").append(" as ").append(FWORKENTRYQTY);
        sb.append(",fentryid ").append(" as ").append(FENTRYID);
        sb.append(" from t_fmm_bomworkstation ");
        sb.append(" where  ");
        sb.appendIn("fentryid", entryIdSet.toArray());
        try( DataSet ds = DB.queryDataSet(
                this.getAlgoxKeyString("getWorkStationEntryData"),
                BomForwardSearchBusiness.scmDBRoute, sb);
        ){
        	for (Row row : ds) {
				Long fentryid = row.getLong(FENTRYID);
				BigDecimal fworkentryqty = row.getBigDecimal(FWORKENTRYQTY);
				Long fworkcenter = row.getLong(FWORKCENTER);
				Long fworkstation = row.getLong(FWORKSTATION);
				Map<String, Object> dataMap = new HashMap<String,Object>(16);
				dataMap.put(FWORKENTRYQTY, fworkentryqty);
				dataMap.put(FWORKSTATION, fworkstation);
				dataMap.put(FWORKCENTER, fworkcenter);
				dataMap.put(FENTRYID, fentryid);
				List<Map<String, Object>> dataList = retMap.get(fentryid);
				if(dataList == null){
					dataList = new ArrayList<Map<String, Object>>(16);
				}
				dataList.add(dataMap);
				retMap.put(fentryid, dataList);
			}
        }
        return retMap;
    }
    /* Algo缓存Key */
    private String getAlgoxKeyString(String paramString) {
        // Key for the DB DataSet: the class name plus the given suffix.
        return BomForwardSearchBusiness.class.getName() + "_" + paramString;
    }

    /**
     * @param dataMapList 原展开行
     * @param map 特征类型分录 <K:特征类型,V:配置方案bd_material.id >
     * @param matMap {Long -> Map{ String -> Object }} key 配置方案为{@code bd_material.id}，value{{@code String} -> {@code Object}}为物料的基本信息
     */
    private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList,
            Map<Long, Set<Long>> map, Map<Long, Map<String, Object>> matMap) {
        // Non-feature rows pass through. A feature row whose feature type has no scheme is kept as
        // it is; one with schemes is replaced by a copy per scheme material found in matMap, with
        // that material as entry material and name and its base unit as entry unit. A feature row
        // with featuretype 0 or null is not carried over, nor one whose scheme materials are all
        // absent from matMap. E.g. feature type 9 with schemes for materials 11 and 12 gives two
        // rows.
        if(dataMapList == null || dataMapList.isEmpty() || map == null){
            return dataMapList;
        }
        List<Map<String, Object>> retLiist = Collections.synchronizedList(new ArrayList<Map<String, Object>>(100));
        for(int i = 0 ; i < dataMapList.size() ; i++){
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            Object featureTypeObj = dataMap.get("featuretype");
            if(!"B".equals(entryType)){
                retLiist.add(dataMap);
            }else{
                long featureTypeId = featureTypeObj == null ? 0 : Long.parseLong(featureTypeObj.toString());
                if(featureTypeId != 0 || !"B".equals(entryType)){
                    Set<Long> matSet = map.get(featureTypeId);
                    if(matSet == null){
                        //展开后的行中没有特征对象物料
                        retLiist.add(dataMap);
                        continue;
                    }
                    //存在配置方案可以展开特征对象行
                    for (Long l : matSet) {
                        long entryMatId = l;
                        Map<String, Object> matObj = matMap.get(entryMatId);
                        if(matObj ==null){
                            continue;
                        }
                        Object baseUnit = matObj.get("baseunit");
                        Map<String, Object> newMap = mapCopy(dataMap);
                        if(newMap == null ||newMap.isEmpty()){
                            continue;
                        }
                        newMap.put("entrymaterialId", entryMatId);
                        newMap.put("entrymaterialname", entryMatId);
                        newMap.put("entryunit", baseUnit);
                        retLiist.add(newMap);
                    }
                }
                
            }
        }
        return retLiist;
    }

    /**
     * Shallow copy; null or empty input gives a new empty map, which callers skip.
     */
    private Map<String, Object> mapCopy(Map<String, Object> dataMap) {
        if(dataMap == null || dataMap.isEmpty()){
            return new HashMap<String, Object>(16);
        }
        Map<String, Object> retMap = new HashMap<String, Object>(dataMap.size());
        Set<Map.Entry<String, Object>> set = dataMap.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            retMap.put(entry.getKey(), entry.getValue());
        }
        return retMap;
    }

    /**
     * Builds the select list shared by every BOM query. proMatId and demandCount are written in as
     * literals, so both must be set before the call. commonused is demandCount × numerator /
     * denominator computed by the query, e.g. 2 × 3 / 4 = 1.5; level is '1', longnumber the entry
     * id, and parentfxd and isauxbom '0'.
     */
    @SuppressWarnings("all")
    public String getSelectItems(String bomLevel) {
        StringBuilder sb = new StringBuilder();
        sb.append(proMatId).append(" proMatId");
        sb.append(',').append(demandCount).append(" demandCount");
        sb.append(",concat('',entry.seq) entrySeq");
        sb.append(",id ");
        sb.append(",createorg");
        sb.append(",type ");
        sb.append(",number ");
        sb.append(",material materialInfo");
        sb.append(",materialId materialId");
        sb.append(",materialId materialname");
        sb.append(",configuredcode configCode ");
        sb.append(",version bomVer ");
        sb.append(",auxproperty auxproperty ");
        sb.append(",replaceno ");
        // 表体ID
        sb.append(",concat('-',entry.id) entryId");
        sb.append(",entry.id entry_Id");
        sb.append(",entry.entrytype entrytype");
        sb.append(",entry.featuretype featuretype");
        sb.append(",entry.featuretype featuretypename");

        sb.append(",entry.entryversion entryversion");
        sb.append(",entry.entryunit entryunit");
        sb.append(",entry.entryqtynumerator entryqtynumerator");
        sb.append(",entry.entryqtydenominator entryqtydenominator");

        sb.append(",entry.entryfixscrap entryfixscrap");
        sb.append(",entry.entryscraprate entryscraprate");

        sb.append(",entry.entryqtytype entryqtytype");
        // issolid starts as "false"; getQtyEntryCommonused replaces it when a batch range matches.
        sb.append(",\"false\" as issolid");

        sb.append(",entry.entryauxproperty entryauxproperty");
        sb.append(",entry.entryvaliddate entryvaliddate");
        sb.append(",entry.entryinvaliddate entryinvaliddate");

        sb.append(",entry.entrymaterial entrymaterialInfo");

        sb.append(",entry.entrymaterialid entrymaterialId");
        sb.append(",entry.entrymaterialid entrymaterialname");
        sb.append(",entry.entryconfiguredcode entryConfigCode");
        // 存放共用属性，分录子项为共用时，将子项物料属性设为10040 共用
        sb.append(",entry.entrymaterialattr entrymaterialattr");
        // 跳层
        sb.append(",entry.entryisjumplevel entryisjumplevel");
        // 配置属性
        sb.append(",entry.configproperties entryconfigproperties");

        sb.append(',').append(demandCount).append("*entry.entryqtynumerator/entry.entryqtydenominator commonused");

        // setScale(20) without a rounding mode throws ArithmeticException if demandCount has
        // nonzero digits beyond 20 decimal places.
        sb.append(',').append(demandCount.setScale(20)).append(" pcommonused");
        if (isFisrt) {
            sb.append(",concat('1.',entry.seq) bomlevel");
        } else {
            sb.append(",concat('',entry.seq) bomlevel");
        }

        sb.append(",'1' level");

        // 用于作树
        sb.append(",concat('',entry.id) longnumber");
        sb.append(",'0'  parentfxd");
        sb.append(",'0'  isauxbom");

        return sb.toString();

    }

    /**
     * Grouping keys for showType B. tmpver keeps different top BOM versions apart; for a super BOM
     * entrymaterialattr is left out, so rows that differ only in it are summed together.
     */
    public String getShowTogeterItems() {
        StringBuilder sb = new StringBuilder();

        sb.append("entrymaterialId");
        sb.append(',').append("entrymaterialname");

        sb.append(',').append("featuretype");
        sb.append(',').append("featuretypename");

        if (!issuperbom) {
            sb.append(',').append("entrymaterialattr");
        }

        sb.append(',').append("entryversion");
        sb.append(',').append("entryunit");
        sb.append(',').append("entryqtytype");

        sb.append(',').append("entryauxproperty");

        sb.append(',').append("tmpver");

        return sb.toString();
    }

    /** 是否有工作站控制分拆 */
    private boolean isWorkStationFilter() {
        return this.workCerterSet != null && !this.workCerterSet.isEmpty() 
                 && this.workStationMap != null && !this.workStationMap.isEmpty();
    }

}
