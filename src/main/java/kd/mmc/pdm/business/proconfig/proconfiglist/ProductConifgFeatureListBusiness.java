/*
 * Looks up product configuration records by configuration id and returns, for each id, the
 * features and feature values stored on them. getJsonProdConfigFeatureList checks the id list and
 * loads matching pdm_productconfigure records from cache using the fields from getSelectFields. It
 * then hands them to dealJsonData. dealJsonData matches each record to a requested id through
 * getFromTreeEntryConfigCode, groups its feature rows by feature id, and appends an empty entry
 * for every requested id no record matched. The only shared state is the lazily created singleton.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.log4j.Logger;

public class ProductConifgFeatureListBusiness {

	private static Logger logger = Logger.getLogger(ProductConifgFeatureListBusiness.class);

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private volatile static ProductConifgFeatureListBusiness productConifgFeatureListBusiness = null;

	/**
	 * The field is tested once without the lock and again inside it, so at most one instance is
	 * created and later calls skip synchronization.
	 */
	public static ProductConifgFeatureListBusiness getInstance() {
		if (productConifgFeatureListBusiness == null) {
			synchronized (ProductConifgFeatureListBusiness.class) {
				if (productConifgFeatureListBusiness == null) {
					productConifgFeatureListBusiness = new ProductConifgFeatureListBusiness();
				}
			}
		}

		return productConifgFeatureListBusiness;
	}

	/**
	 * Returns a map with status, erroMsg and data. An empty or null id list, or any exception
	 * while loading or building, gives status false and data null. Otherwise the JSONObject from
	 * dealJsonData is returned, which is itself a Map. isPricerelation keeps only features flagged
	 * ispricerelation.
	 */
	public Map<String, Object> getJsonProdConfigFeatureList(boolean isPricerelation, List<Long> configCodeList) {

		Map<String, Object> resultMap = new HashMap<>(16);

		if (configCodeList == null || configCodeList.isEmpty()) {
			resultMap.put("status", Boolean.FALSE);
			resultMap.put("erroMsg", ResManager.loadKDString("传入的配置号ID集合为空，请检查参数。", "ProductConifgFeatureListBusiness_0",
					"mmc-pdm-business", new Object[0]));
			resultMap.put("data", null);
			return resultMap;
		}

		logger.info("config_code: " + Arrays.toString(configCodeList.toArray()));

		try {

			QFilter configCode = new QFilter("masterconfigcode", "in", configCodeList);
			// loadFromCache returns the records keyed by primary key; only the values are used
			// afterwards.
			Map<Object, DynamicObject> retMap = BusinessDataServiceHelper.loadFromCache("pdm_productconfigure",
					getSelectFields(), new QFilter[] { configCode });

			return dealJsonData(configCodeList, isPricerelation, retMap);
		} catch (Exception e) {
			resultMap.put("status", Boolean.FALSE);
			resultMap.put("erroMsg", e.getMessage());
			resultMap.put("data", null);
			return resultMap;
		}
	}

	/**
	 * 构建返回的json数据
	 */
	private JSONObject dealJsonData(List<Long> configCodeList, boolean isPriceRelation,
			Map<Object, DynamicObject> retMap) {
		// Status is true even when nothing is found; each id reports its own outcome inside data.
		JSONObject resultJson = new JSONObject();
		resultJson.put("status", Boolean.TRUE);
		resultJson.put("erroMsg", ResManager.loadKDString("查询成功", "ProductConifgFeatureListBusiness_2",
				"mmc-pdm-business", new Object[0]));

		// When nothing is loaded, data is an empty string rather than an array, and the requested
		// ids are not listed.
		if (retMap == null || retMap.isEmpty() || configCodeList == null) {
			resultJson.put("data", "");
			return resultJson;
		}

		Set<Map.Entry<Object, DynamicObject>> entrySet = retMap.entrySet();
		// Collects the requested ids that some record matched; it is used after the loop to report
		// the rest.
		Set<Long> findCode = new HashSet<>(8);

		JSONArray dataJson = new JSONArray();
		for (Map.Entry<Object, DynamicObject> entry : entrySet) {
			DynamicObject entryObj = entry.getValue();
			DataEntityPropertyCollection parentprop = entryObj.getDataEntityType().getProperties();
			// 找到满足条件的配置号
			Long configCodePK = 0L;
			// 0 means the record's masterconfigcode is not among the requested ids, so no features
			// are gathered for it.
			configCodePK = getFromTreeEntryConfigCode(entryObj, configCodeList);

			if (configCodePK != 0L) {
				findCode.add(configCodePK);
			}

			JSONObject configIDObj = new JSONObject();
			JSONObject configListObj = new JSONObject();

			JSONArray featureJSONArray = new JSONArray();
			if (configCodePK != 0L) {

				if (parentprop.containsKey("entryentity")) {
					DynamicObjectCollection entityEntryDOC = entryObj.getDynamicObjectCollection("entryentity");
					// All four maps are keyed by the feature id as a string: value lists, the rows
					// behind those values, and the feature number and name.
					Map<String, List<String>> featureValueMap = new HashMap<>(4);
					Map<String, List<DynamicObject>> featureValueInfoMap = new HashMap<>(4);
					Map<String, String> featureNumberMap = new HashMap<>(4);
					Map<String, String> featureNameMap = new HashMap<>(4);
					// 每个特征号对应多个特征值

					for (int i = 0; i < entityEntryDOC.size(); i++) {
						DynamicObject entityEntryDO = entityEntryDOC.get(i);
						if (entityEntryDO == null) {
							continue;
						}
						DynamicObject featureDO = entityEntryDO.getDynamicObject("featureid");
						Long featurePk = 0L;
						// 要返回的特征值
						List<String> featureValueList;
						// 要返回的特征值信息
						List<DynamicObject> featureValueInfoList;
						// 创建 特征号-特征值 map
						if (featureDO != null) {
							// 取出特征号ID
							featurePk = featureDO.getLong("id");
							// 取出特征号
							String featureNumber = featureDO.getString("number");
							featureNumberMap.put(featurePk.toString(), featureNumber);
							// 取出特征名
							String featureName = featureDO.getString("name");
							featureNameMap.put(featurePk.toString(), featureName);
							// 仅含价差的
							boolean ispricerelation = featureDO.getBoolean("ispricerelation");
							// A feature not flagged ispricerelation gets no list when filtering.
							// Its own row is dropped, and so is any following row that only
							// carries its featurenumberid.
							if (isPriceRelation && !ispricerelation) {
								// 不满足，则跳过
								continue;
							}
							// A row with a feature reference starts a new list. If an earlier row
							// had the same feature id, the put below replaces that earlier list.
							featureValueList = new ArrayList<>(4);
							featureValueInfoList = new ArrayList<>(4);
						} else {
							// 特征号为空，则按特征号ID取已有的列表
							String featureNumberId = entityEntryDO.getString("featurenumberid");
							// A row without a feature reference continues the list stored under
							// its featurenumberid. For example, row A (featureid 101, value x)
							// then row B (featurenumberid "101", value y) gives [x, y] under
							// "101". A null or non-numeric id leaves featurePk at 0, and an id
							// with no stored list leaves both lists null; either way the row is
							// ignored.
							if (Pattern.matches("^[0-9]+$", String.valueOf(featureNumberId))) {
								featurePk = Long.parseLong(featureNumberId);
							}
							// 特征值列表
							featureValueList = featureValueMap.get(featureNumberId);
							featureValueInfoList = featureValueInfoMap.get(featureNumberId);
						}

						String featureValue = entityEntryDO.getString("featurevalue");

						// The two lists are always null or non-null together, because they are
						// created or looked up as a pair.
						if (featureValueList != null && featurePk > 0L) {
							featureValueList.add(featureValue);
							featureValueInfoList.add(entityEntryDO);
							featureValueMap.put(featurePk.toString(), featureValueList);
							featureValueInfoMap.put(featurePk.toString(), featureValueInfoList);
						}
					}
					for (Map.Entry<String, List<String>> feature : featureValueMap.entrySet()) {
						String pkValue = feature.getKey();
						List<String> value = feature.getValue();
						JSONObject featureJson = new JSONObject();
						featureJson.put("featureid", pkValue);
						featureJson.put("featurenumber", featureNumberMap.get(pkValue));
						featureJson.put("featurename", featureNameMap.get(pkValue));
						featureJson.put("featurevalue", value);
						// 特征值信息
						List<DynamicObject> featureValueInfoList = featureValueInfoMap.get(pkValue);
						List<Map<String, String>> featureValueInfo = getFeatureInfoJson(featureValueInfoList);
						// getFeatureInfoJson returns null for a missing or empty list, which is
						// written as an empty string.
						featureJson.put("featurevalueinfo", featureValueInfo == null ? "" : featureValueInfo);

						featureJSONArray.add(featureJson);
					}
				}
			}

			// 状态
			configListObj.put("status", Boolean.TRUE);
			// 错误信息
			String msg = "";
			// A matched record with no feature left after filtering still reports status true,
			// with the not-found message naming its id.
			if (featureJSONArray == null || featureJSONArray.size() == 0) {
				msg = String.format(ResManager.loadKDString("产品配置号【%1$s】不存在对应的产品配置清单。",
						"ProductConifgFeatureListBusiness_5", "mmc-pdm-business", new Object[0]), configCodePK);
			} else {
				msg = ResManager.loadKDString("查询成功", "ProductConifgFeatureListBusiness_2", "mmc-pdm-business",
						new Object[0]);
			}
			configListObj.put("erroMsg", msg);

			configListObj.put("featurelist", featureJSONArray);
			configIDObj.put(String.valueOf(configCodePK),configListObj);
			dataJson.add(configIDObj);
		}

		// Requested ids that no record matched get a not-found entry with an empty feature list.
		// Null ids are skipped, and an unmatched id listed twice appears twice.
		if (findCode.size() < configCodeList.size()) {
			for (int i = 0; i < configCodeList.size(); i++) {
				Long cofigCode = configCodeList.get(i);

				if (cofigCode != null && !findCode.contains(cofigCode)) {
					JSONObject configIDJson = new JSONObject();
					JSONObject configListObj = new JSONObject();
					// 状态
					configListObj.put("status", Boolean.TRUE);

					configListObj.put("erroMsg", String.format(ResManager.loadKDString("产品配置号【%1$s】不存在对应的产品配置清单。",
							"ProductConifgFeatureListBusiness_1", "mmc-pdm-business", new Object[0]), cofigCode));

					configListObj.put("featurelist", new JSONArray());

					configIDJson.put(String.valueOf(cofigCode),configListObj);
					dataJson.add(configIDJson);

				}
			}
		}

		resultJson.put("data", dataJson);
		logger.info("config_code result: " + (resultJson == null ? "" : resultJson.toString()));
		return resultJson;
	}

	/**
	 * Turns each stored row into a two-key map of featurevalue and featurevaluename, kept in
	 * grouping order; null or empty input gives null.
	 */
	private List<Map<String, String>> getFeatureInfoJson(List<DynamicObject> entryList) {

		if (entryList == null || entryList.isEmpty()) {
			return null;
		}

		List<Map<String, String>> featureValueInfo = new ArrayList<>(8);
		for (int i = 0; i < entryList.size(); i++) {
			DynamicObject entityEntryDO = entryList.get(i);

			Map<String, String> featureValueInfoMap = new HashMap<>(2);

			// 取出特征值
			String featureValue = entityEntryDO.getString("featurevalue");
			String featureValueName = entityEntryDO.getString("featurevaluename");

			featureValueInfoMap.put("featurevalue", featureValue);
			featureValueInfoMap.put("featurevaluename", featureValueName);

			featureValueInfo.add(featureValueInfoMap);

		}

		return featureValueInfo;
	}


	/**
	 * 获取满足条件的配置号内码
	 */
	private long getFromTreeEntryConfigCode(DynamicObject entryObj, List<Long> configCodeList) {
		// Returns the id of the record's masterconfigcode when the requested list contains it,
		// else 0. The long is boxed to Long for contains, so it matches by value.
		long configCodePK = 0;
		if (entryObj != null && configCodeList != null && !configCodeList.isEmpty()) {
			DynamicObject configCodeDO = entryObj.getDynamicObject("masterconfigcode");
			if (configCodeDO != null) {
				long configCodeID = configCodeDO.getLong("id");
				if (configCodeList.contains(configCodeID)) {
					configCodePK = configCodeID;
				}
			}

			return configCodePK;
		}
		return configCodePK;
	}

	/**
	 * 查询字段
	 */
	private String getSelectFields() {
		// The entryentity.featureid sub-fields must be selected so that number, name and
		// ispricerelation can be read from featureid in dealJsonData.
		StringBuilder sb = new StringBuilder("id,number,createorg");
		sb.append(',').append("masterconfigcode");
		sb.append(",treeentryentity.pid");
		sb.append(",treeentryentity.id");
		sb.append(",treeentryentity.entrymaterial");
		sb.append(",treeentryentity.configcode");
		sb.append(",entryentity.id");
		sb.append(",entryentity.featurenumberid");
		sb.append(",entryentity.featureid");
		sb.append(",entryentity.featurevalue");
		sb.append(",entryentity.featurevaluename");
		sb.append(",entryentity.featureid.ispricerelation");
		sb.append(",entryentity.featureid.number");
		sb.append(",entryentity.featureid.name");
		return sb.toString();
	}

}
