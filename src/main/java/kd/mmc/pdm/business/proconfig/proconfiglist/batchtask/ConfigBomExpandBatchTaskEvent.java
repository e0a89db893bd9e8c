/*
 * Runs one batch of a batched configuration BOM expansion. It parses the interface parameter JSON
 * text from the event map, puts this batch's config IDs into it, calls the product configuration
 * list expansion and logs the batch number with the returned status. Any status other than success
 * is thrown as a business exception naming the batch, so one failed batch fails the whole task.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist.batchtask;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

import org.apache.log4j.Logger;

/**
 * 配置BOM分批展开事件：按本批的配置号展开配置BOM，展开结果由展开接口写入redis缓存
 */
public class ConfigBomExpandBatchTaskEvent implements BatchTaskEvent {
    private static Logger logger = Logger.getLogger(ConfigBomExpandBatchTaskEvent.class);

    /**
     * @param eventParams params：接口参数json，configList：本批配置号ID，batch：批次号
     */
    @Override
    public void execute(Map<String, Object> eventParams) {
        JSONObject paramsJson = JSONObject.parseObject((String) eventParams.get("params"));
        // put replaces any configCodeList already in the parameter text, so each batch expands
        // only its own IDs and shares every other parameter.
        paramsJson.put("configCodeList", eventParams.get("configList"));
        JSONObject res = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(paramsJson.toJSONString());
        logger.info("configBomExpand_BatchTask第[" + eventParams.get("batch") + "]批结束：" + res.getString("status"));
        // 本批没有写入缓存时整个任务失败
        if (!"success".equals(res.getString("status"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("配置BOM第[%1$s]批展开失败：%2$s",
                    "ConfigBomExpandBatchTaskEvent_0", "mmc-pdm-business"), eventParams.get("batch"), res.getString("msg")));
        }
    }
}
