/*
 * Answers a feature-based configuration-instance query in one of two ways: it hands the query to
 * ProductConifgListBusiness, or, when batch computing is on and configuration ids are given, it
 * runs the BOM expansion as a distributed task. In the distributed case it splits the ids into
 * fixed-size batches and sends each batch as an event of a BatchTask handled by
 * ConfigBomExpandBatchTaskEvent. After the task ends it returns no expanded data, only the Redis
 * cache path and one key per configuration id, formed as the id, an underscore and a key string
 * built from the parameters. clearRedisCache builds the same keys from matching parameters and
 * deletes those still present in the cache.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.business.proconfig.proconfiglist.batchtask.ConfigBomExpandBatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

import org.apache.log4j.Logger;

/**
 * @desc: 提供配置实例特征项的查询，采用分批派发并发执行BOM展开，结果存放至redis缓存。
 */
public class BatchProConfigFeatureListBusiness extends ProductConfigCommonBusiness {
    private static Logger logger = Logger.getLogger(BatchProConfigFeatureListBusiness.class);

    /**
     * Shared instance: getInstance creates it on the first call and returns the same object
     * afterwards.
     */
    private static BatchProConfigFeatureListBusiness batchProConfigFeatureListBusiness;

    public static BatchProConfigFeatureListBusiness getInstance() {
        if (batchProConfigFeatureListBusiness == null) {
            batchProConfigFeatureListBusiness = new BatchProConfigFeatureListBusiness();
        }
        return batchProConfigFeatureListBusiness;
    }

    //初始化接口输入参数
    private String initJsonParam(String paramJsonString) {
        // Returns the input serialized again with the forced flag added. A missing uuid key, a
        // null uuid and a uuid of 0 all fail with the same error.
        JSONObject paramsJson = JSONObject.parseObject(paramJsonString);
        //必须采用redis缓存
        paramsJson.put("cacheRedis", Boolean.TRUE);
        if(!paramsJson.containsKey("uuid")){
            throw new KDBizException(new ErrorCode("parseException", ResManager.loadKDString("接口执行错误:未传参数uuid", "BatchProConfigFeatureListBusiness_01", "mmc-pdm-business")), new Object[]{""});
        }
        Long uuid=paramsJson.getLong("uuid");
        // This needs its own check because a key that is present with a null value passes
        // containsKey; for example {"uuid":null} and {"uuid":0} both fail here.
        if(uuid==null || uuid.equals(0L)){
            throw new KDBizException(new ErrorCode("parseException", ResManager.loadKDString("接口执行错误:未传参数uuid", "BatchProConfigFeatureListBusiness_01", "mmc-pdm-business")), new Object[]{""});
        }
        return paramsJson.toJSONString();
    }

    /**
     * 根据特征项及特征项值调用配置BOM展开计算，查询特征定义节点下展开的配置实例列表.
     */
    public JSONObject getBatchProdConfigListByFeature(String inparams) {
        logger.info(String.format(ResManager.loadKDString("调用接口开始，调用参数:%s。", "ProductConifgListBusiness_0", "mmc-pdm-business"), inparams));
        ProductConifgListBusiness imp=ProductConifgListBusiness.getInstance();
        JSONObject res = new JSONObject();
        try {
            //初始化接口参数,uuid为空或为0时抛出异常
            String params=this.initJsonParam(inparams);
            long startTime = System.currentTimeMillis();
            //当前是否为分批
            boolean isBatchCompute=this.getIsBatchCompute();
            // 非分批时使用非分布式
            if(!isBatchCompute){
                // Returns the delegate's response unchanged, so the timing log at the end covers
                // only the batched path.
                return imp.getProdConfigListByFeature(params);
            }
            //队列名称
            this.getExpandQueue();
            //获取实参
            JSONObject paramsObject=JSONObject.parseObject(params);
            //获取施行配置Id集合
            List<Long> configCodeList =JSONObject.parseArray(paramsObject.get("configCodeList").toString(),Long.class);
            //无配置标识时使用非分布式
            if(configCodeList==null || configCodeList.isEmpty()) {
                // An empty list also falls back to the delegate. If configCodeList is missing, the
                // toString call above throws, and the catch below rethrows that failure.
                return imp.getProdConfigListByFeature(params);
            }

            logger.info("by execBatchCompute");

            //执行分布调度来调用bom展开
            res = this.execBatchCompute(paramsObject, configCodeList);

            long costTime = System.currentTimeMillis() - startTime;
            logger.info("getBatchProdConfigListByFeature-end,configCodeList.size =" + configCodeList.size()+ ",totalcost:" + costTime + "ms");
            return res;
        }catch (Exception e) {
            res.put("status", "failed");
            res.put("msg", String.format(ResManager.loadKDString("接口执行错误:%s", "ProductConifgListBusiness_13", "mmc-pdm-business"), e.toString()));
            res.put("data",new JSONObject());
            // Every failure reaches the caller as a KDBizException with the original exception as
            // its cause, whether it came from parameter checks, the delegate or execBatchCompute.
            throw new KDBizException(e, new ErrorCode("parseException", ResManager.loadKDString("接口执行错误:", "ProductConifgListBusiness_3", "mmc-pdm-business")), new Object[]{""});
        }
    }

    /**
     * 投递分批执行的BOM展开，将结果存放至redis中间件
     * @param configCodeList 当前执行批的配置实例Id
     * @param paramsObject 接口输入参数
     * @return 执行结果
     */
    public JSONObject execBatchCompute(JSONObject paramsObject,List<Long> configCodeList){
            BatchTask task = BatchTask.create("ConfigBomExpandByTask");   //创建批量任务
            //调度实例业务标识
            task.getCalcId();
            //当前执行一批的配置实例数量
            int oneBatchCount=this.getOneBatchCount();
            //队列名称
            String queueName =this.getExpandQueue();
            //设置队列名称
            task.setQueueName(queueName);
            //注册分布事件
            task.registBizClass(ConfigBomExpandBatchTaskEvent.class);
            //格式:key值；先生成，缺少的searchTime写回参数后再派发，各批与返回的key用同一查询时间
            String keyString =this.getParamKeyString(paramsObject);
            // Reusable buffer that fills until it holds oneBatchCount ids. Each event gets a copy
            // because the buffer is cleared after dispatch. Example: 7 ids with a batch size of 3
            // give batch 1 [a,b,c], batch 2 [d,e,f], and batch 3 [g], which the check after the
            // loop sends.
            List<Long> batchConfigCodeList=new ArrayList<>(oneBatchCount);
            int size=configCodeList.size();

            int batch=0;
            for(int i=0;i<size;i++){
                Long configId=configCodeList.get(i);
                batchConfigCodeList.add(configId);
                if(batchConfigCodeList.size()>=oneBatchCount){
                    batch++;
                    Map<String, Object> batchParams = new HashMap<String, Object>(16);
                    // Each event carries the full parameter object, including the whole
                    // configCodeList; only configList limits the work to this batch's ids.
                    batchParams.put("params", paramsObject.toJSONString());
                    List<Long> oneConfigCodeList = new ArrayList<>(oneBatchCount);
                    oneConfigCodeList.addAll(batchConfigCodeList);
                    batchParams.put("configList", oneConfigCodeList);
                    batchParams.put("batch", batch);
                    //加入队列
                    task.addEvent(batchParams);
                    batchConfigCodeList.clear();
                }
            }
            // Sends the leftover ids when the total is not a multiple of the batch size. With an
            // exact multiple the buffer is already empty here and nothing more is sent.
            if(batchConfigCodeList.size()>0){
                batch++;
                Map<String, Object> batchParams = new HashMap<String, Object>(16);
                batchParams.put("params", paramsObject.toJSONString());
                List<Long> oneConfigCodeList = new ArrayList<>(oneBatchCount);
                oneConfigCodeList.addAll(batchConfigCodeList);
                batchParams.put("configList", oneConfigCodeList);
                batchParams.put("batch", batch);
                //加入队列
                task.addEvent(batchParams);
                batchConfigCodeList.clear();

            }
            // The timer starts here, so the logged cost covers only the distributed run and not
            // the batch building above.
            long startTime = System.currentTimeMillis();
            boolean successful = true;

            // An exception from startTask is logged and recorded in the flag, so terminate in
            // finally still runs before the business error is thrown below.
            try {
                logger.info("configBomExpand_BatchTask分布式计算调度开始，["+configCodeList.size()+"]个配置号分发为共["+batch+"]个任务...");
                task.startTask(); //任务开始

                logger.info("configBomExpand_BatchTask分布式计算调度结束...");
            } catch (Exception e) {
                logger.error("configBomExpand_BatchTask分布式计算出错："+e.getMessage(),e);
                successful=false ;
            } finally {
                task.terminate(); //任务结束
            }

            if(successful==false){
                throw new KDBizException(ResManager.loadKDString("配置BOM进行批量计算存在失败，详情请查看日志", "ProductConifgListBusiness_8", "mmc-pdm-business"));
            }

            long costTime = System.currentTimeMillis() - startTime;
            logger.info("configBomExpand_BatchTask分布式计算,configCodeList.size =" + configCodeList.size()+ ",cost:" + costTime + "ms");
            JSONObject res = new JSONObject();
            String cacheRedisPath =this.getRedisPath();
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);

            JSONObject ret = new JSONObject();
            // Builds one key per input id, in input order, no matter how the ids were batched. If
            // the input repeats an id, the list holds the same key twice.
            List<String> configIdKeyList=new ArrayList<>(size);
            for(Long configId:configCodeList){
                // Example: id 1001 with key string K gives 1001_K, the same form that
                // clearRedisCache builds for removal.
                String configKeyString=String.valueOf(configId)+ "_" +keyString;
                configIdKeyList.add(configKeyString);

            }

            ret.put("configIdKeyList", configIdKeyList);
            ret.put("redisCachePath", this.getRedisPath());
            res.put("status", "success");
            res.put("msg", ResManager.loadKDString("查询成功", "ProductConifgListBusiness_2", "mmc-pdm-business"));
            res.put("data", ret);
            return res;
    }
    /**
     * 主动清除Redis缓存的BOM展开实例
     * @param params 接口输入参数，含configCodeList
     */
    public void clearRedisCache(String params){
        // Null or empty input does nothing. Otherwise configCodeList must be present, or the
        // toString call below throws.
        if(params==null || "".equals(params)){
            return;
        }

        JSONObject paramsJson=JSONObject.parseObject(params);
        List<Long> configCodeList =JSONObject.parseArray(paramsJson.get("configCodeList").toString(),Long.class);
        String redisPath=this.getRedisPath();
        DistributeSessionlessCache cache=CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(redisPath);
        //格式:key值
        String keyString =this.getParamKeyString(paramsJson);
        // Collects only the keys the cache reports as present. remove is still called, with an
        // empty array, when none of them are found.
        List<String> moveKey=new ArrayList<>(2);
        for(Long configId:configCodeList){
            String configKeyString=String.valueOf(configId)+ "_" +keyString;
            if(this.isContains(cache,configKeyString)){
                moveKey.add(configKeyString);
            }
        }
        cache.remove(moveKey.toArray(new String[moveKey.size()]));
    }

    /**
     * Thin public wrapper over cache.contains, used by clearRedisCache for each built key.
     */
    public boolean isContains(DistributeSessionlessCache cache,String configKeyString){
        return cache.contains(configKeyString);
    }
}
