/*
 * Balances supply against demand for a set of supply-demand keys and saves one evaluation result
 * per supply row. Supply rows for all keys come from the context cache and are grouped by key in
 * first-seen order. For each key, the demand rows cached by the demand step are read back sorted
 * by date and consumed against the transition quantity of the first non-exception supply. The date
 * of the first demand that cannot be fully met becomes the exhaustion time, which sets the status
 * through the change type's day window. Exception supplies still get a result, but without the
 * computed fields. All results are saved in one call, and the counts are returned and, in batch
 * mode, added to cache counters.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 供需平衡（一批供需匹配键）
 * 每个键：变更行的待消耗数量（过渡数量）自开始过渡日期起按需求日期顺序消耗，
 * 不能满足的需求日期即旧料耗尽时间（afteracttime），已消耗数量为afteruseqty；
 * 键下每条供应（含例外、重复）生成一条评估结果pdm_ecoestimate_result
 */
public class SRBalanceExecImpl {
	private static final Log log = LogFactory.getLog(SRBalanceExecImpl.class);

	private static final SRBalanceExecImpl INSTANCE = new SRBalanceExecImpl();

	public static SRBalanceExecImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * 串行时env有值；分批任务时env为空，上下文取自runLog、envCacheMap，结果数累加到缓存
	 * @return dataAmount（平衡的供需匹配键数）、resultListSize（结果数）、pgzCount（评估中）、pgwbCount（评估完毕）
	 */
	public Map<String, Object> exec(ExecutionEnv env, Object runLog, Map<String, Object> envCacheMap,
			DynamicObject planProgram, Set<String> keys, boolean isBatch) {
		EcoEstimateBaseStep context = EcoEstimateBaseStep.getContext(env, runLog, envCacheMap);
		// The run log supplies the header fields that newResult copies onto every result.
		DynamicObject caculateLog = context.getRunLog();
		JSONArray supplyArray = context.getAllSupplyArray(keys);
		// LinkedHashMap keeps keys in first-seen order, so results are built and saved in supply
		// order.
		Map<String, List<JSONObject>> supplyMap = new LinkedHashMap<>(16);
		for (int i = 0; i < supplyArray.size(); i++) {
			JSONObject supObject = supplyArray.getJSONObject(i);
			supplyMap.computeIfAbsent(supObject.getString("supandreqkey"), k -> new ArrayList<>()).add(supObject);
		}
		// This map is passed to EcoUtils.getEcoTypeFromCache for every key in this call, so change
		// types are shared across keys rather than looked up per key.
		Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);
		// Sized to the supply count because each supply row yields exactly one result.
		List<DynamicObject> resultList = new ArrayList<>(supplyArray.size());
		int pgzCount = 0;
		int pgwbCount = 0;
		for (Map.Entry<String, List<JSONObject>> entry : supplyMap.entrySet()) {
			List<JSONObject> supList = entry.getValue();
			// 键下首条非例外供应的过渡数量及开始过渡日期（重复数据与之相同）
			JSONObject balanceObject = null;
			for (JSONObject supObject : supList) {
				if (!context.isExceptionError(supObject)) {
					balanceObject = supObject;
					break;
				}
			}
			// afterActTime stays null when all qualifying demand is met, when the key has no
			// demand, or when every supply is an exception. A null value leads to status B.
			Date afterActTime = null;
			BigDecimal useQty = BigDecimal.ZERO;
			if (balanceObject != null) {
				// A null transition quantity counts as zero, so the first positive demand on or
				// after the start date exhausts the supply at once.
				BigDecimal remainQty = balanceObject.getBigDecimal("qty") == null ? BigDecimal.ZERO : balanceObject.getBigDecimal("qty");
				Date tranStartDate = balanceObject.getDate("billdate");
				for (JSONObject reqObject : getRequireList(context, entry.getKey())) {
					Date reqDate = reqObject.getDate("billdate");
					// Demands with no date are skipped, and so are demands dated before the
					// transition start. A null start date removes the lower bound.
					if (reqDate == null || (tranStartDate != null && reqDate.before(tranStartDate))) {
						continue;
					}
					BigDecimal reqQty = reqObject.getBigDecimal("qty") == null ? BigDecimal.ZERO : reqObject.getBigDecimal("qty");
					// Worked example with remainQty 10 and demands 4, 5, 3 in date order: after 4,
					// remain is 6 and use is 4; after 5, remain is 1 and use is 9; 3 exceeds 1, so
					// use becomes 10 and the third demand's date is the exhaustion time. A demand
					// exactly equal to the remainder is fully met, and exhaustion is only recorded
					// at the next positive demand.
					if (remainQty.compareTo(reqQty) >= 0) {
						remainQty = remainQty.subtract(reqQty);
						useQty = useQty.add(reqQty);
					} else {
						// 旧料不能满足该需求：耗尽
						useQty = useQty.add(remainQty);
						afterActTime = reqDate;
						break;
					}
				}
			}
			// Every supply row under the key gets a result, including exceptions and duplicates.
			// Only non-exception rows receive the status and quantity fields.
			for (JSONObject supObject : supList) {
				DynamicObject result = newResult(supObject, caculateLog);
				if (!context.isExceptionError(supObject)) {
					// afterActTime and useQty are shared by the whole key, but the status is
					// worked out from each supply's own ecotype.
					String estimateStatus = getEstimateStatus(afterActTime, supObject.getLong("ecotype"), ecoTypeMap);
					result.set("estimatestatus", estimateStatus);
					result.set("afteracttime", afterActTime);
					result.set("useqty", useQty);
					// useqty and afteruseqty both receive the same consumed quantity.
					result.set("afteruseqty", useQty);
					// Only non-exception results are counted, so pgzCount plus pgwbCount can be
					// lower than resultList.size().
					if ("C".equals(estimateStatus)) {
						pgwbCount++;
					} else {
						pgzCount++;
					}
				}
				resultList.add(result);
			}
		}
		// All results are saved in a single call, and the save is skipped when nothing was built.
		if (!resultList.isEmpty()) {
			SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]), OperateOption.create());
		}
		// This counts only keys that had at least one supply row in the cache. Requested keys with
		// no supply are not included.
		int dataAmount = supplyMap.size();
		if (isBatch) {
			context.addCacheCount(context.getSRResultCacheString01(), dataAmount);
			context.addCacheCount(context.getSRResultCacheString02(), resultList.size());
			context.addCacheCount(context.getSRResultCacheString03(), pgzCount);
			context.addCacheCount(context.getSRResultCacheString04(), pgwbCount);
		}
		log.info("-------SRBalanceExecImpl------keys=" + dataAmount + ",results=" + resultList.size());
		Map<String, Object> retMap = new HashMap<>(16);
		retMap.put("dataAmount", dataAmount);
		retMap.put("resultListSize", resultList.size());
		retMap.put("pgzCount", pgzCount);
		retMap.put("pgwbCount", pgwbCount);
		return retMap;
	}

	/**
	 * 键的需求数据，按需求日期排序
	 */
	private List<JSONObject> getRequireList(EcoEstimateBaseStep context, String keyString) {
		List<JSONObject> requireList = new ArrayList<>(16);
		// A missing or empty cache value means no demand for the key, so no exhaustion is recorded
		// for it.
		String value = context.getCacheValue(context.getRequireCacheString(keyString));
		if (StringUtils.isEmpty(value)) {
			return requireList;
		}
		JSONArray reqArray = JSONArray.parseArray(value);
		for (int i = 0; i < reqArray.size(); i++) {
			requireList.add(reqArray.getJSONObject(i));
		}
		// Dates are compared in natural order, with nulls last. List.sort is stable, so demands on
		// the same date keep their cached order.
		requireList.sort(Comparator.comparing(o -> o.getDate("billdate"), Comparator.nullsLast(Comparator.naturalOrder())));
		return requireList;
	}

	/**
	 * 耗尽时间在变更类型的处理天数内为评估完毕（C），否则评估中（B）
	 */
	private String getEstimateStatus(Date afterActTime, Long ecoTypeId, Map<Long, DynamicObject> ecoTypeMap) {
		// Status B is used when there is no exhaustion time or no change type.
		if (afterActTime == null || PlatformUtils.isNullLong(ecoTypeId)) {
			return "B";
		}
		DynamicObject ecoType = EcoUtils.getEcoTypeFromCache(ecoTypeId, ecoTypeMap);
		if (ecoType == null) {
			return "B";
		}
		// The window ends at the end of today plus the change type's estimatestatusday days. With
		// 3 days, an exhaustion time before the end of today+3 gives C, and one at or after that
		// instant gives B.
		Date beforeDate = PlatformUtils.addDay(DateUtils.getEndOfDay(new Date()), ecoType.getInt("estimatestatusday"));
		return afterActTime.before(beforeDate) ? "C" : "B";
	}

	/**
	 * Builds an unsaved pdm_ecoestimate_result row, taking header fields from the run log and the
	 * rest from the supply JSON. Both initacttime and oldacttime start from the supply's acttime.
	 */
	private DynamicObject newResult(JSONObject supObject, DynamicObject caculateLog) {
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimate_result");
		result.set("org", caculateLog.getLong("createorg_id"));
		result.set("billno", caculateLog.getString("number"));
		result.set("planprogram", caculateLog.getLong("plangram"));
		result.set("ecocallog", caculateLog.getLong("id"));
		result.set("material", supObject.getLong("material"));
		result.set("featuretype", supObject.getLong("featuretype"));
		result.set("supplyorg", supObject.getLong("supplyorgunit"));
		result.set("supplyqty", supObject.getBigDecimal("qty"));
		result.set("supplydate", supObject.getDate("billdate"));
		result.set("supplybillid", supObject.getLong("billid"));
		result.set("supplybillno", supObject.getString("billno"));
		result.set("supplyentryid", supObject.getLong("billentryid"));
		result.set("ecobomentryid", supObject.getLong("ecobomentryid"));
		result.set("ecobomid", supObject.getLong("ecobomid"));
		result.set("ecotype", supObject.getLong("ecotype"));
		result.set("bomid", supObject.getLong("bomid"));
		result.set("entrymode", supObject.getString("entrymode"));
		result.set("entrygroupno", supObject.getString("entrygroupno"));
		result.set("entryrefno", supObject.getString("entryrefno"));
		// The supply's current estimatestatus is kept as the old status for comparison with the
		// new one.
		result.set("oldestimatestatus", supObject.getString("estimatestatus"));
		result.set("exceptiontype", supObject.getString("exceptiontype"));
		result.set("exceptioninfo", supObject.getString("exceptioninfo"));
		result.set("entryvaliddate", supObject.getDate("entryvaliddate"));
		result.set("entryinvaliddate", supObject.getDate("entryinvaliddate"));
		result.set("initacttime", supObject.getDate("acttime"));
		result.set("oldacttime", supObject.getDate("acttime"));
		return result;
	}
}
