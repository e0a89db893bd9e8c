/*
 * Rebuilds a shared cache of the BOM entry IDs that are valid right now for one BOM entity. It
 * queries every entry of that entity whose valid date is on or before the current time and whose
 * invalid date is on or after it, and stores the IDs as a JSON array text under the entity name in
 * a distributed cache region, overwriting the earlier list.
 */
package kd.mmc.pdm.common.util;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程变更公共方法
 */
public class ECNNewUtil {

    /** BOM分录ID缓存的分区 */
    public static final String BOMENTRY_CACHE_REGION = "mmc-pdm-bomentry";

    /**
     * Timeout passed with every put of the entry ID list.
     */
    private static final int BOMENTRY_CACHE_TIMEOUT = 3600;

    /**
     * 刷新存储的BOM分录的id缓存：当前有效的BOM分录ID，按BOM实体存放（key为实体名）
     * 
     * @param mftBom BOM对象，只取其实体
     */
    public static void refreshBomEntryCache(DynamicObject mftBom) {
        String entityName = mftBom.getDynamicObjectType().getName();
        Date now = new Date();
        // Both bounds are inclusive and use the same instant, so an entry whose invalid date is
        // exactly now still counts as valid.
        QFilter[] filters = new QFilter[] { new QFilter("entry.entryvaliddate", "<=", now),
                new QFilter("entry.entryinvaliddate", ">=", now) };
        JSONArray entryIds = new JSONArray();
        // try-with-resources closes the DataSet even when reading a row throws, and in that case
        // the cache is not written.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ECNNewUtil.class.getName(), entityName, "entry.id entryid",
                filters, null)) {
            for (Row row : ds) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BOMENTRY_CACHE_REGION).put(entityName,
                entryIds.toJSONString(), BOMENTRY_CACHE_TIMEOUT);
    }
}
