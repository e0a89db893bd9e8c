package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 根据工程变更BOM获取受影响的单据信息
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	/**
	 * 根据父物料组装关系id获取当前层包含的物料清单
	 *
	 * @param stockId
	 * @param orderType 生产订单A，否则委外订单
	 * @param pStockEntryId
	 * @return
	 */
	private List<Map<String, Object>> getMftStockDataByParent(Long stockId, String orderType,
			Long parentMaterialMftId, Long pStockEntryId) {
		// The stock id is always filtered; parent material and parent stock entry conditions are
		// added only when PlatformUtils.isNullLong rejects neither id.
		QFilter qFilter = new QFilter("id", "=", stockId);
		if (!PlatformUtils.isNullLong(parentMaterialMftId)) {
			qFilter.and(new QFilter("stockentry.parentmaterial", "=", parentMaterialMftId));
		}
		if (!PlatformUtils.isNullLong(pStockEntryId)) {
			qFilter.and(new QFilter("stockentry.pstockentryid", "=", pStockEntryId));
		}
		return getMftStockData(qFilter, orderType);
	}

	/**
	 * 根据条件和单据类型获取物料清单
	 *
	 * @param qFilter
	 * @param orderType
	 * @return
	 */
	private List<Map<String, Object>> getMftStockData(QFilter qFilter, String orderType) {
		// "A" reads production order stock; any other value, null included, reads outsourcing
		// stock.
		DataSet ds = null;
		if ("A".equals(orderType)) {
			ds = getPomMftStockDataSet(qFilter);
		} else {
			ds = getOmMftStockDataSet(qFilter);
		}
		List<Map<String, Object>> stockDataList = MMCUtils.parseToList(ds);
		ds.close();
		return stockDataList;
	}

	/**
	 * Each item is "path alias" separated by two spaces; the aliases become the keys of the row
	 * maps read later through getLongValue and similar helpers.
	 */
	public static String getStockSelectProperties(String entityNumber) {
		StringBuilder sb = new StringBuilder();
		sb.append("id").append("  ").append("id");
		sb.append(",org").append("  ").append("org");
		sb.append(",billno").append("  ").append("billno");
		sb.append(",productid").append("  ").append("productid");
		sb.append(",productmasterid").append("  ").append("productmasterid");
		sb.append(",configuredcode").append("  ").append("configuredcode");
		sb.append(",unitid").append("  ").append("unitid");
		sb.append(",qty").append("  ").append("qty");
		sb.append(",transactiontypeid").append("  ").append("transactiontypeid");
		sb.append(",bomid").append("  ").append("bomid");
		// Aliases that differ from the field name, here and for bomreversion and
		// childauxpropertyid, must match the keys callers read.
		sb.append(",processroute").append("  ").append("routingid");
		sb.append(",orderno").append("  ").append("orderno");
		sb.append(",orderid").append("  ").append("orderid");
		sb.append(",orderentryid").append("  ").append("orderentryid");
		sb.append(",orderentryid.planstatus").append("  ").append("planstatus");
		sb.append(",orderentryid.pickstatus").append("  ").append("pickstatus");
		sb.append(",orderentryid.bizstatus").append("  ").append("bizstatus");
		sb.append(",orderentryid.workcenter").append("  ").append("workcenter");
		sb.append(",orderentryid.expendbomtime").append("  ").append("expendbomtime");

		sb.append(",stockentry").append("  ").append("stockentry");
		sb.append(",stockentry.entryconfiguredcode").append("  ").append("entryconfiguredcode");
		sb.append(",stockentry.materialid").append("  ").append("materialid");
		sb.append(",stockentry.materielmasterid").append("  ").append("materielmasterid");
		sb.append(",stockentry.qtynumerator").append("  ").append("qtynumerator");
		sb.append(",stockentry.qtydenominator").append("  ").append("qtydenominator");
		sb.append(",stockentry.materialunitid").append("  ").append("materialunitid");
		sb.append(",stockentry.qtytype").append("  ").append("qtytype");
		sb.append(",stockentry.standqty").append("  ").append("standqty");
		sb.append(",stockentry.demandqty").append("  ").append("demandqty");
		sb.append(",stockentry.actissueqty").append("  ").append("actissueqty");
		sb.append(",stockentry.unissueqty").append("  ").append("unissueqty");
		sb.append(",stockentry.childbomid").append("  ").append("childbomid");
		sb.append(",stockentry.demanddate").append("  ").append("demanddate");
		sb.append(",stockentry.parentmaterial").append("  ").append("parentmaterial");
		sb.append(",stockentry.bomentryid").append("  ").append("bomentryid");
		sb.append(",stockentry.isjumplevel").append("  ").append("isjumplevel");

		sb.append(",stockentry.oprworkcenter").append("  ").append("oprworkcenter");
		sb.append(",stockentry.workstation").append("  ").append("workstation");
		sb.append(",stockentry.seq").append("  ").append("seq");
		sb.append(",stockentry.bomreversion").append("  ").append("bomchildversion");
		sb.append(",stockentry.childauxpropertyid").append("  ").append("auxproperties");
		sb.append(",stockentry.fixscrap").append("  ").append("fixscrap");
		sb.append(",stockentry.scraprate").append("  ").append("scraprate");
		sb.append(",stockentry.pstockentryid").append("  ").append("pstockentryid");
		sb.append(",stockentry.replaceplan").append("  ").append("replaceplan");
		sb.append(",stockentry.priority").append("  ").append("priority");
		sb.append(",stockentry.ismainreplace").append("  ").append("ismainreplace");
		return sb.toString();
	}

	@Override
	public String getAlgoxKeyString(String paramString) {
		// Prefixing the class name keeps query keys from this class apart from those built
		// elsewhere with the same suffix.
		return GetEcoEffectOrderBusiness.class.getName() + "_" + paramString;
	}

	/**
	 * 工程变更单表头字段
	 * 
	 * @return
	 */
	private String getECOBillSelectFields() {
		// Header fields plus pentry.ecobomid and pentry.id, the two pentry values read by
		// getEcoChangeBillData and getEcoPEntryId.
		StringBuilder sb = new StringBuilder();
		sb.append("id  ");
		sb.append(",org  ");
		sb.append(",billno  ");
		sb.append(",pentry.ecobomid  ");
		sb.append(",pentry.id ");
		return sb.toString();
	}

	/**
	 * 根据ecoBillIdSet获取工程变更单数据
	 * 
	 * @param ecoBillIdSet
	 * @return
	 */
	private Map<Long, DynamicObject> getEcoChangeBillData(Set<Long> ecoBillIdSet) {
		long startTime = System.currentTimeMillis();
		// The map is keyed by each pentry's ecobomid, not by bill id, so one bill appears once per
		// ECO BOM it carries; if two bills list the same ecobomid, the bill loaded later replaces
		// the earlier one.
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(ecoBillIdSet.size());
		QFilter filter = new QFilter("id", "in", ecoBillIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_bom_eco", getECOBillSelectFields(), qFilters);
		for (DynamicObject dy : coll) {
			DynamicObjectCollection pcoll = dy.getDynamicObjectCollection("pentry");
			for (int i = 0; i < pcoll.size(); i++) {
				dataMap.put(getEcoBomId((DynamicObject) pcoll.get(i)), dy);
			}
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getEcoChangeBillData,cost:" + enddate + "ms,ecoBillIdSet.size=" + ecoBillIdSet.size());
		return dataMap;
	}

	private Long getEcoBomId(DynamicObject pentry) {
		return pentry.getLong("ecobomid");
	}

	/**
	 * Returns the id of the first pentry whose ecobomid matches, or 0L when the bill has no such
	 * pentry.
	 */
	private Long getEcoPEntryId(DynamicObject changeBill, Long ecoBomId) {
		DynamicObjectCollection pcoll = changeBill.getDynamicObjectCollection("pentry");
		for (int i = 0; i < pcoll.size(); i++) {
			DynamicObject entry = (DynamicObject) pcoll.get(i);
			if (ecoBomId.equals(getEcoBomId(entry))) {
				return entry.getLong("id");
			}
		}
		return 0L;
	}

	/**
	 * Field list for pdm_ecobom_entryf7; bomentry and entrymaterial must stay in it because
	 * getEcoBomEntryData reads them for the output sets.
	 */
	private String getEcoBomEntryDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",entrymode ");
		sb.append(",entrytype ");
		sb.append(",entrymaterial ");
		sb.append(",featuretype ");
		sb.append(",entryunit ");

		sb.append(",tranqty ");
		sb.append(",transtartdate ");
		sb.append(",acttime ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");

		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entryconfiguredcode ");

		sb.append(",entryqtytype ");
		sb.append(",entryauxproperty ");
		sb.append(",bomentry ");
		sb.append(",entrybomentryid ");

		sb.append(",ecobomid ");
		sb.append(",entryisjumplevel ");
		sb.append(",entrygroupno ");
		sb.append(",entryrefno ");
		sb.append(",continuouspoint ");

		sb.append(",iscanestimate ");
		sb.append(",entryisreplace ");
		sb.append(",entryreplaceplan ");
		sb.append(",entryisreplaceplanmm ");
		sb.append(",reppriority ");

		sb.append(",entryseq ");
		return sb.toString();
	}

	/**
	 * 根据物料清单行ID获取明细行数据
	 * 
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	private Map<Long, DynamicObject> getEcoBomEntryData(Set<Long> ecoBomEntryIdSet, final Set<Long> bomentryIdSet,
			final Set<Long> childMaterialIdSet, List<Long> sortEntryIdList) {
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(16);

		QFilter filter = new QFilter("id", "in", ecoBomEntryIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		String selectProperties = getEcoBomEntryDataSelectProperties();
		// Rows come back sorted by ecobomid and then entryseq, so sortEntryIdList receives ids in
		// that order.
		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProperties, qFilters,
				"ecobomid,entryseq");
		for (DynamicObject dy : coll) {

			// The list is appended to and never cleared, so the caller owns it and sees ids from
			// every call.
			sortEntryIdList.add(dy.getLong("id"));
			dataMap.put(dy.getLong("id"), dy);
			// Either output set may be null to skip collecting; ids that PlatformUtils.isNullLong
			// rejects are never added.
			if (bomentryIdSet != null) {
				Long bomentryId = dy.getLong("bomentry");
				if (!PlatformUtils.isNullLong(bomentryId)) {
					bomentryIdSet.add(bomentryId);
				}
			}

			if (childMaterialIdSet != null) {
				Long materialId = getDynamicObjectId(dy, "entrymaterial");
				if (!PlatformUtils.isNullLong(materialId)) {
					childMaterialIdSet.add(materialId);
				}
			}
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getEcoBomEntryData,cost:" + enddate + "ms,ecoBomEntryIdSet.size=" + ecoBomEntryIdSet.size());
		return dataMap;
	}

	/**
	 * Returns null for a null or empty map; a null acttime on the first entry leaves the minimum
	 * unset, so the next entry seeds it.
	 */
	private Date getMinActtime(Map<Long, DynamicObject> dyMap) {
		if (dyMap == null) {
			return null;
		}
		Date minDate = null;
		for (final Map.Entry<Long, DynamicObject> entrys : dyMap.entrySet()) {
			Date actTime = entrys.getValue().getDate("acttime");
			if (minDate == null) {
				minDate = actTime;
				continue;
			}
			if (actTime.before(minDate)) {
				minDate = actTime;
			}
		}
		return minDate;
	}

	/**
	 * Field list for pdm_mftbomentry; entryid must stay because it keys the result map.
	 */
	private String getMftBomEntrySelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("entryid ");
		sb.append(",entryseq ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",entrymaterialattr ");
		sb.append(",entrymaterial ");
		sb.append(",entryunit ");
		sb.append(",entryqtytype ");
		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		sb.append(",entryisjumplevel ");
		sb.append(",bomid ");
		sb.append(",entryconfiguredcode ");
		sb.append(",entrymaterialid ");
		sb.append(",entryversion ");
		sb.append(",auxpropertyid ");
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entrytype ");
		sb.append(",entryisreplace ");
		sb.append(",entryreplaceplan ");
		sb.append(",entryisreplaceplanmm ");
		sb.append(",reppriority ");
		sb.append(",featuretype ");
		return sb.toString();
	}

	/**
	 * 根据生产BOM单据行id获取生产BOM单据行明细数据
	 * 
	 * @param mftBomEntryIdSet
	 * @return
	 */
	private Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
		// An empty set returns an empty map without running an "in" query.
		if (mftBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(mftBomEntryIdSet.size());

		QFilter filter = new QFilter("entryid", "in", mftBomEntryIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		String selectProperties = getMftBomEntrySelectProperties();
		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_mftbomentry", selectProperties, qFilters);
		for (DynamicObject dy : coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getMftBomEntryData,cost:" + enddate + "ms,mftBomEntryIdSet.size=" + mftBomEntryIdSet.size());
		return dataMap;
	}

	/**
	 * instanceof is already false for null, so any missing or non-reference field yields 0L, which
	 * callers test with isNullLong.
	 */
	private Long getDynamicObjectId(DynamicObject dy, String field) {
		if (dy.get(field) instanceof DynamicObject && dy.get(field) != null) {
			return (Long) dy.getDynamicObject(field).getPkValue();
		} else {
			return 0l;
		}
	}

	/**
	 * 获取物料主数据对应物料生产信息
	 * 
	 * @param org
	 * @param materialMasterId
	 * @return
	 */
	private Long getMateriaMftId(Long org, Long materialMasterId) {
		DynamicObject mft = getMateriaMftDynamicObject(org, materialMasterId);
		return mft.getLong("id");
	}

	/**
	 * Looks up production info for one master material in one org; the cache map is keyed by
	 * master id.
	 */
	private DynamicObject getMateriaMftDynamicObject(Long org, Long materialMasterId) {
		Set<Long> masterIdSet = new HashSet<Long>(16);
		masterIdSet.add(materialMasterId);
		Map<Object, DynamicObject> mft = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet, org);
		if (mft != null && mft.get(materialMasterId) != null) {
			return mft.get(materialMasterId);
		}
		// These lookups only supply the material and org numbers for the error message.
		DynamicObject materialDy = getMaterialDy(materialMasterId);
		DynamicObject orgDy = getOrgDy(org);

		throw new KDBizException(new ErrorCode("valideMaterialMftInfo", String.format(ResManager.loadKDString(
				"物料[%1$s]在生产组织[%2$s]下不存在物料生产信息，请先维护好基础数据.", "GetEcoEffectOrderBusiness_13", "mmc-pdm-business",
				new Object[0]), materialDy.getString("number"), orgDy.getString("number"))));
	}

	/**
	 * 获取物料生产ID，如果为空，根据主物料ID获取物料生产ID
	 * 
	 * @param bomentry
	 * @return
	 */
	private Long getMateriaMftByMasterId(Long org, DynamicObject bomentry) {
		// The material reference on the entry is preferred; only when it is empty is the master
		// material resolved through the org, which throws if that org has no production info for
		// it.
		Long mftId = getDynamicObjectId(bomentry, "entrymaterial");
		if (PlatformUtils.isNullLong(mftId)) {
			Long masterId = getDynamicObjectId(bomentry, "entrymaterialid");
			return getMateriaMftId(org, masterId);
		}
		return mftId;
	}

	private DynamicObject getMaterialDy(Long materialid) {
		return MaterialQueryHelper.getDataCacheByID(materialid);
	}

	private DynamicObject getOrgDy(Long org) {
		return OrgQueryHelper.getDataCacheByID(org);
	}

	/**
	 * 根据生产BOM ID获取生产BOM数据
	 * 
	 * @param mftBomIdSet
	 * @return
	 */
	private Map<Object, DynamicObject> getMftBomData(Set<Long> mftBomIdSet) {
		// An empty set returns an empty map without querying; otherwise the map from loadFromCache
		// is keyed by BOM primary key.
		if (mftBomIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();
		QFilter filter = new QFilter("id", "in", mftBomIdSet);
		QFilter[] qFilters = new QFilter[] { filter };
		String selectProperties = "id,material,materialid,createorg,number,version,auxproperty,replaceno";

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectProperties,
				qFilters);
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getMftBomEntryData,cost:" + enddate + "ms,mftBomEntryIdSet.size=" + mftBomIdSet.size());
		return map;
	}

	/**
	 * 根据生产bom单据行ID获取生产BOM单据ID
	 * 
	 * @param bomentry
	 * @return
	 */
	private Long getMftBomIdByBomEntry(DynamicObject bomentry) {
		// Finds a BOM whose header material equals this entry's material and which matches the BOM
		// holding the entry in org, type, status and enable flag.
		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append(" select h.fid fid ");
		sb.append(" from t_pdm_mftbom h ");
		sb.append(" inner join t_pdm_mftbomentry d on h.fmatid = d.fentrymatid ");
		sb.append(" inner join t_pdm_mftbom h1 on h1.fid  =d.fid and h1.forgid  = h.forgid  ");
		sb.append(" and h1.ftypeid  = h.ftypeid  ");
		sb.append(" and h1.fstatus  = h.fstatus  ");
		sb.append(" and h1.fenable  = h.fenable ");
		// The entry's primary key is appended straight into the SQL text.
		sb.append(" where d.fentryid = ").append(bomentry.getPkValue());
		Long bomId = 0l;
		// try-with-resources closes the DataSet even if iteration throws.
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getMftBomIdByBomEntry"), scmDBRoute, sb.toString())) {
			// If several BOMs match, the last row read wins; with no match the result stays 0.
			for (Row row : ds) {
				bomId = row.getLong("fid");
			}
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getMftBomIdByBomEntry,cost:" + enddate + "ms,bomId=" + bomId);
		return bomId;
	}

	private Long getLongValue(Map<String, Object> data, String field) {
		return PlatformUtils.getLongValue(data, field);
	}

	private int getIntValue(Map<String, Object> data, String field) {
		return PlatformUtils.getIntValue(data, field);
	}

	private BigDecimal getBigDecimalValue(Map<String, Object> data, String field) {
		return PlatformUtils.getBigDecimalValue(data, field);
	}

	private Date getDateValue(Map<String, Object> data, String field) {
		return PlatformUtils.getDateValue(data, field);
	}

	private String getStringValue(Map<String, Object> data, String field) {
		return PlatformUtils.getStringValue(data, field);
	}

	private boolean getBooleanValue(Map<String, Object> data, String field) {
		return PlatformUtils.getBooleanValue(data, field);
	}

	/**
	 * 是否新增模式
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isAddMode(DynamicObject ecoBomEntry) {
		// entrymode "A" marks an added entry.
		return "A".equals(ecoBomEntry.getString("entrymode"));
	}

	/**
	 * 是否变更前模式
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isBeforeModifyMode(DynamicObject ecoBomEntry) {
		// entrymode "B" marks the before-change side of a modification.
		return "B".equals(ecoBomEntry.getString("entrymode"));
	}

	/**
	 * 是否变更后模式
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isAfterModifyMode(DynamicObject ecoBomEntry) {
		// entrymode "C" marks the after-change side of a modification.
		return "C".equals(ecoBomEntry.getString("entrymode"));
	}

	/**
	 * 是否无效
	 * 
	 * @param ecoBomEntry
	 * @return
	 */
	private boolean isDisableModifyMode(DynamicObject ecoBomEntry) {
		// entrymode "E" marks an invalidated entry.
		return "E".equals(ecoBomEntry.getString("entrymode"));
	}

	// -----------------------展开BOM------------------------------------------------------

	/**
	 * 按生产BOM展开
	 * 
	 * @param bomId
	 * @param qty
	 * @param expendbomtime
	 * @param type
	 * @param routeId
	 * @param bomResultCacheMap
	 * @return
	 */
	private List<BomBaseData> expandMfgBom(Long bomId, BigDecimal qty, Date expendbomtime, String type, Long routeId,
			Map<String, String> bomResultCacheMap) {

		// A new expander is built per call; results are shared only through bomResultCacheMap.
		ExpandBomByMfgBom business = new ExpandBomByMfgBom();
		return business.expandBom(bomId, qty, expendbomtime, type, routeId, bomResultCacheMap);
	}

	/**
	 * 按配置号展开
	 * 
	 * @param configCodeJs
	 * @param materialMasterId
	 * @param searchTime
	 * @param qty
	 * @param bomResultCacheMap
	 * @param pMaterialMasterId
	 * @param productOrgId
	 * @param includeParent
	 * @return
	 */
	private List<BomBaseData> expandConfigBom(JSONObject configCodeJs, Long materialMasterId, Date searchTime,
			BigDecimal qty, Map<String, String> bomResultCacheMap, Long pMaterialMasterId, Long productOrgId,
			boolean includeParent) {

		// Same as above: a new expander per call, sharing results only through bomResultCacheMap.
		ExpandBomByConfigBom business = new ExpandBomByConfigBom();
		return business.expandBom(configCodeJs, materialMasterId, searchTime, qty, bomResultCacheMap, pMaterialMasterId,
				productOrgId, includeParent);
	}

	/**
	 * 根据变更前行获取同一BOM行、同一工程变更BOM的变更后EcoBomEntry行
	 * 
	 * @param ecobomEntryMap
	 * @param ecoBomEntryBefore
	 * @return
	 */
	private DynamicObject getEcoBomEntryAfter(Map<Long, DynamicObject> ecobomEntryMap,
			DynamicObject ecoBomEntryBefore) {
		// Pairs a before-change row with the after-change row for the same BOM entry in the same
		// ECO BOM.
		Long bomentryId = ecoBomEntryBefore.getLong("entrybomentryid");
		Long ecoBomId = ecoBomEntryBefore.getLong("ecobomid");

		// Map iteration order is not defined, so if several after-change rows match, which one is
		// returned is unspecified; null means none matched.
		for (final Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
			DynamicObject ecoBomEntry = entrys.getValue();
			if (isAfterModifyMode(ecoBomEntry) && bomentryId.equals(ecoBomEntry.getLong("entrybomentryid"))
					&& ecoBomId.equals(ecoBomEntry.getLong("ecobomid"))) {
				return ecoBomEntry;
			}
		}
		return null;
	}

	/**
	 * Combining the order type with the stock id keeps equal ids from production and outsourcing
	 * stock apart.
	 */
	private String genStockIdKey(final Long stockId, String orderType) {
		return getUnionString(stockId, orderType);
	}

}
