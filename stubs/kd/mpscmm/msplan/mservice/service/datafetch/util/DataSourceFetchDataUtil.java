package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in: the planning module's data fetch. A data model (entity mrp_datamodel) names a source
 * entity (srcentity) and maps source fields (entryentity: srcfield, a path in the source entity) to
 * the model's field names (destfield). The rows of a model are the source entity's rows with the
 * mapped fields under the model's names; a filter names the model's fields.
 */
public class DataSourceFetchDataUtil {
    public static DataSet getDataSetByModel(Long modelId, Object fetchParams, QFilter filter) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "mrp_datamodel");
        Map<String, String> sourceOf = new HashMap<>();
        StringBuilder select = new StringBuilder();
        for (DynamicObject field : model.getDynamicObjectCollection("entryentity")) {
            String dest = field.getString("destfield").trim();
            sourceOf.put(dest.toLowerCase(), field.getString("srcfield").trim());
            select.append(select.length() == 0 ? "" : ",").append(field.getString("srcfield").trim()).append(" as ")
                    .append(dest);
        }
        QFilter[] filters = filter == null ? null
                : new QFilter[] {filter.rename(name -> sourceOf.getOrDefault(name.toLowerCase(), name))};
        return QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), model.getString("srcentity"),
                select.toString(), filters, null);
    }
}
