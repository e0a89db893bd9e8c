/*
 * Static helpers for BOM expansion rows: building material id paths joined with "%", and splitting
 * rows by the workstation entries stored for their BOM entry. splitWorkStation reads the
 * workstation entries for all rows in one SQL query on the scm route. It then emits one copy of a
 * row per matching workstation, with a prorated quantity, or the original row with zeroed
 * workstation fields when nothing matches. Rows from forward search and from configuration
 * expansion are both accepted and are told apart by which entry id key they carry.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工作站拆分：按BOM分录的工作站分录把展开行拆成每个选中工作中心/工作站一行
 */
public class WorkStationSplitBusiness {

    private static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * 正查行的物料路径 A%B%C：父路径为空时从BOM主物料开始
     */
    public static String genLongMaterialIdsMftbom(String parentLongMaterialIds, Map<String, Object> row) {
        // Example: with no parent path, materialId 10 and entry material 20 give "10%20", and a
        // child with entry material 30 then gives "10%20%30". A row without an entry material
        // returns the parent path unchanged.
        String parentIds = parentLongMaterialIds == null ? String.valueOf(row.get("materialId")) : parentLongMaterialIds;
        Long entryMaterialId = PlatformUtils.getLongValue(row, "entrymaterialId");
        return PlatformUtils.isNullLong(entryMaterialId) ? parentIds : parentIds + "%" + entryMaterialId;
    }

    /**
     * 配置展开行的物料路径 A%B%C：父路径为空时从BOM主物料开始
     */
    public static String genLongMaterialIds(String parentLongMaterialIds, Map<String, Object> row) {
        String parentIds = parentLongMaterialIds == null ? String.valueOf(row.get("pmaterial")) : parentLongMaterialIds;
        Long entryMaterialId = PlatformUtils.getLongValue(row, "entrymaterial_id");
        return PlatformUtils.isNullLong(entryMaterialId) ? parentIds : parentIds + "%" + entryMaterialId;
    }

    /**
     * 按工作站拆分：工作中心在workCenterSet且工作站在workStationMap中的每条工作站分录一行，
     * 工作站用量 = 分录用量 × parentQty / demandCount；跳层或没有匹配的行工作中心、工作站、用量为0
     */
    public static List<Map<String, Object>> splitWorkStation(List<Map<String, Object>> rows, Set<Long> workCenterSet,
            Map<Long, Set<Long>> workStationMap, BigDecimal demandCount, BigDecimal parentQty) {
        // Filtering needs both a non-empty work center set and a non-empty workstation map.
        // Otherwise no query is run and every row gets zeroed workstation fields.
        boolean isFilter = workCenterSet != null && !workCenterSet.isEmpty() && workStationMap != null
                && !workStationMap.isEmpty();
        Map<Long, List<Row>> workEntryMap = isFilter ? getWorkEntry(rows) : new HashMap<Long, List<Row>>(1);
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(rows.size());
        for (Map<String, Object> row : rows) {
            // Rows whose BOM entry has no workstation entries get null here and fall through to
            // the zeroed branch.
            List<Row> workEntryList = workEntryMap.get(getEntryId(row));
            boolean isJumpLevel = Boolean.TRUE.equals(row.get("entryisjumplevel"));
            // The list size is taken before the loop to detect whether this row produced any
            // copies.
            int size = retList.size();
            for (int i = 0; !isJumpLevel && workEntryList != null && i < workEntryList.size(); i++) {
                Row workEntry = workEntryList.get(i);
                Long workCenter = workEntry.getLong("fworkcenter");
                Set<Long> workStationSet = workStationMap.get(workCenter);
                if (workCenterSet.contains(workCenter) && workStationSet != null
                        && workStationSet.contains(workEntry.getLong("fworkstation"))) {
                    // Each matching workstation gets its own copy of the row, so the copies do not
                    // share values.
                    Map<String, Object> newRow = new HashMap<String, Object>(row);
                    newRow.put("workcenter", workCenter);
                    newRow.put("workstation", workEntry.getLong("fworkstation"));
                    // Example: a workstation quantity of 2, parentQty 10 and demandCount 4 give
                    // 2×10/4 = 5, rounded to 12 significant digits. demandCount must be non-zero
                    // whenever any row matches.
                    newRow.put("workentryqty", workEntry.getBigDecimal("fworkentryqty").multiply(parentQty)
                            .divide(demandCount, new MathContext(12)));
                    retList.add(newRow);
                }
            }
            if (retList.size() == size) {
                // The caller's row map is changed in place and returned as the single output row.
                row.put("workcenter", 0L);
                row.put("workstation", 0L);
                row.put("workentryqty", BigDecimal.ZERO);
                retList.add(row);
            }
        }
        return retList;
    }

    /**
     * BOM分录ID：正查行为entry_Id，配置展开行为entryid
     */
    private static Long getEntryId(Map<String, Object> row) {
        return PlatformUtils.getLongValue(row, row.containsKey("entry_Id") ? "entry_Id" : "entryid");
    }

    private static Map<Long, List<Row>> getWorkEntry(List<Map<String, Object>> rows) {
        Set<Long> entryIdSet = new HashSet<Long>(rows.size());
        for (Map<String, Object> row : rows) {
            entryIdSet.add(getEntryId(row));
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fentryid, fworkcenter, fworkstation, fworkentryqty from t_fmm_bomworkstation where ");
        // One IN clause covers the distinct entry ids of all rows.
        sb.appendIn("fentryid", entryIdSet.toArray());
        Map<Long, List<Row>> retMap = new HashMap<Long, List<Row>>(16);
        try (DataSet ds = DB.queryDataSet(WorkStationSplitBusiness.class.getName(), scmDBRoute, sb)) {
            for (Row row : ds) {
                // Rows are grouped by fentryid, and within a group they keep the order the query
                // returned them in.
                retMap.computeIfAbsent(row.getLong("fentryid"), k -> new ArrayList<Row>()).add(row);
            }
        }
        return retMap;
    }
}
