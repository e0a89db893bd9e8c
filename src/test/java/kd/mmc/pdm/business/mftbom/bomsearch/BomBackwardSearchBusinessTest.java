/*
 * Checks where-used searches through Runner: each call returns rows as maps, and tests check their
 * long numbers, levels, materials and common used quantities. The calls are loaded once for the
 * class and each test picks calls by index.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import runner.Runner;

/** J2 through the runner's calls of calls-j2.json. */
public class BomBackwardSearchBusinessTest {
    /**
     * Loaded once and shared by all tests in this class.
     */
    private static JSONArray calls;

    @BeforeClass
    public static void load() throws Exception {
        calls = Runner.load("calls-j2.json");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> call(int i) throws Exception {
        return (List<Map<String, Object>>) Runner.call(calls.getJSONObject(i));
    }

    private static void assertRow(Map<String, Object> row, String longnumber, String commonused) {
        assertEquals(longnumber, row.get("longnumber"));
        assertQty(commonused, row);
    }

    private static void assertQty(String commonused, Map<String, Object> row) {
        // compareTo ignores scale, so an expected "30" matches a result of 30.000, which equals
        // would reject.
        assertEquals(0, new BigDecimal(commonused).compareTo((BigDecimal) row.get("commonused")));
    }

    @Test
    public void whereUsedTreeAndSummedTops() throws Exception {
        List<Map<String, Object>> rows = call(0);
        assertEquals(3, rows.size());
        // Rows come in a fixed order: the direct parents 100 and 200, then 200-100 one level
        // further up.
        assertRow(rows.get(0), "100", "30");
        assertRow(rows.get(1), "200", "5");
        assertRow(rows.get(2), "200-100", "10");
        assertEquals("--2", rows.get(2).get("level"));
        List<Map<String, Object>> tops = call(1);
        assertEquals(1, tops.size());
        assertQty("40", tops.get(0));
        // Call 3 finds no parents and returns an empty list.
        assertTrue(call(3).isEmpty());
    }

    @Test
    public void featureTypeEntryOfTheFirstLevelBecomesTheMaterial() throws Exception {
        List<Map<String, Object>> rows = call(2);
        assertEquals(4, rows.size());
        Map<String, Object> feature = rows.stream().filter(r -> "B".equals(r.get("entrytype"))).findFirst().get();
        // The first-level feature-type row reports material 3 as its own material.
        assertEquals(3L, feature.get("entrymaterialId"));
        assertQty("40", feature);
    }

    @Test
    public void replaceNumberMissingOnTheFirstLevelFallsBackToGroupZero() throws Exception {
        // A first-level row without a replace number is still found, giving three rows.
        assertEquals(3, call(4).size());
    }

    @Test
    public void batchQuantityEntryWithoutLadderRowsScalesWithTheDemand() throws Exception {
        List<Map<String, Object>> rows = call(5);
        assertEquals(1, rows.size());
        // The batch quantity row without ladder rows gives a single row of 30.
        assertQty("30", rows.get(0));
    }
}
