/*
 * Runs batch edits of a manufacturing BOM and the edit form's tab and row handlers through Runner.
 * It then checks either the saved rows of BOM 400 or the stub form model and view the call
 * received. Saved rows are compared as plain maps keyed by entry id, so a failed edit is checked
 * by comparing whole snapshots from before and after. Form checks read Runner.lastArgs, the
 * arguments of the latest call; the view stub records enabled and visible flags and error
 * notifications set on it.
 */
package kd.mmc.pdm.business.mftbom.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.form.FormViewStub;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import runner.Runner;

/** J4 and J5 through the runner's calls of calls-j4.json and calls-j5.json. */
public class BatchBomEditBusinessTest {

    /** The saved rows of BOM 400 by entry id, as plain maps. */
    @SuppressWarnings("unchecked")
    private static Map<Object, Map<String, Object>> bomRows() {
        // Keying by primary key lets tests pick entries such as 4002 directly and find a removed
        // entry with containsKey.
        Map<Object, Map<String, Object>> rows = new HashMap<>();
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(400L, "pdm_mftbom");
        for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
            // Runner.plain turns each row, including child collections such as qtyentry, into
            // nested maps and lists.
            rows.put(row.getPkValue(), (Map<String, Object>) Runner.plain(row));
        }
        return rows;
    }

    private static String date(Map<String, Object> row, String field) {
        // The < flag reuses the same argument for the time, so a date prints as "2025-12-31
        // 23:59:59".
        return String.format("%tF %<tT", row.get(field));
    }

    @Test
    public void deleteInvalidatesOnlyTheMatchingEntryAndFeatureTypeEditsApply() throws Exception {
        JSONArray calls = Runner.load("calls-j4.json");
        assertEquals(true, Runner.call(calls.getJSONObject(0)));
        Map<Object, Map<String, Object>> rows = bomRows();
        // Only entry 4002 gets an end date; 4001 keeps its far-future one.
        assertEquals("2025-12-31 23:59:59", date(rows.get(4002L), "entryinvaliddate"));
        assertEquals("2099-12-31 00:00:00", date(rows.get(4001L), "entryinvaliddate"));
        for (int i = 3; i <= 5; i++) {
            assertEquals(true, Runner.call(calls.getJSONObject(i)));
        }
        rows = bomRows();
        // The added row is found by its feature type 942, the only value the test knows for it.
        Map<String, Object> added = rows.values().stream().filter(r -> r.get("featuretype").equals(942L)).findFirst().get();
        assertEquals(1, ((java.util.List<?>) added.get("qtyentry")).size());
        assertEquals(3, ((Number) rows.get(4003L).get("entryqtynumerator")).intValue());
        assertEquals(true, rows.get(4003L).get("opt"));
        // Entry 4004 no longer exists after the edits.
        assertFalse(rows.containsKey(4004L));
    }

    @Test
    public void optionClassEditGivesEachMatchedRowItsOwnChildRows() throws Exception {
        JSONArray calls = Runner.load("calls-j4.json");
        // Call 4 runs alone here, without calls 0 and 3 before it.
        assertEquals(true, Runner.call(calls.getJSONObject(4)));
        Map<Object, Map<String, Object>> rows = bomRows();
        // Each matched row holds exactly one workstation row of its own.
        assertEquals(1, ((java.util.List<?>) rows.get(4003L).get("workstationentry")).size());
        assertEquals(1, ((java.util.List<?>) rows.get(4006L).get("workstationentry")).size());
    }

    @Test
    public void failingCheckGivesItsMessageAndChangesNothing() throws Exception {
        JSONArray calls = Runner.load("calls-j4.json");
        // Snapshot taken before the two failing calls; equality at the end shows neither saved
        // anything.
        Map<Object, Map<String, Object>> before = bomRows();
        assertEquals(false, Runner.call(calls.getJSONObject(1)));
        // The call returns false and leaves its message in one of its arguments, read back through
        // lastArgs.
        assertEquals("失效组件失败，变更后第1行生效日期晚于失效日期。", Runner.lastArgs[2].toString());
        assertEquals(false, Runner.call(calls.getJSONObject(6)));
        assertEquals("新增组件失败，第7行组件编码[C-400]与BOM联副产品一致。", Runner.lastArgs[3].toString());
        assertEquals(before, bomRows());
    }

    @Test
    public void optionTabFillsItsFieldsAndWorkstationTabNeedsARow() throws Exception {
        JSONArray calls = Runner.load("calls-j5.json");
        Runner.call(calls.getJSONObject(0));
        // For this tab call the model stub is argument 1 and the view stub argument 0.
        DynamicObject form = ((DataModelStub) Runner.lastArgs[1]).getDataEntity();
        assertEquals(1, form.getInt("entryseq_optctl"));
        assertEquals(51L, form.get("entrymaterial_optctl_id"));
        assertEquals(7L, form.get("entryunit_optctl_id"));
        assertTrue(form.getBoolean("opt_optctl") && form.getBoolean("mutuexcopt_optctl"));
        assertEquals(5, form.getInt("maxqtyopt_optctl"));
        // The filled option flag is left disabled on the view.
        assertEquals(false, ((FormViewStub) Runner.lastArgs[0]).enabled.get("opt_optctl"));
        Runner.call(calls.getJSONObject(2));
        FormViewStub view = (FormViewStub) Runner.lastArgs[0];
        // The workstation call gets one error notification and the workstation panel stays hidden.
        assertEquals("[请选择一行组件。]", view.errorNotifications.toString());
        assertEquals(false, view.visible.get("flex_workstation"));
    }

    @Test
    public void rowDefaultsGoToTheChangedRowOnly() throws Exception {
        JSONArray calls = Runner.load("calls-j5.json");
        Runner.call(calls.getJSONObject(4));
        DynamicObject form = ((DataModelStub) Runner.lastArgs[0]).getDataEntity();
        DynamicObject row0 = form.getDynamicObjectCollection("entry").get(0);
        DynamicObject row1 = form.getDynamicObjectCollection("entry").get(1);
        // Only row 1, the changed row, gets the jump-level flag and material 551.
        assertTrue(row1.getBoolean("entryisjumplevel") && !row0.getBoolean("entryisjumplevel"));
        assertEquals(551L, row1.get("entrymaterial_id"));
        Runner.call(calls.getJSONObject(5));
        form = ((DataModelStub) Runner.lastArgs[0]).getDataEntity();
        assertEquals(8L, form.getDynamicObjectCollection("entry").get(1).get("entryunit_id"));
        // Row 0 keeps unit 7 while row 1 takes unit 8.
        assertEquals(7L, form.getDynamicObjectCollection("entry").get(0).get("entryunit_id"));
    }
}
