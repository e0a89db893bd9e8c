/*
 * Balances supply against requirements for the estimate, grouping the cached supply/requirement
 * keys so that related rows are handled in the same batch. doWork reads the cached keys and loads
 * the supply array. splitData uses initSameGroupData to bucket the keys by group number, reference
 * number or BOM entry, then packs whole buckets into batches. batchExecute runs the batches as
 * distributed BatchTask events or serially through SRBalanceExecImpl. It then builds a message
 * from three result counts, while a fourth count, dataAmount, goes to the step log. A failure
 * clears the cached values and rethrows.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.SRBalanceExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 供应与需求供需平衡化
 */
public class EcoEstimateSRBalance extends EcoEstimateBaseStep {
	static final private Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
	
	private static final int DEFBATCHSIZE = 100;

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		super.doWork(env,stepIdx);
		try {
			String supAndReqKeys = getCacheValue(getReqSupCacheString());
			Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
			// With no keys cached there is nothing to balance, so the step returns a message
			// without writing a log count.
			if (supAndReqKeySet == null || supAndReqKeySet.isEmpty()) {
				return ResManager.loadKDString("无供需匹配数据","EcoEstimateResult_04", "mmc-pdm-business");				
			}
			JSONArray allSupplyArray = getAllSupplyArray(supAndReqKeySet);
			List<Set<String>> supAndReqKeyList = splitData(env,allSupplyArray);
			return batchExecute(env,supAndReqKeyList,stepIdx);
		} catch (Exception e) {
			clearCacheValue(env);
			throw e;
		}
	}
	
	
    /**
     * Maps a bucket key to the set of supandreqkey values that must stay in one batch. The first
     * pass handles rows without a group number: an exception row with no group and no reference
     * becomes error_<ecobomentryid>, a row with a reference becomes refno_<ref>, and any other row
     * becomes self_<ecobomentryid>. Grouped rows only have their reference numbers collected per
     * (billentryid, group) in the first pass, and are placed in the second pass. Example: A (group
     * G, ref R1), B (group G, no ref) and C (ref R1) all end up under refno_R1.
     */
    public Map<String,Set<String>> initSameGroupData(ExecutionEnv env,JSONArray supplyArray){
    	int supSize = supplyArray.size();
    	Map<String,Set<String>> groupNoMap = new HashMap<String,Set<String>>(16);//key - 分录+groupno value - 同组匹配号集合
    	Map<String,Set<String>> sameBatchMap = new HashMap<String,Set<String>>(supSize);
    	Set<String> execEndIdSet = new HashSet<String>(supSize);
    	Long materialId;Long ecoBomEntryId;Long pentryId; 
    	String groupNo;String refNo;boolean isException;String supAndReqKey;
    	String keyString;
    	Set<String> sameBatchSet;
    	String groupKeyString;Set<String> refNoSet;
    	// Each supandreqkey is added only the first time it is seen across all buckets. A later
    	// duplicate can still create an empty bucket, which splitData then skips.
    	Set<String> execSupAndReqKeySet = new HashSet<String>(64);
    	/*****暂不支持同层同组料上下游判断，不做递归同组*******/
    	for (int i = 0; i< supSize; i++) {
    		JSONObject supObject = supplyArray.getJSONObject(i);
    		materialId = supObject.getLong("material");
    		ecoBomEntryId = supObject.getLong("ecobomentryid");
    		pentryId = supObject.getLong("billentryid");
    		groupNo = supObject.getString("entrygroupno");
    		refNo = supObject.getString("entryrefno");
    		isException = isExceptionError(supObject);
    		supAndReqKey = supObject.getString("supandreqkey");
    		keyString = "";
    		if (isException && StringUtils.isEmpty(groupNo) && StringUtils.isEmpty(refNo)) { //异常且无分组无匹配号
    			keyString = "error_"+ecoBomEntryId;    			
    		}else {
    			// An exception row that has a group number is still treated as grouped. It is only
    			// registered here and skips the bucket and execEndIdSet updates below.
    			if (!StringUtils.isEmpty(groupNo)) {//有分组优先分组
    				groupKeyString = "groupno_"+PlatformUtils.getUnionString(pentryId, groupNo);
    				refNoSet = groupNoMap.get(groupKeyString);
    				refNoSet = (refNoSet == null) ? new HashSet<String>(16) : refNoSet;
    				if (!StringUtils.isEmpty(refNo)) {
    					refNoSet.add(refNo);
    				}
    				groupNoMap.put(groupKeyString, refNoSet);
    				continue;
    			}else {
    				if(!StringUtils.isEmpty(refNo)) {//有匹配号
    					keyString = "refno_"+refNo;    					
    				}else {//无匹配号,以自身数分录id为同组
    					keyString = "self_"+ecoBomEntryId;
    				}   				
    			}    			
    		}
    		sameBatchSet = sameBatchMap.get(keyString);
    		sameBatchSet = (sameBatchSet == null) ? new HashSet<String>(16) : sameBatchSet;
    		if (execSupAndReqKeySet.add(supAndReqKey)) { //去重
    			sameBatchSet.add(supAndReqKey);
    		}
    		sameBatchMap.put(keyString, sameBatchSet);
    		// Marks this (ecobomentryid, material) pair as placed, so the second pass ignores any
    		// row with the same pair.
    		execEndIdSet.add(PlatformUtils.getUnionString(ecoBomEntryId, materialId));
    	}
    	// Without grouped rows the first pass already covers every row.
    	if (groupNoMap == null || groupNoMap.isEmpty()) {
    		return sameBatchMap;
    	}
    	for (int i = 0; i< supSize; i++) {
    		JSONObject supObject = supplyArray.getJSONObject(i);
    		materialId = supObject.getLong("material");
    		ecoBomEntryId = supObject.getLong("ecobomentryid");
    		pentryId = supObject.getLong("billentryid");
    		groupNo = supObject.getString("entrygroupno");
    		refNo = supObject.getString("entryrefno");
    		supAndReqKey = supObject.getString("supandreqkey");
    		// The add call both tests and marks the pair. This skips rows placed in the first pass
    		// and repeated pairs within this pass.
    		if (!execEndIdSet.add(PlatformUtils.getUnionString(ecoBomEntryId, materialId))) {
    			continue;
    		}
			groupKeyString = "groupno_"+PlatformUtils.getUnionString(pentryId, groupNo);
			refNoSet = groupNoMap.get(groupKeyString);
			keyString = "self_"+ecoBomEntryId;
			// If the group collected no reference numbers, the whole group shares the groupno_
			// bucket. Otherwise, the row joins a refno_ bucket, using its own reference if it has
			// one.
			if(refNoSet != null) {
				if (refNoSet.isEmpty()) {
					keyString = groupKeyString;
				}else {
					if (StringUtils.isEmpty(refNo)) {//分录分组号对应的有匹配号，取一个匹配号
						// This takes whichever reference the HashSet returns first, so with
						// several references in one group the choice is not fixed.
						refNo = refNoSet.iterator().next();
					}
					keyString = "refno_"+refNo;
				}
			}
			sameBatchSet = sameBatchMap.get(keyString);
    		sameBatchSet = (sameBatchSet == null) ? new HashSet<String>(16) : sameBatchSet;
    		if (execSupAndReqKeySet.add(supAndReqKey)) { //去重
    			sameBatchSet.add(supAndReqKey);
    		}  
    		sameBatchMap.put(keyString, sameBatchSet);
    	}    	  	
    	return sameBatchMap;
    }	
	
	
	/**
	 * Packs whole buckets into batches, so a bucket is never split across batches. subSize counts
	 * buckets, not keys: with subSize 2 and buckets of 3, 1 and 4 keys, the batches hold 4 and 4
	 * keys. Bucket order follows HashMap iteration. Empty or null buckets are skipped and do not
	 * count toward subSize.
	 */
	public List<Set<String>> splitData(ExecutionEnv env,JSONArray supplyArray){
		Map<String,Set<String>> sameBatchMap = initSameGroupData(env,supplyArray);
		List<Set<String>> splitKeys = new ArrayList<Set<String>>(64);
		boolean isBatchCompute = isBatchCompute();
		int subSize = DEFBATCHSIZE;
		if (isBatchCompute) {//计算设置每批计算个数
			subSize = getSRBatchCount();
			subSize = (subSize == 0) ? DEFBATCHSIZE : subSize;
		}
		Set<String> supAndReqKeySet = new HashSet<String>(subSize);
		int i = 0;
		for (Map.Entry<String,Set<String>> entrys : sameBatchMap.entrySet()) {
			Set<String> subSet = entrys.getValue();
			if (PlatformUtils.isNullSet(subSet)) {
				continue;
			}
			i++;
			supAndReqKeySet.addAll(subSet);
			if (i == subSize) {
				splitKeys.add(supAndReqKeySet);
				supAndReqKeySet = new HashSet<String>(subSize);
				i = 0;
			}			
		}
		// Buckets left over after the last full batch form a final, smaller batch.
		if (i > 0) {
			splitKeys.add(supAndReqKeySet);
		}
		log.info("-----------EcoEstimateSRBalance-----splitData---------subSize:"+subSize+",splitKeys.size="+splitKeys.size()+",supplyArray.size="+supplyArray.size());
		return splitKeys;
	}
	
	
	/**
	 * Returns the message of result, in-progress and finished counts. dataAmount is only written
	 * to the step log.
	 */
	public String batchExecute(ExecutionEnv env,List<Set<String>> supAndReqKeyList,int stepIdx) {
		boolean isBatchCompute = isBatchCompute();
		int dataAmount = 0;
		int resultListSize = 0;
		int pgzCount = 0;
		int pgwbCount = 0;
		int size = supAndReqKeyList.size();
		// Runs in parallel only when batch compute is on and getSRBatchCount is positive.
		// Otherwise the batches run serially.
		if (isBatchCompute && getSRBatchCount()>0) {
			//并行计算
			BatchTask task = BatchTask.create("EcoEstimateSRBalance");
			String taskId = task.getCalcId();
			task.setQueueName(getConsumerQueue());
			task.registBizClass(EstimateBatchTaskEvent.class);
			task.setTimeOut(TASKTIMEOUTLONG);
			Set<String> subKeySet;
			Map<String,Object> batchParams;
			int batch = 0;
			int allDataSize = 0;
			// The plan program is loaded once and shared by every event.
			DynamicObject planProgram = getPlanProgram(env);
			for(int i= 0; i < size; i++) {
				subKeySet = supAndReqKeyList.get(i);
				batch++;
				allDataSize += subKeySet.size();
				batchParams = new HashMap<String,Object>(16);
				batchParams.put("subKeySet",subKeySet);			
				batchParams.put("envCacheMap", env.getParams());						
				batchParams.put("taskname", "Estimate_SRBalance");
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("planProgram", planProgram);
				batchParams.put("batch", batch);
				task.addEvent(batchParams);
			}			
			addTaskLog(taskId);
			long startTime = System.currentTimeMillis();
			boolean successful = true;
			String errorMsg = "";
			try {
				log.info("EcoEstimateSRBalance_BatchTask分布式计算调度开始，["+allDataSize+"]个匹配号分发为共["+batch+"]个任务...");
				task.startTask();
				log.info("EcoEstimateSRBalance_BatchTask分布式计算调度结束...");
			}catch (Exception e) {
				log.error("EcoEstimateSRBalance_BatchTask分布式计算出错："+ e.getMessage(),e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			}finally {
				task.terminate();
			}
			// Errors from scheduling are rethrown as a KDBizException only after the task has been
			// terminated in finally.
			if(!successful) {
				throw new KDBizException(String.format(ResManager.loadKDString("计算供需平衡数据存在失败，详情请查看日志.%1$s","EcoEstimateBalance_05", "mmc-pdm-business"),errorMsg));
			}
			long costTime = System.currentTimeMillis() - startTime;
			log.info("EcoEstimateSRBalance_BatchTask分布式计算完毕,allDataSize.size ="+allDataSize+",cost:"+costTime+"ms");
			// In parallel mode the four totals are read from the cache entries that the
			// distributed events fill.
			dataAmount = getIntegerCacheValue(getSRResultCacheString01());
			resultListSize = getIntegerCacheValue(getSRResultCacheString02());
			pgzCount = getIntegerCacheValue(getSRResultCacheString03());
			pgwbCount = getIntegerCacheValue(getSRResultCacheString04());
			updateLogCount(stepIdx, dataAmount);
			String resultStr = String.format(ResManager.loadKDString("评估结果[%1$s]条,评估中[%2$s]条,评估完成[%3$s]条","EcoEstimateResult_03", "mmc-pdm-business"),resultListSize,pgzCount,pgwbCount);
			log.info("-------------EcoEstimateSRBalance-----------resultListSize="+resultListSize+",pgzCount="+pgzCount+",pgwbCount="+pgwbCount);
			log.info("-------------EcoEstimateSRBalance-----------resultStr="+resultStr+",dataAmount="+dataAmount);
			return resultStr;
		}
		//串行计算
		for(int i= 0; i < size; i++) {
			Set<String> subKeySet = supAndReqKeyList.get(i);
			Map<String,Object> result = SRBalanceExecImpl.getInstance().exec(env,null,null,null,subKeySet,false);
			int subDataAmount = (int)result.get("dataAmount");
			int subResultListSize = (int)result.get("resultListSize");
			int subPgzCount = (int)result.get("pgzCount");
			int subPgwbCount = (int)result.get("pgwbCount");
			dataAmount += subDataAmount;
			resultListSize += subResultListSize;
			pgzCount += subPgzCount;
			pgwbCount += subPgwbCount;			
		}
		updateLogCount(stepIdx, dataAmount);
		return String.format(ResManager.loadKDString("评估结果[%1$s]条,评估中[%2$s]条,评估完成[%3$s]条","EcoEstimateResult_03", "mmc-pdm-business"),resultListSize,pgzCount,pgwbCount);
	
	}
}
