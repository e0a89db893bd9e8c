/*
 * Runs a where-used search over manufacturing BOMs. It starts from BOM entries whose component
 * material or feature type matches the caller's filters, then climbs level by level to the BOMs
 * that use each parent material as a component, carrying the used quantity upward. getDataSet
 * drives the search: getFirstLevelData and getLeverDate query rows, firstLevelCommonUsed and
 * getQtyEntryCommonused work out quantities, and getEntryDataSet recurses, giving each row of a
 * level to a DateSetTask on a thread pool. Matched rows go into one shared DataSetBuilder. Rows
 * with nothing above them collect in lastDataSetList, and the highest level reached is kept in
 * lastDataSetMap; getLastLevelSet merges the two. No method here clears this instance state, so
 * each instance serves a single search.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.common.util.MMCUtils;

public class BomBackwardSearchBusiness
{
  private static final Log logger = LogFactory.getLog(BomBackwardSearchBusiness.class);
  /**
   * Holds, under the key lastLevel2, the DataSet of the highest level reached so far;
   * getEntryDataSet replaces it at each deeper level and getLastLevelSet reads it.
   */
  private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable());
  /**
   * Rows for which a DateSetTask found no BOM entry using their main material, so nothing lies
   * above them; filled from pool threads and read by getLastLevelSet.
   */
  private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList());

  /**
   * Ladder (batch) quantity rows per BOM entry id, loaded by getQtyEntry and read by
   * getQtyEntryCommonused, including from tasks running on pool threads.
   */
  private Map<Long, List<JSONObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable());
  /**
   * Keys of materialId followed by version for the final level, filled by getLastLevelSet and
   * returned by getLastIds.
   */
  private Set<String> lastLevelIds = new HashSet();
  /**
   * Compared with the text true; when it matches, getDataSet keeps only first-level rows whose
   * randomId equals leaf.
   */
  private String isLeaf = "false";
  /**
   * Demand quantity that first-level usage is scaled by, both as literal text in getSelectItems
   * and in the ladder lookup of firstLevelCommonUsed.
   */
  private BigDecimal demandCount = new BigDecimal("1"); 
  private boolean isTreeInit = false;

  public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount) { this.demandCount = demandCount;
    this.isLeaf = isLeaf;
  }

  public BomBackwardSearchBusiness(String isLeaf, BigDecimal demandCount, boolean isTreeInit) {
    this.demandCount = demandCount;
    this.isLeaf = isLeaf;
    this.isTreeInit = isTreeInit;
  }

  /**
   * Runs getDataSet and turns its rows into maps. Any failure comes back as a KDBizException with
   * code bomSearchException, and the DataSet is closed whether or not conversion succeeded.
   */
  public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter, QFilter[] globalDataFilter, QFilter[] featureDataFilter, String showType, boolean isshowlast, Date searchDate, DynamicObject insteadObj, String rondomId, boolean isConvent, Set<Long> matIdSet) {
    List<Map<String, Object>> retList = new ArrayList(100);
    DataSet dataSet = null;
    try {
      dataSet = getDataSet(allDataFilter, globalDataFilter, featureDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId, isConvent, matIdSet);

      retList = MMCUtils.parseToList(dataSet);
    } catch (Exception e) {
      throw new KDBizException(e, new ErrorCode("bomSearchException", ResManager.loadKDString("DataSet转换List失败：", "BomBackwardSearchBusiness_0", "mmc-pdm-business", new Object[0])), new Object[0]);
    }
    finally
    {
      if (dataSet != null) {
        dataSet.close();
      }
    }

    return retList;
  }

  /**
   * Queries pdm_mftbom, one row per BOM entry, with the columns of getSelectItems plus three more:
   * randomId as the given uuid without dashes (the same for every row of the call), tmpver as the
   * entry version, and isFixed as '0'. Rows are ordered by entrySeq, which holds the entry
   * sequence as text.
   */
  public DataSet getLeverDate(QFilter[] allDataFilter, UUID uuid)
  {
    String formNum = "pdm_mftbom";

    String randomId = uuid.toString().replace("-", "");
    String selectItems = getSelectItems("1");
    String isFixed = "0";

    selectItems = selectItems + ",'" + randomId + "' randomId,entry.entryversion tmpver,'" + isFixed + "' isFixed";
    return QueryServiceHelper.queryDataSet("BOMBackForwardSearchReportPlugin", formNum, selectItems, allDataFilter, null).orderBy(new String[] { "entrySeq" });
  }

  /**
   * Builds the first level as the union of entries matched by the material filter and entries
   * matched by the feature-type filter. Both queries share one uuid, so their randomId columns
   * agree. A null filter array is replaced by a single filter on id -1, so each half still runs
   * with a filter.
   */
  public DataSet getFirstLevelData(QFilter[] globalDataFilter, QFilter[] featureDataFilter) {
    UUID uuid = UUID.randomUUID();
    QFilter material;
    
    if (globalDataFilter == null) {
      material = new QFilter("entry.entrymaterialid", "=", -1L);
      globalDataFilter = new QFilter[] { material };
    }
    QFilter featureType;
    if (featureDataFilter == null) {
      featureType = new QFilter("entry.featuretype", "=", -1L);
      featureDataFilter = new QFilter[] { featureType };
    }
    DataSet matDataSet = getLeverDate(globalDataFilter, uuid);
    DataSet featureSet = getLeverDate(featureDataFilter, uuid);
    return matDataSet.union(featureSet);
  }

  /**
   * Selects the first level by replacement group, sets its quantities, climbs the higher levels
   * through getEntryDataSet, then shapes the result by showType. A returns every higher level plus
   * the first, sorted by orderNo. B returns only the first level. C groups the final level from
   * getLastLevelSet on the getShowTogeterItems columns, sums commonused and sorts by materialId.
   * Any other value gives null.
   */
  public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter, QFilter[] featureDataFilter, String showType, boolean isshowlast, Date searchDate, DynamicObject insteadObj, String rondomId, boolean isConvent, Set<Long> matIdSet)
    throws Exception
  {
    DataSet retDataSet = null;

    // Replacement number searched for: the id of insteadObj, or 0 when it is null. Each
    // DateSetTask reads this value back to choose among entries of different replacement groups.
    QFilter insteadNum = new QFilter("replaceno", "=", insteadObj == null ? Integer.valueOf(0) : insteadObj.get("id"));
    DataSet globalTmpSet = getFirstLevelData(globalDataFilter, featureDataFilter);
    DataSet globalDataSet = null;
    DataSet globalTmpSet1 = globalTmpSet.copy();
    // globalset is only probed with hasNext, so the filters that follow work on other copies; all
    // four sets are closed in finally.
    DataSet globalset = globalTmpSet1.filter(insteadNum.toString());
    DataSet globalTmpSet2 = globalset.copy();
    try
    {
      // If some first-level row is in the requested replacement group, or rondomId is the text 0,
      // that group is used; with isLeaf true, the rows whose randomId is leaf are used instead.
      // Otherwise it falls back to group 0. For example, insteadObj id 7 with first-level rows in
      // groups 0 and 3 gives the group-0 rows.
      if ((globalset.hasNext()) || ("0".equals(rondomId))) {
        if ("true".equals(this.isLeaf)) {
          globalDataSet = globalTmpSet2.filter(" randomId = 'leaf' ");
        }
        else
        {
          globalDataSet = globalTmpSet.filter(insteadNum.toString());
        }
      }
      else
        globalDataSet = globalTmpSet.filter(" replaceno = 0");
    } catch (Exception e) {
      logger.info(e.toString());
      throw e;
    } finally {
      globalTmpSet.close();
      globalTmpSet1.close();
      globalTmpSet2.close();
      globalset.close();
    }

    // Turned into maps so that feature-type entries can be expanded and quantities rewritten
    // before the rows become a DataSet again.
    List firstLevelList = MMCUtils.parseToList(globalDataSet);

    // With isConvent, each feature-type entry (entrytype B) is replaced by one row for each
    // configured material that is in matIdSet and passes the filters of getFeatureTypeMaterial;
    // otherwise it is dropped.
    if (isConvent) {
      firstLevelList = featureTypeToMat(firstLevelList, matIdSet);
    }
    // Ladder rows must be in qtyEntrymap before firstLevelCommonUsed reads them.
    getQtyEntry(firstLevelList);

    globalDataSet = firstLevelCommonUsed(firstLevelList, globalDataSet.getRowMeta());

    // Probed on a copy. When the first level is empty it is returned as is: no pool starts and
    // getLastLevelSet never runs, so lastLevelIds stays empty.
    DataSet tmpDataSet = globalDataSet.copy();
    if (!tmpDataSet.hasNext())
    {
      return globalDataSet;
    }

    // One pool serves the per-row tasks of all levels; the random uuid gives each search its own
    // pool name.
    ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());

    Algo algo = Algo.create(getClass().getName());
    // builder gathers the rows of every higher level using the first level's RowMeta; the first
    // level itself is not added to it.
    DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
    try {
      // Starts at level 0 and passes a copy, because getEntryDataSet closes the DataSet it is
      // given.
      builder = getEntryDataSet(allDataFilter, builder, globalDataSet.copy(), exec, 0, searchDate, insteadNum);
    } catch (BomBackwardSearchBusiness.MoreLevleException e) {
      logger.info(e.toString());
      // Going deeper than 30 levels is treated as a cycle and reported as a dead-loop business
      // error carrying the exception message.
      ErrorCode errorCode = new ErrorCode("mmc.pdm.searchDeadCycle", ResManager.loadKDString("查询目标出现死循环。", "BomBackwardSearchBusiness_1", "mmc-pdm-business", new Object[0]));
      throw new KDBizException(e, errorCode, new Object[] { e.getMessage() });
    } catch (Exception e) {
      logger.info(e.toString());
      throw e;
    } finally {
      try {
        // getThreadResult has already waited on every task, so shutdown and the bounded wait only
        // release the pool; a failed wait is only logged.
        exec.shutdown();
        exec.awaitTermination(5L, TimeUnit.MINUTES);
      } catch (Exception e) {
        logger.info(e.getMessage());
      }
    }

    // getLastLevelSet must run after the recursion, because it reads what the tasks and
    // getEntryDataSet stored on this instance.
    DataSet searchDataSet = builder.build();
    DataSet lastLevelDataSet = getLastLevelSet(globalDataSet);

    if ("A".equals(showType))
      retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
    else if ("B".equals(showType))
      retDataSet = globalDataSet.copy();
    else if ("C".equals(showType)) {
      String showItems = getShowTogeterItems();
      // Final-level rows that are equal on material, version, aux properties, qty type and tmpver
      // collapse into one row whose commonused is their sum.
      retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[] { "materialId" });
    }

    return retDataSet;
  }

  /**
   * Gives each first-level row a new randomId and recomputes commonused by quantity type. C
   * (ladder) takes the band holding demandCount; for example, demandCount 150 with bands [0,100)
   * and [100,500) uses the second band's ratio. B gives numerator/denominator whatever the demand
   * (5/2 = 2.5) and sets isFixed 1, so every level above carries that same value. Other types keep
   * the query's demandCount × numerator / denominator.
   */
  public DataSet firstLevelCommonUsed(List<Map<String, Object>> firstLevelList, RowMeta rowMeta)
  {
    List retList = new ArrayList();
    for (int i = 0; i < firstLevelList.size(); i++) {
      UUID uuid = UUID.randomUUID();
      String randomId = uuid.toString().replace("-", "");
      Map firstLevelMap = firstLevelList.get(i);
      BigDecimal childEntryQtyNumerator = (BigDecimal)firstLevelMap.get("entryqtynumerator");
      BigDecimal childEntryQtyDenominator = (BigDecimal)firstLevelMap.get("entryqtydenominator");
      BigDecimal childEntryQtyFixscrap = (BigDecimal)firstLevelMap.get("entryfixscrap");
      BigDecimal childEntryQtyScraprate = (BigDecimal)firstLevelMap.get("entryscraprate");
      String issolid = (String)firstLevelMap.get("issolid");
      long childEntryId = ((Long)firstLevelMap.get("entry_Id")).longValue();
      String entryqtytype = (String)firstLevelMap.get("entryqtytype");

      firstLevelMap.put("randomId", randomId);

      BigDecimal childCommonused = new BigDecimal("0");
      if ("C".equals(entryqtytype)) {
        Map retQtyMap = getQtyEntryCommonused(childEntryId, this.demandCount, childEntryQtyNumerator, childEntryQtyDenominator);
        childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
        childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
        childEntryQtyFixscrap = (BigDecimal)retQtyMap.getOrDefault("entryfixscrap", childEntryQtyFixscrap);
        childEntryQtyScraprate = (BigDecimal)retQtyMap.getOrDefault("entryscraprate", childEntryQtyScraprate);
        issolid = (String)retQtyMap.getOrDefault("issolid", issolid);
        // A ladder band may also replace the scrap values and issolid; getOrDefault keeps the
        // row's own values when no band matched.
        childCommonused = (BigDecimal)retQtyMap.get("childCommonused");
        firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
        firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
        firstLevelMap.put("entryfixscrap", childEntryQtyFixscrap);
        firstLevelMap.put("entryscraprate", childEntryQtyScraprate);
        firstLevelMap.put("issolid", issolid);
        firstLevelMap.put("commonused", childCommonused);
        firstLevelMap.put("isFixed", "0");
        retList.add(firstLevelMap);
      }
      else if ("B".equals(entryqtytype)) {
        // Computed to twelve significant digits; a zero denominator makes BigDecimal throw
        // ArithmeticException.
        childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator, new MathContext(12));
        firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
        firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
        firstLevelMap.put("commonused", childCommonused);
        firstLevelMap.put("isFixed", "1");
        retList.add(firstLevelMap);
      } else {
        // Other quantity types keep the commonused computed in the query and the isFixed '0' set
        // by getLeverDate.
        retList.add(firstLevelMap);
      }

    }

    return MMCUtils.parseToDataSet(this, retList, rowMeta);
  }

  /**
   * Puts the higher levels and a copy of the first level in one DataSet sorted by orderNo. Each
   * higher row's orderNo begins with the orderNo of the row it was reached from, so the sort keeps
   * each path together.
   */
  public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
    DataSet retDataSet = searchDataSet.union(globalDataSet.copy());
    retDataSet = retDataSet.orderBy(new String[] { "orderNo asc" });

    return retDataSet;
  }

  /**
   * Climbs one level and recurses. It collects the main materials of globalDataSet's rows and
   * finds entries that use them directly or through a configured feature type. One DateSetTask per
   * row then picks the entries matching that row, and the matches are appended to builder and form
   * the next level. Recursion ends when a level has no materials, no candidate entries or no
   * matches, and MoreLevleException is thrown past 30 levels. globalDataSet is closed in finally
   * on every exit, so callers pass a copy.
   */
  public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter, DataSetBuilder builder, DataSet globalDataSet, ExecutorService exec, int level, Date searchDate, QFilter insteadNum)
    throws Exception
  {
    try
    {
      // The call from getDataSet makes this 1, so the check below fails on the 31st nested call.
      level++;

      if (level > 30) {
        throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomBackwardSearchBusiness_2", "mmc-pdm-formplugin", new Object[0]));
      }

      RowMeta rowMeta = globalDataSet.getRowMeta();
      List taskList = new ArrayList(50);
      DataSet tmpGLDataSet = globalDataSet.copy();

      Set mids = new HashSet(1000000);
      try {
        while (tmpGLDataSet.hasNext()) {
          Row tmpRow = tmpGLDataSet.next();
          long materialId = tmpRow.getLong("materialId");
          // Every row needs a positive main material; a BOM without one stops the search, and its
          // number appears in the message.
          if (materialId <= 0L) {
            String number = tmpRow.getString("number");
            throw new KDBizException(ResManager.loadKDString("BOM[%s]对应主物料出现空值。", "BomBackwardSearchBusiness_3", "mmc-pdm-business", new Object[] { number }));
          }
          mids.add(materialId);
        }
        // No rows at this level, so there is nothing to climb from.
        if (mids.size() <= 0)
          return builder;
      }
      catch (Exception e) {
        logger.info("查询失败：" + e.getMessage());
        throw e;
      } finally {
        tmpGLDataSet.close();
      }

      UUID uuid = UUID.randomUUID();
      // Candidates for the next level are entries whose component is one of these materials, plus
      // entries of any feature type configured for them; both queries share the uuid.
      QFilter material = new QFilter("entry.entrymaterialid", "in", mids);
      DataSet leverDataOfMat = getLeverDate((QFilter[])ArrayUtils.add(allDataFilter, material), uuid);
      Set featureIds = getFeatureTypeByMat(mids);
      QFilter featureType = new QFilter("entry.featuretype", "in", featureIds);
      DataSet leverDataOfType = getLeverDate((QFilter[])ArrayUtils.add(allDataFilter, featureType), uuid);
      DataSet leverData = leverDataOfMat.union(leverDataOfType);

      Algo algo = Algo.create(getClass().getName());
      DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);
      DataSet childLeverData = childLeverBuild.build();
      try {
        List childList = MMCUtils.parseToList(leverData);
        if (childList.isEmpty()) {
          return builder;
        }
        // Feature-type entries are expanded only into materials of this level, so each candidate
        // names a concrete material that the tasks can compare.
        childList = featureTypeToMat(childList, mids);
        // Ladder rows for the new candidates are loaded before the tasks start, because the tasks
        // read qtyEntrymap while computing usage.
        getQtyEntry(childList);
        tmpGLDataSet = globalDataSet.copy();
        while (tmpGLDataSet.hasNext()) {
          Row tmpRow = tmpGLDataSet.next();
          // isRepeatBom throws on its own when the row's id repeats within its longnumber path.
          if (isRepeatBom(tmpRow)) {
            throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomBackwardSearchBusiness_2", "mmc-pdm-formplugin", new Object[0]));
          }
          // All tasks of the level share childList; each one filters it for its own row.
          FutureTask ft = new FutureTask(new DateSetTask(childList, tmpRow, level, insteadNum));
          taskList.add(ft);
          exec.submit(ft);
          // Every 500 submitted rows, the batch is awaited and merged, so the futures list never
          // grows past 500.
          if (taskList.size() % 500 == 0) {
            DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
            childLeverData = childLeverData.union(childTmpData);
            taskList.clear();
          }
        }
      } catch (Exception e) {
        logger.info("查询失败：" + e.getMessage());
        throw e;
      } finally {
        tmpGLDataSet.close();
        leverData.close();
      }

      // Collects the last partial batch; getThreadResult appends each result to builder as well as
      // to the set it returns.
      DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
      childLeverData = childLeverData.union(childTmpData);
      taskList.clear();
      // No entry lies above any row of this level, so the recursion ends; those rows were already
      // added to lastDataSetList by their tasks.
      if (!childLeverData.hasNext()) {
        return builder;
      }

      DataSet nextleverData = childLeverData.copy();

      if ((nextleverData != null) && (nextleverData.hasNext())) {
        try {
          DataSet nextLevelDataSet = nextleverData.copy();
          // Overwritten at every deeper level, so after the recursion it holds the highest
          // non-empty level. The level it replaces is closed.
          DataSet lastLevel2 = this.lastDataSetMap.put("lastLevel2", nextLevelDataSet);
          if (lastLevel2 != null) {
            lastLevel2.close();
          }
          // The recursive call closes the copy it receives, while nextLevelDataSet itself stays in
          // lastDataSetMap for getLastLevelSet.
          builder = getEntryDataSet(allDataFilter, builder, nextLevelDataSet.copy(), exec, level, searchDate, insteadNum);
        }
        catch (Exception e) {
          logger.info("查询失败：" + e.getMessage());
          throw e;
        } finally {
          nextleverData.close();
        }
      }

      return builder;
    } catch (Exception e) {
      logger.info("查询失败：" + e.getMessage());
      throw e;
    }
    finally {
      globalDataSet.close();
    }
  }

  /**
   * Waits on each future in order, so an exception from a task comes back here (wrapped by
   * FutureTask) and aborts the level. Null results, from rows with nothing above them, are
   * skipped. Lists pass through unionDataChild into both the shared builder and this batch's
   * builder.
   */
  private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList, RowMeta rowMeta, DataSetBuilder builder)
    throws Exception
  {
    Algo algo = Algo.create(getClass().getName());
    DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
    for (int i = 0; i < taskList.size(); i++) {
      FutureTask futureTask = taskList.get(i);
      if (futureTask != null) {
        try {
          List childList = (List)futureTask.get();
          if (childList != null)
            curbuilder = unionDataChild(childList, rowMeta, builder, curbuilder);
        }
        catch (Exception e) {
          throw e;
        }
      }
    }
    return curbuilder.build();
  }

  /**
   * Turns each map into a row in RowMeta field order, reading each field by name, so a key missing
   * from the map gives null. The same row is appended to the overall builder and to the batch
   * builder.
   */
  public DataSetBuilder unionDataChild(List<Map<String, Object>> childList, RowMeta rowMeta, DataSetBuilder builder, DataSetBuilder curbuilder)
  {
    if (!childList.isEmpty()) {
      String[] names = rowMeta.getFieldNames();
      for (int i = 0; i < childList.size(); i++) {
        Map map = childList.get(i);
        Object[] objArray = new Object[map.size()];
        for (int k = 0; k < names.length; k++) {
          String fiedName = names[k];
          Object value = map.get(fiedName);
          objArray[k] = value;
        }
        builder.append(objArray);
        curbuilder.append(objArray);
      }
    }
    return curbuilder;
  }

  /**
   * Worker for one row of the current level: it finds the entries in childList that use that row's
   * main material and turns them into next-level rows with derived path and usage fields.
   */
  private class DateSetTask implements Callable<List<Map<String, Object>>> {
    private Row row = null;
    private List<Map<String, Object>> childList = null;
    private int level = 0;
    private QFilter insteadNum = null;

    public DateSetTask(List<Map<String, Object>> childList, Row row, int level, QFilter insteadNum) {
      this.childList = childList;
      this.row = row;
      this.level = level;
      this.insteadNum = insteadNum;
    }

    public List<Map<String, Object>> call()
      throws Exception
    {
      // Rows made here are one level above the caller. For example, caller level 1 gives level 2
      // and the label --2, and caller level 2 gives ----3.
      this.level += 1;

      String levelStr = "";
      StringBuilder str = new StringBuilder();
      for (int i = 0; i < this.level - 1; i++) {
        str.append("--");
      }
      levelStr = str.append(this.level).toString();

      // Key that candidate entries must match: main material, version, configured code and aux
      // property of this row's BOM.
      long materialId = this.row.getLong("materialId");
      long version = this.row.getLong("version");
      long auxproperty = this.row.getLong("auxproperty");

      long entryMaterialId = this.row.getLong("entrymaterialId");
      String entryVersionId = String.valueOf(this.row.get("entryversion"));

      String bomlevel = String.valueOf(this.row.get("bomlevel"));

      BigDecimal commonused = this.row.getBigDecimal("commonused");

      String longnumber = this.row.getString("longnumber");
      String orderNo = this.row.getString("orderNo");
      String randomId = this.row.getString("randomId");
      long tmpver = this.row.getLong("tmpver");
      String isFixed = this.row.getString("isFixed");
      long configCode = this.row.getLong("pconfigCode");

      List retChildList = Collections.synchronizedList(new ArrayList());
      for (int i = 0; i < this.childList.size(); i++) {
        Map childMap = this.childList.get(i);
        long childEntryMaterialId = ((Long)childMap.get("entrymaterialId")).longValue();
        long childEntryVersionId = ((Long)childMap.get("entryversion")).longValue();
        long childAuxproperty = ((Long)childMap.get("entryauxproperty")).longValue();
        long childConfigCode = ((Long)childMap.get("entryConfigCode")).longValue();

        BigDecimal childEntryQtyNumerator = (BigDecimal)childMap.get("entryqtynumerator");
        BigDecimal childEntryQtyDenominator = (BigDecimal)childMap.get("entryqtydenominator");
        BigDecimal childEntryQtyFixscrap = (BigDecimal)childMap.get("entryfixscrap");
        BigDecimal childEntryQtyScraprate = (BigDecimal)childMap.get("entryscraprate");
        String issolid = (String)childMap.get("issolid");

        String parentId = (String)childMap.get("id");
        String seq = (String)childMap.get("seq");
        String childEntrySeq = (String)childMap.get("entrySeq");
        String entryqtytype = (String)childMap.get("entryqtytype");
        String parentFixed = "0";

        long entryId = ((Long)childMap.get("entry_Id")).longValue();

        // An entry matches only when its component, entry version, configured code and aux
        // property all equal this row's BOM key; the remaining entries belong to other rows.
        if ((materialId == childEntryMaterialId) && (version == childEntryVersionId) && (configCode == childConfigCode) && (auxproperty == childAuxproperty))
        {
          // childList is shared by every task of the level, so the writes below go to the map that
          // mapCopy returns.
          childMap = MMCUtils.mapCopy(childMap);
          BigDecimal parentCommonused = new BigDecimal("0");
          // Usage of the upper row comes from this row's commonused: the ladder band for C, a
          // fixed numerator/denominator for B (which also sets parentFixed), and commonused ×
          // numerator / denominator otherwise. For example, commonused 6 with a ratio of 1/2 gives
          // 3.
          if ("C".equals(entryqtytype)) {
            Map retQtyMap = BomBackwardSearchBusiness.this.getQtyEntryCommonused(entryId, commonused, childEntryQtyNumerator, childEntryQtyDenominator);
            childEntryQtyNumerator = (BigDecimal)retQtyMap.get("entryNumerator");
            childEntryQtyDenominator = (BigDecimal)retQtyMap.get("entryDenominator");
            childEntryQtyFixscrap = (BigDecimal)retQtyMap.getOrDefault("entryfixscrap", childEntryQtyFixscrap);
            childEntryQtyScraprate = (BigDecimal)retQtyMap.getOrDefault("entryscraprate", childEntryQtyScraprate);
            issolid = (String)retQtyMap.getOrDefault("issolid", issolid);
            parentCommonused = (BigDecimal)retQtyMap.get("childCommonused");
            childMap.put("entryqtynumerator", childEntryQtyNumerator);
            childMap.put("entryqtydenominator", childEntryQtyDenominator);
            childMap.put("entryfixscrap", childEntryQtyFixscrap);
            childMap.put("entryscraprate", childEntryQtyScraprate);
            childMap.put("issolid", issolid);
          }
          else if ("B".equals(entryqtytype)) {
            parentCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator, new MathContext(12));
            parentFixed = "1";
          } else {
            parentCommonused = commonused.multiply(childEntryQtyNumerator).divide(childEntryQtyDenominator, new MathContext(12));
          }
          UUID uuid = UUID.randomUUID();
          String newRandomId = uuid.toString().replace("-", "");
          // Path fields grow from the lower row. bomlevel 3 with entry seq 5 becomes 3-5,
          // longnumber and orderNo append the upper BOM's id (orderNo also adds seq), and randomId
          // chains a new uuid after the old one.
          String parentBomlevel = bomlevel + "-" + childEntrySeq;
          String parentLongNumber = longnumber + parentId;
          String parentOrderNo = orderNo + parentId + seq;
          String childRandomId = randomId + "-" + newRandomId;
          // Once a lower row is fixed (isFixed is not '0'), each row above it keeps that
          // commonused and is marked fixed as well.
          if ("0".equals(isFixed)) {
            childMap.put("commonused", parentCommonused);
          } else {
            childMap.put("commonused", commonused);
            parentFixed = "1";
          }

          // pcommonused keeps the lower row's usage that this row was derived from.
          childMap.put("pcommonused", commonused);
          childMap.put("bomlevel", parentBomlevel);
          childMap.put("level", levelStr);
          childMap.put("longnumber", parentLongNumber);
          childMap.put("orderNo", parentOrderNo);
          childMap.put("randomId", childRandomId);
          childMap.put("tmpver", tmpver);
          childMap.put("isFixed", parentFixed);
          retChildList.add(childMap);
        }
      }
      // Nothing lies above this row, so it is the top of its path and is recorded for
      // getLastLevelSet; null tells getThreadResult to skip it.
      if (retChildList.isEmpty())
      {
        BomBackwardSearchBusiness.this.lastDataSetList.add(this.row);
        return null;
      }

      // Among the matches, keeps those in the requested replacement group, or else those in group
      // 0; all others are dropped. A request for 7 with matches in groups 0 and 7 keeps the 7s;
      // with groups 0 and 3 it keeps the 0s.
      List requestedGroupList = new ArrayList();
      List groupZeroList = new ArrayList();
      // The filter value is either Integer 0 or the replacement object's id; converting it through
      // text turns both into a long.
      long replaceno = Long.parseLong(this.insteadNum.getValue() + "");
      for (int i = 0; i < retChildList.size(); i++) {
        Map childMap = (Map)retChildList.get(i);
        long childReplaceNo = ((Long)childMap.get("replaceno")).longValue();
        if (replaceno == childReplaceNo) {
          requestedGroupList.add(childMap);
        }
        if (childReplaceNo == 0L) {
          groupZeroList.add(childMap);
        }

      }

      if (!requestedGroupList.isEmpty()) {
        retChildList = Collections.synchronizedList(requestedGroupList);
      }
      else {
        retChildList = Collections.synchronizedList(groupZeroList);
      }

      return retChildList;
    }
  }

  /**
   * Picks the ladder row whose band holds the parent quantity, with start inclusive and end
   * exclusive. With start 0 and end 100, 99.9 matches and 100 does not. If the entry has no ladder
   * rows or no band matches, it falls back to parent × numerator/denominator. A step-fix band
   * gives numerator/denominator whatever the parent is.
   */
  public Map<String, Object> getQtyEntryCommonused(long entryId, BigDecimal parentCommonused, BigDecimal entryNumerator, BigDecimal entryDenominator)
  {
    BigDecimal childCommonused = new BigDecimal("1");
    Map retMap = new HashMap(100);
    // Rows come from qtyEntrymap, so getQtyEntry must have run for this entry; until then, or when
    // the entry has no ladder rows, the plain ratio is used.
    List list = this.qtyEntrymap.get(entryId);
    if (list == null) {
      childCommonused = parentCommonused.multiply(entryNumerator).divide(entryDenominator, new MathContext(12));
      retMap.put("childCommonused", childCommonused);
      retMap.put("entryNumerator", entryNumerator);
      retMap.put("entryDenominator", entryDenominator);
      return retMap;
    }

    JSONObject bomQtyObj = null;
    for (int i = 0; i < list.size(); i++) {
      JSONObject bomObj = (JSONObject)list.get(i);
      BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
      BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
      // The first band in stored order that holds the parent quantity wins; for example, parent
      // 150 with bands [0,100) and [100,500) picks the second band.
      if ((startqty.compareTo(parentCommonused) <= 0) && (endtqty.compareTo(parentCommonused) > 0)) {
        bomQtyObj = bomObj;
        break;
      }
    }
    if (bomQtyObj == null) {
      childCommonused = parentCommonused.multiply(entryNumerator).divide(entryDenominator, new MathContext(12));

      retMap.put("childCommonused", childCommonused);
      retMap.put("entryNumerator", entryNumerator);
      retMap.put("entryDenominator", entryDenominator);
      return retMap;
    }

    BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
    BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
    BigDecimal qtyentryfixscrap = bomQtyObj.getBigDecimal("qtyentryfixscrap");
    BigDecimal qtyentryscraprate = bomQtyObj.getBigDecimal("qtyentryscraprate");
    boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix").booleanValue();
    // A step-fix band also returns its scrap values with issolid set to true; a ratio band returns
    // them with issolid false.
    if (isstepfix) {
      childCommonused = qtyentryqtynumerator.divide(qtyentryqtydenominator, new MathContext(12));
      retMap.put("childCommonused", childCommonused);
      retMap.put("entryNumerator", qtyentryqtynumerator);
      retMap.put("entryDenominator", qtyentryqtydenominator);
      retMap.put("entryfixscrap", qtyentryfixscrap);
      retMap.put("entryscraprate", qtyentryscraprate);
      retMap.put("issolid", "true");
      return retMap;
    }

    // Ratio band: parent × band numerator / band denominator, so 150 with a band ratio of 2/1
    // gives 300.
    childCommonused = parentCommonused.multiply(qtyentryqtynumerator).divide(qtyentryqtydenominator, new MathContext(12));

    retMap.put("childCommonused", childCommonused);
    retMap.put("entryNumerator", qtyentryqtynumerator);
    retMap.put("entryDenominator", qtyentryqtydenominator);
    retMap.put("entryfixscrap", qtyentryfixscrap);
    retMap.put("entryscraprate", qtyentryscraprate);
    retMap.put("issolid", "false");
    return retMap;
  }

  /**
   * Loads the ladder rows of each entry with qty type C in levelList into qtyEntrymap, keyed by
   * entry id, for getQtyEntryCommonused. A null list, or one with no C entries, skips the query.
   */
  public void getQtyEntry(List<Map<String, Object>> levelList) {
    if (levelList == null) {
      return;
    }

    Set entryIdSet = new HashSet(100);
    for (int i = 0; i < levelList.size(); i++) {
      Map childMap = levelList.get(i);
      String entryqtytype = String.valueOf(childMap.get("entryqtytype"));
      long entryId = Long.parseLong(childMap.get("entry_Id").toString());
      if ("C".equals(entryqtytype)) {
        entryIdSet.add(entryId);
      }
    }
    if (entryIdSet.isEmpty()) {
      return;
    }
    // The text of the id set, such as [11, 12], becomes the SQL list (11, 12); the ids are longs
    // parsed from entry_Id.
    String entryIdSetStr = entryIdSet.toString();
    entryIdSetStr = entryIdSetStr.replace('[', '(');
    entryIdSetStr = entryIdSetStr.replace(']', ')');
    StringBuilder sql = new StringBuilder("select fbatchstartqty as qtyentrybatchstartqty ");
    sql.append(",fbatchendqty as qtyentrybatchendqty");
    sql.append(",fisstepfix as qtyentryisstepfix");
    sql.append(",fqtynumerator as qtyentryqtynumerator");
    sql.append(",fqtydenominator as qtyentryqtydenominator");
    sql.append(",ffixscrap as qtyentryfixscrap");
    sql.append(",fscraprate as qtyentryscraprate");
    sql.append(",fentryid as entryId");
    sql.append(" from t_pdm_mftbomqtyentry ");
    sql.append(" where fentryid in ");
    sql.append(entryIdSetStr);

    // Runs on the scm route and stores each row as a JSONObject under the qty-entry aliases.
    // Loading an entry again appends its rows a second time; the band search still takes the first
    // match.
    DB.query(new DBRoute("scm"), sql.toString(), new ResultSetHandler()
    {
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
          List list = BomBackwardSearchBusiness.this.qtyEntrymap.get(entryId);
          if (list == null) {
            list = new ArrayList();
          }
          list.add(json);
          BomBackwardSearchBusiness.this.qtyEntrymap.put(entryId, list);
        }
        return null;
      }
    });
  }

  /**
   * Expands feature-type entries (entrytype B) into concrete material rows. It finds the materials
   * configured for each feature type in pdm_proconfigscheme, keeps for each type only those in
   * matIdSet, and loads the number and base unit of all found materials before
   * createFeatureTypeEntry builds the rows. Other entries pass through unchanged. A null matIdSet
   * leaves every feature type with no materials, so all feature entries are dropped.
   */
  public List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList, Set<Long> matIdSet)
  {
    if (dataMapList == null) {
      return dataMapList;
    }
    Set featureTypeSet = new HashSet(100);
    for (int i = 0; i < dataMapList.size(); i++) {
      Map dataMap = dataMapList.get(i);
      String entryType = String.valueOf(dataMap.get("entrytype"));
      if ("B".equals(entryType)) {
        Object featureTypeObj = dataMap.get("featuretype");

        // A missing feature type counts as 0, which createFeatureTypeEntry then drops.
        long featureTypeId = featureTypeObj == null ? 0L : Long.parseLong(featureTypeObj.toString());
        featureTypeSet.add(featureTypeId);
      }
    }
    QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeSet);
    DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_proconfigscheme", "materielnum,featureinfo.featuretype featureTypeId", new QFilter[] { filter }, null);

    Set featureMatIdSet = new HashSet(16);
    Map map = new HashMap(4);
    try {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        long material = row.getLong("materielnum");
        long featureTypeId = row.getLong("featureTypeId");
        Set set = (Set)map.get(featureTypeId);
        if (set == null)
          set = new HashSet(100);
        // Each type keeps only materials in matIdSet, while featureMatIdSet gathers every
        // configured material for the material lookup.
        if ((matIdSet != null) && (matIdSet.contains(material)))
          set.add(material);
        map.put(featureTypeId, set);
        featureMatIdSet.add(material);
      }
    } finally {
      dataSet.close();
    }
    Map retMatMap = getFeatureTypeMaterial(featureMatIdSet);
    return createFeatureTypeEntry(dataMapList, map, retMatMap);
  }

  /**
   * Maps material id to number and base unit for the materials in matIdSet whose status is C and
   * enable is 1; an empty input skips the query. Materials outside that filter are absent, and
   * loadFeatureType makes no row for them.
   */
  private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet)
  {
    if (matIdSet.isEmpty()) {
      return new HashMap(1);
    }
    Map retMatMap = new HashMap(matIdSet.size());
    QFilter filter = new QFilter("id", "in", matIdSet);
    QFilter statusQFilter = new QFilter("status", "=", "C");
    QFilter useQFilter = new QFilter("enable", "=", "1");
    DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "bd_material", "id,number,baseunit", new QFilter[] { filter.and(statusQFilter).and(useQFilter) }, null);

    // Adds a failure on close as suppressed, so it cannot hide an error thrown in the loop.
    Throwable primaryError = null;
    try {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        long matId = row.getLong("id").longValue();
        String matNum = row.getString("number");
        long baseUnit = row.getLong("baseunit").longValue();
        Map matMap = new HashMap(16);
        matMap.put("number", matNum);
        matMap.put("baseunit", baseUnit);
        retMatMap.put(matId, matMap);
      }
    } catch (Throwable e) {
      primaryError = e;
      throw e;
    } finally {
      if (dataSet != null) {
        if (primaryError != null) {
          try {
            dataSet.close();
          } catch (Throwable closeError) {
            primaryError.addSuppressed(closeError);
          }
        } else {
          dataSet.close();
        }
      }
    }

    return retMatMap;
  }

  /**
   * Rows that are not feature entries are kept as they are. Each feature row is replaced by the
   * material rows of its type, or dropped when its type is 0 or has no entry in the map.
   */
  private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList, Map<Long, Set<Long>> map, Map<Long, Map<String, Object>> matMap)
  {
    List retLiist = Collections.synchronizedList(new ArrayList(100));

    if ((dataMapList == null) || (map == null)) {
      return dataMapList;
    }
    for (int i = 0; i < dataMapList.size(); i++) {
      Map dataMap = dataMapList.get(i);
      String entryType = String.valueOf(dataMap.get("entrytype"));
      Object featureTypeObj = dataMap.get("featuretype");
      if (!"B".equals(entryType)) {
        retLiist.add(dataMap);
      } else {
        long featureTypeId = featureTypeObj == null ? 0L : Long.parseLong(featureTypeObj.toString());
        // In this branch entryType is always B, so only a non-zero feature type gets through.
        if ((featureTypeId != 0L) || (!"B".equals(entryType)))
        {
          Set matSet = map.get(featureTypeId);
          if (matSet != null)
            loadFeatureType(retLiist, matSet, dataMap, matMap);
        }
      }
    }
    return retLiist;
  }

  /**
   * Adds one copy of dataMap for each material in matSet that has data in matMap. Each copy gets
   * that material as entry material, a new entry id, the material's base unit and an orderNo
   * rewritten to the new id. Ids are reserved for every material in matSet, and those of skipped
   * materials stay unused.
   */
  private void loadFeatureType(List<Map<String, Object>> retLiist, Set<Long> matSet, Map<String, Object> dataMap, Map<Long, Map<String, Object>> matMap)
  {
    ORM orm = ORM.create();
    long[] newEntryIds = orm.genLongIds("pdm_mftbom.entry", matSet.size());
    int i = 0;
    for (Long matId : matSet) {
      long entryMatId = matId.longValue();
      Map matObj = matMap.get(entryMatId);
      if (matObj != null)
      {
        Object baseUnit = matObj.get("baseunit");
        Map newMap = MMCUtils.mapCopy(dataMap);
        if ((newMap != null) && (!newMap.isEmpty())) {
          long newEntryId = newEntryIds[(i++)];
          newMap.put("entrymaterialId", entryMatId);
          // The name column holds the material id, as the query's entrymaterialname alias does.
          newMap.put("entrymaterialname", entryMatId);

          String orderNo = String.valueOf(newMap.get("orderNo").toString());
          String bomId = String.valueOf(newMap.get("bomId").toString());
          String seq = String.valueOf(newMap.get("seq").toString());
          String olderOrderNo = bomId + seq;
          String newOrderNo = newEntryId + seq;
          // orderNo from getSelectItems is the BOM id followed by seq, for example 1005 for BOM
          // 100 and seq 5. Replacing that part gives the new entry id followed by 5, so each
          // expanded row's orderNo carries its own entry id.
          orderNo = orderNo.replace(olderOrderNo, newOrderNo);
          newMap.put("orderNo", orderNo);

          newMap.put("entry_Id", newEntryId);
          newMap.put("unit", baseUnit);

          retLiist.add(newMap);
        }
      }
    }
  }

  /**
   * Checks the row's path for a cycle: if the text of the row's id occurs more than once in
   * longnumber, the upward path has returned to a BOM it already passed. It then looks up the
   * entry material and throws KDBizException naming its number. It returns false when the id
   * occurs only once or when the material is not found.
   */
  public boolean isRepeatBom(Row row) {
    boolean retFlag = false;
    String longnumber = row.getString("longnumber");
    long parentId = row.getLong("id").longValue();
    String lastEntryId = String.valueOf(parentId);
    int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
    if (longnumber.indexOf(lastEntryId) < lastEntryIndex) {
      QFilter filter = new QFilter("id", "=", row.getLong("entrymaterialId"));
      DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_material", "id,number", new QFilter[] { filter }, null);
      try
      {
        if (materialMtfDataSet.hasNext()) {
          Row tmpRow = materialMtfDataSet.next();
          String number = tmpRow.getString("number");
          throw new KDBizException(String.format(ResManager.loadKDString("查询目标在节点【%s】处出现死循环", "BomBackwardSearchBusiness_4", "mmc-pdm-business", new Object[0]), new Object[] { number }));
        }
      } catch (Exception e) {
        logger.info("数据出现死循环或者查询报错", e);
        throw e;
      } finally {
        materialMtfDataSet.close();
      }
    }
    return retFlag;
  }

  /**
   * Feature types configured (configtype 2) for any of the given materials, skipping 0;
   * getEntryDataSet uses them to find entries that refer to these materials through a feature
   * type.
   */
  public Set<Long> getFeatureTypeByMat(Set<Long> matIdSet) {
    Set featureTypeSet = new HashSet(100);
    QFilter matFilter = new QFilter("materielnum", "in", matIdSet);
    QFilter configtype = new QFilter("configtype", "=", "2");
    DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_proconfigscheme", "id,featureinfo.id as entryid,featureinfo.featuretype as featuretype", new QFilter[] { matFilter, configtype }, null);

    try {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        long featuretype = row.getLong("featuretype").longValue();
        if (featuretype == 0L)
          continue;
        featureTypeSet.add(featuretype);
      }
    } finally {
      dataSet.close();
    }

    return featureTypeSet;
  }

  /**
   * Inverse lookup: material ids configured under the given feature type, with no configtype
   * filter.
   */
  public Set<Long> getFeatureTypeByMat(long featureTypeId)
  {
    Set matIdSet = new HashSet(100);
    QFilter typeFilter = new QFilter("featureinfo.featuretype", "=", featureTypeId);
    DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_proconfigscheme", "id,materielnum", new QFilter[] { typeFilter }, null);

    try {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        long matId = row.getLong("materielnum").longValue();
        matIdSet.add(matId);
      }
    } finally {
      dataSet.close();
    }

    return matIdSet;
  }

  /**
   * Builds the select list for pdm_mftbom, one row per entry. It gives the columns the aliases
   * that the rest of this class reads and seeds the path fields: level 1, bomlevel and seq as the
   * entry seq, longnumber as the BOM id, and orderNo as the BOM id followed by seq. The id column
   * is written with a leading dash.
   */
  public String getSelectItems(String bomLevel)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(" concat('',entry.seq) entrySeq");
    sb.append(",concat('-',id) id");
    sb.append(",id as bomId ");
    sb.append(",number ");
    sb.append(",version version");
    sb.append(",auxproperty auxproperty ");

    sb.append(",replaceno ");

    sb.append(",concat('-',entry.id) entryId");
    sb.append(",entry.id entry_Id");
    sb.append(",material materialInfo");
    sb.append(",materialid materialId");
    sb.append(",materialid materialname");

    sb.append(",material.materialattr materialattr");
    sb.append(",configuredcode pconfigCode ");
    sb.append(",entry.entrytype entrytype");
    sb.append(",entry.featuretype featuretype");
    sb.append(",entry.featuretype featuretypename");

    sb.append(",entry.entrymaterial entrymaterialInfo");
    sb.append(",entry.entrymaterialid entrymaterialId");
    sb.append(",entry.entrymaterialid entrymaterialname");
    sb.append(",entry.entrymaterialattr entrymaterialattr");

    sb.append(",entry.entryconfiguredcode entryConfigCode");
    sb.append(",entry.entryunit unit");
    sb.append(",entry.entryversion entryversion");
    sb.append(",entry.entryqtynumerator entryqtynumerator");
    sb.append(",entry.entryqtydenominator entryqtydenominator");
    sb.append(",entry.entryfixscrap entryfixscrap");
    sb.append(",entry.entryscraprate entryscraprate");
    sb.append(",entry.entryqtytype entryqtytype");
    // issolid starts as false; a step-fix ladder band turns it to true later.
    sb.append(",\"false\" as issolid");

    sb.append(",entry.entryauxproperty entryauxproperty");
    sb.append(",entry.entryvaliddate entryvaliddate");
    sb.append(",entry.entryinvaliddate entryinvaliddate");

    // Usage is computed in the query with demandCount written as literal text, so demandCount 2
    // gives 2*entry.entryqtynumerator/entry.entryqtydenominator. pcommonused is demandCount at
    // scale 20, giving 2.00000000000000000000.
    sb.append(',');
    sb.append(this.demandCount);
    sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused");
    sb.append(',');
    sb.append(this.demandCount.setScale(20));
    sb.append(" pcommonused");

    sb.append(",concat('',entry.seq) bomlevel");
    sb.append(",'1' level");
    sb.append(",concat('',id) longnumber");
    sb.append(",concat(concat('',id),entry.seq) orderNo");
    sb.append(",concat('',entry.seq) seq");
    return sb.toString();
  }

  /**
   * Group-by columns for showType C; commonused is summed over rows that are equal on all of them.
   */
  public String getShowTogeterItems() {
    StringBuilder sb = new StringBuilder();
    sb.append("materialId");
    sb.append(",materialname");
    sb.append(",featuretype");
    sb.append(",materialattr");
    sb.append(",version");
    sb.append(",auxproperty");
    sb.append(",entryqtytype");
    sb.append(",entryauxproperty");
    sb.append(",tmpver");
    return sb.toString();
  }

  /**
   * Thrown by getEntryDataSet when the climb runs too deep; getDataSet turns it into a dead-loop
   * business error.
   */
  private static class MoreLevleException extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    public MoreLevleException(String msg)
    {
      super(msg);
    }
  }

  /**
   * Ids of bd_materialmftinfo records whose masterid is the given material's id; empty for a null
   * material.
   */
  public List<Object> getMaterialInfo(DynamicObject material) {
    List ids = new ArrayList();
    if (material == null) {
      return ids;
    }
    long matetialId = material.getLong("id");
    QFilter matetial = new QFilter("masterid", "=", matetialId);
    DynamicObjectCollection materialInfoCol = QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[] { matetial });
    for (DynamicObject materialInfo : materialInfoCol) {
      ids.add(materialInfo.get("id"));
    }
    return ids;
  }

  /**
   * Combines the highest level stored by getEntryDataSet with the rows for which tasks found
   * nothing above. When there is neither, it falls back to a copy of globalDataSet. Each row's
   * material and version are recorded in lastLevelIds; for example, material 1001 with version 2
   * gives the key 10012.
   */
  public DataSet getLastLevelSet(DataSet globalDataSet) {
    DataSet lastLevelDataSet = this.lastDataSetMap.get("lastLevel2");
    Algo algo = Algo.create(getClass().getName());
    DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
    DataSet lastLevelSet = null;
    for (int i = 0; i < this.lastDataSetList.size(); i++) {
      Row row = this.lastDataSetList.get(i);
      // build runs after each append; only the last result, which holds all the rows, is kept.
      builder.append(row);
      lastLevelSet = builder.build();
    }
    if (lastLevelDataSet == null)
      lastLevelDataSet = lastLevelSet;
    else if (lastLevelSet != null) {
      lastLevelDataSet = lastLevelDataSet.union(lastLevelSet);
    }

    if (lastLevelDataSet == null) {
      lastLevelDataSet = globalDataSet.copy();
    }

    // Reads a copy so that the returned DataSet is still unread.
    DataSet tmpDataSet = lastLevelDataSet.copy();
    while (tmpDataSet.hasNext()) {
      Row row = tmpDataSet.next();
      long materialId = row.getLong("materialId");
      long version = row.getLong("version");
      String lastLevelId = Long.toString(materialId) + Long.toString(version);
      this.lastLevelIds.add(lastLevelId);
    }

    return lastLevelDataSet;
  }

  /**
   * Returns the live set of keys filled by getLastLevelSet, which stays empty until that method
   * runs.
   */
  public Set<String> getLastIds() {
    return this.lastLevelIds;
  }
}
