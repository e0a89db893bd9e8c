/*
 * Expands a bill of materials into a list of BomBaseData entries and caches the raw JSON text of
 * each result at two levels. expandBom builds a cache key from the expansion parameters, then
 * checks the caller's map, then the "mmc-fmm-bomsearch" distributed cache. Only on a double miss
 * does it call the pdm BOMSearchService all-level forward search. After that call, the JSON is
 * read back from the distributed cache under the same key and parsed element by element. Sharing
 * one map across calls lets later lookups for the same key skip the distributed cache.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class ExpandBomByMfgBom {
    private final static Log logger = LogFactory.getLog(ExpandBomByMfgBom.class);

    /**
     * Returns an empty list when no expansion text can be found for these parameters. Passing the
     * same map to repeated calls makes it a per-caller memo of results.
     */
    public List<BomBaseData> expandBom(Long bomId, BigDecimal qty, Date expendbomtime, String type, Long routeId,Map<String,String> bomResultCacheMap){
        String result = getExpandBomResult(bomId,qty,expendbomtime,type,routeId, bomResultCacheMap);
        return convetToObject(result);
    }

    private String getExpandBomResult(Long bomId, BigDecimal qty, Date expendbomtime, String type, Long routeId,Map<String,String> bomResultCacheMap){
        // With a null map, a throwaway map is created, so results are not memoized beyond this
        // call.
        if (bomResultCacheMap==null){
            bomResultCacheMap = new HashMap<>(16);
        }
        String cacheKey = getFilterParamKeyString(bomId, qty,expendbomtime,type, routeId);
        if (bomResultCacheMap.containsKey(cacheKey)){
            String result=bomResultCacheMap.get(cacheKey);
            logger.info("getbomresultfrommap："+result);
            return result;
        }
        DistributeSessionlessCache cache= CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        String res = (String) cache.get(cacheKey);
        if (!StringUtils.isEmpty(res)){
            bomResultCacheMap.put(cacheKey,res);
            logger.info("getbomresultfromredis："+res);
            return res;
        }
        JSONObject paramJson = getBomFilterJson(bomId,qty,expendbomtime,type,routeId);
        Long startTime = System.currentTimeMillis();
        JSONArray filterArray = new JSONArray(16);
        filterArray.add(paramJson);
        logger.info("调用微服务获取BOM数据开始,传入参数：" + paramJson.toString());
        // The filter is sent as a one-element JSON array string, and the returned string is only
        // checked for success, not parsed.
        String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc","pdm","BOMSearchService","allLevelForwardSearch",new Object[]{filterArray.toString()});
        Long costTime = System.currentTimeMillis() - startTime;
        logger.info("调用微服务获取BOM数据结束--------------cost:"+costTime+"ms");
        logger.info("调用微服务获取BOM result--------------:"+bomResult);
        // On a reply containing "true", the data is fetched again from the distributed cache by
        // the same key. Otherwise res keeps the earlier empty cache value, so the caller gets an
        // empty list.
        if (bomResult.indexOf("true")>=0){
            res = (String)cache.get(cacheKey);
            logger.info("getbomresultfrombomexpand："+res);
            bomResultCacheMap.put(cacheKey,res);
        }
        return res;
    }

    private List<BomBaseData> convetToObject(String res) {
        if (StringUtils.isEmpty(res)){
            return new ArrayList<>(16);
        }
        // Each array element must be a JSON object, because it is cast before being mapped by
        // CreateStockByBomUtils.
        JSONArray resArray = JSONArray.parseArray(res);
        List<BomBaseData> bbdList = new ArrayList<>(resArray.size());
        if(!resArray.isEmpty()){
            for (int i = 0;i<resArray.size();++i){
                JSONObject resJson = (JSONObject)resArray.get(i);
                bbdList.add(CreateStockByBomUtils.getBomBaseData(resJson));
            }
        }
        return bbdList;
    }

    private String getFilterParamKeyString(Long bomId, BigDecimal qty, Date expandtime, String type, Long routeId) {
        boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
        // When IsBomExpandTime is off, the date is cut to the day, so all times on one day share a
        // key. For example, bomId 5, qty 2.0, type "A" and routeId 7 give
        // "5-2.0-<yyyy-MM-dd>-A-7". When it is on, epoch milliseconds are used instead. Because
        // qty comes from BigDecimal.toString, 2 and 2.0 produce different keys.
        if(!isBomExpandTime){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return bomId+"-"+qty+"-"+sdf.format(expandtime)+"-"+type+"-"+routeId;
        }
        return bomId+"-"+qty+"-"+expandtime.getTime()+"-"+type+"-"+routeId;
    }

    private JSONObject getBomFilterJson(Long bomId,BigDecimal qty,Date expendbomtime,String type,Long routeId) {
        JSONObject filterJson = new JSONObject();
        // id表示主材料清单id
        filterJson.put("id", bomId);
        // 获取物料清单中的数量
        filterJson.put("num", qty);
        // 获取物料清单中的时间
        filterJson.put("time", expendbomtime);
        // bomtype或者bommangerorg
        filterJson.put("type", type);
        filterJson.put("routeId", routeId);

        return filterJson;
    }
}
