/*
 * Loads demand rows for one batch of materials from each given demand model and keeps only the
 * rows whose supply-demand key is in the supply key set. The kept rows are cached as JSON arrays,
 * one per key, for the balance step to read back. Keys come from the EcoEstimateBaseStep context,
 * built from the plan program's key fields and the row's material. The returned count, and in
 * batch mode the shared counter, include only the kept rows.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 获取评估物料的需求数据（一批物料）
 * 需求按方案字段对照的目标字段生成供需匹配键，只保留有供应的键，按键写入缓存
 */
public class GetRequireDataExecImpl {
	private static final Log log = LogFactory.getLog(GetRequireDataExecImpl.class);

	private static final GetRequireDataExecImpl INSTANCE = new GetRequireDataExecImpl();

	public static GetRequireDataExecImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * 串行时env有值；分批任务时env为空，上下文取自runLog、envCacheMap，需求数累加到缓存
	 * @return 需求数据条数
	 */
	public int exec(ExecutionEnv env, DynamicObject planProgram, Object runLog, Map<String, Object> envCacheMap,
			Set<String> supAndReqKeySet, Set<Long> materialIds, Date minSupplyDate, List<Long> demandModelIds,
			boolean isBatch) {
		EcoEstimateBaseStep context = EcoEstimateBaseStep.getContext(env, runLog, envCacheMap);
		// The key fields are read once per call. A demand row only survives the filter below if
		// its key is built the same way as the keys in supAndReqKeySet.
		String[] keyFields = context.getRequireCacheRedisKeyField(planProgram);
		// 需求日期不早于本批最小供应日期
		QFilter qfilter = new QFilter("material", "in", materialIds);
		// With no minimum supply date there is no date bound, so every demand date for these
		// materials is read.
		if (minSupplyDate != null) {
			qfilter.and(new QFilter("billdate", ">=", minSupplyDate));
		}
		Map<String, JSONArray> requireMap = new HashMap<>(16);
		int dataAmount = 0;
		for (Long modelId : demandModelIds) {
			// Each model's DataSet passes through formatEntryEntity and is closed by
			// try-with-resources before the next model is read.
			try (DataSet dataSet = context.formatEntryEntity(DataSourceFetchDataUtil.getDataSetByModel(modelId, null, qfilter))) {
				// Column names are taken once per model, and every column of a kept row is copied
				// into its JSON object.
				String[] fieldNames = dataSet.getRowMeta().getFieldNames();
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					String keyString = context.getRowKeyString(row, keyFields, row.getLong("material"));
					// 无对应供应的需求不参与平衡
					if (!supAndReqKeySet.contains(keyString)) {
						continue;
					}
					JSONObject dataObject = new JSONObject();
					for (String fieldName : fieldNames) {
						dataObject.put(fieldName, row.get(fieldName));
					}
					// modelid and supandreqkey are added after the copy, so a source column with
					// either name is overwritten.
					dataObject.put("modelid", modelId);
					dataObject.put("supandreqkey", keyString);
					// Rows with the same key from different models end up in one array.
					requireMap.computeIfAbsent(keyString, k -> new JSONArray()).add(dataObject);
					dataAmount++;
				}
			}
		}
		int redisTimeLong = context.getRedisTimeLong();
		for (Map.Entry<String, JSONArray> entry : requireMap.entrySet()) {
			// Writing happens only after all models are read, with one cache write per key holding
			// that key's whole array for this batch.
			context.setCacheValue(env, context.getRequireCacheString(entry.getKey()), entry.getValue().toJSONString(), redisTimeLong);
		}
		if (isBatch) {
			// The counter is added to only in batch mode. In serial mode the caller relies on the
			// return value.
			context.addCacheCount(context.getRequireDataAmountCacheString(), dataAmount);
		}
		log.info("-------GetRequireDataExecImpl------materialIds=" + materialIds.size() + ",dataAmount=" + dataAmount);
		return dataAmount;
	}
}
