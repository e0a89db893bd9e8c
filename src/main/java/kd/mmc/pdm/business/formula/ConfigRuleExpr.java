/*
 * Wraps a formula string and evaluates it with FormulaEngine, passing the context's predefined
 * parameters as the formula's variables.
 */
package kd.mmc.pdm.business.formula;

import kd.bos.formula.platform.engine.FormulaEngine;

/**
 * 配置规则公式：公式文本交公式引擎执行，上下文的预置参数即公式变量。
 * 规则类型不影响求值：选择公式（2）返回布尔值，表达式公式（3）返回字段值Map
 */
public class ConfigRuleExpr {

    private final String formula;

    public ConfigRuleExpr(String formula, String type) {
        this.formula = formula;
    }

    public Object execute(ExprContext ctx) throws Exception {
        return FormulaEngine.execute(formula, ctx.getPreDefinedParams());
    }
}
