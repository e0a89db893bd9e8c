/*
 * Builds timestamped Chinese log text for an engineering-change analysis that checks BOM entries
 * against component lists, appending every message to a StringBuilder owned by the caller. Each
 * genLogs method writes one step's message, which starts with the current time in yyyy-MM-dd
 * HH:mm:ss and mostly ends its lines with SPLITCHAR. The helper methods turn entry ids, BOM ids
 * and master-data ids into bill numbers and codes by querying or loading from cache, so a single
 * log call can make several data lookups. The class holds no state, so the order of messages comes
 * only from the order in which the caller invokes them; genLogs0 and genLogs100 write the start
 * and finish banners.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class LogUtils {
    /**
     * Carriage return plus line feed, used to end most log lines and to separate entry
     * descriptions built here.
     */
    public final static String SPLITCHAR = "\r\n";

    //第1步 传入参数日志
    public static void genLogs1(StringBuilder sf, Map<Long, DynamicObject> ecobomEntryMap, Set<Long> ecoBomEntryIdSet,
                                Set<Long> bomentryIdSet, Set<Long> childMaterialIdSet, Date minActTime) {
        // The stamp is the moment this message is written, not the start of the analysis; every
        // genLogs method stamps its own message this way.
        long startTime = System.currentTimeMillis();
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append("传入参数:工程变更单的EcoBom分录ID:").append(ecoBomEntryIdSet.toString()).append(SPLITCHAR);
        sf.append("对应的BOM分录ID数据:").append(bomentryIdSet.toString()).append(SPLITCHAR);
        sf.append("对应的BOM组件物料ID数据:").append(childMaterialIdSet.toString()).append(SPLITCHAR);
        // A null minActTime logs an empty value; the BOM expansion messages further down format
        // their date without such a guard.
        sf.append("对应的最小实施时间:").append((minActTime == null) ? "" : sdf.format(minActTime)).append(SPLITCHAR);
        // Each map entry triggers a bill lookup and an entry query through getEcoBomEntryStr, so a
        // large map costs two data round trips per entry.
        sf.append("本次待分析的EcoBom数据情况:").append(getEcoBomEntryMaps(ecobomEntryMap)).append(SPLITCHAR);
    }

    /**
     * 获取多个工程变更的分录描述数据
     *
     * @param ecobomEntryMap
     * @return
     */
    public static String getEcoBomEntryMaps(Map<Long, DynamicObject> ecobomEntryMap) {
        String msgInfo = "";
        // Null and empty maps both log the word for empty (空) rather than an empty string.
        if ((ecobomEntryMap == null) || (ecobomEntryMap.isEmpty())) {
            msgInfo = "空";
            return msgInfo;
        } else {
            StringBuilder sb = new StringBuilder();
            // Only the map values are described and the keys are ignored; entries follow the map's
            // iteration order and each ends with SPLITCHAR.
            for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
                DynamicObject ecoBomEntry = entrys.getValue();
                sb.append(getEcoBomEntryStr(ecoBomEntry)).append(SPLITCHAR);
            }
            return sb.toString();
        }
    }

    /**
     * 通过ecoBomid获取工程变更单单据编号
     *
     * @param ecobomid
     * @return
     */
    private static String getECNBillNo(Long ecobomid) {
        // The single id is wrapped in a set because the shared bill lookup takes a set of ids.
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        ecoBomIdSet.add(ecobomid);
        DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
        // Reads the first returned bill, so the lookup must return at least one bill for this id;
        // if several come back, only the first is reported.
        return ecoBills[0].getString("billno");
    }

    private static String getEntryMode(String entryMode) {
        // Turns the entry mode code into a label: A gives added (新增), B before change (修改前), C
        // after change (修改后), and any other value, null included, gives expired (失效).
        return "A".equals(entryMode) ? "新增" : "B".equals(entryMode) ? "修改前" : "C".equals(entryMode) ? "修改后" : "失效";
    }

    /**
     * 根据工程变更分录id获取组件编码
     *
     * @param ecoBomEntryId
     * @return
     */
    private static String getMaterialNumberByEcoBomEntryId(Long ecoBomEntryId) {
        // The aliases let each row be read by short names; the feature type number serves as the
        // fallback for an entry that carries a feature type instead of a material.
        String selectFields = "entrymaterial.number materialnumber,featuretype.number featuretypenumber ";
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7", selectFields,
                new QFilter[]{new QFilter("id", "=", ecoBomEntryId)});
        // Only the first row counts, because both branches return on the first pass; a query with
        // no rows gives an empty string.
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject dy = coll.get(i);
            String materialNumber = dy.getString("materialnumber");
            String featuretypenumber = dy.getString("featuretypenumber");
            // Example: a row with an empty material number and feature type number FT01 yields
            // FT01.
            if (StringUtils.isEmpty(materialNumber)) {
                return featuretypenumber;
            }
            return materialNumber;
        }

        return "";
    }

    /**
     * 获取工程变更分录的日志数据
     *
     * @param ecoBomEntry
     * @return
     */
    public static String getEcoBomEntryStr(DynamicObject ecoBomEntry) {
        // entryid,ecobomid,entrymode
        StringBuilder sb = new StringBuilder();
        // The row must carry entryid, entrymode and ecobomid fields, such as a query result
        // selecting those names.
        Long ecoBomEntryId = ecoBomEntry.getLong("entryid");
        String entrymode = ecoBomEntry.getString("entrymode");
        Long ecobomid = ecoBomEntry.getLong("ecobomid");
        sb.append("工程变更单号:");
        // The bill number and the component code each come from a separate data lookup.
        sb.append(getECNBillNo(ecobomid)).append(" ");
        sb.append(getEntryMode(entrymode)).append(" ");
        sb.append(" 组件编码:");
        sb.append(getMaterialNumberByEcoBomEntryId(ecoBomEntryId)).append(" ");
        return sb.toString();
    }


    private static String getBomNuber(Long bomId) {
        // Loads only the number field, through the cache.
        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(
                bomId, "pdm_mftbom", "number");
        return bom.getString("number");
    }

    //通过BOM分录ID获取组件编码
    private static String getMaterialNumberByBomEntryId(Long bomEntryId) {
        // Same shape as the change-entry query, but against manufacturing BOM entries, whose
        // material field is entrymaterialid.
        String selectFields = "entrymaterialid.number materialnumber,featuretype.number featuretypenumber ";
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbomentry", selectFields,
                new QFilter[]{new QFilter("id", "=", bomEntryId)});
        // The first row decides the result; no row gives an empty string, and an empty material
        // number falls back to the feature type number.
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject dy = coll.get(i);
            String materialNumber = dy.getString("materialnumber");
            String featuretypenumber = dy.getString("featuretypenumber");
            if (StringUtils.isEmpty(materialNumber)) {
                return featuretypenumber;
            }
            return materialNumber;
        }

        return "";
    }

    /**
     * 获取MFTBOM分录的日志数据
     *
     * @param bomEntry
     * @return
     */
    public static String getMftBomEntryStr(DynamicObject bomEntry) {
        //entryid,bomid
        StringBuilder sb = new StringBuilder();
        // The row must carry entryid and bomid; the BOM number and component code are looked up
        // separately.
        Long entryid = bomEntry.getLong("entryid");
        Long bomid = bomEntry.getLong("bomid");
        sb.append("BOM编码:");
        sb.append(getBomNuber(bomid)).append(" ");
        sb.append(" 组件编码:");
        sb.append(getMaterialNumberByBomEntryId(entryid)).append(" ");
        return sb.toString();
    }

//第2步 日志
    public static void genLogs2(StringBuilder sf, List<Map<String, Object>> stockDataList, QFilter pomQFilter, QFilter omQFilter) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Both filters are written through toString, so neither may be null.
        sf.append("按Bom表头Id过滤生产组件清单的条件:").append(pomQFilter.toString()).append(SPLITCHAR);
        sf.append("按Bom表头Id过滤委外组件清单的条件:").append(omQFilter.toString()).append(SPLITCHAR);
        // A null or empty list comes back as an empty string, which is replaced here by 无 (none);
        // step 3 logs the same case with nothing after the label.
        String stocks = getStockDatas(stockDataList);
        if (stocks == null || "".equals(stocks)) {
            stocks = "无";
        }
        sf.append("查询到的组件清单数据:").append(stocks).append(SPLITCHAR);
    }

    public static String getMaterialNumberById(Object materialId) {
        // The id is cast to Long, so callers must pass a Long; the master-data lookups inside
        // getStockDatas and getResltDatas depend on this.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(
                (Long) materialId, "bd_material", "number");
        return material.getString("number");
    }

    public static String getFeatureTypeNumberById(Object featureTypeId) {
        // Same pattern as the material lookup, cast to Long and loaded from the feature type
        // master through the cache.
        DynamicObject featuretype = BusinessDataServiceHelper.loadSingleFromCache((Long) featureTypeId
                , "mpdm_featuretype", "number");
        return featuretype.getString("number");
    }

    public static String getStockDatas(List<Map<String, Object>> stockDataList) {
        if ((stockDataList == null) || (stockDataList.isEmpty())) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            // Each row is described by the map overload, which runs one material lookup per row.
            for (int i = 0; i < stockDataList.size(); i++) {
                Map<String, Object> stocks = stockDataList.get(i);
                sb.append(getStockDatas(stocks));
            }
            return sb.toString();
        }
    }

    public static String getStockDatas(Map<String, Object> stocks) {
        StringBuilder sb = new StringBuilder();
        // Reads billno, seq and materielmasterid from the row; the material id must be a Long
        // because of the cast in getMaterialNumberById.
        sb.append("组件清单号:").append(stocks.get("billno"));
        sb.append("组件序号:").append(stocks.get("seq"));
        sb.append("组件编码:").append(getMaterialNumberById(stocks.get("materielmasterid")));
        return sb.toString();
    }

    public static String getStockNo(Map<String, Object> stocks) {
        StringBuilder sb = new StringBuilder();
        // Gives only the list number followed by SPLITCHAR, for messages that name the list but
        // not a row.
        sb.append("组件清单号:").append(stocks.get("billno")).append(SPLITCHAR);
        return sb.toString();
    }

    public static void genLogs3(StringBuilder sf, List<Map<String, Object>> stockDataList, QFilter pomQFilter, QFilter omQFilter) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Step 3 filters by BOM entry id instead of BOM header id and puts a blank line after each
        // filter.
        sf.append("按Bom分录Id过滤生产组件清单的条件:").append(pomQFilter.toString()).append(SPLITCHAR);
        sf.append(SPLITCHAR);
        sf.append("按Bom分录Id过滤委外组件清单的条件:").append(omQFilter.toString()).append(SPLITCHAR);
        sf.append(SPLITCHAR);
        // Unlike step 2, an empty or null result list leaves nothing after the label.
        sf.append("查询到的组件清单数据:").append(getStockDatas(stockDataList)).append(SPLITCHAR);
    }

//第4步日志

    public static void genLogs4(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry,boolean isExistsData) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // bomentry needs a primary key plus entryid and bomid fields, since getMftBomEntryStr
        // reads both.
        sf.append("对BOM分录执行新增操作:分录ID：").append(bomentry.getPkValue()).append(SPLITCHAR);
        sf.append("BOM分录物料信息：").append(getMftBomEntryStr(bomentry)).append(SPLITCHAR);
        sf.append("本次执行参考的组件清单信息:").append(getStockDatas(stockDataMap)).append(SPLITCHAR);
        // The skip notice is added only when the component already exists in the list; otherwise
        // the message ends after the reference row.
        if(isExistsData){
            sf.append("该BOM组件已存在于组件清单中,本次不执行新增操作!").append(SPLITCHAR);
        }
    }

    public static void genLogs5(StringBuilder sf, DynamicObject bomentry, String xBillNo) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // The whole notice is one line: the BOM entry description, then the change bill number
        // that already holds it; a null number is appended as the text null.
        sf.append("BOM分录：").append(getMftBomEntryStr(bomentry)).append("已存在组件清单变更单").append(xBillNo).append("数据,本次新增不执行.").append(SPLITCHAR);
    }

    public static void genLogs6(StringBuilder sf, Long configeCodeId, Long productMaterialMasterId, Long transactionType
            , BigDecimal qty, Long routingId, List<BomBaseData> bbdList, Long productOrgId, Long pMaterialMasterId, boolean includeParent, Date expandBomDate) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Each id is shown by its code; null or zero ids give empty text, except the material ids,
        // which go through the cast-based material lookup.
        sf.append("进行配置BOM展开：").append("配置号").append(getConfiguredCodeNumberById(configeCodeId));
        sf.append(",工单产品物料").append(getMaterialNumberById(productMaterialMasterId));
        sf.append(",事务类型").append(getTransactionTypeNumberById(transactionType));
        sf.append(",产品数量：").append(qty);
        sf.append(",工艺路线号：").append(getRouteNumberById(routingId));
        sf.append(",生产组织：").append(getOrgNumberById(productOrgId));
        sf.append(",下层产品物料：").append(getMaterialNumberById(pMaterialMasterId));
        sf.append(",是否包含下层产品物料本身：").append(includeParent).append(SPLITCHAR);
        // The date is written twice, once with the pattern and once through Date.toString;
        // expandBomDate must not be null because format is called on it.
        sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
        // A null list counts as size 0 and writes no rows; the size and the list label follow each
        // other with no separator.
        sf.append("配置BOM展开结果：bbdList.size=").append((bbdList == null) ? 0 : bbdList.size());
        sf.append("bbdList=");
        if ((bbdList != null) && (bbdList.size() > 0)) {
            // Rows are numbered from 1, and each row's text comes from BomBaseData.toString.
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i++;
                sf.append("序号：").append(i).append(":").append(bd.toString()).append(SPLITCHAR);
            }
        }
    }

    public static void genLogs7(StringBuilder sf, Long expandBomId, BigDecimal qty
            , Long transactionType, Long routingId, List<BomBaseData> bbdList, Date expandBomDate) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // The BOM is shown by its number, loaded from cache through expandBomId.
        sf.append("进行制造BOM展开：").append("制造BOMID").append(getBomNuber(expandBomId));
        sf.append(",事务类型").append(getTransactionTypeNumberById(transactionType));
        sf.append(",产品数量").append(qty);
        sf.append(",工艺路线号：").append(getRouteNumberById(routingId)).append(SPLITCHAR);
        sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
        // Same layout as the configured expansion: count, then each row numbered from 1; a null
        // list logs size 0.
        sf.append("制造BOM展开结果：bbdList.size=").append((bbdList == null) ? 0 : bbdList.size());
        sf.append("bbdList=");
        if ((bbdList != null) && (bbdList.size() > 0)) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i++;
                sf.append("序号：").append(i).append(":").append(bd.toString()).append(SPLITCHAR);
            }
        }
    }


    public static void genLogs8(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry, Long bomWorkCenter, Long bomWorkStation) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append("BOM展开后的下层子件信息：").append(getMftBomEntryStr(bomentry));
        // getStockNo already ends with SPLITCHAR, so the existence notice after it begins on a new
        // line.
        sf.append(" 在对应的组件清单:").append(getStockNo(stockDataMap)).append("中已经存在，本次不执行新增操作.").append(SPLITCHAR);
        // Null or zero work center and station ids print empty codes; these two values end without
        // SPLITCHAR.
        sf.append("工作中心：").append(getWorkcenterNumberById(bomWorkCenter));
        sf.append("工位：").append(getWorkStationNumberById(bomWorkStation));
    }

    /**
     * 当出现参考工单的BOM展开方式不符合配置BOM展开条件时，提示日志
     *
     * @param sf
     * @param refStockDataMap
     */
    public static void genLogs9(StringBuilder sf, Map<String, Object> refStockDataMap) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Only orderno is read from the reference row, and no line ending is added after the
        // message.
        sf.append("工单[").append(refStockDataMap.get("orderno")).append("]存在错误：其BOM展开方式不符合配置BOM展开条件，无法获取特征选项物料数据.");
    }

    /**
     * 存在特征选项物料的情况下，展开后匹配到的物料个数
     *
     * @param sf
     * @param bomentryList
     * @param bomentry
     */
    public static void genLogs10(StringBuilder sf, List<DynamicObject> bomentryList, DynamicObject bomentry) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // The count is the list size, so the list must not be null.
        sf.append("BOM分录[").append(bomentry.getPkValue()).append("]进行特征物料展开后匹配到物料数为")
                .append(bomentryList.size()).append("个.物料编码为：");
        String materialNumber = "";//物料编码
        // Example: two entries whose materials are M1 and M2 give the text M1 M2; the first number
        // is taken as is and each later one is joined with a single space.
        if (!bomentryList.isEmpty()) {
            for (int i = 0; i < bomentryList.size(); i++) {
                DynamicObject dy = bomentryList.get(i);
                // Each entry must hold a loaded entrymaterialid object, whose number field is read
                // directly without another lookup.
                DynamicObject material = dy.getDynamicObject("entrymaterialid");
                if ((materialNumber == null) || "".equals(materialNumber)) {
                    materialNumber = material.getString("number");
                } else {
                    materialNumber = materialNumber + " " + material.getString("number");
                }
            }
        }
        sf.append(" ").append(materialNumber);
    }

    public static void genLogs11(StringBuilder sf, Date expandBomDate, DynamicObject bomentry) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Only the formatted implementation time is logged here, so expandBomDate must not be
        // null.
        sf.append("获取本次新增变更的实施时间为：").append(sdf.format(expandBomDate)).append(SPLITCHAR);
        sf.append("实施时间不在BOM的生效时间内,故不执行本次新增操作.").append(getMftBomEntryStr(bomentry)).append(SPLITCHAR);
    }

    public static String getWorkcenterNumberById(Long wcId) {
        // Null and zero both mean no reference, so an empty code is returned without loading
        // anything; the other id lookups below follow the same rule.
        if ((wcId == null) || wcId.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                wcId, "mpdm_workcentre", "number");
        return obj.getString("number");
    }

    public static String getOrgNumberById(Long orgId) {
        // Same guard as the work center lookup, then loads the organization number from cache.
        if ((orgId == null) || orgId.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                orgId, "bos_org", "number");
        return obj.getString("number");
    }

    public static String getConfiguredCodeNumberById(Long cId) {
        // Same guard, then loads the configuration code number from cache.
        if ((cId == null) || cId.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                cId, "bd_configuredcode", "number");
        return obj.getString("number");
    }

    public static String getWorkStationNumberById(Long wsid) {
        // Same guard, then loads the work station number from cache.
        if ((wsid == null) || wsid.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                wsid, "mpdm_workstation", "number");
        return obj.getString("number");
    }

    public static String getTransactionTypeNumberById(Long tid) {
        // Same guard, then loads the transaction type number from cache.
        if ((tid == null) || tid.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                tid, "mpdm_transactproduct", "number");
        return obj.getString("number");
    }

    public static String getRouteNumberById(Long rtid) {
        // Same guard, then loads the routing number from cache.
        if ((rtid == null) || rtid.equals(0L)) {
            return "";
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                rtid, "pdm_route", "number");
        return obj.getString("number");
    }

    public static String getChangeTypeName(String changeType) {
        // Turns the change type into a label: A increase quantity, B decrease quantity, C new
        // material, and any other value other adjustment.
        if ("A".equals(changeType)) {
            return "增加数量";
        } else if ("B".equals(changeType)) {
            return "减少数量";
        } else if ("C".equals(changeType)) {
            return "新增物料";
        } else {
            return "其它调整";
        }
    }

    public static String getResltDatas(Map<String, Object> dataMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("变更单号:").append(dataMap.get("ecochangebillno")).append(SPLITCHAR);
        // changetype must be present, since toString is called on it before the label lookup.
        sb.append("变动类型:").append(getChangeTypeName(dataMap.get("changetype").toString())).append(SPLITCHAR);
        sb.append("变动分子:").append(dataMap.get("changeqtynumerator")).append(SPLITCHAR);
        sb.append("组件清单号:").append(dataMap.get("stockno")).append(SPLITCHAR);
        sb.append("组件序号:").append(dataMap.get("stockseq")).append(SPLITCHAR);
        Object materialId = dataMap.get("changematerial");
        // Falls back to the master material when no change material is set. Example:
        // changematerial 0 and materialmasterid 1001 give a lookup of material 1001; the test goes
        // through toString, so a Long 0 and the string 0 both count as unset.
        if ((materialId == null) || "0".equals(materialId.toString())) {
            materialId = dataMap.get("materialmasterid");
        }
        // The chosen id must be a Long because of the cast in getMaterialNumberById.
        sb.append("变更物料编码:").append(getMaterialNumberById(materialId)).append(SPLITCHAR);
        return sb.toString();
    }

    /**
     * Overload of genLogs9 that summarizes the rows produced by the add step: a blank line, the
     * row count, then each row numbered from 1 with its result details.
     */
    public static void genLogs9(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append("本次新增变更后更产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            sf.append("序号：").append(i + 1).append(" ").append(getResltDatas(dataMap)).append(SPLITCHAR);
        }
    }

    //生成X标记       change类型        组件分录   单据类型     bomid和bomentryid
    private static String genXStockKeyString(String queryType, String stockId, String orderType, String bomentryId) {
        // Arguments go in the order change type, component entry, order type, BOM entry; a lookup
        // in xstockMap only hits when its keys were built with this same union and order.
        return getUnionString(queryType, stockId, orderType, bomentryId);
    }

    private static String getUnionString(Object obj1, Object obj2, Object obj3, Object obj4) {
        // Delegates to PlatformUtils so that the key format is defined by that single helper.
        return PlatformUtils.getUnionString(obj1, obj2, obj3, obj4);
    }

    /**
     * 获取组件清单失效日志数据
     *
     * @param sf
     * @param stockDataMap
     * @param bomentry
     * @param ecoBomEntry      只用于调试查询问题，不影响业务逻辑
     * @param isDisabledValue  0 未失效
     *                         1 失效原因为需求数量小于等于实发数量
     *                         2 失效原因为组件清单的分子为0
     *                         3 失效原因为存在未审核的组件清单变更单
     * @param xstockMap
     */
    public static void genLogs31(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry
            , DynamicObject ecoBomEntry, int isDisabledValue, Map<String, String> xstockMap) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append("对BOM分录执行失效操作:分录ID：").append(bomentry.getPkValue()).append(SPLITCHAR);
        sf.append("BOM分录物料信息：").append(getMftBomEntryStr(bomentry)).append(SPLITCHAR);
        sf.append("本次待失效的组件清单信息:").append(getStockDatas(stockDataMap)).append(SPLITCHAR);
        // 0 means not expired and adds nothing; values other than 1, 2 and 3 add nothing either.
        if (isDisabledValue != 0) {
            if (isDisabledValue == 1) {
                sf.append("该组件在组件清单中已经失效(原因：需求数量<=实发数量 ),本次不执行失效操作!").append(SPLITCHAR);
            } else if (isDisabledValue == 2) {
                sf.append("该组件在组件清单中已经失效(原因：组件清单的分子=0 ),本次不执行失效操作!").append(SPLITCHAR);
            } else if (isDisabledValue == 3) {
                String stockEntryId = String.valueOf(stockDataMap.get("stockentry"));
                String orderType = String.valueOf(stockDataMap.get("ordertype"));
                // The key uses change type B, an empty BOM entry id, and the component entry id
                // and order type converted with String.valueOf, so a missing field becomes the
                // text null inside the key.
                String xStockString = genXStockKeyString("B", stockEntryId, orderType, "");//key:照单据类型、组件ID等字段生成
                // A key with no match returns null, which StringBuilder appends as the text null
                // inside the brackets.
                String xChangeBillNo = xstockMap.get(xStockString);
                sf.append("该组件在组件清单中已经失效(原因：存在未审核的组件清单变更单【")
                        .append(xChangeBillNo).append("】),本次不执行失效操作!").append(SPLITCHAR);
            }

        }
    }

    /**
     * 输出组件清单号、组件父项物料信息、删除组件号，父项组件号等信息
     *
     * @param sf
     * @param stockDataMap
     */
    public static void genLogs32(StringBuilder sf, Map<String, Object> stockDataMap) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // seq and stockentry identify the parent row whose lower-level components are expired
        // along with it.
        Object seq = stockDataMap.get("seq");
        Object parentStockEntryId = stockDataMap.get("stockentry");
        sf.append("组件清单号").append(stockDataMap.get("billno"));
        sf.append("失效的组件物料为跳层件，将对其子层的组件同时执行失效操作.父组件序号为：")
                .append(seq).append(",父组件分录ID：").append(parentStockEntryId);
        sf.append("父物料编码").append(getMaterialNumberById(stockDataMap.get("materielmasterid"))).append(SPLITCHAR);
    }

    /**
     * 下层父项组件分录数据查询
     *
     * @param sf
     * @param billno
     * @param orderType
     * @param pStockEntryId
     * @param nextStockDataList
     */
    public static void genLogs33(StringBuilder sf, String billno, String orderType, Long pStockEntryId
            , List<Map<String, Object>> nextStockDataList) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // A null child list is treated as zero rows, so the count is still logged.
        int size = (nextStockDataList == null) ? 0 : nextStockDataList.size();
        sf.append("依据组件清单号").append(billno).append(",父组件分录ID：").append(pStockEntryId);
        sf.append("进行下层组件分录查找时的结果为")
                .append(size).append("条,查找方式为：同一组件清单内，父项组件分录ID(pstockentryid)等于")
                .append(pStockEntryId).append("的数据.").append(SPLITCHAR);
        if (size > 0) {
            sf.append("子层数据如下：");
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = nextStockDataList.get(i);
                // Child rows are numbered from 1 and written one after another, with a single
                // SPLITCHAR after the last one.
                sf.append(i + 1).append(":").append(getStockDatas(dataMap));
            }
            sf.append(SPLITCHAR);
        }

    }

    /**
     * @param sf
     * @param isDisabledValue
     * @param xstockMap
     * @param stockDataMap
     */
    public static void genLogs34(StringBuilder sf, int isDisabledValue, Map<String, String> xstockMap
            , Map<String, Object> stockDataMap) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Describes one lower-level row; the reason codes and the change-bill key lookup follow
        // the same rules as genLogs31.
        sf.append("子层组件清单:").append(getStockDatas(stockDataMap));
        if (isDisabledValue != 0) {
            if (isDisabledValue == 1) {
                sf.append("已经失效(原因：需求数量<=实发数量 ),本次不执行失效操作!").append(SPLITCHAR);
            } else if (isDisabledValue == 2) {
                sf.append("已经失效(原因：组件清单的分子=0 ),本次不执行失效操作!").append(SPLITCHAR);
            } else if (isDisabledValue == 3) {
                String stockEntryId = String.valueOf(stockDataMap.get("stockentry"));
                String orderType = String.valueOf(stockDataMap.get("ordertype"));
                String xStockString = genXStockKeyString("B", stockEntryId, orderType, "");//key:照单据类型、组件ID等字段生成
                String xChangeBillNo = xstockMap.get(xStockString);
                sf.append("已经失效(原因：存在未审核的组件清单变更单【")
                        .append(xChangeBillNo).append("】),本次不执行失效操作!").append(SPLITCHAR);
            }

        }
    }

    public static void genLogs35(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Summary of the rows produced by the expire step, with the same layout as the add step's
        // summary.
        sf.append("本次失效变更后更产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            sf.append("序号：").append(i + 1).append(" ").append(getResltDatas(dataMap)).append(SPLITCHAR);
        }
    }

    /**
     * 获取组件清单失效日志数据
     *
     * @param sf
     * @param stockDataMap
     * @param bomentry
     * @param ecoBomEntry  只用于调试查询问题，不影响业务逻辑
     */
    public static void genLogs36(StringBuilder sf, Map<String, Object> stockDataMap, DynamicObject bomentry
            , DynamicObject ecoBomEntry, Date expandBomDate) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Only the formatted implementation time and the BOM entry description are logged, so
        // expandBomDate must not be null.
        sf.append("获取本次变更的实施时间为：").append(sdf.format(expandBomDate)).append(SPLITCHAR);
        sf.append("实施时间在BOM的生效时间内,故本次不执行失效操作.").append(getMftBomEntryStr(bomentry)).append(SPLITCHAR);
    }

//    第5.1步修改日志

    public static void genLogs51(StringBuilder sf, DynamicObject bomEntryBefore, DynamicObject bomEntryAfter, DynamicObject childBom) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // childBom must carry a number field; the message explains that a change of material is
        // logged as an expire plus an add.
        sf.append("对BOM分录执行修改操作:BOM编码：").append(childBom.getString("number")).append(",");
        sf.append("变更前物料与变更后物料不一致，分别进行失效与新增操作.").append(SPLITCHAR);
        // The before and after entries are looked up through their id field with separate queries;
        // an id with no row gives an empty code.
        sf.append("修改前物料编码:").append(getMaterialNumberByBomEntryId(bomEntryBefore.getLong("id"))).append(SPLITCHAR);
        sf.append("修改后物料编码:").append(getMaterialNumberByBomEntryId(bomEntryAfter.getLong("id"))).append(SPLITCHAR);
    }

    public static void genLogs52(StringBuilder sf, List<Map<String, Object>> gridList) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Summary of the rows produced by the change step, numbered from 1, with each row's
        // details from getResltDatas.
        sf.append("本次修改变更后产生：").append(gridList.size()).append("条数据").append(SPLITCHAR);
        for (int i = 0; i < gridList.size(); i++) {
            Map<String, Object> dataMap = gridList.get(i);
            sf.append("序号：").append(i + 1).append(" ").append(getResltDatas(dataMap)).append(SPLITCHAR);
        }
    }

    /**
     * 输出组件清单号、组件父项物料信息、删除组件号，父项组件号等信息
     *
     * @param sf
     * @param stockDataMap
     */
    public static void genLogs53(StringBuilder sf, Map<String, Object> stockDataMap) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(SPLITCHAR);
        sf.append(sdf.format(new Date(startTime))).append(" ");
        Object seq = stockDataMap.get("seq");
        Object parentStockEntryId = stockDataMap.get("stockentry");
        // The parent row must provide billno, seq, stockentry and a Long materielmasterid, the
        // same fields the expire-step version reads.
        sf.append("组件清单号").append(stockDataMap.get("billno"));
        sf.append("本次修改的组件物料为跳层件，将对其子层的组件同时执行修改操作.父组件序号为：")
                .append(seq).append(",父组件分录ID：").append(parentStockEntryId);
        sf.append("父物料编码").append(getMaterialNumberById(stockDataMap.get("materielmasterid"))).append(SPLITCHAR);
    }

    /**
     * 下层父项组件分录数据查询
     *
     * @param sf
     * @param billno
     * @param orderType
     * @param parentStockEntryId
     * @param nextStockDataList
     */
    public static void genLogs54(StringBuilder sf, String billno, String orderType, Long parentStockEntryId, Long parentMaterialId, List<Map<String, Object>> nextStockDataList) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        int size = (nextStockDataList == null) ? 0 : nextStockDataList.size();
        // The parent material is loaded before writing, so parentMaterialId must be a Long.
        String parentMaterialNumber = getMaterialNumberById(parentMaterialId);
        sf.append("依据组件清单号").append(billno).append(",父项组件编码：").append(parentMaterialNumber);
        sf.append("进行下层组件分录查找时的结果为")
                .append(size).append("条,查找方式为：同一组件清单内，父项组件分录ID等于")
                .append(parentStockEntryId).append("的数据.").append(SPLITCHAR);
        if (size > 0) {
            sf.append("子层数据如下：");
            // Child rows are numbered from 1 and written one after another, with a single
            // SPLITCHAR at the end.
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = nextStockDataList.get(i);
                sf.append(i + 1).append(":").append(getStockDatas(dataMap));
            }
            sf.append(SPLITCHAR);
        }

    }

    public static void genLogs55(StringBuilder sf, Long configeCodeId, Long productMaterialMasterId, Long transactionType
            , BigDecimal qty, Long routingId, List<BomBaseData> bbdList, Long productOrgId, Date expandBomDate) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Same as the configured expansion in genLogs6, but without the lower-level product
        // material and its include flag.
        sf.append("进行配置BOM展开：").append("配置号").append(getConfiguredCodeNumberById(configeCodeId));
        sf.append(",工单产品物料").append(getMaterialNumberById(productMaterialMasterId));
        sf.append(",事务类型").append(getTransactionTypeNumberById(transactionType));
        sf.append(",产品数量").append(qty);
        sf.append(",工艺路线号：").append(getRouteNumberById(routingId));
        sf.append(",生产组织：").append(getOrgNumberById(productOrgId)).append(SPLITCHAR);
        sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
        sf.append("配置BOM展开结果：bbdList.size=").append((bbdList == null) ? 0 : bbdList.size());
        sf.append("bbdList=");
        if ((bbdList != null) && (bbdList.size() > 0)) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i++;
                sf.append("序号：").append(i).append(":").append(bd.toString()).append(SPLITCHAR);
            }
        }
    }

    public static void genLogs56(StringBuilder sf, Long expandBomId, BigDecimal qty
            , Long transactionType, Long routingId, List<BomBaseData> bbdList, Date expandBomDate) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append("进行制造BOM展开：").append("制造BOMID").append(getBomNuber(expandBomId));
        sf.append(",事务类型").append(getTransactionTypeNumberById(transactionType));
        sf.append(",产品数量").append(qty);
        sf.append(",工艺路线号：").append(getRouteNumberById(routingId)).append(SPLITCHAR);
        // expandBomDate must not be null; it is written formatted and again through Date.toString.
        sf.append("BOM展开时间：").append(sdf.format(expandBomDate)).append("  ").append(expandBomDate).append(SPLITCHAR);
        sf.append("制造BOM展开结果：bbdList.size=").append((bbdList == null) ? 0 : bbdList.size());
        sf.append("bbdList=");
        // A null or empty result writes no rows; otherwise rows are numbered from 1.
        if ((bbdList != null) && (bbdList.size() > 0)) {
            int i = 0;
            for (BomBaseData bd : bbdList) {
                i++;
                sf.append("序号：").append(i).append(":").append(bd.toString()).append(SPLITCHAR);
            }
        }
    }

    /**
     * 组件清单数据去重分析
     *
     * @param sf
     * @param beforeSize
     * @param afterSize
     */
    public static void genLogs91(StringBuilder sf, int beforeSize, int afterSize) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Only the two counts are logged; their difference is the number of rows removed, so 12
        // before and 9 after means 3 duplicates dropped.
        sf.append("全部分析完成后，对数据进行去重操作,去重前数据条数：").append(beforeSize).append(",去重后数据条数：").append(afterSize).append(SPLITCHAR);
        sf.append("去重依据：同一组件清单、组件物料编码、变更单产品分录、BOM分录ID，工位、工作中心等维度数据.").append(SPLITCHAR);
    }

    public static void genLogs0(StringBuilder sf) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Start banner written once at the beginning of an analysis run.
        sf.append("-------------------------开始分析日志-------------------------").append(SPLITCHAR);
    }

    public static void genLogs100(StringBuilder sf) {
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sf.append(sdf.format(new Date(startTime))).append(" ");
        // Finish banner that closes the text begun by genLogs0.
        sf.append("-------------------------日志全部分析完成-------------------------").append(SPLITCHAR);
    }

}
