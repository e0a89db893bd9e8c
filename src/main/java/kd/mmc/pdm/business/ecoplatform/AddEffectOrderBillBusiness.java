/*
 * Turns grid rows describing engineering-change impacts into pdm_ecoeffectorderbill records, then
 * converts those records into downstream component-list bills. addData groups the rows into heads
 * and gives each head one entry per BOM entry and material. Each entry gets a before row copied
 * from the queried pom_mftstock or om_mftstock entry, plus one after row per grid row. addData
 * then saves the heads and returns their ids. genNextBillData sorts the saved records into four
 * target entities, pushes each group through a conversion rule, saves the targets and writes each
 * outcome back onto the after rows. deleteNextBillData takes the same ids and removes records
 * whose after rows all still hold 'A' in fupdateresult.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.EffectOrderConst;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 大量的查询和保存操作在此类
 */
public class AddEffectOrderBillBusiness {

    /**
     * Shared logger; timings, batch sizes and save results of every stage are written here at info
     * level.
     */
    private static final Log log = LogFactory.getLog(AddEffectOrderBillBusiness.class);

    /**
     * Threshold for one conversion push: createNextBillByBotp pushes as soon as its pending row
     * list grows past this value, so each full batch holds 15001 rows and the remainder goes in a
     * final push.
     */
    private static final int MAXBOTPSIZE = 15000;

    /**
     * Route used by the raw SQL in deleteNextBillData, which reads t_pdm_effectorderbill and its
     * entry tables directly instead of through the ORM.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Builds and saves effect-order heads from grid rows in two passes: the first gathers ids for
     * bulk lookups, the second builds objects. Returns the primary keys reported as saved, or null
     * when the input list is empty (per PlatformUtils.isNullList) or no head was built. Any save
     * error message aborts the whole batch with a KDBizException, so callers never receive a
     * partial id list.
     */
    public List<Object> addData(List<Map<String, Object>> gridDataList) {
        if (PlatformUtils.isNullList(gridDataList)) {
            return null;
        }

        int size = gridDataList.size();
        Map<String, DynamicObject> headMap = new HashMap<>(16);
        List<DynamicObject> saveList = new ArrayList<>(16);
        log.info("--------start AddEffectOrderBillBusiness.addData,size=" + size);
        // Three id sets let the material and stock data be fetched with one query each instead of
        // one query per row.
        Set<Long> productMaterialMftIdSet = new HashSet<>(16);
        Set<Long> pomStockEntryIdSet = new HashSet<>(16);
        Set<Long> omStockEntryIdSet = new HashSet<>(16);
        Map<String, Object> dataMap;
        Long stockEntryId;
        String orderType;
        // First pass: the stock entry id of each row goes into the production set when ordertype
        // is "A", and into the outsourcing set for any other order type. Rows whose id
        // PlatformUtils.isNullLong rejects add nothing, while every row adds its
        // productmaterialmft id.
        for (int i = 0; i < size; i++) { 
            dataMap = gridDataList.get(i);
            orderType = getStringValue(dataMap, "ordertype");
            stockEntryId = getMftStockEntryId(dataMap);
            if (!PlatformUtils.isNullLong(stockEntryId)) {
                if ("A".equals(orderType)) {
                    pomStockEntryIdSet.add(stockEntryId);
                } else {
                    omStockEntryIdSet.add(stockEntryId);
                }
            }
            productMaterialMftIdSet.add(getLongValue(dataMap, "productmaterialmft"));
        }
        // Keyed by material manufacturing-info id. It stays empty when no ids were collected, so
        // addEntryData can still look up values without a null check on the map itself.
        Map<Object, DynamicObject> mftMap = new HashMap<>(productMaterialMftIdSet.size());
        if (!productMaterialMftIdSet.isEmpty()) {
            mftMap = getMasterIdByMftId(productMaterialMftIdSet); 
        }
        List<Map<String, Object>> pomStockDataList = null;
        List<Map<String, Object>> omStockDataList = null;
        // The stock tables are queried only for non-empty id sets. Otherwise the list stays null,
        // which is safe because addBeforeEntryData returns early for every row that put no id into
        // a set.
        if (!pomStockEntryIdSet.isEmpty()) {
            QFilter qFilter = new QFilter("stockentry.id", "in", pomStockEntryIdSet);
            DataSet ds = getPomMftStockDataSet(qFilter);
            pomStockDataList = MMCUtils.parseToList(ds);
        }

        if (!omStockEntryIdSet.isEmpty()) {
            QFilter qFilter = new QFilter("stockentry.id", "in", omStockEntryIdSet);
            DataSet ds = getOmMftStockDataSet(qFilter);
            omStockDataList = MMCUtils.parseToList(ds);
        }

        long startTime = System.currentTimeMillis();
        
        // Caches the code rule per org, including a null result. The containsKey check stops a
        // second lookup for an org that has no rule. For example, two heads for org 100 with no
        // rule cause one getCodeRule call, and both heads fall back to AUTO-<id>.
        Map<Long, CodeRuleInfo> CodeRuleInfoMap = new HashMap<>(16);
        ORM orm = ORM.create();
        DynamicObject head, entry;
        CodeRuleInfo codeRuleInfo;
        Long orgId;
        // Second pass: rows whose group key matches share one head. Each row reuses or adds an
        // entry, possibly adds a before row, and always adds a new after row.
        for (int i = 0; i < size; i++) {
            dataMap = gridDataList.get(i);
            // Two rows with the same org, order type, transaction type and reference number map to
            // the same key and therefore to one saved head.
            String groupHeadKeyStrinng = getHeadGroupKeyString(dataMap);
            head = headMap.get(groupHeadKeyStrinng);
            if (head == null) {
                head = addHeadData(dataMap);
                // The id is assigned before numbering because the fallback bill number "AUTO-" +
                // id is built from it.
                head.set("id", genLongId(orm, "pdm_ecoeffectorderbill"));
                // 生成单据编号
                if (StringUtils.isEmpty(head.getString("billno"))) {
                    orgId = getLongValue(dataMap, "org");
                    codeRuleInfo = CodeRuleInfoMap.get(orgId);
                    if (codeRuleInfo == null && !CodeRuleInfoMap.containsKey(orgId)) {
                        codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pdm_ecoeffectorderbill", head,
                            String.valueOf(orgId));
                        CodeRuleInfoMap.put(orgId, codeRuleInfo);
                    }
                    // A null rule means no numbering rule applies to this org, so a unique number
                    // is derived from the generated id instead.
                    if (codeRuleInfo == null) {
                        head.set("billno", "AUTO-" + head.getLong("id"));
                    } else {
                        head.set("billno", this.getNumbers(codeRuleInfo, head));
                    }
                }
                saveList.add(head);
                headMap.put(groupHeadKeyStrinng, head);
            }
            // Order matters: the entry must exist before the before and after rows are added under
            // it.
            entry = this.addEntryData(dataMap, head, mftMap);
            this.addBeforeEntryData(dataMap, head, entry, pomStockDataList, omStockDataList);
            this.addAfterEntryData(dataMap, head, entry);
        }


        long costTime = System.currentTimeMillis() - startTime;
        log.info("------AddEffectOrderBillBusiness genDynamicObject,cost:" + costTime + "ms,saveList.size=" + saveList.size());

        List<Object> successDataList = null;
        if (!saveList.isEmpty()) {
            OperateOption option = this.getOperateOption();
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pdm_ecoeffectorderbill",
                saveList.toArray(new DynamicObject[saveList.size()]), option);
            // Only a non-empty message from PlatformUtils.getErrorMsg aborts the batch. Info
            // objects that yield no text are ignored and the success ids are returned.
            if (saveResult.getAllErrorOrValidateInfo() != null) {
                String errorString = PlatformUtils.getErrorMsg(saveResult);
                if (!StringUtils.isEmpty(errorString)) {
                    String errorStr = String.format(ResManager.loadKDString("保存影响订单结果记录时发生错误:%1$s ",
                        "AddEffectOrderBillBusiness_01", "mmc-pdm-business"), errorString);
                    throw new KDBizException(errorStr);
                }
            }
            // The returned ids are the input genNextBillData and deleteNextBillData expect.
            successDataList = saveResult.getSuccessPkIds();
        }

        return successDataList;

    }

    /**
     * Generates a new long id for the named entity through the given ORM instance. addData and
     * push both use it to fill ids before saving.
     */
    public Long genLongId(ORM orm, String entityname) {
        return orm.genLongId(entityname);
    }

    /**
     * @功能描述 删除所有影响后分录均未更新下游单据的影响订单记录
     * @param successDataList
     */
    @SuppressWarnings("rawtypes")
    public void deleteNextBillData(List<Object> successDataList) {
        // Selects the heads among successDataList that have no joined entry/after row with
        // fupdateresult other than 'A'. That covers heads whose after rows all still hold 'A' and
        // heads with no after rows at all.
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select ");
        sb.append(" h.fid ");
        sb.append(" from t_pdm_effectorderbill h ");
        sb.append(" where ");
        sb.appendIn("h.fid", successDataList);
        sb.append(" and not exists(select d.fentryid from t_pdm_effectorderentry d  ");
        sb.append(" inner join t_pdm_effectorderafter d1 on d.fentryid = d1.fentryid  ");
        sb.append(" where d.fid = h.fid  ");
        sb.append(" and  d1.fupdateresult <> 'A' ) ");

        // The ids are gathered in memory and the DataSet is closed before the delete runs, so the
        // read and the delete do not overlap.
        List<Object> deleteIdList = new ArrayList<>(successDataList.size());
        try (DataSet ds = DB.queryDataSet(AddEffectOrderBillBusiness.class.getName() + "deleteNextBillData",
            scmDBRoute, sb)) {
            for (Row row : ds) {
                deleteIdList.add(row.getLong("fid"));
            }
        }
        // Deletion goes through DeleteServiceHelper on the entity, not through SQL, so the
        // platform delete handling for pdm_ecoeffectorderbill applies.
        if (!deleteIdList.isEmpty()) {
            QFilter qfilter = new QFilter("id", "in", deleteIdList);
            DeleteServiceHelper.delete("pdm_ecoeffectorderbill", new QFilter[] {qfilter});
        }
    }

    /**
     * @功能描述 生成下游单据
     * @param successDataList
     */
    public Map<String, Object> genNextBillData(List<Object> successDataList) {
        // The result map always carries all five keys. A stock-id key stays null when its group
        // was empty, and errormsg stays empty when no push reported errors.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("errormsg", "");
        resultMap.put("xstockids_pom", null);
        resultMap.put("xstockids_om", null);
        resultMap.put("stockids_pom", null);
        resultMap.put("stockids_om", null);
        if (PlatformUtils.isNullList(successDataList)) {
            return resultMap;
        }
        // The records are reloaded from the database so that the entries and after rows exist as
        // persisted objects before they are pushed and updated.
        DynamicObject[] orderDatas =
            BusinessDataServiceHelper.load(successDataList.toArray(),
                EntityMetadataCache.getDataEntityType("pdm_ecoeffectorderbill"));
        if (orderDatas == null || orderDatas.length < 1) {
            return resultMap;
        }
        log.info("------AddEffectOrderBillBusiness genNextBillData,successDataList.size=" + successDataList.size());
        // Each record falls into at most one of the four lists, chosen by its order bill type and
        // by whether its transaction type is flagged as a stock change. A record matching neither
        // bill type constant is pushed nowhere.
        List<DynamicObject> xPomMftStockList = dealGroupType(orderDatas, "pom_xmftstock");
        List<DynamicObject> xOmMftStockList = dealGroupType(orderDatas, "om_xmftstock");
        List<DynamicObject> pomMftStockList = dealGroupType(orderDatas, "pom_mftstock");
        List<DynamicObject> omMftStockList = dealGroupType(orderDatas, "om_mftstock");

        StringBuilder sb = new StringBuilder();
        String msg;
        Map<String, Object> subResultMap;
        List<Object> successfulPkIds;
        String ENTITY_POMXMFTSTOCK = "pom_xmftstock";// 生产组件清单变更单
        String ENTITY_OMXMFTSTOCK = "om_xmftstock";// 委外组件清单变更单
        String ENTITY_POMMFTSTOCK = "pom_mftstock";// 生产组件清单
        String ENTITY_OMMFTSTOCK = "om_mftstock";// 委外组件清单
        
        // The groups run in a fixed order: production change bills, outsourcing change bills,
        // production lists, outsourcing lists. A KDBizException from a failed push stops the later
        // groups.
        if (xPomMftStockList != null && !xPomMftStockList.isEmpty()) {
            log.info("------AddEffectOrderBillBusiness genNextBillData,xPomMftStockList.size=" + xPomMftStockList.size());
            subResultMap = this.createNextBillByBotp(xPomMftStockList, ENTITY_POMXMFTSTOCK);
            msg = subResultMap.get("errormsg") == null ? "" : subResultMap.get("errormsg").toString();
            successfulPkIds = PlatformUtils.getPkIdsFromMap(subResultMap, "successpkids");
            addString(msg, sb);
            // Each new message is put in front of the earlier ones. For example, "e1" then "e2"
            // leave errormsg as "e2 e1 ".
            genUnionMsg(msg, resultMap);
            resultMap.put("xstockids_pom", successfulPkIds);
        }

        if (xOmMftStockList != null && !xOmMftStockList.isEmpty()) {
            log.info("------AddEffectOrderBillBusiness genNextBillData,xOmMftStockList.size=" + xOmMftStockList.size());
            subResultMap = this.createNextBillByBotp(xOmMftStockList, ENTITY_OMXMFTSTOCK);
            msg = subResultMap.get("errormsg") == null ? "" : subResultMap.get("errormsg").toString();
            successfulPkIds = PlatformUtils.getPkIdsFromMap(subResultMap, "successpkids");
            addString(msg, sb);
            genUnionMsg(msg, resultMap);
            resultMap.put("xstockids_om", successfulPkIds);
        }
        if (pomMftStockList != null && !pomMftStockList.isEmpty()) {
            log.info("------AddEffectOrderBillBusiness genNextBillData,pomMftStockList.size=" + pomMftStockList.size());
            subResultMap = this.createNextBillByBotp(pomMftStockList, ENTITY_POMMFTSTOCK);
            msg = subResultMap.get("errormsg") == null ? "" : subResultMap.get("errormsg").toString();
            successfulPkIds = PlatformUtils.getPkIdsFromMap(subResultMap, "successpkids");
            addString(msg, sb);
            genUnionMsg(msg, resultMap);
            resultMap.put("stockids_pom", successfulPkIds);
        }
        if (omMftStockList != null && !omMftStockList.isEmpty()) {
            log.info(
                "------AddEffectOrderBillBusiness genNextBillData,ENTITY_OMMFTSTOCK.size=" + omMftStockList.size());
            subResultMap = this.createNextBillByBotp(omMftStockList, ENTITY_OMMFTSTOCK);
            msg = subResultMap.get("errormsg") == null ? "" : subResultMap.get("errormsg").toString();
            successfulPkIds = PlatformUtils.getPkIdsFromMap(subResultMap, "successpkids");
            addString(msg, sb);
            genUnionMsg(msg, resultMap);
            resultMap.put("stockids_om", successfulPkIds);
        }
        return resultMap;

    }

    /**
     * Prepends msg and a space to the errormsg already in resultMap. Empty messages leave the map
     * untouched.
     */
    private void genUnionMsg(String msg, Map<String, Object> resultMap) {
        if (StringUtils.isNotEmpty(msg)) {
            msg = msg + " "
                + (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
            resultMap.put("errormsg", msg);
        }
    }

    /**
     * Appends a non-empty msg to sb: the first message is added alone and each later one is added
     * followed by CRLF.
     */
    private void addString(String msg, StringBuilder sb) {
        if (!StringUtils.isEmpty(msg)) {
            if (sb.length() < 1) {
                sb.append(msg);
            } else {
                sb.append(msg).append("\r\n");
            }
        }
    }

    /**
     * @功能描述 通过botp转换生成下游单据
     * @param sourceBillList
     * @param nextBillEntityName
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> createNextBillByBotp(List<DynamicObject> sourceBillList, String nextBillEntityName) {
        // Pushes the given effect-order records to one target entity in batches and collects the
        // result. The map holds the joined per-batch error text under errormsg and every saved
        // target id under successpkids. An empty input returns both values as null.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("errormsg", null);
        resultMap.put("successpkids", null);
        if (sourceBillList == null || sourceBillList.isEmpty()) {
            return resultMap;
        }
        // 查询转化规则
        String botpId = this.getDefaultBotpId(nextBillEntityName);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        List<Object> allSuccessfulIdList = new ArrayList<>(16);
        // Rows are pushed as soon as the pending list exceeds MAXBOTPSIZE, and the list is cleared
        // so the next batch starts empty.
        for (int i = 0; i < sourceBillList.size(); i++) {
            DynamicObject head = sourceBillList.get(i);
            ListSelectedRow srcBil =
                new ListSelectedRow(head.getPkValue());
            needPushRows.add(srcBil);
            if (needPushRows.size() > MAXBOTPSIZE) {
                String msg = this.push(needPushRows, botpId, nextBillEntityName, sourceBillList, allSuccessfulIdList);
                needPushRows.clear();
                this.addString(msg, sb);
            }

        }
        // Pushes the remaining rows, which number fewer than a full batch.
        if (!needPushRows.isEmpty()) {
            String msg = this.push(needPushRows, botpId, nextBillEntityName, sourceBillList, allSuccessfulIdList);
            this.addString(msg, sb);
        }
        resultMap.put("errormsg", sb.toString());
        resultMap.put("successpkids", allSuccessfulIdList);
        return resultMap;

    }

    /**
     * True for the two change-bill targets. Those targets skip the id de-duplication and are saved
     * through a save operation with options.
     */
    private boolean isXBill(String nextBillEntityName) {
        return "om_xmftstock".equals(nextBillEntityName) || "pom_xmftstock".equals(nextBillEntityName);

    }

    /**
     * Runs one conversion and persists its targets, then writes outcomes onto the source after
     * rows. Returns an error summary, "" on success, or null when conversion produced no targets.
     * A failed conversion throws a KDBizException carrying the combined report text. The full
     * source list is passed on each call, so the write-back can match results against every record
     * in the group.
     */
    @SuppressWarnings("unchecked")
    private String push(List<ListSelectedRow> needPushRows, String botpId, String nextBillEntityName,
        List<DynamicObject> sourceBillList, List<Object> allSuccessfulIdList) {
        // Push arguments are rebuilt per batch from the fixed source entity, the target and the
        // rule id.
        PushArgs pushArgs = genPushArgs("pdm_ecoeffectorderbill", nextBillEntityName, botpId);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(nextBillEntityName);
        DynamicObject tragetBill;
        if (!pushResult.isSuccess()) {
            String errors = this.getErrByRes(pushResult);
            log.info("----------AddEffectOrderBillBusiness.push,pushResult is failed :" + errors);
            throw new KDBizException(new ErrorCode("createNextBill", errors));
        }
        // The target bills are loaded in memory from the conversion result; nothing is saved yet.
        List<DynamicObject> targetBillObjs =
            pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (targetBillObjs.isEmpty()) {
            log.info("----------AddEffectOrderBillBusiness.push,pushResult is failed : targetBillObjs.isEmpty()");
            return null;
        }
        // 获取数据，去除重复的数据
        Set<Long> stockIdSet = new HashSet<>(16);
        List<DynamicObject> stockList = new ArrayList<>(16);
        // Change-bill targets are all kept, and each one missing an id gets a freshly generated id
        // before saving.
        if (isXBill(nextBillEntityName)) {
            //不需要判重
            ORM orm = ORM.create();
            Long billId;
            for (int i = 0; i < targetBillObjs.size(); i++) {
                tragetBill = targetBillObjs.get(i);
                billId = tragetBill.getLong("id");
                if (billId == null || billId.equals(0L)) {
                    billId = this.genLongId(orm, nextBillEntityName);
                    tragetBill.set("id", billId);
                }

                log.info("----------AddEffectOrderBillBusiness.createNextBill,tragetBill :" + tragetBill.get("billno")
                    + "-" + tragetBill.get("id"));

            }

        } else {
            // For component-list targets, only the first object per id is kept, so several targets
            // sharing one id are saved once.
            for (int i = 0; i < targetBillObjs.size(); i++) {
                tragetBill = targetBillObjs.get(i);
                Long billId = tragetBill.getLong("id");
                if (stockIdSet.add(billId)) {
                    stockList.add(tragetBill);
                }
            }
        }

        boolean isXStock = this.isXBill(nextBillEntityName);
        int errorCount;
        OperationResult saveOperate;
        List<Object> successPkIds;
        String errorStr;
        // Change bills are saved through saveOperate with the option flags set here, and the
        // per-bill result drives the write-back.
        if (isXStock) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            // 设置批量处理的条数
            option.setVariableValue("batchop_batchsize", "50");
            saveOperate = SaveServiceHelper.saveOperate(nextBillEntityName,
                targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), option);
            log.info("----------AddEffectOrderBillBusiness.createNextBill,saveOperate :" + saveOperate.toString());
            // The outcome is written back through source-bill and after-row keys, because a change
            // bill has new ids that do not appear on the after rows.
            errorCount = writeXBillInfo(saveOperate, sourceBillList, nextBillEntityName, targetBillObjs);

            successPkIds = saveOperate.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                allSuccessfulIdList.addAll(successPkIds);
            }

            if (errorCount > 0) {
                errorStr = String.format(
                    ResManager.loadKDString(
                        "更新下游组件清单变更单时出现%1$s条错误，请在[工程变更影响订单记录]列表进行查看分析. ",
                        "AddEffectOrderBillBusiness_03", "mmc-pdm-business"),
                    errorCount);
                return errorStr;
            }

        } else {
            // Component-list targets are saved directly. Every de-duplicated id is then treated as
            // saved by building an OperationResult from stockIdSet.
            SaveServiceHelper.save(stockList.toArray(new DynamicObject[stockList.size()]));
            saveOperate = new OperationResult();
            saveOperate.setSuccessPkIds(new ArrayList<>(stockIdSet));
            // The outcome is matched through afterstockid, which addAfterEntryData copied from the
            // grid row's stock id.
            errorCount = writeBillInfo(saveOperate, sourceBillList, nextBillEntityName, stockList);
            if (saveOperate.getSuccessPkIds() != null && !saveOperate.getSuccessPkIds().isEmpty()) {
                allSuccessfulIdList.addAll(saveOperate.getSuccessPkIds());
            }

            if (errorCount > 0) {
                errorStr = String.format(
                    ResManager.loadKDString(
                        "更新下游组件清单时出现%1$s条错误，请在[工程变更影响订单记录]列表进行查看分析. ",
                        "AddEffectOrderBillBusiness_05", "mmc-pdm-business"),
                    errorCount);
                return errorStr;
            }

        }

        return "";

    }

    /**
     * Marks after rows whose afterstockid is among the saved ids with "B" plus the next-bill
     * number, id and entity. Rows found in the error map get "C" with the reason. Rows in neither
     * set are left unchanged. Then all source records are saved with SaveServiceHelper.update and
     * the number of "C" rows is returned.
     */
    private int writeBillInfo(OperationResult saveOperate, List<DynamicObject> sourceBillList,
        String nextBillEntityName, List<DynamicObject> targetBillObjs) {
        // A hash set keeps the membership test per after row constant-time.
        Set<Object> saveSuccessIds = new HashSet<>(saveOperate.getSuccessPkIds());
        Map<Long, Map<String, Object>> errorDataMap = getStockErrorStrMap(saveOperate, targetBillObjs);
        int errorCount = 0;
        Date currentDate = new Date();
        DynamicObject head;
        DynamicObjectCollection entryColl;
        DynamicObjectCollection afterColl;
        DynamicObject entry;
        DynamicObject afterentry;
        Long stockId;
        for (int i = 0; i < sourceBillList.size(); i++) {
            head = sourceBillList.get(i);
            entryColl = head.getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entryColl.size(); j++) {
                entry = entryColl.get(j);
                afterColl = entry.getDynamicObjectCollection("subentryentityafter");
                for (int k = 0; k < afterColl.size(); k++) {
                    afterentry = afterColl.get(k);
                    stockId = afterentry.getLong("afterstockid");
                    // The after row's own stock number and id are copied as next-bill number and
                    // id, since the target bill here shares its id with afterstockid.
                    if (saveSuccessIds.contains(stockId)) {
                        afterentry.set("updateresult", "B");
                        afterentry.set("updatetime", currentDate);
                        afterentry.set("errorreason", "");
                        afterentry.set("nextbillno", afterentry.get("afterstockno"));
                        afterentry.set("nextbillid", afterentry.get("afterstockid"));
                        afterentry.set("nextbillentityname", nextBillEntityName);
                    } else if (errorDataMap.containsKey(stockId)) {
                        Map<String, Object> errDataMap = errorDataMap.get(stockId);
                        afterentry.set("updateresult", "C");
                        afterentry.set("updatetime", currentDate);
                        afterentry.set("errorreason", errDataMap.get("errorString"));
                        afterentry.set("nextbillno", "");
                        afterentry.set("nextbillid", 0L);
                        afterentry.set("nextbillentityname", nextBillEntityName);
                        errorCount = errorCount + 1;
                    }
                }
            }
        }
        // Persists the changed result fields. Source records without any match are saved
        // unchanged.
        SaveServiceHelper.update(sourceBillList.toArray(new DynamicObject[sourceBillList.size()]));
        return errorCount;
    }

    /**
     * Saves one stock object and returns "" on success. On any exception it logs the error and
     * returns the text from getExceptionString.
     */
    private String saveStockData(String nextBillEntityName, DynamicObject stock) {
        String saveResult = "";
        try {
            SaveServiceHelper.save(new DynamicObject[] {stock});
        } catch (Exception e) {
            log.error(e);
            saveResult = this.getExceptionString(e);
        }
        return saveResult;

    }

    /**
     * Falls back to PlatformUtils.getExceptionString when the message is null, empty or the
     * literal "null". The text is cut to 240 characters and wrapped in the localized "failed"
     * template.
     */
    private String getExceptionString(Exception ex) {
        String msg = ex.getMessage();
        if (msg == null || "".equals(msg) || "null".equals(msg)) {
            msg = PlatformUtils.getExceptionString(ex);
        }
        if (msg != null && msg.length() > 240) {
            msg = msg.substring(0, 240);
        }
        return String.format(
            ResManager.loadKDString("失败:%1$s", "AddEffectOrderBillBusiness_04", "mmc-pdm-business"), msg);
    }

    /**
     * Writes change-bill outcomes onto the after rows: "B" with the target bill number, id and
     * entity when a saved target row points back at the after row, otherwise "C" with the reason
     * when a failed target does. Rows matching neither are left unchanged. Saves all source
     * records and returns the number of "C" rows.
     */
    @SuppressWarnings("unchecked")
    private int writeXBillInfo(OperationResult saveOperate, List<DynamicObject> sourceBillList,
        String nextBillEntityName, List<DynamicObject> targetBillObjs) {
        Set<Object> saveSuccessIds = new HashSet<>(saveOperate.getSuccessPkIds());

        Map<String, Map<String, Object>> successDataMap = new HashMap<>(16);
        // Saved targets are queried again only when some exist, because their rows carry the
        // source-bill and source-entry pairs needed for matching.
        if (!saveSuccessIds.isEmpty()) {
            successDataMap = this.queryXStockData(saveSuccessIds, nextBillEntityName);
        }

        Map<String, Map<String, Object>> errorDataMap = getXStockErrorStrMap(saveOperate, targetBillObjs);

        Date currentDate = new Date();
        log.info("----------AddEffectOrderBillBusiness.writeNextBillInfo,successDataMap :" + successDataMap.toString());
        log.info("----------AddEffectOrderBillBusiness.writeNextBillInfo,errorDataMap :" + errorDataMap.toString());
        int errorCount = 0;
        DynamicObject head;
        DynamicObjectCollection entryColl;
        DynamicObjectCollection afterColl;
        DynamicObject entry;
        DynamicObject afterentry;
        for (int i = 0; i < sourceBillList.size(); i++) {
            head = sourceBillList.get(i);
            entryColl = head.getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entryColl.size(); j++) {
                entry = entryColl.get(j);
                afterColl = entry.getDynamicObjectCollection("subentryentityafter");
                for (int k = 0; k < afterColl.size(); k++) {
                    afterentry = afterColl.get(k);
                    Long afterEntryId = afterentry.getLong("id");
                    // The key pairs the source record id with the after row id. It is built the
                    // same way as the srcbillid/srcbillentryid keys on the target stockentry rows.
                    String keyString = PlatformUtils.getUnionString(head.getPkValue(), afterEntryId);
                    Map<String, Object> nextDataMap = successDataMap.get(keyString);
                    Map<String, Object> errDataMap = errorDataMap.get(keyString);
                    // Success is checked first, so an after row found in both maps is marked "B".
                    if (nextDataMap != null) {
                        afterentry.set("updateresult", "B");
                        afterentry.set("updatetime", currentDate);
                        afterentry.set("errorreason", "");
                        afterentry.set("nextbillno", nextDataMap.get("nextBillNo"));
                        afterentry.set("nextbillid", nextDataMap.get("nextBillId"));
                        afterentry.set("nextbillentityname", nextDataMap.get("nextBillEntityName"));
                    } else if (errDataMap != null) {
                        afterentry.set("updateresult", "C");
                        afterentry.set("updatetime", currentDate);
                        afterentry.set("errorreason", errDataMap.get("errorString"));
                        afterentry.set("nextbillno", "");
                        afterentry.set("nextbillid", 0L);
                        afterentry.set("nextbillentityname", nextBillEntityName);
                        errorCount = errorCount + 1;
                    }
                }
            }

        }
        SaveServiceHelper.update(sourceBillList.toArray(new DynamicObject[sourceBillList.size()]));
        return errorCount;
    }

    /**
     * Maps each srcbillid/srcbillentryid pair of every stockentry row of a failed target bill to
     * that bill's error text. Later entries for the same pair overwrite earlier ones.
     */
    private Map<String, Map<String, Object>> getXStockErrorStrMap(OperationResult saveOperate,
        List<DynamicObject> targetBillObjs) {
        String allErrorString = PlatformUtils.getErrorMsg(saveOperate);
        Map<String, Map<String, Object>> errorDataMap = new HashMap<>(16);
        DynamicObject targetBillObj;
        DynamicObjectCollection coll;
        DynamicObject entry;
        Long srcBillId;
        Long srcbillentryid;
        for (IOperateInfo errInfo : saveOperate.getAllErrorOrValidateInfo()) {
            String errorString = errInfo.getMessage();
            if (StringUtils.isEmpty(errorString)) {
                errorString = allErrorString;
            }
            // Messages are cut to 254 characters. An empty message is first replaced by the
            // combined text of the whole operation.
            if (errorString.length() > 254) {
                errorString = errorString.substring(0, 254);
            }
            for (int i = 0; i < targetBillObjs.size(); i++) {
                targetBillObj = targetBillObjs.get(i);
                // Every target bill is checked against each error's primary key, so the cost grows
                // as errors times targets.
                if (targetBillObj.getPkValue().equals(errInfo.getPkValue())) {
                    coll = targetBillObj.getDynamicObjectCollection("stockentry");
                    for (int j = 0; j < coll.size(); j++) {
                        entry = coll.get(j);
                        srcBillId = entry.getLong("srcbillid");
                        srcbillentryid = entry.getLong("srcbillentryid");
                        Map<String, Object> dataMap = new HashMap<>(16);
                        dataMap.put("errorString", errorString);
                        errorDataMap.put(PlatformUtils.getUnionString(srcBillId, srcbillentryid), dataMap);
                    }
                }
            }
        }
        return errorDataMap;
    }

    /**
     * Builds the error map keyed by failed target bill id, the key that writeBillInfo compares
     * with afterstockid. Messages are bounded the same way as in getXStockErrorStrMap.
     */
    private Map<Long, Map<String, Object>> getStockErrorStrMap(OperationResult saveOperate,
        List<DynamicObject> targetBillObjs) {
        String allErrorString = PlatformUtils.getErrorMsg(saveOperate);
        Map<Long, Map<String, Object>> errorDataMap = new HashMap<>(16);
        DynamicObject targetBillObj;
        for (IOperateInfo errInfo : saveOperate.getAllErrorOrValidateInfo()) {
            String errorString = errInfo.getMessage();
            if (StringUtils.isEmpty(errorString)) {
                errorString = allErrorString;
            }
            if (errorString.length() > 254) {
                errorString = errorString.substring(0, 254);
            }
            for (int i = 0; i < targetBillObjs.size(); i++) {
                targetBillObj = targetBillObjs.get(i);
                if (targetBillObj.getPkValue().equals(errInfo.getPkValue())) {
                    Map<String, Object> dataMap = new HashMap<>(16);
                    dataMap.put("errorString", errorString);
                    // The cast assumes the primary key is a Long; it matches afterstockid, which
                    // is stored as a Long.
                    errorDataMap.put((Long)errInfo.getPkValue(), dataMap);
                }
            }
        }
        return errorDataMap;
    }

    /**
     * Reads one row per stockentry of the saved change bills. Each row is keyed by its
     * srcbillid/srcbillentryid pair and holds the bill number, bill id and target entity name.
     * When two rows share a pair, the later row wins.
     */
    private Map<String, Map<String, Object>> queryXStockData(Set<Object> saveSuccessIds, String nextBillEntityName) {
        String selectFields = "id,billno,stockentry.id entryid,stockentry.srcbillid srcbillid,stockentry.srcbillentryid srcbillentryid ";
        Map<String, Map<String, Object>> xstockDataMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            AddEffectOrderBillBusiness.class.getName() + "_queryXStockData", nextBillEntityName, selectFields,
                new QFilter[] {new QFilter("id", "in", saveSuccessIds)}, "")) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                String nextBillNo = arow.getString("billno");
                Long nextBillId = arow.getLong("id");
                Long srcbillid = arow.getLong("srcbillid");
                Long srcbillentryid = arow.getLong("srcbillentryid");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("nextBillNo", nextBillNo);
                dataMap.put("nextBillId", nextBillId);
                dataMap.put("nextBillEntityName", nextBillEntityName);
                xstockDataMap.put(PlatformUtils.getUnionString(srcbillid, srcbillentryid), dataMap);
            }
        }
        return xstockDataMap;
    }

    /**
     * Combines the conversion's overall message with the fail message of every source report that
     * did not fully succeed, without separators, for the exception thrown in push.
     */
    public String getErrByRes(final ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isFullSuccess()) {
                errMessage.append(billReport.getFailMessage());
            }
        }
        return errMessage.toString();
    }

    /**
     * Rule choice: the first enabled default rule wins at once. Otherwise, when exactly one
     * enabled rule exists, its id is used. With zero or several enabled non-default rules the
     * result is null.
     */
    private String getDefaultBotpId(String nextBillEntityName) {
        List<ConvertRuleElement> rules =
            ConvertRuleCache.loadRules("pdm_ecoeffectorderbill", nextBillEntityName);
        List<String> ruleIdList = new ArrayList<>(16);
        for (ConvertRuleElement rule : rules) {
            if (rule.isEnabled()) {
                if (rule.isDefRule()) {
                    return rule.getId();
                } else {
                    ruleIdList.add(rule.getId());
                }
            }
        }
        if (ruleIdList.size() == 1) {
            return ruleIdList.get(0);
        }
        return null;
    }

    /**
     * Builds push arguments from pdm_ecoeffectorderbill to the target entity with a conversion
     * report, so getErrByRes has per-bill messages to read.
     */
    private PushArgs genPushArgs(String sourceEntity, String targetEntity, String botpID) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(false);

        // A null, empty or "0" id leaves the rule unset.
        if (!StringUtils.isEmpty(botpID) && !"0".equals(botpID)) {
            pushArgs.setRuleId(botpID);
        }
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /**
     * Returns the records belonging to one target entity. Change targets need the stock-change
     * flag, list targets need it unset, and the order bill type must equal the production or
     * outsourcing constant. Any other entity name yields an empty list.
     */
    private List<DynamicObject> dealGroupType(DynamicObject[] orderDatas, String nextBillEntityName) {
        List<DynamicObject> groupList = new ArrayList<>(16);
        DynamicObject orderData;
        Long orderBillTypeId;
        boolean isXStock;
        for (int i = 0; i < orderDatas.length; i++) {
            orderData = orderDatas[i];
            // orderbilltype is assumed to be present; addHeadData always sets it on new heads.
            orderBillTypeId = orderData.getDynamicObject("orderbilltype").getLong("id");
            isXStock = this.isXStock(orderData);
            if (nextBillEntityName.equals("pom_xmftstock")) {
                if (isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_POMMFTSTOCK)) {
                    groupList.add(orderData);
                }

            } else if (nextBillEntityName.equals("om_xmftstock")) {
                if (isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_OMMFTSTOCK)) {
                    groupList.add(orderData);
                }

            } else if (nextBillEntityName.equals("pom_mftstock")) {
                if (!isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_POMMFTSTOCK)) {
                    groupList.add(orderData);
                }

            } else if (nextBillEntityName.equals("om_mftstock")) {
                if (!isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_OMMFTSTOCK)) {
                    groupList.add(orderData);
                }

            }
        }
        return groupList;

    }

    /**
     * @功能描述 判断订单下游是否为变更单
     * @param orderData
     * @return
     */
    private boolean isXStock(DynamicObject orderData) {
        // Id 0 is returned when there is no entry, after row or readable transaction type, and
        // such a record counts as a component-list record.
        Long transactionTypeId = this.getTransactionTypeId(orderData);
        if (transactionTypeId.equals(0L)) {
            return false;
        }
        String selectProperties = "isstockchange";
        // Only the isstockchange property is loaded, from the cache, for the transaction type.
        DynamicObject trans = BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId,
            "mpdm_transactproduct", selectProperties);
        return trans.getBoolean(selectProperties);
    }

    /**
     * @功能描述 获得事务类型
     * @param orderData
     * @return
     */
    private Long getTransactionTypeId(DynamicObject orderData) {
        // Only the transaction type on the first after row of the first entry is read. Since rows
        // are grouped into heads by transaction type, the other after rows of a head share it.
        DynamicObjectCollection entryColl = orderData.getDynamicObjectCollection("entryentity");
        if (entryColl == null || entryColl.isEmpty()) {
            return 0L;
        }
        DynamicObjectCollection afterColl =
            entryColl.get(0).getDynamicObjectCollection("subentryentityafter");
        if (afterColl == null || afterColl.isEmpty()) {
            return 0L;
        }
        DynamicObject afterEntry = afterColl.get(0);
        Object trans = afterEntry.get("aftertransactiontype");
        if (trans instanceof Long) {
            return (Long)trans;
        }
        if (trans instanceof DynamicObject) {
            return ((DynamicObject)trans).getLong("id");
        }
        return 0L;
    }

    /**
     * @功能描述 根据编码规则生成单据编号
     * @param codeRule
     * @param data
     * @return
     */
    private String getNumbers(CodeRuleInfo codeRule, DynamicObject data) {
        // Delegates to the code rule service to produce the next number for data under the given
        // rule.
        return CodeRuleServiceHelper.getNumber(codeRule, data);
    }

    /**
     * @功能描述 获取主单分组key字串
     * @param dataMap
     * @return
     */
    private String getHeadGroupKeyString(Map<String, Object> dataMap) {
        // Base key joins org, order type and transaction type. A non-empty reference number is
        // appended alone. Otherwise a non-empty group number is appended with the change entry id,
        // and with neither the base key is used. For example, rows with refNo empty and groupNo
        // "G1" are split further by ecopentyrid.
        String groupNo = this.getStringValue(dataMap, "entrygroupno");
        String refNo = this.getStringValue(dataMap, "entryrefno");
        Long ecoPEntryId = this.getLongValue(dataMap, "ecopentyrid");
        String orderType = this.getStringValue(dataMap, "ordertype");
        Long orgId = this.getLongValue(dataMap, "org");
        Long transactionTypeId = this.getLongValue(dataMap, "transactiontype");
        // 合并分组的字串 orgId orderType transactionTypeId
        String groupKeyString = PlatformUtils.getUnionString(orgId, orderType, transactionTypeId, "");

        if (StringUtils.isEmpty(refNo)) {
            if (StringUtils.isEmpty(groupNo)) {
                return groupKeyString;
            } else {
                return PlatformUtils.getUnionString(groupKeyString, ecoPEntryId, groupNo, "");
            }
        } else {
            return PlatformUtils.getUnionString(groupKeyString, refNo);
        }
    }

    /**
     * @功能描述 添加主档数据
     * @param dataMap
     * @return
     */
    private DynamicObject addHeadData(Map<String, Object> dataMap) {
        // Creates an unsaved head. The billno is blank so addData can number it, status is "A",
        // and ordertype "A" selects the production order bill type while any other value selects
        // outsourcing.
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("pdm_ecoeffectorderbill");
        head.set("org", this.getLongValue(dataMap, "org"));
        head.set("billno", "");
        head.set("billstatus", "A");
        head.set("billtype", EffectOrderConst.BILLTYPEID_ECOEFFECTORDERBILL);

        String orderType = this.getStringValue(dataMap, "ordertype");
        head.set("orderbilltype",
            "A".equals(orderType) ? EffectOrderConst.BILLTYPEID_POMMFTSTOCK
                : EffectOrderConst.BILLTYPEID_OMMFTSTOCK);
        head.set("creator", RequestContext.get().getCurrUserId());
        head.set("createtime", new Date());
        head.set("refno", this.getStringValue(dataMap, "entryrefno"));
        return head;
    }

    /**
     * @功能描述 添加主单分录数据
     * @param dataMap
     * @param head
     * @return
     */
    private DynamicObject addEntryData(Map<String, Object> dataMap, DynamicObject head,
        Map<Object, DynamicObject> mftMap) {
        // An existing entry of the head is reused when both ecobomentryid and materialmasterid
        // match. The entry fields are filled only when the entry is first created, so later rows
        // with the same pair only add sub-rows.
        Long ecoBomEntryId = this.getLongValue(dataMap, "ecobomentryid");
        Long materialId = this.getLongValue(dataMap, "materialmasterid");
        DynamicObjectCollection coll = head.getDynamicObjectCollection("entryentity");
        int size = coll.size();
        DynamicObject entry = null;
        Long ecoBomEntryIdRow;
        Long materialIdRow;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                DynamicObject entryRow = coll.get(i);
                ecoBomEntryIdRow = entryRow.getLong("ecobomentryid");
                materialIdRow = entryRow.getLong("materialmasterid");
                if (ecoBomEntryIdRow.equals(ecoBomEntryId) && materialIdRow.equals(materialId)) {
                    entry = entryRow;
                    break;
                }
            }
        }

        if (entry == null) {
            entry = coll.addNew();
            entry.set("ecoid", this.getLongValue(dataMap, "ecoid"));
            entry.set("ecobillno", getStringValue(dataMap, "ecochangebillno"));
            entry.set("ecopentyrid", this.getLongValue(dataMap, "ecopentyrid"));
            entry.set("ecobomentryid", this.getLongValue(dataMap, "ecobomentryid"));
            entry.set("afterecobomentryid", this.getLongValue(dataMap, "afterecobomentryid"));
            entry.set("entrymode", this.getStringValue(dataMap, "entrymode"));
            entry.set("acttime", dataMap.get("acttime"));
            entry.set("changeqtynumerator", this.getBigDecimalValue(dataMap, "changeqtynumerator"));
            entry.set("changeqtydenominator", this.getBigDecimalValue(dataMap, "changeqtydenominator"));
            entry.set("productmaterial", this.getLongValue(dataMap, "productmaterialmft"));
            entry.set("productmaterialid", 0L);
            // productmaterialid stays 0 unless the manufacturing-info record was found. In that
            // case its master material object is stored.
            if (mftMap != null) {
                DynamicObject materialMft = mftMap.get(this.getLongValue(dataMap, "productmaterialmft"));
                if (materialMft != null) {
                    entry.set("productmaterialid", materialMft.getDynamicObject("masterid"));
                }
            }
            entry.set("material", this.getLongValue(dataMap, "material"));
            entry.set("materialmasterid", this.getLongValue(dataMap, "materialmasterid"));
            entry.set("productunit", this.getLongValue(dataMap, "productunit"));
            entry.set("unit", this.getLongValue(dataMap, "unit"));
            entry.set("fixscrap", this.getBigDecimalValue(dataMap, "fixscrap"));
            entry.set("scraprate", this.getBigDecimalValue(dataMap, "scraprate"));
            entry.set("childbomid", this.getLongValue(dataMap, "childbomid"));
            entry.set("bomworkcenter", this.getLongValue(dataMap, "bomworkcenter"));
            entry.set("bomworkstation", this.getLongValue(dataMap, "bomworkstation"));
            entry.set("isjumplevel", this.getBooleanValue(dataMap, "isjumplevel"));
            entry.set("configuredcode", this.getLongValue(dataMap, "configuredcode"));
            entry.set("entryqtytype", this.getStringValue(dataMap, "entryqtytype"));
            entry.set("bomentryid", this.getLongValue(dataMap, "bomentryid"));
            entry.set("oldbomentryid", this.getLongValue(dataMap, "oldbomentryid"));
            entry.set("auxproperties", this.getLongValue(dataMap, "auxproperties"));
            // 版本
            entry.set("bomversion", this.getLongValue(dataMap, "bomchildversion"));
            // 分组号
            entry.set("entrygroupno", getStringValue(dataMap, "entrygroupno"));

            // 主替代
            entry.set("entryreplaceplan", this.getLongValue(dataMap, "afterreplaceplan"));
            entry.set("entryisreplaceplanmm", this.getBooleanValue(dataMap, "afterisreplaceplanmm"));
            entry.set("reppriority", this.getIntValue(dataMap, "afterreppriority"));
            // 特性
            entry.set("featuretype", this.getLongValue(dataMap, "featuretype"));

        }
        return entry;
    }

    /**
     * Adds a before row describing the stock entry as it was when queried, at most once per stock
     * entry id within an entry. Returns null when the row has no stock entry id. Throws when the
     * id is missing from the queried data, naming the id and the production or outsourcing list
     * type.
     */
    private DynamicObject addBeforeEntryData(Map<String, Object> dataMap, DynamicObject head, DynamicObject entry,
        List<Map<String, Object>> pomStockDataList, List<Map<String, Object>> omStockDataList) {
        Long stockEntryId = this.getMftStockEntryId(dataMap);
        if (PlatformUtils.isNullLong(stockEntryId)) {
            return null;
        }

        DynamicObjectCollection coll = entry.getDynamicObjectCollection("subentryentitybefore");
        int size = coll.size();
        DynamicObject beforeEntry = null;
        Long stockEntryIdRow;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                DynamicObject entryRow = coll.get(i);
                stockEntryIdRow = entryRow.getLong("beforestockentryid");
                // De-duplicates by stock entry id, so several grid rows for the same original
                // stock entry produce one before row.
                if (stockEntryIdRow.equals(stockEntryId)) {
                    beforeEntry = entryRow;
                    break;
                }
            }
        }

        if (beforeEntry == null) {
            String orderType = this.getStringValue(dataMap, "ordertype");
            Map<String, Object> stockEntryData =
                this.getStockEntryData(orderType, stockEntryId, pomStockDataList, omStockDataList);
            // The queried data lacked the entry, for example because the stock entry was removed
            // between the grid load and this save. The whole addData run then aborts.
            if (stockEntryData == null) {
                String billTypeName = ResManager.loadKDString("生产组件清单", "AddEffectOrderBillBusiness_06",
                    "mmc-pdm-business");
                if ("B".equals(orderType)) {
                    billTypeName = ResManager.loadKDString("委外组件清单", "AddEffectOrderBillBusiness_07",
                        "mmc-pdm-business");
                }
                throw new KDBizException(new ErrorCode("addBeforeEntryData",
                    String.format(
                        ResManager.loadKDString(
                            "无法找到分录ID为[%1$s]的组件清单，单据类型为[%2$s],无法产生影响工单记录表数据，请联系系统管理员进行分析处理.",
                            "GetEcoEffectOrderBusiness_16", "mmc-pdm-business"),
                        stockEntryId, billTypeName)));
            }
            beforeEntry = coll.addNew();
            // Values are read from the row of the queried stock data set, whose column names come
            // from GetEcoEffectOrderBusiness.getStockSelectProperties.
            beforeEntry.set("beforeorderbillno", this.getStringValue(stockEntryData, "orderno"));
            beforeEntry.set("beforestockno", this.getStringValue(stockEntryData, "billno"));
            beforeEntry.set("beforestockentryid", this.getLongValue(stockEntryData, "stockentry"));
            beforeEntry.set("beforestockid", this.getLongValue(stockEntryData, "id"));
            beforeEntry.set("beforematerialid", this.getLongValue(stockEntryData, "materielmasterid"));
            beforeEntry.set("beforematerial", this.getLongValue(stockEntryData, "materialid"));
            beforeEntry.set("beforeunit", this.getLongValue(stockEntryData, "materialunitid"));
            beforeEntry.set("beforeqtynumerator", this.getBigDecimalValue(stockEntryData, "qtynumerator"));
            beforeEntry.set("beforeqtydenominator", this.getBigDecimalValue(stockEntryData, "qtydenominator"));
            beforeEntry.set("beforedemandqty", this.getBigDecimalValue(stockEntryData, "demandqty"));
            beforeEntry.set("beforefixscrap", this.getBigDecimalValue(stockEntryData, "fixscrap"));
            beforeEntry.set("beforescraprate", this.getBigDecimalValue(stockEntryData, "scraprate"));
            beforeEntry.set("beforeorderqty", this.getBigDecimalValue(stockEntryData, "qty"));
            // 版本
            beforeEntry.set("beforebomentryid", this.getLongValue(stockEntryData, "bomentryid"));
            beforeEntry.set("beforebomversion", this.getLongValue(stockEntryData, "bomchildversion"));
            beforeEntry.set("beforeconfiguredcode", this.getLongValue(stockEntryData, "entryconfiguredcode"));
            beforeEntry.set("beforeworkcenter", this.getLongValue(stockEntryData, "oprworkcenter"));
            beforeEntry.set("beforeworkstation", this.getLongValue(stockEntryData, "workstation"));
            beforeEntry.set("beforeparentmaterial", this.getLongValue(stockEntryData, "parentmaterial"));
            beforeEntry.set("beforejumplevel", this.getBooleanValue(stockEntryData, "isjumplevel"));
            beforeEntry.set("beforestockseq", this.getIntValue(stockEntryData, "seq"));
            beforeEntry.set("beforedemanddate", stockEntryData.get("demanddate"));
            // 主替代
            beforeEntry.set("beforereplaceplan", this.getLongValue(stockEntryData, "replaceplan"));
            beforeEntry.set("beforeisreplaceplanmm", this.getBooleanValue(stockEntryData, "ismainreplace"));
            beforeEntry.set("beforereppriority", this.getIntValue(stockEntryData, "priority"));

        }
        return beforeEntry;
    }

    /**
     * Picks the production list for ordertype "A" and the outsourcing list otherwise, the same
     * split used when collecting the ids in addData.
     */
    private Map<String, Object> getStockEntryData(String orderType, Long stockEntryId,
        List<Map<String, Object>> pomStockDataList, List<Map<String, Object>> omStockDataList) {
        if ("A".equals(orderType)) {
            return this.getStockEntryDataById(stockEntryId, pomStockDataList);
        } else {
            return this.getStockEntryDataById(stockEntryId, omStockDataList);
        }
    }

    /**
     * Linear scan over the queried rows. Returns the first row whose stockentry column equals the
     * id, or null when there is none.
     */
    private Map<String, Object> getStockEntryDataById(Long stockEntryId, List<Map<String, Object>> stockDataList) {
        Map<String, Object> stockDataMap;
        Long stockEntryIdRow;
        for (int i = 0; i < stockDataList.size(); i++) {
            stockDataMap = stockDataList.get(i);
            stockEntryIdRow = this.getLongValue(stockDataMap, "stockentry");
            if (stockEntryIdRow.equals(stockEntryId)) {
                return stockDataMap;
            }
        }
        return null;
    }

    /**
     * Rows with changetype "C" report stock entry id 0. All other rows report their stockentryid
     * field.
     */
    private Long getMftStockEntryId(Map<String, Object> dataMap) {
        String changeType = PlatformUtils.getStringValue(dataMap, "changetype");
        if ("C".equals(changeType)) {
            return 0L;
        } else {
            return this.getLongValue(dataMap, "stockentryid");
        }

    }

    /**
     * Always appends a new after row: one after row per grid row, even when the entry and before
     * row are shared. Its values come from the grid row.
     */
    private DynamicObject addAfterEntryData(Map<String, Object> dataMap, DynamicObject head, DynamicObject entry) {
        DynamicObjectCollection coll =
            entry.getDynamicObjectCollection("subentryentityafter");
        DynamicObject afterEntry = coll.addNew();
        afterEntry.set("afterorderbillno", this.getStringValue(dataMap, "orderbillno"));
        afterEntry.set("afterorderid", this.getLongValue(dataMap, "orderid"));
        afterEntry.set("afterorderentryid", this.getLongValue(dataMap, "orderentryid"));
        afterEntry.set("afterstockid", this.getLongValue(dataMap, "stockid"));
        afterEntry.set("afterstockentryid", this.getLongValue(dataMap, "stockentryid"));
        afterEntry.set("aftermaterialid", this.getLongValue(dataMap, "materialmasterid"));
        afterEntry.set("aftermaterial", this.getLongValue(dataMap, "material"));
        afterEntry.set("afterunit", this.getLongValue(dataMap, "unit"));
        afterEntry.set("afterworkcenter", this.getLongValue(dataMap, "bomworkcenter"));
        afterEntry.set("afterworkstation", this.getLongValue(dataMap, "bomworkstation"));
        afterEntry.set("afterconfiguredcode", this.getLongValue(dataMap, "configuredcode"));
        afterEntry.set("afterauxproperties", this.getLongValue(dataMap, "auxproperties"));

        afterEntry.set("afterbomversion", this.getLongValue(dataMap, "bomchildversion"));
        afterEntry.set("afterbomentryid", this.getLongValue(dataMap, "bomentryid"));
        afterEntry.set("afterstockseq", this.getIntValue(dataMap, "stockseq"));
        afterEntry.set("afterstockno", this.getStringValue(dataMap, "stockno"));
        afterEntry.set("aftertransactiontype", this.getLongValue(dataMap, "transactiontype"));
        afterEntry.set("afterparentmaterial", this.getLongValue(dataMap, "parentmaterial"));
        afterEntry.set("changetype", this.getStringValue(dataMap, "changetype"));
        afterEntry.set("afterqtynumerator", this.getBigDecimalValue(dataMap, "qtynumerator"));
        afterEntry.set("afterqtydenominator", this.getBigDecimalValue(dataMap, "qtydenominator"));
        afterEntry.set("afterdemandqty", this.getBigDecimalValue(dataMap, "demandqty"));
        afterEntry.set("afterfixscrap", this.getBigDecimalValue(dataMap, "fixscrap"));
        afterEntry.set("afterscraprate", this.getBigDecimalValue(dataMap, "scraprate"));
        afterEntry.set("afterorderqty", this.getBigDecimalValue(dataMap, "orderqty"));

        // "A" is the initial update result. The write-back later changes it to "B" on success or
        // "C" on failure, and deleteNextBillData looks for heads where it stayed 'A'.
        afterEntry.set("updateresult", "A");
        afterEntry.set("updatetime", null);
        afterEntry.set("errorreason", "");
        // 有父组件清单分录时更新类型为B，否则为A
        afterEntry.set("updatetype", "A");
        if (!PlatformUtils.isNullLong(this.getLongValue(dataMap, "parentstockentryid"))) {
            afterEntry.set("updatetype", "B");
        }
        afterEntry.set("nextbillno", "");
        afterEntry.set("nextbillid", 0L);
        afterEntry.set("nextbillentityname", "");
        afterEntry.set("parentstockentryid", this.getLongValue(dataMap, "pstockentryid"));
        afterEntry.set("changeremark", this.getStringValue(dataMap, "remark"));
        afterEntry.set("samebatchid", this.getLongValue(dataMap, "samebatchid"));
        afterEntry.set("afterqtytype", this.getStringValue(dataMap, "entryqtytype"));

        afterEntry.set("afterisjumplevel", this.getBooleanValue(dataMap, "isjumplevel"));
        afterEntry.set("afterchildbom", this.getLongValue(dataMap, "childbomid"));

        // 主替代
        afterEntry.set("afterreplaceplan", this.getLongValue(dataMap, "afterreplaceplan"));
        afterEntry.set("afterisreplaceplanmm",
            this.getBooleanValue(dataMap, "afterisreplaceplanmm"));
        afterEntry.set("afterreppriority", this.getIntValue(dataMap, "afterreppriority"));

        return afterEntry;
    }

    /**
     * Options for saving the effect-order heads. They carry the same right, warning, interaction
     * and batch-size flags as the change-bill save, plus needlog set to true.
     */
    public OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        // 设置批量处理的条数
        option.setVariableValue("batchop_batchsize", "50");
        option.setVariableValue("needlog", String.valueOf(true));
        return option;
    }

    /**
     * Thin wrappers that delegate typed reads from a row map to PlatformUtils.
     */
    private Long getLongValue(Map<String, Object> data, String field) {
        return PlatformUtils.getLongValue(data, field);
    }

    private int getIntValue(Map<String, Object> data, String field) {
        return PlatformUtils.getIntValue(data, field);
    }

    private BigDecimal getBigDecimalValue(Map<String, Object> data, String field) {
        return PlatformUtils.getBigDecimalValue(data, field);
    }

    private String getStringValue(Map<String, Object> data, String field) {
        return PlatformUtils.getStringValue(data, field);
    }

    private boolean getBooleanValue(Map<String, Object> data, String field) {
        return PlatformUtils.getBooleanValue(data, field);
    }

    /**
     * Loads only the masterid property of the given bd_materialmftinfo records from the cache,
     * keyed by their primary key.
     */
    @SuppressWarnings("unchecked")
    private Map<Object, DynamicObject> getMasterIdByMftId(Set<Long> mftIdSet) {
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "masterid",
            new QFilter[] {new QFilter("id", "in", mftIdSet)});
    }

    /**
     * 查询生产组件清单数据
     * 
     * @param qFilter
     * @return
     */
    public DataSet getPomMftStockDataSet(QFilter qFilter) {
        // Queries production component-list rows sorted by id and tags each row with the constant
        // column ordertype 'A'.
        long startTime = System.currentTimeMillis();
        String selectProperties = GetEcoEffectOrderBusiness.getStockSelectProperties("pom_mftstock");
        DataSet pomMftStockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getPomMftStockDataSet"),
                "pom_mftstock", selectProperties, new QFilter[] {qFilter}, "id");
        pomMftStockDataSet = pomMftStockDataSet.addField("'A'", "ordertype");
        long costTime = System.currentTimeMillis() - startTime;
        log.info("getPomMftStockDataSet,cost:" + costTime + "ms,qFilter=" + qFilter.toString());
        return pomMftStockDataSet;

    }

    /**
     * Same query against om_mftstock, tagging each row with ordertype 'B'.
     */
    private DataSet getOmMftStockDataSet(QFilter qFilter) {
        long startTime = System.currentTimeMillis();
        String selectProperties = GetEcoEffectOrderBusiness.getStockSelectProperties("om_mftstock");
        DataSet omMftstockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getOmMftStockDataSet"),
                "om_mftstock", selectProperties, new QFilter[] {qFilter}, "id");
        omMftstockDataSet = omMftstockDataSet.addField("'B'", "ordertype");
        long costTime = System.currentTimeMillis() - startTime;
        log.info("getOmMftStockDataSet,cost:" + costTime + "ms,qFilter=" + qFilter.toString());
        return omMftstockDataSet;
    }
    
    /**
     * Builds the query key passed to QueryServiceHelper from the class name, an underscore and the
     * given suffix.
     */
    public String getAlgoxKeyString(String paramString) {
        return AddEffectOrderBillBusiness.class.getName() + "_" + paramString;
    }

}
