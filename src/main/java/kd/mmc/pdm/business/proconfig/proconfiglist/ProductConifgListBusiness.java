/*
 * Builds configured BOM results for product configurations selected by master configuration id.
 * getProdConfigListByFeature reads the request JSON and loads the configuration heads.
 * initProConfigData fills in their ids and a material-organization map, and the feature and
 * feature value datasets become maps. dealJsonData then walks each head: it finds a configuration
 * plan by header material and creating organization, requires configtype 2, and fetches a super
 * BOM. ParseFeatureListToMatListBusiness expands that BOM into tree entries. Results are keyed by
 * master configuration code; with cacheRedis the data becomes Redis keys and the cache path.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品配置清单信息获取
 */
public class ProductConifgListBusiness extends ProductConfigCommonBusiness {
	private final static Log logger = LogFactory.getLog(ProductConifgListBusiness.class);
	private static ProductConifgListBusiness productConifgListBusiness = null;

	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static ProductConifgListBusiness getInstance() {
		if (productConifgListBusiness == null) {
			productConifgListBusiness = new ProductConifgListBusiness();
		}
		return productConifgListBusiness;

	}

	public JSONObject getJsonProdConfigList(List<Long> configCodeList) {

		return new JSONObject();

	}

	/**
	 * 按特征查询产品配置清单
	 *
	 * @param params json参数，含configCodeList、searchTime、bomId、model、matId、num、isNeedProRoute、cacheRedis等
	 */
	public JSONObject getProdConfigListByFeature(String params) {
		logger.info(String.format(ResManager.loadKDString("调用接口开始，调用参数:%s。", "ProductConifgListBusiness_0", "mmc-pdm-business", new Object[0]), params));

		JSONObject res = new JSONObject();
		try {
			JSONObject paramsJson = JSONObject.parseObject(params);
			Date dateTime = paramsJson.getDate("searchTime");
			boolean isNeedProRoute = paramsJson.getBoolean("isNeedProRoute");
			String model = paramsJson.getString("model");
			String matIdStr = paramsJson.getString("matId");
			String bomVer = paramsJson.getString("bomVer");
			BigDecimal num = paramsJson.getBigDecimal("num");
			// configCodeList is required: if it is absent, get returns null and toString throws,
			// which the outer catch turns into a KDBizException.
			List<Long> configCodeList = JSONObject.parseArray(paramsJson.get("configCodeList").toString(), Long.class);
			String orgId = paramsJson.getString("org");
			String bomId = paramsJson.getString("bomId");
			String workCenter = paramsJson.getString("workCenter");
			// purchaseExpand defaults to true and cacheRedis to false when their keys are absent.
			boolean purchaseExpand = true;
			if (paramsJson.containsKey("purchaseExpand")) {
				purchaseExpand = paramsJson.getBoolean("purchaseExpand");
			}
			boolean isCacheRedis = false;
			if (paramsJson.containsKey("cacheRedis")) {
				isCacheRedis = paramsJson.getBoolean("cacheRedis");
			}

			// Quantity falls back to 1 for model_pom, a missing num or zero; for example num 0, or
			// num 5 with model_pom, both become 1.
			if ("model_pom".equals(model) || (null == num) || BigDecimal.ZERO.compareTo(num) == 0) {
				num = BigDecimal.ONE;
			}
			// -1 marks a missing matId and is passed on as is. dealJsonData falls back to the
			// head's materielno when naming the material in a missing-BOM message.
			long matId = -1L;
			if (matIdStr != null && !"".equals(matIdStr)) {
				matId = Long.parseLong(matIdStr);
			}

			QFilter configCode = new QFilter("masterconfigcode", "in", configCodeList);
			DataSet proConfigListDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"pdm_productconfigure", ParseFeatureListToMatListBusiness.getHeadFields(),
					new QFilter[] { configCode }, "id");
			// The copy is taken before proConfigListDs goes to initProConfigData, so dealJsonData
			// gets its own pass over the same heads; the finally below closes the copy.
			DataSet proConfigListDataSet = proConfigListDs.copy();
			Set<Long> proConfigListIdSet = new HashSet<>(configCodeList.size());
			Map<Long, Set<Long>> materialOrgMap = new HashMap<>(16);
			initProConfigData(proConfigListDs, proConfigListIdSet, materialOrgMap);
			Map<Long, List<Map<String, Object>>> featureMap = new HashMap<>(16);
			Map<Long, List<Map<String, Object>>> featureValMap = new HashMap<>(16);
			// With no heads found, the feature queries are skipped and both maps stay empty.
			if (!proConfigListIdSet.isEmpty()) {
				DataSet featureDataSet = getFeatureDataSet(proConfigListIdSet);
				DataSet featureValDataSet = getFeatureValueDataSet(proConfigListIdSet);
				featureMap = getProComfigFeature(featureDataSet);
				featureValMap = getProComfigFeature(featureValDataSet);
			}

			JSONObject resJson = null;
			try {
				resJson = dealJsonData(proConfigListDataSet, "featureCheck", dateTime, isNeedProRoute, matId, model,
						bomVer, num, workCenter, purchaseExpand, featureMap, featureValMap, materialOrgMap, bomId,
						orgId);
			} catch (Exception e) {
				logger.error(e);
				throw e;
			} finally {
				proConfigListDataSet.close();
			}
			// An empty result, for example when every head's plan has a configtype other than 2,
			// reports failed.
			if (resJson != null && !resJson.isEmpty()) {
				res.put("status", "success");
				res.put("data", resJson);
				res.put("msg", ResManager.loadKDString("查询成功", "ProductConifgListBusiness_2", "mmc-pdm-business", new Object[0]));
				// With cacheRedis, cacheRedisValue receives the full result and the request. The
				// caller then gets only the returned key list and the Redis path, not the result
				// itself.
				if (isCacheRedis) {
					List<String> configIdKeyList = cacheRedisValue(resJson, paramsJson);
					JSONObject ret = new JSONObject();
					ret.put("configIdKeyList", configIdKeyList);
					ret.put("redisCachePath", getRedisPath());
					res.put("data", ret);
				}

			} else {
				res.put("status", "failed");
				res.put("data", new JSONObject());
				res.put("msg",
						ResManager.loadKDString("查询结果为空，请检查配置号或查询时间。", "ProductConifgListBusiness_1", "mmc-pdm-business", new Object[0]));
			}

		} catch (Exception e) {
			// Any failure ends in a KDBizException with error code parseException, so the method
			// returns normally only on success or an empty result.
			res.put("status", "failed");
			res.put("msg", String.format(ResManager.loadKDString("接口执行错误:%s", "ProductConifgListBusiness_13", "mmc-pdm-business", new Object[0]), e.toString()));
			res.put("data", new JSONObject());
			throw new KDBizException(e,
					new ErrorCode("parseException",
							ResManager.loadKDString("接口执行错误:", "ProductConifgListBusiness_3", "mmc-pdm-business", new Object[0])),
					"");
		}
		logger.info(String.format(ResManager.loadKDString("调用接口结束，调用结果:%s。", "ProductConifgListBusiness_10", "mmc-pdm-business", new Object[0]), res.get("status")));
		return res;
		
	}

	/**
	 * Produces one entry per head, keyed by masterconfigcode, holding status, errorMsg and
	 * StackTrace, plus treeentryentity when expansion runs. A later head with the same code
	 * overwrites an earlier one.
	 */
	private JSONObject dealJsonData(DataSet proConfigListDataSet, String type, Date dateTime, boolean isNeedProRoute,
			long matId, String model, String bomVer, BigDecimal num, String workCenter, boolean purchaseExpand,
			Map<Long, List<Map<String, Object>>> featureMap, Map<Long, List<Map<String, Object>>> featureValMap,
			Map<Long, Set<Long>> materialOrgMap, String bomId, String searchOrgId) throws Exception {

		JSONObject resutJson = new JSONObject();

		if (proConfigListDataSet == null || proConfigListDataSet.isEmpty()) {
			return resutJson;
		}
		// Plans are fetched once for all heads and looked up per head by getKeyString of material
		// and creating organization.
		Map<String, Map<String, Object>> cpMap = getCofigPlan(matId, materialOrgMap);
		while (proConfigListDataSet.hasNext()) {
			JSONObject configListObj = new JSONObject();
			Row row = proConfigListDataSet.next();
			String comfigCode = row.getString("masterconfigcode");

			long createOrgId = row.getLong("createorg");
			// 产品配置的物料
			long headMaterialId = row.getLong("materielno");
			String cpKeyString = getKeyString(headMaterialId, createOrgId);
			Map<String, Object> cpDataMap = cpMap.get(cpKeyString);
			// A head without a plan is reported failed, and the loop moves on to the next head.
			if (cpDataMap == null || cpDataMap.isEmpty()) {
				configListObj.put("status", "failed");
				configListObj.put("errorMsg",
						ResManager.loadKDString("不存在审核且可用的产品配置方案", "ProductConifgListBusiness_4", "mmc-pdm-business", new Object[0]));
				configListObj.put("StackTrace", new StackTraceElement[] {});
				resutJson.put(comfigCode, configListObj);
				continue;
			}
			long configPlanId = 0L;
			long superBomType = 0L;
			if (null != cpDataMap) {
				configPlanId = (Long) cpDataMap.get("id");
				superBomType = (Long) cpDataMap.get("superbomtype");
				String configtype = String.valueOf(cpDataMap.get("configtype"));
				// Heads whose plan configtype is not 2 are skipped and get no entry at all.
				if (!"2".equals(configtype)) {
					continue;
				}
			}

			DataSet supBomSet = getSuperBom(searchOrgId, bomId, matId, row, bomVer, superBomType, num);
			// An empty super BOM gives a failed entry naming the material number, or an empty
			// number when the material is not found. The set is closed before moving on.
			if (supBomSet.isEmpty()) {
				// 上层bom查询值为空
				Long materialId = (matId == -1L) ? row.getLong("materielno") : matId;
				DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
						"number");
				String materialNumber = (material == null) ? "" : material.getString("number");
				configListObj.put("status", "failed");
				configListObj.put("errorMsg",
						String.format(
								ResManager.loadKDString("物料[%1$s]不存在审核且可用的BOM", "ProductConifgListBusiness_9",
										"mmc-pdm-business", new Object[0]),
								materialNumber));
				configListObj.put("StackTrace", new StackTraceElement[] {});
				resutJson.put(comfigCode, configListObj);
				supBomSet.close();
				continue;

			}

			// Only the featureCheck type fills an entry; for any other type a head with a BOM adds
			// nothing.
			if ("featureCheck".equals(type)) {
				long workCenterId = -1L;
				if (workCenter != null && !"".equals(workCenter)) {
					workCenterId = Long.parseLong(workCenter);
				}
				// Selected values come from featureValMap for this head, and feature definitions
				// from featureMap by the head id.
				Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls = getSelectedFeatureVal(row,
						featureValMap);
				List<Map<String, Object>> newfeatureDefs = featureMap.get(row.getLong("id"));

				ParseFeatureListToMatListBusiness parseBusiness = new ParseFeatureListToMatListBusiness(model, dateTime,
						num, workCenterId, isNeedProRoute);
				try {
					// 开始解析
					DataSet treeEntryDataSet = parseBusiness.parase(row, supBomSet, newFeatureDefAndValueColls,
							newfeatureDefs, null, purchaseExpand, configPlanId, searchOrgId);

					// Read from the same parseBusiness after parase has run.
					Map<String, String> featureMatAttrMap = parseBusiness.getMatAttrMap();
					JSONArray treeEntryArray = createEntryRetVal(treeEntryDataSet, row, featureMatAttrMap,
							purchaseExpand, matId, num);

					configListObj.put("treeentryentity", treeEntryArray);
					configListObj.put("status", "success");
					configListObj.put("errorMsg", "");
					configListObj.put("StackTrace", new StackTraceElement[] {});
				} catch (Exception e) {
					logger.error(e);
					logger.error("配置BOM展开失败：" + e.getCause());
					configListObj.put("treeentryentity", new JSONArray());
					configListObj.put("status", "failed");
					configListObj.put("errorMsg", e.getMessage());
					configListObj.put("StackTrace", e.getStackTrace());

				}
				resutJson.put(comfigCode, configListObj);

			}

		}
		return resutJson;
	}
}
