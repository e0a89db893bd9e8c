/*
 * Loads one bos_org record by id through the cache.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in: organisation look-up (master data module). */
public class OrgQueryHelper {
    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
    }
}
