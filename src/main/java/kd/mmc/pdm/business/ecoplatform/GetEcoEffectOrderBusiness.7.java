package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 根据ECO查询引用的补货单,追溯计划订单需求
 * 			物料清单物料					新增计算条件
 * 1				A  物料清单1-桌子	 	A是否在采购计划生成？ 
 * 2				  -B 物料清单2	 	B是否在采购计划生成？ 
 * 3				    -C	物料		 	C是否在采购计划生成？
 * 4								4、计算结果（含重复性）
 * 5								5、根据新增的计算条件去与3的计算结果去比较,取与3的计算结果重复的
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	/**
	 * 获取库存信息中对应结构的上阶物料、数量、单据信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getparentQtyData(Long materialMatserId, Long bomVersionId, Long auxPropertyId,
			List<Map<String, Object>> stockDataList, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Map<String, List<Map<String, Object>>> cacheMap,
			Set<Long> pStockEntryIdSet) {
		// 获取引用的订单物料，如果是该订单的物料，则直接返回数量1
		Long orderMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(16);
		// When the material is the order's own product, this returns 1/1 with stock entry 0. It
		// skips the query and the cache.
		if (orderMaterialMasterId.equals(materialMatserId)) {
			log.info("getAddDataStock-getparentQtyData,orderMaterialMasterId.equals(materialMatserId)");
			Map<String, Object> resultMap = new HashMap<String, Object>(16);
			resultMap.put("qtynumerator", BigDecimal.ONE);
			resultMap.put("qtydenominator", BigDecimal.ONE);
			resultMap.put("stockentry", 0L);
			resultList.add(resultMap);
			return resultList;
		}
		Long stockId = getLongValue(refStockDataMap, "id");
		String orderType = getStringValue(refStockDataMap, "ordertype");
		// The key holds stock id, order type, material, BOM version and auxiliary property, but
		// not pStockEntryIdSet. A later call with the same key therefore gets the list cached for
		// the first call's entry filter.
		String KeyString = "parentQtyCache_" + stockId + "_" + orderType + "_" + materialMatserId + "_" + bomVersionId
				+ "_" + auxPropertyId;
		if (cacheMap.containsKey(KeyString)) {
			return cacheMap.get(KeyString);
		}
		/*
		 * 查询库存数据，计算上阶物料与引用单据上阶物料关系
		 */
		String stockEntryTable = "t_pom_manustockentry";
		// Only order type "B" reads the outsourced stock table; every other type reads the
		// production table.
		if ("B".equals(orderType)) {
			stockEntryTable = "t_om_mftstockentry";
		}
		List<Object> paramList = new ArrayList<>(16);
		StringBuilder sb = new StringBuilder();
		sb.append(" select");
		sb.append(" fdetailid ").append(" as ").append("stockentry");
		sb.append(",fqtynumerator ").append(" as ").append("qtynumerator");
		sb.append(",fqtydenominator ").append(" as ").append("qtydenominator");
		sb.append(" from ").append(stockEntryTable).append(" b ");// 订单备料明细
		sb.append(" where fentryid = ? ");// 父单据主键
		sb.append(" and fmaterielmasterid = ? ");// 子数据对应物料
		sb.append(" and fbomreversion = ? ");// 上阶物料的BOM版本
		sb.append(" and fchildauxpropertyid = ? ");// 辅助属性
		paramList.add(stockId);
		paramList.add(materialMatserId);
		paramList.add(bomVersionId);
		paramList.add(auxPropertyId);
		// 构建库存明细条件
		if (!PlatformUtils.isNullSet(pStockEntryIdSet)) {
			// The parentheses keep the OR chain inside the AND conditions. For example, ids {5, 7}
			// produce "( fdetailid = ? or fdetailid = ? )" and add two parameters, in the same
			// order as the placeholders.
			sb.append(" and ( ");
			int size = pStockEntryIdSet.size();
			int loop = 0;
			for (Long pstockEntryId : pStockEntryIdSet) {
				loop++;
				sb.append(" fdetailid = ? ");
				if (loop < size) {
					sb.append(" or ");
				}
				// Parameters are added in set iteration order, which is the same order the
				// placeholders were written.
				paramList.add(pstockEntryId);
			}
			sb.append(" ) ");
		}
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getparentQtyData"), scmDBRoute, sb.toString(),
				paramList.toArray());) {
			for (Row row : ds) {
				BigDecimal fz = row.getBigDecimal("qtynumerator");
				BigDecimal fm = row.getBigDecimal("qtydenominator");
				Long stockEntryId = row.getLong("stockentry");
				Map<String, Object> resultMap = new HashMap<String, Object>(16);
				resultMap.put("qtynumerator", fz);
				resultMap.put("qtydenominator", fm);
				resultMap.put("stockentry", stockEntryId);
				resultList.add(resultMap);
				log.info("getAddDataStock-getparentQtyData-LOOP,fz="
						+ (fz == null ? "null" : fz.toString()) + ",fm="
						+ (fm == null ? "null" : fm.toString()) + ",stockentryid="
						+ stockEntryId.toString());
			}
		}
		// Empty results are cached as well, so the same key is not queried twice.
		cacheMap.put(KeyString, resultList);
		return resultList;
	}

	/**
	 * 计算并获取库存信息中对应结构的上阶物料、数量、单据信息
	 * 
	 * @return
	 */
	private Map<String, BigDecimal> getparentQty(Long materialMatserId, Long bomVersionId, Long auxPropertyId,
			List<Map<String, Object>> stockDataList, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Map<String, List<Map<String, Object>>> cacheMap,
			Set<Long> pStockEntryIdSet) {
		/*
		 * 汇总上阶用量：分母一致时累加分子，分母不一致时取用量合计、分母为1
		 */
		List<Map<String, Object>> parentMaterialList = getparentQtyData(materialMatserId, bomVersionId, auxPropertyId,
				stockDataList, refStockDataMap,
				bomResultCacheMap, cacheMap, pStockEntryIdSet);
		Map<String, BigDecimal> parentMap = new HashMap<String, BigDecimal>(16);
		// 没有上阶用量数据时默认为1/1
		parentMap.put("qtynumerator", BigDecimal.ONE);// 分子
		parentMap.put("qtydenominator", BigDecimal.ONE);// 分母
		// No matching stock rows leaves the 1/1 default in place.
		if (PlatformUtils.isNullList(parentMaterialList)) {
			return parentMap;
		}
		BigDecimal qty = BigDecimal.ZERO;
		BigDecimal qtyFz = BigDecimal.ZERO;
		BigDecimal qtyFm = BigDecimal.ZERO;
		boolean isSameFM = true;
		for (Map<String, Object> parentMaterialMap : parentMaterialList) {
			BigDecimal parentFz = getBigDecimalValue(parentMaterialMap, "qtynumerator");
			BigDecimal parentFm = getBigDecimalValue(parentMaterialMap, "qtydenominator");
			// 分子小于等于0则丢弃
			if (parentFz.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// The first kept row fixes the shared denominator, and any later row with a different
			// denominator clears isSameFM. For example, 2/4 and 1/4 combine to 3/4.
			if (qtyFm.compareTo(BigDecimal.ZERO) == 0) {
				qtyFm = parentFm;
			} else if (qtyFm.compareTo(parentFm) != 0) {// 分母不同
				isSameFM = false;
			}
			// The fixed 12-digit MathContext keeps non-terminating quotients from throwing
			// ArithmeticException. For example, 1/3 becomes 0.333333333333, so 1/3 plus 2/3 sums
			// to 1.000000000000 rather than exactly 1.
			qty = qty.add(parentFz.divide(parentFm, new MathContext(12)));// 用量合计
			qtyFz = qtyFz.add(parentFz);
		}
		// With mixed denominators the summed quotients become the numerator over 1. For example,
		// 1/2 and 1/3 give 0.833333333333/1.
		if (!isSameFM) // 用量的分母如果不一致
		{
			qtyFm = BigDecimal.ONE;
			qtyFz = qty;
		}
		// A numerator that sums to zero is reported as 1.
		parentMap.put("qtynumerator", qtyFz.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyFz);
		parentMap.put("qtydenominator", qtyFm);
		return parentMap;
	}

	/**
	 * 获取变更范围内关联未作废补货单-变更策略变更
	 * 
	 * @return
	 */
	private Map<String, String> queryXStockNoAuditData(Set<String> stockEntryIdSet, String orderType,
			Map<String, String> xStockMap) {
		// An empty or null set returns an immutable empty map instead of xStockMap. Callers should
		// read the map they passed in, not the return value.
		if (stockEntryIdSet == null || stockEntryIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		String xStockHeadTable = "t_pom_xmftorderentry_s";
		String xStockEntryTable = "t_pom_xmanustockentry_b";
		String xStockEntryTable2 = "t_pom_xmanustockentry";
		if ("B".equals(orderType)) {// 委外订单
			xStockHeadTable = "t_om_xmftorderentry_s";
			xStockEntryTable = "t_om_xmftstockentry_a";
			xStockEntryTable2 = "t_om_xmftstockentry";
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" s.fbillno ").append(" as ").append("fxbillno");
		sb.append(",b.fstockentryid ").append(" as ").append("fstockentryid");// 库存明细主键
		sb.append(",b2.fmaterielmasterid ").append(" as ").append("fmaterialid");
		sb.append(" from ").append(xStockEntryTable).append(" b ");// 变更单备料明细
		sb.append(" inner join ").append(xStockHeadTable).append(" s on b.fentryid = s.fentryid  ");
		sb.append(" inner join ").append(xStockEntryTable2).append(" b2 on b2.fdetailid =  b.fdetailid  ");
		// Only change orders with bill status A or B are matched.
		sb.append(" where s.fbillstatus in('A','B') and ");
		sb.appendIn("b.fstockentryid", stockEntryIdSet.toArray());
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getXStockNoAuditData"), scmDBRoute, sb);) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockentryid = row.getString("fstockentryid");
				String fmaterialId = row.getString("fmaterialid");
				// Keys from this query start with "B" and have an empty BOM entry, so they cannot
				// collide with the "A" keys from the add-strategy query. A later row with the same
				// key overwrites the bill number.
				String keyString = genXStockKeyString("B", fstockentryid, orderType, "", fmaterialId);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

	/**
	 * 获取变更范围内关联未作废补货单-变更策略新增
	 * 
	 * @return
	 */
	private Map<String, String> queryXStockNoAuditAddData(Set<String> stockIdSet, String orderType,
			Map<String, String> xStockMap) {
		if (stockIdSet == null || stockIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		if ("B".equals(orderType)) {// 委外订单
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");// 库存主键
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_xmftstockentry_a b ");// 变更单备料明细
			sb.append(" inner join t_om_xmftstockentry a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_om_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
			// Only change lines whose change type is 'A' are read. For outsourced orders the type
			// comes from table b; for production orders it comes from table a.
			sb.append(" b.fentrychangetype = 'A' and ");
			sb.appendIn("b.fstockid", stockIdSet.toArray());
		} else {
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");// 库存主键
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",c.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_pom_xmanustockentry_b b ");// 变更单备料明细
			sb.append(" inner join t_pom_xmanustockentry_a a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_pom_xmanustockentry c on c.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_pom_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
			sb.append(" a.fentrychangetype = 'A' and ");
			sb.appendIn("b.fstockid", stockIdSet.toArray());
		}
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getXStockNoAuditAddData"), scmDBRoute, sb);) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockid = row.getString("fstockid");
				String fbomentryid = row.getString("fbomentryid");
				String fmaterialid = row.getString("fmaterialid");
				// Keys start with "A" and include the BOM entry, so one stock can map to several
				// change bills, one per BOM entry and material.
				String keyString = genXStockKeyString("A", fstockid, orderType, fbomentryid, fmaterialid);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

	/**
	 * 查找库存新增
	 * 
	 * @return
	 */
	private void queryStockAddData(Set<Long> stockIdSet, String orderType, Set<String> existStockIdSet,
			Set<Long> bomentryIdSet) {
		// A null or empty set leaves existStockIdSet unchanged.
		if (stockIdSet == null || stockIdSet.isEmpty()) {
			return;
		}
		int stockSize = stockIdSet.size();
		int bomentrySize = bomentryIdSet.size();
		List<Long> paramList = new ArrayList<>(stockSize + bomentrySize + 1);
		// 查询订单备料中已存在的BOM分录
		StringBuilder sb = new StringBuilder();
		int seq = 0;
		sb.append(" select");
		sb.append(" a.fentryid ").append(" as ").append("fstockid");// 库存主键
		sb.append(" ,a.fbomentryid ").append(" as ").append("fbomentryid");
		// Here only "A" selects the production tables, and every other order type reads the
		// outsourced table.
		if ("A".equals(orderType))// 生产订单
		{
			sb.append(" ,b.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_pom_manustockentry_a a ");
			sb.append(" inner join t_pom_manustockentry b on a.fdetailid = b.fdetailid ");// 生产订单备料明细
		} else {
			sb.append(" ,a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_mftstockentry a ");// 委外订单备料明细
		}
		// Each id gets its own placeholder, with commas between them. For example, three ids give
		// "( ? , ? , ? )". Stock ids are added to paramList before BOM entry ids, matching
		// placeholder order.
		sb.append(" where a.fentryid in ( ");
		for (Long stockId : stockIdSet) {
			seq++;
			paramList.add(stockId);
			sb.append(" ? ");
			if (seq != stockSize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		// 变更父BOM范围内
		sb.append(" and a.fbomentryid in (  ");
		seq = 0;
		for (Long bomentryId : bomentryIdSet) {
			seq++;
			paramList.add(bomentryId);
			sb.append(" ? ");
			if (seq != bomentrySize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("queryStockAddData"), scmDBRoute, sb.toString(),
				paramList.toArray());) {
			for (Row row : ds) {
				Long fstockid = row.getLong("fstockid");
				Long fbomentryid = row.getLong("fbomentryid");
				Long fmaterialId = row.getLong("fmaterialid");
				// The key format is stockId_bomentryId_orderType_materialId. Lookups must build
				// strings in the same order.
				existStockIdSet.add(fstockid + "_" + fbomentryid + "_" + orderType + "_" + fmaterialId);
			}
		}
		return;
	}

	/**
	 * 建立变更单数据唯一标识键
	 * 
	 * @param queryType
	 * @param stockId
	 * @param orderType
	 * @param bomentryId
	 * @param materialId
	 * @return
	 */
	private String genXStockKeyString(String queryType, String stockId, String orderType, String bomentryId,
			String materialId) {
		return getUnionString(queryType, stockId, orderType, bomentryId, materialId);
	}

	/**
	 * 建立库存明细唯一标识键
	 * 
	 * @param orderType
	 * @param stockId
	 * @param bomentryId
	 * @param materialId
	 * @return
	 */
	private String genExistsStockDataKeyString(String orderType, Long stockId, Long bomentryId, Long materialId) {
		return getUnionString(orderType, nullValue(stockId), nullValue(bomentryId), nullValue(materialId));
	}

	/**
	 * 查找该库存,未作废的关联补货单或变更策略
	 * 
	 * @return
	 */
	private Map<String, String> getXStockDataMap(List<Map<String, Object>> stockDataList) {
		long startTime = System.currentTimeMillis();
		// 按订单类型分组库存数据
		Map<String, Set<String>> stockIdMap = new HashMap<String, Set<String>>(16);
		Map<String, Set<String>> stockEntryIdMap = new HashMap<String, Set<String>>(16);
		// Rows are grouped by order type because each type queries its own tables. Sets are sized
		// to the full list so they do not need to grow.
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = this.getLongValue(stockDataMap, "id");// 库存主键
			Long stockEntryId = this.getLongValue(stockDataMap, "stockentry");// 库存明细主键
			String orderType = getStringValue(stockDataMap, "ordertype");
			Set<String> stockIdSet = stockIdMap.get(orderType);
			if (stockIdSet == null) {
				stockIdSet = new HashSet<String>(stockDataList.size());
			}
			stockIdSet.add(String.valueOf(stockId));
			stockIdMap.put(orderType, stockIdSet);
			Set<String> stockEntryIdSet = stockEntryIdMap.get(orderType);
			if (stockEntryIdSet == null) {
				stockEntryIdSet = new HashSet<String>(stockDataList.size());
			}
			stockEntryIdSet.add(String.valueOf(stockEntryId));
			stockEntryIdMap.put(orderType, stockEntryIdSet);
		}
		Map<String, String> xMap = new HashMap<String, String>(128);
		// The stock-entry query runs first, then the stock-id query. Both write into the same
		// xMap.
		for (Map.Entry<String, Set<String>> entrys : stockEntryIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<String> stockEntryIdSet = entrys.getValue();
			queryXStockNoAuditData(stockEntryIdSet, orderType, xMap);
		}
		for (Map.Entry<String, Set<String>> entrys : stockIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<String> stockIdSet = entrys.getValue();
			queryXStockNoAuditAddData(stockIdSet, orderType, xMap);
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getXStockDataMap,cost:" + enddate + "ms,stockDataList.size=" + stockDataList.size());
		return xMap;
	}

	/**
	 * 查找库存中已存在指定BOM分录的数据
	 * 
	 * @return
	 */
	private Set<String> getExistsStockAddData(List<Map<String, Object>> stockDataList, Long bomentryId) {
		long startTime = System.currentTimeMillis();
		// 按订单类型分组库存数据
		Map<String, Set<Long>> stockIdMap = new HashMap<String, Set<Long>>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = this.getLongValue(stockDataMap, "id");// 库存主键
			String orderType = getStringValue(stockDataMap, "ordertype");
			Set<Long> stockIdSet = stockIdMap.get(orderType);
			if (stockIdSet == null) {
				stockIdSet = new HashSet<Long>(stockDataList.size());
			}
			stockIdSet.add(stockId);
			stockIdMap.put(orderType, stockIdSet);
		}
		Set<String> existStockIdSet = new HashSet<>(stockDataList.size());
		// 单一变更范围的bomentryid
		Set<Long> bomentryIdSet = new HashSet<>(16);
		bomentryIdSet.add(bomentryId);
		for (Map.Entry<String, Set<Long>> entrys : stockIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<Long> stockIdSet = entrys.getValue();
			queryStockAddData(stockIdSet, orderType, existStockIdSet, bomentryIdSet);
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getExistsStockAddData,cost:" + enddate + "ms,stockDataList.size=" + stockDataList.size());
		return existStockIdSet;
	}

	/**
	 * 获取所有库存主键-转换为带订单类型的标识
	 * 
	 * @return
	 */
	private Set<String> getStockIdSet(List<Map<String, Object>> stockDataList) {
		Set<String> stockIdSet = new HashSet<>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = this.getLongValue(stockDataMap, "id");// 库存主键
			String orderType = this.getStringValue(stockDataMap, "ordertype");
			stockIdSet.add(genStockIdKey(stockId, orderType));
		}
		return stockIdSet;
	}

	/**
	 * 根据单据主键找到对应的库存明细
	 * 
	 * @param stockDataList
	 * @param bomentryId
	 * @param stockIdStr
	 * @param materialIdSet
	 * @return
	 */
	private List<Map<String, Object>> getStocDataByBomEntryId(List<Map<String, Object>> stockDataList, Long bomentryId,
			String stockIdStr, Set<Long> materialIdSet) {
		List<Map<String, Object>> resultDataList = new ArrayList<>(16);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			String orderType = getStringValue(stockDataMap, "ordertype");
			Long stockBomentryId = getLongValue(stockDataMap, "bomentryid");
			Long stockMaterialId = getLongValue(stockDataMap, "materielmasterid");
			// A row matches only when both the order-typed stock key and the BOM entry are equal.
			if (stockIdStr.equals(genStockIdKey(stockId, orderType)) && stockBomentryId.equals(bomentryId)) {
				// 范围内物料
				if (materialIdSet != null) {
					materialIdSet.add(stockMaterialId);
				}
				resultDataList.add(stockDataMap);
			}
		}
		return resultDataList;
	}

	/**
	 * 判断物料是否为配置物料
	 * 
	 * @param productMaterial
	 * @return
	 */
	private boolean materialIsConfig(DynamicObject productMaterial) {
		// This is true only when the stored value equals the string "2". A non-string value never
		// matches.
		return "2".equals(productMaterial.get("configproperties"));
	}

	/**
	 * 判断BOM类型中是否有超级BOM类型
	 *
	 * @param bomTypeIDList：bomType
	 * @return
	 */
	private boolean containSuperBomType(List<Object> bomTypeIDList) {
		QFilter qfilter = new QFilter("id", "in", bomTypeIDList);
		// Only BOM types whose purpose is "B" count.
		qfilter.and(new QFilter("purpose", "=", "B"));

		Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("mpdm_bomtype", "id",
				new QFilter[] { qfilter });
		// The result is true if at least one listed id has that purpose. A null or empty cache
		// result gives false.
		return bomMap != null && !bomMap.isEmpty();
	}

}
