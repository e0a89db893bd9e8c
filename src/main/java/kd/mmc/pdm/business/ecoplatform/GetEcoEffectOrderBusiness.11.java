package kd.mmc.pdm.business.ecoplatform;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 获取受影响订单
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
	
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	/**
	 * 拆分ECO分录ID
	 * 
	 * @return 返回一个ecobomentry的list集合
	 */
	public List<List<Long>> splitEcoBomData(Set<Long> ecoBomEntryIdSet){
		List<List<Long>> splitList = new ArrayList<List<Long>>(16);
		if (ecoBomEntryIdSet.isEmpty()) {
			return splitList;
		}
		boolean effectOrderLoopMode = PdmParamSetHelper.getBooleanParamValue("ECN_EffectOrderLoopMode");
		// With loop mode off or a single entry, all entries go into one batch.
		if(!effectOrderLoopMode || ecoBomEntryIdSet.size() == 1) {
			splitList.add(new ArrayList<Long>(ecoBomEntryIdSet));
			return splitList;
		}
		
		//查询所有ECO单分录涉及到的父子父BOM合集
		Map<String, Object> bomMap = this.getBomIdSetByEco(ecoBomEntryIdSet);
		Set<Long> childBomIdSet = (HashSet<Long>) bomMap.get("bomidset");
		if(log.isInfoEnabled()) {
			log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------ecoBomEntryIdSet.size:"+ecoBomEntryIdSet.size()+",childBomIdSet.size ="+childBomIdSet.size());
		}
		if (childBomIdSet.size() == 1) {
			List<Long> sortEcoBomEntryIdList = (ArrayList<Long>) bomMap.get("sortecobomentryidlist");
			splitList.add(sortEcoBomEntryIdList);
			return splitList;
		}else {
			Date minActTime = (Date) bomMap.get("minacttime");
			QFilter otherFilter = null;
			if(minActTime!=null) {
				// Only demand dates on or after the earliest activation time count toward the
				// child BOM relation.
				otherFilter = new QFilter("stockentry.demanddate",">=",minActTime);
				if(log.isInfoEnabled()) log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------otherFilter:"+otherFilter.toString());
			}
			//查询bomSet和子bom关系
			Map<Long, Set<Long>> childMap = this.getChilidBomMap(childBomIdSet, otherFilter);
			if(log.isInfoEnabled()) {
				log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------childMap.size:"+childMap.size());
			}
			Map<Long, Integer> bomKeyMap = this.initBomSetGroup(childMap);
			
			Map<Integer,List<Long>> splitMap = new HashMap<Integer,List<Long>>(16);
			// 查询ecobomentry
			DataSet ds = this.getSortEcoBomData(ecoBomEntryIdSet);
			// 循环组装数据
			try (ds){
				for (Row row : ds) {
					Long childBomId = row.getLong("fbomid");
					Long fecobomentryid = row.getLong("fecobomentryid");
					// A zero group key means the BOM was not grouped with others, so its own id's
					// string hash becomes its key and its entries form a batch of their own.
					int keyHashCode = bomKeyMap.get(childBomId);
					if(keyHashCode == 0) keyHashCode = String.valueOf(childBomId).hashCode();	
					List<Long> aList = splitMap.get(keyHashCode);
					if (aList == null) {
						aList = new ArrayList<Long>(16);
					}
					aList.add(fecobomentryid);
					splitMap.put(keyHashCode, aList);
				}
			}
			
			for(Map.Entry<Integer, List<Long>> entrys:splitMap.entrySet()) {
				splitList.add(entrys.getValue());
			}
		}
		
		return splitList;
	}
	
	/**
	 * 对处理完的ecobomentry集合进行合并操作：
	 * 多条的集合按相同关键字分组存储，
	 * 只有一条的集合合并成一个集合存储
	 * 
	 * @return 返回一个ecobomentry的list集合
	 */
	public List<List<Long>> splitEcoBomDataMerge(List<List<Long>> splitList,Map<String, Map<Long, Long>> refMap){
		if (PlatformUtils.isNullList(splitList)) {
			return splitList;
		}
		int size = splitList.size();
		// 合并后集合
		List<List<Long>> mergeList = new ArrayList<List<Long>>(size);
		List<Long> oneMergeList = new ArrayList<Long>(size);
		Map<String, List<Long>> groupMap = new HashMap<String, List<Long>>(16);
		for (int i = 0; i < size; i++) {
			List<Long> oneList = splitList.get(i);
			if (!PlatformUtils.isNullList(oneList)) {
				if(oneList.size() == 1) {
					oneMergeList.addAll(oneList);
				}else {
					// The grouping map is rebuilt for each input list, so entries from different
					// lists never share a group even when their keys match.
					groupMap = new HashMap<String, List<Long>> (16);
					for (int j = 0; j < oneList.size(); j++) {
						Long id = oneList.get(j);
						String oneKeys = this.getSameKeys(id, refMap);
						List<Long> gList = groupMap.get(oneKeys);
						if (gList == null)
							gList = new ArrayList<Long>(16);
						gList.add(id);
						groupMap.put(oneKeys, gList);
					}
					for (Map.Entry<String, List<Long>> es : groupMap.entrySet()) {
						mergeList.add(es.getValue());
					}
				}
			}
		}
		// The single-entry bucket is always appended, even when empty, so the result always ends
		// with one list that may be empty.
		mergeList.add(oneMergeList);
		return mergeList;
	}
	
	/**
	 * 对stockEntryId按每50000条进行拆分
	 * 
	 * @return 返回stockEntryId的list集合
	 */
	public List<List<Long>> splitIdData(List<Long> stockEntryIdList){
		int size = stockEntryIdList.size();
		List<List<Long>> splitList = new ArrayList<List<Long>>(16);
		// At or below the limit, the input list itself is returned as the only batch.
		if(size<=50000) {
			splitList.add(stockEntryIdList);
			return splitList;
		}
		// For 120000 ids, times is 3, giving ranges 0-50000, 50000-100000 and 100000-120000. The
		// parts are subList views backed by the input, so the input must not change structurally
		// while they are in use.
		int times = size / 50000;
		if ((size % 50000) > 0) {
			times = times + 1;
		}
		List<Long> subList = null;
		
		for (int i = 1; i <= times; i++) {
			if (i < times) {
				subList = stockEntryIdList.subList(50000 * (i - 1), 50000 * i);
			} else {
				subList = stockEntryIdList.subList(50000 * (i - 1), size);
			}
			splitList.add(subList);
		}
		
		return splitList;
	}
	
	/**
	 * 对受影响订单list数据进行拆分
	 * 按订单类型、stockid、ecobomentryid、批次id分组，再合并成每批至少100条的集合
	 */
	public List<List<Map<String,Object>>> splitEffectOrderData(List<Map<String,Object>> lists){
		List<List<Map<String,Object>>> splitList = new ArrayList<List<Map<String,Object>>>(16);
		int size = lists.size();
		// With 100 rows or fewer, there is no grouping and the input list is returned as one
		// batch.
		if(size<=100) {
			splitList.add(lists);
			return splitList;
		}
		Map<String, List<Map<String,Object>>> groupMap = new HashMap<String, List<Map<String,Object>>>(16);
		for (int i = 0; i < size; i++) {
			Map<String,Object> datas = lists.get(i);
			Long stockId = this.getLongValue(datas, "stockid");
			Long ecoBomEntryId = this.getLongValue(datas, "ecobomentryid");
			Long sameBatchId = this.getLongValue(datas, "samebatchid");	
			String orderType = this.getStringValue(datas, "ordertype");	
			String keyString = orderType+"_"+stockId+"_"+ecoBomEntryId+"_"+sameBatchId;
			List<Map<String,Object>> groupList = groupMap.get(keyString);
			if(groupList == null) {
				groupList = new ArrayList<Map<String,Object>>(16);
			}
			groupList.add(datas);
			groupMap.put(keyString, groupList);
		}
		
		List<Map<String,Object>> mergeList = new ArrayList<Map<String,Object>>(100);
		for(Map.Entry<String, List<Map<String,Object>>> entrys:groupMap.entrySet()) {
			List<Map<String,Object>> childList = entrys.getValue();
			mergeList.addAll(childList);
			int childSize = mergeList.size();
			//达到100条时切割
			if(childSize>=100) {
				splitList.add(mergeList);
				mergeList = new ArrayList<Map<String,Object>>(100);
			}
		}
		
		if(mergeList.size()>0) {
			splitList.add(mergeList);
		}
		log.info("-----------splitEffectOrderData------splitList.size="+splitList.size()+",lists.size = "+lists.size());
		return splitList;
	}

	/**
	 * 判断BOM分录在展开日期是否有效
	 * 
	 * @param expandBomDate 展开日期
	 * @param bomentry BOM分录
	 * @return 返回是否有效
	 */
	public boolean isValidDate(Date expandBomDate, DynamicObject bomentry) {
		Date validDate = bomentry.getDate("entryvaliddate");
		Date inValidDate = bomentry.getDate("entryinvaliddate");
		// Both bounds are inclusive, so a date equal to either one is valid.
		if (expandBomDate.before(validDate) || expandBomDate.after(inValidDate)) {
			return false;
		}
		return true;
	}


}
