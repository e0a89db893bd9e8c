package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in host: function permissions. A user holds a permission item of an entity when a record
 * of perm_userperm grants it; nothing is granted otherwise.
 */
public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String entityNumber, String permItem) {
        return QueryServiceHelper.queryOne("perm_userperm", "id", new QFilter[] {new QFilter("grantee", "=", userId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItem)}) != null;
    }
}
