/*
 * Builds an engineering change bill (pdm_bom_eco) from a JSON request, with one ECO BOM
 * (pdm_ecobom) for each product row. createBill parses the request and runs a validation pass. In
 * that pass, checkData and its checkData_* helpers each return "ok" or a message, and the messages
 * are joined with ";". If validation passes, addChangeBill fills the bill and its ECO BOMs and
 * saves them in two operations: the bill first, then the ECO BOMs. Lookups of base data, BOMs and
 * material manufacturing info go through two instance-level concurrent maps. The validation pass
 * fills these maps and the build pass reuses them, so both passes must run on the same instance.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 工程变更单生成处理类
 * 工程变更单生成逻辑实现
 */
public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

   
    private static final Log log = LogFactory.getLog(EcoChangeBillCreateBusiness.class);

    /**
     * Allowed values for a product row's entryversioncontrol. checkData_entryversioncontrol tests
     * the raw text against this set, so the match is case-sensitive. isInitVersionControl compares
     * "D" ignoring case, but it only sees rows that have passed this set.
     */
    private static Set<String> versionControlValueSet = Sets.newHashSet("A", "B", "D");// 'A':修改版本;'B':顺延版本;'D':初始版本
    /**
     * Accepted input values for a BOM entry's entrymode. "B" is not accepted from input. addEcoBom
     * uses it internally for the before-image row it writes for each edit ("C") entry.
     */
    private static Set<String> entryModeValueSet = Sets.newHashSet("A", "C", "E");//'A':新增;'C':修改;'E':失效
    /**
     * Accepted entrytype values. Rows of type "B" must carry a featuretype. Such rows are matched
     * to the original BOM by feature type rather than material, and their material fields are
     * cleared at the end of addEcoBomEntry.
     */
    private static Set<String> entryTypeValueSet = Sets.newHashSet("A", "B");// 'A':库存;'B':选项类
    /**
     * Accepted entryqtytype values. Only "C" makes the qtyentry sub-rows count: they are validated
     * in checkData_qtyEntry and written in addEcoBomEntry only for that type.
     */
    private static Set<String> entryQtyTypeValueSet = Sets.newHashSet("A", "B", "C");// 'A':变动;'B':固定;'C':阶梯

    /**
     * Single-object cache shared by every lookup in this class, keyed by strings such as
     * "pdm_mftbom_<id>_getFullBom" or "bd_materialmftinfo_<id>_byId". A lookup that finds nothing
     * is not stored, so it is queried again on the next call. Only non-null objects enter the map.
     */
    public Map<String, DynamicObject> dynamicObjectCacheMap = new ConcurrentHashMap();
    /**
     * Cache of whole query results (primary key to object), keyed by an explicit cache key or by
     * entity name plus filter text. Result maps are stored without regard to their size, so an
     * empty result is also reused instead of re-queried.
     */
    public Map<String, Map<Object, DynamicObject>> dynamicObjectMulCacheMap = new ConcurrentHashMap();

    /**
     * Names of the sub-entry collections under a BOM entry. putBomEntryToEcoBom leaves them out of
     * its field-by-field copy and copies them row by row instead. addEcoBomEntry replaces any of
     * them for which the request supplies rows.
     */
    private static final String[] childEntryArray = {"setupentry", "subentryentity", "workstationentry", "qtyentry"};

    
    /**
     * Replaces both caches with new empty maps, dropping everything cached so far.
     */
    public void EcoChangeBillCreateBusiness() {
    	dynamicObjectCacheMap = new ConcurrentHashMap();
		dynamicObjectMulCacheMap = new ConcurrentHashMap();
    }
        
    /**
	 * 工程变更单生成入口
	 * 
	 * @param params json格式数据
	 * @return
	 */
	public JSONObject createBill(String params) {
		// An empty request is rejected before the permission check and before parsing;
		// genReturnData wraps the message with a failure flag and empty data.
		if (StringUtils.isEmpty(params)) {
			String msg = ResManager.loadKDString("传入参数为空.", "EcoChangeBillCreateBusiness_02", "mmc-pdm-business");
			return genReturnData(msg, false, "");
		}
		// 判断用户是否有新增工程变更单权限
		boolean hasPermission = hasNewECNPermission();
		// Permission is checked before the text is parsed, so a user without create rights gets
		// the permission message even for malformed input.
		if(!hasPermission) {
			String userName = getCurrentUserName();
			String msg = String.format(ResManager.loadKDString("当前用户[%1$s]没有工程变更单的新增权限.", "EcoChangeBillCreateBusiness_74", "mmc-pdm-business"),userName);
			return genReturnData(msg, false, "");
		}
		
		JSONObject paramsJsonObject = new JSONObject();
		try {
			// A text that fastjson cannot parse throws here. The exception and the raw request are
			// both logged, and the exception message is embedded in the returned failure text.
			paramsJsonObject = JSONObject.parseObject(params);
		} catch (Exception e) {
			log.error(e);
			log.info(params);
			String msg = String.format(ResManager.loadKDString("传入参数解析为JsonObject对象时发生错误:%1$s", "EcoChangeBillCreateBusiness_69",
					"mmc-pdm-business"), e.getMessage()); 
			return genReturnData(msg,false,"");
		}
		long startTime = System.currentTimeMillis();
		// checkData answers exactly "ok" only when every header, product-row and BOM-entry check
		// passes. Any other text is the joined error list, and nothing is built.
		String chkResult = checkData(paramsJsonObject);
		if(!chkResult.equals("ok")) {
			log.info(chkResult);
			return genReturnData(chkResult, false, "");
		}
		
		long costTime = System.currentTimeMillis() - startTime;
		log.info("mmc-pdm-createBill," + "validateData" + " cost:" + costTime + "ms");

		startTime = System.currentTimeMillis();
		// addChangeBill produces its own success or failure response, including the rollback of
		// the bill when the ECO BOM save fails.
		JSONObject genResultObject = addChangeBill(paramsJsonObject);
		costTime = System.currentTimeMillis() - startTime;
		log.info("mmc-pdm-createBill," + "createBillData" + " cost:" + costTime + "ms");
		// Clearing both caches here means the next request on this instance reloads base data. The
		// earlier returns leave the caches as the checks filled them.
		dynamicObjectCacheMap.clear();
		dynamicObjectMulCacheMap.clear();
		return genResultObject;
	}

    /**生成变更单
     * @param paramsJsonObject
     * @return
     */
    private JSONObject addChangeBill(JSONObject paramsJsonObject) {
    	// The bill object and its long id are created in memory before saving. This lets each ECO
    	// BOM entry carry the bill's id (entryecnid) and number before either object exists in the
    	// database.
    	ORM orm = ORM.create();
    	DynamicObject bill = orm.newDynamicObject("pdm_bom_eco");
    	Long billPkId ;
    	billPkId = orm.genLongId(bill.getDataEntityType());
    	
    	// Resolved through the same cache as in validation, where checkData_org already proved the
    	// org exists and is a production org.
    	DynamicObject org = getOrg(paramsJsonObject);
    	
    	// getBillNo receives the bill before its id is set. It either returns the request's
    	// billno, which checkData_billno has shown to be unused, or asks the code rule service for
    	// one.
    	bill.set("billno",getBillNo(paramsJsonObject,bill));
    	bill.set("billstatus",getBillStatus(paramsJsonObject));
    	bill.set("createtime",getCreateDate(paramsJsonObject));
    	bill.set("creator",getCreator(paramsJsonObject));
    	bill.set("name",paramsJsonObject.getString("name"));
    	bill.set("org",org);
    	bill.set("id",billPkId);
    	bill.set("enable","1");
    	// Extension fields from the request header are applied after the fixed header fields.
    	dealExtField(paramsJsonObject, bill);
    	
    	// checkData_PEntry has rejected a missing or empty pentry array, so size is at least 1.
    	// ecoBoms[i] holds the ECO BOM built for product row i.
    	JSONArray pentryArray = paramsJsonObject.getJSONArray("pentry");
    	int size = pentryArray.size();
    	DynamicObjectCollection pentryColl = bill.getDynamicObjectCollection("pentry");
    	DynamicObject[] ecoBoms = new DynamicObject[size];
    	for(int i=0;i<size;i++) {
    		JSONObject pentryJsonObject = pentryArray.getJSONObject(i);
    		DynamicObject pentry = pentryColl.addNew();
    		//按编码查询的BOM字段不全,后面再加载完整BOM
    		DynamicObject bom = getPBomByNumber(paramsJsonObject,pentryJsonObject);
    		// The BOM found by number carries only header fields. Entries and fields such as
    		// version, auxproperty and yieldrate need the fully loaded BOM. An initial-version row
    		// may have no BOM; its BOM type is then the row's own.
    		if(bom != null) bom = getFullBom(bom);
    		// The BOM type comes from the BOM when one exists, else from the row's bomtype. The
    		// bill header takes the type of the first row that has a BOM, and later rows never
    		// change it.
    		pentry.set("bomtype",bom == null ? getBomType(pentryJsonObject) : bom.getDynamicObject("type"));
    		if(bom != null && bill.getDynamicObject("type") == null)
    			bill.set("type", bom.getDynamicObject("type"));
    		
    		// An initial-version row resolves manufacturing info from the product material in the
    		// bill org. Other rows resolve it from the BOM, which checkData_pentrybom made
    		// mandatory for them, so bom is non-null in the else branch and below.
    		boolean isInitVersion = isInitVersionControl(pentryJsonObject);
    		DynamicObject masterMft = null;
    		DynamicObject materialmaster = getPMaterial(pentryJsonObject);
    		pentry.set("pentrybom",bom);
    		if(isInitVersion)
    			masterMft = getMaterialMftByBom(null, materialmaster, org);
    		else
    			masterMft = getMaterialMftByBom(bom, null, org);
    		pentry.set("proentrymaterial",masterMft);
    		pentry.set("proentrymaterialid",materialmaster);
    		// Only reached for non-initial rows, where the BOM is guaranteed by validation, so
    		// bom.get cannot meet a null BOM here.
    		if(!isInitVersion)
    			pentry.set("bomauxproperty",bom.get("auxproperty"));
    		pentry.set("entryversioncontrol",pentryJsonObject.getString("entryversioncontrol"));
    		// The old version is the BOM's current version. The new version is written only for
    		// initial-version rows: getPNewVersion looks pentrynewversion up for the product
    		// material and yields null when it is blank.
    		pentry.set("pentryoldversion",bom == null? null: bom.getDynamicObject("version"));
    		if(isInitVersionControl(pentryJsonObject))
    			pentry.set("pentrynewversion", getPNewVersion(pentryJsonObject));
    		
    		// The request value is taken only when its key is present. The default "A" then covers
    		// both an absent key and a key sent with a blank value.
    		if(pentryJsonObject.containsKey("pentryexecmode"))
    			pentry.set("pentryexecmode",pentryJsonObject.getString("pentryexecmode"));
    		if(isNullString(pentry.get("pentryexecmode"))) {
    			pentry.set("pentryexecmode","A");
    		}
    		// pentryvaliddate was checked as required and well-formed. pentryexecdate is not
    		// validated, so whatever getDate makes of it, possibly null, is stored.
    		pentry.set("pentryexecdate",getDate(pentryJsonObject.get("pentryexecdate")));
    		pentry.set("pentryvaliddate",getDate(pentryJsonObject.get("pentryvaliddate")));
    		
    		// An eco type is optional in the request. When it is absent or unresolved, EcoUtils
    		// supplies the org's default eco type by org id.
    		DynamicObject ecoType = getEcoType(pentryJsonObject);
    		if(ecoType == null)
    			ecoType = EcoUtils.getDefaultEcoType(org.getLong("id"));
    		pentry.set("ecotype",ecoType);
    		pentry.set("pentryexecstatus", "A");
    		
    		pentry.set("pentryecreason",getEcnReason(pentryJsonObject));
    		// A placeholder of 0 until addEcoBom has generated the ECO BOM id, which replaces it a
    		// few steps later.
    		pentry.set("ecobomid", 0l);
    		dealExtField(pentryJsonObject, pentry);
    		// Seq is the 1-based position of the row just added; addEcoBom reads it as productno.
    		pentry.set("seq",pentryColl.size());
    		
    		// The ECO BOM reads this row's seq, bomtype, new version and valid date, so every
    		// pentry field it uses must be set before this call. The row keeps both the ECO BOM id
    		// and the unsaved object.
    		DynamicObject ecoBom = addEcoBom(orm,bill,pentry, paramsJsonObject, pentryJsonObject,bom);
    		pentry.set("ecobomid",ecoBom.getLong("id"));
    		pentry.set("ecobomdata",ecoBom);
    		ecoBoms[i] = ecoBom;
    		
    	}
    	
    	DynamicObject[] bills = new DynamicObject[1];
		bills[0] = bill;
		OperationResult saveResult; //保存结果
		OperateOption option = getOperateOption();
		// The bill is saved alone, first, with the options from getOperateOption. If its save
		// yields error text, nothing else is saved.
		saveResult = OperationServiceHelper.executeOperate("save", "pdm_bom_eco", bills, option);
		if (saveResult.getAllErrorOrValidateInfo() != null) {
			String errorString = getErrorMsg(saveResult);
			if (!StringUtils.isEmpty(errorString)) {
				String errorStr = String.format(ResManager.loadKDString("对工程变更单进行保存操作时发生错误错误:%1$s ", "EcoChangeBillCreateBusiness_68", "mmc-pdm-business"), errorString);
				log.info(errorStr);
				return genReturnData(errorStr,false,"");
			}
		}
		
		// All ECO BOMs are saved in one call after the bill. If this save produces error text, the
		// bill saved just before is deleted by its pre-generated key, so no bill is left without
		// its ECO BOMs.
		saveResult = OperationServiceHelper.executeOperate("save", "pdm_ecobom", ecoBoms, option);
		String errorString = getErrorMsg(saveResult);
		if (!StringUtils.isEmpty(errorString)) {
			DeleteServiceHelper.delete(bill.getDataEntityType(),new Object[]{bill.getPkValue()});
			String errorStr = String.format(ResManager.loadKDString("对工程变更单进行保存操作时发生错误错误:%1$s ", "EcoChangeBillCreateBusiness_68", "mmc-pdm-business"), errorString);
			log.info(errorStr);
			return genReturnData(errorStr,false,"");
		}
		
		// The success payload is serialized to a JSON string holding the saved bill's id, number
		// and status.
		JSONObject dataJsonObject = new JSONObject();
		dataJsonObject.put("billid", bill.getPkValue());
		dataJsonObject.put("billno", bill.getString("billno"));
		dataJsonObject.put("billstatus", bill.getString("billstatus"));
		
		String successfulMsg = ResManager.loadKDString("生成成功", "EcoChangeBillCreateBusiness_01", "mmc-pdm-business");
		return genReturnData(successfulMsg, true, dataJsonObject.toJSONString());
    }

    
	/** 生成工程变更单BOM实体数据
     * @param orm
     * @param bill
     * @param pentry
     * @param pentryJsonObject
     * @param bom
     * @return
     */
    private DynamicObject addEcoBom(ORM orm,DynamicObject bill,DynamicObject pentry,
    		JSONObject paramsJsonObject,JSONObject pentryJsonObject,DynamicObject bom) {
    	// The ECO BOM gets its own pre-generated id. addChangeBill reads it into the row's
    	// ecobomid before anything is saved.
    	DynamicObject ecoBom = orm.newDynamicObject("pdm_ecobom");
		Long ecoBomId = orm.genLongId(ecoBom.getDataEntityType());
		// The default product master is the masterid of the row's manufacturing info, which is
		// required for initial-version rows without a BOM. When a BOM exists, its materialid
		// replaces it.
		DynamicObject materialMasterId = pentry.getDynamicObject("proentrymaterial").getDynamicObject("masterid");
		if(bom != null) 
			materialMasterId = bom.getDynamicObject("materialid");
		
		ecoBom.set("id",ecoBomId);
		// Status "A", enable "1" and datasource "3" are written for every ECO BOM regardless of
		// the request.
		ecoBom.set("status", "A");
		ecoBom.set("enable", "1");
		ecoBom.set("datasource","3");
		// bomid holds the source BOM key as text, or null for an initial-version row without a
		// BOM.
		ecoBom.set("bomid", bom == null ? null : String.valueOf(bom.getPkValue()));
		ecoBom.set("useorg",bill.getDynamicObject("org"));
		// productno is the owning product row's 1-based seq as text. It ties this ECO BOM back to
		// its row: the second product row gives "2".
		ecoBom.set("productno",pentry.get("seq").toString());
		ecoBom.set("number",bom == null ? "" : bom.getString("number"));
		// Each header field is copied from the source BOM when there is one. Without a BOM, the
		// code falls back to the row's pentrybomgroup, the manufacturing info, the new version, a
		// yield rate of 1, no co-product and empty text.
		ecoBom.set("group",bom == null ? getBomGroup(pentryJsonObject) : bom.getDynamicObject("group"));
		ecoBom.set("createorg",bill.getDynamicObject("org"));
		ecoBom.set("materialid", materialMasterId);
		ecoBom.set("type",pentry.getDynamicObject("bomtype"));
		ecoBom.set("material",bom == null ? pentry.getDynamicObject("proentrymaterial") : bom.getDynamicObject("material"));
		ecoBom.set("configuredcode",bom == null ? null : bom.getDynamicObject("configuredcode"));
		ecoBom.set("version",bom == null ? pentry.get("pentrynewversion"):bom.getDynamicObject("version"));
		ecoBom.set("replaceno",bom == null ? null : bom.getDynamicObject("replaceno"));
		ecoBom.set("optioncontrol","A");
		ecoBom.set("yieldrate",bom == null ? BigDecimal.ONE : bom.getBigDecimal("yieldrate"));
		ecoBom.set("auxproperty",bom == null ? null: bom.get("auxproperty"));
		ecoBom.set("iscoproduct",bom == null ? false : bom.getBoolean("iscoproduct"));
		ecoBom.set("description",bom == null ? "" : bom.getString("description"));
		// Without a BOM, the quantity base unit is the product master's base unit, which
		// getDefSelectProperties loads for bd_material.
		ecoBom.set("qtybaseunit",bom == null ? materialMasterId.getDynamicObject("baseunit") : bom.getDynamicObject("qtybaseunit"));
		ecoBom.set("pentryvaliddate", pentry.get("pentryvaliddate"));

        // checkData_BomEntry has rejected a missing or empty bomentry array for every product row,
        // so this loop always runs at least once.
        JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry");
		int size = bomEntryArray.size();
		DynamicObjectCollection bomEntryColl = ecoBom.getDynamicObjectCollection("entry");
		for(int i=0;i<size;i++) {
			JSONObject bomentryJsonObject = bomEntryArray.getJSONObject(i);
			String entrymode = bomentryJsonObject.getString("entrymode");
			// An edit ("C") request entry becomes two adjacent rows: a "B" before-image of the
			// original BOM entry, then a "C" after-image with the new values. "A" and "E" give one
			// row in their own mode. For inputs [C, A] the rows are seq 1 "B", 2 "C", 3 "A".
			if(isEditMode(bomentryJsonObject)) {
				DynamicObject ecoBomEntry = bomEntryColl.addNew();
				addEcoBomEntry(orm, ecoBom, ecoBomEntry, paramsJsonObject, pentryJsonObject, bomentryJsonObject, bom,"B");
	        	
				ecoBomEntry.set("entryecnno",bill.getString("billno"));
	        	ecoBomEntry.set("entryecnid",String.valueOf(bill.getPkValue()));
	        	// seq is the collection size just after addNew, so it is the row's 1-based
	        	// position counted over both before- and after-image rows.
	        	ecoBomEntry.set("seq",bomEntryColl.size());

				DynamicObject ecoBomEntryAfter = bomEntryColl.addNew();
				addEcoBomEntry(orm, ecoBom, ecoBomEntryAfter, paramsJsonObject, pentryJsonObject, bomentryJsonObject, bom,"C");
				
        		ecoBomEntryAfter.set("entryecnno",bill.getString("billno"));
	        	ecoBomEntryAfter.set("entryecnid",String.valueOf(bill.getPkValue()));
	        	ecoBomEntryAfter.set("seq",bomEntryColl.size());
			}else {
				DynamicObject ecoBomEntry = bomEntryColl.addNew();
	        	addEcoBomEntry(orm, ecoBom, ecoBomEntry, paramsJsonObject, pentryJsonObject, bomentryJsonObject, bom,entrymode);
	        	
	        	ecoBomEntry.set("entryecnno",bill.getString("billno"));
	        	ecoBomEntry.set("entryecnid",String.valueOf(bill.getPkValue()));
	        	ecoBomEntry.set("seq",bomEntryColl.size());
			}
		}
		
    	return ecoBom;
    }
    
	/** 生成工程变更单BOM实体数据的分录数据
     * @param ecoBom             
     * @param ecoBomEntry
     * @param paramsJsonObject
     * @param pentryJsonObject
     * @param bomentryJsonObject
     * @param parentBom
     * @param orm
     * @return
     */
    private DynamicObject addEcoBomEntry(ORM orm,DynamicObject ecoBom,DynamicObject ecoBomEntry,
			JSONObject paramsJsonObject,JSONObject pentryJsonObject,JSONObject bomentryJsonObject,
			DynamicObject parentBom,String entrymode) {
        // Four mode flags. "B" and "C" come from addEcoBom's split of an edit entry, and "A" or
        // "E" come straight from the request.
        boolean isAdd = "A".equals(entrymode); // 新增时需要自动生成分录ID
        boolean isBefore = "B".equals(entrymode);
        boolean isAfter = "C".equals(entrymode);
        boolean isDisable = "E".equals(entrymode);
		
		// bomentryseq reads as 0 when absent. getBomEntryIdBySeq answers null for seq 0 or a
		// missing BOM, which is what add rows get.
		int bomSeq = bomentryJsonObject.getIntValue("bomentryseq");
		
		// For "B", "C" and "E" rows, checkData_bomSeq has already found this entry in the full BOM
		// and matched its material or feature type. That is why bomentry is non-null in the copy
		// branch below.
		DynamicObject bomentry = getBomEntryIdBySeq(parentBom, bomSeq);
		DynamicObject materialMasterId = null;
		DynamicObject materialMft = null;
		
		ecoBomEntry.set("entrymode", entrymode);
		// Before, after and disable rows start from a full copy of the original entry, including
		// its sub-entries, and keep its original seq in entryseq.
		if(isBefore || isAfter || isDisable) {//复制原BOM分录数据
			putBomEntryToEcoBom(bomentry, ecoBomEntry);
			ecoBomEntry.set("entryseq",bomentry.get("seq"));
		}
		// The original entry's key goes into bomentry only for before and disable rows; after and
		// add rows leave it null.
		ecoBomEntry.set("bomentry",null);
		if(isBefore ||isDisable)
			ecoBomEntry.set("bomentry", bomentry.getPkValue());
		// entrybomentryid links rows that describe the same BOM entry. Before and after rows both
		// carry the original entry's key, while an add row gets a fresh id from the
		// pdm_ecobom.entry sequence.
		if(!isAdd) {//非新增时都有原分录数据
			ecoBomEntry.set("entrybomentryid", bomentry.getPkValue());
		}else {
			Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.entry");
			ecoBomEntry.set("entrybomentryid", pBomEntryPK);
		}
		// These fields are written for every mode, overwriting values copied from the original
		// entry. estimatestatus and continuouspoint are fixed to "A", and iscanestimate is true.
		ecoBomEntry.set("acttime", getActTime(bomentryJsonObject));
		ecoBomEntry.set("estimatestatus", "A");
		ecoBomEntry.set("entrygroupno", getEntryGroupNo(bomentryJsonObject));
		ecoBomEntry.set("entryrefno", getEntryRefNo(bomentryJsonObject));
		ecoBomEntry.set("continuouspoint","A");
		ecoBomEntry.set("iscanestimate",true);
		
		// Only add and after rows take the component, quantities and dates from the request.
		// Before and disable rows keep the copied original values.
		if(isAdd || isAfter) {
			materialMasterId = getEntryMaterial(bomentryJsonObject);
			// Component manufacturing info is looked up in the ECO BOM's createorg, which
			// addEcoBom set to the bill org.
			materialMft = getMaterialMftByBom(null,materialMasterId,ecoBom.getDynamicObject("createorg"));
			
			BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
			BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
			ecoBomEntry.set("entrytype",bomentryJsonObject.getString("entrytype"));
			ecoBomEntry.set("entrymaterial",materialMft);
			ecoBomEntry.set("featuretype", getEntryFeatureType(bomentryJsonObject));
			
			ecoBomEntry.set("entrymaterialid",materialMasterId);
			// The quantity is numerator over denominator to 12 significant digits. For example, 1
			// over 3 gives 0.333333333333. checkData_qtyValidate has ensured the denominator is
			// greater than 0, so the division cannot fail on zero.
			ecoBomEntry.set("entryqty", fz.divide(fm,new MathContext(12)));
			// The unit is the component master's base unit. If no component was resolved, the
			// field gets a Long 0 instead.
			ecoBomEntry.set("entryunit",materialMasterId == null? Long.valueOf(0) :materialMasterId.getDynamicObject("baseunit"));

			//判断是否有版本，如果有版本则赋值
			DynamicObject entryVersion = getEntryVersion(bomentryJsonObject);
			// Version and configured code are written only when they resolve for the component. An
			// after row otherwise keeps the values copied from the original entry.
			if(entryVersion != null) {
				ecoBomEntry.set("entryversion", entryVersion);
			}
			
			DynamicObject entryConfigureCode = getEntryConfigureCode(bomentryJsonObject);
			if(entryConfigureCode != null) {
				ecoBomEntry.set("entryconfiguredcode", entryConfigureCode);
			}
			
			String entryQtyType = bomentryJsonObject.getString("entryqtytype");
			// Validation already required A, B or C here. The "A" default only applies if that
			// check is bypassed.
			if(isNullString(entryQtyType)) entryQtyType = "A";//判断用量类型是否传值，没传值赋值默认值
			ecoBomEntry.set("entryqtytype",entryQtyType);
			ecoBomEntry.set("entryqtynumerator",fz);
			ecoBomEntry.set("entryqtydenominator",fm);
			ecoBomEntry.set("entryfixscrap", getEntryFixscrap(bomentryJsonObject));
			ecoBomEntry.set("entryscraprate", getEntryScraprate(bomentryJsonObject));
			// Blank valid and invalid dates default to now and to a fixed far-future date, via
			// getEntryValidDate and getEntryInvalidDate.
			ecoBomEntry.set("entryvaliddate", getEntryValidDate(bomentryJsonObject));
			ecoBomEntry.set("entryinvaliddate", getEntryInvalidDate(bomentryJsonObject));
			ecoBomEntry.set("entryisjumplevel",getEntryIsJumpLevel(bomentryJsonObject));
			ecoBomEntry.set("entryremark",getEntryRemark(bomentryJsonObject));
			// Blank process sequence and operation number default to "1" and "10" in their
			// getters.
			ecoBomEntry.set("entryprocessseq",getEntryProcessSeq(bomentryJsonObject));
			ecoBomEntry.set("entryoperationnumber",getEntryOperationNumber(bomentryJsonObject));
			ecoBomEntry.set("entrymaterialattr",getEntryMaterialAttr(bomentryJsonObject));
			ecoBomEntry.set("entryleadtime",getEntryLeadTime(bomentryJsonObject));
			ecoBomEntry.set("entrynumber",materialMasterId == null ? "":materialMasterId.getString("number"));
	        ecoBomEntry.set("continuouspoint","A");
	        ecoBomEntry.set("iscanestimate",true);
	        // Planning defaults are filled only for add rows with resolved manufacturing info.
	        // They come from that info plus fixed values for owner type, time unit and supply
	        // type. After rows keep the planning fields copied from the original entry.
	        if(isAdd && materialMft != null) {
	        	ecoBomEntry.set("entryownertype","bos_org");
				ecoBomEntry.set("entryissuemode", materialMft.get("issuemode"));
				ecoBomEntry.set("entryiskey", materialMft.get("iskeypart"));
				ecoBomEntry.set("entryisbulkmaterial",materialMft.get("isbulkmaterial"));
				ecoBomEntry.set("entryisstockalloc",materialMft.get("isstockallot"));
				ecoBomEntry.set("entryisbackflush", materialMft.get("isbackflush"));
				ecoBomEntry.set("entryoutorg", materialMft.get("outstorageunit"));
				ecoBomEntry.set("entryoutwarehouse", materialMft.get("outwarehouse"));
				ecoBomEntry.set("entrytimeunit", "D");
				ecoBomEntry.set("entryoutlocation", materialMft.get("outwarelocation"));
				ecoBomEntry.set("entrysupplytype", "10910");
				ecoBomEntry.set("entrysupplyorg", materialMft.get("supplyorgunitid"));
				ecoBomEntry.set("entrywarehouse", materialMft.get("warehouse"));
				ecoBomEntry.set("entrylocation", materialMft.get("location"));
				ecoBomEntry.set("configproperties",materialMasterId == null ? "1":materialMasterId.get("configproperties"));
			}
	        
	        // Each sub-entry array that is present and non-empty replaces the target collection:
	        // the copied rows are cleared first, then the request rows are appended. An absent or
	        // empty array leaves the copied rows as they are.
	        JSONArray setupEntryArray = bomentryJsonObject.getJSONArray("setupentry");
	        JSONArray qtyEntryArray = bomentryJsonObject.getJSONArray("qtyentry");
	        JSONArray subEntityEntryArray = bomentryJsonObject.getJSONArray("subentryentity");
	        JSONArray workStationEntryArray = bomentryJsonObject.getJSONArray("workstationentry");
	        // Setup-location rows are written only when the row's BOM type has isinsloc. Otherwise
	        // they are ignored, matching checkData_setupEntry.
	        if(setupEntryArray != null && !setupEntryArray.isEmpty()) {
	        	DynamicObject bomType = getBomType(pentryJsonObject);
	        	if(bomTypeIsInsloc(bomType)) {
	        		ecoBomEntry.getDynamicObjectCollection("setupentry").clear();
	        		for(int j = 0;j < setupEntryArray.size();j++) {
	        			JSONObject childJs = setupEntryArray.getJSONObject(j);
	        			DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("setupentry").addNew();
	        			ecoBomChildEntry.set("setupentryqty", getSetupEntryQty(childJs));
	        			ecoBomChildEntry.set("setupentrysetuplocation",getSetupEntrySetupLocation(childJs));
	        			ecoBomChildEntry.set("setupentryremark", getSetupEntryRemark(childJs));
	        			dealExtField(childJs, ecoBomChildEntry);
	        		}
	        	}
	        }
	        
	        // Step quantity rows apply only to qty type "C", the same condition under which
	        // checkData_qtyEntry validated them.
	        if(qtyEntryArray != null && !qtyEntryArray.isEmpty() && isSetpQty(bomentryJsonObject)) {
	        	ecoBomEntry.getDynamicObjectCollection("qtyentry").clear();
	        	for(int j=0;j<qtyEntryArray.size();j++) {
	        		JSONObject childJs = qtyEntryArray.getJSONObject(j);
	        		DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("qtyentry").addNew();
	        		ecoBomChildEntry.set("qtyentrybatchstartqty", getQtyEntryBatchStartQty(childJs));
	        		ecoBomChildEntry.set("qtyentrybatchendqty",getQtyEntryBatchEndQty(childJs));
	        		ecoBomChildEntry.set("qtyentryisstepfix", getQtyEntryIsStepFix(childJs));
	        		ecoBomChildEntry.set("qtyentryqtynumerator", getQtyEntryQtyNumerator(childJs));
	        		ecoBomChildEntry.set("qtyentryqtydenominator", getQtyEntryQtyDenominator(childJs));
	        		ecoBomChildEntry.set("qtyentryfixscrap",getQtyEntryFixscrap(childJs));
	        		ecoBomChildEntry.set("qtyentryscraprate", getQtyEntryScrapRate(childJs));
	        		dealExtField(childJs, ecoBomChildEntry);
	        	}
	        }
	        
	        if(subEntityEntryArray != null && !subEntityEntryArray.isEmpty()) {
	        	ecoBomEntry.getDynamicObjectCollection("subentryentity").clear();
	        	for(int j=0;j<subEntityEntryArray.size();j++) {
	        		JSONObject childJs = subEntityEntryArray.getJSONObject(j);
	        		DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("subentryentity").addNew();
	        		ecoBomChildEntry.set("chararuleno", getCharaRuleNo(childJs));
	        		dealExtField(childJs, ecoBomChildEntry);
	        	}
	        }
	        if(workStationEntryArray != null && !workStationEntryArray.isEmpty()) {
	        	ecoBomEntry.getDynamicObjectCollection("workstationentry").clear();
	        	for(int j=0;j<workStationEntryArray.size();j++) {
	        		JSONObject childJs = workStationEntryArray.getJSONObject(j);
	        		DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("workstationentry").addNew();
	        		// The work station is resolved by number within the work center that the same
	        		// sub-row names. checkData_workStation has already proved that pair resolves.
	        		DynamicObject workCenter = getWorkCenter(childJs);
	        		String workStationNumber = childJs.getString("workstation");
	        		ecoBomChildEntry.set("workcenter",workCenter);
	        		ecoBomChildEntry.set("workstation",getWorkStation(workCenter,workStationNumber));
	        		ecoBomChildEntry.set("workentryqty", getWorkEntryQty(childJs));
	        		dealExtField(childJs, ecoBomChildEntry);
	        	}
	        }
		}
        
		//BomEntry的扩展字段
		dealExtField(bomentryJsonObject, ecoBomEntry);
		
		// Transition quantity and start date are read for add, before and disable rows, but not
		// for after rows.
		if(isAdd || isBefore || isDisable) {
			ecoBomEntry.set("tranqty", getTranqty(bomentryJsonObject));
			ecoBomEntry.set("transtartdate", getTranstartDate(bomentryJsonObject));
		}
		
		// Runs last, so an option-type row ends up with no material, material id or material
		// attribute even when the original entry supplied them.
		if("B".equals(ecoBomEntry.getString("entrytype"))) {
			ecoBomEntry.set("entrymaterial", null);
			ecoBomEntry.set("entrymaterialid", null);
			ecoBomEntry.set("entrymaterialattr", "");
		}
		return ecoBomEntry;
    }
    
    /**
     * Copies an original BOM entry onto an ECO BOM entry. A field is copied only when both entity
     * types define it and it is not in noFiledSet. Null values and collection values are skipped,
     * so target defaults survive.
     */
    private void putBomEntryToEcoBom(DynamicObject bomEntry, DynamicObject ecoBomEntry) {
        Set<String> bomEntryFieldSet = getFieldSet(bomEntry);
        Set<String> ecoBomEntryFieldSet = getFieldSet(ecoBomEntry);

		Set<String> noFiledSet = Sets.newHashSet("id", "ecobomentryid", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq", "setupentry", "subentryentity", "workstationentry", "qtyentry");
        for (String fieldNumber: bomEntryFieldSet) {
			if (!ecoBomEntryFieldSet.contains(fieldNumber) || noFiledSet.contains(fieldNumber)) {
				continue;
			}

			Object value = bomEntry.get(fieldNumber);
			if (value == null) continue;

			if (value instanceof DynamicObjectCollection || value instanceof MulBasedataDynamicObjectCollection) continue;
			
			// A field named multilanguagetext is rebuilt through setLocaleString rather than
			// assigned directly, and the old and new values are logged.
			if ("multilanguagetext".equalsIgnoreCase(fieldNumber)) {
				DynamicObjectCollection newLocCol = setLocaleString(bomEntry,fieldNumber); // 处理多语言文本
				log.info("multilanguagetext field:" + fieldNumber + ",value =" + value.toString() + ",newLocCol=" + newLocCol.toString());
				ecoBomEntry.set(fieldNumber, newLocCol);
				continue;
			}

			ecoBomEntry.set(fieldNumber, value);
		}

		// The sub-entry collections skipped above are copied row by row through
		// putChildEntryToEcoBom. New rows are appended to the target collections, which are still
		// empty for a freshly added ECO BOM entry.
		for(int i = 0;i < childEntryArray.length;i++){
			String entryName = childEntryArray[i];

			DynamicObjectCollection bomChildEntryColl = bomEntry.getDynamicObjectCollection(entryName);

            DynamicObjectCollection ecoBomChildEntryColl = ecoBomEntry.getDynamicObjectCollection(entryName);

            // A missing or empty source collection is skipped, so the target collection is only
            // touched when there is something to copy.
            if(bomChildEntryColl == null || bomChildEntryColl.isEmpty()) continue;
            for(int j = 0; j < bomChildEntryColl.size(); j++){
            	DynamicObject bomChildEntry = bomChildEntryColl.get(j);
                DynamicObject ecoBomChildEntry = ecoBomChildEntryColl.addNew();
                putChildEntryToEcoBom(bomChildEntry, ecoBomChildEntry);
			}
		}
	}

    /**
     * Supplies the base class with field names that are excluded from copying. Unlike noFiledSet
     * in putBomEntryToEcoBom, it does not list ecobomentryid or the sub-entry collections.
     */
    @Override
    public Set<String> getNotFieldSet() {
        return Sets.newHashSet("id", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq");
    }

    /**
     * Sub-entry rows are copied wholesale through the inherited putDynaicObject, without the field
     * filtering used for the entry itself.
     */
    private void putChildEntryToEcoBom(DynamicObject bomChildEntry, DynamicObject ecoBomChildEntry){
		putDynaicObject(bomChildEntry, ecoBomChildEntry);
	}

	/**
	 * All five header checks always run, and their messages accumulate with ";". A check counts as
	 * passed when it returns "ok" or a blank string. Product rows are checked only when the header
	 * is clean, because the row checks resolve the org from the header.
	 */
	private String checkData(JSONObject paramsJsonObject) {
		StringBuilder sb = new StringBuilder();
		String chkMsgOrg = checkData_org(paramsJsonObject);
		if(!isNullString(chkMsgOrg) && !"ok".equals(chkMsgOrg)) {
			sb.append(chkMsgOrg).append(";");
		}
		
		String chkMsgBillNo = checkData_billno(paramsJsonObject);
		if(!isNullString(chkMsgBillNo) && !"ok".equals(chkMsgBillNo)) {
			sb.append(chkMsgBillNo).append(";");
		}
		
		String chkMsgName = checkData_Name(paramsJsonObject);
		if(!isNullString(chkMsgName) && !"ok".equals(chkMsgName)) {
			sb.append(chkMsgName).append(";");
		}
		
		String chkCreator = checkData_Creator(paramsJsonObject);
		if(!isNullString(chkCreator) && !"ok".equals(chkCreator)) {
			sb.append(chkCreator).append(";");
		}
		
		String chkCreatetime = checkData_Createtime(paramsJsonObject);
		if(!isNullString(chkCreatetime) && !"ok".equals(chkCreatetime)) {
			sb.append(chkCreatetime).append(";");
		}
		
		if(sb.length() >0) return sb.toString();
		
		return checkData_PEntry(paramsJsonObject);
	}

	/**
	 * Checks product rows in a fixed order, and the order matters. Version control decides whether
	 * a BOM is required, and the BOM type must exist before the BOM's type can be compared. Within
	 * a row, the first failing check adds one message and skips the rest of that row. A BOM-entry
	 * failure stops all further rows.
	 */
	private String checkData_PEntry(JSONObject paramsJsonObject) {
		String chkMsg = "";
		JSONArray pentryArray = paramsJsonObject.getJSONArray("pentry");
		if(pentryArray == null || pentryArray.isEmpty()) {
			chkMsg = ResManager.loadKDString("变更单产品信息分录不允许为空", "EcoChangeBillCreateBusiness_13", "mmc-pdm-business");
			return chkMsg;
		}
		int size = pentryArray.size();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<size;i++) {
			JSONObject pentryJsonObject = pentryArray.getJSONObject(i);
			int rowIndex = i+1;
			String chkMsgVersionControl = checkData_entryversioncontrol(pentryJsonObject,rowIndex);
			if(!isNullString(chkMsgVersionControl) && !"ok".equals(chkMsgVersionControl)) {
				sb.append(chkMsgVersionControl).append(";");
				continue;
			}
			String chkMsgPMaterial = checkData_proentrymaterial(paramsJsonObject,pentryJsonObject,rowIndex);
			if(!isNullString(chkMsgPMaterial) && !"ok".equals(chkMsgPMaterial)) {
				sb.append(chkMsgPMaterial).append(";");
				continue;
			}
			// The BOM, new-version and setup-location handling all read the BOM type's flags.
			String chkMsgBomType = checkData_BomType(pentryJsonObject);
			if(!isNullString(chkMsgBomType) && !"ok".equals(chkMsgBomType)) {
				sb.append(chkMsgBomType).append(";");
				continue;
			}
			String chkMsgBom = checkData_pentrybom(paramsJsonObject,pentryJsonObject,rowIndex);
			if(!isNullString(chkMsgBom) && !"ok".equals(chkMsgBom)) {
				sb.append(chkMsgBom).append(";");
				continue;
			}
			String chkMsgNewVersion = checkData_pentrynewversion(paramsJsonObject,pentryJsonObject,rowIndex);
			if(!isNullString(chkMsgNewVersion) && !"ok".equals(chkMsgNewVersion)) {
				sb.append(chkMsgNewVersion).append(";");
				continue;
			}
			
			String chkMsgValidDate = checkData_pentryvaliddate(paramsJsonObject,pentryJsonObject,rowIndex);
			if(!isNullString(chkMsgValidDate) && !"ok".equals(chkMsgValidDate)) {
				sb.append(chkMsgValidDate).append(";");
				continue;
			}
			
			String chkMsgEcoType = checkData_ecotype(pentryJsonObject, rowIndex);
			if(!isNullString(chkMsgEcoType) && !"ok".equals(chkMsgEcoType)) {
				sb.append(chkMsgEcoType).append(";");
				continue;
			}
			
			String chkMsgEcnReason = checkData_ecnreason(pentryJsonObject, rowIndex);
			if(!isNullString(chkMsgEcnReason) && !"ok".equals(chkMsgEcnReason)) {
				sb.append(chkMsgEcnReason).append(";");
				continue;
			}
			
			String chkMsgBomGroup = checkData_bomGroup(pentryJsonObject, rowIndex);
			if(!isNullString(chkMsgBomGroup) && !"ok".equals(chkMsgBomGroup)) {
				sb.append(chkMsgBomGroup).append(";");
				continue;
			}
			
			// Using break here means that with three rows, where row 1 has a bad version control
			// and row 2 has a bad BOM entry, both are reported but row 3 is never checked.
			String chkMsgBomEntry = checkData_BomEntry(paramsJsonObject,pentryJsonObject,rowIndex);
			if(!isNullString(chkMsgBomEntry) && !"ok".equals(chkMsgBomEntry)) {
				sb.append(chkMsgBomEntry).append(";");
				break;
			}
		}
		if(sb.length() >0) return sb.toString();
		return "ok";
	}

	/**
	 * Validates one product row's BOM entries. Simple field checks use continue, so one message is
	 * reported per entry and the next entry is still checked. The four sub-entry checks at the end
	 * use break, which stops at the first entry whose sub-rows fail.
	 */
	private String checkData_BomEntry(JSONObject paramsJsonObject, JSONObject pentryJsonObject, int rowIndex) {
		String chkMsg = "";
		JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry");
		if(bomEntryArray == null || bomEntryArray.isEmpty()) {
			chkMsg = String.format(ResManager.loadKDString("第[%1$s]行产品信息分录对应的ECO_BOM子分录不允许为空",
					"EcoChangeBillCreateBusiness_26",
					"mmc-pdm-business"),rowIndex);
			return chkMsg;
		}
		int size = bomEntryArray.size();
		// bomHead is null for an initial-version row without a BOM. checkData_AddMaterial then
		// passes, and checkData_bomSeq reports any non-add entry as missing.
		DynamicObject bomHead = getPBomByNumber(paramsJsonObject,pentryJsonObject);
        StringBuilder sb = new StringBuilder();
        DynamicObject org = getOrg(paramsJsonObject);
		for(int i=0;i<size;i++) {
			JSONObject bomentryJsonObject = bomEntryArray.getJSONObject(i);
			int rowIndex2 = i+1;
			
			String chkMsgEntryMode = checkData_entrymode(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryMode) && !"ok".equals(chkMsgEntryMode)) {
				sb.append(chkMsgEntryMode).append(";");
				continue;
			}
			String chkMsgEntryType = checkData_entrytype(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryType) && !"ok".equals(chkMsgEntryType)) {
				sb.append(chkMsgEntryType).append(";");
				continue;
			}
			String chkMsgEntryMaterial = checkData_entrymaterial(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryMaterial) && !"ok".equals(chkMsgEntryMaterial)) {
				sb.append(chkMsgEntryMaterial).append(";");
				continue; 
			}
			
			// The component must have manufacturing info in the bill org. This message is built
			// with the product row's index rather than the entry's index.
			DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
			DynamicObject materialMft = getMaterialMftByBom(null, entryMaterial, org);
			if(materialMft == null) {
				chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单的组件编码[%2$s]在生产组织[%3$s]下无物料生产信息.",
						"EcoChangeBillCreateBusiness_75",
						"mmc-pdm-business"),rowIndex,entryMaterial.getString("number"),org.getString("number"));
				sb.append(chkMsg).append(";");
				continue;
			}
			
			// 仅选项类组件检查特征类型
			String chkMsgFeatureType = checkData_featuretype(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgFeatureType) && !"ok".equals(chkMsgFeatureType)) {
				sb.append(chkMsgFeatureType).append(";");
				continue;
			}
			
			// Runs after the material and feature type checks, because it dereferences the
			// resolved component or feature type to compare it with the original entry.
			String chkMsgBomSeq = checkData_bomSeq(bomentryJsonObject, rowIndex2, bomHead);
			if(!isNullString(chkMsgBomSeq) && !"ok".equals(chkMsgBomSeq)) {
				sb.append(chkMsgBomSeq).append(";");
				continue;
			}
			
			String chkMsgEntryVersion = checkData_entryversion(pentryJsonObject, bomentryJsonObject, rowIndex2);
			if(!isNullString(chkMsgEntryVersion) && !"ok".equals(chkMsgEntryVersion)) {
				sb.append(chkMsgEntryVersion).append(";");
				continue;
			}
			
			String chkMsgEntryConfigureCode = checkData_entryconfiguredcode(paramsJsonObject,bomentryJsonObject, rowIndex2);
			if(!isNullString(chkMsgEntryConfigureCode) && !"ok".equals(chkMsgEntryConfigureCode)) {
				sb.append(chkMsgEntryConfigureCode).append(";");
				continue;
			}
			
			String chkMsgEntryQtyType = checkData_entryqtytype(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryQtyType) && !"ok".equals(chkMsgEntryQtyType)) {
				sb.append(chkMsgEntryQtyType).append(";");
				continue;
			}
			// Quantity validation comes before the work station check. That check divides by the
			// denominator, and it is only reached once the denominator is known to be greater than
			// 0.
			String chkMsgQtyValidate = checkData_qtyValidate(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
				continue;
			}
			String chkMsgTransDate = checkData_transDate(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgTransDate) && !"ok".equals(chkMsgTransDate)) {
				sb.append(chkMsgTransDate).append(";");
				continue;
			}
			String chkMsgActTime = checkData_acttime(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgActTime) && !"ok".equals(chkMsgActTime)) {
				sb.append(chkMsgActTime).append(";");
				continue;
			}
			String chkMsgEntryvaliddate = checkData_entryvaliddate(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryvaliddate) && !"ok".equals(chkMsgEntryvaliddate)) {
				sb.append(chkMsgEntryvaliddate).append(";");
				continue;
			}
			String chkMsgEntryinvaliddate = checkData_entryinvaliddate(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryinvaliddate) && !"ok".equals(chkMsgEntryinvaliddate)) {
				sb.append(chkMsgEntryinvaliddate).append(";");
				continue;
			}
			
			String chkMsgEntryDateValidate = checkData_entryDateValidate(bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgEntryDateValidate) && !"ok".equals(chkMsgEntryDateValidate)) {
				sb.append(chkMsgEntryDateValidate).append(";");
				continue;
			}
			
			String chkMsgAddMaterial = checkData_AddMaterial(bomentryJsonObject,rowIndex2,bomHead);
			if(!isNullString(chkMsgAddMaterial) && !"ok".equals(chkMsgAddMaterial)) {
				sb.append(chkMsgAddMaterial).append(";");
				continue;
			}
			
			String chkMsgWoskStationEntry = checkData_WorkStationEntry(paramsJsonObject,pentryJsonObject,bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgWoskStationEntry) && !"ok".equals(chkMsgWoskStationEntry)) {
				sb.append(chkMsgWoskStationEntry).append(";");
				break;
			}
			String chkMsgSubEntry = checkData_SubEntryEntity(paramsJsonObject,pentryJsonObject,bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgSubEntry) && !"ok".equals(chkMsgSubEntry)) {
				sb.append(chkMsgSubEntry).append(";");
				break;
			}
			String chkMsgsetupEntry = checkData_setupEntry(paramsJsonObject,pentryJsonObject,bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgsetupEntry) && !"ok".equals(chkMsgsetupEntry)) {
				sb.append(chkMsgsetupEntry).append(";");
				break;
			}
			String chkMsgQtyEntry = checkData_qtyEntry(paramsJsonObject,pentryJsonObject,bomentryJsonObject,rowIndex2);
			if(!isNullString(chkMsgQtyEntry) && !"ok".equals(chkMsgQtyEntry)) {
				sb.append(chkMsgQtyEntry).append(";");
				break;
			}
        }
		if(sb.length() >0) return sb.toString();
		return "ok";
	}
	
	/**
	 * Returns "" when there are no work station rows, which callers treat as a pass. bomQty is the
	 * entry quantity, numerator over denominator to 12 digits. Each work center's running total of
	 * station quantities may not exceed it.
	 */
	private String checkData_WorkStationEntry(JSONObject paramsJsonObject, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {
		String chkMsg = "";
		JSONArray workStationEntryArray = bomentryJsonObject.getJSONArray("workstationentry");
		if(workStationEntryArray == null || workStationEntryArray.isEmpty()) {
			return chkMsg;
		}
		int size = workStationEntryArray.size();
		StringBuilder sb = new StringBuilder();
		Set<String> repeatSet = new HashSet<String>(16);
		Map<Long,BigDecimal> wcMap = new HashMap<Long,BigDecimal>(16);
		BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
		BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
		BigDecimal bomQty = fz.divide(fm, new MathContext(12));
		for(int j = 0;j < size;j++) {
			JSONObject workStationEntryJsonObject = workStationEntryArray.getJSONObject(j);
			int rowIndex2 = j+1;
			// The work center, station and quantity checks each skip the rest of a sub-row on
			// failure, so duplicate and total checks only see fully resolvable rows.
			String chkMsgWorkCenter = checkData_workCenter(workStationEntryJsonObject,rowIndex2);
			if(!isNullString(chkMsgWorkCenter) && !"ok".equals(chkMsgWorkCenter)) {
				sb.append(chkMsgWorkCenter).append(";");
				continue;
			}
			String chkMsgWorkStation = checkData_workStation(workStationEntryJsonObject,rowIndex2);
			if(!isNullString(chkMsgWorkStation) && !"ok".equals(chkMsgWorkStation)) {
				sb.append(chkMsgWorkStation).append(";");
				continue;
			}
			String chkMsgWorkEntryQty = checkData_workEntryQty(workStationEntryJsonObject,rowIndex2);
			if(!isNullString(chkMsgWorkEntryQty) && !"ok".equals(chkMsgWorkEntryQty)) {
				sb.append(chkMsgWorkEntryQty).append(";");
				continue;
			}
			
			String workStationNumber = getStringValue(workStationEntryJsonObject.get("workstation"));
			DynamicObject workCenter = getWorkCenter(workStationEntryJsonObject);
			DynamicObject workStation = getWorkStation(workCenter,workStationNumber);
			if(workStation != null) {
				// A pair key "<workcenter id>_<workstation id>" rejects the same station listed
				// twice under one work center. Rejected rows do not add to the running total.
				boolean isAdded = repeatSet.add(workCenter.getLong("id") + "_" + workStation.getLong("id"));
				if(!isAdded) {
					chkMsg = String.format(ResManager.loadKDString(
							"第[%1$s]行工位清单分录中,工作中心[%2$s]及工位编码[%3$s]存在重复项,请检查数据",
							"EcoChangeBillCreateBusiness_51",
							"mmc-pdm-business"),rowIndex2,workCenter.getString("number"),workStation.getString("number"));
					sb.append(chkMsg).append(";");
					continue;
				}
				BigDecimal workEntryQty = getWorkEntryQty(workStationEntryJsonObject);
				BigDecimal sumQty = wcMap.get(workCenter.getLong("id"));
				if(sumQty == null) sumQty = BigDecimal.ZERO;
				sumQty = sumQty.add(workEntryQty);
				
				// Example: with bomQty 3, a first row of 2 and a second row of 2 under one work
				// center give 4 > 3, so the second row is rejected and not stored. A third row of
				// 1 then sums to 3 and passes.
				if(sumQty.compareTo(bomQty) > 0) {
					chkMsg = String.format(ResManager.loadKDString(
							"第[%1$s]行工位清单分录中,工作中心[%2$s]对应的工位数量[%3$s]超过了BOM分录的分子数量[%4$s],请检查数据",
							"EcoChangeBillCreateBusiness_52",
							"mmc-pdm-business"),rowIndex2,workCenter.getString("number"),sumQty,bomQty);
					sb.append(chkMsg).append(";");
					continue;
				}else {
					wcMap.put(workCenter.getLong("id"), sumQty);
				}
				
			}
		}
		if(sb.length() >0) return sb.toString();
		return "ok";
	}

	/**
	 * Accepts only the exact texts in entryModeValueSet. A failing message is suffixed with the
	 * entry's material number, or its feature type when no material was sent.
	 */
	public String checkData_entrymode(JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entrymode";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		if (obj != null && (entryModeValueSet.contains(obj.toString()))) {
			return "ok";
		}
		
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中,第[%1$s]行BOM分录的行标识字段[%2$s]不符合数据要求:"
				+ "只允许传入[新增A 修改C 失效E]等三种类型数据.",
				"EcoChangeBillCreateBusiness_27",
				"mmc-pdm-business"), rowIndex,obj == null ? "":obj.toString());
		return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
	}

	/**
	 * Same pattern for entrytype: exact "A" or "B", with the material or feature type appended to
	 * failures.
	 */
	private String checkData_entrytype(JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entrytype";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		if (obj != null && (entryTypeValueSet.contains(obj.toString()))) {
			return "ok";
		}
		
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中,第[%1$s]行BOM分录的组件类型字段[%2$s]不符合数据要求:"
				+ "只允许传入[库存A、选项类B]等两种类型数据.",
				"EcoChangeBillCreateBusiness_28",
				"mmc-pdm-business"), rowIndex,obj == null ? "":obj.toString());
		return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
	}
	
	/**
	 * 组件编码
	 * @param bomentryJsonObject
	 * @param rowIndex
	 * @return
	 */
	public String checkData_entrymaterial(JSONObject bomentryJsonObject,int rowIndex) {
		// Requires entrymaterial for every entry, including option-type rows. The value must match
		// exactly one bd_material record by number.
		String filedNumber = "entrymaterial";
		String chkMsg="";
		Object obj = bomentryJsonObject.get(filedNumber);
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		String baseEntityName = "bd_material";
		String fieldName = ResManager.loadKDString("组件编码", "EcoChangeBillCreateBusiness_29", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}
	
	/**
	 * 特征类型
	 * @param bomentryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_featuretype(JSONObject bomentryJsonObject,int rowIndex) {
		// Only option-type ("B") entries need a feature type. It must then be present and match
		// exactly one mpdm_featuretype.
		String filedNumber = "featuretype";
		String chkMsg="";
		Object obj = bomentryJsonObject.get(filedNumber);
		
		if(!entryTypeIsSelect(bomentryJsonObject)) return "ok";
		
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		String baseEntityName = "mpdm_featuretype";
		String fieldName = ResManager.loadKDString("特征类型", "EcoChangeBillCreateBusiness_30", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}
	
	/**
	 * BOM分录序号：行标识不是新增时，检查原BOM中是否有此数据
	 * @param bomentryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_bomSeq(JSONObject bomentryJsonObject, int rowIndex,DynamicObject bom) {
		// Add rows have no original entry and pass at once. For others, the fully loaded BOM is
		// searched by entry seq. A value that is not integer text makes Integer.parseInt throw. An
		// option row must keep the original feature type, and a stock row the original component.
		if(isAddMode(bomentryJsonObject)) return "ok";
		String filedNumber = "bomentryseq";
		String chkMsg="";
		Object obj = bomentryJsonObject.get(filedNumber);
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		// An initial-version row may have no BOM; its edit or disable rows are then reported as missing.
		if(bom != null) bom = getFullBom(bom);
		DynamicObject bomentry = getBomEntryIdBySeq(bom, Integer.parseInt(obj.toString()));
		if(bomentry == null) {
			chkMsg = String.format(ResManager.loadKDString("BOM编码[%1$s]的分录中不存在序号为[%2$s]的数据.","EcoChangeBillCreateBusiness_32","mmc-pdm-business"),
					bom == null ? "" : bom.getString("number"),obj.toString());
			return chkMsg;
		}else {
			if("B".equals(bomentry.getString("entrytype"))) {
				DynamicObject featureType = getEntryFeatureType(bomentryJsonObject);
				DynamicObject bomFeatureType = bomentry.getDynamicObject("featuretype");
				if(!featureType.getPkValue().equals(bomFeatureType.getPkValue())) {
					chkMsg = String.format(ResManager.loadKDString("BOM编码[%1$s]中序号为[%2$s]的分录数据对应的特征类[%3$s]与传入参数的特征类[%4$s]不一致.",
							"EcoChangeBillCreateBusiness_67", "mmc-pdm-business"), bom.getString("number"),obj.toString(),bomFeatureType.getString("number"),featureType.getString("number"));
					return chkMsg;
				}
			}else {
				DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
				Long entryMaterialId = entryMaterial.getLong("id");
				if(!entryMaterialId.equals(bomentry.getDynamicObject("entrymaterialid").getLong("id"))) {
					chkMsg = String.format(ResManager.loadKDString("BOM编码[%1$s]中序号为[%2$s]的分录数据对应的组件ID与传入参数的组件ID不一致.",
							"EcoChangeBillCreateBusiness_33", "mmc-pdm-business"), bom.getString("number"),obj.toString());
					return chkMsg;
				}
			}
		}
		return "ok";
	}


	/**
	 * Optional: a blank value passes with "". The version is checked only when the row's BOM type
	 * has isversion, and must resolve to an enabled, audited version of the component by name.
	 */
	private String checkData_entryversion(JSONObject pentryJsonObject, JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entryversion";
		String chkMsg="";
		Object obj = bomentryJsonObject.get(filedNumber);
		if(isNullString(obj)) return chkMsg;
		
		DynamicObject bomType = getBomType(pentryJsonObject);
		if(bomTypeIsVersion(bomType)) {
			DynamicObject material = getEntryMaterial(bomentryJsonObject);
			if(getBomVersion(obj.toString(),material) == null) {
				String entryMaterialNumber = bomentryJsonObject.getString("entrymaterial");
				chkMsg = String.format(ResManager.loadKDString(
						"第[%1$s]行BOM分录中,依据组件编码[%2$s]及BOM版本号[%3$s]无法获取到对应的版本信息,请检查数据",
						"EcoChangeBillCreateBusiness_22",
						"mmc-pdm-business"),rowIndex,entryMaterialNumber,obj.toString());
				return chkMsg;
			}
		}
		return "ok";
	}
	
	/**
	 * Optional: a blank value passes. Otherwise it must resolve to an enabled, audited configured
	 * code of the component by number, whatever the BOM type.
	 */
	private String checkData_entryconfiguredcode(JSONObject paramsJsonObject,JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entryconfiguredcode";
		String chkMsg="";
		Object obj = bomentryJsonObject.get(filedNumber);
		if(isNullString(obj)) return chkMsg;
		
		DynamicObject material = getEntryMaterial(bomentryJsonObject);
		if(getConfigureCode(obj.toString(),material) == null) {
			String entryMaterialNumber = bomentryJsonObject.getString("entrymaterial");
			chkMsg = String.format(ResManager.loadKDString(
					"第[%1$s]行BOM分录中,依据组件编码[%2$s]及配置号[%3$s]无法获取到对应的配置号基础资料信息,请检查数据",
					"EcoChangeBillCreateBusiness_34",
					"mmc-pdm-business"),rowIndex,entryMaterialNumber,obj.toString());
			return chkMsg;
		}
		return "ok";
	}
	
	/**
	 * Exact match against entryQtyTypeValueSet, so an absent qty type fails here even though
	 * addEcoBomEntry has an "A" default.
	 */
	private String checkData_entryqtytype(JSONObject bomentryJsonObject,int rowIndex) {
		String filedNumber = "entryqtytype";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		if (obj != null && (entryQtyTypeValueSet.contains(obj.toString()))) {
			return "ok";
		}
		
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中,第[%1$s]行BOM分录的用量类型字段[%2$s]不符合数据要求:"
				+ "只允许传入[变动A 固定B 阶梯C]等三种类型数据.",
				"EcoChangeBillCreateBusiness_35",
				"mmc-pdm-business"), rowIndex,obj == null ? "":obj.toString());
		return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
	}
	
	/**
	 * Returns at the first failing rule, in this order: numerator ≥ 0, denominator > 0, fixed
	 * scrap ≥ 0, scrap rate within 0..1 inclusive, transition quantity ≥ 0. For example, a scrap
	 * rate of 1 passes and 1.01 fails.
	 */
	private String checkData_qtyValidate(JSONObject bomentryJsonObject, int rowIndex) {
		String chkMsg = "";
		BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
		BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
		BigDecimal entryfixscrap = getEntryFixscrap(bomentryJsonObject);
		BigDecimal entryscraprate = getEntryScraprate(bomentryJsonObject);
		BigDecimal transQty = getTranqty(bomentryJsonObject);
		if(fz.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行BOM分录的分子[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_39",
					"mmc-pdm-business"), rowIndex,fz);
			return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		
		if(fm.compareTo(BigDecimal.ZERO) <=0 ) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行BOM分录的分母[%2$s]不符合数据要求(必须大于0).",
					"EcoChangeBillCreateBusiness_40",
					"mmc-pdm-business"), rowIndex,fm);
			return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		
		if(entryfixscrap.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行BOM分录的固定损耗率[%2$s]不符合数据要求(必须大于0).",
					"EcoChangeBillCreateBusiness_36",
					"mmc-pdm-business"), rowIndex,entryfixscrap);
			return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		
		if(entryscraprate.compareTo(BigDecimal.ZERO) < 0 || entryscraprate.compareTo(BigDecimal.ONE) > 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行BOM分录的变动损耗率[%2$s]不符合数据要求(必须在0-1范围内).",
					"EcoChangeBillCreateBusiness_37",
					"mmc-pdm-business"), rowIndex,entryscraprate);
			return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		
		if(transQty.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行BOM分录的过渡数量[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_38",
					"mmc-pdm-business"), rowIndex,transQty);
			return  chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		return "ok";
	}

	/**
	 * Transition start date is optional here. Unlike acttime there is no required check first, so
	 * only checkLongDateFormat's verdict on the raw value decides.
	 */
	private String checkData_transDate(JSONObject bomentryJsonObject,int rowIndex) {
		String filedNumber = "transtartdate";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		chkMsg = checkLongDateFormat(obj);
		if(!"ok".equals(chkMsg)) {
			String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM分录的开始过渡时间:", "EcoChangeBillCreateBusiness_41", "mmc-pdm-business"),rowIndex);
			return fieldName + chkMsg;
		}
		return "ok";
	}
	
	/**
	 * Required and must pass checkLongDateFormat. Failures are prefixed with the entry's row label
	 * and suffixed with its material number.
	 */
	private String checkData_acttime(JSONObject bomentryJsonObject,int rowIndex) {
		String filedNumber = "acttime";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		chkMsg = checkLongDateFormat(obj);
		if(!"ok".equals(chkMsg)) {
			String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM分录的实施时间:", "EcoChangeBillCreateBusiness_42", "mmc-pdm-business"),rowIndex);
			return fieldName + chkMsg  + " " + getMaterialNumber(bomentryJsonObject);
		}
		return "ok";
	}
	
	/**
	 * Required and date-formatted. Because of this, getEntryValidDate's "now" default is never
	 * reached for validated input.
	 */
	private String checkData_entryvaliddate(JSONObject bomentryJsonObject,int rowIndex) {
		String filedNumber = "entryvaliddate";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		chkMsg = checkLongDateFormat(obj);
		if(!"ok".equals(chkMsg)) {
			String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM分录的生效时间:", "EcoChangeBillCreateBusiness_43", "mmc-pdm-business"),rowIndex);
			return fieldName + chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		return "ok";
	}
	
    /**
     * Required and date-formatted. Because of this, getEntryInvalidDate's far-future default is
     * never reached for validated input.
     */
    private String checkData_entryinvaliddate(JSONObject bomentryJsonObject, int rowIndex) {
    	String filedNumber = "entryinvaliddate";
		String chkMsg = "";
		Object obj = bomentryJsonObject.get(filedNumber);
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		chkMsg = checkLongDateFormat(obj);
		if(!"ok".equals(chkMsg)) {
			String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM分录的失效时间:", "EcoChangeBillCreateBusiness_44", "mmc-pdm-business"),rowIndex);
			return fieldName + chkMsg + " " + getMaterialNumber(bomentryJsonObject);
		}
		return "ok";
	}
    
    //分录的生效时间必须小于等于失效时间
    private String checkData_entryDateValidate(JSONObject bomentryJsonObject, int rowIndex) {
    	// Runs after both dates are known to be well formed. It rejects an entry only when its
    	// valid date is strictly after its invalid date, so equal dates pass. The message quotes
    	// the raw request texts.
    	String filedNumber = "entryinvaliddate";
		Object invalidDateObj = bomentryJsonObject.get(filedNumber);
		Date entryinvaliddate = getEntryInvalidDate(bomentryJsonObject);
		
		filedNumber = "entryvaliddate";
		Object validDateObj = bomentryJsonObject.get(filedNumber);
		Date entryvaliddate = getEntryValidDate(bomentryJsonObject);
		if(entryvaliddate.after(entryinvaliddate)) {
			return String.format(ResManager.loadKDString("第[%1$s]行BOM分录的生效时间[%2$s]不能大于失效时间[%3$s].","EcoChangeBillCreateBusiness_45","mmc-pdm-business"),
					rowIndex,validDateObj.toString(),invalidDateObj.toString());
		}
		return "ok";
	}
    
    /**
     * Applies only to add-mode stock ("A") entries on a row with a BOM. A new component may not be
     * the BOM's own product, compared by materialid primary key.
     */
    private String checkData_AddMaterial(JSONObject bomentryJsonObject,int rowIndex,DynamicObject pbom) {
    	if(pbom == null) return "ok";
    	if(!isAddMode(bomentryJsonObject)) return "ok";
    	if(!"A".equals(bomentryJsonObject.getString("entrytype"))) return "ok";
    	
    	DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
    	if(entryMaterial == null) return "ok";
    	
    	DynamicObject bomMaterial = pbom.getDynamicObject("materialid");
    	if(entryMaterial.getPkValue().equals(bomMaterial.getPkValue())) {
    		return String.format(ResManager.loadKDString("传入参数中,第[%1$s]行BOM分录的物料[%2$s]与BOM表头的产品一致，不允许.", "EcoChangeBillCreateBusiness_73", "mmc-pdm-business"), rowIndex,entryMaterial.getString("number"));
    	}
    	return "ok";
    }
    
    private boolean getEntryIsJumpLevel(JSONObject bomentryJsonObject) {
        return getBooleanValue(bomentryJsonObject.get("entryisjumplevel"));
    }

    private String getEntryRemark(JSONObject bomentryJsonObject) {
        return getStringValue(bomentryJsonObject.get("entryremark"));
    }

    private String getEntryGroupNo(JSONObject bomentryJsonObject) {
        return getStringValue(bomentryJsonObject.get("entrygroupno"));
    }

    private String getEntryRefNo(JSONObject bomentryJsonObject) {
        return getStringValue(bomentryJsonObject.get("entryrefno"));
    }

    /**
     * Blank process sequence becomes "1".
     */
    private String getEntryProcessSeq(JSONObject bomentryJsonObject) {
        String value = getStringValue(bomentryJsonObject.get("entryprocessseq"));
        if(StringUtils.isEmpty(value)) value = "1";
        return value;
    }
    private String getEntryOperationNumber(JSONObject bomentryJsonObject) {
    	String value = getStringValue(bomentryJsonObject.get("entryoperationnumber"));
    	// Blank operation number becomes "10".
    	if(StringUtils.isEmpty(value)) value = "10";
        return value;
    }

    private String getEntryMaterialAttr(JSONObject bomentryJsonObject) {
        return getStringValue(bomentryJsonObject.get("entrymaterialattr"));
    }

    private int getEntryLeadTime(JSONObject bomentryJsonObject) {
        return getIntValue(bomentryJsonObject.get("entryleadtime"));
    }

    /**
     * A blank invalid date falls back to a fixed far-future date parsed by getDate.
     */
    private Date getEntryInvalidDate(JSONObject bomentryJsonObject) {
        Date entryInValidDate = getDate(bomentryJsonObject.get("entryinvaliddate"));
        if(entryInValidDate == null)
            entryInValidDate = getDate("2999-01-01 00:00:00");
        return entryInValidDate;
    }

    private Date getEntryValidDate(JSONObject bomentryJsonObject) {
        Date entryValidDate = getDate(bomentryJsonObject.get("entryvaliddate"));
        // A blank valid date falls back to the current time at the moment of the call.
        if(entryValidDate == null)
            entryValidDate = new Date();
        return entryValidDate;
    }

    private Date getTranstartDate(JSONObject bomentryJsonObject) {
        return getDate(bomentryJsonObject.get("transtartdate"));
    }

    private Date getActTime(JSONObject bomentryJsonObject) {
        return getDate(bomentryJsonObject.get("acttime"));
    }

    private BigDecimal getEntryQtyNumerator(JSONObject bomentryJsonObject) {
        return getBigDecimalValue(bomentryJsonObject.get("entryqtynumerator"));
    }

    private BigDecimal getEntryQtyDenominator(JSONObject bomentryJsonObject) {
    	return getBigDecimalValue(bomentryJsonObject.get("entryqtydenominator"));
    }

    private BigDecimal getEntryFixscrap(JSONObject bomentryJsonObject) {
        return getBigDecimalValue(bomentryJsonObject.get("entryfixscrap"));
    }

    private BigDecimal getEntryScraprate(JSONObject bomentryJsonObject) {
    	return getBigDecimalValue(bomentryJsonObject.get("entryscraprate"));
    }

    private BigDecimal getTranqty(JSONObject bomentryJsonObject) {
    	return getBigDecimalValue(bomentryJsonObject.get("tranqty"));
    }

    /**
     * Case-insensitive test for step quantity; it gates both the qtyentry validation and the
     * qtyentry write.
     */
    private boolean isSetpQty(JSONObject bomentryJsonObject) {
    	String filedNumber = "entryqtytype";
    	return "C".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }
    
    /**
     * Case-insensitive, unlike checkData_entrymode. Validated input already has an exact value, so
     * the two tests agree.
     */
    private boolean isAddMode(JSONObject bomentryJsonObject) {
    	String filedNumber = "entrymode";
    	return "A".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }
    
    private boolean isEditMode(JSONObject bomentryJsonObject) {
    	String filedNumber = "entrymode";
    	return "C".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }
    
    /**
     * Cached lookup of the component in bd_material by number. It is null when the number is blank
     * or matches nothing.
     */
    private DynamicObject getEntryMaterial(JSONObject bomentryJsonObject) {
    	String filedNumber = "entrymaterial";
		Object obj = bomentryJsonObject.get(filedNumber);
		
		String baseEntityName = "bd_material";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    /**
     * Builds the suffix for error messages from entrymaterial. When that is missing or empty it
     * falls back to featuretype, and when both are absent it is empty.
     */
    private String getMaterialNumber(JSONObject bomentryJsonObject) {
    	String filedNumber = "entrymaterial";
		Object obj = bomentryJsonObject.get(filedNumber);
		if(obj == null || "".equals(obj.toString())) {
			filedNumber = "featuretype";
			obj = bomentryJsonObject.get(filedNumber);
		}
		return obj == null ? "" :obj.toString();
	}
    
    private DynamicObject getEntryFeatureType(JSONObject bomentryJsonObject) {
    	String filedNumber = "featuretype";
		Object obj = bomentryJsonObject.get(filedNumber);
		
		String baseEntityName = "mpdm_featuretype";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    /**
     * Answers null unless both the version name and a resolvable component are present. Otherwise
     * it defers to getBomVersion.
     */
    private DynamicObject getEntryVersion(JSONObject bomentryJsonObject) {
    	String filedNumber = "entryversion";
    	Object obj = bomentryJsonObject.get(filedNumber);
    	DynamicObject material = getEntryMaterial(bomentryJsonObject);
    	if(obj != null && material != null) {
    		return getBomVersion(obj.toString(),material);
    	}
    	return null;
    }
    
    /**
     * Same rule as getEntryVersion, for configured codes through getConfigureCode.
     */
    private DynamicObject getEntryConfigureCode(JSONObject bomentryJsonObject) {
    	String filedNumber = "entryconfiguredcode";
    	Object obj = bomentryJsonObject.get(filedNumber);
    	DynamicObject material = getEntryMaterial(bomentryJsonObject);
    	if(obj != null && material != null) {
    		return getConfigureCode(obj.toString(),material);
    	}
    	return null;
    }
    
    /**
     * Checked first for each product row, because it decides whether a BOM, a new version and a
     * BOM group are required.
     */
    private String checkData_entryversioncontrol(JSONObject pentryJsonObject,int rowIndex) {
    	String filedNumber = "entryversioncontrol";
    	String chkMsg="";
		Object obj = pentryJsonObject.get(filedNumber);
		
		if(obj != null && (versionControlValueSet.contains(obj.toString()))) return "ok";
		 
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中,第[%1$s]行变更单产品信息分录的版本控制字段[%2$s]不符合数据要求:只允许传入[修改版本A  顺延版本B 初始版本D]等三种类型数据."
				,"EcoChangeBillCreateBusiness_14"
				,"mmc-pdm-business")
				,rowIndex,obj == null ? "":obj.toString());
		return chkMsg;
	}
    
    private boolean isInitVersionControl(JSONObject pentryJsonObject) {
    	String filedNumber = "entryversioncontrol";
    	return "D".equalsIgnoreCase(pentryJsonObject.getString(filedNumber));
    }
    
    /**
     * 产品编码
     * @param pentryJsonObject
     * @return
     */
    public String checkData_proentrymaterial(JSONObject paramsJsonObject,JSONObject pentryJsonObject,int rowIndex) {
    	// The product must be present, match exactly one bd_material, have manufacturing info in
    	// the bill org, and have ismainproduct set in that info. Each failure returns at once.
    	String filedNumber = "proentrymaterial";
		String chkMsg="";
		Object obj = pentryJsonObject.get(filedNumber);
		
		 chkMsg = checkIsMustInput(obj, filedNumber);
		 if(!"ok".equals(chkMsg)) return chkMsg;
		 
		 String baseEntityName = "bd_material";
			String fieldName = ResManager.loadKDString("产品编码", "EcoChangeBillCreateBusiness_16", "mmc-pdm-business");
			chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
			if(!"ok".equals(chkMsg)) return chkMsg;
			
			DynamicObject org = getOrg(paramsJsonObject);
			DynamicObject material = getPMaterial(pentryJsonObject);
			DynamicObject materialMft = getMaterialMftByBom(null, material, org);
			if(materialMft == null) {
				chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单产品信息分录的物料编码[%2$s]在生产组织[%3$s]下无物料生产信息.",
						"EcoChangeBillCreateBusiness_65",
						"mmc-pdm-business"),
						rowIndex,material.getString("number"),org.getString("number"));
				return chkMsg;
			}
			if(!materialMft.getBoolean("ismainproduct")) {
				chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单产品信息分录的物料编码[%2$s]在生产组织[%3$s]下的物料生产信息中，没有配置[可主产品].",
						"EcoChangeBillCreateBusiness_72",
						"mmc-pdm-business"),
						rowIndex,material.getString("number"),org.getString("number"));
				return chkMsg;
			}
		return "ok";
	}
    
    /**
     * BOM，检查编码在创建组织下是否存在生效的BOM数据
     * @param paramsJsonObject
     * @param pentryJsonObject
     * @return
     */
    public String checkData_pentrybom(JSONObject paramsJsonObject,JSONObject pentryJsonObject,int rowIndex) {
    	// Skipped entirely for initial-version rows. Other rows need exactly one audited, enabled
    	// BOM with this number in the bill org, of the same type as the row's bomtype, with
    	// resolvable manufacturing info.
    	String filedNumber = "pentrybom";
    	Object obj = pentryJsonObject.get(filedNumber);
    	if(!isInitVersionControl(pentryJsonObject)) {
    		String chkMsg = checkIsMustInput(obj, filedNumber);
    		if(!"ok".equals(chkMsg)) return chkMsg;
    		
    		chkMsg = checkBomIsExists(paramsJsonObject,pentryJsonObject);
    		if(!"ok".equals(chkMsg)) return chkMsg;
    		
    		DynamicObject bom = getPBomByNumber(paramsJsonObject,pentryJsonObject);
    		if(bom == null) return "ok";
    		// getBomType cannot be null here, because checkData_BomType runs before this check in
    		// checkData_PEntry.
    		Long bomTypeId = bom.getDynamicObject("type").getLong("id");
    		Long changeBomTypeId = getBomType(pentryJsonObject).getLong("id");
    		if(!bomTypeId.equals(changeBomTypeId)) {
    			chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单产品信息分录的BOM对应的类型与传入的BOM类型不一致.",
    					"EcoChangeBillCreateBusiness_31",
    					"mmc-pdm-business"),
    					rowIndex);
    			return chkMsg;
    		}
    		
    		DynamicObject org = getOrg(paramsJsonObject);
    		DynamicObject materialMft = getMaterialMftByBom(bom, null, org);
    		if(materialMft == null) {
    			chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单产品信息分录的BOM编码[%2$s]对应的物料在生产组织[%3$s]下无物料生产信息.",
    					"EcoChangeBillCreateBusiness_65",
    					"mmc-pdm-business"),
    					rowIndex,bom.getString("number"),org.getString("number"));
    			return chkMsg;
    		}
    	}
    	return "ok";
    }
    
    /**
     * BOM新版本
     * @param paramsJsonObject
     * @param pentryJsonObject
     * @return
     */
    private String checkData_pentrynewversion(JSONObject paramsJsonObject,JSONObject pentryJsonObject,int rowIndex) {
    	// Only initial-version rows whose BOM type has isversion need a new version. It must
    	// resolve by name to an enabled, audited version of the product material.
    	String filedNumber = "pentrynewversion";
    	String chkMsg="";
		Object obj = pentryJsonObject.get(filedNumber);
		if(isInitVersionControl(pentryJsonObject)) {
			DynamicObject bomType = getBomType(pentryJsonObject);
			if(bomTypeIsVersion(bomType)) {
				chkMsg = checkIsMustInput(obj, filedNumber);
				if(!"ok".equals(chkMsg)) return chkMsg;
			
				DynamicObject material = getPMaterial(pentryJsonObject);
				if(getBomVersion(obj.toString(),material) == null) {
					String pmaterialNumber = pentryJsonObject.get("proentrymaterial").toString();
					chkMsg = String.format(ResManager.loadKDString(
							"第[%1$s]行变更单产品信息分录,依据产品编码[%2$s]及BOM版本号[%3$s]无法获取到对应的版本信息,请检查数据",
							"EcoChangeBillCreateBusiness_22",
							"mmc-pdm-business"),rowIndex,pmaterialNumber,obj.toString());
					return chkMsg;
				}
			}
		}
		return "ok";
    }
    
    /**
     * 生效时间:必录
     * @param paramsJsonObject
     * @param pentryJsonObject
     * @return
     */
    private String checkData_pentryvaliddate(JSONObject paramsJsonObject,JSONObject pentryJsonObject,int rowIndex) {
    	// The product row's valid date is mandatory and must pass checkLongDateFormat.
    	String filedNumber = "pentryvaliddate";
    	String chkMsg = "";
		Object obj = pentryJsonObject.get(filedNumber);
		
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		chkMsg = checkLongDateFormat(obj);
		if(!"ok".equals(chkMsg)) {
			String fieldName = String.format(ResManager.loadKDString(
					"第[%1$s]行产品分录的生效时间:"
					,"EcoChangeBillCreateBusiness_12"
					,"mmc-pdm-business"),rowIndex);
			return fieldName + chkMsg;
		}
		return "ok";
	}
    
    /**
     * 变更类型
     * @param pentryJsonObject
     * @param rowIndex
     * @return
     */
    private String checkData_ecotype(JSONObject pentryJsonObject,int rowIndex) {
    	// Optional. When given, it must match exactly one pdm_ecotype, otherwise addChangeBill
    	// falls back to the org's default eco type.
    	String filedNumber = "ecotype";
    	String chkMsg = "";
		Object obj = pentryJsonObject.get(filedNumber);
		
		if(!isNullString(obj)) {
			String baseEntityName = "pdm_ecotype";
			String fieldName = ResManager.loadKDString("变更类型", "EcoChangeBillCreateBusiness_23", "mmc-pdm-business");
			chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
			return chkMsg;
		}
		return "ok";
    }

    private DynamicObject getPNewVersion(JSONObject pentryJsonObject) {
    	DynamicObject material = getPMaterial(pentryJsonObject);
    	String filedNumber = "pentrynewversion";
    	Object obj = pentryJsonObject.get(filedNumber);
		// Absent when the BOM type has no versions; getBomVersion then answers null.
		return getBomVersion(getStringValue(obj), material);
	}
    
    /**
     * Null when the request has no eco type, which triggers the default in addChangeBill.
     */
    private DynamicObject getEcoType(JSONObject pentryJsonObject) {
    	String filedNumber = "ecotype";
    	Object obj = pentryJsonObject.get(filedNumber);
		String baseEntityName = "pdm_ecotype";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    /**
     * Optional. When given, it must match exactly one pdm_ecnreason record.
     */
    private String checkData_ecnreason(JSONObject pentryJsonObject,int rowIndex) {
    	String filedNumber = "pentryecreason";
    	String chkMsg = "";
		Object obj = pentryJsonObject.get(filedNumber);
		
		if(!isNullString(obj)) {
			String baseEntityName = "pdm_ecnreason";
			String fieldName = ResManager.loadKDString("变更原因", "EcoChangeBillCreateBusiness_23", "mmc-pdm-business");
			chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
			return chkMsg;
		}
		return "ok";
    }
    
    private DynamicObject getEcnReason(JSONObject pentryJsonObject) {
    	String filedNumber = "pentryecreason";
    	Object obj = pentryJsonObject.get(filedNumber);
		String baseEntityName = "pdm_ecnreason";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    /**
     * Checked only for initial-version rows with a value. Rows with a BOM take the group from the
     * BOM, so their request value is ignored.
     */
    private String checkData_bomGroup(JSONObject pentryJsonObject,int rowIndex) {
    	String filedNumber = "pentrybomgroup";
    	String chkMsg = "";
		Object obj = pentryJsonObject.get(filedNumber);
		if(!isNullString(obj) && isInitVersionControl(pentryJsonObject)) {
			String baseEntityName = "mpdm_bomgroup";
			String fieldName = ResManager.loadKDString("BOM分组", "EcoChangeBillCreateBusiness_25", "mmc-pdm-business");
			chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
			return chkMsg;
		}
		return "ok";
    }
    
    /**
     * Used only when a row has no BOM. It answers null for a blank value.
     */
    private DynamicObject getBomGroup(JSONObject pentryJsonObject) {
    	String filedNumber = "pentrybomgroup";
    	Object obj = pentryJsonObject.get(filedNumber);
		String baseEntityName = "mpdm_bomgroup";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}

    /**
     * Returns the request's pentryyieldrate when it lies within 0..1 inclusive, and 1 otherwise or
     * when blank. For example, 0.9 stays 0.9 and 1.5 becomes 1. A non-numeric text makes the
     * BigDecimal constructor throw.
     */
    private BigDecimal getYieldRate(JSONObject pentryJsonObject) {
    	String filedNumber = "pentryyieldrate";
    	Object obj = pentryJsonObject.get(filedNumber);
    	if(!isNullString(obj)) {
    		BigDecimal yieldRate = new BigDecimal(obj.toString());
    		if(yieldRate.compareTo(BigDecimal.ONE) <= 0 && yieldRate.compareTo(BigDecimal.ZERO) >= 0) return yieldRate;
    		return BigDecimal.ONE;
    	}
		return BigDecimal.ONE;
	}

    /**
     * Looks up an enabled, audited version (status "C") by name for one material. The result map
     * is cached under a key holding both, and if several match, the last one iterated is returned.
     */
    private DynamicObject getBomVersion(String versionNumber,DynamicObject material) {
    	if(isNullString(versionNumber)) return null;
    	if(material == null) return null;
    	
    	QFilter qFilter = new QFilter("name", "=", versionNumber);
    	qFilter.and(new QFilter("material","=",material.getPkValue()));
    	qFilter.and(new QFilter("enable","=","1"));
    	qFilter.and(new QFilter("status","=","C"));
    	String baseEntityName = "bd_bomversion_new";
    	String cacheKeyString = baseEntityName + "_" + versionNumber + "_" + material.getPkValue() + "_getBomVersion";
    	Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter,baseEntityName,"",cacheKeyString);
    	DynamicObject dy = null;
		for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
			dy = entrys.getValue();
		}
		return dy;
    }

    /**
     * Same lookup pattern as getBomVersion, matching configured codes by number for one material.
     */
    private DynamicObject getConfigureCode(String configureCodeNumber,DynamicObject material) {
    	if(isNullString(configureCodeNumber)) return null;
    	if(material == null) return null;
    	
    	QFilter qFilter = new QFilter("number", "=", configureCodeNumber);
    	qFilter.and(new QFilter("material","=",material.getPkValue()));
    	qFilter.and(new QFilter("enable","=","1"));
    	qFilter.and(new QFilter("status","=","C"));
    	String baseEntityName = "bd_configuredcode";
    	String cacheKeyString = baseEntityName + "_" + configureCodeNumber + "_" + material.getPkValue() + 
    			"_getConfigureCode";
    	Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter,baseEntityName,"",cacheKeyString);
    	DynamicObject dy = null;
		for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
			dy = entrys.getValue();
		}
		return dy;
    }
    
    /**
     * Cached bd_material lookup of the row's product by number. It is null when blank or
     * unmatched.
     */
    public DynamicObject getPMaterial(JSONObject pentryJsonObject) {
    	String filedNumber = "proentrymaterial";
    	Object obj = pentryJsonObject.get(filedNumber);
		
		String baseEntityName = "bd_material";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    /**
     * Returns only the header fields loaded by getMulBomByNumber. Callers that need entries,
     * version or yield rate pass the result to getFullBom. When several BOMs match, the last one
     * iterated wins.
     */
    private DynamicObject getPBomByNumber(JSONObject paramsJsonObject,JSONObject pentryJsonObject) {
    	String filedNumber = "pentrybom";
    	Object obj = pentryJsonObject.get(filedNumber);
    	// An initial-version row may come without a BOM.
    	if(isNullString(obj)) return null;
    	DynamicObject org = getOrg(paramsJsonObject);
	    Map<Object,DynamicObject> dyMap = getMulBomByNumber(obj.toString(),org);
	    DynamicObject result = null;
		for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
			result = entrys.getValue();
		}
		return result;
	}
    
    /**
     * Enabled, audited BOMs with the given number created in the given org. The key is number plus
     * org key, so checkBomIsExists and getPBomByNumber share one query per row.
     */
    private Map<Object,DynamicObject> getMulBomByNumber(String bomnumber,DynamicObject org) {
    	String selectProperties ="id,number,name,type,createorg,group,material,materialid";
    	QFilter qFilter = new QFilter("number","=",bomnumber);
    	qFilter.and(new QFilter("createorg","=",org.getPkValue()));
    	qFilter.and(new QFilter("status","=","C"));
    	qFilter.and(new QFilter("enable","=","1"));
     	
    	String  cacheKeyString = "pdm_mftbom" + "_" + bomnumber + "_" + org.getPkValue() + "_getMulBomByNumber";
    	return getCacheBaseDataByFilter(qFilter,"pdm_mftbom",selectProperties,cacheKeyString);
    }
    
    /**
     * A comma-separated select list over the BOM header, its entries and their quantity,
     * co-product, setup, rule and work station sub-entries. getBomByMaterial uses it, while
     * getFullBom loads the whole object instead.
     */
    public String getFullBomSelectProperties() {
    	StringBuilder sf = new StringBuilder();
    	
    	sf.append("id,");
    	sf.append("number,");
    	sf.append("replaceno,");
    	sf.append("type,");
    	sf.append("type.number,");
    	sf.append("type.name,");
    	sf.append("status,");
    	sf.append("enable,");
    	sf.append("ecn,");
    	sf.append("iscoproduct,");
    	sf.append("isversion,");
    	sf.append("version,");
    	sf.append("group,");
    	sf.append("group.number,");
    	sf.append("configuredcode,");
    	sf.append("description,");
    	sf.append("qtybaseunit,");
    	sf.append("yieldrate,");
    	sf.append("createorg,");
    	sf.append("material,");
    	sf.append("materialid,");
    	sf.append("auxproperty,");
    	
    	sf.append("entry,");
    	sf.append("entry.id,");
    	sf.append("entry.seq,");
    	sf.append("entry.entrytype,");
    	sf.append("entry.entrymaterial,");
    	sf.append("entry.entrymaterialid,");
    	sf.append("entry.featuretype,");
    	sf.append("entry.entrymaterialattr,");
    	sf.append("entry.entryqty,");
    	sf.append("entry.entryunit,");
    	sf.append("entry.entryqtytype,");
    	sf.append("entry.entryqtynumerator,");
    	sf.append("entry.entryqtydenominator,");
    	sf.append("entry.entryfixscrap,");
    	sf.append("entry.entryscraprate,");
    	sf.append("entry.entryremark,");
        sf.append("entry.entryleadtime,");
    	sf.append("entry.entryoutlocation,");
    	sf.append("entry.entryreplaceplan,");
    	sf.append("entry.reppriority,");
    	sf.append("entry.entryisreplaceplanmm,");
    	sf.append("entry.entryisreplace,");
    	sf.append("entry.entrytimeunit,");
    	sf.append("entry.entrysupplyorg,");
    	sf.append("entry.entrysupplymode,");
    	sf.append("entry.entrywarehouse,");
    	sf.append("entry.entryiskey,");
    	sf.append("entry.entrylocation,");
    	sf.append("entry.entryisbackflush,");
    	sf.append("entry.entryprocessseq,");
    	sf.append("entry.entryoperationnumber,");
    	sf.append("entry.entryissuemode,");
    	sf.append("entry.entryisbulkmaterial,");
    	sf.append("entry.entryisstockalloc,");
    	sf.append("entry.entryversion,");
    	sf.append("entry.entryauxproperty,");
    	sf.append("entry.qtyentry,");
    	sf.append("entry.entryisjumplevel,");
    	sf.append("entry.entryownertype,");
    	sf.append("entry.entryoutorg,");
    	sf.append("entry.entryoutwarehouse,");
    	sf.append("entry.entryvaliddate,");
    	sf.append("entry.entryinvaliddate,");
    	sf.append("entry.entryecn,");
    	sf.append("entry.entryecn.id,");
    	sf.append("entry.entryecn.number,");
    	sf.append("entry.entryecn.invaliddate,");
    	sf.append("entry.entryecn.validdate,");
    	sf.append("entry.entryowner,");
    	sf.append("entry.setupentry,");
    	sf.append("entry.dateentry,");
    	sf.append("entry.entryconfiguredcode,");
    	sf.append("entry.configproperties,");
    	
    	sf.append("qtyentry.id,");
    	sf.append("qtyentry.seq,");
    	sf.append("qtyentry.qtyentrymaterial,");
    	sf.append("qtyentry.qtyentrybatchstartqty,");
    	sf.append("qtyentry.qtyentrybatchendqty,");
    	sf.append("qtyentry.qtyentryqtynumerator,");
    	sf.append("qtyentry.qtyentryqtydenominator,");
    	sf.append("qtyentry.qtyentryisstepfix,");
    	sf.append("qtyentry.qtyentryfixscrap,");
    	sf.append("qtyentry.qtyentryscraprate,");
    	
    	sf.append("copentry.copentrymaterial,");
    	sf.append("copentry.copentryvaliddate,");
    	sf.append("copentry.copentryinvaliddate,");
    	sf.append("copentry.copentrytype,");
    	sf.append("copentry.copentryauxproperty,");
    	sf.append("copentry.copentryqty,");
    	sf.append("copentry.copentryoperation,");
    	//安装位置分录
    	sf.append("setupentry.id,");
    	sf.append("setupentry.seq,");
    	sf.append("setupentry.setupentrysetuplocation,");
    	sf.append("setupentry.setupentryremark,");
    	sf.append("setupentry.setupentryqty, ");
    	
    	//配置规则分录
    	sf.append("subentryentity.id,");
    	sf.append("subentryentity.chararuleno,");
    	sf.append("subentryentity.seq, ");
    	
    	//工位清单分录
    	sf.append("workstationentry.id,");
    	sf.append("workstationentry.seq,");
    	sf.append("workstationentry.workcenter, ");
    	sf.append("workstationentry.workstation, ");
    	sf.append("workstationentry.workentryqty ");
    	
    	return sf.toString();
    }

    /**
     * Loads the complete BOM by id and caches it per id, so validation and build read the same
     * object. A BOM that fails to load is not cached and is reloaded on the next call.
     */
    public DynamicObject getFullBom(DynamicObject bomHead) {
    	Long bomId = bomHead.getLong("id");
    	String keyString = "pdm_mftbom_" + bomId + "_getFullBom";
		DynamicObject bom = dynamicObjectCacheMap.get(keyString);
		if (bom == null) {
			bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
			if (dynamicObjectCacheMap == null)
				dynamicObjectCacheMap = new ConcurrentHashMap();
			if ((keyString != null) && (bom != null)) {
				dynamicObjectCacheMap.putIfAbsent(keyString, bom);
			}
		}
			  
		return bom;
	}
    
	/**
	 * Linear scan of the BOM's entries for the first with the given seq. Seq 0 is treated as "no
	 * entry", so add rows and absent sequence numbers always get null.
	 */
	public DynamicObject getBomEntryIdBySeq(DynamicObject bom,int seq) { 
    	if(bom == null || seq == 0) return null;
		
    	DynamicObjectCollection coll = bom.getDynamicObjectCollection("entry");
		int size = coll.size();
		for(int i=0;i<size;i++) {
			DynamicObject entry = coll.get(i);
			if(entry.getInt("seq") == seq) {
				return entry;
			}
		}
		return null;
    }
    
    /**
     * Reads the isversion flag that getDefSelectProperties includes for mpdm_bomtype. A null type
     * throws, so callers rely on checkData_BomType having passed.
     */
    private boolean bomTypeIsVersion(DynamicObject bomType) {
		return bomType.getBoolean("isversion");
    }

    /**
     * Reads isinsloc, loaded the same way. It gates both the validation and the writing of
     * setup-location rows.
     */
    private boolean bomTypeIsInsloc(DynamicObject bomType) {
		return bomType.getBoolean("isinsloc");
    }
    
    private DynamicObject getBomType(JSONObject pentryJsonObject) {
    	String filedNumber = "bomtype";
    	Object obj = pentryJsonObject.get(filedNumber);
		String baseEntityName = "mpdm_bomtype";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}

    /**
     * The creation time is optional: only the format is checked, and getCreateDate supplies the
     * current time when blank.
     */
    private String checkData_Createtime(JSONObject paramsJsonObject) {
    	String filedNumber = "createtime";
		Object obj = paramsJsonObject.get(filedNumber);
		String chkMsg = checkLongDateFormat(obj);
		if(!"ok".equals(chkMsg)) {
			String fieldName = ResManager.loadKDString("创建日期:", "EcoChangeBillCreateBusiness_12", "mmc-pdm-business");
			return fieldName + chkMsg;
		}
		return "ok";
	}
    
    /**
     * The creator is required and must match exactly one bos_user by number.
     */
    private String checkData_Creator(JSONObject paramsJsonObject) {
    	String filedNumber = "creator";
		Object obj = paramsJsonObject.get(filedNumber);
		
		String chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		String baseEntityName = "bos_user";
		String fieldName = ResManager.loadKDString("制单人", "EcoChangeBillCreateBusiness_10", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}
    
    private DynamicObject getCreator(JSONObject paramsJsonObject) {
    	String filedNumber = "creator";
    	Object obj = paramsJsonObject.get(filedNumber);
		String baseEntityName = "bos_user";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    private Date getCreateDate(JSONObject paramsJsonObject) {
    	String filedNumber = "createtime";
		Object obj = paramsJsonObject.get(filedNumber);
		Date date = getDate(obj);
		
		if(date == null)
			date = new Date();
		return date;
    }
    
	/**
	 * bomtype is required for every product row and must match exactly one mpdm_bomtype.
	 */
	private String checkData_BomType(JSONObject pentryJsonObject) {
    	String filedNumber = "bomtype";
		Object obj = pentryJsonObject.get(filedNumber);
		
		String chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		String baseEntityName = "mpdm_bomtype";
		String fieldName = ResManager.loadKDString("BOM类型", "EcoChangeBillCreateBusiness_08", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}
    
    /**
     * The name is only checked for presence, not against any base data.
     */
    private String checkData_Name(JSONObject paramsJsonObject) {
    	String filedNumber = "name";
		Object obj = paramsJsonObject.get(filedNumber);
		return checkIsMustInput(obj, filedNumber);
	}
    
    /**
     * 必须传入组织
     * @param paramsJsonObject
     * @return
     */
    public String checkData_org(JSONObject paramsJsonObject) {
    	// The org must be present, match exactly one bos_org, and have fisproduce set, which
    	// checkBaseDataIsExists enforces for this entity.
    	String filedNumber = "org";
		Object obj = paramsJsonObject.get(filedNumber);
		
		String chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		String baseEntityName = "bos_org";
		String fieldName = ResManager.loadKDString("变更组织", "EcoChangeBillCreateBusiness_04", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}
    
    public DynamicObject getOrg(JSONObject paramsJsonObject) {
    	String filedNumber = "org";
    	Object obj = paramsJsonObject.get(filedNumber);
		String baseEntityName = "bos_org";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
    
    /**
     * Optional. A supplied billno fails if any pdm_bom_eco row already has it, found by a
     * parameterized query on the scmDBRoute. The DataSet is closed by try-with-resources after the
     * loop only flags a hit.
     */
    private String checkData_billno(JSONObject paramsJsonObject) {
    	String filedNumber = "billno";
		Object obj = paramsJsonObject.get(filedNumber);
		if(!isNullString(obj)) {
			StringBuilder sb = new StringBuilder();
			sb.append("select fid from t_pdm_bom_eco where fbillno = ?");
			Boolean isExistsOthers = false;
			try (final DataSet queryDataSet = DB.queryDataSet(
					getAlgoxKeyString("checkData_billno"), scmDBRoute, sb.toString(),
					new Object[]{obj.toString()})) {
				for(final Row row : queryDataSet) {
					if(!isExistsOthers) isExistsOthers =true;
				}
			}

			if(isExistsOthers) {
				return String.format(ResManager.loadKDString("传入参数中,单据号[%1$s]已经在系统中存在工程变更单数据，请检查",
						"EcoChangeBillCreateBusiness_09"
						,"mmc-pdm-business")
						,obj.toString());
			}
		}
		return "ok";
	}
    
    /**
     * Every created bill starts in status "A", whatever the request holds.
     */
    private String getBillStatus(JSONObject paramsJsonObject) {
    	return "A";
    }
    
    /**
     * Uses the request's billno when given. Otherwise it uses the org's code rule for pdm_bom_eco
     * against the unsaved bill. Without a rule it uses "AUTO_" followed by a newly generated long
     * id.
     */
    private String getBillNo(JSONObject paramsJsonObject,DynamicObject bill) {
    	String filedNumber = "billno";
		Object obj = paramsJsonObject.get(filedNumber);
		if(!isNullString(obj)) return obj.toString();
		DynamicObject org = getOrg(paramsJsonObject);
		ORM orm = ORM.create();
		String codeNumber = "";
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pdm_bom_eco", bill,String.valueOf(org.getPkValue()));
		if (codeRuleInfo != null) {
            codeNumber = CodeRuleServiceHelper.getNumber(codeRuleInfo, bill);
		}else {
			codeNumber = "AUTO_" + (orm.genLongId("pdm_bom_eco"));
		}
		return codeNumber;
	}

    /**
     * Tags queries with this class's full name, e.g. "<class name>_checkData_billno" for the bill
     * number query.
     */
    @Override
    public String getAlgoxKeyString(String paramString) {
        return EcoChangeBillCreateBusiness.class.getName() + "_" + paramString;
    }
    
    /**
     * Counts number matches through the number cache: none and more than one each give their own
     * message. For bos_org the single match must also have fisproduce true.
     */
    public String checkBaseDataIsExists(String number,String baseEntityName,String fieldName) {
		Map<Object, DynamicObject> dyMap = getCacheBaseDataByNumber(number,baseEntityName,"");
		if(dyMap == null || dyMap.isEmpty()) {
			return String.format(ResManager.loadKDString(
					"传入参数中,字段:%1$s 依据编码[%2$s]无法找到对应的基础资料，请检查数据."
					,"EcoChangeBillCreateBusiness_05"
					,"mmc-pdm-business")
					,fieldName,number);
		}else if(dyMap.size() > 1) {
			return String.format(ResManager.loadKDString(
					"传入参数中,字段:%1$s 依据编码[%2$s]找到了多个基础资料，请检查数据."
					,"EcoChangeBillCreateBusiness_06"
					,"mmc-pdm-business")
					,fieldName,number);
		}
		if("bos_org".equals(baseEntityName)) {
			for (Map.Entry<Object,DynamicObject> entrys : dyMap.entrySet()) {
				if(entrys.getValue().getBoolean("fisproduce")) {
					continue;
				}else {
					return String.format(ResManager.loadKDString(
							"传入参数中,字段:%1$s ,编码[%2$s]对应的组织不是生产组织."
							,"EcoChangeBillCreateBusiness_07"
							,"mmc-pdm-business")
							,fieldName,number);
				}
			}
		}
		return "ok";
	}
    
    /**
     * Called only after pentrybom passed its required check, so obj is non-null. It reports zero
     * or multiple audited, enabled BOMs with that number in the org.
     */
    public String checkBomIsExists(JSONObject paramsJsonObject,JSONObject pentryJsonObject) {
    	String filedNumber = "pentrybom";
    	Object obj = pentryJsonObject.get(filedNumber);
    	
    	DynamicObject org = getOrg(paramsJsonObject);
		Map<Object, DynamicObject> dyMap = getMulBomByNumber(obj.toString(), org);
		if(dyMap == null || dyMap.isEmpty()) {
			return String.format(ResManager.loadKDString(
					"传入参数中,依据BOM编码[%1$s]及创建组织[%2$s]无法找到已审核可以的BOM数据，请检查数据."
					,"EcoChangeBillCreateBusiness_63"
					,"mmc-pdm-business")
					,obj.toString(),org.getString("number"));
		}else if(dyMap.size() > 1) {
			return String.format(ResManager.loadKDString(
					"传入参数中,依据BOM编码[%1$s]及创建组织[%2$s]找到了多个已审核可以的BOM数据，请检查数据."
					,"EcoChangeBillCreateBusiness_64"
					,"mmc-pdm-business")
					,obj.toString(),org.getString("number"));
		}
		
		return "ok";
	}
    
    /**
     * Fails only for null or an Integer 0. An empty string, "0" as text or a Long 0 all pass. For
     * example, bomentryseq 0 fails here, while "0" passes and is later reported as a missing BOM
     * entry.
     */
    public String checkIsMustInput(Object obj,String filedNumber) {
    	if(obj == null) 
			return String.format(ResManager.loadKDString(
					"传入参数中,字段:%1$s 为必录.",
					"EcoChangeBillCreateBusiness_03",
					"mmc-pdm-business")
					,filedNumber);
		if ((obj instanceof Integer)) {
			if (Integer.parseInt(obj.toString()) == 0) {
				return String.format(ResManager.loadKDString(
						"传入参数中,字段:%1$s 为必录.",
						"EcoChangeBillCreateBusiness_03",
						"mmc-pdm-business")
						,filedNumber);
			}
		}
		return "ok";
    }
	
 	private String checkData_workCenter(JSONObject workStationEntryJsonObject,int rowIndex) {
    	String filedNumber = "workcenter";
    	String chkMsg = "";
    	Object obj = workStationEntryJsonObject.get(filedNumber);
		
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		String baseEntityName = "mpdm_workcentre";
		String fieldName = ResManager.loadKDString("工作中心", "EcoChangeBillCreateBusiness_47", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
    }
 	
 	/**
 	 * Enabled, audited work station with this number under the given work center. It is null for a
 	 * blank number or no center, and the last match wins when several are returned.
 	 */
 	private DynamicObject getWorkStation(DynamicObject workCenter,String workStationNumber) {
    	if(isNullString(workStationNumber)) return null;
    	if(workCenter == null) return null;
    	
    	QFilter qFilter = new QFilter("number", "=", workStationNumber);
    	qFilter.and(new QFilter("workcenter","=",workCenter.getPkValue()));
    	qFilter.and(new QFilter("enable","=","1"));
    	qFilter.and(new QFilter("status","=","C"));
    	String baseEntityName = "mpdm_workstation";
    	String cacheKeyString = baseEntityName + "_" + workCenter.getPkValue() + "_" + workStationNumber + 
    			"_getWorkStation";
    	Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter,baseEntityName,"",cacheKeyString);
    	DynamicObject dy = null;
		for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
			dy = entrys.getValue();
		}
		return dy;
    }
    
    private DynamicObject getWorkCenter(JSONObject workStationEntryJsonObject) {
    	String filedNumber = "workcenter";
    	Object obj = workStationEntryJsonObject.get(filedNumber);
		String baseEntityName = "mpdm_workcentre";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}

    /**
     * Requires a work station number that resolves under the row's work center.
     * checkData_workCenter has already rejected an unknown center.
     */
    private String checkData_workStation(JSONObject workStationEntryJsonObject, int rowIndex) {
    	String filedNumber = "workstation";
    	String chkMsg = "";
    	Object obj = workStationEntryJsonObject.get(filedNumber);
		
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		
		DynamicObject workCenter = getWorkCenter(workStationEntryJsonObject);
		DynamicObject workStation = getWorkStation(workCenter, obj.toString());
		if(workStation == null) {
			String workCenterNumber = workStationEntryJsonObject.getString("workcenter");
			chkMsg = String.format(ResManager.loadKDString(
					"第[%1$s]行工位清单分录中,依据工作中心[%2$s]及工位编码[%3$s]无法获取到对应的工位基础资料信息,请检查数据",
					"EcoChangeBillCreateBusiness_48",
					"mmc-pdm-business"),rowIndex,workCenterNumber,obj.toString());
			return chkMsg;
		}
		
		return "ok";
	}
    
    private BigDecimal getWorkEntryQty(JSONObject workStationEntryJsonObject) {
    	return getBigDecimalValue(workStationEntryJsonObject.get("workentryqty"));
    }

    /**
     * Rejects quantities of 0 or less. A passing row returns "", which callers accept like "ok".
     */
    private String checkData_workEntryQty(JSONObject workStationEntryJsonObject, int rowIndex) {
		String chkMsg = "";
		BigDecimal qty = getWorkEntryQty(workStationEntryJsonObject);
		 
		if(qty.compareTo(BigDecimal.ZERO) <= 0) {
			chkMsg = String.format(ResManager.loadKDString("传入参数中,第[%1$s]行BOM工位清单分录的数量[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_49", "mmc-pdm-business"), rowIndex,qty);
			return  chkMsg;
		}
		return chkMsg;
	}
    
 	/**
 	 * Returns "" when there are no rule rows. Each row needs a resolvable rule, and the same rule
 	 * key may appear only once per entry.
 	 */
 	private String checkData_SubEntryEntity(JSONObject paramsJsonObject, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {
		String chkMsg = "";
		JSONArray subEntryArray = bomentryJsonObject.getJSONArray("subentryentity");
		if(subEntryArray == null || subEntryArray.isEmpty()) {
			return chkMsg;
		}
		int size = subEntryArray.size();
		StringBuilder sb = new StringBuilder();
		Set<String> repeatSet = new HashSet<String>(16);
		for(int j = 0;j < size;j++) {
			JSONObject subEntryJsonObject = subEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;
			String chkMsgChaeaRuleNo = checkData_chararuleno(subEntryJsonObject,rowIndex2);
			if(!isNullString(chkMsgChaeaRuleNo) && !"ok".equals(chkMsgChaeaRuleNo)) {
				sb.append(chkMsgChaeaRuleNo).append(";");
				continue;
			}
			DynamicObject chararRuleNo = getCharaRuleNo(subEntryJsonObject);
			boolean isAdded = repeatSet.add(chararRuleNo.getPkValue() + "");
			if(!isAdded) {
				chkMsg = String.format(ResManager.loadKDString(
						"第[%1$s]行配置规则分录中,配置规则编码[%2$s]存在重复项,请检查数据",
						"EcoChangeBillCreateBusiness_53",
						"mmc-pdm-business"),rowIndex2,chararRuleNo.getString("number"));
				sb.append(chkMsg).append(";");
				continue;
			}
		}
		
		if(sb.length() > 0) return sb.toString();
		return "ok";
	}
	
	private String checkData_chararuleno(JSONObject subEntryJsonObject,int rowIndex) {
		String filedNumber = "chararuleno";
		String chkMsg = "";
		Object obj = subEntryJsonObject.get(filedNumber);
		chkMsg = checkIsMustInput(obj, filedNumber);
		if(!"ok".equals(chkMsg)) return chkMsg;
		String baseEntityName = "pdm_chararule";
		String fieldName = ResManager.loadKDString("配置规则", "EcoChangeBillCreateBusiness_50", "mmc-pdm-business");
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}
	
	private DynamicObject getCharaRuleNo(JSONObject subEntryJsonObject) {
		String filedNumber = "chararuleno";
		Object obj = subEntryJsonObject.get(filedNumber);
		String baseEntityName = "pdm_chararule";
		return getSingleCacheBaseDataByNumber(obj, baseEntityName);
	}
	
	/**
	 * Skipped for entries without step rows or whose qty type is not "C". Every row is checked,
	 * and each failing row adds one message.
	 */
	private String checkData_qtyEntry(JSONObject paramsJsonObject, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {
		String chkMsg = "";
		JSONArray qtyEntryArray = bomentryJsonObject.getJSONArray("qtyentry");
		if(qtyEntryArray == null || qtyEntryArray.isEmpty()) 
			return chkMsg;
		
		if(!isSetpQty(bomentryJsonObject)) return chkMsg;
		int size = qtyEntryArray.size();
		StringBuilder sb = new StringBuilder();
		for(int j = 0;j < size;j++) {
			JSONObject qtyEntryJsonObject = qtyEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;
			String chkMsgQtyValidate = checkData_qtyEntryQtyValidate(qtyEntryJsonObject,rowIndex2);
			if(!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
				continue;
			}
		}
		if(sb.length() > 0) return sb.toString();
		return "ok";
	}
	
	private BigDecimal getQtyEntryBatchStartQty(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentrybatchstartqty"));
	}
	
	private BigDecimal getQtyEntryBatchEndQty(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentrybatchendqty"));
	}
	
	private BigDecimal getQtyEntryQtyNumerator(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryqtynumerator"));
	}
	
	private BigDecimal getQtyEntryQtyDenominator(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryqtydenominator"));
	}
	
	private BigDecimal getQtyEntryFixscrap(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryfixscrap"));
	}

	private BigDecimal getQtyEntryScrapRate(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryscraprate"));
	}
	private boolean getQtyEntryIsStepFix(JSONObject qtyEntryJsonObject) {
		return getBooleanValue(qtyEntryJsonObject.get("qtyentryisstepfix"));
	}
	
	/**
	 * Returns at the first failure, in this order: numerator ≥ 0, denominator > 0, fixed scrap ≥
	 * 0, scrap rate within 0..1 inclusive, batch start ≥ 0, batch end ≥ 0.
	 */
	private String checkData_qtyEntryQtyValidate(JSONObject qtyEntryJsonObject, int rowIndex) {
		String chkMsg = "";
		BigDecimal fz = getQtyEntryQtyNumerator(qtyEntryJsonObject);
		BigDecimal fm = getQtyEntryQtyDenominator(qtyEntryJsonObject);
		BigDecimal entryfixscrap = getQtyEntryFixscrap(qtyEntryJsonObject);
		BigDecimal entryscraprate = getQtyEntryScrapRate(qtyEntryJsonObject);
		
		BigDecimal startQty = getQtyEntryBatchStartQty(qtyEntryJsonObject);
		BigDecimal endQty = getQtyEntryBatchEndQty(qtyEntryJsonObject);
		if(fz.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行阶梯用量分录的分子[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_54",
					"mmc-pdm-business"), rowIndex,fz);
			return  chkMsg;
		}
		
		if(fm.compareTo(BigDecimal.ZERO) <=0 ) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行阶梯用量分录的分母[%2$s]不符合数据要求(必须大于0).",
					"EcoChangeBillCreateBusiness_55",
					"mmc-pdm-business"), rowIndex,fm);
			return  chkMsg;
		}
		
		if(entryfixscrap.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行阶梯用量分录的固定损耗率[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_56",
					"mmc-pdm-business"), rowIndex,entryfixscrap);
			return  chkMsg;
		}
		
		if(entryscraprate.compareTo(BigDecimal.ZERO) < 0 || entryscraprate.compareTo(BigDecimal.ONE) > 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行阶梯用量分录的变动损耗率[%2$s]不符合数据要求(必须在0-1范围内).",
					"EcoChangeBillCreateBusiness_57",
					"mmc-pdm-business"), rowIndex,entryscraprate);
			return  chkMsg;
		}
		
		if(startQty.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行阶梯用量分录的批量(从)数量[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_58",
					"mmc-pdm-business"), rowIndex,startQty);
			return  chkMsg;
		}
		
		if(endQty.compareTo(BigDecimal.ZERO ) < 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行阶梯用量分录的批量(至)数量[%2$s]不符合数据要求(必须大于等于0).",
					"EcoChangeBillCreateBusiness_59",
					"mmc-pdm-business"), rowIndex,endQty);
			return  chkMsg;
		}
		return "ok";
	}

	/**
	 * Applies only when the row's BOM type has isinsloc. Each row needs quantity > 0 and a
	 * non-empty location, and locations must be distinct by exact text within one entry.
	 */
	private String checkData_setupEntry(JSONObject paramsJsonObject, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {
		String chkMsg = "";
		JSONArray setupEntryArray = bomentryJsonObject.getJSONArray("setupentry");
		if(setupEntryArray == null || setupEntryArray.isEmpty()) {
			return chkMsg;
		}
		DynamicObject bomType = getBomType(pentryJsonObject);
		if(!bomTypeIsInsloc(bomType)) return chkMsg;
		int size = setupEntryArray.size();
		StringBuilder sb = new StringBuilder();
		Set<String> repeatSet = new HashSet<String>(16);
		for(int j = 0;j < size;j++) {
			JSONObject setupEntryJsonObject = setupEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;
			String chkMsgQtyValidate = checkData_setupEntryQtyValidate(setupEntryJsonObject,rowIndex2);
			if(!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
				continue;
			}
			
			String location = getSetupEntrySetupLocation(setupEntryJsonObject);
			if(location == null || "".equals(location)) {
				chkMsg = String.format(ResManager.loadKDString(
						"传入参数中,第[%1$s]行安装位置分录的安装位置字段数据不允许为空",
						"EcoChangeBillCreateBusiness_61",
						"mmc-pdm-business"),rowIndex);
				sb.append(chkMsg).append(";");
				continue;
			}
			
			boolean isAdded = repeatSet.add(location);
			if(!isAdded) {
				chkMsg = String.format(ResManager.loadKDString(
						"传入参数中,第[%1$s]行安装位置分录的安装位置[%2$s]数据存在重复.",
						"EcoChangeBillCreateBusiness_62",
						"mmc-pdm-business"),rowIndex,location);
				sb.append(chkMsg).append(";");
				continue;
			}
		}
		
		if(sb.length() > 0) return sb.toString();
		return "ok";
	}
	
	/**
	 * Setup quantity must be strictly positive.
	 */
	private String checkData_setupEntryQtyValidate(JSONObject setupEntryJsonObject, int rowIndex) {
		String chkMsg = "";
		BigDecimal qty = getSetupEntryQty(setupEntryJsonObject);
		if(qty.compareTo(BigDecimal.ZERO) <= 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中,第[%1$s]行安装位置分录的组件数量[%2$s]不符合数据要求(必须大于0).",
					"EcoChangeBillCreateBusiness_60",
					"mmc-pdm-business"), rowIndex,qty);
			return  chkMsg;
		}
		return "ok";
	}
	
    private BigDecimal getSetupEntryQty(JSONObject setupEntryJsonObject) {
        return getBigDecimalValue(setupEntryJsonObject.get("setupentryqty"));
    }
 
    private String getSetupEntrySetupLocation(JSONObject setupEntryJsonObject) {
    	return getStringValue(setupEntryJsonObject.get("setupentrysetuplocation"));
    }

    private String getSetupEntryRemark(JSONObject setupEntryJsonObject) {
    	return getStringValue(setupEntryJsonObject.get("setupentryremark"));
    }
    
    /**
     * The raw value is dereferenced, so this relies on checkData_entrytype having already required
     * an entry type.
     */
    private boolean entryTypeIsSelect(JSONObject bomentryJsonObject) {
    	String filedNumber = "entrytype";
    	Object obj = bomentryJsonObject.get(filedNumber);
    	return "B".equals(obj.toString());
	}

	/**
	 * 根据传入的产品信息,获取产品有效的BOM数据
	 * @param material
	 * @param org
	 * @return
	 */
	public DynamicObject getBomByMaterial(DynamicObject material,DynamicObject org) {
		// Finds an enabled, audited BOM of the material that is visible to the org through the
		// platform's base-data filter, loading the full select list. On a cache hit the query is
		// skipped, and when several match, the last one iterated is kept.
		String selectProperties = getFullBomSelectProperties();
				
		QFilter materialFilter = new QFilter("materialid", "=", material.getPkValue());
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org.getLong("id"));
		QFilter statusFilter = new QFilter("status", "=", "C");
		statusFilter.and(new QFilter("enable", "=", "1"));
		QFilter[] qFilter = { materialFilter, orgFilter, statusFilter };
		
		String  keyString = "pdm_mftbom_" + material.getPkValue() + "_" + org.getPkValue() + "_getBomByMaterial";
		DynamicObject bom = dynamicObjectCacheMap.get(keyString);
		if (bom == null) {
			Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectProperties, qFilter);
			for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet())
				bom = entrys.getValue();
		}
		if (dynamicObjectCacheMap == null)
			dynamicObjectCacheMap = new ConcurrentHashMap();
		if ((keyString != null) && (bom != null)) {
			dynamicObjectCacheMap.putIfAbsent(keyString, bom);
		}

		return bom;
	}
	
	/**
	 * 根据bom物料获取物料生产字段信息
	 * @param bom
	 * @return
	 */
	public DynamicObject getMaterialMftByBom(DynamicObject bom, DynamicObject material, DynamicObject org) {
		// With a BOM that has a material reference, that reference is reloaded by id and cached
		// per id. Otherwise the master comes from the BOM's materialid, or the given material when
		// there is no BOM, and info is looked up per master and org. It is null when no master is
		// known.
		DynamicObject materialMft = null;
		DynamicObject materialmaster = material;
		String cacheKeyString = "";
		if (bom != null) {
			materialMft = bom.getDynamicObject("material");
			if (materialMft != null) {
				cacheKeyString = "bd_materialmftinfo_" + materialMft.getPkValue() + "_byId";
				DynamicObject cachedMaterialMft = dynamicObjectCacheMap.get(cacheKeyString);
			    if (cachedMaterialMft == null) {
			    	materialMft=MaterialMftQueryHelper.getDataCacheByID(materialMft.getPkValue());
			    	if (dynamicObjectCacheMap == null)
			    		dynamicObjectCacheMap = new ConcurrentHashMap<String,DynamicObject>();
			    	if ((cacheKeyString != null) && (materialMft != null)) {
			    		dynamicObjectCacheMap.putIfAbsent(cacheKeyString, materialMft);
			    	}
			    }else {
			    	materialMft=cachedMaterialMft;
			    }
				return materialMft;
			}
			materialmaster = bom.getDynamicObject("materialid");
		}

		if (materialmaster == null) {
			return null;
		}
		
		cacheKeyString = "bd_materialmftinfo_" + materialmaster.getPkValue() + "_" + org.getPkValue() + "_bymaterial";
		materialMft = dynamicObjectCacheMap.get(cacheKeyString);
		if (materialMft == null) {
			materialMft = MaterialMftQueryHelper.getDataCacheByMaterial(materialmaster, org);
			if (dynamicObjectCacheMap == null)
				dynamicObjectCacheMap = new ConcurrentHashMap();
			if ((cacheKeyString != null) && (materialMft != null)) {
				dynamicObjectCacheMap.putIfAbsent(cacheKeyString, materialMft);
			}
		}
		return materialMft;
	}
	
	/**
	 * 基础功能方法：根据基础资料加载类型获取必要的选择属性字段
	 * @param baseEntityName
	 * @return
	 */
	public String getDefSelectProperties(String baseEntityName) {
		// Base select list "id,number,name", extended only for the entity types that later code
		// reads extra fields from, such as fisproduce for orgs or isversion and isinsloc for BOM
		// types.
		String selectProperties = "id,number,name";
		if("bos_org".equals(baseEntityName)) {
			selectProperties = selectProperties + ",fisproduce";
		}else if("mpdm_bomtype".equals(baseEntityName)) {
			selectProperties = selectProperties + ",isversion,purpose,isecnupdate,isinsloc";
		}else if("bd_material".equals(baseEntityName)) {
			selectProperties += ",baseunit,configproperties";
		}else if("pdm_mftbom".equals(baseEntityName)) {
			selectProperties += ",type,createorg,group,material,materialid";
		}else if("mpdm_featuretype".equals(baseEntityName)) {
			selectProperties += ",entryentity.featurenumt";
		}

		return selectProperties;
	}
	
	
	/**
	 * 获取基础资料的缓存数据
	 * @param number
	 * @param baseEntityName
	 * @return
	 */
	public DynamicObject getSingleCacheBaseDataByNumber(Object number,String baseEntityName) {
		// Blank numbers answer null without a query. A miss loads one record with the entity's
		// default select list, and nothing is cached when that load finds nothing.
		if(isNullString(number)) return null;
		String cackeKeyString = getUnionString(baseEntityName, number.toString(), "getSingleCacheBaseData", null);
		DynamicObject dy = dynamicObjectCacheMap.get(cackeKeyString);
		if (dy == null) {
			dy = getSingleBaseDataByNumber(number, baseEntityName, getDefSelectProperties(baseEntityName));
			if (dynamicObjectCacheMap == null) {
				dynamicObjectCacheMap = new ConcurrentHashMap();
			}
			if ((cackeKeyString != null) &&(dy != null)) {
				dynamicObjectCacheMap.putIfAbsent(cackeKeyString, dy);
			}
		}
		return dy;
    }
	
	/**
	 * 基础功能方法：根据条件过滤器获取基础资料数据
	 * @param qFilter
	 * @param baseEntityName
	 * @param selectProperties
	 * @param cacheKeyString
	 * @return
	 */
	public Map<Object, DynamicObject> getCacheBaseDataByFilter(QFilter qFilter, String baseEntityName, String selectProperties,String cacheKeyString){
		// Uses the caller's cache key when given, otherwise one built from entity name, filter
		// text and select list. A blank select list falls back to the entity's default.
		String keyString = cacheKeyString;
		if((selectProperties == null || "".equals(selectProperties))) {
			selectProperties = getDefSelectProperties(baseEntityName);
		}

		if(StringUtils.isEmpty(keyString))
			keyString = getUnionString(baseEntityName, qFilter.toString(), selectProperties, null);
		Map<Object,DynamicObject> data  = dynamicObjectMulCacheMap.get(keyString);
		if (data == null) {
			data = getBaseDataByFilter(qFilter, baseEntityName, selectProperties);
			if (dynamicObjectMulCacheMap == null) {
				dynamicObjectMulCacheMap = new ConcurrentHashMap<String,Map<Object,DynamicObject>>();
			}
			dynamicObjectMulCacheMap.putIfAbsent(keyString, data);
		}
		return data;
	}
	
	
	/**
	 * 基础功能方法：获取基础资料的缓存数据
	 * @param number
	 * @param baseEntityName
	 * @param selectProperties
	 * @return
	 */
	public Map<Object, DynamicObject> getCacheBaseDataByNumber(String number,String baseEntityName,String selectProperties) {
		// The cache key holds only entity and number, not the select list. A later call for the
		// same number and entity with different fields therefore gets the first call's cached
		// result.
		String keyString = getUnionString(baseEntityName, number, "getCacheBaseDataByNumber", null);
		if((selectProperties == null || "".equals(selectProperties))) {
			selectProperties = getDefSelectProperties(baseEntityName);
		}
		Map<Object,DynamicObject> data  = dynamicObjectMulCacheMap.get(keyString);
		if (data == null) {
			data = getBaseDataByNumber(number,baseEntityName,selectProperties);
			if (dynamicObjectMulCacheMap == null) {
				dynamicObjectMulCacheMap = new ConcurrentHashMap<String,Map<Object,DynamicObject>>();
			}
			dynamicObjectMulCacheMap.putIfAbsent(keyString, data);
		}
		return data;
	}
}
