package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in: material manufacturing-info look-up (master data module). */
public class MaterialMftQueryHelper {
    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_materialmftinfo");
    }
}
