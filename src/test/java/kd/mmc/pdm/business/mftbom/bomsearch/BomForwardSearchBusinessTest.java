/*
 * Checks forward BOM expansion through Runner: calls return rows as maps, and tests check each
 * row's common used quantity, level labels, workstation and material path. Rows are keyed or
 * filtered by long number, so the checks do not depend on row order. Calls are loaded once for the
 * class and chosen by index.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import runner.Runner;

/** J1 through the runner's calls of the README example calls-j1.json. */
public class BomForwardSearchBusinessTest {
    private static JSONArray calls;

    @BeforeClass
    public static void load() throws Exception {
        calls = Runner.load("calls-j1.json");
    }

    /**
     * The key joins long number and material id, as in "5002/3"; a later row with the same key
     * replaces an earlier one, so workstation-split rows are read through rows() instead.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byLongNumber(int call) throws Exception {
        Map<String, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) Runner.call(calls.getJSONObject(call))) {
            rows.put(row.get("longnumber") + "/" + row.get("entrymaterialId"), row);
        }
        return rows;
    }

    private static void assertQty(String expected, Object actual) {
        // compareTo ignores scale, so "0.75" matches 0.750.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void expandsEveryLevelWithItsQuantity() throws Exception {
        Map<String, Map<String, Object>> rows = byLongNumber(0);
        assertEquals(6, rows.size());
        assertQty("20", rows.get("5001/2").get("commonused"));
        assertQty("0.75", rows.get("5002/3").get("commonused"));
        // parentfxd is compared as the string "1", not as a number.
        assertEquals("1", rows.get("5002/3").get("parentfxd"));
        assertQty("5", rows.get("5003/4").get("commonused"));
        assertQty("10", rows.get("5004/5").get("commonused"));
        assertQty("30", rows.get("5001-6001/6").get("commonused"));
        assertQty("0.25", rows.get("5001-6002/3").get("commonused"));
        assertEquals("--2", rows.get("5001-6002/3").get("level"));
        // For this second-level row the level reads "--2" while bomlevel gives the position path
        // "1.1.2"; a first-level row reads "1".
        assertEquals("1.1.2", rows.get("5001-6002/3").get("bomlevel"));
        assertEquals("1", rows.get("5001/2").get("level"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showTypeOneLevelAndValidity() throws Exception {
        List<Map<String, Object>> sum = (List<Map<String, Object>>) Runner.call(calls.getJSONObject(1));
        assertEquals(5, sum.size());
        // Summed display gives five rows; material 3 adds 0.75 from 5002 and 0.25 from 5001-6002
        // into 1.
        assertQty("1", sum.stream().filter(r -> Long.valueOf(3).equals(r.get("entrymaterialId"))).findFirst().get().get("commonused"));
        assertEquals(4, byLongNumber(2).size());
        // Call 3 returns no rows.
        assertTrue(((List<?>) Runner.call(calls.getJSONObject(3))).isEmpty());
    }

    @Test
    public void replaceNumberMissingOnTheFirstLevelFallsBackToGroupZero() throws Exception {
        Map<String, Map<String, Object>> rows = byLongNumber(4);
        assertEquals(5, rows.size());
        assertQty("20", rows.get("5001-7001/6").get("commonused"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(int call, String longnumber) throws Exception {
        // Unlike byLongNumber, keeps every row with the long number, so rows split by workstation
        // stay apart.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) Runner.call(calls.getJSONObject(call));
        return rows.stream().filter(r -> longnumber.equals(r.get("longnumber"))).collect(Collectors.toList());
    }

    @Test
    public void batchQuantityEntryWithoutLadderRowsScalesWithTheParent() throws Exception {
        assertQty("30", rows(5, "8001").get(0).get("commonused"));
        // The parent quantity 30 gives its child 45, that is 1.5 per parent unit.
        assertQty("45", rows(5, "8001-6001").get(0).get("commonused"));
    }

    @Test
    public void firstLevelIsSplitByWorkStationAndStartsTheMaterialPath() throws Exception {
        List<Map<String, Object>> first = rows(5, "8001");
        assertEquals(2, first.size());
        // The first-level row 8001 appears twice, once for each of workstations 41 and 42.
        assertEquals(new HashSet<>(Arrays.asList(41L, 42L)),
                first.stream().map(r -> r.get("workstation")).collect(Collectors.toSet()));
        // With the property on, longmaterialids lists material ids from the root down joined by %,
        // as "1%2%6" for 5001-6001; the property is cleared in finally.
        System.setProperty("mmc.pdm.newwsmode", "true");
        try {
            assertEquals("1%2", rows(0, "5001").get(0).get("longmaterialids"));
            assertEquals("1%2%6", rows(0, "5001-6001").get(0).get("longmaterialids"));
        } finally {
            System.clearProperty("mmc.pdm.newwsmode");
        }
    }
}
