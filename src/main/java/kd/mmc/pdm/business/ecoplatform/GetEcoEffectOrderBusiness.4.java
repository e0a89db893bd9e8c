package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
	/**
	 * Detail log text accumulates here only while isShowDetialLog is true.
	 */
	public StringBuilder logs = new StringBuilder();

	private static final ORM orm = ORM.create();

	/*
	 * 组装新增相关数据
	 */
	private List<Map<String, Object>> putAddStockDataMap(Map<String, Object> refStockDataMap,
			DynamicObject bomentry, List<Map<String, Object>> wsList, DynamicObject changeBill,
			DynamicObject ecoBomEntry, DynamicObject bom, BigDecimal parentQtyFz, BigDecimal parentQtyFm,
			List<Map<String, Object>> addStockDataList, Long sameBatchId, Set<String> existsSet, Long pStockEntryId) {

		genNullWsList(wsList, bomentry);// 生成空的工作台

		// 当前单据的分录新增数据
		List<Map<String, Object>> currentAddStockDataList = new ArrayList<>(16);

		Long childMaterialId = getDynamicObjectId(bomentry, "entrymaterialid");

		// One added row is produced per workstation entry, so an empty list adds nothing.
		for (int i = 0; i < wsList.size(); i++) {
			// Each workstation row gets its own copy, so the puts below do not overwrite one
			// shared map.
			Map<String, Object> dataMap = copyMap(refStockDataMap);
			Map<String, Object> wsMap = wsList.get(i);
			Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
			Long bomWorkStation = getLongValue(wsMap, "fworkstation");

			String orderType = getStringValue(dataMap, "ordertype");
			Long stockId = getLongValue(refStockDataMap, "id");

			String existsKeySting = genExistsStockDataKeyString(orderType, stockId, bomentry.getLong("entryid"),
					childMaterialId);
			// The key appends the parent stock entry id, so the same child under different parent
			// entries counts as distinct. It must be built the same way as in
			// genExistsStockDataSet, or the duplicate check below never matches.
			existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));
			// A component already present on this stock bill under the same parent entry is not
			// added a second time.
			if (existsSet.contains(existsKeySting)) {
				log.info("getAddDataStock,putAddStockDataMap,existsSet.contains(existsKeySting),existsKeySting="
						+ existsKeySting);
				continue;
			}

			BigDecimal workEntryQtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz");
			BigDecimal orderQty = getBigDecimalValue(dataMap, "qty");

			// The MathContext of 12 significant digits keeps non-terminating quotients from
			// throwing. For example, 2 × 3 / 4 gives fz = 1.5. A zero parentQtyFm still throws
			// ArithmeticException.
			BigDecimal fz = workEntryQtyFz.multiply(parentQtyFz).divide(parentQtyFm, new MathContext(12));
			BigDecimal fm = bomentry.getBigDecimal("entryqtydenominator");

			// For example, qty 10, fz 1.5 and entry denominator 3 give standqty 5. A zero
			// denominator throws ArithmeticException.
			BigDecimal standqty = orderQty.multiply(fz).divide(fm, new MathContext(12));

			dataMap.put("oprworkcenter", bomWorkCenter);
			dataMap.put("workstation", bomWorkStation);

			setAddStockMapValue(dataMap, bomentry, fz, fm, standqty, bomentry.getString("entryqtytype"), bomWorkCenter,
					bomWorkStation, sameBatchId);

			String remark = ResManager.loadKDString("新增组件数据", "GetEcoEffectOrderBusiness_03", "mmc-pdm-formplugin");
			dataMap.put("remark", remark);
			dataMap.put("parentstockentryid", 0L);// 父分录调整处理

			// Every added row gets a newly generated entry id, even when rows come from the same
			// BOM entry.
			dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));// 生成一个新的分录ID

			dataMap.put("pstockentryid", pStockEntryId);// 父子分录ID关联

			// The same map goes into the overall list and the per-bill list, so a later change to
			// one shows in both.
			addStockDataList.add(dataMap);
			currentAddStockDataList.add(dataMap);// 当前单据分录的增量数据

			log.info("getAddDataStock,workEntryQtyFz=" + (workEntryQtyFz == null ? "null" : workEntryQtyFz.toString())
					+ ",fz=" + (fz == null ? "null" : fz.toString()) + ",fm=" + (fm == null ? "null" : fm.toString())
					+ ",bomWorkStation=" + (bomWorkStation == null ? "null" : bomWorkStation.toString()));
		}

		return currentAddStockDataList;
	}

	/*
	 * 判断库存分录是否不参与失效处理
	 * 
	 * @return 0=参与失效处理 1=该组件需求数量已领完 2=定额分子是0或负数 3=存在对应的被挖分配数据
	 */
	private int chkIsDisabled(Map<String, Object> stockDataMap, Map<String, String> xstockMap) {

		BigDecimal demandQty = getBigDecimalValue(stockDataMap, "demandqty");
		BigDecimal actIssueQty = getBigDecimalValue(stockDataMap, "actissueqty");
		// 需求数量是否已领完

		if (demandQty.compareTo(actIssueQty) <= 0) {
			return 1;
		}

		BigDecimal fz = getBigDecimalValue(stockDataMap, "qtynumerator");
		if (fz.compareTo(BigDecimal.ZERO) <= 0) {
			return 2;
		}

		String stockEntryId = String.valueOf(getLongValue(stockDataMap, "stockentry"));
		String orderType = getStringValue(stockDataMap, "ordertype");
		String materialId = String.valueOf(getLongValue(stockDataMap, "materielmasterid"));
		// The key must be built exactly as the keys of xstockMap are, including the empty fourth
		// part.
		String xStockString = genXStockKeyString("B", stockEntryId, orderType, "", materialId);

		if (xstockMap.containsKey(xStockString)) {
			return 3;
		}

		return 0;

	}

	/*
	 * 生成原始数据KEY
	 */
	private Set<String> genExistsStockDataSet(List<Map<String, Object>> stockDataList) {
		int size = stockDataList.size();
		Set<String> existsSet = new HashSet<>(size);

		for (int i = 0; i < size; i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);

			String orderType = getStringValue(stockDataMap, "ordertype");
			Long stockId = getLongValue(stockDataMap, "id");
			Long bomentryId = getLongValue(stockDataMap, "bomentryid");
			Long materialId = getLongValue(stockDataMap, "materielmasterid");
			Long pstockEntryId = getLongValue(stockDataMap, "pstockentryid");

			String keyString = genExistsStockDataKeyString(orderType, stockId, bomentryId, materialId);
			// This key format must stay identical to the one checked in putAddStockDataMap.
			existsSet.add(getUnionString(keyString, nullValue(pstockEntryId)));
		}

		return existsSet;
	}

	/**
	 * 处理失效数据
	 * 
	 * @param stockDataList     库存数据
	 * @param bomEntry      失效版本信息
	 * @param ecoBomEntry       单据分录
	 * @param changeBill        单据头
	 */
	private List<Map<String, Object>> getDisableDataStock(List<Map<String, Object>> stockDataList,
			DynamicObject bomEntry, DynamicObject ecoBomEntry, DynamicObject changeBill,
			Map<String, String> xstockMap, Long parentSameBatchId) {

		Long bomentryId = ecoBomEntry.getLong("bomentry");

		List<Map<String, Object>> disableDataStockList = new ArrayList<>(16);
		// Type B makes reCalNewStockQty treat the change quantity as a decrease.
		String changeType = "B";
		//单据内相同返回保持分批版本一致
		Map<String,Long> bomentrySameBatchIdMap=new HashMap<>(16);

		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);

			Long stockBomentryId = getLongValue(stockDataMap, "bomentryid");
			// Only stock rows that reference this change entry's BOM entry are considered.
			if (!stockBomentryId.equals(bomentryId)) {
				continue;
			}

			int isDisabledValue = chkIsDisabled(stockDataMap, xstockMap);

			if (isShowDetialLog()) {
				LogUtils.genLogs31(logs, stockDataMap, bomEntry, ecoBomEntry, isDisabledValue, xstockMap);
			}

			if (isDisabledValue != 0) {
				log.info("getDisableDataStock,chkIsDisabled = true bomentryId=" + bomentryId.toString());

				continue;
			}

			// 判断是否在有效期内，是的话不处理
			Date expandBomDate = getExpandBomDate(ecoBomEntry, stockDataMap);
			// A row whose expand date still falls within the BOM entry's validity is left
			// untouched.
			if (isValidDate(expandBomDate, bomEntry)) {
				if (isShowDetialLog()) {
					LogUtils.genLogs36(logs, stockDataMap, bomEntry, ecoBomEntry, expandBomDate);
				}
				continue;
			}

			Long stockId = getLongValue(stockDataMap, "id");
			
			//单据+子项的键
			String keys=PlatformUtils.getUnionString(stockId, bomentryId);
			
			Long sameBatchId=parentSameBatchId;
			// parentSameBatchId must not be null. 0 means no batch is passed down from a parent
			// level, so a fresh batch id is generated per stock row.
			if(!parentSameBatchId.equals(0L)) {
				initStockDataSameBatchId(stockDataMap, parentSameBatchId);sameBatchId=parentSameBatchId;
				
			}else {
				sameBatchId=initStockDataSameBatchId(stockDataMap, null);//非透传情况需要重新生成批次号
			}
			//判断相同单据+子项是否需要调整分批
			Long sameBatchId2=bomentrySameBatchIdMap.get(keys);
			// The first row for a stock id plus BOM entry fixes the batch id. Later rows with the
			// same key reuse it, so one bill and child item stays in one batch.
			if(PlatformUtils.isNullLong(sameBatchId2)) {
				//相同层级之间保持一致
				bomentrySameBatchIdMap.put(keys, sameBatchId);
			}else {
				//非相同层级所以需要使用上层的批次号
				sameBatchId=sameBatchId2;
			}
			stockDataMap.put("samebatchid",sameBatchId);// 相同批号。
			
			// The same map object is stored here, so the remark and batch values put below still
			// reach the list entry.
			disableDataStockList.add(stockDataMap);// 损益数据
			
			
			String remark = ResManager.loadKDString("失效组件数据", "GetEcoEffectOrderBusiness_05",
					"mmc-pdm-formplugin");
			stockDataMap.put("remark", remark);
			stockDataMap.put("parentstockentryid", 0L);// 父分录调整处理

			stockDataMap.put("samebatchid",sameBatchId);// 相同批号。
			
			// 下阶组件处理
			if (getBooleanValue(stockDataMap, "isjumplevel")) {
				log.info("getDisableDataStock,isjumplevel = true bomentryId=" + bomentryId.toString());

				stockId = getLongValue(stockDataMap, "id");
				String orderType = getStringValue(stockDataMap, "ordertype");
				Long topStockEntryId = getLongValue(stockDataMap, "stockentry");
				Long currentStockEntryId = topStockEntryId;

				if (isShowDetialLog()) {
					LogUtils.genLogs32(logs, stockDataMap);
				}
				// 递归查找下阶
				findNextStockData(stockDataList, stockId, orderType, currentStockEntryId, disableDataStockList, 0,
						sameBatchId,topStockEntryId);
			}
		}

		// 生成损益单数据
		List<Map<String, Object>> gridList = new ArrayList<>(disableDataStockList.size());

		for (int i = 0; i < disableDataStockList.size(); i++) {
			Map<String, Object> stockDataMap = disableDataStockList.get(i);
			Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill, null, null, null,
					changeType, getBigDecimalValue(stockDataMap, "qtynumerator"),
					getBigDecimalValue(stockDataMap, "qtydenominator"),
					getBigDecimalValue(stockDataMap, "standqty"));

			// These overrides replace what reCalNewStockQty produced, since for type B it gives
			// qtynumerator minus qtynumerator/qtydenominator; for example 2 and 4 give 2 − 0.5 =
			// 1.5. A disabled row must end with zero quota and zero demand.
			gridMap.put("qtynumerator", BigDecimal.ZERO);
			gridMap.put("qtydenominator", BigDecimal.ONE);
			gridMap.put("demandqty", BigDecimal.ZERO);

			gridList.add(gridMap);
		}

		if (isShowDetialLog()) {
			LogUtils.genLogs35(logs, gridList);
		}

		// 最终子项用料
		return gridList;

	}

	private Map<String, Object> genGrideDataMap(Map<String, Object> stockDataMap, DynamicObject ecoBomEntry,
			DynamicObject ecoBomEntryAfter, DynamicObject ecoBill, DynamicObject bomEntry, DynamicObject bom,
			Map<String, Object> workStationEntryMap, String changeType, BigDecimal changeQtyFz,
			BigDecimal changeQtyFm, BigDecimal changeStandQty) {
		Map<String, Object> gridMap = new HashMap<>(128);
		gridMap.put("org", stockDataMap.get("org"));// 库存组织
		gridMap.put("ecochangebillno", ecoBill.get("billno"));// 调整单号
		gridMap.put("orderbillno", stockDataMap.get("orderno"));// 订单号
		// Entry mode C is recorded as B on the change row.
		gridMap.put("entrymode",
				"C".equals(ecoBomEntry.getString("entrymode")) ? "B" : ecoBomEntry.getString("entrymode"));// 变更分录模式
		gridMap.put("changetype", changeType);// 变更类型
		gridMap.put("changeqtynumerator", changeQtyFz);// 定额分子
		gridMap.put("changeqtydenominator", changeQtyFm);// 定额分母
		gridMap.put("changestandqty", changeStandQty);// 标准用料
		gridMap.put("material", stockDataMap.get("materialid"));// 物料
		gridMap.put("materialmasterid", stockDataMap.get("materielmasterid"));// 物料主ID
		gridMap.put("unit", stockDataMap.get("materialunitid"));// 单位
		gridMap.put("qtynumerator", stockDataMap.get("qtynumerator"));// 定额分子
		gridMap.put("qtydenominator", stockDataMap.get("qtydenominator"));// 定额分母
		gridMap.put("productmaterialmft", stockDataMap.get("productid"));// 产品
		gridMap.put("productunit", stockDataMap.get("unitid"));// 产品单位
		gridMap.put("orderqty", stockDataMap.get("qty"));// 订单数量

		gridMap.put("fixscrap", stockDataMap.get("fixscrap"));// 固定损耗
		gridMap.put("scraprate", stockDataMap.get("scraprate"));// 损耗率
		gridMap.put("demandqty", stockDataMap.get("demandqty"));// 需求数量
		// For type C, the issued and unissued quantities of the original entry are not carried
		// over.
		gridMap.put("unissueqty", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("unissueqty"));// 欠料数量
		gridMap.put("actissueqty", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("actissueqty"));// 已领数量

		gridMap.put("childbomid", bomEntry == null ? stockDataMap.get("childbomid") : bomEntry.get("bomid"));// 子项参考bom

		gridMap.put("demanddate", stockDataMap.get("demanddate"));// 需求日期
		gridMap.put("acttime", ecoBomEntryAfter == null ? ecoBomEntry.get("acttime") : ecoBomEntryAfter.get("acttime"));// 生效时间

		gridMap.put("workcenter", stockDataMap.get("oprworkcenter"));// 工作中心
		gridMap.put("bomworkcenter", getBomWorkCenterId(bomEntry, workStationEntryMap, stockDataMap));// 替代后工作中心

		gridMap.put("workstation", stockDataMap.get("workstation"));// 工作台
		gridMap.put("bomworkstation", getBomWorkStationId(bomEntry, workStationEntryMap, stockDataMap));// 替代后工作台

		gridMap.put("parentmaterial", getParenaMaterialMftId(stockDataMap, bom));// 父物料

		gridMap.put("isjumplevel", bomEntry == null ? stockDataMap.get("isjumplevel") : bomEntry.get("entryisjumplevel"));// 下阶组件
		gridMap.put("stockno", stockDataMap.get("billno"));// 库存单
		gridMap.put("configuredcode", (stockDataMap.get("entryconfiguredcode")));// 配置项

		gridMap.put("mftbom", bom == null ? stockDataMap.get("childbomid") : bom.getLong("id"));// 工程固定BOM
		gridMap.put("productbom", (stockDataMap.get("bomid")));// 产品固定BOM

		gridMap.put("productconfiguredcode", (stockDataMap.get("configuredcode")));// 配置项
		gridMap.put("productworkcenter", (stockDataMap.get("workcenter")));// 产品工作中心

		gridMap.put("transactiontype", (stockDataMap.get("transactiontypeid")));// 装配业务类型
		gridMap.put("ordertype", (stockDataMap.get("ordertype")));// 单据类型

		gridMap.put("stockseq", (stockDataMap.get("seq")));// 序号
		gridMap.put("entryqtytype", bomEntry == null ? stockDataMap.get("qtytype") : bomEntry.get("entryqtytype"));// 用量类型

		gridMap.put("entryqtynumerator", ecoBomEntry.get("entryqtynumerator"));// 定额分子
		gridMap.put("entryqtynumerator2",
				ecoBomEntryAfter == null ? ecoBomEntry.get("entryqtynumerator")
						: ecoBomEntryAfter.get("entryqtynumerator"));// 替代后定额分子

		gridMap.put("entryqtydenominator", ecoBomEntry.get("entryqtydenominator"));// 定额分母
		gridMap.put("entryqtydenominator2",
				ecoBomEntryAfter == null ? ecoBomEntry.get("entryqtydenominator")
						: ecoBomEntryAfter.get("entryqtydenominator"));// 替代后定额分母

		gridMap.put("stockid", stockDataMap.get("id"));// 库存单ID
		gridMap.put("stockentryid", stockDataMap.get("stockentry"));// 库存单分录ID

		gridMap.put("orderid", stockDataMap.get("orderid"));// 订单ID
		gridMap.put("orderentryid", stockDataMap.get("orderentryid"));// 订单分录ID

		gridMap.put("bomentryid", bomEntry == null ? stockDataMap.get("bomentryid") : bomEntry.getLong("id"));// BOM分录ID

		gridMap.put("oldbomentryid", stockDataMap.get("bomentryid"));// 原始BOM分录ID

		gridMap.put("ecoid", ecoBill.getLong("id"));// 变更单ID
		gridMap.put("ecopentyrid", getEcoPEntryId(ecoBill, ecoBomEntry.getLong("ecobomid")));// 变更单子项分录ID

		gridMap.put("ecobomentryid", ecoBomEntry.get("id"));// ECOBOM分录ID
		gridMap.put("afterecobomentryid", ecoBomEntryAfter == null ? 0L : ecoBomEntryAfter.get("id"));// 替代后ECOBOM分录ID

		gridMap.put("xstockbillno", getXStockBillNo(stockDataMap));///// 被挖分配数据

		gridMap.put("samebatchid", stockDataMap.get("samebatchid"));// 相同批号。

		gridMap.put("remark", getStringValue(stockDataMap, "remark"));// 备注

		gridMap.put("parentstockentryid", getLongValue(stockDataMap, "parentstockentryid"));// 父分录ID
		gridMap.put("pstockentryid", getLongValue(stockDataMap, "pstockentryid"));// 上阶分录ID（用于关联关系）

		// getRemarkFromGridMap reads the map built so far, so the plain remark must be put first.
		gridMap.put("remark", getRemarkFromGridMap(gridMap));// 处理各种备注对象

		gridMap.put("changematerial", getChangeMaterial(ecoBomEntry, ecoBomEntryAfter));// 变更组件

		// For type C, the original entry's material and quota are recorded as zero.
		gridMap.put("stockmaterial", "C".equals(changeType) ? 0L : stockDataMap.get("materialid"));// 原始分录物料
		gridMap.put("stockmaterialunit", "C".equals(changeType) ? 0L : stockDataMap.get("materialunitid"));// 原始分录物料单位
		gridMap.put("stockqtynumerator", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("qtynumerator"));// 原始分录物料定额分子
		gridMap.put("stockqtydenominator", "C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("qtydenominator"));// 原始分录物料定额分母
		gridMap.put("entrygroupno", ecoBomEntry.get("entrygroupno"));// 变更分录组号
		gridMap.put("entryrefno", ecoBomEntry.get("entryrefno"));// 分录参照号

		gridMap.put("bomchildversion", bomEntry == null ? getLongValue(stockDataMap, "bomchildversion")
				: getDynamicObjectId(bomEntry, "entryversion"));// 替代后版本
		gridMap.put("auxproperties", bomEntry == null ? getLongValue(stockDataMap, "auxproperties")
				: getDynamicObjectId(bomEntry, "auxpropertyid"));// 替代后辅助属性

		gridMap.put("afterreplaceplan", bomEntry == null ? getLongValue(stockDataMap, "replaceplan")
				: getDynamicObjectId(bomEntry, "entryreplaceplan"));// 替代后替代组

		gridMap.put("afterreppriority", bomEntry == null ? getIntValue(stockDataMap, "priority") : bomEntry.getInt("reppriority"));// 替代后优先级
		
		gridMap.put("afterisreplaceplanmm", bomEntry == null ? getBooleanValue(stockDataMap, "ismainreplace") : bomEntry.getBoolean("entryisreplaceplanmm"));// 替代主选
		gridMap.put("entrytype", ecoBomEntry.getString("entrytype"));// 变更分录类型

		// 定额分子重新计算下
		reCalNewStockQty(gridMap);

		gridMap.put("changeentrynumber", getChangeEntry(ecoBomEntry, ecoBomEntryAfter, "number"));
		gridMap.put("changeentryname", getChangeEntry(ecoBomEntry, ecoBomEntryAfter, "name"));

		gridMap.put("featuretype",
				bomEntry == null ? getDynamicObjectId(ecoBomEntry, "featuretype") : getDynamicObjectId(bomEntry, "featuretype"));// 替代后特征类别值

		return gridMap;
	}

	private void reCalNewStockQty(Map<String, Object> gridMap) {
		BigDecimal stockEntryfz = PlatformUtils.getBigDecimalValue(gridMap, "qtynumerator");
		BigDecimal stockEntryfm = PlatformUtils.getBigDecimalValue(gridMap, "qtydenominator");
		BigDecimal changefz = PlatformUtils.getBigDecimalValue(gridMap, "changeqtynumerator");
		BigDecimal changefm = PlatformUtils.getBigDecimalValue(gridMap, "changeqtydenominator");
		BigDecimal orderQty = PlatformUtils.getBigDecimalValue(gridMap, "orderqty");

		// A zero or negative change denominator is treated as 1, so the division below cannot fail
		// on it.
		if (changefm.compareTo(BigDecimal.ZERO) <= 0) {
			changefm = BigDecimal.ONE;
		}

		BigDecimal newfz = BigDecimal.ZERO;
		BigDecimal newfm = BigDecimal.ONE;

		String changeType = PlatformUtils.getStringValue(gridMap, "changetype");
		if ("C".equals(changeType)) {
			newfz = changefz;
			newfm = changefm;
		} else if ("D".equals(changeType)) {
			// 新增为原始定额
			newfz = stockEntryfz;
			newfm = stockEntryfm;
		} else {
			if ("B".equals(changeType)) {// 减量
				changefz = BigDecimal.ZERO.subtract(changefz);
			}

			// For types other than C and D, the change quota is added as a fraction to the
			// original numerator while the original denominator is kept. For example, with type A,
			// 2 + 1/2 = 2.5 over the same denominator.
			newfz = stockEntryfz.add(changefz.divide(changefm, new MathContext(12)));
			newfm = stockEntryfm;
		}

		// Decreases larger than the original quota are clamped, so the numerator never goes below
		// zero.
		if (newfz.compareTo(BigDecimal.ZERO) < 0) {// 不允许小于0
			newfz = BigDecimal.ZERO;
		}

		gridMap.put("qtynumerator", newfz);
		gridMap.put("qtydenominator", newfm);
		// Demand is recomputed from the final quota, so for example order qty 10 and quota 2.5/5
		// give 5.
		gridMap.put("demandqty", orderQty.multiply(newfz).divide(newfm, new MathContext(12)));// 需求数量

	}

	private Object getChangeMaterial(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {
		return ecoBomEntryAfter == null ? getDynamicObjectId(ecoBomEntry, "entrymaterial")
				: getDynamicObjectId(ecoBomEntryAfter, "entrymaterial");
	}

	private Object getChangeEntry(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter, String fieldNumber) {

		DynamicObject material = ecoBomEntryAfter == null ? ecoBomEntry.getDynamicObject("entrymaterial")
				: ecoBomEntryAfter.getDynamicObject("entrymaterial");
		DynamicObject featureType = ecoBomEntryAfter == null ? ecoBomEntry.getDynamicObject("featuretype")
				: ecoBomEntryAfter.getDynamicObject("featuretype");

		// 分录类型为B时取特征类别，否则取物料
		return "B".equals(ecoBomEntry.getString("entrytype")) ? featureType.getString(fieldNumber)
				: material.getString(fieldNumber);
	}

}
