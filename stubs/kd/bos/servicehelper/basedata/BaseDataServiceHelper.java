package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Stand-in host: base-data filters by org; an org sees the base data it created (field createorg). */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
