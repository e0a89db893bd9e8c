package kd.bos.entity.botp;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in host: a conversion rule, as the module ships it (convertrules/*.json on the class path):
 * {"id", "source", "target", "enabled", "default", "rows": the source entry path whose rows make
 * target rows ("entryentity.subentryentityafter"), "groupBy": an expression; source rows with equal
 * values go into one target bill, "targetId": an expression giving an existing target bill to update
 * (absent: a new bill per group), "entry": the target entry, "rowId": an expression giving the target
 * row to update (a row with that id is added when missing; absent: a new row per source row), "head"
 * and "fields": target field → expression over the source}. An expression reads a field of the head
 * by its name and a field of an entry row as "entryname.field".
 */
public class ConvertRuleElement {
    private final JSONObject rule;

    public ConvertRuleElement(JSONObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public boolean isEnabled() {
        return rule.getBooleanValue("enabled");
    }

    public boolean isDefRule() {
        return rule.getBooleanValue("default");
    }

    public String getSourceEntityNumber() {
        return rule.getString("source");
    }

    public String getTargetEntityNumber() {
        return rule.getString("target");
    }

    public JSONObject getRule() {
        return rule;
    }
}
