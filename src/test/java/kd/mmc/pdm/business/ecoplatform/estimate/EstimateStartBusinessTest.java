/*
 * Runs the change estimate once through Runner and checks the step log, the estimate result, the
 * write-back to ECO rows, the generated effect order and the refusal of a second start. The
 * failing-row data is loaded before the run, so the run meets both a row that writes back and one
 * that does not. The run returns a log number, the only link used to find the log; results are
 * then found by that log's id and by ECO row id.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import runner.Runner;

/**
 * J21 through the runner's calls of calls-j21.json: 0 runs the estimate, 1 starts the same scheme again. A second ECO
 * row without group or replace number, on a BOM entry valid only from 2031, fails its write-back alone.
 */
public class EstimateStartBusinessTest {
    @Test
    public void runsTheStepsAndRefusesASecondStart() throws Exception {
        JSONArray calls = Runner.load("calls-j21.json");
        Runner.load("src/test/resources/estimate-failing-row.json");
        String number = (String) Runner.call(calls.getJSONObject(0));
        // The log is found by the number that call 0 returns.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", new QFilter[] {new QFilter("number", "=", number)});
        List<String> steps = new ArrayList<>();
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            // Each step reads as its name, then status and data count joined, such as
            // "EcoEstimateWriteData:C2".
            steps.add(step.getString("stepname") + ":" + step.getString("stepstatus") + step.getInt("datacount"));
        }
        assertEquals("[EcoEstimateGetSupplyData:C2, EcoEstimateGetRequireData:C2, EcoEstimateSRBalance:C2, EcoEstimateWriteData:C2, EcoEstimateUpdateOrder:C1]",
                steps.toString());

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject result = QueryServiceHelper.queryOne("pdm_ecoestimate_result", "afteracttime,afteruseqty,exceptiontype",
                new QFilter[] {new QFilter("ecocallog.id", "=", log.getPkValue()), new QFilter("ecobomentryid", "=", 4101L)});
        // stripTrailingZeros alone would turn 30.000 into 3E+1; toPlainString then gives "30".
        assertEquals("2030-03-01 30 A", day.format(result.getDate("afteracttime")) + " "
                + result.getBigDecimal("afteruseqty").stripTrailingZeros().toPlainString() + " " + result.getString("exceptiontype"));
        DynamicObject ecoRow = BusinessDataServiceHelper.loadSingle(4101L, "pdm_ecobom_entryf7");
        // The ECO row itself now carries the estimated act time, showing that row 4101 was written
        // back.
        assertEquals("2030-03-01", day.format(ecoRow.getDate("acttime")));
        // Row 4102 fails its write-back while the steps above all finish; its failure shows only
        // in its own result message.
        assertTrue(QueryServiceHelper.queryOne("pdm_ecoestimate_result", "updateecoresultmsg", new QFilter[] {new QFilter("ecobomentryid", "=", 4102L)})
                .getString("updateecoresultmsg").startsWith("失败:工程变更单[ECN-J21-2]"));
        // step 5: the effect order of the ECO row disables C-200 on the order past the run-out date only
        DynamicObject[] bills = BusinessDataServiceHelper.load("pdm_ecoeffectorderbill", "id", new QFilter[0]);
        // Takes the first after-change sub-entry of the first entry of the only effect order bill.
        DynamicObject after = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "pdm_ecoeffectorderbill")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentityafter").get(0);
        // Exactly one effect order bill is expected.
        assertEquals("1 PS-002 B 0", bills.length + " " + after.getString("nextbillno") + " " + after.getString("changetype") + " "
                + after.getBigDecimal("afterdemandqty").stripTrailingZeros().toPlainString());

        try {
            Runner.call(calls.getJSONObject(1));
            // fail throws AssertionError, which the catch below does not take, so a second start
            // that succeeds fails the test.
            fail("second start while the scheme is locked");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof KDBizException);
            // The first run leaves the scheme locked, so the second start must be refused with a
            // message naming [PP-ECO-01].
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("[PP-ECO-01]"));
        }
    }
}
