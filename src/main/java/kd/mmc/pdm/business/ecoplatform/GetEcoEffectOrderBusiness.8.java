package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	/** 日志对象 */
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	// 交易类型的BOM类型中是否包含超级BOM类型
	private boolean transactionTypeChkSuperBom(DynamicObject transactionType) {
		if (transactionType != null) {
			DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				List<Object> pkValues = new ArrayList<>(bomtypes.size());
				for( DynamicObject dyn : bomtypes ) {
					// Each BOM type row holds the referenced base data id under fbasedataid_id.
					pkValues.add(dyn.get("fbasedataid_id"));
				}
				if( containSuperBomType(pkValues) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 有配置码、物料为配置件且交易类型包含超级BOM类型时返回true
	 */
	private boolean isConfigBomInterface(Long transactionTypeId, Long materialId, Long configcodeId) {
		// 没有选择配置码
		if (PlatformUtils.isNullLong(configcodeId)) {
			return false;
		}

		DynamicObject material = getMaterialDy(materialId);
		if (!materialIsConfig(material)) {
			return false;
		}

		DynamicObject transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeId);
		if(transactionTypeChkSuperBom(transactionType)) {
			return true;
		}
		return false;
	}

	/**
	 * 统计不是修改后模式的分录数
	 */
	private int getAllBillCount(Map<Long, DynamicObject> ecobomEntryMap) {
		int count = 0;
		for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
			DynamicObject ecoBomEntry = entrys.getValue();
			if (isAfterModifyMode(ecoBomEntry)) {
				continue;
			}
			count += 1;
		}
		return count;
	}
	
	public static Map<String, Object> convertMap(Map<String, Object> dataMap) {
		Map<String, Object> convertDataMap = new HashMap<>(128);
		convertDataMap.put("ordertype", dataMap.get("ordertype"));
		convertDataMap.put("stockid", PlatformUtils.getLongValue(dataMap, "stockid"));
		convertDataMap.put("stockentryid", PlatformUtils.getLongValue(dataMap, "stockentryid"));
		BigDecimal newfz = PlatformUtils.getBigDecimalValue(dataMap, "qtynumerator");
		BigDecimal newfm = PlatformUtils.getBigDecimalValue(dataMap, "qtydenominator");
		String changeType = PlatformUtils.getStringValue(dataMap, "changetype");
		convertDataMap.put("changeType", "B");// 更改前
		// Only changetype "C" maps to "A" (after change). Any other value, including a missing
		// one, becomes "B" (before change).
		if ("C".equals(changeType)) {
			convertDataMap.put("changeType", "A");//更改后
		}
		convertDataMap.put("materialmftid", dataMap.get("material"));
		convertDataMap.put("materialid", dataMap.get("materialmasterid"));
		convertDataMap.put("ecobillno", dataMap.get("ecochangebillno"));
		convertDataMap.put("qtynumerator", newfz);
		convertDataMap.put("qtydenominator", newfm);
		convertDataMap.put("qtytype", dataMap.get("entryqtytype"));
		convertDataMap.put("scraprate", dataMap.get("scraprate"));
		convertDataMap.put("fixscrap", dataMap.get("fixscrap"));
		convertDataMap.put("isjumplevel", dataMap.get("isjumplevel"));
		convertDataMap.put("bomentryid", dataMap.get("bomentryid"));
		convertDataMap.put("parentmaterial", dataMap.get("parentmaterial"));
		
		convertDataMap.put("childbomid", dataMap.get("childbomid"));
		convertDataMap.put("entryconfiguredcode", dataMap.get("configuredcode"));//子项配置码
		Long workStationId = PlatformUtils.getLongValue(dataMap, "bomworkstation");//工位
		Long workCenterId =  PlatformUtils.getLongValue(dataMap, "bomworkcenter");//工作中心
		// The component's work center is used only when the BOM entry has neither a workstation
		// nor a work center. If only a workstation is set, the work center stays empty.
		if(PlatformUtils.isNullLong(workStationId) && PlatformUtils.isNullLong(workCenterId) ) {
			workCenterId =  PlatformUtils.getLongValue(dataMap, "workcenter");// 看下部件是否有工作中心
		}
		
		convertDataMap.put("workcenterId", workCenterId);
		convertDataMap.put("workStationId", workStationId);
		
		convertDataMap.put("bomreversion", dataMap.get("bomchildversion"));
		convertDataMap.put("childauxpropertyid", dataMap.get("auxproperties"));// 子级辅助属性
		convertDataMap.put("pstockentryid", dataMap.get("pstockentryid"));

		convertDataMap.put("ecobomentryid", dataMap.get("ecobomentryid"));
		convertDataMap.put("samebatchid", dataMap.get("samebatchid"));

		return convertDataMap;
	}

	/**
	 * 根据差量计算的结果分批新增生效单，并进行提交、审核，返回合并后的结果
	 */
	public Map<String, Object> autoCreateStockChange(Set<Long> allChildBomIdSet,Set<Long> allEcoBillIdSet,
			Set<Long> allEcoBomEntryIdSet) {
		Map<String, Object> allResultMap = new HashMap<>(16);
		List<Map<String, Object>> gridDataList = genDiffStockData(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, null);
		if (gridDataList == null || gridDataList.isEmpty()) {
			// An empty errormsg with no allSize key means there was no difference data to process.
			allResultMap.put("errormsg", "");// 无须处理
			return allResultMap;
		} 

		final int allSize = gridDataList.size();
		List<Map<String, Object>> listData = new ArrayList<>(allSize);
		listData = gridDataList;
		log.info("------GetEcoEffectOrderBusiness----autoCreateStockChange------listData.size = " + listData.size());
		List<List<Map<String, Object>>> splitList = splitEffectOrderData(listData);
		for(int i = 0; i < splitList.size(); i++) {
			List<Map<String, Object>> subList = splitList.get(i);
			Map<String, Object> resultMap = new HashMap<>(16);
			AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
			List<Object> resultList = addBusiness.addData(subList);
			if(resultList != null && !resultList.isEmpty()) {
				// Generating, submitting and auditing the next bills share one try block. A
				// failure at any of these steps deletes the bills generated from this batch, so a
				// half-processed batch leaves none of them behind.
				try {
					resultMap = addBusiness.genNextBillData(resultList);
					submitAndAuditXStock(resultMap);
				}catch (Exception e) {
					log.error(e);
					addBusiness.deleteNextBillData(resultList);
					resultMap.put("errormsg", e.getMessage());
				}
			}
			mergeMap(allResultMap, resultMap);
		}
		// Set after the loop, so allSize is the total row count rather than the sum merged from
		// the batches.
		allResultMap.put("allSize", allSize);
		return allResultMap;
	}
	
	/**
	 * The new message goes in front of the existing one. Existing "x" plus new "y" gives "y x". An
	 * empty msg leaves the map unchanged.
	 */
	private void mergeMsgString(String msg, Map<String, Object> resultMap) {
		if(StringUtils.isNotEmpty(msg)) {
			msg = msg + " " + (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
			resultMap.put("errormsg",msg);
		}
	}
	
	/**
	 * Appends bList into aList and returns aList, so the caller's list is modified. When either
	 * list is null or empty, the other is returned as it is.
	 */
	private List<Object> mergeList(List<Object> aList, List<Object> bList){
		if(aList == null || aList.isEmpty()) {
			return bList;
		}
		if(bList == null || bList.isEmpty()) {
			return aList;
		}
		aList.addAll(bList);
		return aList;
	}
	
	/**
	 * Accumulates one batch result into allResultMap. The id lists are appended in place, so
	 * successSize and unSuccessSize are running totals. For example, batches of 5 and 3 rows that
	 * produce 4 and 3 ids give allSize 8, successSize 7 and unSuccessSize 1.
	 */
	public void mergeMap(Map<String, Object> allResultMap,Map<String, Object> resultMap) {
		String errormsg = (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
		mergeMsgString(errormsg,allResultMap);
		
		List<Object> xstockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> xstockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");
		
		List<Object> stockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_pom");
		List<Object> stockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_om");
		
		int allSize2 = (resultMap.get("allSize") == null ? 0 : Integer.parseInt(resultMap.get("allSize").toString()) );
		
		List<Object> xstockids_pom = PlatformUtils.getPkIdsFromMap(allResultMap, "xstockids_pom");
		List<Object> xstockids_om = PlatformUtils.getPkIdsFromMap(allResultMap, "xstockids_om");
		
		List<Object> stockids_pom = PlatformUtils.getPkIdsFromMap(allResultMap, "stockids_pom");
		List<Object> stockids_om = PlatformUtils.getPkIdsFromMap(allResultMap, "stockids_om");
		
		int allSize = (allResultMap.get("allSize") == null ? 0 : Integer.parseInt(allResultMap.get("allSize").toString()) );
		
		List<Object> xstockids_pomAll = mergeList(xstockids_pom,xstockids_pom2);
		List<Object> xstockids_omAll = mergeList(xstockids_om,xstockids_om2);
		
		List<Object> stockids_pomAll = mergeList(stockids_pom,stockids_pom2);
		List<Object> stockids_omAll = mergeList(stockids_om,stockids_om2);
		
		allResultMap.put("xstockids_pom", xstockids_pomAll);
		allResultMap.put("xstockids_om", xstockids_omAll);
		
		allResultMap.put("stockids_pom", stockids_pomAll);
		allResultMap.put("stockids_om", stockids_omAll);
		
		allSize += allSize2;
		final int successSize = (xstockids_pomAll == null ? 0 : xstockids_pomAll.size()) +
				(xstockids_omAll == null ? 0 : xstockids_omAll.size()) +
				(stockids_pomAll == null ? 0 : stockids_pomAll.size()) + 
				(stockids_omAll == null ? 0 : stockids_omAll.size()) ;
		
		allResultMap.put("allSize", allSize);
		allResultMap.put("successSize",successSize);
		allResultMap.put("unSuccessSize",allSize - successSize);
		
	}
	
	/**
	 * Only change bills with status 'C' and entries whose version control is 'A' are collected.
	 * When the expanded entry set is empty, an empty map is returned, which updateByAllData treats
	 * as nothing to do.
	 */
	public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoBomEntryIdSet,boolean isAll) {
		// 扩展得到实体的所有值
		Set<Long> allEntryIdSet = ecoBomEntryIdSet;
		if(isAll) {
			allEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
		}
		if (allEntryIdSet == null || allEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		Set<Long> childBomIdSet = new HashSet<>(16);
		Set<Long> ecoBillIdSet = new HashSet<>(16);
		Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);
		
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d2.fentryid", allEntryIdSet.toArray());
		sb.append(" and h.fbillstatus = 'C' ");
		sb.append(" and d.fentryversioncontrol = 'A'  ");// 变更后

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb)) {

			for (Row row : ds) {
				Long ecobillid = row.getLong("fid");
				Long fbomid = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				childBomIdSet.add(fbomid);
				ecoBillIdSet.add(ecobillid);
				allEcoBomEntryIdSet.add(fecobomentryid);
			}
			
		}
		Map<String, Set<Long>> dataMap = new HashMap<>(16);
		dataMap.put("ecoBillIdSet", ecoBillIdSet);
		dataMap.put("childBomIdSet", childBomIdSet);
		dataMap.put("allEcoBomEntryIdSet", allEcoBomEntryIdSet);
		return dataMap;
	}
	
	/**
	 * All three maps are keyed by eco BOM entry id. If one entry matches several rows, the last
	 * row read wins.
	 */
	public Map<String, Map<Long, Long>> getEcoBomEntryRefMap(Set<Long> ecoBomEntryIdSet) {
		if(ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		Map<Long, Long> bomIdMap = new HashMap<>(16);
		Map<Long, Long> ecoIdMap = new HashMap<>(16);
		Map<Long, Long> pentryIdMap = new HashMap<>(16);
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d.fentryid as fpentryid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
		sb.append(" and h.fbillstatus = 'C' ");
		sb.append(" and d.fentryversioncontrol = 'A'  ");// 变更后

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				Long ecobillid = row.getLong("fid");
				Long fbomid = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				Long fpentryid = row.getLong("fpentryid");
				bomIdMap.put(fecobomentryid, fbomid);
				ecoIdMap.put(fecobomentryid, ecobillid);
				pentryIdMap.put(fecobomentryid, fpentryid);
			}
		}
		Map<String, Map<Long, Long>> dataMap = new HashMap<>(16);
		dataMap.put("bomIdMap", bomIdMap);
		dataMap.put("ecoIdMap", ecoIdMap);
		dataMap.put("pentryIdMap", pentryIdMap);
		return dataMap;
	}
	
	private Map<String, Object> updateByAllData(Set<Long> ecoBomEntryIdSet,boolean isAll) {
		Map<String, Set<Long>> allData = getEffectAllData(ecoBomEntryIdSet,isAll);
		if(allData == null || allData.isEmpty()) {
			return new HashMap<>(16);
		}
		Set<Long> ecoBillIdSet = allData.get("ecoBillIdSet");
		Set<Long> childBomIdSet = allData.get("childBomIdSet");
		Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");
		// With exactly one BOM and one change bill, everything is processed in a single call.
		// Otherwise the entries are split and regrouped using the entry-to-BOM and entry-to-bill
		// references.
		if(childBomIdSet.size() == 1 && ecoBillIdSet.size() == 1) {
			// 只有一个BOM和一个变更单时，整体处理
			return autoCreateStockChange(childBomIdSet, ecoBillIdSet, allEcoBomEntryIdSet);
		}
		List<List<Long>> splitList = splitEcoBomData(allEcoBomEntryIdSet);
		Map<String, Map<Long, Long>> refMap = getEcoBomEntryRefMap(allEcoBomEntryIdSet);
		List<List<Long>> loopList = splitEcoBomDataMerge(splitList,refMap);
		final int size = loopList.size();
		Map<String, Object> allResultMap = new HashMap<>(16);
		for(int i = 0; i < size; i++) {
			List<Long> batchList = loopList.get(i);
			// The batch is not empty here, so the 0L single-entry argument is not used.
			Map<String, Set<Long>> aMap = getMapset(batchList,0L,refMap);
			// The cast holds because getMapset always stores HashSet instances.
			childBomIdSet  = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>) aMap.get("childBomIdSet");
			ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>) aMap.get("ecoBillIdSet");
			ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>) aMap.get("ecoBomEntryIdSet");
			Map<String, Object> aResultMap = autoCreateStockChange(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet);
			mergeMap(allResultMap, aResultMap);
		}
		return allResultMap;
	}
	
	private String getSameKeys(Long oneEcoBomEntryId,Map<String, Map<Long, Long>> refMap) {
		Map<Long, Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		Map<Long, Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap");
		// An empty map gives 0. A non-empty map without this entry gives null.
		Long bomId = (bomIdMap == null || bomIdMap.isEmpty() ? Long.valueOf(0L) : bomIdMap.get(oneEcoBomEntryId));
		Long ecoId = (ecoIdMap == null || ecoIdMap.isEmpty() ? Long.valueOf(0L) : ecoIdMap.get(oneEcoBomEntryId));
		return PlatformUtils.getUnionString(ecoId,bomId);
	}
	
	/**
	 * When batchList is empty, only oneEcoBomEntryId is resolved. Ids that isNullLong rejects are
	 * left out of every set.
	 */
	private Map<String, Set<Long>> getMapset(List<Long> batchList,Long oneEcoBomEntryId,Map<String, Map<Long, Long>> refMap) {
		Map<String, Set<Long>> aMap = new HashMap<>(16);
		Set<Long> childBomIdSet = new HashSet<>(16);
		Set<Long> ecoBillIdSet = new HashSet<>(16);
		Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
		Map<Long, Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		Map<Long, Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap");
		if(PlatformUtils.isNullList(batchList)) {
			Long bomId = 0L;
			Long ecoId = 0L;
			if(bomIdMap != null && !bomIdMap.isEmpty()) {
				bomId = bomIdMap.get(oneEcoBomEntryId);
			}
			if(ecoIdMap != null && !ecoIdMap.isEmpty()) {
				ecoId = ecoIdMap.get(oneEcoBomEntryId);
			}
			if(!PlatformUtils.isNullLong(oneEcoBomEntryId)) {
				ecoBomEntryIdSet.add(oneEcoBomEntryId);
			}
			if(!PlatformUtils.isNullLong(bomId)) {
				childBomIdSet.add(bomId);
			}
			if(!PlatformUtils.isNullLong(ecoId)) {
				ecoBillIdSet.add(ecoId);
			}
		}else {
			for (int i = 0; i < batchList.size(); i++) {
				Long ecoBomEntryId = batchList.get(i);
				Long bomId = 0L;
				Long ecoId = 0L;
				if(bomIdMap != null && !bomIdMap.isEmpty()) {
					bomId = bomIdMap.get(ecoBomEntryId);
				}
				if(ecoIdMap != null && !ecoIdMap.isEmpty()) {
					ecoId = ecoIdMap.get(ecoBomEntryId);
				}
				if(!PlatformUtils.isNullLong(ecoBomEntryId)) {
					ecoBomEntryIdSet.add(ecoBomEntryId);
				}
				if(!PlatformUtils.isNullLong(bomId)) {
					childBomIdSet.add(bomId);
				}
				if(!PlatformUtils.isNullLong(ecoId)) {
					ecoBillIdSet.add(ecoId);
				}
			}
		}
		
		aMap.put("childBomIdSet", childBomIdSet);
		aMap.put("ecoBillIdSet", ecoBillIdSet);
		aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		return aMap;
	}
}
