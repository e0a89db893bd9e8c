/*
 * Expands configured product BOMs for work orders from a JSON request and returns one result entry
 * per configuration code. getConfigBomForWorkOrder reads the map of configuration ids to route ids
 * and loads approved, enabled routes. getWorkCenter turns those routes into work-center and
 * work-station sets, keyed by "center" or "station" plus the route id. The method then queries the
 * product configuration rows and groups their feature definitions and values. dealJsonData walks
 * each row, resolves its configuration plan and super BOM, and hands them to
 * ParseFeatureListToMatListBusiness; the outer method wraps the result in a status/data/msg
 * envelope.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.log4j.Logger;

public class ProConfigSearchForWorkOrderBuniesss extends ProductConfigCommonBusiness{

	private static Logger logger = Logger.getLogger(ProConfigSearchForWorkOrderBuniesss.class);
	
	private static ProConfigSearchForWorkOrderBuniesss workOrderBuniesss;
	
	/**
	 * Lazily creates one shared instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static ProConfigSearchForWorkOrderBuniesss getInstance() {
		if(workOrderBuniesss==null) workOrderBuniesss = new ProConfigSearchForWorkOrderBuniesss();
		return workOrderBuniesss;
	}
	
	/**
	 * 接口接入方法、用于解析配置BOM，根据传入的配置特征，物料，数量，根据物料，配置BOM生产版本，特征是否启用等信息进行解析
	 * 并根据传入的配置号、路线，查询路线的工作中心。
	 */
	public JSONObject getConfigBomForWorkOrder(String params) {
		logger.info(String.format(ResManager.loadKDString("调用接口开始，调用参数:%s。", "ProductConifgListBusiness_0", "mmc-pdm-business",
				new Object[0]), params));
		JSONObject res = new JSONObject();
		try {
			// configCodeList maps configuration id strings to route id strings, e.g.
			// {"1001":"2001"}; a missing configCodeList or a non-numeric id throws, which the
			// outer catch turns into a KDBizException.
			JSONObject paramsJson = JSONObject.parseObject(params);
			JSONObject configObj = paramsJson.getJSONObject("configCodeList");
			Set<String> configIdsTmp = configObj.keySet();	//由于查询路线时，不一样的配置号可能用的一样的路线，用set存储，后续去重
			Set<Long> configIds = new HashSet<Long>(configIdsTmp.size());	//配置号的ID，传入的参数为配置号的ID值
			Set<Long> routeIds = new HashSet<Long>(configIdsTmp.size());	//路线的ID
			for(String configIdStr:configIdsTmp) {
				// Blank or "0" keys and values are skipped independently, so
				// {"0":"2001","1001":""} yields configIds {1001} and routeIds {2001}.
				if(configIdStr!=null&&!"".equals(configIdStr)&&!"0".equals(configIdStr)) {
					configIds.add(Long.parseLong(configIdStr));
				}
				String val = configObj.getString(configIdStr);
				if(val!=null&&!"".equals(val)&&!"0".equals(val)) {
					routeIds.add(Long.parseLong(val));
				}
			}
			if (configIds.isEmpty()) {
				res.put("status", "failed");
				res.put("data", new JSONObject());
				res.put("msg", ResManager.loadKDString("传入配置号为空，检查传入参数。", "ProductConifgListBusiness_11", "mmc-pdm-business", new Object[0]));
				return res;
			}
			
			// Stays empty when no route id was given, so the later "center"/"station" lookups
			// return null and no route restriction is passed on.
			Map<String,Object> workCenterAndStaticonMap = new HashMap<String, Object>(16);
			
			//查询工作中心和工作站信息，便于路线走向的进行过滤
			if(!routeIds.isEmpty()) {
				long startTime = System.currentTimeMillis();
				QFilter routeIdsFilter = new QFilter("id","in",routeIds);
				QFilter status = new QFilter("status","=","C");	//审核状态为已审核
				QFilter enable = new QFilter("enable","=","1");	//使用状态为启用
				// Only routes that pass the approved and enabled filters appear in the map, so a
				// requested but filtered-out route gets no work-center entry.
				Map<Object, DynamicObject> routeMap = BusinessDataServiceHelper.loadFromCache("pdm_route", "id,processentry.workcenter,processentry.workstation", new QFilter[] {routeIdsFilter,status,enable});
				workCenterAndStaticonMap = getWorkCenter(routeMap);
				long costTime = System.currentTimeMillis()-startTime;
				logger.info("mmc-pdm-queryRouteData,routeIds.size="+routeIds.size()+",cost:"+costTime+"ms");
			}
			//配置号查询条件
			QFilter configCode = new QFilter("masterconfigcode","in",configIds);
			//查询配置
			DataSet proConfigListDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_productconfigure", ParseFeatureListToMatListBusiness.getHeadFields(), new QFilter[] {configCode} , "id");
			// The copy is taken before initProConfigData reads the original rows, so dealJsonData
			// still has every row to iterate.
			DataSet proConfigListDataSet = proConfigListDs.copy();
			//配置中的特征列表
			Set<Long> proConfigListIdSet = new HashSet<Long>(configIds.size());
			// Empty containers handed to initProConfigData to fill; the id set drives the feature
			// queries and the material-organization map drives the configuration plan lookup.
			Map<Long,Set<Long>> materialOrgMap = new HashMap<Long,Set<Long>>(16);
			initProConfigData(proConfigListDs, proConfigListIdSet ,materialOrgMap);

			//查询配置中可用的特征定义
			Map<Long,List<Map<String,Object>>> featureMap = new HashMap<Long,List<Map<String,Object>>>(16);
			//查询配置中用可的特征值
			Map<Long,List<Map<String,Object>>> featureValMap = new HashMap<Long,List<Map<String,Object>>>(16);
			// With no configuration rows both feature maps stay empty and the feature queries are
			// skipped.
			if (!proConfigListIdSet.isEmpty()) {
				DataSet featureDataSet = this.getFeatureDataSet(proConfigListIdSet);
				DataSet featureValDataSet = this.getFeatureValueDataSet(proConfigListIdSet);
				// Both datasets go through the same grouping; the results are keyed by
				// configuration row id, which dealJsonData reads back with row.getLong("id").
				featureMap = this.getProComfigFeature(featureDataSet);
				featureValMap = this.getProComfigFeature(featureValDataSet);
			}
			JSONObject resJson=null;
			// The finally block closes the copied dataset whether parsing succeeds or throws; the
			// exception is logged and rethrown to the outer catch.
			try {
				resJson = this.dealJsonData(proConfigListDataSet,"featureCheck", paramsJson, workCenterAndStaticonMap,
						featureMap, featureValMap,materialOrgMap);
			} catch (Exception e) {
				logger.error(e.getMessage());
				throw e;
			} finally {
				proConfigListDataSet.close();
			}
			// dealJsonData returns an empty object only when no configuration rows matched, so
			// this branch means nothing was found for the given ids.
			if (resJson==null || resJson.isEmpty()) {
				res.put("status", "failed");
				res.put("data", new JSONObject());
				res.put("msg", ResManager.loadKDString("查询结果为空，请检查配置号或查询时间。", "ProductConifgListBusiness_1", "mmc-pdm-business", new Object[0]));
			} else {
				res.put("status", "success");
				res.put("data", resJson);
				res.put("msg", ResManager.loadKDString("查询成功", "ProductConifgListBusiness_2", "mmc-pdm-business", new Object[0]));
			}
		}catch(Exception e){
			res.put("status", "failed");
			res.put("msg", String.format(ResManager.loadKDString("接口执行错误:%s", "ProductConifgListBusiness_13", "mmc-pdm-business", new Object[0]),e.toString()));
			res.put("data", new JSONObject());
			throw new KDBizException(e, new ErrorCode("parseException",ResManager.loadKDString("接口执行错误:", "ProductConifgListBusiness_3", "mmc-pdm-business", new Object[0])), "");
		}
		logger.info(String.format(ResManager.loadKDString("调用接口结束，调用结果:%s。", "ProductConifgListBusiness_10", "mmc-pdm-business",
				new Object[0]), res.get("status")));
		return res;
	}

	/**
	 * 根据传入的路线Map信息，查询该路线中涉及的工作中心ID信息
	 * 该条件主要是为了限定查询特征的条件
	 * @param routeMap 路线实体数据Map
	 * @return 返回该路线中工作中心，存于以center拼接routeId为key，value为set集合的map中；工作站存于以station拼接routeId为key的map中
	 */
	private Map<String,Object> getWorkCenter(Map<Object,DynamicObject> routeMap) {
		// A null route map yields an empty result, the same as having no routes.
		if(routeMap==null) return new HashMap<String,Object>(16) ;
		Map<String,Object> retMap = new HashMap<String,Object>(routeMap.size());
		Set<Map.Entry<Object, DynamicObject>> entrySet = routeMap.entrySet();
		for(Map.Entry<Object, DynamicObject> mapEntry:entrySet) {
			Object routeId = mapEntry.getKey();
			DynamicObject routeObj = mapEntry.getValue();
			DynamicObjectCollection col = routeObj.getDynamicObjectCollection("processentry");
			Set<Long> workCenterSet = new HashSet<Long>(16);
			Map<Long,Set<Long>> stationMap = new HashMap<Long,Set<Long>>(16);
			// Example: route 2001 with entries (center 10, station 7), (10, 8), (11, none) gives
			// center2001 = {10, 11} and station2001 = {10: {7, 8}}; an entry without a work center
			// is ignored even if it has a station.
			for(int i=0;i<col.size();i++) {
				DynamicObject entry = col.get(i);
				DynamicObject workcenter = entry.getDynamicObject("workcenter");
				if(workcenter!=null) {
					long workCenterId = workcenter.getLong("id");
					workCenterSet.add(workCenterId);
					DynamicObject workstation = entry.getDynamicObject("workstation");
					Set<Long> workStationSet = null;
					if(workstation!=null) {
						long workstationId = workstation.getLong("id");
						workStationSet = stationMap.get(workCenterId);
						if(workStationSet==null) workStationSet = new HashSet<Long>(100);
						workStationSet.add(workstationId);
						stationMap.put(workCenterId, workStationSet);
					}
				}
			}
			// The key must match dealJsonData's "center"+routeId built from the request string,
			// which holds when the route id's toString equals that string, e.g. 2001 and "2001".
			String routeIdStr = routeId==null?"":routeId.toString();
			// Station data is stored only for routes that have at least one work center.
			if(!workCenterSet.isEmpty()) {
				retMap.put("center"+routeIdStr, workCenterSet);
				if(!stationMap.isEmpty()) {
					retMap.put("station"+routeIdStr, stationMap);
				}
			}
		}
		return retMap;
	}

	/**
	 * Builds one JSON entry per configuration row, keyed by its masterconfigcode, from request
	 * options such as date, material, version, model, quantity, organization and BOM id. Each
	 * entry ends up with a tree of expanded lines, or with failed status and an error message.
	 */
	private JSONObject dealJsonData(DataSet proConfigListDataSet, String type, JSONObject paramsJson,
			Map<String, Object> workCenterAndStationMap, 
			Map<Long,List<Map<String,Object>>> featureMap,
			Map<Long,List<Map<String,Object>>> featureValMap,
			Map<Long,Set<Long>> materialOrgMap) throws Exception {
		JSONObject configObj = paramsJson.getJSONObject("configCodeList");//配置号对应的路线
		Date dateTime = paramsJson.getDate("searchTime");//查询日期时间
		String matIdStr = paramsJson.getString("matId");//根据该参数过滤配置计划
		String bomVer = paramsJson.getString("bomVer");//生产版本
		String model = paramsJson.getString("model");//业务模式
		BigDecimal num = paramsJson.getBigDecimal("num");//数量控制
		String orgId = paramsJson.getString("org");//组织控制
		String bomId = paramsJson.getString("bomId");//isv传入配置BOMID信息
		// Purchased parts are expanded unless the request explicitly sets purchaseExpand.
		boolean purchaseExpand = true;
		if (paramsJson.containsKey("purchaseExpand")) {
			purchaseExpand = paramsJson.getBoolean("purchaseExpand");//是否展开外购件
		}
		// -1 marks "no material given" for the configuration plan, super BOM and entry building
		// calls.
		long matId = -1;
		if(matIdStr!=null&&!"".equals(matIdStr)) {
			matId = Long.parseLong(matIdStr);
		}
		// Quantity becomes 1 when missing, zero, or when model is "model_pom": num 0 gives 1, num
		// 5 with model_pom gives 1, and num 5 otherwise stays 5.
		if((num ==null) || ("model_pom".equals(model)) || (BigDecimal.ZERO.compareTo(num)==0)) {
			num =BigDecimal.ONE;
		}
		JSONObject resutJson = new JSONObject();
		if (proConfigListDataSet == null || proConfigListDataSet.isEmpty()) {
			return resutJson;
		}
		//获取配置计划，传入物料和物料组织信息
		Map<String, Map<String, Object>> cpMap = getCofigPlan(matId,materialOrgMap);
		while (proConfigListDataSet.hasNext()) {
			JSONObject configListObj = new JSONObject();
			Row row = proConfigListDataSet.next();
			String comfigCode = row.getString("masterconfigcode");
			long createOrgId = row.getLong("createorg");
			long headMaterialId = row.getLong("materielno");
			// The plan is matched by header material and creating organization; with no plan, both
			// the plan id and superBomType stay 0 and are passed on as 0.
			String cpKeyString = getKeyString(headMaterialId, createOrgId);	//以物料代码拼接配置创建组织作为key
			Map<String, Object> cpDataMap = cpMap.get(cpKeyString);
			long configPlanId = 0;		//配置计划ID，如果配置计划中没有进行配置，则配置计划ID为0
			long superBomType = 0;		//超级BOM类型
			if(cpDataMap!=null) {
				// Both plan values must be Long, or the cast throws and the whole request fails.
				configPlanId = (Long) cpDataMap.get("id");
				superBomType = (Long) cpDataMap.get("superbomtype");
			} 
			DataSet supBomSet = getSuperBom(orgId, bomId, matId, row, bomVer, superBomType,num);
			// No matching super BOM marks only this configuration code as failed; its dataset is
			// closed and the loop moves on.
			if (supBomSet.isEmpty()) {
				configListObj.put("status", "failed");
				configListObj.put("errorMsg",ResManager.loadKDString("传入物料不存在对应的配置BOM。", "ProductConifgListBusiness_12", "mmc-pdm-business", new Object[0]));
				configListObj.put("StackTrace",new StackTraceElement[] {});
				resutJson.put(comfigCode, configListObj);
				supBomSet.close();
				continue;
			}
			
			// Only the "featureCheck" type produces entries, and that is the type the caller
			// passes.
			if("featureCheck".equals(type)) {	
				// A code with no route, or whose route was filtered out, finds no
				// "center"/"station" key, so null sets reach the parser.
				String routeId = configObj.getString(comfigCode);
				@SuppressWarnings("unchecked")
				Set<Long> workCenterSet = (HashSet<Long>)workCenterAndStationMap.get("center"+routeId);
				@SuppressWarnings("unchecked")
				Map<Long,Set<Long>> workStationMap = (HashMap<Long,Set<Long>>)workCenterAndStationMap.get("station"+routeId);
				Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls = getSelectedFeatureVal(row,featureValMap);
				List<Map<String,Object>> newfeatureDefs = featureMap.get(row.getLong("id"));
				// A new parser is built for each row, carrying the model, date, quantity and that
				// row's route constraints.
				ParseFeatureListToMatListBusiness parseBusiness = new ParseFeatureListToMatListBusiness(model, dateTime, num,workCenterSet,workStationMap);
				try {
					DataSet treeEntryDataSet = parseBusiness.parase(row, supBomSet, newFeatureDefAndValueColls, newfeatureDefs,null,purchaseExpand,configPlanId,orgId);
					Map<String,String> featureMatAttrMap = parseBusiness.getMatAttrMap();
					JSONArray treeEntryArray = createEntryRetVal(treeEntryDataSet,row,featureMatAttrMap,purchaseExpand,matId,num);
					configListObj.put("treeentryentity", treeEntryArray);
					configListObj.put("status", "success");
					configListObj.put("errorMsg","");
					configListObj.put("StackTrace",new StackTraceElement[] {});
				} catch (Exception e) {
					logger.error(e.getMessage());
					configListObj.put("treeentryentity", new JSONArray());
					configListObj.put("status", "failed");
					configListObj.put("errorMsg",e.getMessage());
					configListObj.put("StackTrace",e.getStackTrace());
				}
				// Rows sharing a masterconfigcode overwrite one another, so the last row processed
				// wins.
				resutJson.put(comfigCode, configListObj);
			}
		}
		return resutJson;
	}
	
}
