/*
 * Drives the engineering-change steps through Runner, using one JSON file whose "data" seeds the
 * entities and whose "calls" list the invocations. Each test then reads saved rows back to check
 * act times, estimate statuses, key rows, BOM entry dates, logs and sync requests. Before each
 * test the written tables are emptied and the data reloaded, so each test starts from the seeded
 * state. Later steps build on earlier ones, so a test runs calls 9 up to its own step in order
 * rather than calling its step alone. Two tests change a BOM entry date or system properties
 * first, to reach the refusal and continuity paths.
 */
package kd.mmc.pdm.business.ecoplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import runner.Runner;

/** J12-J16 through the runner's calls of the README example calls-eco.json: 0-8 J16, 9 J12, 10 J13, 11 J14, 12 J15. */
public class EcoUtilsTest {
    /**
     * Parsed once per class; "data" is reloaded before each test and "calls" is indexed by the
     * call helpers.
     */
    private static JSONObject file;
    /**
     * Filled by RecordingPlugin, one entry per plugin run in run order; only the continuity test
     * reads it.
     */
    static final List<Set<Long>> PLUGIN_RUNS = new ArrayList<>();

    /** The end-of-estimate extension a caller would supply. */
    public static class RecordingPlugin extends AbstractEstimateEndExtPlugin {
        /**
         * Stores a sorted copy of the ids, so the assertion sees a fixed order such as [4104,
         * 4105, 4106] whatever set type the caller passes.
         */
        @Override
        public String exec(Set<Long> ecoBomEntryIdSet) {
            PLUGIN_RUNS.add(new TreeSet<>(ecoBomEntryIdSet));
            return "ok";
        }
    }

    /**
     * Reads the call file relative to the working directory and sets the sync switch keyed with
     * 100 once for the class; j14 expects exactly one cost BOM sync request, for BOM 100.
     */
    @BeforeClass
    public static void read() throws Exception {
        file = JSON.parseObject(new String(Files.readAllBytes(Paths.get("calls-eco.json")), StandardCharsets.UTF_8));
        System.setProperty("isSyncCostBom.100", "true");
    }

    /**
     * Emptying these tables first removes rows the previous test wrote, such as logs and sync
     * requests whose counts are asserted; only then is the seed data loaded again.
     */
    @Before
    public void load() {
        for (String table : "t_fmm_ecobomentry,t_pdm_eco_log,t_pdm_eco_logentry,t_pdm_ecoesendrecord,t_pdm_costbomsynclog,t_cad_syncrequest".split(",")) {
            DB.execute(new DBRoute("test"), "DELETE FROM " + table);
        }
        Runner.load(file.getJSONObject("data"));
    }

    /**
     * Errors raised by the called code arrive wrapped in InvocationTargetException, which the
     * refusal test unwraps.
     */
    private static Object call(int i) throws Exception {
        return Runner.call(file.getJSONArray("calls").getJSONObject(i));
    }

    /**
     * Runs calls 9 through last in order; callsTo(11) runs 9, 10 and 11, so j14 sees the key rows
     * set by j12 and the act times set by j13.
     */
    private static void callsTo(int last) throws Exception {
        for (int i = 9; i <= last; i++) {
            call(i);
        }
    }

    /**
     * Dates are formatted to the second, so an end set one second before 08:00 compares as
     * "07:59:59"; other values go through String.valueOf, which gives "null" for a missing value.
     */
    private static String get(String entity, long id, String field) {
        Object v = BusinessDataServiceHelper.loadSingle(id, entity).get(field);
        return v instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : String.valueOf(v);
    }

    /**
     * Reads as act time then status, for example "2030-01-20 08:00:00 B".
     */
    private static String row(long id) {
        return get("pdm_ecobom_entryf7", id, "acttime") + " " + get("pdm_ecobom_entryf7", id, "estimatestatus");
    }

    /** Ids of the group key rows | ids of the ref key rows. */
    private static String keys() {
        StringBuilder group = new StringBuilder();
        StringBuilder ref = new StringBuilder();
        // Rows come in the order load returns them and each id is followed by a space, so the
        // seeded state reads "4101 4102 4104 | 4102 ".
        for (DynamicObject r : BusinessDataServiceHelper.load("pdm_ecobom_entryf7", "entryid,groupkey,refkey", null)) {
            group.append(r.getBoolean("groupkey") ? r.getLong("entryid") + " " : "");
            ref.append(r.getBoolean("refkey") ? r.getLong("entryid") + " " : "");
        }
        return group + "| " + ref;
    }

    @Test
    public void j16AnswersForTwoEcoTypes() throws Exception {
        StringBuilder got = new StringBuilder();
        for (int i = 0; i <= 8; i++) {
            // Runner.plain turns each result into plain values before they are joined, each
            // followed by a space.
            got.append(Runner.plain(call(i))).append(' ');
        }
        assertEquals("true A C true true true true false 6 ", got.toString());
    }

    @Test
    public void j12SetsOneKeyRowPerGroupAndRef() throws Exception {
        assertEquals("4101 4102 4104 | 4102 ", keys());
        // After call 9 the ref key moves to row 4201, the only ref key row left.
        callsTo(9);
        // G1 max 30 of 10/30, G2 max 12*1/2 of 5/6; ref R1 min of 30 (ECO BOM 1001) and 12 (1002)
        assertEquals("4102 4105 | 4201 ", keys());
    }

    @Test
    public void j13LinkedRowsFollowTheKeyRowWithLogs() throws Exception {
        callsTo(10);
        for (long id : new long[] {4104, 4105, 4106}) {
            // Rows 4104 to 4106 are linked to the key row, so all three take its act time and
            // status B together.
            assertEquals("2030-01-20 08:00:00 B", row(id));
        }
        assertEquals("2030-01-20 08:00:00", get("pdm_ecobom_entryf7", 4106, "entryvaliddate"));
        // Row 4101 is not linked and keeps its seeded act time and status.
        assertEquals("2030-01-10 08:00:00 A", row(4101));
        // Selecting an entry field gives one row per log entry, so 6 counts logged ECO rows rather
        // than logs.
        assertEquals(6, QueryServiceHelper.query("pdm_eco_log", "pentryid,entryentity.ecobomentryid", null).size());
    }

    @Test
    public void j14AppliesDatesToTheBomAndSyncsOnlyOrgsThatSync() throws Exception {
        callsTo(11);
        // Entry 5005 ends at 07:59:59, one second before the act time 08:00:00 at which 5006
        // starts, so the two neither overlap nor leave a gap.
        assertEquals("2030-01-20 07:59:59", get("pdm_mftbomentry", 5005, "entryinvaliddate"));
        assertEquals("2030-01-20 08:00:00", get("pdm_mftbomentry", 5006, "entryvaliddate"));
        assertEquals("2030-02-01 07:59:59", get("pdm_mftbomentry", 6001, "entryinvaliddate"));
        List<DynamicObject> requests = QueryServiceHelper.query("cad_syncrequest", "param", null);
        // Only the BOM of the org whose sync switch is on produces a request.
        assertEquals(1, requests.size());
        assertEquals("{\"bomIds\":[100],\"entity\":\"pdm_mftbom\"}", requests.get(0).getString("param"));
        // the log names the bill of the synced BOM, not the later row's bill of org 200
        assertEquals("ECN-001", QueryServiceHelper.queryOne("pdm_costbomsynclog", "billno", null).getString("billno"));
    }

    @Test
    public void j15AuditGivesStatusesAndTimes() throws Exception {
        callsTo(12);
        // The audit marks row 4201 C and gives it and rows 4101 to 4103 the act time 2030-02-01
        // 08:00:00.
        assertEquals("2030-02-01 08:00:00 C", row(4201));
        for (long id : new long[] {4101, 4102, 4103}) {
            assertEquals("2030-02-01 08:00:00 A", row(id));
        }
        assertEquals("2030-02-01 07:59:59", get("pdm_mftbomentry", 5002, "entryinvaliddate"));
        assertEquals("2030-02-01 08:00:00", get("pdm_mftbomentry", 5004, "entryvaliddate"));
        // The send record holds only the ref key row 4201.
        assertEquals("4201", QueryServiceHelper.queryOne("pdm_ecoesendrecord", "ecobomentryid", null).getString("ecobomentryid"));
    }

    @Test
    public void actTimeBeforeTheBomEntryValidityIsRefusedAndNothingSaved() throws Exception {
        // Moving the start of entry 5005 to 2030-06-01 puts it after the act time 2030-01-20 that
        // call 10 applies, which the code refuses.
        DB.execute(new DBRoute("test"), "UPDATE t_pdm_mftbomentry SET fentryvaliddate = ? WHERE fentryid = 5005",
            new SimpleDateFormat("yyyy-MM-dd").parse("2030-06-01"));
        try {
            callsTo(10);
            // AssertionError is not an InvocationTargetException, so reaching this line fails the
            // test instead of being caught below.
            throw new AssertionError("no error");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof KDBizException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("工程变更单[ECN-001]的实施时间[2030-01-20 08:00:00]"));
        }
        // Row 4104 keeps its seeded act time and status, showing the refused call saved nothing.
        assertEquals("2030-01-10 08:00:00 A", row(4104));
    }

    @Test
    public void continuityPointTargetEndsOneSecondBeforeAndTheExtensionRuns() throws Exception {
        // Both properties are cleared in finally even when a call throws, so no later test runs
        // with continuity points or the plugin.
        System.setProperty("ECNOpeContinuesPoint", "true");
        System.setProperty("ECNEstimateEndExecPlugin", RecordingPlugin.class.getName());
        try {
            // an audited bill adding BOM entry 5005, which row 4104 ends
            Runner.load(JSON.parseObject("{\"pdm_bom_eco\":[{\"id\":2003,\"billno\":\"ECN-003\",\"billstatus\":\"C\",\"org\":100,"
                + "\"pentry\":[{\"id\":3003,\"ecobomid\":1003,\"ecotype\":901}]}],\"pdm_ecobom\":[{\"id\":1003,\"entry\":[{\"id\":4301,"
                + "\"entrymode\":\"A\",\"entrymaterial\":15,\"bomentry\":5005,\"entrybomentryid\":7003,\"acttime\":\"2029-06-01\","
                + "\"estimatestatus\":\"A\",\"entryinvaliddate\":\"2099-12-31\"}]}]}"));
            callsTo(10);
        } finally {
            System.clearProperty("ECNOpeContinuesPoint");
            System.clearProperty("ECNEstimateEndExecPlugin");
        }
        // Row 4301 ends the entry that row 4104 takes over, so its act time becomes one second
        // before 4104's 08:00:00, replacing the loaded 2029-06-01.
        assertEquals("2030-01-20 07:59:59 A", row(4301));
        assertEquals("C", get("pdm_ecobom_entryf7", 4301, "continuouspoint"));
        // The plugin ran twice: first for the continuity row 4301, then for the three linked rows
        // 4104 to 4106.
        assertEquals("[[4301], [4104, 4105, 4106]]", PLUGIN_RUNS.toString());
    }
}
