/*
 * Writes estimate results back onto ECO BOM entries for the current run. It loads results whose
 * exception type is A or B and groups rows linked by replacement or group numbers into batches.
 * Each batch is then written in its own transaction: effective date, used quantity and estimate
 * status go onto the entries, change logs are saved for rows whose date or status changed, and
 * related entry and BOM data are refreshed through EcoUtils. A failing batch is rolled back and
 * its results receive the error text. Entry ids from successful batches whose ECO type
 * auto-updates orders are cached under the effect-order key.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * @Description 评估结果反写
 */
public class EcoEstimateWriteData extends EcoEstimateBaseStep{

    private final static Log log = LogFactory.getLog(EcoEstimateWriteData.class);
    /**
     * Used when a row has an act time and its entry mode is not A; parameters are act time, used
     * quantity, status, entry id.
     */
    private static final String updateSql1 = " update t_fmm_ecobomentry set facttime = ?,fusedqty = ?,festimatestatus = ? where fentryid  = ? ";
    /**
     * Used when neither the after act time nor the initial act time is set, so only quantity and
     * status are written.
     */
    private static final String updateSql2 = " update t_fmm_ecobomentry set fusedqty = ? ,festimatestatus = ? where fentryid  = ? " ;
    /**
     * Used for entry mode A rows with an act time; the same date is bound to both the valid date
     * and the act time.
     */
    private static final String updateSql3 = " update t_fmm_ecobomentry set fvaliddate = ?,facttime = ?,fusedqty = ?,festimatestatus = ? where fentryid  = ? ";
    /**
     * Parameter order is simple message, detailed message, result id, matching the arrays built in
     * updateErrorInfo.
     */
    private static final String updateSql4 = " update T_PDM_ESTIMATERESULT set fupdateecoresultmsg = ?,FUPDATEECORESULT = ? where fid  = ? " ;

    /**
     * Comma-separated field list for the result query; every field later read from a result row
     * (ecobomentryid, afteracttime, afteruseqty, supplyentryid, entrygroupno, entryrefno and
     * others) must appear here or the read fails.
     */
    private String getResultSelectPropertirs(){
        StringBuilder sb = new StringBuilder();
        sb.append("org");
        sb.append(",").append("id");
        sb.append(",").append("billno");
        sb.append(",").append("planprogram");
        sb.append(",").append("material");
        sb.append(",").append("featuretype");
        sb.append(",").append("supplyorg");
        sb.append(",").append("supplybilltype");
        sb.append(",").append("supplyqty");
        sb.append(",").append("supplydate");
        sb.append(",").append("supplybillid");
        sb.append(",").append("supplybillno");
        sb.append(",").append("supplyentryid");
        sb.append(",").append("ecobomentryid");
        sb.append(",").append("ecobomid");
        sb.append(",").append("ecotype");
        sb.append(",").append("bomid");
        sb.append(",").append("entrymode");
        sb.append(",").append("groupkeynumbers");
        sb.append(",").append("refkeynumbers");
        sb.append(",").append("entrygroupno");
        sb.append(",").append("entryrefno");
        sb.append(",").append("oldestimatestatus");
        sb.append(",").append("estimatestatus");

        sb.append(",").append("useqty");
        sb.append(",").append("groupuseqty");
        sb.append(",").append("refuseqty");
        sb.append(",").append("exceptiontype");


        sb.append(",").append("exceptioninfo");
        sb.append(",").append("ecocallog");
        sb.append(",").append("entryvaliddate");
        sb.append(",").append("entryinvaliddate");
        sb.append(",").append("initacttime");
        sb.append(",").append("oldacttime");
        sb.append(",").append("groupacttime");

        sb.append(",").append("refacttime");
        sb.append(",").append("afteracttime");
        sb.append(",").append("afteruseqty");
        return sb.toString();
    }



    @Override
    public String doWork(ExecutionEnv env,int stepIdx) {
        // The base step runs first, before any result data is queried.
        super.doWork(env,stepIdx);
        // Only results of this run's context id with exception type A or B are written back; other
        // types are never loaded.
        QFilter qfilter = new QFilter("ecocallog.id","=",env.getCtxId());
        qfilter.and(new QFilter("exceptiontype","in", Arrays.asList("A","B")));
        DynamicObjectCollection resultColl = QueryServiceHelper.query("pdm_ecoestimate_result", getResultSelectPropertirs(), new QFilter[] {qfilter});
        // With no matching results the step returns a message without touching any bill and
        // without updating the log count.
        if((resultColl==null) || resultColl.isEmpty()) {
            return ResManager.loadKDString("未找到评估结果数据","EcoEstimateResult_11","mmc-pdm-business",new Object[0]);
        }
        int dataAmount = resultColl.size();
        // Shared across all batches so each ECO type record is loaded at most once per run when
        // deciding whether orders auto-update.
        Map<Long,DynamicObject> ecoTypeMap = new HashMap<>(16);
        long execTime = 0;
        long startTime = 0;
        //批量相同TAG的进行反写,
        Map<String,List<DynamicObject>> sameBatchMap = initSameBatchData(resultColl);
        Date currentDate = new Date();
        startTime = System.currentTimeMillis();
        Set<Long> ecoBomEntryIdSet = new HashSet<>(64);
        int errorcount = 0 ;
        // Each batch is committed or rolled back on its own, so one failing batch does not undo
        // earlier successful ones.
        for(Map.Entry<String, List<DynamicObject>> entrys : sameBatchMap.entrySet()) {
            List<DynamicObject> sameBatchResultList = entrys.getValue();
            Map<String, Object>  retMap = updateEcoBill(sameBatchResultList,ecoTypeMap,currentDate);
            boolean isSuccess = (boolean)retMap.get("success");
            if(!isSuccess) {
                // The whole batch size counts as errors, including rows that were skipped inside
                // updateEcoBill.
                errorcount += sameBatchResultList.size();
                continue;
            }
            //需要收集下生效的单据.
            Set<Long> succEntryIdSet = (HashSet<Long>)retMap.get("ecoBomEntryIdSet");
            if(!PlatformUtils.isNullSet(succEntryIdSet))
                ecoBomEntryIdSet.addAll(succEntryIdSet);
        }
        execTime = System.currentTimeMillis() - startTime;
        // The log count records the total number of loaded results, whether or not their batches
        // succeeded.
        updateLogCount(stepIdx ,dataAmount);
        String resultStr = String.format(ResManager.loadKDString("评估结果共[%1$s]条,反写ECN单据发生错误[%2$s]条,更新工程变更单及BOM数据耗时[%3$s]ms.", "EcoEstimateResult_13","mmc-pdm-business",new Object[0]), dataAmount,errorcount,execTime);
        if(!ecoBomEntryIdSet.isEmpty() ) {
            //写入缓存
            this.setCacheValue(env, this.getEffectOrderIdCacheString(),ecoBomEntryIdSet.toString(),this.getRedisTimeLong());
            log.info("-----------EcoEstimateWriteData----effectOrderEcoBomEntryIds---------ecoBomEntryIdSet.size:"+ecoBomEntryIdSet.size());
        }
        return resultStr;
    }
    /**
     * Returns a map with "success" and "ecoBomEntryIdSet"; the id set is emptied on failure. All
     * writes for the batch share one required transaction.
     */
    private Map<String, Object> updateEcoBill(List<DynamicObject> resultList,Map<Long,DynamicObject> ecoTypeMap,Date runLogDate) {
        int size = resultList.size();
        List<Object[]> paramList1 = new ArrayList<>(size);
        List<Object[]> paramList2 = new ArrayList<>(size);
        List<Object[]> paramList3 = new ArrayList<>(size);
        Set<Long> ecoBomEntryIdSet  = new HashSet<>(size);
        String errorDetialString = "";
        String errorSimpleString = "";
        DynamicObject firstResult = resultList.get(0);
        //writeLog
        String logremark = String.format(ResManager.loadKDString("工程变更评估运算:%1$s", "EcoEstimateResult_27","mmc-pdm-business", new Object[0]), firstResult.getString("billno"));
        //主事务
        try(TXHandle required = TX.required("EcoEstimateWriteData-updateEcoBill")){
            try {
                Set<Long> updateOthersEntryIdSet = new HashSet<>(size);
                List<DynamicObject> ecoRecordLogList = new ArrayList<>(size);
                Map<Long,DynamicObject> ecoRecordLogMap = new HashMap<>(size);
                for(int i =0;i<size ;i ++) {
                    DynamicObject result = resultList.get(i);
                    // Rows flagged by isExceptionError get no update and no log, but still count
                    // in the batch size.
                    if(this.isExceptionError(result)) continue;//异常数据跳过.
                    //读取日期
                    Long entryId = result.getLong("ecobomentryid");
                    // Uses afteracttime when present, otherwise falls back to initacttime.
                    Date actTime = getActTime(result);
                    String estimateStatus = result.getString("estimatestatus");
                    String oldEstimateStatus = result.getString("oldestimatestatus");
                    //检查估算Status
                    if(StringUtils.isEmpty(estimateStatus)) estimateStatus = oldEstimateStatus;
                    if(StringUtils.isEmpty(estimateStatus)) estimateStatus = "A";
                    Long ecoTypeId = getEcoTypeId(result);
                    //处理oldestimateStatus
                    if("C".equals(oldEstimateStatus)) {
                        //原始失效,设置为失效
                        estimateStatus = "C";
                    }else if("B".equals(oldEstimateStatus) && "A".equals(estimateStatus)) {
                        //手工开启
                        estimateStatus = "B";
                    }
                    // The quantity comes only from afteruseqty and may be null, which is bound as
                    // null in the update.
                    BigDecimal useQty = getUseQty(result);
                    //生效日期
                    if(actTime==null) {
                        //直接落地用量和状态
                        Object[] param = {useQty,estimateStatus,entryId};
                        paramList2.add(param);
                    }else {
                        // Entry mode A also moves the valid date, through updateSql3.
                        if("A".equals(result.getString("entrymode"))){
                            //替代料
                            Object[] param = {actTime,actTime,useQty,estimateStatus,entryId};
                            paramList3.add(param);
                        }else {
                            //其他
                            //正常日期(生效日期)
                            Object[] param = {actTime,useQty,estimateStatus,entryId};
                            paramList1.add(param);
                        }
                    }
                    //需要更新其他部分BillType的分录.
                    updateOthersEntryIdSet.add(entryId);
                    // Ids are collected for order updates only when an act time exists and the ECO
                    // type id passes the PlatformUtils.isNullLong check.
                    if(actTime!=null  && !PlatformUtils.isNullLong(ecoTypeId)) {
                        //当变更类型设置自动更新订单时,才收集信息
                        if(isUpdateOrder(ecoTypeId,ecoTypeMap))
                            ecoBomEntryIdSet.add(entryId);//前提:生效日期有值。
                    }
                    addEcoLog(result,ecoRecordLogMap,ecoRecordLogList,logremark,actTime,estimateStatus);
                }
                // Each row lands in exactly one of the three parameter lists, so the three batch
                // statements never touch the same entry twice.
                if(!paramList1.isEmpty()) {
                    DB.executeBatch(scmDBRoute,updateSql1,paramList1);
                }
                //update
                if(!paramList2.isEmpty()) {
                    DB.executeBatch(scmDBRoute,updateSql2,paramList2);
                }
                //替代失效期间
                if(!paramList3.isEmpty()) {
                    DB.executeBatch(scmDBRoute,updateSql3,paramList3);
                }
                if(!ecoRecordLogList.isEmpty()) {
                    // Logs are saved inside the same transaction, so a later failure also discards
                    // them.
                    SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),OperateOption.create());
                }
                //更新其他分录信息
                if(!updateOthersEntryIdSet.isEmpty()) {
                    // updateMftBomData works on the entry list returned by updateRefDataActtime,
                    // so these two calls must stay in this order.
                    List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateOthersEntryIdSet, "estimatecompute");
                    EcoUtils.updateMftBomData(othersEcoBomEntryList, "estimatecompute");
                }
            }catch(Exception ex) {
                log.error(ex);
                errorDetialString = this.getExceptionString(ex);
                errorSimpleString = this.getExceptionSampleString(ex);
                required.markRollback();
            }
        }
        Map<String,Object> retMap  = new HashMap<>(16);
        // Failure is judged on the detailed error string; updateErrorInfo runs after the
        // transaction handle is closed.
        if(!StringUtils.isEmpty(errorDetialString)) {
            updateErrorInfo(resultList,errorDetialString,errorSimpleString);
            // A failed batch must not add any entry ids to the order-update set.
            ecoBomEntryIdSet.clear();
            retMap.put("success", false);
        }else {
            retMap.put("success", true);
        }
        retMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
        return retMap;
    }
    /**
     * Loads the ECO type lazily into the shared map; a null map is replaced by a local one, which
     * then caches nothing across calls.
     */
    private boolean isUpdateOrder(Long ecoTypeId,Map<Long,DynamicObject> dyMap) {
        if(dyMap==null)  dyMap = new HashMap<>(16);
        DynamicObject dy = dyMap.get(ecoTypeId);
        if(dy==null) {
            dy = BusinessDataServiceHelper.loadSingleFromCache(ecoTypeId, "pdm_ecotype");
            dyMap.put(ecoTypeId, dy);
        }
        return dy.getBoolean("autoupdateorder");
    }
    private Date getActTime(DynamicObject result) {
        return result.getDate("afteracttime")==null?result.getDate("initacttime"):result.getDate("afteracttime");
    }
    private BigDecimal getUseQty(DynamicObject result) {
        return result.getBigDecimal("afteruseqty");
    }
    /**
     * The ecotype value may come back as a loaded object or as a raw id; null becomes 0L.
     */
    private Long getEcoTypeId(DynamicObject result) {
        Object ecoType = result.get("ecotype");
        if (ecoType == null) {
            return 0L;
        } else if (ecoType instanceof DynamicObject) {
            return ((DynamicObject) ecoType).getLong("id");
        } else {
            return (Long) ecoType;
        }
    }

    /**
     * Same lazy per-type caching as isUpdateOrder, reading estimatestatusday instead.
     */
    private int getEstimatestatusday(Long ecoTypeId,Map<Long,DynamicObject> dyMap) {
        if(dyMap==null) dyMap = new HashMap<>(16);
        DynamicObject dy = dyMap.get(ecoTypeId);
        if(dy==null) {
            dy = BusinessDataServiceHelper.loadSingleFromCache(ecoTypeId, "pdm_ecotype");
            dyMap.put(ecoTypeId, dy);
        }
        return dy.getInt("estimatestatusday");
    }
    /**
     * 批量执行收集批次.
     * groupno+supplyentryid进行合并计算
     * refno.进行分批
     * @param resultColl
     */
    private Map<String, List<DynamicObject>> initSameBatchData(DynamicObjectCollection resultColl){
        Map<String,List<DynamicObject>> sameBatchMap = new HashMap<>(resultColl.size());//key1.refNo   key2.groupNo
        Map<String,Set<String>> groupNoMap = new HashMap<>(16);
        Set<Long> execEndIdSet = new HashSet<>(resultColl.size());
        //不分组数据： 只关联替代与替代.
        log.info("------EcoEstimateWriteData.initSameBatchData begin,resultColl.size ="+resultColl.size());
        for(DynamicObject result : resultColl) {
            //获取参数
            Long resultId = result.getLong("id");
            // A null refno is normalised to an empty string so the emptiness checks behave alike
            // for null and blank values.
            String refno = result.get("entryrefno")==null?"":result.getString("entryrefno");
            String groupNo = result.getString("entrygroupno");
            String pentryId = result.getString("supplyentryid");
            String keyString = "";
            if(StringUtils.isEmpty(groupNo)) {
                //无替代关系.
                if(!StringUtils.isEmpty(refno)) {
                    //有替代组
                    keyString = "refno_"+refno;
                }else {
                    //无替代组,
                    keyString = "self_"+resultId;
                }
                List<DynamicObject> sameBatchDynamicObjectList = sameBatchMap.get(keyString);
                if(sameBatchDynamicObjectList == null) {
                    sameBatchDynamicObjectList = new ArrayList<DynamicObject>(16);
                }
                //收集下已算单据.
                execEndIdSet.add(resultId);
                sameBatchDynamicObjectList.add(result);
                sameBatchMap.put(keyString, sameBatchDynamicObjectList);
            }else {
                //group方式存在... 替代/主替换主替代
                String groupKeyString = "groupno_"+PlatformUtils.getUnionString(pentryId,groupNo);
                Set<String> refNoSet = groupNoMap.get(groupKeyString);
                if(refNoSet == null) {
                    refNoSet = new HashSet<>(16);
                }
                if(!StringUtils.isEmpty(refno)) {
                    //如果此时有替代组,则加入Set
                    refNoSet.add(refno);
                }//equal =""  没有被替代,是原始料.
                groupNoMap.put(groupKeyString, refNoSet);
            }
        }
        // With no grouped rows, the first-pass map is already complete.
        if(groupNoMap==null || groupNoMap.isEmpty()) {
            log.info("------EcoEstimateWriteData.initSameBatchData end,sameBatchMap.size ="+sameBatchMap.size());
            return sameBatchMap;
        }else {
            log.info("------EcoEstimateWriteData.initSameBatchData exec groupno,groupNoMap.size ="+groupNoMap.size());
            //再次遍历
            for(DynamicObject result : resultColl) {
                //收集下已算单据.略过
                Long resultId = result.getLong("id");
                // Skips rows placed in the first pass; a result id seen twice is also placed only
                // once.
                if(!execEndIdSet.add(resultId)) continue;
                String refno = result.get("entryrefno")==null?"":result.getString("entryrefno");
                String groupNo = result.getString("entrygroupno");
                String pentryId = result.getString("supplyentryid");
                String groupKeyString = "groupno_"+PlatformUtils.getUnionString(pentryId,groupNo);
                Set<String> refNoSet = groupNoMap.get(groupKeyString);
                String keyString = "self_"+resultId;
                //自己本身
                if(refNoSet ==null) {
                    //保持自身为一批
                }else {
                    //被替代的料号.
                    if(refNoSet.isEmpty()) {
                        //没有替代具体的物料.
                        keyString = groupKeyString;
                    }else {
                        //存在refno.
                        if(StringUtils.isEmpty(refno) ) {
                            //本身分录被替代
                            //从refNoSet随机找一个
                            refno = refNoSet.iterator().next();
                        }//否则本身有一个refno,说明refno为引用方.
                        keyString = "refno_"+refno;
                    }
                }
                List<DynamicObject> sameBatchDynamicObjectList = sameBatchMap.get(keyString);
                //相当于group 所有的组都聚合在了一起.
                if(sameBatchDynamicObjectList == null) {
                    sameBatchDynamicObjectList = new ArrayList<DynamicObject>(16);
                }
                //收集下已算单据.
                sameBatchDynamicObjectList.add(result);
                sameBatchMap.put(keyString, sameBatchDynamicObjectList);
            }
        }
        log.info("------EcoEstimateWriteData.initSameBatchData end,sameBatchMap.size ="+sameBatchMap.size());
        return sameBatchMap;
    }

    /**
     * 更新评估结果上的错误信息
     *
     * @param resultList
     * @param detialErrorString
     * @param simpleErrorString
     */
    private void updateErrorInfo(List<DynamicObject> resultList,String detialErrorString,String simpleErrorString) {

        List<Object[]> paramList = new ArrayList<>(resultList.size());
        for(DynamicObject dy:resultList) {
            Long resultId = dy.getLong("id");
            paramList.add(new Object[] { simpleErrorString,detialErrorString, resultId });
        }
        DB.executeBatch(scmDBRoute, updateSql4, paramList);
    }

    private String getExceptionSampleString(Exception ex){
        //异常信息.
        String msg = ex.getMessage();
        // Keeps at most the first 240 characters; a null message is formatted as the text "null".
        if(msg!=null && msg.length()>240) msg = msg.substring(0,240);
        return String.format(ResManager.loadKDString("失败:%1$s", "EcoEstimateResult_16","mmc-pdm-business",new Object[0]),msg);
    }
    private String getExceptionString(Exception ex) {
        String sOut = PlatformUtils.getExceptionString(ex);
        // Text of 2000 characters is cut to 1998, while text of exactly 1999 characters is kept
        // whole.
        if(sOut.length()>1999) {
            sOut = sOut.substring(0, 1998);
        }
        return sOut;
    }
    /**
     *
     * @param  result           评估结果
     * @param  ecoRecordLogMap  替代料组与 Record
     * @param  ecoRecordLogList List<Record>
     * @param  logremark        日志备注信息
     * @param  newActTime       新生效日期
     * @param  newEstimatestatus     新状态
     *
     */
    private void  addEcoLog(DynamicObject result,Map<Long,DynamicObject> ecoRecordLogMap,List<DynamicObject> ecoRecordLogList,String logremark,Date newActTime,String newEstimatestatus) {
        Long pentryId = result.getLong("supplyentryid");
        Long ecoBomId = result.getLong("supplybillid");
        //读取旧的生效日期,state,
        Date oldActTime = result.getDate("initacttime");
        String oldEstimateStatus = result.getString("oldestimatestatus");
        //new==old时无需操作.
        if(PlatformUtils.isDiffDate(oldActTime,newActTime) || PlatformUtils.isDiffString(oldEstimateStatus, newEstimatestatus)) {
            DynamicObject ecoLog = ecoRecordLogMap.get(pentryId);
            if(ecoLog==null) {
                ecoLog =  BusinessDataServiceHelper.newDynamicObject("pdm_eco_log");
                ecoLog.set("bomecoid", ecoBomId);
                ecoLog.set("org",result.get("supplyorg"));
                ecoLog.set("number",result.get("supplybillno"));
                ecoLog.set("billno",result.get("supplybillno"));
                ecoLog.set("name","");
                ecoLog.set("pentrybom",result.get("bomid"));
                ecoLog.set("pentryid",pentryId);
                ecoLog.set("ecobomid",result.get("ecobomid"));
                ecoLog.set("execstatus","1");
                //变更字段
                String detail     = ResManager.loadKDString("详情","PdmEcoBatchEditPlugin_5","mmc-pdm-formplugin",new Object[0]);
                ecoLog.set("detail",detail);
                ecoLog.set("remark",logremark);
                ecoLog.set("status", "C");
                ecoLog.set("enable","1");
                //operator

                long currentUserId = UserServiceHelper.getCurrentUserId();
                Date date     = new Date();
                ecoLog.set("creator", currentUserId);
                ecoLog.set("createtime",date);
                ecoLog.set("modifier",currentUserId);
                ecoLog.set("modifytime",date);
                ecoRecordLogMap.put(pentryId, ecoLog);
                ecoRecordLogList.add(ecoLog);
            }
            addEcoLogEntry(ecoLog,result,"A","",oldActTime,oldEstimateStatus);
            addEcoLogEntry(ecoLog,result,"B","",newActTime,newEstimatestatus);
        }
    }

    /**
     * 添加日志分录
     *
     * @param ecoLog
     * @param result
     * @param changeFlag
     * @param others
     * @param actTime
     * @param estimatestatus
     * @return
     */
    private DynamicObject addEcoLogEntry(DynamicObject ecoLog, DynamicObject result, String changeFlag, String others, Date actTime,String estimatestatus) {
        // Null log or result adds nothing and returns null; group and ref key flags are always
        // written as false.
        if (ecoLog != null && result != null) {
            DynamicObject logEntry = ecoLog.getDynamicObjectCollection("entryentity").addNew();
            logEntry.set("ecobomentryid", result.get("ecobomentryid"));
            logEntry.set("entrymode",result.get("entrymode"));
            logEntry.set("changeflag", changeFlag);
            logEntry.set("entrymaterialid", result.get("material"));
            logEntry.set("acttime",actTime);
            logEntry.set("ecotype",result.get("ecotype"));
            logEntry.set("entrygroupno",result.get("entrygroupno"));
            logEntry.set("entryrefno",result.get("entryrefno"));
            logEntry.set("estimatestatus",estimatestatus);
            logEntry.set("groupkey",false);
            logEntry.set("refkey",false);
            logEntry.set("others", others);
            return logEntry;
        } else {
            return null;
        }
    }

}
