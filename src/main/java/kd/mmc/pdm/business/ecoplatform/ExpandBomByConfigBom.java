/*
 * Expands a product's configured BOM through the work-order product-configuration service and
 * returns the rows below a given upper-level material as BomBaseData. expandBom builds a cache key
 * from its inputs and calls the service only on a cache miss. It then joins the tree rows of every
 * configuration code that succeeded and stores that JSON text in the caller's map. toBomBaseData
 * walks the flat rows once and keeps the upper material's row and its descendants; this works
 * because a parent row comes before its children.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProConfigSearchForWorkOrderBuniesss;

/**
 * 按配置号展开BOM：工单方式的产品配置展开（配置号+工艺路线），结果转为BOM展开行(BomBaseData)
 */
public class ExpandBomByConfigBom {
    private final static Log logger = LogFactory.getLog(ExpandBomByConfigBom.class);

    /**
     * 展开产品的配置BOM，返回指定上层物料之下的各层组件
     *
     * @param configCodeJs 配置号ID -> 工艺路线ID
     * @param materialMasterId 产品物料
     * @param searchTime 展开日期
     * @param qty 产品数量
     * @param bomResultCacheMap 展开结果缓存（产品配置展开结果的JSON），为空时不缓存
     * @param pMaterialMasterId 上层物料：取其下的组件，为产品物料时取全部组件
     * @param productOrgId 生产组织
     * @param includeParent 是否包含上层物料本身的行
     */
    public List<BomBaseData> expandBom(JSONObject configCodeJs, Long materialMasterId, Date searchTime, BigDecimal qty,
        Map<String, String> bomResultCacheMap, Long pMaterialMasterId, Long productOrgId, boolean includeParent) {
        // The key holds only the date, so searches at different times on one day share a cached
        // result. qty enters through BigDecimal.toString, so 1 and 1.0 give different keys.
        String key = configCodeJs.toJSONString() + "-" + materialMasterId + "-" + new SimpleDateFormat("yyyy-MM-dd").format(searchTime)
            + "-" + qty + "-" + productOrgId;
        String result = bomResultCacheMap == null ? null : bomResultCacheMap.get(key);
        if (result == null) {
            JSONObject params = new JSONObject();
            params.put("configCodeList", configCodeJs);
            params.put("searchTime", searchTime);
            params.put("matId", String.valueOf(materialMasterId));
            params.put("num", qty);
            params.put("org", String.valueOf(productOrgId));
            params.put("model", "model_pom");
            JSONObject res = ProConfigSearchForWorkOrderBuniesss.getInstance().getConfigBomForWorkOrder(params.toJSONString());
            JSONArray rows = new JSONArray();
            JSONObject data = res.getJSONObject("data");
            // Rows are appended in configCodeJs key order. A code that failed or is missing from
            // data adds no rows and is only logged.
            for (String configCodeId : configCodeJs.keySet()) {
                JSONObject configObj = data == null ? null : data.getJSONObject(configCodeId);
                if (configObj != null && "success".equals(configObj.getString("status"))) {
                    rows.addAll(configObj.getJSONArray("treeentryentity"));
                } else {
                    logger.info("expandBom,configCodeId=" + configCodeId + ",result=" + res.toJSONString());
                }
            }
            result = rows.toJSONString();
            if (bomResultCacheMap != null) {
                bomResultCacheMap.put(key, result);
            }
        }
        // The cache keeps raw JSON text, so each call parses it again and builds new BomBaseData
        // objects.
        return toBomBaseData(JSONArray.parseArray(result), pMaterialMasterId, includeParent);
    }

    /**
     * 上层物料的行（首个为其物料的行，展开根行即产品物料）之下各层的行，父行在子行之前
     */
    private List<BomBaseData> toBomBaseData(JSONArray rows, Long pMaterialMasterId, boolean includeParent) {
        List<BomBaseData> bbdList = new ArrayList<>(rows.size());
        Set<Long> parentIdSet = new HashSet<>(16);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Only the first row of the upper material, while nothing has been collected yet,
            // starts the subtree. Example rows, as (id, pid, material): (1, 0, P), (2, 1, X), (3,
            // 2, Y), (4, 1, Z). With upper material X, row 2 starts the set {2}; row 3 joins as a
            // child; row 4 has pid 1, which is not in the set, so it is skipped.
            boolean isParent = parentIdSet.isEmpty() && pMaterialMasterId.equals(row.getLong("entrymaterial_id"));
            boolean isChild = parentIdSet.contains(row.getLong("pid"));
            if (isParent || isChild) {
                parentIdSet.add(row.getLong("id"));
            }
            // Parsed as isChild || (isParent && includeParent && pid != 0). The upper row is added
            // only on request and never when it is the root, so for the product material only
            // components are returned.
            if (isChild || isParent && includeParent && row.getLongValue("pid") != 0L) {
                bbdList.add(toBomBaseData(row));
            }
        }
        return bbdList;
    }

    private BomBaseData toBomBaseData(JSONObject row) {
        BomBaseData bbd = new BomBaseData();
        bbd.setBomEntryId(row.getLong("superbomentryid"));
        bbd.setMaterilID(row.getLong("entrymaterial_id"));
        bbd.setPMaterialid(row.getLong("pmaterialmftinfo"));
        bbd.setWorkCenterId(row.getLong("workcenter"));
        bbd.setWorkStationId(row.getLong("workstation"));
        bbd.setQtynumerator(row.getBigDecimal("entryqtynumerator"));
        bbd.setQtydenominator(row.getBigDecimal("entryqtydenominator"));
        bbd.setQtytype(row.getString("entryqtytype"));
        bbd.setConfigedCodeId(row.getLong("configcode"));
        return bbd;
    }
}
