/*
 * Runs the effect-order step for one batch of change entries and reduces the outcome to an error
 * text and two counts. GetEcoEffectOrderBusiness.createStockChangeLoop does the work, and its
 * loosely typed result map is normalized here. In batch mode the error text and counts are also
 * added to shared cache totals through the EcoEstimateBaseStep context, inside a lock on
 * EcoEstimateBaseStep.class. The same three values are returned in both modes.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 更新订单（一批工程变更分录）：按分录生成生效单及组件清单变更
 */
public class EffectOrderExecImpl {
	private static final Log log = LogFactory.getLog(EffectOrderExecImpl.class);

	private static final EffectOrderExecImpl INSTANCE = new EffectOrderExecImpl();

	public static EffectOrderExecImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * 串行时env有值；分批任务时env为空，上下文取自runLog、envCacheMap，结果累加到缓存
	 * @return errormsg（错误信息）、allSize（生效单行数）、successSize（生成的组件清单变更数）
	 */
	public Map<String, Object> exec(ExecutionEnv env, Object runLog, Map<String, Object> envCacheMap,
			List<Long> ecoBomEntryIds, boolean isBatch) {
		Map<String, Object> resultMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeLoop(ecoBomEntryIds);
		// Missing keys default to "" and 0. Counts are parsed from toString(), so either numbers
		// or numeric strings are accepted, and non-numeric text throws NumberFormatException.
		String errorMsg = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();
		int allSize = resultMap.get("allSize") == null ? 0 : Integer.parseInt(resultMap.get("allSize").toString());
		int successSize = resultMap.get("successSize") == null ? 0 : Integer.parseInt(resultMap.get("successSize").toString());
		if (isBatch) {
			// The context is resolved only in batch mode. In serial mode the caller works from the
			// returned map alone.
			EcoEstimateBaseStep context = EcoEstimateBaseStep.getContext(env, runLog, envCacheMap);
			// The error text is read and then rewritten with an append. Holding the lock keeps two
			// batches in this process from interleaving that read and write, which would lose one
			// batch's text.
			synchronized (EcoEstimateBaseStep.class) {
				if (!StringUtils.isEmpty(errorMsg)) {
					String allMsg = context.getCacheValue(context.getEffectOrderMsgCacheString());
					// Each batch's message ends with CRLF. For example, a stored "a\r\n" plus a
					// new "b" becomes "a\r\nb\r\n".
					context.setCacheValue(env, context.getEffectOrderMsgCacheString(),
							(allMsg == null ? "" : allMsg) + errorMsg + "\r\n", context.getRedisTimeLong());
				}
				context.addCacheCount(context.getEffectOrderAllSizeCacheString(), allSize);
				context.addCacheCount(context.getEffectOrderSucessCacheString(), successSize);
			}
		}
		log.info("-------EffectOrderExecImpl------ecoBomEntryIds=" + ecoBomEntryIds.size() + ",allSize=" + allSize + ",successSize=" + successSize);
		// A new map is built so that only the three normalized keys reach the caller, not
		// everything createStockChangeLoop returned.
		Map<String, Object> retMap = new HashMap<>(16);
		retMap.put("errormsg", errorMsg);
		retMap.put("allSize", allSize);
		retMap.put("successSize", successSize);
		return retMap;
	}
}
