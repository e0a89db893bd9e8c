/*
 * Collects supply records for an engineering-change estimate, splits them per material, validates
 * them and writes them to the step cache. doWork pulls rows from each data model enabled in the
 * plan program's scentryentity and expands a row with a feature type into every material
 * configured for that type and org. It then groups the resulting JSON records by supply key.
 * exceptionDeal marks records as normal (A), duplicate (B) or excluded (C) through shared maps
 * keyed by group number, reference number and material key, and spreads each exclusion to related
 * records. Only after that are the normal material IDs, the key set, the earliest bill date and
 * each key's record list cached.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 整体步骤
 * 1、获取供应数据
 * 2、获取供应ID及变更前物料ID
 * 3、设置待评估的变更行标识
 */
public class EcoEstimateGetSupplyData extends EcoEstimateBaseStep {
    private final static Log log = LogFactory.getLog(EcoEstimateGetSupplyData.class);

    /**
     * Substituted for an empty reference number during the same-material check, so a record
     * without one compares unequal to a record that has one instead of slipping past the
     * empty-string checks.
     */
    private static final String NULLREFNOVALUE = "nullrefnovalue";

    /**
     * Returns a summary line or the not-found message. On any exception it clears the step's cache
     * values and rethrows, and the finally block closes whichever DataSet the dataSet variable
     * last refers to.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        super.doWork(env, stepIdx);
        DataSet dataSet = null;
        try {
            // Counts source rows that have a bill date and at least one material, not the
            // per-material records built from them, so a feature row expanding to three materials
            // adds one.
            int dataAmount = 0;
            // 获取关联的配置参数
            DynamicObject planProgram = getPlanProgram();

            // 按规则获取供应数据
            dataSet = fetchDataBySetId(planProgram);
            // fetchDataBySetId returns null when no data model is enabled in the plan program.
            if (dataSet == null) {
                return ResManager.loadKDString("未找到供应数据",
                    "EcoEstimateResult_07", "mmc-pdm-business");
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Reassigned because formatEntryEntity returns a DataSet; the field names read below
            // come from that result.
            dataSet = formatEntryEntity(dataSet);

            Set<Long> materialIdSet = new HashSet<>(128);
            Set<String> rsSet = new HashSet<>(128);
            // Keys with at least one record whose quantity is above zero; filled only when zero
            // supply is treated as an exception.
            Set<String> positiveQtyKeySet = new HashSet<>(128);
            JSONObject supObject = new JSONObject();
            RowMeta rowMeta = dataSet.getRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            // Fields that, together with the material ID, make up each record's supply key.
            String[] keyFieldNames = getSupplyCacheRedisKeyField(planProgram);
            Date minSupplyDate = null;
            // 特征类型对应的物料缓存数据
            Map<String, Set<Long>> featureMaterialCacheMap = new HashMap<>(16);
            // 供应数为0是否进行评估
            boolean supQtyZeroIsException = chkSupQtyZeroIsException(planProgram);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Rows without a bill date are dropped before expansion and are not counted in
                // dataAmount.
                if (row.getDate("billdate") == null) {
                    continue;
                }
                Long featureType = row.getLong("featuretype");
                Long orgId = row.getLong("supplyorgunit");
                Set<Long> fmIdSet = new HashSet<>(16);
                // A feature-type row stands for every material configured for that type in the
                // supply org; otherwise the row's own material is used.
                if (!PlatformUtils.isNullLong(featureType)) {
                    // 根据特征类型+供应组织获取物料集合
                    fmIdSet = getFeatureMaterial(featureType, orgId, featureMaterialCacheMap);
                } else {
                    fmIdSet.add(row.getLong("material"));
                }
                // Reached when the feature type maps to no material in that org; the row is
                // skipped and not counted.
                if (fmIdSet.isEmpty()) {
                    log.info("---------EcoEstimateGetSupplyData not find material -------------"
                        + "row:" + row.toString());
                    // 未找到物料的供应直接过滤掉
                    continue;
                }

                // Each material gets its own copy of the row, so one feature row with materials 11
                // and 12 yields two records, possibly under two different keys.
                for (Long materialId : fmIdSet) {
                    String cacheKeyString = getRowKeyString(row, keyFieldNames, materialId);
                    JSONObject dataObject = new JSONObject();
                    for (int i = 0; i < fieldNames.length; i++) {
                        String fieldName = fieldNames[i];
                        Object value = row.get(fieldName);
                        dataObject.put(fieldName, value);
                    }
                    // Every record starts as type A with empty info; exceptionDeal may later
                    // change it to B or C.
                    dataObject.put("exceptiontype", "A");
                    dataObject.put("exceptioninfo", "");
                    // Overwrites the copied material field with the expanded material ID.
                    dataObject.put("material", materialId);
                    dataObject.put("supandreqkey", cacheKeyString);
                    // Records sharing a key accumulate in one array; exceptionDeal runs its
                    // same-material checks only on arrays holding more than one record.
                    JSONArray list = supObject.getJSONArray(cacheKeyString);
                    if (list == null) {
                        list = new JSONArray();
                    }
                    list.add(dataObject);
                    supObject.put(cacheKeyString, list);
                    rsSet.add(cacheKeyString);

                    // qty must be present here when the flag is on, since compareTo is called on
                    // it. With quantities 0 and 5 under one key, the key enters this set; a key
                    // with only zero quantities does not.
                    if (supQtyZeroIsException && dataObject.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
                        positiveQtyKeySet.add(cacheKeyString);
                    }

                    // Tracks the earliest bill date across all records; billdate is non-null here
                    // because rows without it were skipped above.
                    if (minSupplyDate == null) {
                        minSupplyDate = dataObject.getDate("billdate");
                    } else if (minSupplyDate.after(dataObject.getDate("billdate"))) {
                        minSupplyDate = dataObject.getDate("billdate");
                    }
                }
                dataAmount++;
            }
            // Expiry passed to every cache write below.
            int redisTimeLong = getRedisTimeLong();
            // 异常处理返回处理结果
            Map<String, Integer> errorMap = exceptionDeal(!positiveQtyKeySet.isEmpty() ? positiveQtyKeySet : rsSet, rsSet, supObject, supQtyZeroIsException);
            // 获取被正常评估的物料集合
            materialIdSet = getNormalMaterialIdSet(rsSet, supObject);
            // Cached as Set.toString text, for example [11, 12], so readers of these values must
            // parse that format.
            setCacheValue(env, getMaterialIdCacheString(), materialIdSet.toString(), redisTimeLong);
            setCacheValue(env, getReqSupCacheString(), rsSet.toString(), redisTimeLong);
            // Empty string when no record was collected.
            setCacheValue(env, getMinSupplyDateCacheString(), minSupplyDate == null ? "" : sdf.format(minSupplyDate), redisTimeLong);
            // Each key's list is cached under its own entry, including duplicate and excluded
            // records with their exception type and info.
            for (String cacheKeyString : rsSet) {
                JSONArray list = supObject.getJSONArray(cacheKeyString);
                if (list == null || list.isEmpty()) {
                    continue;
                }
                setCacheValue(env, getSupplyCacheString(cacheKeyString), list.toJSONString(), redisTimeLong);
            }
            updateLogCount(stepIdx, dataAmount);

            // exceptionDeal as shown always returns both counts.
            int errorCount = errorMap == null ? 0 : errorMap.get("errorCount");
            int repeatCount = errorMap == null ? 0 : errorMap.get("repeatCount");

            // The supply figure is dataAmount, the number of source rows, not the number of
            // expanded records.
            return String.format(ResManager.loadKDString("供应[%1$s]条,例外[%2$s]条,重复[%3$s]条",
                "EcoEstimateResult_01", "mmc-pdm-business"), dataAmount, errorCount, repeatCount);
        } catch (Exception e) {
            log.error(e);
            clearCacheValue(env);
            throw e;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Collects the material of every record that isExceptionError does not report; a material with
     * one flagged and one unflagged record is still included. Keys with a missing or empty array
     * are skipped.
     */
    public Set<Long> getNormalMaterialIdSet(Set<String> rsSet, JSONObject supObject) {
        Set<Long> materialIdSet = new HashSet<>(64);
        for (String keyStrig : rsSet) {
            JSONArray supArray = supObject.getJSONArray(keyStrig);
            if (supArray == null || supArray.isEmpty()) {
                continue;
            }
            int supSize = supArray.size();
            for (int i = 0; i < supSize; i++) {
                JSONObject ecoObject = supArray.getJSONObject(i);
                Long materialId = ecoObject.getLong("material");
                if (!isExceptionError(ecoObject)) {
                    // 正常评估参与需求计算的物料集合
                    materialIdSet.add(materialId);
                }
            }
        }
        return materialIdSet;
    }

    /**
     * 异常处理返回处理结果
     */
    public Map<String,Integer> exceptionDeal(Set<String> rsSet, Set<String> rsSetAll, JSONObject supObject, boolean supQtyZeroIsException){
        // 同组数据实施号校验集合
        Map<String,String> chk1Map = new HashMap<>(16);
        // 同物料及行标识下数据校验集合
        Map<String, Map<String,Object>> chk2Map = new HashMap<>(16);
        // 重复数据处理
        Map<String, JSONObject> repeatDataMap = new HashMap<>(16);
        // 支持分拆标识，需判定同组（成组号）/相同实施号校验存在数据不满足评估要求，不进行评估
        Map<String, Boolean> chk3Map = new HashMap<>(16);
        // Distinct ecobomentryid values that were excluded or marked duplicate; their sizes are
        // the counts returned, so an ID hit by several rules counts once.
        Set<Long> errorCountSet =  new HashSet<>(16);
        Set<Long> repeatCountSet =  new HashSet<>(16);
        // Every entrymode seen under each group key; a group containing B or C is excluded in the
        // second pass.
        Map<String,Set<String>> chk4Map = new HashMap<>(16);
        // 同物料及行标识下数据校验集合（行标识不一致）
        Map<String,String> chk5Map = new HashMap<>(16);

        // 异常记录
        Map<String,String> errorGroupKeyMap = new HashMap<>(16);
        // Reference numbers that failed a first-pass rule; the second pass excludes every other
        // record carrying the same reference number.
        Map<String,String> errorRefKeyMap = new HashMap<>(16);
        // Supply keys whose records disagree on quantity or start date; every record of such a key
        // is excluded in the second pass.
        Map<String,String> errorKeyMap = new HashMap<>(16);
        // Start dates are compared through this format, so two dates equal to the second count as
        // equal even if their milliseconds differ.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //标记相同关联编码或成组编码主键组内是否包含有物料行
        Map<String, Boolean> hasGroupKeyMap = new HashMap<String, Boolean>(16);
        Map<String, Boolean> hasRefKeyMap = new HashMap<String, Boolean>(16);
        // Key-plus-entrymode strings with a mismatched reference number, spread to every record
        // with that pair in the second pass.
        Set<String> errorMaterialSSet = new HashSet<String>(16);

        String repeatMsgInfo = ResManager.loadKDString("去重处理","EcoEstimateGetSupplyData_07","mmc-pdm-business",new Object[0]);
        // First pass: per-record rules over the checked keys, recording what must later spread to
        // related records. A record's result can depend on records met earlier, because several
        // maps keep the first value seen for a key.
        for (String keyStrig : rsSet) {
            JSONArray supArray = supObject.getJSONArray(keyStrig);
            if (supArray == null || supArray.isEmpty()) {
                continue;
            }
            int supSize = supArray.size();
            for (int i = 0; i < supSize; i++) {
                JSONObject ecoObject = supArray.getJSONObject(i);
                // 变更单行标识
                Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
                // 成组号
                String entryGroupNo = ecoObject.getString("entrygroupno");
                // 变更单实施号
                String entryRefNo = ecoObject.getString("entryrefno");
                // 变更单分录主键
                Long ecoPentryid = ecoObject.getLong("billentryid");
                // 变更后标识
                String entryMode = ecoObject.getString("entrymode");
                ecoObject.getLong("material");
                // 供应数量
                BigDecimal supplyQty = ecoObject.getBigDecimal("qty");
                // 开始过渡日期
                Date tranStartDate = ecoObject.getDate("billdate");
                // 关联主键标识
                boolean isRefKey = ecoObject.getBoolean("refkey");
                // 成组主键标识
                boolean isGroupKey = ecoObject.getBoolean("groupkey");
                // 是否可以评估
                boolean isCanEstimate = ecoObject.getBoolean("iscanestimate");
                // 供应数为0是非作重复评估校验
                boolean isEffectSameKeyString = supQtyZeroIsException && supplyQty.compareTo(BigDecimal.ZERO) <= 0;

                // -- 同组（成组号）数据校验
                if (!PlatformUtils.isNullString(entryGroupNo)) {
                    // 变更单分录号Id及成组号
                    String groupKeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
                    // 同组校验后续处理错误信息
                    if (!PlatformUtils.isNullString(entryRefNo)) {
                        // 同组数据实施号校验
                        String refNo = chk1Map.get(groupKeyString);
                        // The first reference number seen for a group becomes the expected one.
                        // Example: records with R1 then R2 in group G mark the second record, G
                        // and R2 as failed.
                        if (PlatformUtils.isNullString(refNo)) {
                            chk1Map.put(groupKeyString, entryRefNo);
                            refNo = entryRefNo;
                        }
                        if (!PlatformUtils.isNullString(refNo) && !PlatformUtils.isNullString(entryRefNo)
                                && !refNo.equals(entryRefNo)) {
                            String exceptionInfo = ResManager.loadKDString("同组关联实施号不一样，不进行评估","EcoEstimateGetSupplyData_01","mmc-pdm-business",new Object[0]);
                            setResultErrorData(ecoObject, exceptionInfo);
                            errorGroupKeyMap.put(groupKeyString, exceptionInfo);
                            errorRefKeyMap.put(entryRefNo, exceptionInfo);
                            errorCountSet.add(ecoBomEntryId);
                        }
                    }
                    // 同组（成组号）变更后标识集合
                    Set<String> entryModeSet = chk4Map.get(groupKeyString);
                    if (entryModeSet == null) {
                        entryModeSet = new HashSet<String>(16);
                    }
                    entryModeSet.add(entryMode);
                    chk4Map.put(groupKeyString, entryModeSet);
                    // 相同成组号主键是否包含有物料行
                    if(!hasGroupKeyMap.containsKey(groupKeyString)){
                        hasGroupKeyMap.put(groupKeyString, false);
                    }
                    if(isGroupKey){
                        hasGroupKeyMap.put(groupKeyString, true);
                    }
                }

                //相同关联编码主键是否包含有物料行
                if(!PlatformUtils.isNullString(entryRefNo)){ 
                    // Same rule for reference numbers: false until a record with refkey set is
                    // seen.
                    if(!hasRefKeyMap.containsKey(entryRefNo)){
                        hasRefKeyMap.put(entryRefNo, false);
                    }
                    if(isRefKey){
                        hasRefKeyMap.put(entryRefNo, true);
                    }
                }

                // -- 同物料及行标识（组内）
                if (supSize > 1) {
                    String oldEntryRefNo = entryRefNo;
                    // 规则-同物料及行标识下，关联变更不统一，不能进行评估
                    // 关联变更编码为空转化为新的字符串，避免无法比较
                    if (PlatformUtils.isNullString(entryRefNo)) {
                        entryRefNo = NULLREFNOVALUE;
                    }
                    // 物料标识Id及行标识
                    String materialKeyString = PlatformUtils.getUnionString(keyStrig, entryMode);
                    // 同物料及行标识（组内）
                    String refNo = chk5Map.get(materialKeyString);
                    if (PlatformUtils.isNullString(refNo)) {
                        chk5Map.put(materialKeyString, entryRefNo);
                        refNo = entryRefNo;
                    }
                    if (!PlatformUtils.isNullString(refNo) && !PlatformUtils.isNullString(entryRefNo)
                            && !refNo.equals(entryRefNo)) {
                        String exceptionInfo = ResManager.loadKDString("同一物料及行标识下，关联变更不统一，不进行评估","EcoEstimateGetSupplyData_04","mmc-pdm-business",new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        //添加到异常缓存中，同一关键影响字段标识的统一
                        if(!isEffectSameKeyString)errorMaterialSSet.add(materialKeyString);
                        // Both the expected and the current reference numbers are marked failed;
                        // either may be the substituted value.
                        errorRefKeyMap.put(refNo, exceptionInfo);
                        errorRefKeyMap.put(entryRefNo, exceptionInfo);
                        //处理反写结果对应成组号
                        if (!PlatformUtils.isNullString(entryGroupNo)) {
                            String groupKeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
                            errorGroupKeyMap.put(groupKeyString, exceptionInfo);
                        }
                        // 处理反写结果
                        errorCountSet.add(ecoBomEntryId);
                    }
                    // Restores the original value so the later rules treat a missing reference
                    // number as empty.
                    entryRefNo = oldEntryRefNo;
                }

                // -- 同物料以及行标识（组内）下存在多条供应时，如果开始过渡日期、待消耗数量存在不一致，则不能进行评估
                if (supSize > 1) {
                    boolean isfirst = false;
                    // The first record of a key stores its quantity, date and ecobomentryid as the
                    // reference values and becomes the key's duplicate representative.
                    Map<String,Object> existsMap = chk2Map.get(keyStrig);
                    if (existsMap == null) {
                        existsMap = new HashMap<String, Object>(16);
                        existsMap.put("qty", supplyQty);
                        existsMap.put("billdate", tranStartDate);
                        existsMap.put("ecobomentryid", ecoBomEntryId);
                        chk2Map.put(keyStrig, existsMap);
                        repeatDataMap.put(keyStrig, ecoObject);
                        isfirst = true;
                    } else {
                        BigDecimal sameTranQty = (BigDecimal) existsMap.get("qty");
                        if(sameTranQty == null){
                            existsMap.put("qty", supplyQty);
                            sameTranQty = supplyQty;
                        }
                        Date sameTranStartDate = (Date) existsMap.get("billdate");
                        if(sameTranStartDate == null){
                            existsMap.put("billdate", tranStartDate);
                            sameTranStartDate = tranStartDate;
                        }
                        Long firstEcoBomEntryId = Long.parseLong(existsMap.get("ecobomentryid").toString());
                        // Records with the same ecobomentryid as the first one are neither
                        // compared nor counted as duplicates.
                        if (!firstEcoBomEntryId.equals(ecoBomEntryId)) {
                            // Quantities compare by value, so 2.0 and 2.00 match; a null quantity
                            // or date skips that half of the comparison.
                            if ((sameTranQty != null && supplyQty != null && supplyQty.compareTo(sameTranQty) != 0)
                                    || (sameTranStartDate != null && tranStartDate != null
                                            && !sdf.format(sameTranStartDate).equals(sdf.format(tranStartDate)))) {
                                // 例外，存在一样的过渡物料，待消耗数量或开始过渡时间不一样，不进行评估
                                String exceptionInfo = ResManager.loadKDString("存在一样的过渡物料，待消耗数量或开始过渡时间不一样，不进行评估","EcoEstimateGetSupplyData_05","mmc-pdm-business",new Object[0]);
                                errorKeyMap.put(keyStrig, exceptionInfo);
                                setResultErrorData(ecoObject, exceptionInfo);
                                if (!PlatformUtils.isNullString(entryRefNo)) {
                                    errorRefKeyMap.put(entryRefNo, exceptionInfo);
                                }
                                if (!PlatformUtils.isNullString(entryGroupNo)) {
                                    String groupKeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
                                    errorGroupKeyMap.put(groupKeyString, exceptionInfo);
                                }
                                errorCountSet.add(ecoBomEntryId);
                            } else {
                                // 存在一样的过渡物料，待消耗数量及开始过渡时间一样，需要记录合并到重复表
                                // 入库行数据不是首行，需要把过渡数据记录记录到重复中（需要统计过渡数据）
                                if (!isfirst) {
                                    // A matching duplicate normally marks the current record B. If
                                    // the current record is a refkey or groupkey row, the stored
                                    // representative is marked instead and the current row becomes
                                    // the representative. Example: a plain first row then a
                                    // groupkey row marks the plain row B.
                                    JSONObject repeatData = ecoObject;
                                    // 重复处理时需要替换成组或关联存在行标识数据来进行相应的反写结果修改
                                    if (ecoObject.getBoolean("refkey") || ecoObject.getBoolean("groupkey")) {
                                        if (repeatDataMap.get(keyStrig) != null) {
                                            repeatData = repeatDataMap.get(keyStrig);
                                        }
                                        repeatDataMap.put(keyStrig, ecoObject);
                                    }
                                    repeatData.put("exceptiontype", "B");
                                    repeatData.put("exceptioninfo", repeatMsgInfo);
                                    // Counts the ecobomentryid of the record actually marked,
                                    // which may differ from the current one.
                                    repeatCountSet.add(repeatData.getLong("ecobomentryid"));
                                }
                            }
                        }

                    }
                }

                // -- 供应数据需要评估
                if (!isCanEstimate) {
                    String exceptionInfo = ResManager.loadKDString("同组数据中存在连续断点数据,不进行评估","EcoEstimateGetSupplyData_11","mmc-pdm-business",new Object[0]);
                    setResultErrorData(ecoObject, exceptionInfo);
                    if (!PlatformUtils.isNullString(entryRefNo)) {
                        errorRefKeyMap.put(entryRefNo, exceptionInfo);
                    }
                    if (!PlatformUtils.isNullString(entryGroupNo)) {
                        String groupKeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
                        errorGroupKeyMap.put(groupKeyString, exceptionInfo);
                    }
                    errorCountSet.add(ecoBomEntryId);
                }
            }
        }
        // 经前置条件校验后，供应数据正常情况下，需要以相同实施号及成组号，如果存在一条支持分拆，全部不评估
        for (String keyStrig : rsSet) {
            JSONArray supArray = supObject.getJSONArray(keyStrig);
            if (supArray == null || supArray.isEmpty()) {
                continue;
            }
            int supSize = supArray.size();
            for (int i = 0; i < supSize; i++) {
                JSONObject ecoObject = supArray.getJSONObject(i);
                Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
                String entryGroupNo = ecoObject.getString("entrygroupno");
                Long ecoPentryid = ecoObject.getLong("billentryid");
                String entryRefno = ecoObject.getString("entryrefno");
                ecoObject.getLong("material");
                String entryMode = ecoObject.getString("entrymode");

                // -- 规则：同组校验后续处理错误信息
                if (!PlatformUtils.isNullString(entryGroupNo)) {
                    // 变更单分录号Id及成组号
                    String groupkeyString = ecoPentryid + "_" + entryGroupNo;
                    // 同组在相同实施号下存在支持分拆标识，需判定同组数据不满足评估要求，不进行评估
                    Set<String> entrymodeSet = chk4Map.get(groupkeyString);
                    // A group is excluded as soon as any of its records has entrymode B or C.
                    if (entrymodeSet != null && (entrymodeSet.contains("B") || entrymodeSet.contains("C"))) {
                        chk3Map.put(groupkeyString, true);
                    }
                    // 存在成组键行，但无物料主键记录，不进行评估
                    if(!hasGroupKeyMap.get(groupkeyString).booleanValue()){
                        chk3Map.put(groupkeyString, true);
                        String exceptionInfo = ResManager.loadKDString("不存在成组主键数据.",
                            "EcoEstimateGetSupplyData_09", "mmc-pdm-business", new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        errorCountSet.add(ecoBomEntryId);
                    }
                    if (chk3Map.containsKey(groupkeyString) && chk3Map.get(groupkeyString)) {
                        String exceptionInfo = ResManager.loadKDString("同组(成组号)存在数据不满足评估要求，不进行评估",
                            "EcoEstimateGetSupplyData_06", "mmc-pdm-business", new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        errorCountSet.add(ecoBomEntryId);
                    }
                    // A record that isExceptionError reports, whether excluded earlier or just
                    // above, flags its whole group.
                    if (isExceptionError(ecoObject)) {
                        chk3Map.put(groupkeyString, true);
                    }
                    if (errorGroupKeyMap.containsKey(groupkeyString)) {
                        String exceptionInfo = ResManager.loadKDString("同组(成组号)存在数据不满足评估要求，不进行评估",
                            "EcoEstimateGetSupplyData_06", "mmc-pdm-business", new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        // 成组异常应反馈另一关联实施号数据
                        errorCountSet.add(ecoBomEntryId);
                        chk3Map.put(groupkeyString, true);
                    }

                    // 成组有异常时对应着同关联实施号的数据也不进行评估--------
                    if (chk3Map.containsKey(groupkeyString) && chk3Map.get(groupkeyString)
                            && !PlatformUtils.isNullString(entryRefno)) {
                        groupkeyString = "refvalide_" + entryRefno;
                        chk3Map.put(groupkeyString, true);
                    }
                }

                // -- 规则：同组校验后续处理错误信息
                if (!PlatformUtils.isNullString(entryRefno)) {
                    String groupkeyString = "refvalide_" + entryRefno;
                    // 存在实施号记录，但无物料主键记录，不进行评估
                    if(!hasRefKeyMap.get(entryRefno).booleanValue()){
                        chk3Map.put(groupkeyString, true);
                        String exceptionInfo = ResManager.loadKDString("不存在关联主键数据.",
                            "EcoEstimateGetSupplyData_10", "mmc-pdm-business", new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        errorCountSet.add(ecoBomEntryId);
                    }
                    if (chk3Map.containsKey(groupkeyString) && chk3Map.get(groupkeyString)) {
                        String exceptionInfo = ResManager.loadKDString("同组(关联实施号)存在数据不满足评估要求，不进行评估",
                            "EcoEstimateGetSupplyData_08", "mmc-pdm-business", new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        errorCountSet.add(ecoBomEntryId);
                    }
                    if (isExceptionError(ecoObject)) {
                        chk3Map.put(groupkeyString, true);
                    }
                    if (errorRefKeyMap.containsKey(entryRefno)) {
                        String exceptionInfo = ResManager.loadKDString("同组(关联实施号)存在数据不满足评估要求，不进行评估",
                            "EcoEstimateGetSupplyData_08", "mmc-pdm-business", new Object[0]);
                        setResultErrorData(ecoObject, exceptionInfo);
                        errorCountSet.add(ecoBomEntryId);
                        chk3Map.put(groupkeyString, true);
                    }
                    // 关联实施号有异常时对应着同成组号的数据也不进行评估--------
                    if (chk3Map.containsKey(groupkeyString) && chk3Map.get(groupkeyString)
                            && !PlatformUtils.isNullString(entryGroupNo)) {
                        groupkeyString = ecoPentryid + "_" + entryGroupNo;
                        chk3Map.put(groupkeyString, true);
                    }
                }

                // 同物料及行标识(组内)异常判定
                String materialKeyString = PlatformUtils.getUnionString(keyStrig, entryMode);
                if (errorMaterialSSet.contains(materialKeyString)) {
                    String exceptionInfo = ResManager.loadKDString("同一物料及行标识下，关联变更不统一，不进行评估","EcoEstimateGetSupplyData_04","mmc-pdm-business",new Object[0]);
                    setResultErrorData(ecoObject, exceptionInfo);
                    errorCountSet.add(ecoBomEntryId);
                }

                // Every record of a key with a quantity or date conflict gets the same message.
                if (errorKeyMap.containsKey(keyStrig)) {
                    String exceptionInfo = errorKeyMap.get(keyStrig);
                    setResultErrorData(ecoObject, exceptionInfo);
                    errorCountSet.add(ecoBomEntryId);
                }

            }
        }

        // -- 存在有异常的数据，同组旗标下其它数据也不进行评估
        if (chk3Map != null && !chk3Map.isEmpty()) {
            for (String keyStrig : rsSetAll) {
                JSONArray supArray = supObject.getJSONArray(keyStrig);
                if (supArray == null || supArray.isEmpty()) {
                    continue;
                }
                int supSize = supArray.size();
                for (int i = 0; i < supSize; i++) {
                    JSONObject ecoObject = supArray.getJSONObject(i);
                    if (!isExceptionError(ecoObject)) {
                        Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
                        String entryGroupNo = ecoObject.getString("entrygroupno");
                        Long ecoPentryid = ecoObject.getLong("billentryid");
                        String entryRefno = ecoObject.getString("entryrefno");
                        if (!PlatformUtils.isNullString(entryGroupNo)) {
                            // 变更单分录号Id及成组号
                            String groupkeyString = ecoPentryid + "_" + entryGroupNo;
                            if (chk3Map.containsKey(groupkeyString) && chk3Map.get(groupkeyString)) {
                                String exceptionInfo = ResManager.loadKDString("同组(成组号)存在数据不满足评估要求，不进行评估",
                                    "EcoEstimateGetSupplyData_06", "mmc-pdm-business", new Object[0]);
                                setResultErrorData(ecoObject, exceptionInfo);
                                errorCountSet.add(ecoBomEntryId);
                            }
                        }

                        // 相同关联实施号存在异常时不进行评估
                        if (!PlatformUtils.isNullString(entryRefno)) {
                            String groupkeyString = "refvalide_" + entryRefno;
                            if (chk3Map.containsKey(groupkeyString) && chk3Map.get(groupkeyString)) {
                                String exceptionInfo = ResManager.loadKDString("同组(关联实施号)存在数据不满足评估要求，不进行评估",
                                    "EcoEstimateGetSupplyData_08", "mmc-pdm-business", new Object[0]);
                                setResultErrorData(ecoObject, exceptionInfo);
                                errorCountSet.add(ecoBomEntryId);
                            }
                        }

                    }
                }
            }
        }

        // A record first marked duplicate and later excluded stays in the duplicate count and also
        // appears in the error count.
        Map<String,Integer> errorMap = new HashMap<String, Integer>(16);
        errorMap.put("errorCount", errorCountSet.size());
        errorMap.put("repeatCount", repeatCountSet.size());
        return errorMap;
    }

    /**
     * Marks a record C and merges messages: existing info is kept and the new text appended after
     * a space unless already contained, so X plus Y gives X Y and X plus X stays X. A type B
     * record has its duplicate message replaced rather than extended, and empty info is simply
     * replaced.
     */
    private void setResultErrorData(JSONObject ecoObject, String exceptionInfo) {
        if (!"B".equals(ecoObject.getString("exceptiontype"))
            && !StringUtils.isEmpty(ecoObject.getString("exceptioninfo"))) {
            String oldExceptionInfo = ecoObject.getString("exceptioninfo");
            if (oldExceptionInfo.indexOf(exceptionInfo) >= 0) {
                exceptionInfo = oldExceptionInfo;
            } else {
                exceptionInfo = oldExceptionInfo + " " + exceptionInfo;
            }
        }
        ecoObject.put("exceptiontype", "C");
        ecoObject.put("exceptioninfo", exceptionInfo);
    }

    /**
     * Returns null when no scentryentity row has entryisscmrpoperat set; otherwise returns the
     * union of every enabled data model's rows for the supply orgs.
     */
    private DataSet fetchDataBySetId(DynamicObject planProgram) {
        DataSet dataSet = null;
        DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("scentryentity");
        List<Long> modelIds = collection.stream().filter((o) -> {
            return o.getBoolean("entryisscmrpoperat");
        }).map((o) -> {
            return o.getLong("resourceregisters.id");
        }).collect(Collectors.toList());
        if (modelIds.isEmpty()) {
            return dataSet;
        } else {
            int planOutLookDay = getPlanOutLook(planProgram);
            int supplyDelayPeriod = getSupplyDelayPeriod(planProgram);
            Set<Long> supplyOrgs = getSupplyOrgs(planProgram);
            Date currentDate = new Date();
            // The window runs from now minus the supply delay to now plus the outlook; delay 7 and
            // outlook 30 give createtime between 7 days ago and 30 days ahead. scoutofdate 1 drops
            // the window and keeps only the org filter.
            Date toDate = PlatformUtils.addDay(currentDate, planOutLookDay);
            Date fromDate = PlatformUtils.addDay(currentDate, 0 - supplyDelayPeriod);
            QFilter qfilter = new QFilter("org", "in", supplyOrgs);
            if (!"1".equals(planProgram.getString("scoutofdate"))) {
                qfilter.and(new QFilter("createtime", ">=", fromDate));
                qfilter.and(new QFilter("createtime", "<=", toDate));
            }

            for (Long modelId : modelIds) {
                getSrcEntityName(modelId);
                // Every model is queried with the same filter.
                DataSet dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, null, qfilter);

                // The first model's DataSet is kept as is; each later one is merged into it.
                if (dataSet == null) {
                    dataSet = dsItem;
                } else {
                    RowMeta leftRowMeta = dataSet.getRowMeta();
                    RowMeta rightRowMeta = dsItem.getRowMeta();
                    Field[] leftFields = leftRowMeta.getFields();
                    Field[] rightFields = rightRowMeta.getFields();
                    Set<String> allFieldName = new HashSet<>(16);
                    Set<String> leftName = new HashSet<>(16);
                    Set<String> rightName = new HashSet<>(16);

                    for (Field leftField : leftFields) {
                        allFieldName.add(leftField.getName());
                        leftName.add(leftField.getName());
                    }

                    for (Field rightField : rightFields) {
                        allFieldName.add(rightField.getName());
                        rightName.add(rightField.getName());
                    }

                    // 补齐两边缺失的字段后再合并
                    for (String fieldName : allFieldName) {
                        if (!leftName.contains(fieldName)) {
                            dataSet = dataSet.addNullField(fieldName);
                        }

                        if (!rightName.contains(fieldName)) {
                            dsItem = dsItem.addNullField(fieldName);
                        }
                    }

                    // Both sides select from the same unchanged set, so they end up with the same
                    // columns in the same order before the union.
                    dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                    dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                    dataSet = dataSet.union(dsItem);
                }
            }
            return dataSet;
        }
    }

    /**
     * Looks up the material master IDs of enabled, status C pdm_proconfigscheme records for a
     * feature type, restricted by the base-data filter for the org. The result is cached per type
     * and org for the current doWork call. An empty result is cached too, so later rows with the
     * same pair are skipped without another query.
     */
    private Set<Long> getFeatureMaterial(Long featureTypeId, Long orgId, Map<String, Set<Long>> featureMaterialCacheMap) {
        String keyString = featureTypeId + "_" + orgId;
        if (featureMaterialCacheMap.containsKey(keyString)) {
            return featureMaterialCacheMap.get(keyString);
        }
        Set<Long> materialIdSet = new HashSet<>(16);
        String selectProperties = "masterid";
        QFilter filter = new QFilter("featureinfo.featuretype", "=", featureTypeId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", orgId));
        // try-with-resources closes the query DataSet even if reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(EcoEstimateGetSupplyData.class.getName() + "_getFeatureMaterial",
            "pdm_proconfigscheme", selectProperties, new QFilter[] {filter}, "")) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long materialId = arow.getLong("masterid");
                materialIdSet.add(materialId);
            }
        }
        featureMaterialCacheMap.put(keyString, materialIdSet);
        return materialIdSet;
    }

    /*
     * 供应数为0是非作重复评估校验
     */
    private boolean chkSupQtyZeroIsException(DynamicObject planProgram) {
        // Only B turns zero-supply handling on; any other value, including null, leaves it off.
        String type = planProgram.getString("suppqtyexceptiontype");
        return "B".equals(type);
    }
}
