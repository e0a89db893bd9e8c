/*
 * Loads one bd_material record by id through the cache.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in: material look-up (master data module). */
public class MaterialQueryHelper {
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
    }
}
