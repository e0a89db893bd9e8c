/*
 * Tests the analysis, bill push and withdrawal of orders affected by engineering changes by
 * replaying recorded calls through the Runner, or by calling GetEcoEffectOrderBusiness methods
 * with inline arguments. Name order runs the j17 analysis tests, then j18, then j19, so the
 * withdrawal calls in j19 see the bills and stock lists j18 left. Rows are turned into sorted text
 * so each assert is one string compare.
 */
package kd.mmc.pdm.business.ecoplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import runner.Runner;

/** J17-J19 through the runner's calls of calls-effect.json: 0-1 analysis, 2 bills, 3-4 withdrawal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EcoEffectOrderTest {
    private static JSONArray calls;

    @BeforeClass
    public static void load() throws Exception {
        calls = Runner.load("calls-effect.json");
    }

    private static Object call(String method, String args) throws Exception {
        // Builds a Runner call for the named method; args is raw JSON text holding the array of
        // arguments.
        return Runner.call(JSON.parseObject("{\"class\": \"kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness\", \"method\": \""
                + method + "\", \"args\": " + args + "}"));
    }

    @Test
    public void j17BomIdSetByEcoGivesTheProductEntryIds() throws Exception {
        // "[[8101, 8102]]" is one argument, a list of two IDs; only the pentryIdSet of the
        // returned map is checked.
        assertEquals("[7101]", ((Map<?, ?>) call("getBomIdSetByEco", "[[8101, 8102]]")).get("pentryIdSet").toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void j17GridRowPerAffectedComponentWithItsChange() throws Exception {
        // A TreeSet sorts the rows, so the result order returned does not affect the assert.
        TreeSet<String> rows = new TreeSet<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) Runner.call(calls.getJSONObject(0))) {
            rows.add(r.get("stockno") + " " + r.get("changetype") + r.get("materialmasterid") + " "
                    + Runner.plain(r.get("qtynumerator")) + "/" + Runner.plain(r.get("qtydenominator")) + "=" + Runner.plain(r.get("demandqty")));
        }
        // Example: "PS-001 A2 3/1=30" is stock list PS-001, change type A, material 2, numerator
        // 3, denominator 1 and demand quantity 30.
        assertEquals("[OS-001 A2 3/1=15, OS-001 B3 0/1=0, OS-001 B5 1/1=5, OS-001 C4 1/1=5, PS-001 A2 3/1=30, PS-001 B3 0/1=0, "
                + "PS-001 B5 1/1=10, PS-001 C4 1/1=10, PS-002 A2 3/1=12, PS-002 B3 0/1=0, PS-002 C4 1/1=4]", rows.toString());
        String log = (String) Runner.call(calls.getJSONObject(1));
        // Call 1 returns log text, which must report three rows for each of the two change kinds
        // and name material C-204.
        assertTrue(log, log.contains("本次新增变更后更产生：3条数据") && log.contains("本次失效变更后更产生：3条数据")
                && log.contains("变更物料编码:C-204"));
    }

    /**
     * ECO-002 on kit S-301 (a jump-level component, twice in PS-009 and PS-011, once at 0 in PS-010) adds C-303 and raises
     * C-302 2->3; its modify-before row has no activation time. C-302 of PS-009 sits at 4/2 under the first kit alone, so only
     * that kit counts; in PS-011 it sits under both kits, and the first row takes the whole increase (2 kits x 3 = 4 + 2).
     */
    @SuppressWarnings("unchecked")
    @Test
    public void j17SubAssemblyChildrenFollowTheirOwnParents() throws Exception {
        // Adds the sub-assembly data from its own file before the inline call.
        Runner.load("src/test/resources/effect-subassembly.json");
        TreeSet<String> rows = new TreeSet<>();
        // Four arguments, the last one null; the rows are formatted as in the grid test.
        for (Map<String, Object> r : (List<Map<String, Object>>) call("genDiffStockData", "[[200], [7002], [8201, 8202, 8203], null]")) {
            rows.add(r.get("stockno") + " " + r.get("changetype") + r.get("materialmasterid") + " "
                    + Runner.plain(r.get("qtynumerator")) + "/" + Runner.plain(r.get("qtydenominator")) + "=" + Runner.plain(r.get("demandqty")));
        }
        assertEquals("[PS-009 A7 6/2=30, PS-009 C8 1/1=10, PS-010 A7 3/1=15, PS-011 A7 4/1=8, PS-011 C8 1/1=2, PS-011 D7 2/1=4]",
                rows.toString());
    }

    @Test
    public void j18BillsPushedAndAudited() throws Exception {
        // The property is set only around call 2 and cleared in finally, so later tests run
        // without it.
        System.setProperty("ECN_AutoSubmitAndAuditXStock", "true");
        try {
            assertEquals(11, ((Map<?, ?>) Runner.call(calls.getJSONObject(2))).get("allSize"));
        } finally {
            System.clearProperty("ECN_AutoSubmitAndAuditXStock");
        }
        StringBuilder sb = new StringBuilder();
        // For each stock list, appends billno and billstatus, then for each stock row the matching
        // after-change row of its source bill.
        for (DynamicObject x : BusinessDataServiceHelper.load("pom_xmftstock", "id", new QFilter[0])) {
            sb.append(x.getString("billno")).append(x.getString("billstatus"));
            for (DynamicObject row : x.getDynamicObjectCollection("stockentry")) {
                DynamicObject src = BusinessDataServiceHelper.loadSingle(row.get("srcbillid"), "pdm_ecoeffectorderbill");
                for (DynamicObject e : src.getDynamicObjectCollection("entryentity")) {
                    for (DynamicObject a : e.getDynamicObjectCollection("subentryentityafter")) {
                        // An after row matches when its primary key equals the stock row's
                        // srcbillentryid.
                        if (a.getPkValue().equals(row.get("srcbillentryid"))) {
                            sb.append(' ').append(row.getString("entrychangetype")).append(a.getString("updateresult")).append(' ')
                                    .append(a.getString("nextbillno")).append(" ws").append(a.getLong("afterworkstation"));
                            // Every before row of the same source entry adds its unit, so one
                            // stock row can add more than one " u".
                            e.getDynamicObjectCollection("subentryentitybefore").forEach(b -> sb.append(" u").append(b.getLong("beforeunit")));
                        }
                    }
                }
            }
        }
        // Example: "PX-001C" is bill PX-001 in status C; " AB PX-001 ws0" is change type A, update
        // result B, next bill PX-001 and workstation 0.
        assertEquals("PX-001C AB PX-001 ws0 BB PX-001 ws901 u7 BB PX-001 ws0 u7 BB PX-001 ws0 u7", sb.toString());
    }

    @Test
    public void j19RemovesOnlyBillsNotPushedOn() throws Exception {
        Runner.call(calls.getJSONObject(3));
        // After call 3, four effect order bills remain.
        assertEquals(4, BusinessDataServiceHelper.load("pdm_ecoeffectorderbill", "id", new QFilter[0]).length);
        Runner.call(calls.getJSONObject(4));
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : BusinessDataServiceHelper.load("pdm_ecoeffectorderbill", "id", new QFilter[0])) {
            sb.append(bill.getString("billno")).append(' ');
        }
        // After call 4 only EO-001 to EO-003 remain, in load order.
        assertEquals("EO-001 EO-002 EO-003 ", sb.toString());
    }
}
