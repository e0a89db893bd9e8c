/*
 * Records change entries that have reached status C in pdm_ecoesendrecord, at most once per entry.
 * It first loads the entry ids already recorded, then queries pdm_ecobom_entryf7 for which of the
 * given entries are at status C. New records are saved only for entries not yet recorded, and all
 * records from one call share a creation time.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更分录评估状态更新工具
 */
public class EcoEstimateStatusUpdateUtils {

    /**
     * 记录评估完毕（评估状态为C）的变更分录，每个分录只记一次
     * 
     * @param ecoBomEntryIdSet 更新过的变更分录ID
     */
    public static void addEsEndRecord(Set<Long> ecoBomEntryIdSet) {
        // Null or empty input returns before any query is run.
        if (ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()) {
            return;
        }
        // 已记录的分录
        Set<Long> recordedIdSet = new HashSet<Long>(16);
        DynamicObjectCollection records = QueryServiceHelper.query("pdm_ecoesendrecord", "ecobomentryid",
                new QFilter[] { new QFilter("ecobomentryid", "in", ecoBomEntryIdSet) });
        for (DynamicObject record : records) {
            recordedIdSet.add(record.getLong("ecobomentryid"));
        }
        QFilter filter = new QFilter("entryid", "in", ecoBomEntryIdSet);
        filter.and(new QFilter("estimatestatus", "=", "C"));
        // Given entries whose status is not C are ignored, so they can be recorded by a later call
        // once they reach C.
        DynamicObjectCollection ends = QueryServiceHelper.query("pdm_ecobom_entryf7", "entryid,ecobomid,acttime",
                new QFilter[] { filter });
        List<DynamicObject> newRecords = new ArrayList<DynamicObject>(16);
        // One timestamp is used for every record created in this call.
        Date now = new Date();
        for (DynamicObject end : ends) {
            // Set.add returns false both for entries already recorded and for an entry id that
            // appears again in this query, so an entry returned twice gets one record.
            if (!recordedIdSet.add(end.getLong("entryid"))) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pdm_ecoesendrecord");
            record.set("ecobomentryid", end.getLong("entryid"));
            record.set("ecobomid", end.getLong("ecobomid"));
            record.set("acttime", end.getDate("acttime"));
            record.set("createtime", now);
            newRecords.add(record);
        }
        if (!newRecords.isEmpty()) {
            // The save is skipped when nothing new was found.
            SaveServiceHelper.save(newRecords.toArray(new DynamicObject[newRecords.size()]));
        }
    }
}
