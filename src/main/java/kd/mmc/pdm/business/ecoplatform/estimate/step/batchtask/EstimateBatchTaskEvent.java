/*
 * Runs one batch of an engineering change estimate computation when the batch task framework calls
 * execute with an event parameter map. The taskname entry selects one of three executors: require
 * data, supply-demand balance or effect orders. Each executor gets a null env, the run log and the
 * shared parameter map, the task's own inputs cast from the event map, and a final true flag. An
 * unknown task name throws a localized KDBizException, so the end log line is written only after
 * an executor returns normally.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectOrderExecImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.GetRequireDataExecImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.SRBalanceExecImpl;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

/**
 * 工程变更评估运算分批任务：按taskname执行一批，上下文取自运算日志及运算参数
 */
public class EstimateBatchTaskEvent implements BatchTaskEvent {
	private static final Log log = LogFactory.getLog(EstimateBatchTaskEvent.class);

	@SuppressWarnings("unchecked")
	@Override
	public void execute(Map<String, Object> eventParams) {
		String taskName = (String) eventParams.get("taskname");
		Object runLog = eventParams.get("runLog");
		// Stands in for ExecutionEnv parameters, because a batch has no env. This and the casts
		// below throw ClassCastException if an entry has another type.
		Map<String, Object> envCacheMap = (Map<String, Object>) eventParams.get("envCacheMap");
		log.info("EstimateBatchTaskEvent[" + taskName + "]第[" + eventParams.get("batch") + "]批开始");
		if ("Estimate_GetRequireData".equals(taskName)) {
			// Argument order differs between executors. Here the plan program follows envCacheMap;
			// in SRBalanceExecImpl it follows envCacheMap as well, but the task inputs come after
			// it.
			GetRequireDataExecImpl.getInstance().exec(null, (DynamicObject) eventParams.get("planProgram"), runLog, envCacheMap,
					(Set<String>) eventParams.get("supAndReqKeySet"), (Set<Long>) eventParams.get("materialidset"),
					(Date) eventParams.get("minSupplyDate"), (List<Long>) eventParams.get("modelIds"), true);
		} else if ("Estimate_SRBalance".equals(taskName)) {
			SRBalanceExecImpl.getInstance().exec(null, runLog, envCacheMap, (DynamicObject) eventParams.get("planProgram"),
					(Set<String>) eventParams.get("subKeySet"), true);
		} else if ("Estimate_EffectOrder".equals(taskName)) {
			EffectOrderExecImpl.getInstance().exec(null, runLog, envCacheMap, (List<Long>) eventParams.get("ecoBomEntryIdList"), true);
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("未知的评估运算分批任务:%1$s",
					"EstimateBatchTaskEvent_0", "mmc-pdm-business"), taskName));
		}
		log.info("EstimateBatchTaskEvent[" + taskName + "]第[" + eventParams.get("batch") + "]批结束");
	}
}
