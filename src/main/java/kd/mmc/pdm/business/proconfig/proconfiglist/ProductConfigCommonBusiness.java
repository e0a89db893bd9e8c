/*
 * Supports configured BOM expansion for product configuration lists: it reads feature definitions
 * and feature values from the scm database, groups them by configuration list and by feature
 * definition, and queries manufacturing BOMs and configuration schemes through ORM filters.
 * Expanded BOM tree rows become JSON detail rows stamped with configuration-list data, and results
 * are stored in a distributed cache. The map built by getProComfigFeature is the input
 * getSelectedFeatureVal expects, and matchEntryRetVal fills the level set that createEntryRetVal
 * uses for pruning. Cache keys from getParamKeyString write a default search time back into the
 * parameters, so the key depends on the state of that object.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * All fields are static and final, so instances hold no state and every result depends only on the
 * arguments and platform services.
 */
public class ProductConfigCommonBusiness {
	private final static Log logger = LogFactory.getLog(ProductConfigCommonBusiness.class);
	/**
	 * Route used by the two raw SQL queries, getFeatureDataSet and getFeatureValueDataSet.
	 */
	public final static DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Parameter keys read through PdmParamSetHelper by the getters near the end of the class.
	 */
	public final static String PARAM_CONSUMERQUEUE = "configBomExpand_ConsumerQueue";
	public final static String PARAM_ISBATCHCOMPUTE = "configBomExpand_IsBatchCompute";
	public final static String PARAM_ONEBATCHCOUNT = "configBomExpand_OneBatchCount";
	public final static String PARAM_REDISPATH = "configBomExpand_RedisPath";
	public final static String PARAM_REDISTIMELONG = "configBomExpand_RedisTimeOutLong";

	/**
	 * 返回结果：key:配置清单ID,value：特征信息
	 * 
	 * @param dataSet
	 */
	public Map<Long, List<Map<String, Object>>> getProComfigFeature(DataSet dataSet) {
		// Field names are read once from the row metadata, because every row of the data set has
		// the same columns.
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		Map<Long, List<Map<String, Object>>> retMap = new HashMap<Long, List<Map<String, Object>>>();
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Rows that share an id are appended to one list; for example, three value rows
				// for configuration list 5 give retMap {5: [m1, m2, m3]}.
				long id = row.getLong("id");
				List<Map<String, Object>> entryList = retMap.get(id);
				if (entryList == null) {
					entryList = new ArrayList<Map<String, Object>>(10);
				}
				Map<String, Object> entryMap = new HashMap<String, Object>(10);
				for (int i = 0; i < fieldNames.length; i++) {
					String fieldName = fieldNames[i];
					// Known column names are normalised to lower case whatever case the data set
					// reports, so "FEATUREDEFNO" becomes "featuredefno" and the map keys match
					// what getSelectedFeatureVal looks up; any other name is kept as given.
					if (fieldName.equalsIgnoreCase("featuredefno")) {
						fieldName = "featuredefno";
					} else if (fieldName.equalsIgnoreCase("id")) {
						fieldName = "id";
					} else if (fieldName.equalsIgnoreCase("featuredefnum")) {
						fieldName = "featuredefnum";
					} else if (fieldName.equalsIgnoreCase("entryvalue")) {
						fieldName = "entryvalue";
					} else if (fieldName.equalsIgnoreCase("entryvaluename")) {
						fieldName = "entryvaluename";
					} 
					// The id is skipped because it is already the key of the outer map.
					if("id".equalsIgnoreCase(fieldName)) {
						continue;
					}
					entryMap.put(fieldName, row.get(fieldName));
				}
				entryList.add(entryMap);
				retMap.put(id, entryList);
			}
		} catch (Exception e) {
			logger.error(e);
			// The exception is logged and rethrown, and the finally block closes the data set on
			// both paths, so the caller must not read it again.
			throw e;
		} finally {
			dataSet.close();
		}
		return retMap;
	}

	/**
	 * 生成匹配后的明细行数据，非采购展开时移除拆解物料下级的明细行
	 */
	@SuppressWarnings("resource")
	public JSONArray createEntryRetVal(DataSet treeEntryDataSet, Row proConfigRow, Map<String, String> featureMatAttrMap,
			boolean purchaseExpand, long proMatId, BigDecimal num) {
		// Filled by matchEntryRetVal with the entryseq of each B-type row whose feature material
		// attribute is 10040, marked in the code as disassembly material.
		Set<String> bomLevelSet = new HashSet<String>(128);
		JSONArray allDataArray = matchEntryRetVal(treeEntryDataSet, proConfigRow, featureMatAttrMap, bomLevelSet, proMatId, num);
		// Purchase expansion keeps every row, including those below disassembly materials.
		if(purchaseExpand){
			return allDataArray;
		}
		JSONArray removeArray = new JSONArray();
		for (int i = 0; i < allDataArray.size(); i++) {
			JSONObject treeEntryObj =  allDataArray.getJSONObject(i);
			String entrySeq = treeEntryObj.getString("entryseq");
			boolean isNeedRemove = false;
			for(String bomLevel:bomLevelSet){
				String bomLevelTmp = bomLevel + ".";
				if(entrySeq != null && entrySeq.startsWith(bomLevelTmp)){
					isNeedRemove = true;
				}
			}
			if(isNeedRemove){
				removeArray.add(treeEntryObj);
			}
		}
		// Rows are collected first and removed afterwards, so the indexed loop never runs over a
		// list that is shrinking.
		allDataArray.removeAll(removeArray);
		return allDataArray;
	}

	/**
	 * Builds one JSON object per remaining tree row, using the keys from getRetField, and records
	 * disassembly levels into the caller's set; the data set is iterated but not closed here.
	 */
	public JSONArray matchEntryRetVal(DataSet treeEntryDataSet, Row proConfigRow, Map<String, String> featureMatAttrMap,
			Set<String> bomLevelSet, long prodMatId, BigDecimal num) {
		List<String> fieldList = getRetField();
		JSONArray treeArray = new JSONArray();
		// A product material of 0 or -1 falls back to the header material of the configuration
		// list, for example -1 becomes materielno 2001.
		if(prodMatId == 0 || prodMatId == -1) {
			prodMatId = proConfigRow.getLong("materielno");
		}
		
		while (treeEntryDataSet.hasNext()) {
			Row row = treeEntryDataSet.next();
			String configproperties = row.getString("configproperties");
			// 创建一个子节点
			JSONObject treeEntryObj = new JSONObject();
			for (int i = 0; i < fieldList.size(); i++) {
				String fieldName = fieldList.get(i);
				Object valObj = row.get(fieldName);
				// pid, id and routeId are stored as long values parsed from their text, null
				// becoming 0L; any text that is not numeric throws NumberFormatException.
				if ("pid".equals(fieldName) || "id".equals(fieldName) || "routeId".equals(fieldName)) {
					treeEntryObj.put(fieldName, valObj == null ? 0L : Long.parseLong(valObj.toString()));
				} else {
					// For B-type rows, the raw entrymaterialattr copied here is overwritten below
					// by the value from featureMatAttrMap.
					treeEntryObj.put(fieldName, row.get(fieldName));
				}
			}
			String entrytype = row.getString("entrytype");
			String createorg = row.getString("createorg");
			String entryMatId = row.getString("entrymaterial_id");
			// Lookup key is "org-material", for example org 100 and material 2001 give "100-2001",
			// so featureMatAttrMap must be keyed the same way.
			String keyStr = createorg + "-" + entryMatId;
			String entryFeatureMatAttr = featureMatAttrMap.get(keyStr);
			// Only B-type entries receive the mapped attribute and can mark a level for pruning.
			if ("B".equals(entrytype)) {
				// 子件特征物料属性
				treeEntryObj.put("entrymaterialattr", entryFeatureMatAttr);
				if("10040".equals(entryFeatureMatAttr)){
					//拆解物料
					bomLevelSet.add(row.getString("entryseq"));
				}
			}
			// 配置码
			if ("2".equals(configproperties) || "3".equals(configproperties)) {
				// 独立子件，独立子阶取配置清单上的配置码
				treeEntryObj.put("configcode", proConfigRow.getLong("masterconfigcode"));
			} else {
				treeEntryObj.put("configcode", 0L);
			}
			treeEntryObj.put("configlistid", proConfigRow.getLong("id"));
			treeEntryObj.put("prodorgid", proConfigRow.getLong("prodorgid"));
			treeEntryObj.put("prodMatId", prodMatId);
			//数量
			treeEntryObj.put("num", num);
			treeArray.add(treeEntryObj);
		}
		return treeArray;
	}

	/** 返回结果：key:featureDefId,value：相同特征定义ID的特征信息 */
	public Map<String, List<Map<String, Object>>> getSelectedFeatureVal(Row proConfigListRow,
			Map<Long, List<Map<String, Object>>> featureValMap) {
		// An empty map is returned when there are no feature values at all or none for this
		// configuration list.
		Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls = new HashMap<String, List<Map<String, Object>>>();
		if (featureValMap == null || featureValMap.isEmpty())
			return newFeatureDefAndValueColls;
		long proConfigListId = proConfigListRow.getLong("id");
		List<Map<String, Object>> featureValList = featureValMap.get(proConfigListId);
		if (featureValList == null || featureValList.isEmpty())
			return newFeatureDefAndValueColls;

		int size = featureValList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> entryMap = featureValList.get(i);
			Object featureObj = entryMap.get("featuredefno");
			if (featureObj == null)
				continue;
			String featureDefId = featureObj.toString();
			// Each distinct definition is grouped once, but every grouping rescans the whole list,
			// so work grows with rows times distinct definitions. Rows keep their original order,
			// and rows without featuredefno are skipped here and in the grouping.
			if (!newFeatureDefAndValueColls.containsKey(featureDefId)) {
				List<Map<String, Object>> col = getTheSameFeatureValOfFeatureDef(featureValList, featureDefId);
				newFeatureDefAndValueColls.put(featureDefId, col);
			}
		}
		return newFeatureDefAndValueColls;

	}

	/** 取出相同的featureDefId的特征值信息 */
	public List<Map<String, Object>> getTheSameFeatureValOfFeatureDef(List<Map<String, Object>> featureValList,
			String id) {
		List<Map<String, Object>> sameFeatureValList = new ArrayList<Map<String, Object>>(10);
		int size = featureValList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> entryMap = featureValList.get(i);
			Object featureObj = entryMap.get("featuredefno");
			if (featureObj == null)
				continue;
			String featureDefId = featureObj.toString();
			if (featureDefId != null && featureDefId.equals(id)) {
				sameFeatureValList.add(entryMap);
			}
		}
		return sameFeatureValList;
	}

	
	/**
	 * ORM field list whose aliases match the columns of getFeatureDataSet.
	 */
	public String getFeatureFields(){
		StringBuilder sb = new StringBuilder("id");
		sb.append(",entryentity.featureid as featureid");
		sb.append(",entryentity.itemselector as itemselector");
		return sb.toString();
	}
	
	/**
	 * Aliases match getFeatureValueDataSet, so either source yields rows that getProComfigFeature
	 * can read.
	 */
	public String getFeatureValFields(){
		StringBuilder sb = new StringBuilder("id");
		sb.append(",featuretreeentryentity.featuredefno.id as featuredefno");
		sb.append(",featuretreeentryentity.featuredefno.number as featuredefnum");
		sb.append(",featuretreeentryentity.entryvalue as entryvalue");
		sb.append(",featuretreeentryentity.entryvaluename as entryvaluename");
		return sb.toString();
	}

	/** RetFromLine集合列名 */
	public List<String> getRetField() {
		List<String> fieldList = new ArrayList<String>(64);
		fieldList.add("pid"); // 父节点ID
		fieldList.add("id");// id 标识ID
		fieldList.add("createorg");// 组织
		fieldList.add("pmaterial");// 父物料
		fieldList.add("pmaterialmftinfo");// 父物料MFT属性
		fieldList.add("pversion");// 父BOM版本
		fieldList.add("superbomid");// 父BOM
		fieldList.add("number");// 父BOM编号
		fieldList.add("entryseq");// 明细序号
		fieldList.add("entrytype");// 明细类型
		fieldList.add("superbomentryid"); // 父BOM明细ID
		fieldList.add("entrymaterial");// 子件物料名称
		fieldList.add("entrymaterial_id"); // 子件物料ID
		fieldList.add("entryversion");// 子件版本
		fieldList.add("entrymaterialattr");// 子件特征物料属性
		fieldList.add("entryunit");// 单位名
		fieldList.add("entryqtytype");// 用量类型
		fieldList.add("entryauxproperty");// 辅助属性
		fieldList.add("entryvaliddate");// Bom生效日期
		fieldList.add("entryinvaliddate");// Bom失效日期
		fieldList.add("entryscraprate");// 损耗率(%)
		fieldList.add("entryfixscrap");// 固定损耗量
		fieldList.add("entryqtynumerator");// 用量分子
		fieldList.add("entryqtydenominator");// 用量分母
		fieldList.add("parentqty");// 母件数量
		fieldList.add("entryqty");
		fieldList.add("entryisjumplevel");
		fieldList.add("issolid");
		fieldList.add("workentryqty");
		fieldList.add("workcenter");
		fieldList.add("workstation");
		fieldList.add("routeId");
		fieldList.add("isauxbom");
		return fieldList;
	}

	/**
	 * Fills the caller's collections: each configuration list id goes into idSet, and each header
	 * material goes into a set keyed by create org. For example, rows (org 100, mat 1), (100, 2)
	 * and (200, 1) give {100: {1, 2}, 200: {1}}. The data set is closed at the end.
	 */
	public void initProConfigData(DataSet proConfigListDataSet, Set<Long> idSet,
			Map<Long, Set<Long>> materialMap) {
		while (proConfigListDataSet.hasNext()) {
			Row row = proConfigListDataSet.next();
			Long id = row.getLong("id");
			idSet.add(id);
			long headMaterialId = row.getLong("materielno");
			long createOrgId = row.getLong("createorg");
			Set<Long> materialIdSet = materialMap.get(createOrgId);
			if (materialIdSet == null)
				materialIdSet = new HashSet<Long>(16);
			materialIdSet.add(headMaterialId);
			materialMap.put(createOrgId, materialIdSet);
		}
		proConfigListDataSet.close();
	}
	/**
	 * 构建BOM匹配条件并查询BOM
	 *
	 * @param orgIdStr
	 *            组织ID
	 * @param bomIdStr
	 *            superbomid
	 * @param matId
	 * @param proConfigRow
	 *            配置清单行
	 * @param bomVer
	 *            superbomverid
	 * @return
	 */
	public DataSet getSuperBom(String orgIdStr, String bomIdStr, long matId, Row proConfigRow, String bomVer,
			long superBomType, BigDecimal num) {
		long headMaterialId = proConfigRow.getLong("materielno");
		// Only -1 falls back to the header material here; 0 is used as given, unlike in
		// matchEntryRetVal.
		if(matId == -1) {
			matId = headMaterialId;
		}
		// An empty or null org or BOM id becomes -1, and -1 for the BOM id means no explicit BOM.
		long orgId = -1;
		if (orgIdStr != null && !"".equals(orgIdStr)) {
			orgId = Long.parseLong(orgIdStr);
		}
		long bomId = -1;
		if (bomIdStr != null && !"".equals(bomIdStr)) {
			bomId = Long.parseLong(bomIdStr);
		}
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter material = new QFilter("materialid", "=", matId);
		QFilter superBomIds = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
		// An empty version matches version 0.
		QFilter versionFilter = new QFilter("version", "=",
				bomVer != null && !"".equals(bomVer) ? Long.parseLong(bomVer) : 0L);
		QFilter replaceNoFilter = new QFilter("replaceno", "=", 0L);
		QFilter auxPropFilter = new QFilter("auxproperty", "=", 0L);
		QFilter configCeode = new QFilter("configuredcode", "=", 0L);
		QFilter bomTypeFilter = new QFilter("type", "=", superBomType);

		QFilter[] superBomFilter = { material, superBomIds, status, enable, versionFilter, replaceNoFilter,
				auxPropFilter, bomTypeFilter, configCeode };
		// An explicit BOM id replaces the whole filter array, so status, enable, version, type,
		// material and org limits no longer apply.
		if (bomId != -1) {
			QFilter bomIdFilter = new QFilter("id", "=", bomId);
			superBomFilter = new QFilter[]{bomIdFilter};
		}
		// The selected properties depend on num through ParseFeatureListToMatListBusiness, and
		// results are ordered by id.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
				ParseFeatureListToMatListBusiness.getPropertiesWithQuerySuperBom(num), superBomFilter, "id");
	}

	/**
	 * Joins with an underscore, for example getKeyString(2001, 100) gives "2001_100"; getCofigPlan
	 * passes the material first and the org second.
	 */
	public static String getKeyString(long first, long second) {
		return first + "_" + second;
	}

	/** 批量获取配置方案 */
	public Map<String, Map<String, Object>> getCofigPlan(long matId, Map<Long, Set<Long>> materialOrgMap) {
		Map<String, Map<String, Object>> dataMap = new HashMap<String, Map<String, Object>>(16);
		long startTime = System.currentTimeMillis();
		if (materialOrgMap != null) {
			for (Map.Entry<Long, Set<Long>> entrys : materialOrgMap.entrySet()) {
				Set<Long> materialIdSet = entrys.getValue();
				long createOrgId = entrys.getKey();
				QFilter schemeIds = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", createOrgId);
				QFilter materialnum = new QFilter("materielnum", "in", materialIdSet);
				QFilter status = new QFilter("status", "=", "C");
				QFilter enable = new QFilter("enable", "=", "1");
				String fields = "id,bomexpandconfig.superbomtype superbomtype,materielnum,configtype";
				DataSet proConfigSchemeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"pdm_proconfigscheme", fields, new QFilter[] { schemeIds, materialnum, status, enable }, null);
				try {
					while (proConfigSchemeDataSet.hasNext()) {
						Row row = proConfigSchemeDataSet.next();
						long materialId = row.getLong("materielnum");
						long id = row.getLong("id");
						long superbomtype = row.getLong("superbomtype");
						String configtype = row.getString("configtype");
						String keyString = getKeyString(materialId, createOrgId);
						Map<String, Object> schemeInfo = new HashMap<String, Object>(16);
						schemeInfo.put("id", id);
						schemeInfo.put("superbomtype", superbomtype);
						schemeInfo.put("configtype", configtype);
						dataMap.put(keyString, schemeInfo);
					}
				} finally {
					if (proConfigSchemeDataSet != null) {
						proConfigSchemeDataSet.close();
					}
				}
			}
		}
		long costTime = System.currentTimeMillis() - startTime;
		logger.info("mmc-pdm-queryProconfigschemeData,cost:" + costTime + "ms");
		return dataMap;
	}
	
	/**
	 * 获取特征数据，返回 结构为id,featureid,itemselector
	 * 
	 * @param proConfigListIdSet
	 * @return
	 */
	public DataSet getFeatureDataSet(Set<Long> proConfigListIdSet) {
		// Raw SQL on the scm route; appendIn expands the id set into the IN condition as
		// parameters.
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" fid as ").append("id");
		sb.append(",ffeatureid as featureid");
		sb.append(",fitemselector as itemselector");
		sb.append(" from t_pdm_prodconffeaturedef ");
		sb.append(" where  ");
		sb.appendIn("fid", proConfigListIdSet.toArray());
		return DB.queryDataSet(this.getAlgoxKeyString("getFeatureDataSet"), scmDBRoute, sb);
	}

	/**
	 * Builds the query tag, for example
	 * "kd.mmc.pdm.business.proconfig.proconfiglist.ProductConfigCommonBusiness_getFeatureDataSet".
	 */
	private String getAlgoxKeyString(String paramString) {
		return ProductConfigCommonBusiness.class.getName() + '_' + paramString;
	}

	/**
	 * 获取特征数据值，返回 结构为id,featuredefno,featuredefnum,entryvalue,entryvaluename
	 * 
	 * @param proConfigListIdSet
	 * @return
	 */
	public DataSet getFeatureValueDataSet(Set<Long> proConfigListIdSet) {
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" a.fid as ").append("id");
		sb.append(",a.ffeaturedefnoid as ").append("featuredefno");
		sb.append(",b.fnumber as ").append("featuredefnum");
		sb.append(",a.fentryvalue as ").append("entryvalue");
		sb.append(",a.fentryvaluename as entryvaluename");
		sb.append(" from t_pdm_prodconffeatureval a ");
		//特征定义
		sb.append(" inner join  t_pdm_featuredefinition b on a.ffeaturedefnoid = b.fid ");
		sb.append(" where  ");
		sb.appendIn("a.fid", proConfigListIdSet.toArray());
		return DB.queryDataSet(this.getAlgoxKeyString("getFeatureValueDataSet"), scmDBRoute, sb);
	}
	
	/**
	 * 获取是否分批计算参数
	 * @return
	 */
	public boolean getIsBatchCompute() {
		return PdmParamSetHelper.getBooleanParamValue(PARAM_ISBATCHCOMPUTE);
	}
	
	/**
	 * 获取一次传递的记录条数
	 * @return
	 */
	public int getOneBatchCount() {
		return PdmParamSetHelper.getIntParamValue(PARAM_ONEBATCHCOUNT);
	}
	
	/**
	 * 获取消息队列名称
	 * @return
	 */
	public String getExpandQueue() {
		return PdmParamSetHelper.getStringParamValue(PARAM_CONSUMERQUEUE);
	}

	/**
	 * 获取redis缓存路径
	 * @return
	 */
	public String getRedisPath() {
		String defValue = PdmParamSetHelper.getStringParamValue(PARAM_REDISPATH);
		// A missing or empty parameter falls back to the fixed cache region name.
		if(StringUtils.isEmpty(defValue)) {
			defValue = "mmc-pdm-configbomsearch";
		}
		return defValue;
	}
	/**
	 * 获取redis失效时间
	 * @return
	 */
	public int getRedisTimeOutLong() {
		return PdmParamSetHelper.getIntParamValue(PARAM_REDISTIMELONG);
	}

	/**
	 * 缓存redis
	 * @param dealJsonData
	 * @param paramsJson
	 */
	public List<String> cacheRedisValue(JSONObject dealJsonData, JSONObject paramsJson) {
		// Each top-level key of dealJsonData is taken as a configuration id, and its JSON object
		// is stored as a string under "<configId>_<paramKey>". The returned keys let callers read
		// the entries back.
		String cacheRedisPath = getRedisPath();
		Set<String> configIdStrSet = dealJsonData.keySet();
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);
		// The configured value is passed unchanged to cache.put as the expiry.
		int timeOutLong = getRedisTimeOutLong();
		String keyString = getParamKeyString(paramsJson);
		List<String> configKeyStringList = new ArrayList<String>(configIdStrSet.size());
		for(String configIdStr:configIdStrSet) {
			 JSONObject jsObj =  dealJsonData.getJSONObject(configIdStr);
			 String configKeyString = configIdStr + '_' + keyString;
			 setCache(cache,configKeyString,jsObj,timeOutLong);
			 configKeyStringList.add(configKeyString);  
		}
		return configKeyStringList;
	}

	private void setCache(DistributeSessionlessCache cache, String configKeyString, JSONObject jsObj, int timeOutLong) {
		 cache.put(configKeyString, jsObj.toJSONString(), timeOutLong);
	}

	/**
	 * 参数key串
	 * @param paramsJson
	 * @return
	 */
	public String getParamKeyString(JSONObject paramsJson) {
		// A missing search time is set to now and written back into paramsJson, so later calls
		// with the same object build the same key.
		Date dateTime = paramsJson.getDate("searchTime");
		if(dateTime == null) {
			dateTime = new Date();
			paramsJson.put("searchTime",dateTime);
		}
		// isNeedProRoute must be present, because the Boolean result is unboxed into a primitive.
		boolean isNeedProRoute = paramsJson.getBoolean("isNeedProRoute");
		String model = paramsJson.getString("model");
		String matIdStr = paramsJson.getString("matId");
		String bomVer = paramsJson.getString("bomVer");
		BigDecimal num = paramsJson.getBigDecimal("num");
		String workCenter = paramsJson.getString("workCenter");
		// When absent, purchaseExpand defaults to true and uuid defaults to 0.
		boolean purchaseExpand = true;
		if(paramsJson.containsKey("purchaseExpand")) {
			 purchaseExpand = paramsJson.getBoolean("purchaseExpand");
		}
		Long uuid = 0l;
		if(paramsJson.containsKey("uuid")) {
			 uuid = paramsJson.getLong("uuid");
		}
		StringBuilder sb = new StringBuilder();
		sb.append(uuid);
		sb.append('_');
		// Depending on the platform setting, the time part of the key is the day as yyyy-MM-dd or
		// the exact milliseconds, so cached results are shared for a whole day or only for one
		// instant.
		boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
		if(!isBomExpandTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sb.append(sdf.format(dateTime));
		}else {
			sb.append(dateTime.getTime());
		}
		sb.append('_');
		sb.append(isNeedProRoute);
		sb.append('_');
		// A null model is appended as "null", while null matId, bomVer and workCenter become
		// empty. For example, uuid 7, route false, model A, matId 2001, bomVer null, num 1,
		// workCenter null and purchaseExpand true give "7_<time>_false_A_2001__1__true".
		sb.append(model);
		sb.append('_');
		sb.append(matIdStr == null ? "" : matIdStr);
		sb.append('_');
		sb.append(bomVer == null ? "" : bomVer);
		sb.append('_');
		sb.append(num);
		sb.append('_');
		sb.append(workCenter == null ? "" : workCenter);
		sb.append('_');
		sb.append(purchaseExpand);
		return sb.toString();
	}

}
