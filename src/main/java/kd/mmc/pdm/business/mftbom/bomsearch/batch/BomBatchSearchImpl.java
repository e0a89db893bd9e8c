/*
 * Runs a batch BOM forward expansion or a backward where-used search from a parameter map and
 * returns a JSON summary. exec picks the branch from "querytype", and bomForwardSearch or
 * bomBackSearch builds the filters, gets the data set from the forward or backward search
 * business, and appends root columns typed as Long. The caller gets either the live data set under
 * "dataset" or, when "cacheredis" is "true", a cache id, with the JSON summary also written to the
 * shared distributed cache region. Exceptions from either search are logged and turned into the
 * "message" text instead of being thrown.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * @Description bom批量展开、反查接口实现类
 */

public class BomBatchSearchImpl {

	private static final Log log =  LogFactory.getLog(BomBatchSearchImpl.class);
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static BomBatchSearchImpl impl;
	private static final String FALSEVALUE = "false";
	/**
	 * Name of the distributed cache region that redisCache is opened on.
	 */
	public static final String REDIS_PATCH = "mmc-pdm-bombatchsearch";

	/**
	 * Opened once per instance; exec writes the JSON summary into it through setRedisCache.
	 */
	DistributeSessionlessCache redisCache =
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REDIS_PATCH);

	/**
	 * Returns the shared instance, creating it the first time it is needed.
	 */
	public static BomBatchSearchImpl getInstance() {
		if (impl == null) {
			impl = new BomBatchSearchImpl();
		}
		return impl;
	}

	/**
	 * Any "querytype" other than the two search types skips both branches, so the result has an
	 * empty message and cacheid and a null data set. On success the message stays empty, and
	 * cacheid is filled only when the result was cached.
	 */
	public JSONObject exec(Map<String, Object> paramMap) {
		String uuid = getStringValueFromMap(paramMap, "uuid");
		String cacheId = "";
		String message = "";
		DataSet dataSet = null;
		// Read before searching because it decides whether a non-empty result is cached or handed
		// back live.
		boolean isCacheRedis = isCacheRedis(paramMap);
		if (isForwardSearch(paramMap)) {
			try {
				dataSet = bomForwardSearch(paramMap);
				// An empty result gets a message and is never cached, so cacheId stays empty and
				// the open data set is closed later in exec.
				if (PlatformUtils.isNullDataSet(dataSet)) {
					message = ResManager.loadKDString("展开结果为空.", "BomBatchSearchImpl_05", "mmc-pdm-business", new Object[] {});
				} else if (isCacheRedis) {
					cacheId = cacheDataSet(dataSet);
				}
			} catch (Exception e) {
				log.error(e);
				String errorMsg = PlatformUtils.getSimpleExceptionString(e);
				message =
					String.format(ResManager.loadKDString("展开BOM时发生错误:%1$s", "BomBatchSearchImpl_04", "mmc-pdm-business", new Object[] {}),
						errorMsg);
			}
		} else if (isBackSearch(paramMap)) {
			try {
				dataSet = bomBackSearch(paramMap);
				if (PlatformUtils.isNullDataSet(dataSet)) {
					message = ResManager.loadKDString("反查结果为空.", "BomBatchSearchImpl_06", "mmc-pdm-business", new Object[] {});
				} else if (isCacheRedis) {
					cacheId = cacheDataSet(dataSet);
				}
			} catch (Exception e) {
				// Same handling as the forward branch: no rethrow, only a message built from the
				// short exception text.
				log.error(e);
				String errorMsg = PlatformUtils.getSimpleExceptionString(e);
				message =
					String.format(ResManager.loadKDString("反查BOM时发生错误:%1$s", "BomBatchSearchImpl_07", "mmc-pdm-business", new Object[] {}),
						errorMsg);

			}
		}
		JSONObject result = buildReturnJson(message, cacheId, uuid);
		// With cacheredis the JSON result (message, cacheid, uuid) is stored under
		// "querytype_uuid", for example "bombatchforwardsearch_" followed by the uuid, and the
		// data set itself is not returned; one left uncached (an empty one) is closed here. Otherwise
		// the live data set goes back in the "dataset" key.
		if (isCacheRedis) {
			String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
			setRedisCache(queryType + "_" + uuid, result.toJSONString());
			if (dataSet != null && cacheId.isEmpty()) {
				dataSet.close();
			}
		} else {
			result.put("dataset", dataSet);
		}
		return result;

	}

	/**
	 * Caches the rows for 7200000 ms, which is two hours, then closes the source data set. The
	 * caller keeps only the returned id, which exec puts under "cacheid".
	 */
	private String cacheDataSet(DataSet dataSet) {
		CacheHint hint = new CacheHint();
		hint.setTimeout(7200000L);
		CachedDataSet cache = dataSet.cache(hint);
		dataSet.close();
		return cache.getCacheId();
	}

	/**
	 * Reads every search parameter from the map and builds two filter arrays. allDataFilter keeps
	 * audited ("C") and enabled BOMs whose child entries are valid on searchDate within the org's
	 * base-data scope. globalDataFilter adds the root version, type, replacement number and
	 * material. The result then comes from one of three paths: configuration list, order BOM or
	 * manufacturing BOM.
	 */
	private DataSet bomForwardSearch(Map<String, Object> paramMap) throws Exception {
		Long orgId = getLongValueFromMap(paramMap, "orgid");//库存组织
		Long bomExpandConfigId = getLongValueFromMap(paramMap, "bomexpandConfigId");
		DynamicObject bomExpandConfigObj = getBomExpandConfigObj(bomExpandConfigId);
		Long materialId = getLongValueFromMap(paramMap, "materialid");//物料
		Long bomVersionId = getLongValueFromMap(paramMap, "bomversionid");//bom版本
		Long insteadNumId = getLongValueFromMap(paramMap, "insteadnumid");//替代编号，为空返回null
		DynamicObject insteadObj = getReplaceNoObj(insteadNumId);
		Long configureCodeId = getLongValueFromMap(paramMap, "configurecodeid");//物料配置号，物料非配置，则传null
		Long bomTypeId = getLongValueFromMap(paramMap, "bomtypeid");//bom类型
		String configProperties = getStringValueFromMap(paramMap, "configproperties");//属性列表,""
		String showType = getStringValueFromMap(paramMap, "showtype");//B:同阶合并
		boolean isshowlast = getBooleanValueFromMap(paramMap, "isshowlast");//是否单阶展开
		boolean purchaseExpand = getBooleanValueFromMap(paramMap, "purchaseexpand");//是否采购件展开
		BigDecimal demandCount = getBigDecimalValueFromMap(paramMap, "demandcount");//需求数量
		Date searchDate = getDateValueFromMap(paramMap, "searchdate");//查询日期

		// Limits the pdm_mftbom query to the BOMs the given inventory org may use as base data.
		QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
		QFilter material = new QFilter("materialid", "=", materialId);//物料
		QFilter bomType = new QFilter("type", "=", bomTypeId);//bom类型
		QFilter version = new QFilter("version", "=", bomVersionId);//bom版本
		QFilter configCode = new QFilter("configuredcode", "=", configureCodeId);//配置号
		QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);//子项生效日期
		QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);//子项失效日期
		QFilter insteadNum = new QFilter("replaceno", "=", insteadNumId);//替代编号
		QFilter enable = new QFilter("enable", "=", "1");//是否生效
		QFilter status = new QFilter("status", "=", "C");//单据状态
		QFilter[] allDataFilter = { status, enable, effect, invalid, ids };
		// ArrayUtils.add returns a new array each time, so allDataFilter keeps only the five
		// shared conditions.
		QFilter[] globalDataFilter = (QFilter[])ArrayUtils.add(allDataFilter, version);//bom版本
		globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, bomType);//bom类型
		globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, insteadNum);//替代编号
		globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, material);//物料
		boolean isNullConfigurecode = PlatformUtils.isNullLong(configureCodeId);
		// The configured-code condition is added only when a configuration id is given and
		// configProperties is neither "" nor "1". For example, configureCodeId 100 with
		// configProperties "1" searches without the configuredcode filter.
		if (!isNullConfigurecode && !"".equals(configProperties) && !"1".equals(configProperties)) {
			globalDataFilter = (QFilter[])ArrayUtils.add(globalDataFilter, configCode);//配置号
		}
		// isLeaf is always "false" here, so whether the configured path runs below depends only on
		// the exists query.
		String isLeaf = FALSEVALUE;//是否独立启动的采购件展开
		String rondomId = "";
		BomForwardSearchBusiness forwardBusiness =
			new BomForwardSearchBusiness(isLeaf, demandCount, false, bomExpandConfigObj, purchaseExpand);

		DataSet set;
		// For a configured material with no BOM matching globalDataFilter, the rows are built from
		// the product configuration list. When such a BOM exists, the normal forward expansion
		// runs and is logged as an order BOM.
		if (!isNullConfigurecode) { //物料是个配置
			if (!"true".equals(isLeaf) && !QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)) {
				List<Long> list = new ArrayList<>();
				list.add(configureCodeId);
				JSONObject params = new JSONObject();
				params.put("searchTime", searchDate);//查询日期
				params.put("isNeedProRoute", Boolean.valueOf(false));
				params.put("model", "model_pdm");
				params.put("configCodeList", list);
				params.put("org", orgId);//库存组织
				params.put("matId", materialId);//物料
				params.put("bomVer", bomVersionId);//bom版本
				params.put("purchaseExpand", Boolean.valueOf(purchaseExpand));//是否采购件展开
				params.put("num", demandCount);//需求数量
				// The request carries the configuration code as a one-element list, together with
				// the org, material, version, date, purchase-expand flag and demand quantity.
				JSONObject retObj =
					ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
				// The row structure comes from an empty pdm_mftbom query, so the parsed JSON rows
				// get the same columns as a normal forward expansion.
				RowMeta rowMeta = getRowMeta(forwardBusiness);
				BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
				set = business.parseToDataSetFromJson(rowMeta, retObj, configureCodeId);
				// With showType "B", rows are grouped by the business's show-together fields,
				// "commonused" is summed, and the result is ordered by entrymaterialId.
				if ("B".equals(showType)) {//是否需要物料汇总
					String showItems = forwardBusiness.getShowTogeterItems();
					set =
						set.groupBy(showItems.split(",")).sum("commonused").finish()
							.orderBy(new String[] {"entrymaterialId"});
				}
				String expandTypeName =
					String.format(
						ResManager.loadKDString("配置BOM(配置号：%1$s)", "BomBatchSearchImpl_02", "mmc-pdm-business", new Object[] {}),
						configureCodeId);
				log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName
					+ ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter="
					+ Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj="
					+ ((insteadObj == null) ? "0" : insteadObj.getPkValue().toString()) + ",configureCodeId="
					+ configureCodeId);

			} else {
				set =
					forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate,
						insteadObj, rondomId);
				String expandTypeName = ResManager.loadKDString("订单BOM", "BomBatchSearchImpl_01", "mmc-pdm-business", new Object[] {});
				log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName
					+ ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter="
					+ Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj="
					+ ((insteadObj == null) ? "0" : insteadObj.getPkValue().toString()));
			}
		} else {//物料不是配置
			// A non-configured material always goes through the normal forward expansion, logged
			// as a manufacturing BOM.
			set =
				forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate,
					insteadObj, rondomId);
			String expandTypeName = ResManager.loadKDString("制造BOM", "BomBatchSearchImpl_03", "mmc-pdm-business", new Object[] {});
			log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName
				+ ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter="
				+ Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj="
				+ ((insteadObj == null) ? "0" : insteadObj.getPkValue().toString()));
		}
		// Each root value is passed as the String.valueOf text of the field expression. For
		// example, materialId 123 produces a rootmaterialid column from "123". setAddFieldType
		// then forces the new columns to Long. Empty or null results skip this step.
		if (set != null && !set.isEmpty()) {
			set =
				set.addFields(
					new String[] {String.valueOf(configureCodeId), String.valueOf(materialId),
						String.valueOf(bomVersionId), String.valueOf(insteadNumId)},
					new String[] {"rootconfigcode", "rootmaterialid",
						"rootbomversion", "rootinsteadnum"});
			set = setAddFieldType(set, "bombatchforwardsearch");
		}
		return set;
	}

	/**
	 * Finds parent BOMs that use a child material or child feature type. A material takes
	 * precedence over a feature type. Two filter sets run against the same base conditions:
	 * matDataFilter (entry version plus child material) and featureDataFilter (child feature
	 * type).
	 */
	private DataSet bomBackSearch(Map<String, Object> paramMap) throws Exception {
		Long orgId = getLongValueFromMap(paramMap, "orgid");//库存组织
		Long materialId = getLongValueFromMap(paramMap, "materialid");//查询物料
		Long bomVersionId = getLongValueFromMap(paramMap, "bomversionid");//BOM版本
		Long insteadNumId = getLongValueFromMap(paramMap, "insteadnumid");//替代编号，为空返回null
		DynamicObject insteadObj = getReplaceNoObj(insteadNumId);
		Long featureTypeId = getLongValueFromMap(paramMap, "featuretypeid");//查询特征分类
		String showType = getStringValueFromMap(paramMap, "showtype");
		BigDecimal demandCount = getBigDecimalValueFromMap(paramMap, "demandcount");//输入物料数量
		Date searchDate = getDateValueFromMap(paramMap, "searchdate");//查询日期
		String rondomId = "";

		QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);//库存组织
		QFilter version = new QFilter("entry.entryversion", "=", bomVersionId);//BOM版本
		QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);//子项生效日期

		QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);//子项失效日期

		QFilter enable = new QFilter("enable", "=", "1");//是否生效
		QFilter status = new QFilter("status", "=", "C");//单据状态

		QFilter[] allDataFilter = { status, enable, effect, invalid, ids };
		QFilter[] matDataFilter = (QFilter[])ArrayUtils.add(allDataFilter, version);//按子项物料查询
		// A separate array copy of the base conditions, so the feature filter and the material
		// filter are each built from only the shared five.
		QFilter[] featureDataFilter = allDataFilter.clone();//按子项特征分类查询

		String isLeaf = FALSEVALUE;//是否独立启动的采购件展开
		BomBackwardSearchBusiness backwardSearchBusiness =
			new BomBackwardSearchBusiness(isLeaf, demandCount, false);
		DataSet set;
		Set<Long> matIdSet = new HashSet<>(10);
		Set<Long> featureTypeSet = new HashSet<>(10);
		QFilter material;
		// With a material, its feature types are loaded and the child-material filter matches that
		// single id.
		if (!PlatformUtils.isNullLong(materialId)) {//物料不为空优先查询物料
			matIdSet.add(materialId);
			featureTypeSet = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);
			material = new QFilter("entry.entrymaterialid", "in", matIdSet);//子项物料
			log.error("--------------BomBatchSearchImpl.bomBackSearch------query by material:" + materialId
				+ ",featureTypeSet=" + ((featureTypeSet == null) ? "" : Arrays.toString(featureTypeSet.toArray())));

		} else if (!PlatformUtils.isNullLong(featureTypeId)) {//物料为空，根据特征分类进行查询
			// Without a material, the materials of the given feature type fill matIdSet, and the
			// child-material filter is pinned to -1 instead of using that set.
			matIdSet = backwardSearchBusiness.getFeatureTypeByMat(featureTypeId.longValue());
			featureTypeSet.add(featureTypeId);
			material = new QFilter("entry.entrymaterialid", "=", -1L);//子项物料
			log.error("--------------BomBatchSearchImpl.bomBackSearch------query by featuretype:" + featureTypeId
				+ ",matIdSet=" + ((matIdSet == null) ? "" : Arrays.toString(matIdSet.toArray())));
		} else {
			// With neither a material nor a feature type, featureTypeSet stays empty and the
			// material filter is pinned to -1.
			material = new QFilter("entry.entrymaterialid", "=", -1L);//子项物料
		}
		QFilter featureType = new QFilter("entry.featuretype", "in", featureTypeSet);//子项特征分类
		matDataFilter = (QFilter[])ArrayUtils.add(matDataFilter, material);
		featureDataFilter = (QFilter[])ArrayUtils.add(featureDataFilter, featureType);
		// matIdSet is passed along with both filter sets. Its contents depend on which of the
		// three cases above ran.
		set =
			backwardSearchBusiness.getDataSet(allDataFilter, matDataFilter, featureDataFilter, showType, false,
				searchDate, insteadObj, rondomId, true, matIdSet);
		log.error("--------------BomBatchSearchImpl.bomBackSearch------query end,allDataFilter="
			+ Arrays.toString(allDataFilter) + ",matDataFilter=" + Arrays.toString(matDataFilter) + ",featureDataFilter="
			+ Arrays.toString(featureDataFilter) + ",searchDate=" + searchDate + ",insteadObj="
			+ ((insteadObj == null) ? "0" : insteadObj.getPkValue().toString()) + ",matIdSet="
			+ ((matIdSet == null) ? "" : Arrays.toString(matIdSet.toArray())));
		// Same root-column step as the forward search, but with rootfeaturetype in place of
		// rootconfigcode.
		if (set != null && !set.isEmpty()) {
			set =
				set.addFields(
					new String[] {String.valueOf(featureTypeId), String.valueOf(materialId),
						String.valueOf(bomVersionId), String.valueOf(insteadNumId)},
					new String[] {"rootfeaturetype", "rootmaterialid",
						"rootbomversion", "rootinsteadnum"});
			set = setAddFieldType(set, "bombatchbacksearch");
		}
		return set;

	}

	/**
	 * Changes the data type of each root field in the data set's row meta and returns the same
	 * data set. The fields must already exist, so this runs only after addFields.
	 */
	private DataSet setAddFieldType(DataSet ds, String expandType) {
		Map<String, DataType> fieldTypeMap = getAddFieldType(expandType);
		for (Map.Entry<String, DataType> fieldTypes : fieldTypeMap.entrySet()) {
			ds.getRowMeta().getField(fieldTypes.getKey()).setDataType(fieldTypes.getValue());

		}
		return ds;
	}

	/**
	 * Both modes get the three Long root fields. Forward adds rootconfigcode and backward adds
	 * rootfeaturetype; any other expandType gets only the three shared fields.
	 */
	private Map<String, DataType> getAddFieldType(String expandType) {
		Map<String, DataType> fieldTypeMap = new HashMap<String, DataType>(16);
		fieldTypeMap.put("rootmaterialid", DataType.LongType);
		fieldTypeMap.put("rootbomversion", DataType.LongType);
		fieldTypeMap.put("rootinsteadnum", DataType.LongType);
		if ("bombatchforwardsearch".equals(expandType)) {
			fieldTypeMap.put("rootconfigcode", DataType.LongType);
		} else if ("bombatchbacksearch".equals(expandType)) {
			fieldTypeMap.put("rootfeaturetype", DataType.LongType);
		}
		return fieldTypeMap;
	}

	/**
	 * These helpers only delegate to PlatformUtils, so any parsing or conversion of map values
	 * happens there.
	 */
	private String getStringValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
		return PlatformUtils.getStringValue(paramMap, fieldNumber);
	}

	private Long getLongValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
		return PlatformUtils.getLongValue(paramMap, fieldNumber);
	}

	private boolean getBooleanValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
		return PlatformUtils.getBooleanValue(paramMap, fieldNumber);
	}

	private Date getDateValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
		return PlatformUtils.getDateValue(paramMap, fieldNumber);
	}

	private BigDecimal getBigDecimalValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
		return PlatformUtils.getBigDecimalValue(paramMap, fieldNumber);
	}

	/**
	 * All three keys are always present, even when empty. exec may add "dataset" afterward.
	 */
	private JSONObject buildReturnJson(String message, String cacheId, String uuid) {
		JSONObject result = new JSONObject(16);
		result.put("cacheid", cacheId);
		result.put("message", message);
		result.put("uuid", uuid);
		return result;
	}

	/* 是展开 */
	private boolean isForwardSearch(Map<String, Object> paramMap) {
		String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
		return (queryType != null) && "bombatchforwardsearch".equals(queryType);
	}

	/* 是否用redis缓存 */
	private boolean isCacheRedis(Map<String, Object> paramMap) {
		// Only the exact string "true" turns on caching; any other value, or a missing key,
		// returns the data set live.
		String cacheRedis = PlatformUtils.getStringValue(paramMap, "cacheredis");
		return (cacheRedis != null) && "true".equals(cacheRedis);
	}

	/* 是反查 */
	private boolean isBackSearch(Map<String, Object> paramMap) {
		String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
		return (queryType != null) && "bombatchbacksearch".equals(queryType);
	}

	/**
	 * A missing replacement number gives null. Otherwise only the id of the mpdm_replaceno record
	 * is loaded, which the searches receive and the logs print.
	 */
	private DynamicObject getReplaceNoObj(Long insteadId) {
		if (PlatformUtils.isNullLong(insteadId)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(insteadId, "mpdm_replaceno", "id");
	}

	/**
	 * Loads only the listed expansion-config fields, which are the ones the forward search
	 * business is given.
	 */
	private DynamicObject getBomExpandConfigObj(Long expandid) {
		if (PlatformUtils.isNullLong(expandid)) {
			return null;
		}
		String selectProperties = "id,number,superbomtype.id,probomtype.id,orderbomtype.id,isopenauxbom,auxbomtype";
		return BusinessDataServiceHelper.loadSingleFromCache(expandid, "mpdm_bomexpandconfig", selectProperties);
	}

	/* 获取正查结果的行结构 */
	private RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
		// The id = -1 filter is used only to get the column layout; the rows are not read.
		// randomId and tmpver are appended so the layout has the same extra columns as the forward
		// report query. try-with-resources closes the query data set after its meta is taken.
		String formNum = "pdm_mftbom";
		UUID uuid = UUID.randomUUID();
		String randomId = uuid.toString().replace("-", "");
		String selectItems = forwardBusiness.getSelectItems("1");
		selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver";
		RowMeta meta = null;
		try (DataSet dataSet =
			QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems, new QFilter[] {
				new QFilter("id", "=", Long.valueOf(-1L)) }, null)) {
			meta = dataSet.getRowMeta();
		}
		return meta;
	}

	/**
	 * Stores the JSON summary under the given key in the shared region with a timeout argument of
	 * 1200.
	 */
	private void setRedisCache(String keyString, String value) {
		redisCache.put(keyString, value, 1200);
	}
}
