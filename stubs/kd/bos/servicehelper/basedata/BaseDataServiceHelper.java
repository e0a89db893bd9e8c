package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Stand-in host: the base data an organisation may use; here the records it created. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
