package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** Stand-in: material manufacturing-info look-up (master data module). */
public class MaterialMftQueryHelper {
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_materialmftinfo");
    }

    /** The manufacturing info of the material that the org may use, or null. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] {
                new QFilter("masterid", "=", material.getPkValue()),
                BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org.getLong("id"))});
    }

    /** The manufacturing info the org may use of each material, by material (master) id; materials without one are left out. */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (DynamicObject mft : BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "masterid", new QFilter[] {
                new QFilter("masterid", "in", materialIds), BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId)})
                .values()) {
            map.put(mft.getLong("masterid"), mft);
        }
        return map;
    }
}
