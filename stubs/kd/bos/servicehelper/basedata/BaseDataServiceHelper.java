package kd.bos.servicehelper.basedata;

import kd.bos.orm.EntityDef;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: the base data an org may use. Here a record belongs to the org that created it:
 * "createorg = org" for an entity with a createorg field (pdm_mftbom, bd_materialmftinfo); an
 * entity without one passes every record ("id != 0").
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return EntityDef.get(entityName).field("createorg") != null ? new QFilter("createorg", "=", orgId)
                : new QFilter("id", "!=", 0L);
    }
}
