/*
 * Base class for engineering change estimate computation steps. It holds the run context (context
 * id, run log and parameter map), names and uses distributed cache keys scoped by context id,
 * reads estimate parameters, and updates step rows of the calculation log. doWork or getContext
 * must run first, because the key prefix and the log updates read ctxId and runLog, which
 * initContext sets. Each cache write records its key in the parameter map, when one is available,
 * so clearCacheValue can remove a run's keys together. Batch tasks have no ExecutionEnv, so
 * getContext rebuilds a context from the run log and parameter map.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 工程变更评估运算步骤基类
 * 运算上下文（运算日志、运算参数）、运算缓存、运算日志的步骤记录及评估参数
 * 分批任务中没有ExecutionEnv，由运算日志及运算参数重建上下文（getContext）
 */
public class EcoEstimateBaseStep {
	private static final Log log = LogFactory.getLog(EcoEstimateBaseStep.class);

	public static final String PARAM_ISBATCHCOMPUTE = "ecoEstimate_IsBatchCompute";
	public static final String PARAM_MATERIALBATCHCOUNT = "ecoEstimate_MaterialBatchCount";
	public static final String PARAM_SRBATCHCOUNT = "ecoEstimate_SRBatchCount";
	public static final String PARAM_EFFECTORDERBATCHCOUNT = "ecoEstimate_EffectOrderBatchCount";
	public static final String PARAM_CONSUMERQUEUE = "ecoEstimate_ConsumerQueue";
	public static final String PARAM_REDISPATH = "ecoEstimate_RedisPath";
	public static final String PARAM_REDISTIMELONG = "ecoEstimate_RedisTimeOutLong";

	public static final String PLANGRAMENTITY = "pdm_planprogram_eco";
	public static final String CACULATE_LOG = "mrp_caculate_log";
	/** 运算参数中记录本次运算缓存键的集合 */
	private static final String CACHEKEYS = "ecoEstimateCacheKeys";

	/** 分批任务超时（秒） */
	public static final long TASKTIMEOUTLONG = 7200L;

	public DBRoute scmDBRoute = new DBRoute("scm");

	protected ExecutionEnv env;
	/**
	 * Step index; addTaskLog writes to the log entry row whose stepidx equals it.
	 */
	protected int stepIdx;
	/**
	 * Id of the calculation log record. It scopes every cache key and is used to load the log in
	 * updateStepRow.
	 */
	protected Long ctxId;
	protected DynamicObject runLog;
	/**
	 * Run parameter map. It also holds, under CACHEKEYS, the set of cache keys written during this
	 * run.
	 */
	protected Map<String, Object> envCacheMap;

	/**
	 * 记录运算上下文，子类先调用
	 */
	public String doWork(ExecutionEnv env, int stepIdx) {
		this.env = env;
		this.stepIdx = stepIdx;
		initContext(env.getCtxId(), env.getRunLog(), env.getParams());
		log.info("------" + getClass().getSimpleName() + "------begin,ctxId=" + ctxId + ",stepIdx=" + stepIdx);
		return "";
	}

	private void initContext(Long ctxId, Object runLog, Map<String, Object> envCacheMap) {
		this.runLog = (DynamicObject) runLog;
		// When no context id is given, the run log's own id is used, so runLog must then be a
		// non-null DynamicObject.
		this.ctxId = ctxId != null ? ctxId : Long.valueOf(this.runLog.getLong("id"));
		this.envCacheMap = envCacheMap;
	}

	/**
	 * 运算上下文：有ExecutionEnv时取自env，否则（分批任务）取自运算日志及运算参数
	 */
	public static EcoEstimateBaseStep getContext(ExecutionEnv env, Object runLog, Map<String, Object> envCacheMap) {
		EcoEstimateBaseStep context = new EcoEstimateBaseStep();
		if (env != null) {
			context.env = env;
			// With an env, the runLog and envCacheMap arguments are ignored.
			context.initContext(env.getCtxId(), env.getRunLog(), env.getParams());
		} else {
			// env stays null here, so setCacheValue and clearCacheValue fall back to envCacheMap.
			context.initContext(null, runLog, envCacheMap);
		}
		return context;
	}

	public DynamicObject getRunLog() {
		return runLog;
	}

	/**
	 * 运算方案：运算日志上的方案
	 */
	public DynamicObject getPlanProgram() {
		return BusinessDataServiceHelper.loadSingle(runLog.getLong("plangram"), PLANGRAMENTITY);
	}

	public DynamicObject getPlanProgram(ExecutionEnv env) {
		DynamicObject log = (DynamicObject) env.getRunLog();
		return BusinessDataServiceHelper.loadSingle(log.getLong("plangram"), PLANGRAMENTITY);
	}

	// ---------------------------------------------------------------- 缓存

	private DistributeSessionlessCache getCache() {
		String path = PdmParamSetHelper.getStringParamValue(PARAM_REDISPATH);
		if (StringUtils.isEmpty(path)) {
			path = "mmc-pdm-ecoestimate";
		}
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(path);
	}

	public int getRedisTimeLong() {
		return PdmParamSetHelper.getIntParamValue(PARAM_REDISTIMELONG);
	}

	public String getCacheValue(String key) {
		Object value = getCache().get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * 整数缓存值，无值为0
	 */
	public int getIntegerCacheValue(String key) {
		String value = getCacheValue(key);
		// A missing or empty value gives 0; a non-integer value throws NumberFormatException.
		return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * 写缓存，并把键记入运算参数以便清除
	 */
	@SuppressWarnings("unchecked")
	public void setCacheValue(ExecutionEnv env, String key, String value, int timeoutSec) {
		getCache().put(key, value, timeoutSec);
		// If both env and envCacheMap are null, the value is cached but not tracked, so
		// clearCacheValue will not remove it and it lasts until timeoutSec expires.
		Map<String, Object> params = env != null ? env.getParams() : envCacheMap;
		if (params != null) {
			Set<String> keys;
			// Locking the map stops two threads from each creating a key set and one replacing the
			// other. The set is concurrent, so adds outside the lock need no lock.
			synchronized (params) {
				keys = (Set<String>) params.get(CACHEKEYS);
				if (keys == null) {
					keys = ConcurrentHashMap.newKeySet();
					params.put(CACHEKEYS, keys);
				}
			}
			keys.add(key);
		}
	}

	/**
	 * 分批任务累加计数（同一进程内串行读加写）
	 */
	public void addCacheCount(String key, int count) {
		// The lock is on the class, so it serialises read-add-write only among threads in this
		// process. Example: a stored 5 plus count 3 writes 8, with the timeout taken from the
		// parameter.
		synchronized (EcoEstimateBaseStep.class) {
			setCacheValue(env, key, String.valueOf(getIntegerCacheValue(key) + count), getRedisTimeLong());
		}
	}

	/**
	 * 清除本次运算写入的全部缓存
	 */
	@SuppressWarnings("unchecked")
	public void clearCacheValue(ExecutionEnv env) {
		Map<String, Object> params = env != null ? env.getParams() : envCacheMap;
		Set<String> keys = params == null ? null : (Set<String>) params.get(CACHEKEYS);
		if (keys == null || keys.isEmpty()) {
			return;
		}
		// All tracked keys are removed in one call, then the set is emptied, so a second call
		// returns early.
		getCache().remove(keys.toArray(new String[0]));
		keys.clear();
	}

	private String getCacheKeyPrefix() {
		// ctxId keeps keys of concurrent runs apart; for example, ctxId 42 gives
		// "ecoestimate_42_materialId".
		return "ecoestimate_" + ctxId + "_";
	}

	public String getMaterialIdCacheString() {
		return getCacheKeyPrefix() + "materialId";
	}

	public String getReqSupCacheString() {
		return getCacheKeyPrefix() + "reqSup";
	}

	public String getMinSupplyDateCacheString() {
		return getCacheKeyPrefix() + "minSupplyDate";
	}

	public String getSupplyCacheString(String supAndReqKey) {
		return getCacheKeyPrefix() + "supply_" + supAndReqKey;
	}

	/**
	 * 供需匹配键对应的需求数据（JSONArray）
	 */
	public String getRequireCacheString(String supAndReqKey) {
		return getCacheKeyPrefix() + "require_" + supAndReqKey;
	}

	public String getRequireDataAmountCacheString() {
		return getCacheKeyPrefix() + "requireDataAmount";
	}

	public String getSRResultCacheString01() {
		return getCacheKeyPrefix() + "SRResult01";
	}

	public String getSRResultCacheString02() {
		return getCacheKeyPrefix() + "SRResult02";
	}

	public String getSRResultCacheString03() {
		return getCacheKeyPrefix() + "SRResult03";
	}

	public String getSRResultCacheString04() {
		return getCacheKeyPrefix() + "SRResult04";
	}

	public String getEffectOrderIdCacheString() {
		return getCacheKeyPrefix() + "effectOrderId";
	}

	public String getEffectOrderMsgCacheString() {
		return getCacheKeyPrefix() + "effectOrderMsg";
	}

	public String getEffectOrderSucessCacheString() {
		return getCacheKeyPrefix() + "effectOrderSucess";
	}

	public String getEffectOrderAllSizeCacheString() {
		return getCacheKeyPrefix() + "effectOrderAllSize";
	}

	/**
	 * 各匹配键的供应数据合并，无缓存的键跳过
	 */
	public JSONArray getAllSupplyArray(Set<String> keys) {
		JSONArray allArray = new JSONArray();
		if (keys == null) {
			return allArray;
		}
		for (String key : keys) {
			String value = getCacheValue(getSupplyCacheString(key));
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			allArray.addAll(JSONArray.parseArray(value));
		}
		return allArray;
	}

	/**
	 * 分批最小供应日期的初始值：远期日期，任何供应日期都早于它
	 */
	public Date getDefaultDate() {
		// clear() zeroes the time fields, so the result is midnight at the start of that day in
		// the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(9999, Calendar.DECEMBER, 31);
		return calendar.getTime();
	}

	/**
	 * 例外数据（C）；重复数据（B）按正常评估
	 */
	public boolean isExceptionError(com.alibaba.fastjson.JSONObject dataObject) {
		return "C".equals(dataObject.getString("exceptiontype"));
	}

	public boolean isExceptionError(DynamicObject dataObject) {
		return "C".equals(dataObject.getString("exceptiontype"));
	}

	// ---------------------------------------------------------------- 参数

	public boolean isBatchCompute() {
		return PdmParamSetHelper.getBooleanParamValue(PARAM_ISBATCHCOMPUTE);
	}

	public int getMateriaBatchCount() {
		return PdmParamSetHelper.getIntParamValue(PARAM_MATERIALBATCHCOUNT);
	}

	public int getSRBatchCount() {
		return PdmParamSetHelper.getIntParamValue(PARAM_SRBATCHCOUNT);
	}

	public int getEffectOrderBatchCount() {
		return PdmParamSetHelper.getIntParamValue(PARAM_EFFECTORDERBATCHCOUNT);
	}

	public String getConsumerQueue() {
		return PdmParamSetHelper.getStringParamValue(PARAM_CONSUMERQUEUE);
	}

	// ---------------------------------------------------------------- 运算日志

	/**
	 * 当前步骤记录分批任务ID
	 */
	public void addTaskLog(String taskId) {
		updateStepRow(stepIdx, "taskid", taskId);
	}

	/**
	 * 步骤记录数据量
	 */
	public void updateLogCount(int stepIdx, int count) {
		updateStepRow(stepIdx, "datacount", count);
	}

	private void updateStepRow(int stepIdx, String field, Object value) {
		// Loads the whole log by ctxId, sets the field on every entry row whose stepidx matches
		// (none if no row matches), then saves the log. Each call does one load and one save.
		DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, CACULATE_LOG);
		for (DynamicObject row : caculateLog.getDynamicObjectCollection("entryentity")) {
			if (row.getInt("stepidx") == stepIdx) {
				row.set(field, value);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {caculateLog});
	}

	// ---------------------------------------------------------------- 供应/需求数据

	/**
	 * 数据源字段名规范化：分录路径（entry.field）取末段字段名
	 */
	public DataSet formatEntryEntity(DataSet dataSet) {
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		boolean hasPath = false;
		String[] items = new String[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			String name = fieldNames[i];
			int index = name.lastIndexOf('.');
			hasPath = hasPath || index >= 0;
			// Example: names ["billno", "entry.qty"] become "billno" and "entry.qty as qty". When
			// no name has a dot, the data set is returned unchanged.
			items[i] = index >= 0 ? name + " as " + name.substring(index + 1) : name;
		}
		return hasPath ? dataSet.select(items) : dataSet;
	}

	/**
	 * 供应方匹配字段：方案字段对照的源字段
	 */
	public String[] getSupplyCacheRedisKeyField(DynamicObject planProgram) {
		List<String> fields = EstimateUtils.getSRFields(planProgram.getLong("billfieldtransfer_id"), true);
		return fields.toArray(new String[0]);
	}

	/**
	 * 需求方匹配字段：方案字段对照的目标字段
	 */
	public String[] getRequireCacheRedisKeyField(DynamicObject planProgram) {
		List<String> fields = EstimateUtils.getSRFields(planProgram.getLong("billfieldtransfer_id"), false);
		return fields.toArray(new String[0]);
	}

	/**
	 * 供需匹配键：匹配字段值以"_"连接，物料字段取传入物料；无匹配字段时为物料
	 * 键经Set.toString()传递，不能含", "
	 */
	public String getRowKeyString(Row row, String[] keyFields, Long materialId) {
		if (keyFields == null || keyFields.length == 0) {
			return String.valueOf(materialId);
		}
		List<Object> values = new ArrayList<>(keyFields.length);
		for (String keyField : keyFields) {
			// A field named material, in any letter case, takes the passed materialId instead of
			// the row value. Example: fields [material, org] with materialId 7 and org 3 give the
			// values 7 and 3, joined as "7_3".
			values.add("material".equalsIgnoreCase(keyField) ? materialId : row.get(keyField));
		}
		return PlatformUtils.getUnionString(values.toArray());
	}

	/**
	 * 计划展望期（天）
	 */
	public int getPlanOutLook(DynamicObject planProgram) {
		return planProgram.getInt("planoutlook");
	}

	/**
	 * 供应延迟期（天）
	 */
	public int getSupplyDelayPeriod(DynamicObject planProgram) {
		return planProgram.getInt("supplydelayperiod");
	}

	/**
	 * 供应组织
	 */
	public Set<Long> getSupplyOrgs(DynamicObject planProgram) {
		Set<Long> orgIds = new HashSet<>(16);
		// The set removes duplicate organizations.
		for (DynamicObject row : planProgram.getDynamicObjectCollection("supplyorgentity")) {
			orgIds.add(row.getLong("supplyorg_id"));
		}
		return orgIds;
	}

	/**
	 * 数据模型的来源实体
	 */
	public String getSrcEntityName(Long modelId) {
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "mrp_datamodel", "srcentity");
		// Returns null when the data model is not found.
		return model == null ? null : model.getString("srcentity");
	}
}
