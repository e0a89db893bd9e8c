package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in host: code rules. A rule is a record of bos_coderule for an entity (bizobject) and an
 * org; a number is its prefix followed by its next serial, zero-padded to its serial length.
 * Without a rule for the entity and org there is none (null).
 */
public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter[] {
                new QFilter("bizobject", "=", entityNumber), new QFilter("org", "=", Long.valueOf(orgId))});
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue());
    }

    /** The next number of the rule; the serial it takes is kept on the rule. */
    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRule.getId(), "bos_coderule");
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("seriallength")) + "d", serial);
    }
}
