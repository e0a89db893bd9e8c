/*
 * Loads the material IDs, supply/requirement keys and earliest supply date cached by earlier
 * estimate steps, then gathers requirement data for those materials from the plan program's
 * entries flagged entryismrpoperat. doWork parses the cached values, splitData cuts the materials
 * into batches, getMinSupplyDate gives each batch its own starting date, and batchExecute runs the
 * batches. Batches run either as distributed BatchTask events or one after another through
 * GetRequireDataExecImpl. The number of requirements found is written to the step log and returned
 * in a formatted message. Any failure clears the environment's cached values before the exception
 * is rethrown.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.GetRequireDataExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 计算评估物料的分支数据，获取评估物料需求
 */
public class EcoEstimateGetRequireData extends EcoEstimateBaseStep {
	static final private Log log = LogFactory.getLog(EcoEstimateGetRequireData.class);
	
	private static final int MATERIALBATCHSIZE = 100;
	
	@Override
	public String doWork(ExecutionEnv env,int stepIdx) {
		super.doWork(env,stepIdx);
		
		// A missing or blank cached value leaves minSupplyDate null. A value that does not match
		// the pattern is only logged, so the step still runs with null.
		String minSupplyDates = getCacheValue(getMinSupplyDateCacheString());
		Date minSupplyDate = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" ); 
			minSupplyDate = (minSupplyDates == null || "".equals(minSupplyDates)) ? null : sdf.parse(minSupplyDates);
		} catch (ParseException e1) {
			log.error(e1);
		}
		try {
			String materialIds = getCacheValue(getMaterialIdCacheString());
			String supAndReqKeys = getCacheValue(getReqSupCacheString());
			//获取缓存数据
			Set<Long> allMaterialIdSet = PlatformUtils.ParseStringToLongSet(materialIds);
			// With no materials the step returns early and never calls updateLogCount.
			if (allMaterialIdSet == null || allMaterialIdSet.isEmpty()) {
				return ResManager.loadKDString("供应物料为空", "EcoEstimateResult_06", "mmc-pdm-business");
			}
			Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
			int dataAmount = 0;	
			DynamicObject planProgram = getPlanProgram();
			log.info("-------EcoEstimateGetRequireData------allMaterialIdSet ="+allMaterialIdSet.size());
			// Only entries with entryismrpoperat set add their resourceregister ID as a
			// requirement source. If none are flagged, the step logs zero and stops before any
			// batching.
			DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("entryentity");
			List<Long> modelIds = collection.stream().filter(o->{
				return o.getBoolean("entryismrpoperat");
			}).map(o->{
				return o.getLong("resourceregister.id");
			}).collect(Collectors.toList());
			if (modelIds.isEmpty()) {
				log.info("-------EcoEstimateGetRequireData------entryismrpoperat is null ");
				updateLogCount(stepIdx, dataAmount);
				return ResManager.loadKDString("没有找到需求数据源,需求匹配数为0", "EcoEstimateResult_21", "mmc-pdm-business");
			}

			// Batching must happen before execution because getMinSupplyDate pairs one date with
			// each batch by index.
			List<Set<Long>> splitMaterialIds = splitData(env,allMaterialIdSet);
			//数据分批计算
			dataAmount = batchExecute(env,splitMaterialIds,supAndReqKeySet,planProgram,minSupplyDate,modelIds);

			updateLogCount(stepIdx, dataAmount);
			String resultStr = String.format(ResManager.loadKDString("需求[%1$s]条,物料数[%2$s]条","EcoEstimateResult_02", "mmc-pdm-business"),dataAmount,allMaterialIdSet.size());
			log.info("------EcoEstimateGetRequireData---end-----resultStr = "+resultStr);
			return resultStr;
		}catch (Exception e) {
			clearCacheValue(env);
			log.error(e);
			throw e;
		}	
	}
	
	/**
	 * Cuts the material set into consecutive chunks of at most subSize. The size is 100 unless
	 * batch compute is on and getMateriaBatchCount is non-zero. For example, 250 materials with
	 * subSize 100 give three sets of 100, 100 and 50. An empty input gives an empty list.
	 */
	public List<Set<Long>> splitData(ExecutionEnv env,Set<Long> allMaterialIdSet){
		boolean isBatchCompute = isBatchCompute();
		int subSize = MATERIALBATCHSIZE;
		if (isBatchCompute) {
			subSize = getMateriaBatchCount();
			subSize = (subSize == 0) ? MATERIALBATCHSIZE : subSize;
		}
		//处理大数据数据，根据物料分批
		List<Set<Long>> splitMaterialIds = new ArrayList<Set<Long>>(16);
		int i = 0;
		Set<Long> subMaterialIdSet = new HashSet<Long>(subSize);
		for (Long materialId : allMaterialIdSet) {
			// A new set is started for the first material and whenever the current set is full.
			// Each new set is added to the result list before it is filled.
			if (i == 0 || subMaterialIdSet.size() >= subSize) {
				subMaterialIdSet = new HashSet<Long>(subSize);
				splitMaterialIds.add(subMaterialIdSet);				
			}
			i++;
			subMaterialIdSet.add(materialId);
		}
		log.info("-----------EcoEstimateGetRequireData-----splitData---------subSize:"+subSize+",allMaterialIdSet.size="+allMaterialIdSet.size()+",splitMaterialIds.size="+splitMaterialIds.size());
		return splitMaterialIds;
	}
	
	
	/**
	 * Returns the total requirement count across all batches. With batch compute on, the total
	 * comes from the cache; otherwise it is the sum of each serial exec call.
	 */
	public int batchExecute(ExecutionEnv env,List<Set<Long>> splitMaterialIds,Set<String> supAndReqKeySet,DynamicObject planProgram,Date minSupplyDate,List<Long> modelIds){
		boolean isBatchCompute = isBatchCompute();
		// dateList.get(i) is the earliest supply date for splitMaterialIds.get(i). Both paths
		// below rely on this index pairing.
		List<Date> dateList = getMinSupplyDate(env,splitMaterialIds,supAndReqKeySet,minSupplyDate);
		int dataAmount = 0;
		int size = splitMaterialIds.size();
		// The parallel path needs a positive batch count. If batch compute is on but the count is
		// 0, splitData has already fallen back to 100 and the batches run serially here.
		if (isBatchCompute && getMateriaBatchCount()>0 ) {
			//并行计算
			BatchTask task = BatchTask.create("EcoEstimateGetRequreData");
			String taskId = task.getCalcId();
			task.setQueueName(getConsumerQueue());
			task.registBizClass(EstimateBatchTaskEvent.class);
			task.setTimeOut(TASKTIMEOUTLONG);
			Set<Long> materialIdSet;
			Map<String,Object> batchParams;
			int batch = 0;
			int allDataSize = 0;
			for(int i= 0; i < size; i++) {
				materialIdSet = splitMaterialIds.get(i);
				batch++;
				allDataSize += materialIdSet.size();
				// Each event carries its own material chunk and date, plus the shared keys, plan
				// program, model IDs, run log and the environment's parameter map.
				batchParams = new HashMap<String,Object>(16);
				batchParams.put("materialidset",materialIdSet);		
				batchParams.put("supAndReqKeySet", supAndReqKeySet);	
				batchParams.put("planProgram", planProgram);						
				batchParams.put("minSupplyDate", dateList.get(i));
				batchParams.put("modelIds", modelIds);
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("envCacheMap", env.getParams());						
				batchParams.put("taskname", "Estimate_GetRequireData");
				batchParams.put("batch", batch);
				task.addEvent(batchParams);
			}			
			addTaskLog(taskId);
			long startTime = System.currentTimeMillis();
			boolean successful = true;
			String errorMsg = "";
			// A scheduling failure is only recorded here. The task is terminated in finally either
			// way, and the saved error text is then thrown as a KDBizException.
			try {
				log.info("EcoEstimateGetRequireData_BatchTask分布式计算调度开始，["+allDataSize+"]个物料分发为共["+batch+"]个任务...");
				task.startTask();
				log.info("EcoEstimateGetRequireData_BatchTask分布式计算调度结束...");
			}catch (Exception e) {
				log.error("EcoEstimateGetRequireData_BatchTask分布式计算出错："+ e.getMessage(),e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			}finally {
				task.terminate();
			}
			if(!successful) {
				throw new KDBizException(String.format(ResManager.loadKDString("获取评估运算的需求数据存在失败，详情请查看日志.%1$s","EcoEstimateBalance_04", "mmc-pdm-business"),errorMsg));
			}
			long costTime = System.currentTimeMillis() - startTime;
			log.info("EcoEstimateGetRequireData_BatchTask分布式计算完毕,allDataSize.size ="+allDataSize+",cost:"+costTime+"ms");
			// The distributed events do not return counts to this method. The total is read from
			// the cache entry named by getRequireDataAmountCacheString.
			return getIntegerCacheValue(getRequireDataAmountCacheString());			
		}
		//串行计算
		for(int i= 0; i < size; i++) {
			Set<Long> materialIdSet = splitMaterialIds.get(i);
			dataAmount += GetRequireDataExecImpl.getInstance().exec(env,planProgram,null,null,supAndReqKeySet,materialIdSet,dateList.get(i),modelIds,false);
		}
		return dataAmount;		
	}
	
	
	
	/**
	 * Returns one date per batch. With a single batch, the cached minimum supply date is reused as
	 * is, even if it is null. Otherwise, each batch scans the whole supply array. It skips records
	 * flagged by isExceptionError and records whose material is not in the batch, and keeps the
	 * earliest billdate found. It starts from getDefaultDate, so a batch with no matching supply
	 * keeps the default. For example, batch {A,B} with supply dates A=5th and B=3rd gets the 3rd.
	 */
	public List<Date> getMinSupplyDate(ExecutionEnv env,List<Set<Long>> splitMaterialIds,Set<String> supAndReqKeySet,Date minSupplyDate){
		List<Date> dataList = new ArrayList<Date>(16);
		if (splitMaterialIds.size() == 1) {
			dataList.add(minSupplyDate);
			return dataList;
		}
		JSONArray allSupplyArray = getAllSupplyArray(supAndReqKeySet);
		Date defaultDate = getDefaultDate();
		JSONObject dataObject;
		Set<Long> materialIdSet;
		Date currentSupplyDate;
		Long materialId;
		int size = allSupplyArray.size();
		for(int i = 0; i < splitMaterialIds.size(); i++) {
			materialIdSet = splitMaterialIds.get(i);
			currentSupplyDate = defaultDate;
			for (int j = 0; j < size; j ++) {
				dataObject = allSupplyArray.getJSONObject(j);
				if (isExceptionError(dataObject)) {
					continue;
				}
				materialId = dataObject.getLong("material");
				if (!materialIdSet.contains(materialId)){
					continue;
				}
				if (currentSupplyDate.after(dataObject.getDate("billdate"))) {
					currentSupplyDate = dataObject.getDate("billdate");			
				}					
			}
			dataList.add(currentSupplyDate);			
		}
		return dataList;
	}
}
