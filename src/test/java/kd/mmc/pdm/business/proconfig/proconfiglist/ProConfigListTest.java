/*
 * Checks product configuration expansion: features chosen for a configuration code select BOM
 * rows, formulas give quantities, rows may split by workstation, and batch runs store results in a
 * distributed cache. Most tests go through Runner calls from one file whose data is loaded once
 * for the class. One test calls the business classes directly in the order they need: head row,
 * feature values and definitions, super BOM, parse, then entry building. Results are compared as
 * compact row strings built by rows().
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import runner.Runner;

/** J6-J10 through the runner's calls of the README example calls-proconfig.json. */
public class ProConfigListTest {
    private static JSONArray calls;

    @BeforeClass
    public static void load() throws Exception {
        // The file holds both the data and the calls; the data is loaded once here for all tests
        // and not reloaded between them.
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(Paths.get("calls-proconfig.json")), StandardCharsets.UTF_8));
        Runner.load(file.getJSONObject("data"));
        calls = file.getJSONArray("calls");
    }

    private static Object call(int i) throws Exception {
        return Runner.call(calls.getJSONObject(i));
    }

    /** "seq material qty[ workstation]" of each row, in row order. */
    private static String rows(JSONObject cfg) {
        StringBuilder sb = new StringBuilder();
        for (Object o : cfg.getJSONArray("treeentryentity")) {
            JSONObject r = (JSONObject) o;
            sb.append(r.get("entryseq")).append(' ').append(r.get("entrymaterial_id")).append(' ')
                .append(Runner.plain(r.getBigDecimal("entryqty")));
            // getLongValue gives 0 for a missing workstation, so only split rows get the "
            // ws<id>=<qty>" part.
            if (r.getLongValue("workstation") != 0) {
                sb.append(" ws").append(r.get("workstation")).append('=').append(Runner.plain(r.getBigDecimal("workentryqty")));
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void j6ExpandsByTheSelectedFeatures() throws Exception {
        // Results are keyed by configuration code under "data".
        JSONObject cfg = ((JSONObject) call(0)).getJSONObject("data").getJSONObject("1301");
        // 5002 (blue frame) dropped by its choose rule, 5003's numerator 36 from SPOKES, aux BOM row after the 4 super BOM rows
        assertEquals("1 1 0;1.1 2 2;1.3 4 72;1.4 5 4;1.4.1 6 6;1.5 6 2;", rows(cfg));
        // The first row carries the route of the configuration.
        assertEquals(1701L, cfg.getJSONArray("treeentryentity").getJSONObject(0).get("routeId"));
        JSONObject unknown = (JSONObject) call(1);
        // An unknown code gives status "failed" and a message instead of an exception.
        assertEquals("failed", unknown.get("status"));
        assertEquals("查询结果为空，请检查配置号或查询时间。", unknown.get("msg"));
    }

    @Test
    public void j6PutsAGroupFeatureMaterialOnceWithItsOwnRoute() throws Exception {
        JSONObject cfg = ((JSONObject) call(14)).getJSONObject("data").getJSONObject("1303");
        // the bell's scheme matches on two feature lines (COLOR and SPOKES)
        assertEquals("1 7 0;1.1 8 1;", rows(cfg));
        // The second row, the group feature material, carries route 1703.
        assertEquals(1703L, cfg.getJSONArray("treeentryentity").getJSONObject(1).get("routeId"));
    }

    /** parase on its own: a super BOM set without rows, a scheme not audited. */
    @Test
    public void j6ParsesWithoutSuperBomRowsOrExpansionConfig() throws Exception {
        ProductConifgListBusiness pcl = ProductConifgListBusiness.getInstance();
        // The head row of configuration 1301 feeds both the selected feature values and the parse.
        Row row = QueryServiceHelper.queryDataSet("test", "pdm_productconfigure", ParseFeatureListToMatListBusiness.getHeadFields(),
            new QFilter[] {new QFilter("masterconfigcode", "=", 1301L)}, "id").next();
        Set<Long> ids = Collections.singleton(1601L);
        // values holds the selected values of feature 1601 and defs its definitions.
        Map<String, List<Map<String, Object>>> values = pcl.getSelectedFeatureVal(row, pcl.getProComfigFeature(pcl.getFeatureValueDataSet(ids)));
        List<Map<String, Object>> defs = pcl.getProComfigFeature(pcl.getFeatureDataSet(ids)).get(1601L);
        // The parse runs for the date 2026-01-01 with quantity one.
        ParseFeatureListToMatListBusiness parse = new ParseFeatureListToMatListBusiness("model_pdm",
            new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01"), BigDecimal.ONE, -1L, false);
        // With 9999 in place of -1 the parse result is empty.
        assertTrue(parse.parase(row, pcl.getSuperBom("1", null, 9999L, row, null, 1001L, BigDecimal.ONE), values, defs, null, true, 1201L, "1").isEmpty());
        // scheme 1204 is not audited: the first level without children or aux BOM
        DataSet set = parse.parase(row, pcl.getSuperBom("1", null, -1L, row, null, 1001L, BigDecimal.ONE), values, defs, null, true, 1204L, "1");
        JSONObject cfg = new JSONObject();
        // createEntryRetVal turns the parsed set into the tree entry rows that rows() formats.
        cfg.put("treeentryentity", pcl.createEntryRetVal(set, row, parse.getMatAttrMap(), true, -1L, BigDecimal.ONE));
        // Only rows 1 to 1.4 remain, without the 1.4.1 child and the aux BOM row 1.5 that call 0
        // gives.
        assertEquals("1 1 0;1.1 2 1;1.3 4 36;1.4 5 2;", rows(cfg));
    }

    @Test
    public void j7RunsEachFormulaType() throws Exception {
        assertEquals(true, call(2));
        assertEquals(true, call(3));
        assertEquals(true, call(4));
        assertEquals(false, call(5));
        // The result map is copied into a TreeMap so its string has a fixed key order.
        assertEquals("{COLOR=GREEN, SIZE=2, SPOKES=36}", new TreeMap<>((Map<?, ?>) call(6)).toString());
        try {
            call(7);
            // assertTrue(false) throws an AssertionError, which the catch below does not take, so
            // a formula that runs fails the test.
            assertTrue(false);
        } catch (InvocationTargetException e) {
            // A formula error arrives as the cause of the InvocationTargetException, with this
            // message prefix.
            assertTrue(e.getCause().getMessage().startsWith("公式执行失败,请检查公式语法是否正确("));
        }
    }

    @Test
    public void j8ListsTheFeaturesOfTwoCodes() throws Exception {
        Map<String, Object> features = new TreeMap<>();
        for (Object item : ((JSONObject) call(8)).getJSONArray("data")) {
            for (Map.Entry<String, Object> code : ((JSONObject) item).entrySet()) {
                for (Object f : ((JSONObject) code.getValue()).getJSONArray("featurelist")) {
                    // Flattens the data into keys of code plus feature number, such as
                    // "1302SPOKES" mapped to [28, 32]; the TreeMap fixes the order.
                    features.put(code.getKey() + ((JSONObject) f).getString("featurenumber"), ((JSONObject) f).get("featurevalue"));
                }
            }
        }
        assertEquals("{1301COLOR=[RED], 1301SPOKES=[36], 1302COLOR=[BLUE], 1302SPOKES=[28, 32]}", features.toString());
    }

    @Test
    public void j9SplitsARowBetweenTheRoutesWorkStations() throws Exception {
        JSONObject cfg = ((JSONObject) call(9)).getJSONObject("data").getJSONObject("1301");
        // Row 1.4 with quantity 2 splits into 1.5 on workstation 2001 and 0.5 on 2002, which add
        // up to the row quantity.
        assertEquals("1 1 0;1.1 2 1;1.3 4 36;1.4 5 2 ws2001=1.5;1.4 5 2 ws2002=0.5;1.5 6 1;", rows(cfg));
    }

    @Test
    public void j10CachesOneResultPerCodeAndClearsThem() throws Exception {
        System.setProperty("configBomExpand_IsBatchCompute", "true");
        // A batch count of 1 puts each code in its own batch, so two codes give two cache keys.
        System.setProperty("configBomExpand_OneBatchCount", "1");
        JSONObject data = ((JSONObject) call(10)).getJSONObject("data");
        // The returned path names the cache, and each key holds one code's result as a JSON
        // string.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(data.getString("redisCachePath"));
        JSONArray keys = data.getJSONArray("configIdKeyList");
        assertEquals(2, keys.size());
        // The second row of the second code's result is "1.2 3 1".
        assertEquals("1.2 3 1", rows(JSON.parseObject((String) cache.get(keys.getString(1)))).split(";")[1]);
        assertEquals("success", JSON.parseObject((String) cache.get(keys.getString(0))).get("status"));
        // Call 12 removes both cached results.
        call(12);
        assertFalse(cache.contains(keys.getString(0)) || cache.contains(keys.getString(1)));
    }

    @Test
    public void j10BatchesKeyTheirEntriesWithTheReturnedTime() throws Exception {
        System.setProperty("configBomExpand_IsBatchCompute", "true");
        System.setProperty("configBomExpand_OneBatchCount", "1");
        System.setProperty("mmc.pdm.bomexpandtime", "true");
        try {
            // The clone is a copy, so removing searchTime leaves call 10 unchanged for the other
            // j10 test.
            JSONObject params = (JSONObject) calls.getJSONObject(10).getJSONArray("args").getJSONObject(0).clone();
            params.remove("searchTime");
            // Called directly rather than through Runner so the edited parameters are used.
            JSONObject data = BatchProConfigFeatureListBusiness.getInstance().getBatchProdConfigListByFeature(params.toJSONString())
                .getJSONObject("data");
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(data.getString("redisCachePath"));
            for (Object key : data.getJSONArray("configIdKeyList")) {
                // With searchTime removed, every key the call returns must still be found in the
                // cache.
                assertTrue(cache.contains((String) key));
            }
        } finally {
            System.clearProperty("mmc.pdm.bomexpandtime");
        }
    }
}
