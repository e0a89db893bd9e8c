package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.OrmQuery;
import kd.bos.orm.query.QFilter;

/** Stand-in host: flat ORM queries over the entity definitions. */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new OrmQuery(entityName).run(selectFields, filters, orderBys);
    }
}
