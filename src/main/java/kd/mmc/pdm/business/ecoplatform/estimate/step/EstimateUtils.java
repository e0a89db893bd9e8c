/*
 * Loads a bill field transfer from the cache and returns the sourcefieldflag or destfieldflag of
 * each relation row, in row order.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EstimateUtils {
	public static List<String> getSRFields(Long bftransferId,boolean isfrom){
		// An id rejected by PlatformUtils.isNullLong returns an empty list without loading
		// anything.
		if(PlatformUtils.isNullLong(bftransferId)) return new ArrayList<>(16);
		DynamicObject fieldTransfer = BusinessDataServiceHelper.loadSingleFromCache(bftransferId, "mrp_billfieldtransfer");
		DynamicObjectCollection relations = fieldTransfer.getDynamicObjectCollection("entryentity");
		String fromKey = "sourcefieldflag";
		String toKey = "destfieldflag";
		List<String> ret = new ArrayList<>();
		for(DynamicObject relation: relations) {
			if(isfrom) {
				ret.add(relation.getString(fromKey));
			}else {
				ret.add(relation.getString(toKey));
			}
		}
		return ret;
	}
}
