/*
 * Holds named formula variables. getPreDefinedParams returns the live map, so later additions are
 * visible to anyone holding it.
 */
package kd.mmc.pdm.business.formula;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式执行上下文：预置参数按名称作为公式变量
 */
public class ExprContext {

    private final Map<String, Object> preDefinedParams = new HashMap<String, Object>(4);

    public void addPreDefinedParam(String name, Object value) {
        // Adding a name that already exists replaces its earlier value.
        preDefinedParams.put(name, value);
    }

    public Map<String, Object> getPreDefinedParams() {
        return preDefinedParams;
    }
}
