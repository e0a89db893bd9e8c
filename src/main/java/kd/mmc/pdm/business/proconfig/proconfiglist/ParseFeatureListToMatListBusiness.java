/*
 * Expands a super BOM into the flat, parent-linked row set of a configuration list for one set of
 * chosen feature values. parase builds a root node and turns the super BOM rows into a first
 * level. When a configuration plan with BOM expansion settings is given, it then walks child BOMs
 * level by level through expandChildBom, attaching auxiliary BOM rows under each parent and
 * replacing group-feature rows with the materials whose scheme lines match the chosen values. Each
 * kept row passes a validity-date check, optional check formulas and optional field-setting
 * formulas, and may get a route id and a workstation split depending on the constructor and the
 * model. featureMatSet is cleared by each parase call and filled during expansion, and the
 * attribute map built from it is meaningful through getMatAttrMap only after parase has run.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

import org.apache.log4j.Logger;

//规格清单解析BOM生成待物料清单
public class ParseFeatureListToMatListBusiness {
	private static Logger logger = Logger.getLogger(ParseFeatureListToMatListBusiness.class);
	/**
	 * Compared only with "model_pom" and "model_mrp": "model_pom" turns on workstation splitting,
	 * and either value makes expandChildBom skip entries whose jump-level flag is "false".
	 */
	private String model;
	/**
	 * Effective date. When non-null, first-level and child rows outside their entry validity dates
	 * are dropped; it is also put as given into the auxiliary BOM query filters.
	 */
	private Date dateTime;
	/**
	 * Quantity of the top product: parentqty of first-level rows, the multiplier written into the
	 * queried entryqty expression and the quantity passed to workstation splitting.
	 */
	private BigDecimal num;
	private long workCenterId;
	/**
	 * Set only by the second constructor and passed to workstation splitting when model is
	 * "model_pom".
	 */
	private Set<Long> workCenterSet;
	private Map<Long,Set<Long>> workStationMap;
	/**
	 * Set only by the first constructor; the second leaves it false, so its callers get no route
	 * lookup at any level.
	 */
	private boolean isNeedProRoute;
	/**
	 * Database route for the raw SQL read of BOM entry rule links in getBomRuleEntry.
	 */
	private static final DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Master ids of materials picked for group-feature rows in the latest parase call; cleared at
	 * the start of each call.
	 */
	public Set<Long> featureMatSet = new HashSet<>(128);
	/**
	 * Keyed "createorg-masterid", e.g. org 10 and master 500 give "10-500", valued with the
	 * material attribute. setMatAttrMap rebuilds it only when featureMatSet is non-empty;
	 * otherwise it keeps whatever it held before.
	 */
	public Map<String,String> matAttrMap;

	/**
	 * Constructor for callers that need route ids; workCenterSet and workStationMap stay null.
	 */
	public ParseFeatureListToMatListBusiness(String model,Date dateTime,BigDecimal num,long workCenterId,boolean isNeedProRoute) {
		this.model = model;
		this.dateTime = dateTime;
		this.num = num;
		this.workCenterId = workCenterId;
		this.isNeedProRoute = isNeedProRoute;
	}

	/**
	 * Constructor for workstation splitting; isNeedProRoute stays false and workCenterId stays 0.
	 */
	public ParseFeatureListToMatListBusiness(String model,Date dateTime,BigDecimal num,Set<Long> workCenterSet,Map<Long,Set<Long>> workStationMap) {
		this.model = model;
		this.dateTime = dateTime;
		this.num = num;
		this.workCenterSet = workCenterSet;
		this.workStationMap = workStationMap;
	}
	
	/**
	 * 1.超BOM单身展开成待配置物料单身行（每一行需要有层级结构，每一表体行对应该BOM行展开子项BOM的父结构）
	 */
	public DataSet parase(Row proConfigListObj, DataSet superBomSet,
			Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls, List<Map<String, Object>> newfeatureDefs,OperateOption operateOption,boolean  purchaseExpand,long proConfigPlanId,String searchOrgId) throws Exception {
		// Cleared first so the attribute map built later covers only materials picked in this
		// call.
		featureMatSet.clear();
		// Chosen feature values regrouped as feature number to value strings, the variable set for
		// every check and field formula below.
		Map<String, List<Object>> varValues = ormDefNumAndFeeatureVal(newfeatureDefs,newFeatureDefAndValueColls);
		// The same extra columns are added here and to every child and auxiliary set, so all row
		// sets share one row meta and can be unioned and appended to one builder.
		superBomSet = superBomSet.addNullField(new String[] { "workcenter","workstation","workentryqty","longmaterialids" });
		Algo algo = Algo.create(getClass().getName());
		RowMeta rowMeta = superBomSet.getRowMeta();
		// Shared builder: every level that expandChildBom produces is appended to it through the
		// recursion, and it is built once at the end.
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		//生产组织ID
		long prodorgid = -1L;
		// A null or empty org id leaves -1, which is then used as the org in the base-data filter
		// and in route lookups.
		if (searchOrgId != null && !"".equals(searchOrgId)) {
			prodorgid = Long.parseLong(searchOrgId);
		}
		//配置单配置ID
		Object configObj =  proConfigListObj.get("masterconfigcode");
		// Null gives 0, the config code that getAuxBom falls back to for generic auxiliary BOMs; a
		// non-Long value must parse as a long.
		long headConfigcode = configObj == null ? 0 : configObj instanceof Long ? (Long)configObj : Long.parseLong(configObj.toString());
		List<Map<String,Object>> superBomList = MMCUtils.parseNonSyncronizedToList(superBomSet);
		Long pmaterial = 0L;
		if (!superBomList.isEmpty()) {
			// The parent material of the first super BOM row is the one material whose auxiliary
			// BOMs are attached at root level.
			pmaterial = (Long)superBomList.get(0).get("pmaterial");
		}
		//构建根节点在DataSet中返回
		long firstLevelId = ORM.create().genLongId("pdm_mftbom");
		DataSet firstDataSet = createrRootNode(superBomList,firstLevelId,rowMeta,headConfigcode,prodorgid);
		// Counted before setFirstLevel drops rows or multiplies group-feature rows.
		int superBomEntryCount = superBomList.size();
		// Config code 0 is passed here instead of headConfigcode, so first-level route lookups use
		// the generic code and skip the fallback step in routeIdSet.
		superBomList =  setFirstLevel(superBomList,firstLevelId,newFeatureDefAndValueColls,newfeatureDefs,varValues,0L,prodorgid);//业务处理
		DataSet newSuperBom = MMCUtils.parseToDataSet(getClass(),superBomList, rowMeta);

		// A plan id of 0, or a plan not audited and enabled, gives no expansion config. In that
		// case no child BOMs and no aux BOMs are added, only the root and first level.
		DataSet bomExpandConfig = getBomExpandConifg(proConfigPlanId);
		DataSet auxBom = null;
		// Both a null and an empty plan result skip all child expansion; emptiness is tested on a
		// copy.
		if (bomExpandConfig != null && !bomExpandConfig.copy().isEmpty()) {
			Map<String, Long> bomTypeMap = getBomType(bomExpandConfig);//BOM类型 
			Set<Long> pMatSet = new HashSet<>(1);
			pMatSet.add(pmaterial);
			//超BOM辅助BOM结果集
			auxBom = getAuxBom(pMatSet,bomTypeMap,headConfigcode);
			// These filters restrict every child BOM lookup, at every depth, to audited, enabled
			// BOMs visible to the production org; expandChildBom only appends a material filter to
			// them.
			QFilter sonMaterialStatus = new QFilter("status","=","C");
	        QFilter sonMaterialEnable = new QFilter("enable","=","1");
			QFilter sonMaterialOrg = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",prodorgid);
			QFilter[] filters = { sonMaterialStatus, sonMaterialEnable,sonMaterialOrg };
			// A copy is passed because expandChildBom reads its parentBom argument to the end,
			// while newSuperBom is still needed for the final union.
			builder = expandChildBom(newSuperBom.copy(), builder, newfeatureDefs,newFeatureDefAndValueColls,varValues,"1",bomTypeMap,purchaseExpand,filters,prodorgid,headConfigcode);
		}

		//生成待配置单特征物料ID-生产组织-物料属性映射信息
		setMatAttrMap();

		// Holds the child levels from every recursion depth.
		DataSet childDataSet = builder.build();
		//超BOM辅助BOM业务处理	
		if (auxBom != null && auxBom.hasNext()) {
			Set<Map<String,Object>> auxBomTmpSet = MMCUtils.parseToSet(auxBom);
			// Root-level aux rows are numbered after all super BOM rows, kept or not, and hang
			// under the root node.
			List<Map<String,Object>> auxBomList = setAuxBom(auxBomTmpSet,superBomEntryCount,num,String.valueOf(firstLevelId),"1");		
			auxBom = MMCUtils.parseToDataSet(getClass(),auxBomList, auxBom.getRowMeta());
			// Root-level auxiliary rows are added to the first level.
			newSuperBom = newSuperBom.union(auxBom);
		}
		// A child's longnumber is its parent's plus "-entryid", and '-' sorts before digits, so
		// text order keeps each subtree together after its parent, e.g. "100", "100-205",
		// "100-205-311", "100-2050".
		return firstDataSet.union(newSuperBom).union(childDataSet).orderBy(new String[] { "longnumber asc" });
	}

	/**
	 * Looks up manufacturing info for all materials in featureMatSet in one query and stores each
	 * row's material attribute. With no such materials it returns without touching matAttrMap;
	 * when two rows share org and master id, the one read later wins.
	 */
	private void setMatAttrMap() {
		if (featureMatSet.isEmpty()) {
			return;
		}
		matAttrMap = new HashMap<>(128);
		QFilter matFilter =  new QFilter("masterid","in", featureMatSet);
		String fields = "id,createorg,masterid,materialattr";
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_materialmftinfo",fields, new QFilter[]{matFilter},null);
		while(dataSet.hasNext()) {
			Row row = dataSet.next();
			long masterid = row.getLong("masterid");
			long createorg = row.getLong("createorg");
			String materialAttr = row.getString("materialattr");
			String keyStr = createorg + "-" + masterid;
			matAttrMap.put(keyStr,materialAttr);
		}
		dataSet.close();
	}

	/**
	 * Never returns null: with no map built yet it creates an empty one, which a later parase call
	 * may replace.
	 */
	public Map<String,String> getMatAttrMap() {
		if (matAttrMap == null) {
			matAttrMap = new HashMap<>(128);
		}
		return matAttrMap;
	}

	//构建根节点并给根节点属性赋值
	private DataSet createrRootNode(List<Map<String,Object>> superBomList,long firstLevelId,RowMeta rowMeta,long headConfigcode,long proOrgId) {
		// With no super BOM rows there is no root and this returns an empty set.
		if (superBomList.isEmpty()) {
			return MMCUtils.parseToDataSet(getClass(),superBomList, rowMeta);
		}
		// Only the first row is read; its parent material and manufacturing info become the root's
		// entry material.
		Map<String,Object> firstBomHead = superBomList.get(0);
		Algo algo = Algo.create(getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		String[] fieldNames = rowMeta.getFieldNames();
		// Fields not named in the switch, such as longnumber and the validity dates, stay null in
		// the root row.
		Object[] objArray = new Object[fieldNames.length];
		for (int i = 0;i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			switch(fieldName) {
		        case "seq" : objArray[i] = 1; break;//entry.seq
		        case "entryseq" : objArray[i] = 1; break;//entry.entryseq
				case "entrymaterial_id" : objArray[i] = firstBomHead.get("pmaterial"); break;//父件物料
		        case "entrymaterial" : objArray[i] = firstBomHead.get("pmaterialmftinfo"); break;//entry.entrymaterial 
		        case "entryscraprate" : objArray[i] = 0; break;//entry.entryscraprate
		        case "entryfixscrap" : objArray[i] = 0; break;//entry.entryfixscrap
		        // Root quantity 0 with a 1/1 ratio; pid 0 marks the top of the tree and id is the
		        // value first-level rows point to.
		        case "entryqty" : objArray[i] = 0; break;//entry.entryqty
		        case "entryqtydenominator" : objArray[i] = 1; break;//entry.entryqtydenominator
		        case "entryqtynumerator" : objArray[i] = 1; break;//entry.entryqtynumerator
		        // A char literal, not a String; the select-list comment marks 2 as dynamic.
		        case "configproperties" : objArray[i] = '2'; break;
		        case "entryauxproperty" : objArray[i] = 0L; break;
		        case "pid" : objArray[i] = 0L; break;
		        case "id" : objArray[i] = firstLevelId; break;
		        default : break;
			}//switch end
		}//for end
		
		builder.append(objArray);
		List<Map<String,Object>> rootList = MMCUtils.parseToList(builder.build());
		// With an empty version map, routeIdSet takes the root's route from the route table only,
		// trying headConfigcode first and then config code 0.
		if (isNeedProRoute) {
			//根节点不取生产版本
			Map<String,Map<String,Object>> proVerMap = new HashMap<>(1);
	        //获取物料工艺路线
	        Map<String,Map<String,Object>> routeMap = getRouteDataFromRoute(rootList,proOrgId,proVerMap,headConfigcode);
	        //把工艺路线ID放到超BOM单身中
	        rootList = routeIdSet(rootList,proVerMap,routeMap,headConfigcode,proOrgId);
		}

	
        return MMCUtils.parseToDataSet(getClass(),rootList, rowMeta);
	}

	/**
	 *设置第一层级,把超BOM数据Set赋值	
	 */
	private List<Map<String,Object>> setFirstLevel(List<Map<String,Object>> superBomList,long pid,final Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls,final List<Map<String, Object>> newfeatureDefs,
			Map<String, List<Object>> varValues,long headConfigcode,long proOrgId) {
		// Null or empty input is returned as is, with nothing queried.
		if (superBomList == null || superBomList.isEmpty()) {
			return superBomList;
		}
		List<Map<String,Object>> retList = new ArrayList<>(superBomList.size());
		// Rule links are fetched for all super BOM headers in one pass; enrtyMap maps entry id to
		// rule ids and bomRuleList holds each rule's type and formula.
		final Set<Long> bomIdSet = getBomIds(superBomList);//BOMID集合
		final List<Map<String,Object>> bomRuleEntryList = getBomRuleEntry(bomIdSet);
		final Map<Long,Set<Long>> enrtyMap = getEntryRuleIds(bomRuleEntryList);
        final List<Map<String,Object>> bomRuleList = getRuleList(bomRuleEntryList);
		
        /** 设置变量校验是否生成校验公式Map结构，key:超BOM单身Id,value:设置变量校验是否生成公式集合
      	  *   a:var1,var2,var3,var4
      	  *   b:var5,var6,var7,var8
      	  */
       final Map<Long,Set<String>> checkRuleMap = getEntryformula(enrtyMap,bomRuleList,"2");
       // Type "3" formulas return field values that setFieldVal writes onto the row.
       final Map<Long,Set<String>> oprRuleMap = getEntryformula(enrtyMap,bomRuleList,"3");

     	//主表单身规则生成公式Map解析结束
		ORM orm = ORM.create();
		// One id per input row, taken by position, so rows skipped below leave their ids unused.
		long[] pks = orm.genLongIds("pdm_mftbom",superBomList.size());
		for (int i = 0;i < superBomList.size(); i++) {		
			Map<String,Object> map = superBomList.get(i);
			Date entryinvaliddate = (Date)map.get("entryinvaliddate");
			Date entryvaliddate = (Date)map.get("entryvaliddate");
			//过滤不在有效期内的行
			if (dateTime != null) {
				// With dateTime set both entry dates must be non-null, since Date.before and
				// Date.after throw on null. Both ends are inclusive: a row valid from the 1st to
				// the 31st is kept on the 1st and on the 31st.
				if (dateTime.before(entryvaliddate) || dateTime.after(entryinvaliddate)) {
					continue;
				}
			}
			String id = String.valueOf(pks[i]);
			Object tmp = map.get("entryid");
			// entryid may arrive as Long or as text; any other value must parse as a long, and
			// null throws.
			long entryId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
			//变量是否校验生成
			boolean isSelected = isEntryChecked(checkRuleMap,entryId,varValues);
			if (!isSelected) {
				continue;
			}
			map.put("pid",pid);
			map.put("id",id);
			// The root counts as seq 1, so entryseq "3" becomes "1.3".
			map.put("entryseq","1" + "." + map.get("entryseq"));

			// setFieldVal reads parentqty to recompute entryqty when a field formula applies.
			map.put("parentqty",num);
			map.put("longmaterialids",WorkStationSplitBusiness.genLongMaterialIds(null,map));

			JSONObject opFieldObj = getFormulaVal(oprRuleMap,entryId,varValues);
			// False means a formula set the numerator to zero or less, and the row is dropped.
			isSelected = setFieldVal(map,opFieldObj);
			if (!isSelected) {
				continue;
			}
			Object entryTypeObj = map.get("entrytype");
			// A missing entry type is treated as standard "A".
			String entryType = entryTypeObj == null ? "A" :  entryTypeObj.toString();
			if ("B".equals(entryType)) {
				// A group-feature row is replaced by one copy per matching configured material,
				// each with a new id; when nothing matches, the row yields no output.
				List<Map<String,Object>> featureBomList = featureTypeToMaterial(map,newFeatureDefAndValueColls,newfeatureDefs,null);
				retList.addAll(featureBomList);
			} else {
				retList.add(map);
			}
		}

		// Route data is looked up for the kept rows, group-feature rows by their configured materials.
		if (isNeedProRoute) {
			//取物料属性(取生产任务单据生成规格清单时）
			Map<String,Map<String,Object>> proVerMap = getRouteDataFromProVer(retList,proOrgId,headConfigcode);
			//获取物料工艺路线
			Map<String,Map<String,Object>> routeMap = getRouteDataFromRoute(retList,proOrgId,proVerMap,headConfigcode);
			//把工艺路线ID放到超BOM单身中
			retList = routeIdSet(retList,proVerMap,routeMap,headConfigcode,proOrgId);
		}

		if("model_pom".equals(model)){
	         // With "model_pom" the kept rows are split by workstation, num passed as both
	         // quantities.
	         retList = WorkStationSplitBusiness.splitWorkStation(retList, workCenterSet,workStationMap, num, num);
		}
		return retList;
	}

	//设置行数数量金额的等信息,并返回中间变量
	private boolean setFieldVal(Map<String,Object> map,JSONObject opFieldObj) {
		// No field-formula result leaves the row, including its queried entryqty, untouched and
		// kept.
		if (opFieldObj == null || opFieldObj.isEmpty()) {
			return true;
		}
		// The cast needs parentqty to be a BigDecimal already; callers set it to num or to the
		// parent row's entryqty before calling.
		BigDecimal parentqty = (BigDecimal)map.get("parentqty");
		Set<Entry<String, Object>> entrySet = opFieldObj.entrySet();
		Set<String> fetureNumSet = new HashSet<>(opFieldObj.size());
		for (Entry<String, Object> entry : entrySet) {
			String featureNum = entry.getKey();
			fetureNumSet.add(featureNum);
		}
		// Feature numbers in the formula result are turned into row field names through feature
		// definitions; numbers with no definition are ignored.
		QFilter filter = new QFilter("number","in",fetureNumSet);
		DataSet datatSet = QueryServiceHelper.queryDataSet(getClass().getName(),"pdm_featuredefinition","number,fieldname",new QFilter[]{filter},null);
		while(datatSet.hasNext()) {
			Row row = datatSet.next();
			String featureNum = row.getString("number");
			String fieldname = row.getString("fieldname");
			Object val = opFieldObj.get(featureNum);
			if (val == null || "".equals(val)) {
				continue;
			}
			// Only the first element of an array value is used; an empty array is skipped.
			if (val instanceof JSONArray) {
				JSONArray array = (JSONArray)val;
				if (array.size() <= 0) {
					continue;
				}
				val = array.get(0);
			}
			if ("entryqtynumerator".equals(fieldname)) {//分子
				BigDecimal entryqtynumerator = new BigDecimal(val.toString());
	            // A numerator of zero or less rejects the row; values written earlier in this loop
	            // stay on the map, and the dataset is closed before returning.
	            if (BigDecimal.ZERO.compareTo(entryqtynumerator) >= 0) {
					datatSet.close();
					return false;
				}
			}
			// Only fields the row already has are overwritten, so a definition naming an unknown
			// field has no effect.
			if (map.containsKey(fieldname)) {
				map.put(fieldname,val);
			}
		}//while end
		datatSet.close();

		BigDecimal entryqtynumerator = new BigDecimal(map.get("entryqtynumerator").toString());
		BigDecimal entryqtydenominator = new BigDecimal(map.get("entryqtydenominator").toString());
		// entryqty = parentqty × numerator ÷ denominator to 12 significant digits, e.g. 5 × 3 ÷ 4
		// = 3.75; a zero denominator throws ArithmeticException.
		BigDecimal entryQty = parentqty.multiply(entryqtynumerator).divide(entryqtydenominator, new MathContext(12));
		String childqtytype = String.valueOf(map.get("entryqtytype"));
		// Fixed quantity ignores the parent: numerator 3 and denominator 4 give 0.75 whatever
		// parentqty is.
		if ("B".equals(childqtytype) ) {//固定数量
			entryQty = entryqtynumerator.divide(entryqtydenominator, new MathContext(12));
		}
		map.put("entryqty",entryQty);
		return true;
	}

	/**
	 * Distinct super BOM header ids of the rows; each superbomid must be non-null and either a
	 * Long or parseable.
	 */
	private Set<Long> getBomIds(List<Map<String,Object>> superBomList) {
		Set<Long> bomIdSet = new HashSet<>(64);
		if (superBomList != null && !superBomList.isEmpty()) {
			for (int i = 0;i < superBomList.size(); i++) {
				Map<String,Object> map = superBomList.get(i);
				Object tmp = map.get("superbomid");
				long supeBomId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
				bomIdSet.add(supeBomId);
			}
		} else {
			return bomIdSet;
		}
		return bomIdSet;
	}

	/**
	 * Finds auxiliary BOMs of the given materials that are audited, enabled and valid at dateTime,
	 * first for the head config code, then for code 0 if the first query found nothing and the
	 * head code is not 0. The fallback replaces the whole first result only when it is empty for
	 * all materials together, so one material's specific BOM stops generic ones being read for the
	 * others.
	 */
	private DataSet getAuxBom(Set<Long> pMatSet,Map<String,Long> bomExpandConfig,long headConfigcode) {
		if (pMatSet == null || pMatSet.isEmpty()) {
			return null;
		}
		// Unboxing needs an "auxbomtype" entry; callers pass the map built by getBomType.
		long auxBomType = bomExpandConfig.get("auxbomtype");
        QFilter matFilter = new QFilter("materialid", "in", pMatSet);
        QFilter typeFilter = new QFilter("type", "=", auxBomType);
        QFilter effect = new QFilter("entry.entryvaliddate","<=",this.dateTime);
		QFilter invalid = new QFilter("entry.entryinvaliddate",">=",this.dateTime);
        QFilter configCodeFilter = new QFilter("configuredcode","=",headConfigcode);  
        QFilter status = new QFilter("status","=","C");
        QFilter enable = new QFilter("enable","=","1");

        QFilter[] filterArray = { matFilter, typeFilter, configCodeFilter,status,enable,effect,invalid};
        DataSet auxBomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", getPropertiesWithQuerySuperBom(num), filterArray, "entry.seq");        
		if (auxBomDataSet.copy().isEmpty() && headConfigcode != 0L) {//没取到数据,去通用的辅助BOM
			configCodeFilter = new QFilter("configuredcode","=",0L); 
	        filterArray = new QFilter[]{matFilter, typeFilter,configCodeFilter,status,enable,effect,invalid};
	        auxBomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", getPropertiesWithQuerySuperBom(num), filterArray, "entry.seq");        
		}
		auxBomDataSet = auxBomDataSet.addNullField(new String[] { "workcenter","workstation","workentryqty","longmaterialids" });
		return auxBomDataSet;
	}

	//从配置方案取超BOM辅助BOM及其他字段
	private DataSet getBomExpandConifg(long proConfigPlanId) {
		// Plan id 0 means no plan, and the null result makes parase skip child expansion.
		if (proConfigPlanId == 0) {
			return null;
		}
		QFilter expandIdFilter = new QFilter("id","=",proConfigPlanId);
		QFilter status = new QFilter("status","=","C");
        QFilter enable = new QFilter("enable","=","1");
		String fields = "bomexpandconfig.id id,bomexpandconfig.superbomtype superbomtype,bomexpandconfig.probomtype probomtype,bomexpandconfig.orderbomtype orderbomtype,bomexpandconfig.auxbomtype auxbomtype";
		// At most one row of the audited, enabled plan, holding its four BOM type ids.
		return QueryServiceHelper.queryDataSet(getClass().getName(),"pdm_proconfigscheme", fields, new QFilter[]{expandIdFilter, status, enable}, "id",1);
	}

	//取BOM展开配置中的各BOM类型
	private Map<String,Long> getBomType(DataSet bomExpandConfigSet) {
		// With several rows the last one read wins; an empty set gives an empty map.
		final Map<String,Long> retMap = new HashMap<>(10);

		try {
			DataSet expandDataSet = bomExpandConfigSet.copy();
			try {
				while(expandDataSet.hasNext()) {
					Row bomExpandConfig = expandDataSet.next();
					long superbomtype =  bomExpandConfig.getLong("superbomtype");
					long probomtype =  bomExpandConfig.getLong("probomtype");
					long orderbomtype =  bomExpandConfig.getLong("orderbomtype");
					long auxBomType =  bomExpandConfig.getLong("auxbomtype");
					retMap.put("superbomtype",superbomtype);
					retMap.put("probomtype",probomtype);	
					retMap.put("orderbomtype",orderbomtype);
					retMap.put("auxbomtype",auxBomType);
				}//while end
			} finally {
				if(expandDataSet != null)expandDataSet.close();
			} 
		} catch (Exception ex) {
			logger.error(ex.toString());
			throw ex;
		}
		return retMap;
	}
	
	/**
	 * entryseq is a text column, so this order is textual: "10" sorts before "2".
	 */
	private DataSet searchData(QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_mftbom", getPropertiesWithQuerySuperBom(num), filters, null).orderBy(new String[] {"entryseq"});
	}

	/**
	 * Builds one BOM level below parentBom and recurses on it. parentBom is read twice, first
	 * through a copy to collect child materials, then directly to match each parent row with child
	 * BOM rows. Kept rows go to the shared builder, and recursion ends when a level collects no
	 * material, finds no child BOM or keeps no row.
	 */
	private DataSetBuilder expandChildBom(DataSet parentBom, DataSetBuilder builder,final List<Map<String,Object>> newfeatureDefs,final Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls,
	final Map<String, List<Object>> varValues,String bomIdStr,Map<String,Long> bomTypeMap,boolean purchaseExpand,QFilter[] commomFilter,long proOrgId,long headConfigcode) {
		List<Map<String,Object>> retChildBomList = new ArrayList<>(100);
		RowMeta rowMeta = parentBom.getRowMeta();
		DataSet pBomEntrySet = parentBom.copy();
		Set<Long> entryMatIdSet = new HashSet<>(100);
		try {
			while(pBomEntrySet.hasNext()) {
				Row row = pBomEntrySet.next();
				String isAuxBom = row.getString("isauxbom");
				if ("1".equals(isAuxBom)) {//属性为辅助BOM,不展开
					continue;
				}
				// isRepeatBom throws KDBizException when this entry id occurs twice in longnumber,
				// which ends the whole expansion.
				if (isRepeatBom(row)) {
					break;//防止BOM出现环，抛出异常，结束递归
				}
				long entrymaterialid = row.getLong("entrymaterial_id");
				String entryMaterialAttar = row.getString("entrymaterialattr");
				String entryisjumplevel = row.getString("entryisjumplevel");//是否跨层展开
				//不向外购展开时过滤外购属性物料;模型为model_pom或model_mrp时按跳层属性过滤
				if (entrymaterialid == 0 || (!purchaseExpand && "10040".equals(entryMaterialAttar)) || ("model_pom".equals(model) || "model_mrp".equals(model)) && "false".equals(entryisjumplevel)) {
					continue;
				}
				entryMatIdSet.add(entrymaterialid);
			}
		} catch(Exception ex) {
			logger.error(ex.toString());
			throw ex;
		} finally {
			pBomEntrySet.close();
		}
		
		// No expandable material ends this branch.
		if (entryMatIdSet.isEmpty()) {
			return builder;
		}
		

		List<Map<String,Object>> retChildList = new ArrayList<>(100);
		QFilter sonMaterialId = new QFilter("materialid","in",entryMatIdSet);
		// The header filters from parase plus this level's material ids.
		QFilter[] filters = (QFilter[])ArrayUtils.add(commomFilter,sonMaterialId );

		//子件单据BOM结果集	
		DataSet childDataSet = searchData(filters);
		// Auxiliary BOMs for all materials of this level are fetched once and split per child in
		// filterChildBom.
		DataSet entryAuxBom = getAuxBom(entryMatIdSet,bomTypeMap,headConfigcode);
		List<Map<String,Object>> childAuxBomList = MMCUtils.parseNonSyncronizedToList(entryAuxBom);
		//子BOMID集合
		Set<Long> childBomIdSet = new HashSet<>(64);
		try {
			childDataSet = childDataSet.addNullField(new String[] { "workcenter","workstation","workentryqty","longmaterialids"});
			List<Map<String,Object>> childBomList = MMCUtils.parseNonSyncronizedToList(childDataSet);
			// Returning inside the try still runs the finally that closes childDataSet.
			if (childBomList.isEmpty()) {
				return builder;
			}
			for (int i = 0;i < childBomList.size(); i++) {
				Map<String,Object> map = childBomList.get(i);
				Object tmp = map.get("superbomid");
				long supeBomId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
				childBomIdSet.add(supeBomId);
			}
			// parentBom itself is read here; the first loop used a copy, so all its rows are still
			// unread.
			while(parentBom.hasNext()) {								
				Row row = parentBom.next();//单身
				// Matched child rows for this parent row, followed by the auxiliary rows of their
				// materials.
				List<Map<String,Object>> retList = filterChildBom(row,childBomList,bomTypeMap,childAuxBomList);//子项BOM单身
				retChildList.addAll(retList);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw ex;
		} finally {
			if(childDataSet != null)childDataSet.close();
		}
		
		/** 设置变量校验是否生成校验公式Map结构，key:子项BOM单身Id,value:设置变量校验是否生成公式集合
		 *   a:var1,var2,var3,var4
		 *   b:var5,var6,var7,var8
		 */
		final List<Map<String,Object>> bomRuleEntryList = getBomRuleEntry(childBomIdSet);
		final Map<Long,Set<Long>> enrtyMap = getEntryRuleIds(bomRuleEntryList);
        final List<Map<String,Object>> bomRuleList = getRuleList(bomRuleEntryList);
		final Map<Long,Set<String>> entryRuleMap = getEntryformula(enrtyMap,bomRuleList,"2");
		final Map<Long,Set<String>> oprRuleMap = getEntryformula(enrtyMap,bomRuleList,"3");
		//子项单身规则生成公式Map解析结束
		for (int i = 0;i < retChildList.size(); i++) {
			Map<String,Object> superBomEntry = retChildList.get(i);
			Object tmp = superBomEntry.get("entryid");
			long entryid = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
			String entryType = String.valueOf(superBomEntry.get("entrytype"));
			// Must be non-null: filterChildBom sets it on matched rows and setAuxBom sets "" on
			// auxiliary ones.
			String parentLongMaterialIds = superBomEntry.get("longmaterialids").toString();
			//变量是否校验生成
			boolean isSelected = isEntryChecked(entryRuleMap,entryid,varValues);
			if (!isSelected) {
				continue;
			}
			JSONObject opFieldObj = getFormulaVal(oprRuleMap,entryid,varValues);
			isSelected = setFieldVal(superBomEntry,opFieldObj);
			if (!isSelected) {
				continue;
			}
			if ("B".equals(entryType)) {
				List<Map<String,Object>> newSuperBomEntry = featureTypeToMaterial(superBomEntry,newFeatureDefAndValueColls,newfeatureDefs,parentLongMaterialIds);
				retChildBomList.addAll(newSuperBomEntry);
			} else {
				retChildBomList.add(superBomEntry);
			}
		}

		if (isNeedProRoute) {
			//取物料属性
			Map<String,Map<String,Object>> proVerMap = getRouteDataFromProVer(retChildBomList,proOrgId,0L );
			//获取物料工艺路线
			Map<String,Map<String,Object>> routeMap = getRouteDataFromRoute(retChildBomList,proOrgId,proVerMap,0L);
			
			//把工艺路线ID放到超BOM单身中,特征码按0处理
	     	retChildBomList = routeIdSet(retChildBomList,proVerMap,routeMap,0L,proOrgId);
		}

		if("model_pom".equals(model)){
	         // Splits this level by workstation under "model_pom", as on the first level.
	         retChildBomList = WorkStationSplitBusiness.splitWorkStation(retChildBomList, workCenterSet,workStationMap, num, num);
		}
		if (retChildBomList == null || retChildBomList.isEmpty()) {
			return builder;
		}

		//把子项单据单身拼接到同步DataSetBuilder中
		DataSetBuilder curbuilder = unionDataChild(retChildBomList,rowMeta,builder);
		DataSet childBomSet = curbuilder.build();
		try {
			//递归子项BOM
			builder = expandChildBom(childBomSet,builder,newfeatureDefs,newFeatureDefAndValueColls,varValues,bomIdStr,bomTypeMap,purchaseExpand,commomFilter,proOrgId,headConfigcode);	
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw ex;
		} finally {
			if(childBomSet != null)childBomSet.close();
		}

		return builder;
	}

	//取数据库物料属性和工艺路线
	private Map<String,Map<String,Object>> getRouteDataFromProVer(List<Map<String,Object>> childMapList,long prodOrg,Long headConfigcode) {
		// Reads audited, enabled production versions of the rows' entrymaterial ids in the org and
		// keeps, per material and org, the route of the version with the latest audit time. The
		// key is both ids joined as text, e.g. material 12 and org 9 give "129".
		Map<String,Map<String,Object>> retProVerMap = new HashMap<>();
		if (childMapList == null || childMapList.isEmpty()) {
			return retProVerMap;
		}

		QFilter orgFilter = new QFilter("createorg","=",prodOrg);
		Set<Long> matIds = new HashSet<>(childMapList.size());
		for (int i = 0;i < childMapList.size(); i++) {
			Map<String,Object> childMap = childMapList.get(i);
			Object entryMatInfoObj = childMap.get("entrymaterial");
			// A missing entrymaterial is looked up as 0.
			long matId = entryMatInfoObj == null ? 0L : entryMatInfoObj instanceof Long ? (Long)entryMatInfoObj : Long.parseLong(entryMatInfoObj.toString()); 

			matIds.add(matId);
		}
		QFilter matFilter = new QFilter("material","in",matIds);
		QFilter statusFilter = new QFilter("status","in","C");
        QFilter enableFilter = new QFilter("enable","in","1");//增加禁用条件

		String fields = "id,material,createorg,processroute,audittime";
		try {
			DataSet proVerSet = QueryServiceHelper.queryDataSet(getClass().getName(),"pdm_manuversion",fields,new QFilter[] {orgFilter,matFilter,statusFilter,enableFilter},"");
			try {
				while(proVerSet.hasNext()) {
					Row row = proVerSet.next();
					long matId = row.getLong("material");
					long createOrgId = row.getLong("createorg");
					long routeId = row.getLong("processroute");
					Date auditTime = row.getDate("audittime");
					String dataKey = "" + matId + createOrgId;
					Map<String,Object> routeIdMap = retProVerMap.get(dataKey);
					if (routeIdMap == null) {
						routeIdMap = new HashMap<>();
						routeIdMap.put("routeId",routeId);
						routeIdMap.put("auditTime",auditTime);
					} else {
						Date existDate = (Date)routeIdMap.get("auditTime");
						// A later audit time replaces the stored route; a stored null time is
						// never replaced.
						if (existDate != null && auditTime.after(existDate) ) {
							routeIdMap.put("routeId",routeId);
							routeIdMap.put("auditTime",auditTime);
						}
						
					}
					retProVerMap.put(dataKey,routeIdMap);
				}
			} finally {
				if (proVerSet != null) proVerSet.close();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw ex;
		}		
		return retProVerMap;
	}

	//取数据库中工艺路线
	private Map<String,Map<String,Object>> getRouteDataFromRoute(List<Map<String,Object>> childMapList,long prodOrg,Map<String,Map<String,Object>> proVerMap,Long configCode) {
		// Reads audited, enabled routes in the org for the rows' entrymaterial_id values, keyed
		// material + org + config code as text, e.g. 77, 9 and 5 give "7795", keeping the
		// latest-audited route per key. Routes of every config code are read; routeIdSet picks
		// among them by key.
		Map<String,Map<String,Object>> retRouteMap = new HashMap<>(10);
		if (childMapList == null || childMapList.isEmpty()) {
			return retRouteMap;
		}

		QFilter orgFilter = new QFilter("createorg","=",prodOrg);

		Set<Long> matIds = new HashSet<>(100);

		for (int i = 0;i < childMapList.size(); i++) {
			Map<String,Object> childMap = childMapList.get(i);
			Object entryMatInfoObj = childMap.get("entrymaterial_id");
			long matId = entryMatInfoObj == null ? 0L : entryMatInfoObj instanceof Long ? (Long)entryMatInfoObj : Long.parseLong(entryMatInfoObj.toString()); 
			Object entryMatMftInfoObj = childMap.get("entrymaterial");
			long matMftId = entryMatMftInfoObj == null ? 0L : entryMatMftInfoObj instanceof Long ? (Long)entryMatMftInfoObj : Long.parseLong(entryMatMftInfoObj.toString());

			String matInfoDataKey = "" + matMftId + prodOrg + configCode;
			// A row is left out of the query when proVerMap holds an entry under its
			// manufacturing-info id + org + configCode key.
			if (proVerMap != null && proVerMap.get(matInfoDataKey) != null) {
				continue;
			}
		
			matIds.add(matId);
		}
		QFilter matFilter = new QFilter("material","in",matIds);
		QFilter statusFilter = new QFilter("status","in","C");
        QFilter enableFilter = new QFilter("enable","in","1");//增加禁用条件

		DataSet routeSet = QueryServiceHelper.queryDataSet(getClass().getName(),"pdm_route","id,material,createorg,configcode,audittime",new QFilter[] {orgFilter,matFilter,statusFilter,enableFilter},"");
		try {
			while(routeSet.hasNext()) {
				Row row = routeSet.next();
				long matId = row.getLong("material");
				long createOrgId = row.getLong("createorg");
				long configcodeId = row.getLong("configcode");
				long routeId = row.getLong("id");
				Date auditTime = row.getDate("audittime");
	
				String dataKey = "" + matId + createOrgId + configcodeId;
				Map<String,Object> routeIdMap = retRouteMap.get(dataKey);
				if (routeIdMap == null) {
					routeIdMap = new HashMap<>();
					routeIdMap.put("routeId",routeId);
					routeIdMap.put("auditTime",auditTime);
				}
				// For an entry just created the time is compared with itself, so nothing changes.
				Date existDate = (Date)routeIdMap.get("auditTime");
				if (auditTime.after(existDate) ) {
					routeIdMap.put("routeId",routeId);
					routeIdMap.put("auditTime",auditTime);
				}
				retRouteMap.put(dataKey,routeIdMap);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			throw ex;
		} finally {
			if (routeSet != null) routeSet.close();
		}
		return retRouteMap;
	}	

	//把工艺路线ID设置到子项单据行中
	private List<Map<String,Object>> routeIdSet(List<Map<String,Object>> childMapList,Map<String,Map<String,Object>> proVerMap,Map<String,Map<String,Object>> routeMap,Long configCode,long prodOrg) {
		// Writes routeId as text onto each row map in place and returns a new list of the same
		// maps. Order: production version by entrymaterial + org, else route by entrymaterial_id +
		// org + configCode; if still 0 and configCode is not 0, both again with code 0. Example:
		// material 77, org 9, code 5 tries "7795", then "7790"; with no match routeId is "0".
		if (childMapList == null || childMapList.isEmpty()) {
			return childMapList;
		}
		List<Map<String,Object>> retMapList = new ArrayList<>(childMapList.size());
		for (int i = 0;i < childMapList.size(); i++) {
			Map<String,Object> childObjMap = childMapList.get(i);
			Object matInfoObj = childObjMap.get("entrymaterial");
			Object matObj = childObjMap.get("entrymaterial_id");
	   		// A null id adds nothing to the key.
	   		String matId = matObj == null ? "" : matObj.toString();
			String matInfoId = matInfoObj == null ? "" : matInfoObj.toString();

			String matDataKey = "" + matId + prodOrg + configCode; 
			String matInfoDataKey = "" + matInfoId + prodOrg;

			

			// proVerMap must be non-null; callers pass a built or empty map.
			Map<String,Object> verMap = proVerMap.get(matInfoDataKey);
			long routeId = 0L;
			
			if (verMap == null) {
				verMap = routeMap.get(matDataKey);
			}

			//1:先取生产版本，如果没有则取工艺路线(该特征码没有对应的数据)
			//2:如果没有则取工艺路线(该特征码没有对应的数据)，特征码为0的数据
			if (verMap != null) {
				Object routeObj = verMap.get("routeId");
	         	routeId = routeObj == null ? 0L : routeObj instanceof Long ? (Long)routeObj : Long.parseLong(routeObj.toString());
			}
			if (routeId == 0 && configCode != 0L) {//取不到数据时按特征码为0再取
				matDataKey = "" + matId + prodOrg + "0"; 
				matInfoDataKey = "" + matInfoId + prodOrg;

				verMap = proVerMap.get(matInfoDataKey);
				if (verMap == null) {
					verMap = routeMap.get(matDataKey);
				}

				if (verMap != null) {
					Object routeObj = verMap.get("routeId");
					routeId = routeObj == null ? 0L : routeObj instanceof Long ? (Long)routeObj : Long.parseLong(routeObj.toString());
				}
			}
			childObjMap.put("routeId", String.valueOf(routeId));
			retMapList.add(childObjMap);
		}
		return retMapList;
	}

	/**
	 * Copies each row map into an array in row-meta field order and appends the same array to the
	 * caller's builder and to a new builder, which is returned holding only these rows. Keys
	 * missing from a map give null fields.
	 */
	public DataSetBuilder unionDataChild(List<Map<String,Object>> childList,RowMeta rowMeta,DataSetBuilder builder) {
        Algo algo = Algo.create(getClass().getName());
        DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);

		if (!childList.isEmpty()) {
			String[] names = rowMeta.getFieldNames();
			for (int i = 0;i < childList.size(); i++) {
				Map<String,Object> map = childList.get(i);
				// The array is sized by the map, so each map needs at least as many entries as
				// rowMeta has fields.
				Object[] objArray = new Object[map.size()];

				for (int k = 0;k < names.length; k++) {
					String fiedName = names[k];
					Object value = map.get(fiedName);
					objArray[k] = value;
				}
		        builder.append(objArray);
		        curbuilder.append(objArray);
			}//for end
		}//if end

		return curbuilder;
	}

	//row:超BOM单身行,childBomList:子项单据行,过滤子项单据BOM有效期,BOM类型
	private List<Map<String,Object>> filterChildBom(Row row,List<Map<String,Object>> childBomList,Map<String,Long> bomTypeMap,List<Map<String,Object>> childAuxBomList) {
		// For one parent row, keeps child BOM rows valid at dateTime whose header material,
		// version and BOM type equal the parent entry's material, entry version and the type
		// chosen by configproperties. Each kept row is a copy, so one child BOM row can hang under
		// several parents; auxiliary rows of the matched materials follow.
		List<Map<String,Object>> retList = new ArrayList<>();
		if (row == null || childBomList == null || childBomList.isEmpty()) {
			return retList;
		}
		long entryMatId = row.getLong("entrymaterial_id");
		long entryversion =  row.getLong("entryversion");
		String configproperties = row.getString("configproperties");
		String id = row.getString("id");//超BOM主表
		BigDecimal entryqty = row.getBigDecimal("entryqty");//数量
		String entrySeq = row.getString("entryseq");//序列号
		String longnumber = row.getString("longnumber");//长编码
		String longMaterialIds = row.getString("longmaterialids");//物料递归编码用%号隔开

		String entryBomType =  "superbomtype";//BOM类型
		// "1" or empty picks the plan's probomtype, any other value superbomtype. A missing type
		// gives 0, which matches no BOM with a nonzero type.
		if ("1".equals(configproperties) || "".equals(configproperties)) {//非动态属性，那么childBom的就为子项类型
			entryBomType = "probomtype";
		}
		Object tmp = bomTypeMap.get(entryBomType);
		long entryBomTypeId = bomTypeMap.get(entryBomType) == null ? 0L : tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
		//BOM辅助BOM业务处理		
		Set<Map<String,Object>> retAuxBomList = new HashSet<>(64);
		int auxSeq = 0;
		//生成一批待子项单据BOM主键ID
		ORM orm = ORM.create();
		// One id per candidate child row, taken by index.
		long[] pks = orm.genLongIds("pdm_mftbom",childBomList.size());
		for (int i = 0;i < childBomList.size(); i++) {
			Map<String,Object> childBomMap = childBomList.get(i);
			Date entryinvaliddate = (Date)childBomMap.get("entryinvaliddate");
			Date entryvaliddate = (Date)childBomMap.get("entryvaliddate");
			if (dateTime != null) {
				if (dateTime.before(entryvaliddate) || dateTime.after(entryinvaliddate)) {
					continue;
				}
			}
			//主字段相同
			tmp = childBomMap.get("pmaterial");
			long childMatId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
			tmp = childBomMap.get("pversion");
			long childVerId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
			tmp = childBomMap.get("type");
			long childTypeId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
			String childqtytype = String.valueOf(childBomMap.get("entryqtytype"));
			//分母
			BigDecimal childqtydenominator = (BigDecimal)childBomMap.get("entryqtydenominator");
			//分子
			BigDecimal childqtynumerator = (BigDecimal)childBomMap.get("entryqtynumerator");
			String childSeq = String.valueOf(childBomMap.get("entryseq"));//序列号
			String entryStrId = String.valueOf(childBomMap.get("entryStrId"));//长编码分段
			// A denominator of exactly 1 skips the division. With parent entryqty 2 and numerator
			// 3: 6 for denominator 1, 1.5 for denominator 4; fixed type "B" gives 3 or 0.75.
			boolean isOne = childqtydenominator.compareTo(BigDecimal.ONE) == 0;
			BigDecimal childQty = isOne ? entryqty.multiply(childqtynumerator) : entryqty.multiply(childqtynumerator).divide(childqtydenominator, new MathContext(12));
			if ("B".equals(childqtytype) ) {//固定数量
				childQty = isOne ? childqtynumerator : childqtynumerator.divide(childqtydenominator, new MathContext(12));
			}
			// Parent "1.3" and child seq "2" give "1.3.2".
			childSeq = entrySeq + "." + childSeq;

			//过滤超BOM辅助BOM与子项BOM类型是一样的行
			if (entryMatId == childMatId && entryversion == childVerId && entryBomTypeId == childTypeId) {	
				String seq = String.valueOf(childBomMap.get("entryseq"));
				// Tracks the highest seq among kept rows so auxiliary rows are numbered after it;
				// entryseq must be an integer string.
				int tmpAuxSeq = Integer.parseInt(seq);
				if (auxSeq < tmpAuxSeq) {
					auxSeq = tmpAuxSeq; 
				}
				Map<String,Object> copyChildBomMap = MMCUtils.mapCopy(childBomMap);
				String treeNodeId = String.valueOf(pks[i]);
				// pid points to the parent row's id, longnumber extends the parent's by
				// "-entryid", and parentqty is the parent's entryqty.
				copyChildBomMap.put("pid",id); 
				copyChildBomMap.put("id",treeNodeId); 
				copyChildBomMap.put("entryqty",childQty); 
				copyChildBomMap.put("entryseq",childSeq); 
				copyChildBomMap.put("longnumber",longnumber + entryStrId); 
				copyChildBomMap.put("parentqty",entryqty); 

				//子件递归编码
				 //获取子件物料ID
				 Long entryMaterialId = PlatformUtils.getLongValue(copyChildBomMap, "entrymaterial_id");
				 //父件物料递归
				 if(PlatformUtils.isNullLong(entryMaterialId)){//子件为空
					// Material path: the parent path plus "%" and this material id, or unchanged
					// when the child has no material.
					copyChildBomMap.put("longmaterialids",longMaterialIds );
				 }else{ //子件不为空
					String currentLongMaterialIds = longMaterialIds + "%"+entryMaterialId;
					copyChildBomMap.put("longmaterialids",currentLongMaterialIds );
				 }

				// Auxiliary rows of this BOM's parent material, each copied under the parent's
				// longnumber; copies from repeated matches are equal maps and collapse in the
				// HashSet.
				List<Map<String,Object>> auxBomList = filterMatAuxBom(childAuxBomList,childMatId,longnumber);
				retAuxBomList.addAll(auxBomList);
				retList.add(copyChildBomMap);
			}
		}

		//设置子项超BOM和超BOM辅助BOM单身
		List<Map<String,Object>> auxBomList =  setAuxBom(retAuxBomList,auxSeq,entryqty,id,entrySeq);
		retList.addAll(auxBomList);
		return retList;
	}
	
	/**
	 * Turns auxiliary BOM rows into children of pId with seq pSeq + "." + (index + k), k counting
	 * from 1, e.g. pSeq "1.3" and index 2 give "1.3.3" and "1.3.4". The maps are modified in
	 * place, and the set defines no order for the numbering.
	 */
	private List<Map<String,Object>> setAuxBom(Set<Map<String,Object>> retAuxBomList,int index,BigDecimal pEntryQty,String pId,String pSeq) {
		List<Map<String,Object>> retList = new ArrayList<>(retAuxBomList.size());
		if (retAuxBomList.isEmpty()) {
			return retList;
		}
		int i = 0;
		ORM orm = ORM.create();
		long[] pks = orm.genLongIds("pdm_mftbom",retAuxBomList.size());
		for (Map<String,Object> auxBomMap : retAuxBomList) {
			String treeNodeId =  String.valueOf(pks[i]);
			BigDecimal childqtydenominator = (BigDecimal)auxBomMap.get("entryqtydenominator");
			BigDecimal childqtynumerator = (BigDecimal)auxBomMap.get("entryqtynumerator");
			String childqtytype = String.valueOf(auxBomMap.get("entryqtytype"));
			// Same quantity rule as filterChildBom, without the denominator-1 shortcut.
			BigDecimal childQty = pEntryQty.multiply(childqtynumerator).divide(childqtydenominator, new MathContext(12));
			if ("B".equals(childqtytype) ) {//固定数量
				childQty = childqtynumerator.divide(childqtydenominator, new MathContext(12));
			}
										
			String auxSeq = pSeq + "." + (index + (i+1));
			auxBomMap.put("entryseq", auxSeq);
			auxBomMap.put("entryqty", childQty);
			auxBomMap.put("parentqty", pEntryQty);
			auxBomMap.put("pid", pId);
			auxBomMap.put("id", treeNodeId);
			// isauxbom "1" makes expandChildBom skip these rows, so auxiliary BOMs are never
			// expanded further.
			auxBomMap.put("isauxbom", "1");	
			auxBomMap.put("longmaterialids", "");	

			retList.add(auxBomMap);
			i++;
		}
		return retList;
	}


	/**
	 * Copies auxiliary rows whose parent material is childProMatId, giving each copy a longnumber
	 * under the given parent path.
	 */
	private List<Map<String,Object>> filterMatAuxBom(List<Map<String,Object>> childAuxBomList,long childProMatId,String longnumber) {
		List<Map<String,Object>> retList = new ArrayList<>(64);
		if (childAuxBomList == null || childAuxBomList.isEmpty()) {
			return retList;
		}

		for (int i = 0;i < childAuxBomList.size(); i++) {
			Map<String,Object> childAuxBomMap = childAuxBomList.get(i);
			Object tmp = childAuxBomMap.get("pmaterial");
			long childAuxBomMatId = tmp instanceof Long ? (Long)tmp : Long.parseLong(tmp.toString());
			if (childProMatId == childAuxBomMatId) {
				Map<String,Object> copyChildBomMap = MMCUtils.mapCopy(childAuxBomMap);
				String entryStrId = String.valueOf(childAuxBomMap.get("entryStrId"));//长编码分段
				copyChildBomMap.put("longnumber",longnumber + entryStrId); 
				retList.add(copyChildBomMap);
			}
		}
		return retList;
	}

	/**
	 *1.变量是否校验生成
	 */
	private boolean isEntryChecked(Map<Long,Set<String>> entryRuleMap,long entryid,Map<String, List<Object>> varValues) {
		// Keeps the row unless it has check formulas and their type "2" run returns anything other
		// than Boolean true.
		boolean isSelected = false;
		if (entryRuleMap == null || entryRuleMap.isEmpty()) {
			isSelected = true;
		} else {
			Set<String> entryFormula = entryRuleMap.get(entryid);
			if (entryFormula == null || entryFormula.isEmpty()) {
				isSelected = true;
			} else {
				//运行校验公式,结果为true才生成
		        Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("2", entryFormula, varValues);
		        if (runFormulaRet instanceof Boolean && (Boolean)runFormulaRet == true) {
					isSelected = true;
				} else {
					isSelected = false;
				}
			}
		}
		return isSelected;
	}	

	/**
	 * key:超BOM单身Id
	 */
	private JSONObject getFormulaVal(Map<Long,Set<String>> entryRuleMap,long entryId,Map<String, List<Object>> varValues) {
		// Null when the entry has no field formulas; otherwise the type "3" run result, which must
		// be a JSONObject or the cast throws.
		if (entryRuleMap == null || entryRuleMap.isEmpty()) {
			return null;
		}
		Set<String> entryFormula = entryRuleMap.get(entryId);
		if (entryFormula == null || entryFormula.isEmpty()) {
			return null;
		}
		return (JSONObject)PDMFormulaRunBusiness.getInstance().runFormula("3", entryFormula, varValues);
	}

	//取单据规则
	private List<Map<String,Object>> getBomRuleEntry(Set<Long> bomIdSet) {
		// Reads entry id and rule id pairs for the given BOM header ids with raw SQL over the scm
		// route; callers read them under the upper-case keys "ENTRYID" and "CHARARULENO". Both
		// callers pass non-empty id sets.
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" B.FEntryId entryid ");
		sb.append(",C.fchararuleid chararuleno ");
		sb.append(" from t_pdm_mftbomentry B ");
		sb.append(" inner join t_pdm_superbomchrulentry C ON C.FEntryId=B.FEntryId ");
		sb.append(" where  ");
		sb.appendIn(" B.fid", bomIdSet.toArray());

		DataSet entryDataSet =  DB.queryDataSet(ParseFeatureListToMatListBusiness.class.getName(), scmDBRoute, sb);
		return  MMCUtils.parseToList(entryDataSet);
	}

    //取单据规则公式列表
    private List<Map<String,Object>> getRuleList(List<Map<String,Object>> ruleEntryList) {
		// Collects distinct nonzero rule ids from the links, then reads id, type and formula of
		// each rule.
		List<Map<String,Object>> retList = new ArrayList<>(128);
        Set<Long> ruleIdSet = new HashSet<>(64);
        if (ruleEntryList == null || ruleEntryList.isEmpty()) {
        	return retList;
		}
		for (int i = 0;i < ruleEntryList.size(); i++) {
        	Map<String,Object> ruleMap = ruleEntryList.get(i);
        	Object ruleObj = ruleMap.get("CHARARULENO");
         	long ruleId = ruleObj == null ? 0L : ruleObj instanceof Long ? (Long)ruleObj : Long.parseLong(ruleObj.toString());
         	if (ruleId != 0) 	ruleIdSet.add(ruleId);
        }

		if (ruleIdSet.isEmpty()) {
			return retList;
		}
        QFilter filter = new QFilter("id","in",ruleIdSet);
        DataSet ruleDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_chararule", "id,type,formula", new QFilter[]{filter}, null);
        return MMCUtils.parseToList(ruleDataSet);
	}

	//单身ID与规则ID集合的映射
	private Map<Long,Set<Long>> getEntryRuleIds(List<Map<String,Object>> ruleEntryList) {
		// Entry id to rule id set; links with rule id 0 are dropped and a null entry id maps to 0.
		Map<Long,Set<Long>> enrtyMap = new HashMap<>(64);
		if (ruleEntryList == null || ruleEntryList.isEmpty()) {
        	return enrtyMap;
		}
		for (int i = 0;i < ruleEntryList.size(); i++) {
			Map<String,Object> ruleMap = ruleEntryList.get(i);
			Object entryObj = ruleMap.get("ENTRYID");
			Object ruleObj = ruleMap.get("CHARARULENO");
         	long ruleId = ruleObj == null ? 0L : ruleObj instanceof Long ? (Long)ruleObj : Long.parseLong(ruleObj.toString());
			long entryId = entryObj == null ? 0L : entryObj instanceof Long ? (Long)entryObj : Long.parseLong(entryObj.toString());

			if (ruleId != 0) {
				Set<Long> ruleSet = enrtyMap.get(entryId);
				if (ruleSet == null) ruleSet = new HashSet<>(64);
				ruleSet.add(ruleId);
				enrtyMap.put(entryId,ruleSet);
			}
		}
		return enrtyMap;
	}

	/**
	 * For each rule of formulaType, adds its formula to the set of every entry linked to it; rules
	 * of another type or with no type are skipped. Example: rule 7 of type "2" linked to entries
	 * 11 and 12 gives both entries a set holding that formula.
	 */
	private Map<Long,Set<String>> getEntryformula(Map<Long,Set<Long>> enrtyMap,List<Map<String,Object>> ruleList,String formulaType) {
		Map<Long,Set<String>> entryRuleMap = new HashMap<>(100);
		Set<Entry<Long,Set<Long>>> entrySet = enrtyMap.entrySet();

		for (int i = 0;i < ruleList.size(); i++) {
			Map<String,Object> ruleData = ruleList.get(i);
			Object ruleIdObj = ruleData.get("id");
			Object formulaObj = ruleData.get("formula");
			Object typeObj = ruleData.get("type");
			long ruleId = ruleIdObj == null ? 0L : ruleIdObj instanceof Long ? (Long)ruleIdObj : Long.parseLong(ruleIdObj.toString());

			String formula = formulaObj == null ? "" : formulaObj.toString();
			String type = typeObj == null ? "" : typeObj.toString();

			if (type != null && !"".equals(type) && !type.equals(formulaType)) {//类型不为空,类型不为表达式类型
				continue;
			}
			if (formulaType == null || type == null || "".equals(formulaType) || "".equals(type)) {//参数为空
				continue;
			}

			for (Entry<Long,Set<Long>> mapEntry : entrySet) {
				long entryId = mapEntry.getKey();
				Set<Long> ruleSet = mapEntry.getValue();
				if (!ruleSet.contains(ruleId)) {
					continue;
				}
				Set<String> formulaSet = entryRuleMap.get(entryId);
				if (formulaSet == null) formulaSet = new HashSet<>(64);
				formulaSet.add(formula);
				entryRuleMap.put(entryId,formulaSet); 
			}
		}
		return entryRuleMap;
	}	

	/**
	 * Signals a cycle by throwing: when the entry id occurs twice in longnumber, it looks up the
	 * parent material's number and throws KDBizException naming it. If the material is not found,
	 * it returns false and expansion goes on.
	 */
	private boolean isRepeatBom(Row row ) {
		boolean retFlag = false;
		long entryId = row.getLong("entryid");
		String longnumber = row.getString("longnumber");
		String lastEntryId = String.valueOf(entryId);
		int lastEntryIndex  = longnumber.lastIndexOf(lastEntryId);

        // First index before last index means at least two occurrences.
        if (longnumber.indexOf(lastEntryId) < lastEntryIndex) {
            QFilter filter = new QFilter("id","=",row.getLong("pmaterial"));//根据出现父级物料ID
			try {
				DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_material", "id,number", new QFilter[]{filter}, null);
				try {
					if (materialMtfDataSet.hasNext()) {
						Row tmpRow = materialMtfDataSet.next();
						String number = tmpRow.getString("number");
						throw new KDBizException(String.format(ResManager.loadKDString("BOM在[%s]处出现死循环。", "ParseFeatureListToMatListBusiness_0", "mmc-fmm-formplugin", new Object[0]), number));
					}
				}  finally {
					if(materialMtfDataSet != null)materialMtfDataSet.close();
				}
			} catch(Exception ex) {
				logger.error(ex.toString());
				throw ex;
			} 
		} 
		return retFlag;
	}

	/**
	 * 	DataSet 与 HashMap的映射关系
	 *	key:Map中featureNum 的 value
	 *  value:Map中entryvalue的值
	 */
	private  Map<String, List<Object>> ormDefNumAndFeeatureVal(List<Map<String,Object>> newfeatureDefs, Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls) {
		// Flattens every value list into feature number to value strings, ignoring the outer keys.
		// The number is featuredefnum, else featureNum, else ""; a null value becomes "". Example:
		// (COLOR, red) and (COLOR, blue) give {COLOR: [red, blue]}.
		Map<String, List<Object>> varValues = new HashMap<>(4);
		if (newFeatureDefAndValueColls == null) {
			return varValues;
		}
		Set<Entry<String, List<Map<String, Object>>>> defAndValueSet = newFeatureDefAndValueColls.entrySet();
		for (Entry<String, List<Map<String, Object>>> defAndValue : defAndValueSet) {
			List<Map<String, Object>> valList = defAndValue.getValue();
			if (valList != null && !valList.isEmpty()) {//判断属性中的值都没为空的情况
				for (int i = 0;i < valList.size(); i++) {		
					Map<String,Object> valEntry = valList.get(i);	
					Object featureDefNumObj = valEntry.get("featuredefnum");
					if (featureDefNumObj == null) {
						featureDefNumObj = valEntry.get("featureNum");
					}
					String featureDefNum = featureDefNumObj == null ? "" : featureDefNumObj.toString();
					Object featureValObj = valEntry.get("entryvalue");
					String value = featureValObj == null ? "" : featureValObj.toString();
					List<Object> retList = varValues.get(featureDefNum);
					if (retList == null) {
						retList = new ArrayList<>();	
					} 
					retList.add(String.valueOf(value));
					varValues.put(featureDefNum,retList);
				} 
			}
		}
		return varValues;
	}

	/**
	 *成组特征整合
	* @param  superBomEntry 超BOM单身
	* @param  newFeatureDefAndValueColls 特征定义和特征值
	* @param  newfeatureDefs 特征定义
	* @param  parentLongMaterialIds 父件物料递归编码
	*/
	private  List<Map<String,Object>> featureTypeToMaterial(Map<String,Object> superBomEntry,final Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls,final List<Map<String, Object>> newfeatureDefs,String parentLongMaterialIds) {

		List<Map<String,Object>> matList = new ArrayList<>(10);
		// Without configured features no rows come back, so the group-feature row disappears from
		// the caller's output.
		if (newFeatureDefAndValueColls == null || newfeatureDefs == null) {
			return matList;
		}

		// featuretype must be a numeric id; a missing value becomes "null" and makes Long.valueOf
		// throw.
		String pkVal = String.valueOf(superBomEntry.get("featuretype"));
		QFilter filter = null;

		Set<Entry<String, List<Map<String, Object>>>> valueSet = newFeatureDefAndValueColls.entrySet();
        
		long startTime = System.currentTimeMillis();
		QFilter featureTypeFilter = new QFilter("featureinfo.featuretype", "=", Long.valueOf(pkVal));		
		QFilter enableFilter = new QFilter("enable","=","1");
		QFilter status = new QFilter("status","=","C");

		Set<Long> featureidSet = new HashSet<>(16);
		Set<String> featureValOfConfig = new HashSet<>(64);
		Set<String> featureValPairSet = new HashSet<>(64);
		Set<Long> matIdSet = new HashSet<>(16);
		ORM orm = ORM.create();

		for (Entry<String, List<Map<String, Object>>> featureVal : valueSet) {
			String featureDef = featureVal.getKey();
			List<Map<String, Object>>  featureValCol = featureVal.getValue();
			if (featureValCol == null) {
				continue;
			}

			// Outer map keys must be numeric feature ids.
			featureidSet.add(Long.parseLong(featureDef));
			for (int i = 0;i < featureValCol.size(); i++) {
				Map<String,Object> featureConfigVal = featureValCol.get(i);
				Object entryValueObj = featureConfigVal.get("entryvalue");
				String entryvalue = entryValueObj == null ? "" : entryValueObj.toString();
				featureValOfConfig.add(entryvalue);
				// Pairs such as "42_red" let the loop below require feature id and value from the
				// same configured entry, which the query only filters separately.
				featureValPairSet.add(featureDef + "_" + entryvalue);
			}		
		}
		
		// Empty ids or values leave filter null, and the method returns an empty list with nothing
		// logged.
		if (!featureidSet.isEmpty() && !featureValOfConfig.isEmpty()) {
        	QFilter featureDefFilter = new QFilter("featureinfo.subentryentity.featureid", "in", featureidSet);
        	QFilter featureValFilter = new QFilter("featureinfo.subentryentity.featurevalue", "in", featureValOfConfig);
        	filter = featureTypeFilter.and(featureDefFilter).and(featureValFilter).and(status).and(enableFilter);
		}


		if (filter != null) {
			try {
				// Lines of enabled, audited configuration plans of this feature type whose feature
				// id and value are among the configured ones.
				DataSet planData = QueryServiceHelper.queryDataSet(getClass().getName(),"pdm_proconfigscheme","id,materielnum,featureinfo.subentryentity.featureid featureid,featureinfo.subentryentity.featurevalue featurevalue ",new QFilter[] {filter},"id");
				try {
					while(planData.hasNext()) {
						Row planRow = planData.next();
						long matId = planRow.getLong("materielnum");
						long featureid = planRow.getLong("featureid");
						String featurevalue = planRow.getString("featurevalue");
						// Skip scheme lines whose id-value pair was not configured together, and
						// further matching lines of a material already taken.
						if (!featureValPairSet.contains(featureid + "_" + featurevalue) || !matIdSet.add(matId)) {
							continue;
						}

						// The copy keeps every field of the group-feature row, including quantity,
						// seq, pid and entrymaterial; only entrymaterial_id, longmaterialids and,
						// below, id change. A material qualifies when any one of its plan lines
						// matches a configured pair.
						Map<String,Object> newSuperbomEntryMap = MMCUtils.mapCopy(superBomEntry);
						newSuperbomEntryMap.put("entrymaterial_id",matId); 
						//子件递归编码
						//父件物料递归
						newSuperbomEntryMap.put("longmaterialids",WorkStationSplitBusiness.genLongMaterialIds(parentLongMaterialIds,newSuperbomEntryMap) ); 
						matList.add(newSuperbomEntryMap);
						featureMatSet.add(matId);
					}
					
					//生成一批待配置单据BOM主键ID
					long[] pks = orm.genLongIds("pdm_mftbom",matList.size());
					for (int i = 0;i < matList.size(); i++) {
						Map<String,Object> newSuperbomEntryMap = matList.get(i);
						String treeNodeId =  String.valueOf(pks[i]);
						newSuperbomEntryMap.put("id",treeNodeId); 
					}

				} finally {
					if (planData != null) planData.close();
				}
			} catch(Exception ex) {
				logger.error(ex.toString());
				throw ex;
			} 
			// Elapsed time of the plan query and row building is logged only when the query ran.
			long costTime = System.currentTimeMillis() - startTime;
			logger.info("mmc-pdm-featureTypeToMaterial,filter=" + (filter == null ? "" : filter.toString()) + ",cost:" + costTime + "ms");
		}	
		return matList;
	}	


	/**
	 * Select list for pdm_mftbom used by searchData and getAuxBom. num is written into the text,
	 * so num 5 yields ",5*entry.entryqtynumerator/entry.entryqtydenominator as entryqty".
	 */
	public static String getPropertiesWithQuerySuperBom(BigDecimal num) {
		StringBuilder sb = new StringBuilder();
		sb.append("concat('',id) as id");//主键ID
		sb.append(",id as superbomid");//超BOM主表
		sb.append(",number as number");
		sb.append(",materialid as pmaterial");//父件物料
		sb.append(",material as pmaterialmftinfo");//物料主属性ID
		sb.append(",createorg as createorg");//组织属性
		// Constant placeholders: routeId, isauxbom and pid start as "0" until the code above
		// replaces them.
		sb.append(",'0' as routeId");
		sb.append(",'0' as isauxbom");//是否辅助BOM
		sb.append(",version as pversion");//超BOM版本
		sb.append(",type as type");//BOM类型
		sb.append(",modifytime as modifytime");//修改时间
		sb.append(",0 as parentqty");//父件数量 
		sb.append(",'0' as pid");//父树节点ID   
		sb.append(",'false' as issolid");//是否是实体行 


		sb.append(",entry.entrymaterial as entrymaterial"); //子件物料
		sb.append(",entry.id as entryid");//超BOM单身
		sb.append(",entry.id as superbomentryid");//超BOM单身同样字段 		
		// entryStrId is "-" plus the entry id and is appended to a parent's longnumber; longnumber
		// itself starts as the bare id, e.g. 205 gives "205" and "-205".
		sb.append(",concat('-',entry.id) entryStrId");//长编码分段
		sb.append(",concat('',entry.id) longnumber");//长编码分段
		// Entry seq as text, which later receives prefixes such as "1.".
		sb.append(",concat('',entry.seq) as entryseq");//超BOM单身
		sb.append(",entry.entrymaterialid as entrymaterial_id");//超BOM单身 
		sb.append(",entry.featuretype as featuretype");//特征类型 
		sb.append(",entry.entryqtytype as entryqtytype");//数量类型
		sb.append(",entry.entryscraprate as entryscraprate");//子项超BOM损耗率
		sb.append(",entry.entryinvaliddate as entryinvaliddate");//失效日期
		sb.append(",entry.entrymaterialattr as entrymaterialattr");//物料属性
		sb.append(",entry.entryunit as entryunit");//单位 
		sb.append(",entry.entryfixscrap as entryfixscrap");//固定损耗
		sb.append(",entry.entryvaliddate as entryvaliddate");//生效日期 
		sb.append(",entry.entryisjumplevel as entryisjumplevel");//是否跨层展开 
		sb.append(",entry.entrytype as entrytype");//物料类型 (标准or成组特征) 
		sb.append(",entry.entryqtynumerator as entryqtynumerator");
		sb.append(",entry.entryqtydenominator as entryqtydenominator");
		sb.append(',');
		sb.append(num);
		sb.append("*entry.entryqtynumerator/entry.entryqtydenominator as entryqty");
		sb.append(",entry.entryversion as entryversion");
		sb.append(",entry.entryauxproperty as entryauxproperty");//辅助属性
		sb.append(",entry.configproperties as configproperties");//动态属性 1-非动态属性 2-动态属性
		return sb.toString();
	}		



	/**
	 * Field list for a configuration list header; parase reads masterconfigcode from such a row.
	 */
	public static String getHeadFields() {
		StringBuilder sb = new StringBuilder("id");//id
		sb.append(",number");//编码
		sb.append(",createorg");//生产组织
		sb.append(",superbom");//超BOM
		sb.append(",prodorgid");//发放生产组织
		sb.append(",materielno");//产品型号ID
		sb.append(",productconfigplan");//产品配置方案 
		sb.append(",masterconfigcode");//配置单特征码
		return sb.toString();
	}
}
