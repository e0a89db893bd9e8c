/*
 * Turns the JSON tree from a product configuration expansion into the row maps used by the BOM
 * forward search report, then builds a DataSet from them with MMCUtils. Tree rows are processed in
 * array order, and each non-root node is converted with access to its parent tree node and to the
 * parent's converted row. From the parent row, a node inherits its path strings and its
 * fixed-quantity flag. The randomId prefix given to the constructor starts the node path of rows
 * whose parent has no converted row.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 配置BOM展开结果（产品配置清单接口返回）转为BOM正查的行结构
 */
public class BOMReportFromProConfigBusiness {

    /** randomId 列的前缀 */
    private final String rondomId;

    public BOMReportFromProConfigBusiness(String rondomId) {
        // A null prefix becomes "", so a first-level randomId is just the node id.
        this.rondomId = rondomId == null ? "" : rondomId;
    }

    /**
     * 取配置号的展开行（data.配置号.treeentryentity），按正查的列填值；根节点（pid为0）不出行，
     * 其下一层为第一层（bomlevel 1.x、level 1）。配置号展开失败或无结果时返回空的DataSet。
     * BOM类型、特征分类、替代编号、主项辅助属性、子项配置属性不在展开结果中，为空。
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject retObj, Long configCodeId) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // A missing data object, a missing entry for the configuration id, or any status other
        // than "success" leaves treeRows null, and the result is an empty DataSet.
        JSONObject data = retObj == null ? null : retObj.getJSONObject("data");
        JSONObject configObj = data == null ? null : data.getJSONObject(String.valueOf(configCodeId));
        JSONArray treeRows = configObj == null || !"success".equals(configObj.getString("status")) ? null
            : configObj.getJSONArray("treeentryentity");
        // 树节点id -> 展开行 / 已转换的行（父节点在子节点之前）
        Map<Long, JSONObject> treeMap = new HashMap<>();
        Map<Long, Map<String, Object>> rowMap = new HashMap<>();
        for (int i = 0; treeRows != null && i < treeRows.size(); i++) {
            JSONObject treeRow = treeRows.getJSONObject(i);
            // Every node is registered, root included, before its own conversion, so that its
            // children can find it as their parent tree row.
            treeMap.put(treeRow.getLong("id"), treeRow);
            // getLongValue reads a missing pid as 0, so such a node is also treated as a root and
            // gets no row.
            if (treeRow.getLongValue("pid") == 0L) {
                continue;
            }
            JSONObject parentTreeRow = treeMap.get(treeRow.getLong("pid"));
            // The parent row is null for children of the root, which is never converted, and for
            // nodes whose parent comes later in the array. In both cases the paths start over from
            // this node.
            Map<String, Object> parent = rowMap.get(treeRow.getLong("pid"));
            Map<String, Object> row = parseRow(treeRow, parentTreeRow, parent);
            rowMap.put(treeRow.getLong("id"), row);
            dataList.add(row);
        }
        return MMCUtils.parseToDataSet(this, dataList, rowMeta);
    }

    private Map<String, Object> parseRow(JSONObject treeRow, JSONObject parentTreeRow, Map<String, Object> parent) {
        Map<String, Object> row = new HashMap<>();
        String entrySeq = treeRow.getString("entryseq");
        // entryseq must be present. For example, "1.2.3" splits into 3 parts, giving level 2 and
        // entrySeq "3".
        String[] seqs = entrySeq.split("\\.");
        int level = seqs.length - 1;
        Long entryId = treeRow.getLong("superbomentryid");
        String qtyType = treeRow.getString("entryqtytype");
        row.put("proMatId", treeRow.getLong("prodMatId"));
        row.put("demandCount", treeRow.getBigDecimal("num"));
        row.put("entrySeq", seqs[seqs.length - 1]);
        row.put("id", treeRow.getLong("superbomid"));
        row.put("createorg", treeRow.getLong("createorg"));
        row.put("number", treeRow.getString("number"));
        row.put("materialInfo", treeRow.getLong("pmaterialmftinfo"));
        row.put("materialId", treeRow.getLong("pmaterial"));
        row.put("materialname", treeRow.getLong("pmaterial"));
        // 主项配置号：父节点展开时所带的配置号
        row.put("configCode", parentTreeRow == null ? null : parentTreeRow.getLong("configcode"));
        row.put("bomVer", treeRow.getLong("pversion"));
        row.put("tmpver", treeRow.getLong("pversion"));
        // entryId is a string prefixed with "-", while entry_Id holds the numeric id.
        row.put("entryId", "-" + entryId);
        row.put("entry_Id", entryId);
        row.put("entrytype", treeRow.getString("entrytype"));
        row.put("entryversion", treeRow.getLong("entryversion"));
        row.put("entryunit", treeRow.getLong("entryunit"));
        row.put("entryqtynumerator", treeRow.getBigDecimal("entryqtynumerator"));
        row.put("entryqtydenominator", treeRow.getBigDecimal("entryqtydenominator"));
        row.put("entryfixscrap", treeRow.getBigDecimal("entryfixscrap"));
        row.put("entryscraprate", treeRow.getBigDecimal("entryscraprate"));
        row.put("entryqtytype", qtyType);
        row.put("issolid", treeRow.getString("issolid"));
        row.put("entryauxproperty", treeRow.getLong("entryauxproperty"));
        row.put("entryvaliddate", treeRow.getDate("entryvaliddate"));
        row.put("entryinvaliddate", treeRow.getDate("entryinvaliddate"));
        row.put("entrymaterialInfo", treeRow.getLong("entrymaterial"));
        row.put("entrymaterialId", treeRow.getLong("entrymaterial_id"));
        row.put("entrymaterialname", treeRow.getLong("entrymaterial_id"));
        row.put("entryConfigCode", treeRow.getLong("configcode"));
        row.put("entrymaterialattr", treeRow.getString("entrymaterialattr"));
        row.put("entryisjumplevel", treeRow.getBoolean("entryisjumplevel"));
        row.put("commonused", treeRow.getBigDecimal("entryqty"));
        row.put("pcommonused", treeRow.getBigDecimal("parentqty"));
        row.put("bomlevel", entrySeq);
        // 层级同正查：1、--2、----3
        StringBuilder levelStr = new StringBuilder();
        // For level 1 the loop does not run and the result is "1". For level 3 it appends two
        // pairs, giving "----3".
        for (int i = 1; i < level; i++) {
            levelStr.append("--");
        }
        row.put("level", levelStr.append(level).toString());
        // 用于作树：分录id路径（同正查），节点id路径
        row.put("longnumber", parent == null ? String.valueOf(entryId) : parent.get("longnumber") + "-" + entryId);
        // Example with prefix "rnd": a first-level node 7 gives "rnd7", and its child 9 gives
        // "rnd7-9". There is no separator between the prefix and the first id.
        row.put("randomId", (parent == null ? rondomId : parent.get("randomId") + "-") + treeRow.getLong("id"));
        // A row is fixed when its own quantity type is "B" or its converted parent is fixed. Once
        // set, the flag passes to every descendant that has a converted parent.
        boolean fixed = "B".equals(qtyType) || (parent != null && "1".equals(parent.get("parentfxd")));
        row.put("parentfxd", fixed ? "1" : "0");
        row.put("isauxbom", treeRow.getString("isauxbom"));
        return row;
    }
}
