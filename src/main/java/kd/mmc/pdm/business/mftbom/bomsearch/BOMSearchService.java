/*
 * Expands manufacturing BOMs for a batch of requests and stores the flattened rows in the
 * distributed sessionless cache region mmc-fmm-bomsearch, with timeout 1200. Each request is
 * filtered to BOMs with status C that are enabled and whose entries are valid at the request time,
 * expanded with BomForwardSearchBusiness, and reduced to a compact JSON object per row. The array
 * is stored under a key in ExpandBomByMfgBom's format, so that code can find the result.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * BOM查询微服务（mmc.pdm.BOMSearchService）
 */
public class BOMSearchService {
    private static final Log logger = LogFactory.getLog(BOMSearchService.class);

    private static final String CACHE_REGION = "mmc-fmm-bomsearch";
    private static final int CACHE_TIMEOUT = 1200;

    /**
     * 多层正查：每个请求 {id, num, time, type, routeId} 按数量和时间展开制造BOM，结果放入分布式缓存
     *
     * The type is the show type of the expansion (A all levels, E first level and below jump
     * levels). The rows are put under the key ExpandBomByMfgBom builds; the reply is "true".
     */
    public String allLevelForwardSearch(String param) {
        // param must be a JSON array of request objects. An exception at any element ends the
        // loop: requests already processed stay cached, and "true" is not returned.
        JSONArray filterArray = JSONArray.parseArray(param);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject filterJson = filterArray.getJSONObject(i);
            Long bomId = filterJson.getLong("id");
            BigDecimal qty = filterJson.getBigDecimal("num");
            // time is required. It bounds entry validity in the filters and is also formatted into
            // the cache key.
            Date time = filterJson.getDate("time");
            String type = filterJson.getString("type");
            // allDataFilter applies at every expansion level, while globalDataFilter adds the root
            // BOM id to select the starting BOM.
            QFilter[] allDataFilter = new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                new QFilter("entry.entryvaliddate", "<=", time), new QFilter("entry.entryinvaliddate", ">=", time)};
            QFilter[] globalDataFilter = (QFilter[]) ArrayUtils.add(allDataFilter, new QFilter("id", "=", bomId));
            List<Map<String, Object>> rows = new BomForwardSearchBusiness("false", qty, false)
                .getBomLevelSearch(allDataFilter, globalDataFilter, type, false, time, null, "");
            JSONArray bbdArray = new JSONArray(rows.size());
            for (Map<String, Object> row : rows) {
                JSONObject bbd = new JSONObject();
                bbd.put("bomEntryId", row.get("entry_Id"));
                bbd.put("materilID", row.get("entrymaterialId"));
                // 父项生产物料：所在BOM的物料
                bbd.put("pMaterialid", row.get("materialInfo"));
                bbd.put("workCenterId", row.get("workcenter"));
                bbd.put("workStationId", row.get("workstation"));
                bbd.put("qtynumerator", row.get("entryqtynumerator"));
                bbd.put("qtydenominator", row.get("entryqtydenominator"));
                bbd.put("qtytype", row.get("entryqtytype"));
                bbd.put("configedCodeId", row.get("entryConfigCode"));
                bbdArray.add(bbd);
            }
            // routeId is used only in the key, not in the expansion filters.
            String key = getFilterParamKeyString(bomId, qty, time, type, filterJson.getLong("routeId"));
            logger.info("allLevelForwardSearch, key=" + key + ", rows=" + rows.size());
            cache.put(key, bbdArray.toJSONString(), CACHE_TIMEOUT);
        }
        return "true";
    }

    /**
     * The key of ExpandBomByMfgBom: bomId-qty-(yyyy-MM-dd, or millis when IsBomExpandTime)-type-routeId.
     */
    private String getFilterParamKeyString(Long bomId, BigDecimal qty, Date expandtime, String type, Long routeId) {
        // With the flag off the key uses the day. For example, id 100, qty 2.5, type A and no
        // routeId give "100-2.5-<yyyy-MM-dd>-A-null". BigDecimal keeps its scale, so qty 2 and
        // 2.00 produce different keys.
        if (!MmcCommonHelper.IsBomExpandTime()) {
            // Creating a new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe, across threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return bomId + "-" + qty + "-" + sdf.format(expandtime) + "-" + type + "-" + routeId;
        }
        // With the flag on, the exact instant in milliseconds is used, so requests at different
        // times of the same day get different keys.
        return bomId + "-" + qty + "-" + expandtime.getTime() + "-" + type + "-" + routeId;
    }
}
