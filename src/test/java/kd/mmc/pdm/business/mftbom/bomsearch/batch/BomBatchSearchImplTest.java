/*
 * Drives the batch BOM search through Runner for forward, cached, backward, configuration and
 * unknown searches, turning each result into plain maps and lists. Results are keyed by long
 * number or BOM level in returned order, so key lists check both content and order.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import runner.Runner;

/** J3 through the runner's calls of calls-j3.json. */
public class BomBatchSearchImplTest {

    private static Object call(JSONArray calls, int i) throws Exception {
        return Runner.plain(Runner.call(calls.getJSONObject(i)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> rows(Object result, String key) {
        // Some calls return the row list itself, others a map holding it under "dataset"; both are
        // read the same way.
        Object list = result instanceof List ? result : ((Map<String, Object>) result).get("dataset");
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) list) {
            // randomId is dropped so that rows from separate calls can be compared with equals, as
            // the cached rows are against the forward ones.
            row.remove("randomId");
            // A LinkedHashMap keeps the returned order; rows sharing a key keep only the last.
            rows.put(String.valueOf(row.get(key)), row);
        }
        return rows;
    }

    private static void assertQty(String expected, Map<String, Object> row) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) row.get("commonused")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void forwardCachedBackwardConfigAndUnknown() throws Exception {
        JSONArray calls = Runner.load("calls-j3.json");
        Map<String, Map<String, Object>> forward = rows(call(calls, 0), "longnumber");
        assertEquals("[5001, 5001-6001, 5002]", forward.keySet().toString());
        assertQty("12", forward.get("5001-6001"));
        assertEquals(55L, forward.get("5002").get("rootinsteadnum"));
        assertEquals(1L, forward.get("5002").get("rootmaterialid"));

        Map<String, Object> cached = (Map<String, Object>) call(calls, 1);
        assertFalse(((String) cached.get("cacheid")).isEmpty());
        // Call 2 returns a JSON string that must carry the same cache id as call 1.
        assertEquals(cached.get("cacheid"), JSON.parseObject((String) call(calls, 2)).get("cacheid"));
        // Call 3 must return rows equal to the forward rows of call 0.
        assertEquals(forward, rows(call(calls, 3), "longnumber"));

        Map<String, Map<String, Object>> back = rows(call(calls, 4), "longnumber");
        assertEquals("[200, 200-100]", back.keySet().toString());
        assertQty("6", back.get("200-100"));

        // Configuration rows are keyed by bomlevel, giving "1.1", "1.1.1" and "1.2".
        Map<String, Map<String, Object>> config = rows(call(calls, 5), "bomlevel");
        assertEquals("[1.1, 1.1.1, 1.2]", config.keySet().toString());
        assertQty("6", config.get("1.1.1"));
        assertEquals("7001-6001", config.get("1.1.1").get("longnumber"));
        assertEquals(1301L, config.get("1.2").get("rootconfigcode"));

        Map<String, Object> unknown = (Map<String, Object>) call(calls, 6);
        // An unknown search returns no dataset and an empty message.
        assertNull(unknown.get("dataset"));
        assertEquals("", unknown.get("message"));
    }
}
