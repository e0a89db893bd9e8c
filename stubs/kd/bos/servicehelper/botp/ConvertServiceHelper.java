package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Expr;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Stand-in host: conversion (push) of source bills into target bills by a conversion rule (see
 * ConvertRuleElement): the rule given, else the enabled default rule, else the only enabled one. The
 * target bills are built in memory, existing ones loaded and changed; a new target bill with a billno
 * field gets its number from the code rule of its entity and org, when there is one. Nothing is saved.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertRuleElement rule = findRule(args);
        if (rule == null) {
            return new ConvertOperationResult("no conversion rule from " + args.getSourceEntityNumber() + " to "
                    + args.getTargetEntityNumber() + (args.getRuleId() == null ? "" : " with id " + args.getRuleId()));
        }
        JSONObject r = rule.getRule();
        String target = args.getTargetEntityNumber();
        ConvertOperationResult result = new ConvertOperationResult("");
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        List<DynamicObject> newTargets = new ArrayList<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = EntityStore.load(args.getSourceEntityNumber(), selected.getPrimaryKeyValue());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport("source bill " + selected.getPrimaryKeyValue() + " not found"));
                continue;
            }
            String fail = null;
            for (Map<String, DynamicObject> rowContext : rows(source, r.getString("rows"))) {
                Function<String, Object> values = path -> value(rowContext, path);
                Object group = eval(r.getString("groupBy"), values);
                DynamicObject bill = targets.get(group);
                if (bill == null) {
                    if (r.getString("targetId") != null) {
                        Object targetId = eval(r.getString("targetId"), values);
                        bill = EntityStore.load(target, targetId);
                        if (bill == null) {
                            fail = target + " " + targetId + " not found";
                            continue;
                        }
                    } else {
                        bill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
                        newTargets.add(bill);
                    }
                    map(r.getJSONObject("head"), bill, values);
                    targets.put(group, bill);
                }
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(r.getString("entry"));
                DynamicObject row = null;
                if (r.getString("rowId") != null) {
                    Object rowId = eval(r.getString("rowId"), values);
                    for (DynamicObject existing : entry) {
                        if (String.valueOf(existing.getPkValue()).equals(String.valueOf(rowId))) {
                            row = existing;
                        }
                    }
                    if (row == null) {
                        row = entry.addNew();
                        row.set("id", rowId);
                    }
                } else {
                    row = entry.addNew();
                }
                map(r.getJSONObject("fields"), row, values);
            }
            result.getBillReports().add(new SourceBillReport(fail));
        }
        for (DynamicObject bill : newTargets) {
            number(target, bill);
        }
        result.getTargets().addAll(targets.values());
        return result;
    }

    private static ConvertRuleElement findRule(PushArgs args) {
        List<ConvertRuleElement> enabled = new ArrayList<>();
        for (ConvertRuleElement rule : ConvertRuleCache.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber())) {
            if (args.getRuleId() != null && args.getRuleId().equals(rule.getId())) {
                return rule;
            }
            if (args.getRuleId() == null && rule.isEnabled()) {
                if (rule.isDefRule()) {
                    return rule;
                }
                enabled.add(rule);
            }
        }
        return enabled.size() == 1 ? enabled.get(0) : null;
    }

    /** Each row of the entry path with its parent rows, by entry name ("" for the head). */
    private static List<Map<String, DynamicObject>> rows(DynamicObject head, String path) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Map<String, DynamicObject> context = new LinkedHashMap<>();
        context.put("", head);
        rows.add(context);
        String parentName = "";
        for (String entryName : path.split("\\.")) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> parent : rows) {
                for (DynamicObject row : parent.get(parentName).getDynamicObjectCollection(entryName)) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(parent);
                    c.put(entryName, row);
                    next.add(c);
                }
            }
            rows = next;
            parentName = entryName;
        }
        return rows;
    }

    /** "field" of the head or "entryname.field" of that entry's row; a reference gives its id. */
    private static Object value(Map<String, DynamicObject> context, String path) {
        int dot = path.lastIndexOf('.');
        DynamicObject obj = context.get(dot < 0 ? "" : path.substring(path.lastIndexOf('.', dot - 1) + 1, dot));
        if (obj == null) {
            throw new IllegalArgumentException("conversion rule: no source row for " + path);
        }
        Object v = obj.get(path.substring(dot + 1));
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Object eval(String expr, Function<String, Object> values) {
        return expr == null ? null : Expr.parse(expr).eval(values);
    }

    private static void map(JSONObject fields, DynamicObject target, Function<String, Object> values) {
        for (String field : fields == null ? new ArrayList<String>() : fields.keySet()) {
            target.set(field, eval(fields.getString(field), values));
        }
    }

    private static void number(String entity, DynamicObject bill) {
        if (!bill.containsProperty("billno") || bill.getString("billno") != null && !bill.getString("billno").isEmpty()
                || !bill.containsProperty("org")) {
            return;
        }
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity, bill, String.valueOf(bill.getLong("org")));
        if (codeRule != null) {
            bill.set("billno", CodeRuleServiceHelper.getNumber(codeRule, bill));
        }
    }
}
