/*
 * Reads the engineering-change BOM entry IDs cached for this step, expands them to all related
 * entries, groups them and packs the groups into batches. Each batch is then either sent as an
 * event of a distributed batch task or run in-process through EffectOrderExecImpl. Both paths
 * return a map keyed "errormsg", "successSize" and "allSize", which doWork turns into the step's
 * result text and log count. Any exception that escapes doWork clears the env cache before it is
 * rethrown.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectOrderExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * EcoEstimateUpdateOrder<br>
 * 描述：更新订单
 *
 */
public class EcoEstimateUpdateOrder extends  EcoEstimateBaseStep {
	
	private static final Log log = LogFactory.getLog(EcoEstimateUpdateOrder.class);
	
	/**
	 * Groups per batch when batch computing is off or the configured effect-order batch count is
	 * 0.
	 */
	private static final int DEFBATCHSIZE = 10;
	
	@Override
	public String doWork(ExecutionEnv env,int stepIdx) {
		super.doWork(env,stepIdx);
		try {
			//1.读取缓存中的工程变更分录ID,为空则直接返回.
			String ecoBomEntryIds = getCacheValue(getEffectOrderIdCacheString());
			// An empty cache value and a parse that yields null or no IDs both return the same "no
			// data" message.
			if(StringUtils.isEmpty(ecoBomEntryIds)) {
				return ResManager.loadKDString("没有需要影响订单的数据.", "EcoEstimateResult_25", "mmc-pdm-business");
			}
			Set<Long> ecoBomEntryIdSet = PlatformUtils.ParseStringToLongSet(ecoBomEntryIds);
			if(ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()) {
				return ResManager.loadKDString("没有需要影响订单的数据.", "EcoEstimateResult_25", "mmc-pdm-business");
			}
			String resultStr = "";   //返回信息
			// This inner catch turns grouping and execution failures, including the KDBizException
			// from batchExecute, into a result string, so the outer catch only sees failures from
			// the cache read and parse.
			try {
				//2.分组
				Set<Long> allEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);

				List<List<Long>> splitList = splitData(allEntryIdSet);
				Map<String,Object> resultMap = batchExecute(env,splitList);
				// Missing keys default to an empty message and zero counts; present counts are
				// parsed from their string form.
				String errorMsg = (resultMap.get("errormsg") == null)?"":resultMap.get("errormsg").toString();
				int allSize = (resultMap.get("allSize") == null)?0:Integer.parseInt(resultMap.get("allSize").toString());
				int successSize = (resultMap.get("successSize") == null)?0:Integer.parseInt(resultMap.get("successSize").toString());
				resultStr = String.format(ResManager.loadKDString("成功生成组件清单变更数:[%1$s],错误信息:[%2$s]", "EcoEstimateResult_26", "mmc-pdm-business"),successSize,errorMsg);
				//更新日志
				updateLogCount(stepIdx,allSize);
				log.info("------EcoEstimateUpdateOrder---end-----resultStr = " + resultStr);
			}catch(Exception e) {
				log.error(e);
				resultStr = String.format(ResManager.loadKDString("更新订单发生错误:[%1$s]", "EcoEstimateResult_12", "mmc-pdm-business"),e.getMessage());		
			}
			return resultStr;
		}catch(Exception e) {
			clearCacheValue(env);
			log.error(e);
			throw e;
		}
	}
	
	/**
	 * 1.同组数据分组
	 */
	public List<List<Long>> initSameGroupData(Set<Long> allEntryIdSet) {
		return GetEcoEffectOrderBusiness.getInstance().splitEcoBomData(allEntryIdSet);
		
	}
	
	/**
	 * 拆分数据成批任务
	 */
	public List<List<Long>> splitData(Set<Long> allEntryIdSet) {
		
		// Each inner list is one group from splitEcoBomData, and a group is never split across
		// batches.
		List<List<Long>> splitList = initSameGroupData(allEntryIdSet);
		List<List<Long>> splitKeys = new ArrayList<>(64);
		boolean isBatchCompute = isBatchCompute();
		//获取 影响订单的批次条数
		int subSize = DEFBATCHSIZE;
		if(isBatchCompute) {
			subSize = getEffectOrderBatchCount();
			if(subSize == 0) {
				subSize = DEFBATCHSIZE;
			}
		}
		// subSize counts groups, not IDs: 25 groups with subSize 10 give batches of 10, 10 and 5
		// groups, and their ID counts depend on the group sizes. A negative configured count is
		// never reached by i, so every group ends up in the trailing batch.
		List<Long> splitEntryIdList = new ArrayList<>(subSize);
		int i = 0;
		int size = splitList.size();
		for(int t = 0;t < size;t++) {
			List<Long> oneList = splitList.get(t);
			i++;
			splitEntryIdList.addAll(oneList);
			if(i == subSize) {
				splitKeys.add(splitEntryIdList);
				splitEntryIdList = new ArrayList<>(subSize);
				i = 0;
			}
		}
		// Flushes the last partial batch; with no groups, no batches are returned.
		if(!splitEntryIdList.isEmpty()) {
			splitKeys.add(splitEntryIdList);
		}
		log.info("-----------EcoEstimateUpdateOrder-----splitData---------subSize:" + subSize + ",splitList.size ="+splitList.size()+",splitKeys.size=" + splitKeys.size()+",allEntryIdSet.size=" + allEntryIdSet.size());
		return splitKeys;
	}
	
	/**
	 * 批量执行(分布式或逐批)
	 */
	public Map<String,Object>  batchExecute(ExecutionEnv env,List<List<Long>> splitList) {
		boolean  isBatchCompute = isBatchCompute();
		Map<String,Object> retMap = new HashMap<>(16);
		int size = splitList.size();
		int successSize = 0;
		int allSize = 0;
		StringBuilder sbString = new StringBuilder();
		// With batch computing on but a count of 0, splitData used the default size, yet the
		// batches still run in-process here.
		if(isBatchCompute && getEffectOrderBatchCount() > 0) {
			BatchTask task = BatchTask.create("EcoEstimateEffectOrder");
			String taskId = task.getCalcId();
			task.setQueueName(getConsumerQueue());
			task.registBizClass(EstimateBatchTaskEvent.class);
			task.setTimeOut(TASKTIMEOUTLONG);
			// 分成小task执行
			int batch = 0;			
			int allDataSize = 0;
			for (int i = 0; i < size; i ++) {
				List<Long> ecoBomEntryIdList = splitList.get(i);
               // 提交分布式计算,添加到一批中
				batch++;
				allDataSize = allDataSize + ecoBomEntryIdList.size();
				// Each event carries one batch's IDs, the run log, the env params, a task name and
				// a 1-based batch number.
				Map<String, Object> batchParams = new HashMap<>(16);
				batchParams.put("ecoBomEntryIdList", ecoBomEntryIdList);
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("envCacheMap", env.getParams());
				batchParams.put("taskname", "Estimate_EffectOrder");
				batchParams.put("batch", batch);
				task.addEvent(batchParams);
			}
			// 结束本次分批计算请求，开启分布式计算服务
			addTaskLog(taskId);
			long startTime = System.currentTimeMillis();
			boolean successful = true;
			String errorMsg = "";
			try {
				log.info("EcoEstimateUpdateOrder_BatchTask分布式计算调度开始，[" + allDataSize + "]个工程变更分录ID分发为共[" + batch + "]个任务...");
				task.startTask();
				log.info("EcoEstimateUpdateOrder_BatchTask分布式计算调度结束...");
			} catch (Exception e) {
				log.error("EcoEstimateUpdateOrder_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			} finally {
				// terminate runs whether startTask succeeds or throws.
				task.terminate();
			}
			if(!successful) {
				throw new KDBizException(String.format(ResManager.loadKDString("更新订单信息失败，详情请查看日志.%1$s", "EcoEstimateBalance_06", "mmc-pdm-business"),errorMsg));
			}
			long costTime = System.currentTimeMillis() - startTime;
			log.info("EcoEstimateUpdateOrder_BatchTask分布式计算完毕,allDataSize.size =" + allDataSize + ",cost:" + costTime + "ms");
            // In this path the totals come from cache entries named by the base step's
            // effect-order keys, not from the events.
            errorMsg = getCacheValue(getEffectOrderMsgCacheString());
            successSize = getIntegerCacheValue(getEffectOrderSucessCacheString());
            allSize = getIntegerCacheValue(getEffectOrderAllSizeCacheString());
            retMap.put("errormsg", errorMsg);
            retMap.put("successSize", successSize);
            retMap.put("allSize", allSize);
			log.info("EcoEstimateUpdateOrder_errorMsg =" + errorMsg +",successSize:" + successSize +",allSize:" + allSize);
            return retMap;
				
		
		}else {
			for(int i=0;i<size;i++) {
				List<Long> ecoBomEntryIdList = splitList.get(i);
				// Batches run one after another; counts add up across batches and each non-empty
				// error message is appended with CRLF.
				Map<String,Object> resultMap = EffectOrderExecImpl.getInstance().exec(env,null,null,ecoBomEntryIdList,false);
				String errormsg = (resultMap.get("errormsg") == null)?"":resultMap.get("errormsg").toString();
				allSize += (resultMap.get("allSize") == null)?0:Integer.parseInt(resultMap.get("allSize").toString());
				successSize += (resultMap.get("successSize") == null)?0:Integer.parseInt(resultMap.get("successSize").toString());
				if(!StringUtils.isEmpty(errormsg)) {
					sbString.append(errormsg).append("\r\n");
				}
			}
			retMap.put("errormsg", sbString.toString());
			retMap.put("successSize", successSize);
			retMap.put("allSize", allSize);
			return retMap;
		}
	}
	
}
