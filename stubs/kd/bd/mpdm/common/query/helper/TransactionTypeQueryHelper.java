package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in: production transaction type look-up (master data module): mpdm_transactproduct with its BOM types. */
public class TransactionTypeQueryHelper {
    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
    }
}
