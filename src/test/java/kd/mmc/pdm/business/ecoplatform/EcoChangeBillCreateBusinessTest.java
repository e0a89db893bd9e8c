/*
 * Tests bill creation for engineering change bills by replaying recorded calls through the Runner
 * and then reading the saved data back. Name order runs the permission test first, then the
 * save-and-fail test, then the version test, so a refused call and a failed call must both leave
 * exactly one bill behind. The version test edits call 0's own parameters and calls
 * EcoChangeBillCreateBusiness directly.
 */
package kd.mmc.pdm.business.ecoplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import runner.Runner;

/** J11 through the runner's calls of calls-j11.json: 0 creates a bill, 1 fails its checks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EcoChangeBillCreateBusinessTest {
    private static JSONArray calls;

    @BeforeClass
    public static void load() throws Exception {
        calls = Runner.load("calls-j11.json");
    }

    @Test
    public void savesTheBillWithItsEcoBomsOrNothing() throws Exception {
        // Call 0 is the successful creation; its data carries both the new bill number and the
        // bill ID.
        JSONObject ok = (JSONObject) Runner.call(calls.getJSONObject(0));
        assertEquals("ECN-100-0007", ok.getJSONObject("data").getString("billno"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ok.getJSONObject("data").get("billid"), "pdm_bom_eco");
        List<String> boms = new ArrayList<>();
        for (DynamicObject pentry : bill.getDynamicObjectCollection("pentry")) {
            DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(pentry.getLong("ecobomid"), "pdm_ecobom");
            // Each eco BOM becomes "productno:" plus, per entry, seq, entrymode, material number,
            // "x", quantity, "/", then the workstation and quantity row counts.
            StringBuilder sb = new StringBuilder(ecoBom.getString("productno") + ":");
            for (DynamicObject e : ecoBom.getDynamicObjectCollection("entry")) {
                sb.append(' ').append(e.getInt("seq")).append(e.getString("entrymode"))
                        .append(e.getDynamicObject("entrymaterialid").getString("number")).append('x')
                        .append(e.getBigDecimal("entryqty").stripTrailingZeros().toPlainString())
                        .append('/').append(e.getDynamicObjectCollection("workstationentry").size())
                        .append(e.getDynamicObjectCollection("qtyentry").size());
            }
            boms.add(sb.toString());
        }
        // Example: "1AC-500x1.5/12" is seq 1, mode A, material C-500, quantity 1.5, one
        // workstation row and two quantity rows.
        assertEquals("[1: 1AC-500x1.5/12 2BC-300x2/10 3CC-300x4/10 4EC-400x1/00, 2: 1AC-600x0.25/00]", boms.toString());

        JSONObject bad = (JSONObject) Runner.call(calls.getJSONObject(1));
        assertEquals("failed", bad.getString("status"));
        // The failure message must name the material [C-999] and the zero denominator; the message
        // is also the assert text, so a failure shows it.
        assertTrue(bad.getString("msg"), bad.getString("msg").contains("[C-999]") && bad.getString("msg").contains("分母[0]"));
        // Still one bill: the failed call saved no bill and no part of one.
        assertEquals(1, QueryServiceHelper.query("pdm_bom_eco", "id", new QFilter[0]).size());
    }

    @Test
    public void refusesAUserWithoutTheNewPermission() throws Exception {
        // Runs call 0 as user 2, who lacks the new permission; finally clears the property so the
        // later tests run as the default user.
        System.setProperty("pdm.userid", "2");
        try {
            JSONObject result = (JSONObject) Runner.call(calls.getJSONObject(0));
            assertEquals("当前用户[Viewer Two]没有工程变更单的新增权限.", result.getString("msg"));
        } finally {
            System.clearProperty("pdm.userid");
        }
    }

    /** Call 0's initial-version row; runs after savesTheBill... (name order), which counts the bills. */
    @Test
    public void takesInitialVersionRowsByTheirBomType() throws Exception {
        // Adds bom type BT-02, which has versions turned off, to the loaded data.
        Runner.load(JSON.parseObject("{\"mpdm_bomtype\": [{\"id\": 20, \"number\": \"BT-02\", \"isversion\": false}]}"));
        JSONObject params = JSON.parseObject(calls.getJSONObject(0).getJSONArray("args").getString(0));
        // The row object stays the same after the removal below, so later edits to it change the
        // only row left in params.
        JSONObject row = params.getJSONArray("pentry").getJSONObject(1);
        params.getJSONArray("pentry").remove(0);
        // No BOM to edit: the edit row fails its check.
        row.getJSONArray("bomentry").getJSONObject(0).fluentPut("entrymode", "C").put("bomentryseq", 1);
        JSONObject edit = new EcoChangeBillCreateBusiness().createBill(params.toJSONString());
        assertEquals("BOM编码[]的分录中不存在序号为[1]的数据.;;", edit.getString("msg"));
        // A BOM type without versions needs no new version.
        row.getJSONArray("bomentry").getJSONObject(0).fluentPut("entrymode", "A").remove("bomentryseq");
        // Switching the row to BT-02 and dropping its new version must let creation succeed, and
        // the message is shown if it does not.
        row.fluentPut("bomtype", "BT-02").remove("pentrynewversion");
        JSONObject ok = new EcoChangeBillCreateBusiness().createBill(params.toJSONString());
        assertEquals(ok.getString("msg"), "success", ok.getString("status"));
    }
}
