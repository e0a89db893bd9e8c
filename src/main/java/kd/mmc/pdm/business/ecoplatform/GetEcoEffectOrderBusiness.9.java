package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
	/**
	 * Detail log text accumulates here per instance, and only when detail logging is on.
	 */
	public StringBuilder logs = new StringBuilder();

	/**
	 * 根据ECO分录id，按子项BOM分组后依次自动生成变更
	 * 
	 * @param pentryIdSet ECO分录id
	 */
	public Map<String, Object> createStockChangeByPentryId(Set<Long> pentryIdSet) {

		// An empty input returns at once, so no SQL with an empty IN list is built.
		if (pentryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(",h.fauditdate as fauditdate ");
		sb.append(",d2.facttime as facttime ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d.fentryid", pentryIdSet.toArray());
		// Only ECO entries whose version control is 'A' take part.
		sb.append(" and d.fentryversioncontrol = 'A'  ");

		Map<String, Map<String, Set<Long>>> splitMap = new HashMap<>(16);
		List<String> sortKetList = new ArrayList<>(16);

		// Rows are sorted by act time, then audit date. Because sortKetList keeps first-seen
		// order, each child BOM group is processed in the order of its earliest row, not in hash
		// order.
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("createStockChangeByPentryId"), scmDBRoute, sb)
				.orderBy(new String[] { "facttime", "fauditdate" })) {
			for (Row row : ds) {

				Long ecobillid = row.getLong("fid");
				Long childBomId = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				// The group key is only the child BOM id. Entries from different ECO bills that
				// touch the same child BOM therefore go into one autoCreateStockChange call, and
				// childBomIdSet holds a single id.
				String keyString = String.valueOf(childBomId);

				Map<String, Set<Long>> aMap = splitMap.get(keyString);
				if (aMap == null) {
					aMap = new HashMap<>(16);
				}
				Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16)
						: (HashSet<Long>) aMap.get("childBomIdSet");
				Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16)
						: (HashSet<Long>) aMap.get("ecoBillIdSet");
				Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16)
						: (HashSet<Long>) aMap.get("ecoBomEntryIdSet");

				childBomIdSet.add(childBomId);
				ecoBillIdSet.add(ecobillid);
				ecoBomEntryIdSet.add(fecobomentryid);

				aMap.put("childBomIdSet", childBomIdSet);
				aMap.put("ecoBillIdSet", ecoBillIdSet);
				aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
				splitMap.put(keyString, aMap);

				// List.contains is linear, so building this order costs quadratic time in the
				// number of distinct groups.
				if (!sortKetList.contains(keyString)) {
					sortKetList.add(keyString);
				}
			}
		}

		Map<String, Object> allResultMap = new HashMap<>(16);

		for (int i = 0; i < sortKetList.size(); i++) {
			String keyString = sortKetList.get(i);

			Map<String, Set<Long>> aMap = splitMap.get(keyString);
			Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("childBomIdSet");
			Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBillIdSet");
			Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBomEntryIdSet");

			Map<String, Object> aResultMap = autoCreateStockChange(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet);

			mergeMap(allResultMap, aResultMap);

		}
		return allResultMap;
	}

	/**
	 * 根据ECO子项分录id生成变更
	 * 
	 * @param ecoBomEntryIdSet
	 * @param isAll            是否全量
	 */
	public Map<String, Object> createStockChangeByKey(Set<Long> ecoBomEntryIdSet, boolean isAll) {

		if (ecoBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		return updateByAllData(ecoBomEntryIdSet, isAll);
	}

	/**
	 * 聚合参数后统一处理
	 */
	public Map<String, Object> createStockChangeLoop(List<Long> ecoBomEntryIdList) {

		if (ecoBomEntryIdList.isEmpty()) {
			return new HashMap<>(16);
		}

		int size = ecoBomEntryIdList.size();
		Map<String, Object> allResultMap = new HashMap<>(16);
		// The reference map is loaded once for all entries and reused for grouping and for
		// building each group's id sets.
		Map<String, Map<Long, Long>> refMap = getEcoBomEntryRefMap(new HashSet<>(ecoBomEntryIdList));
		Map<String, List<Long>> groupMap = new HashMap<>(16);
		List<String> sortList = new ArrayList<>(16);

		for (int i = 0; i < size; i++) {
			Long ecoBomEntryId = ecoBomEntryIdList.get(i);
			String oneKeys = getSameKeys(ecoBomEntryId, refMap);
			List<Long> gList = groupMap.get(oneKeys);
			if (gList == null) {
				gList = new ArrayList<>(16);
			}
			gList.add(ecoBomEntryId);
			groupMap.put(oneKeys, gList);

			// Groups are processed in the order their first entry appears in the input list.
			if (!sortList.contains(oneKeys)) {
				sortList.add(oneKeys);
			}
		}

		for (String oneKeys : sortList) {
			List<Long> subList = groupMap.get(oneKeys);
			Map<String, Set<Long>> aMap = getMapset(subList, 0L, refMap);
			Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("childBomIdSet");
			Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBillIdSet");
			Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16)
					: (HashSet<Long>) aMap.get("ecoBomEntryIdSet");

			Map<String, Object> aResultMap = autoCreateStockChange(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet);
			mergeMap(allResultMap, aResultMap);
		}

		return allResultMap;
	}

	/**
	 * 根据业务模型的过滤规则获取查询条件
	 * 
	 * @param entityName mft、pom
	 */
	private QFilter getMftStockQueryFromModel(String entityName) {

		QFilter qfilter = new QFilter("objectentity", "=", entityName);
		qfilter.and(new QFilter("enable", "=", "1"));
		qfilter.and(new QFilter("status", "=", "C"));
		// 加载启用的过滤规则
		Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(
				"pdm_ecorequirefilter", "filterrule,filterrulevalue,filterrulevalue_tag",
				new QFilter[] { qfilter });

		if (dataMap == null || dataMap.isEmpty()) {
			// A fixed id filter is returned rather than null, so callers always get a usable
			// QFilter.
			return new QFilter("id", "=", 0L);
		}
		// Only the first enabled rule with a non-empty filterrulevalue_tag is used, and any others
		// are ignored. If every tag is empty, the same fixed id filter as the no-rule case is
		// returned.
		for (Map.Entry<Object, DynamicObject> entrys : dataMap.entrySet()) {
			DynamicObject datamodel = entrys.getValue();

			String filterrulevalue = datamodel.getString("filterrulevalue_tag");
			if (null == filterrulevalue || "".equals(filterrulevalue)) {
				continue;
			}
			QFilter mftStock = PlatformUtils.getQFilter(filterrulevalue, entityName);
			return mftStock;
		}
		return new QFilter("id", "=", 0L);
	}

	/**
	 * 获取子项是否为物料特性
	 */
	private boolean isCharaRuleno(Map<Long, Boolean> cacheMap, Long bomentryId) {
		// Presence of the key is the flag; the cache is only ever filled with TRUE.
		return cacheMap.containsKey(bomentryId) ? true : false;
	}

	/**
	 * 初始化子项是否为物料特性
	 */
	private void initCharaRuleno(Set<Long> bomentryIdSet, Set<Long> bomIdSet, Map<Long, Boolean> cacheMap) {

		// The first query marks every entry of the given BOMs that has a positive characteristic
		// rule id. The second marks the given entry ids directly. Both only add to the same cache,
		// and an empty set skips its query.
		if (!bomIdSet.isEmpty()) {
			long startTime = System.currentTimeMillis();
			SqlBuilder sb = new SqlBuilder();
			sb.append(" select d.fentryid as fbomentryid ");
			sb.append(" from t_pdm_mftbomentry d ");
			sb.append(" where ");
			sb.appendIn("d.fid", bomIdSet.toArray());
			sb.append(" and exists(Select 1 from t_pdm_superbomchrulentry a where a.fentryid = d.fentryid and a.fchararuleid > 0) ");

			try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb)) {
				for (Row row : ds) {
					Long entryId = row.getLong("fbomentryid");
					cacheMap.put(entryId, Boolean.TRUE);
				}
			}
			long enddate = System.currentTimeMillis() - startTime;
			log.info("initCharaRuleno1,cost:" + enddate + "ms,bomIdSet.size=" + bomIdSet.size());
		}

		if (!bomentryIdSet.isEmpty()) {
			long startTime = System.currentTimeMillis();
			SqlBuilder sb = new SqlBuilder();
			sb.append(" select fentryid as fbomentryid ");
			sb.append(" from t_pdm_superbomchrulentry ");
			sb.append(" where ");
			sb.appendIn(" fentryid", bomentryIdSet.toArray());
			sb.append(" and fchararuleid > 0 ");

			try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb)) {
				for (Row row : ds) {
					Long entryId = row.getLong("fbomentryid");
					cacheMap.put(entryId, Boolean.TRUE);
				}
			}
			long enddate = System.currentTimeMillis() - startTime;
			log.info("initCharaRuleno2,cost:" + enddate + "ms,bomentryIdSet.size=" + bomentryIdSet.size());
		}

	}

	/**
	 * 完善子项信息
	 * 
	 * @param bomentry 子项信息
	 */
	private List<DynamicObject> initMftBomEntryFeatureData(DynamicObject bomentry,
			Map<String, Object> refStockDataMap, Map<String, String> bomResultCacheMap, Date expandBomDate,
			DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore) {

		List<DynamicObject> bomentryList = new ArrayList<>(16);
		// 正常子项，特性子项
		if (!"B".equals(bomentry.getString("entrytype"))) {
			boolean existCharaRulenoA = isCharaRuleno(charaRuleMap, bomentry.getLong("id"));
			boolean existCharaRulenoB = false;
			if (bomentryBefore != null) {
				existCharaRulenoB = isCharaRuleno(charaRuleMap, bomentryBefore.getLong("id"));
			}
			if (!existCharaRulenoA && !existCharaRulenoB) {
				bomentryList.add(bomentry);
				return bomentryList;
			}
		}

		// The id is captured before any material reset, and expanded rows are matched against it.
		Long initBomEntryId = bomentry.getLong("id");
		List<BomBaseData> bbdList = null;
		Long transactionType = getLongValue(refStockDataMap, "transactiontypeid");
		Long configeCodeId = getLongValue(refStockDataMap, "configuredcode");
		Long productMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		Long routingId = getLongValue(refStockDataMap, "routingid");
		String orderNo = getStringValue(refStockDataMap, "orderno");

		// When the order cannot use configured-BOM expansion, only an error is logged. The list
		// stays empty, so the caller receives no entries for this line and the check below does
		// not throw.
		if (isConfigBomInterface(transactionType, productMaterialMasterId, configeCodeId)) {
			log.info("getAddDataStock,initMftBomEntryFeatureData,isConfigBomInterface");
			Long productOrgId = getLongValue(refStockDataMap, "org");
			JSONObject configCodeJs = new JSONObject();
			// Maps the configured code id to the routing id, both as strings, as the input for the
			// configured-BOM expansion.
			configCodeJs.put(String.valueOf(configeCodeId), String.valueOf(routingId));
			BigDecimal qty = getBigDecimalValue(refStockDataMap, "qty");

			bbdList = expandConfigBom(configCodeJs, productMaterialMasterId, expandBomDate, qty, bomResultCacheMap,
					productMaterialMasterId, productOrgId, false);

			if (!PlatformUtils.isNullList(bbdList)) {
				int size = bbdList.size();
				// 多个物料或一个物料
				for (int i = 0; i < size; i++) {
					BomBaseData bbd = bbdList.get(i);
					Long bomEntryId = bbd.getBomEntryId();
					// Only expanded rows belonging to this same BOM entry are kept. The first
					// match rewrites the original object, and each further match adds a copy, so
					// one option entry can become several entries, each with its own material.
					if (bomEntryId.equals(initBomEntryId)) {
						Long materialMasterId = bbd.getMaterilID();
						DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialMasterId);
						if (bomentryList.size() == 0) {
							reSetBomEntryMaterial(bomentry, mft);
							bomentryList.add(bomentry);
							log.info("getAddDataStock,initMftBomEntryFeatureData,pp one material:materialMasterId="
									+ materialMasterId + ",mft=" + (mft == null ? "" : mft.toString()));
						} else {
							DynamicObject splitBomentry = PlatformUtils.copyDynamicObject(bomentry);
							reSetBomEntryMaterial(splitBomentry, mft);
							bomentryList.add(splitBomentry);
							log.info("getAddDataStock,initMftBomEntryFeatureData,pp mul material:materialMasterId="
									+ materialMasterId + ",mft=" + (mft == null ? "" : mft.toString()));
						}
					}
				}
			}
		} else {
			if (isShowDetialLog()) {
				LogUtils.genLogs9(logs, refStockDataMap);
			}
			log.error("getAddDataStock,initMftBomEntryFeatureData,orderNo = " + orderNo
					+ ",is not ConfigBomInterface,data error ");
		}

		if (!bomentryList.isEmpty()) {
			for (int i = 0; i < bomentryList.size(); i++) {
				DynamicObject cb = bomentryList.get(i);

				// Every entry returned must carry both the production material and its master.
				// Otherwise the whole operation stops with a business exception naming the BOM,
				// the entry sequence and the order.
				if (cb.get("entrymaterial") == null || cb.get("entrymaterialid") == null) {
					log.info("getAddDataStock,initMftBomEntryFeatureData,material is null,not find");
					log.info("getAddDataStock,initMftBomEntryFeatureData,materialmft=" + cb.get("entrymaterial"));
					log.info("getAddDataStock,initMftBomEntryFeatureData,materialid=" + cb.get("entrymaterialid"));
					throw new KDBizException(new ErrorCode("initMftBomEntryFeatureData",
							String.format(
									ResManager.loadKDString("BOM[%1$s]下的组件分录序号[%2$s]为选项件，在工单[%3$s]下无法匹配到准确的物料信息及物料生产信息.",
											"GetEcoEffectOrderBusiness_17", "mmc-pdm-business", new Object[0]),
									childBom.getString("number"), cb.get("entryseq"), orderNo)),
							new Object[0]);
				}
			}

		}

		if (isShowDetialLog()) {
			LogUtils.genLogs10(logs, bomentryList, bomentry);
		}
		return bomentryList;
	}

	private void reSetBomEntryMaterial(DynamicObject bomentry, DynamicObject mft) {
		bomentry.set("entrymaterial", mft);
		bomentry.set("entrymaterialid", mft.getDynamicObject("masterid"));
		bomentry.set("entrymaterialattr", mft.getString("materialattr"));
		bomentry.set("entryunit", mft.getDynamicObject("mftunit"));
	}

	/**
	 * 按单据和子项BOM分组，取每组最大的分录id
	 */
	private List<Long> transIdQFilter(QFilter oldQFilter, String entityName) {

		long startTime = System.currentTimeMillis();

		String selectProperties = "id,stockentry.id entryid,stockentry.childbomid childbomid";
		// Only the highest entry id per (bill, child BOM) pair survives. For example, a bill with
		// entries 11, 12 and 15 on one child BOM yields 15 alone.
		String[] groups = new String[] { "id", "childbomid" };
		List<Long> entryIdList = new ArrayList<>(64);

		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(getAlgoxKeyString("transIdQFilter"), entityName, selectProperties,
						new QFilter[] { oldQFilter }, "")
				.groupBy(groups).max("entryid").finish()) {
			while (dataSet.hasNext()) {
				Row arow = dataSet.next();
				entryIdList.add(arow.getLong("entryid"));
			}
		}

		long enddate = System.currentTimeMillis() - startTime;
		log.info("getPomMftStockDataSet,cost:" + enddate + "ms,entryIdList.size=" + entryIdList.size());

		return entryIdList;
	}

	/**
	 * 获取未成功的数据id
	 */
	public List<Object> getUnSuccessfulIdList(List<Object> xStockIdList, List<Object> successfulIdList) {

		// With no successes, the input list itself is returned, not a new list.
		if (PlatformUtils.isNullList(successfulIdList)) {
			return xStockIdList;
		}

		List<Object> unSuccessfulList = new ArrayList<>(16);
		for (Object id : xStockIdList) {
			if (!successfulIdList.contains(id)) {
				unSuccessfulList.add(id);
			}
		}
		return unSuccessfulList;
	}

	/**
	 * 操作选项
	 */
	@Override
	public OperateOption getOperateOption() {
		OperateOption operateOption = OperateOption.create();
		// 忽略提示：服务端新增忽略警告参数ignorewarn
		operateOption.setVariableValue("ignorewarn", String.valueOf(true));
		// 忽略交互
		operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		// 严格引用校验：设置是否严格引用校验 strictvalidation 为 true
		operateOption.setVariableValue("strictvalidation", String.valueOf(true));
		// 显示日志
		operateOption.setVariableValue("needlog", String.valueOf(true));
		return operateOption;
	}

	/**
	 * 配置为自动提交时，提交并审核生成的变更单
	 */
	public Map<String, Object> submitAndAuditXStock(Map<String, Object> resultMap) {

		// When auto-submit is off, the save result is returned untouched and no submit or audit
		// runs.
		if (!isAutoSubmit()) {
			return resultMap;
		}

		List<Object> savePomSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> saveOmSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");

		// The pom change bills are submitted and audited before the om ones. Each result is folded
		// into resultMap in that order.
		Map<String, Object> pomMap = this.submitAndAuditXStock(savePomSuccessPkIds, "pom_xmftstock");
		setReturnMap(resultMap, pomMap);

		Map<String, Object> omMap = this.submitAndAuditXStock(saveOmSuccessPkIds, "om_xmftstock");
		setReturnMap(resultMap, omMap);

		return resultMap;
	}

	/***
	 * 记录返回信息
	 */
	public void setReturnMap(Map<String, Object> resultMap, Map<String, Object> xMap) {

		if (xMap == null || xMap.isEmpty()) {
			return;
		}
		// Messages from each call are appended to errormsg, separated by a space.
		String errormsg = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();

		String msg = xMap.get("msg") == null ? "" : xMap.get("msg").toString();
		if (!StringUtils.isEmpty(msg)) {
			resultMap.put("errormsg", errormsg + " " + msg);
		}

		List<Object> unSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "unsuccesspkids");

		List<Object> auditSuccessPkIds = PlatformUtils.getPkIdsFromMap(xMap, "successpkids");
		List<Object> auditUnSuccessPkIds = PlatformUtils.getPkIdsFromMap(xMap, "unsuccesspkids");

		// successpkids is replaced by this call's list, while unsuccesspkids accumulates across
		// calls. After both pom and om calls, successpkids reflects the last call whose map was
		// not empty.
		resultMap.put("successpkids", auditSuccessPkIds);

		if (!PlatformUtils.isNullList(auditUnSuccessPkIds)) {
			if (!PlatformUtils.isNullList(unSuccessPkIds)) {
				unSuccessPkIds.addAll(auditUnSuccessPkIds);
				resultMap.put("unsuccesspkids", unSuccessPkIds);
			} else {
				resultMap.put("unsuccesspkids", auditUnSuccessPkIds);
			}
		}

	}

}
