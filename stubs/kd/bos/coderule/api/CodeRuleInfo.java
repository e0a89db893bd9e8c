package kd.bos.coderule.api;

/** Stand-in host: a code rule found by CodeRuleServiceHelper.getCodeRule (the record of bos_coderule). */
public class CodeRuleInfo {
    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
