package kd.mmc.pdm.business.ecoplatform;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;


import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import runner.Runner;

/** J20 through the runner's call of the README example calls-j20.json. */
public class ExpandBomByMfgBomTest {

    @Test
    @SuppressWarnings("unchecked")
    public void expandsThroughTheBomSearchServiceForQuantityFive() throws Exception {
        List<BomBaseData> rows = (List<BomBaseData>) Runner.call(Runner.load("calls-j20.json").getJSONObject(0));
        StringBuilder got = new StringBuilder();
        for (BomBaseData row : rows) {
            got.append(row.getBomEntryId()).append(':').append(row.getMaterilID()).append('<').append(row.getPMaterialid())
                .append(' ').append(Runner.plain(row.getQtynumerator())).append('/').append(Runner.plain(row.getQtydenominator())).append(';');
        }
        // quantity 5 takes the ladder band 1/2 of 5002, its parent quantity 10 the band 2/5 of 6002
        assertEquals("5001:2<11 2/1;6001:4<12 3/2;6002:5<12 2/5;5002:3<11 1/2;", got.toString());
    }
}
