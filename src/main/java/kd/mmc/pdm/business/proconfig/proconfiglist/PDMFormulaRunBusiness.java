/*
 * Runs configuration rule formulas by type code. Type 2 reduces selection formulas to one boolean,
 * and type 3 merges the field maps that expression formulas return into one JSONObject. Types 1
 * and 4 return true without evaluating anything. Each formula becomes a ConfigRuleExpr with its
 * type code and runs in a new ExprContext whose only predefined parameter, params, is the whole
 * varValues map. Custom PDM functions are registered with FormulaEngine at the start of every run.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.mmc.pdm.business.formula.ConfigRuleExpr;
import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;

public class PDMFormulaRunBusiness {
    private static PDMFormulaRunBusiness pdmFormulaRunBusiness;

    private PDMFormulaRunBusiness() {
    }

    public static PDMFormulaRunBusiness getInstance() {
        if (pdmFormulaRunBusiness == null) {
            pdmFormulaRunBusiness = new PDMFormulaRunBusiness();
        }
        return pdmFormulaRunBusiness;
    }

    /***
     * 该公式上下文暂定设定为一个参数params,里面包含varValues的所有对应值
     */
    public Object runFormula(String formulaType, Set<String> formulaList, Map<String, List<Object>> varValues) {
        // Runs on every call, even when formulaType is null or unhandled, so the custom functions
        // are registered before any formula is built.
        FormulaEngine.registerFunctions(new PDMCustFormulaFuntions());

        // A null or unrecognized type returns Boolean.FALSE; for example "5" falls through the
        // default branch.
        Object retObj = Boolean.FALSE;
        if (formulaType == null) {
            return retObj;
        }
        switch (formulaType) {
            case "1":
                retObj = requirement();
                break;
            case "2":
                retObj = choose(formulaList, varValues);
                break;
            case "3":
                retObj = expression(formulaList, varValues);
                break;
            case "4":
                retObj = control();
                break;
            default:
                break;
        }
        return retObj;
    }


    private boolean requirement() {
        return true;
    }


    /***
     * 依次执行选择公式，遇到结果为false时停止并返回false
     */
    private boolean choose(Set<String> formulaList, Map<String, List<Object>> varValues) {
        // An empty formula set yields true. A result that is not a Boolean leaves the flag
        // unchanged, so that formula cannot cause a failure by itself. Formulas run in the Set's
        // iteration order.
        boolean retFlag = true;
        for (String formula : formulaList) {
            try {
                ConfigRuleExpr expr = new ConfigRuleExpr(formula, "2");
                ExprContext ctx = new ExprContext();
                ctx.addPreDefinedParam("params", varValues);

                Object obj = expr.execute(ctx);
                if (obj instanceof Boolean) {
                    retFlag = (Boolean) obj;
                }
            } catch (Exception e) {
                // A failure in any formula ends the whole check, and the engine's message fills
                // the %s placeholder.
                throw new KDBizException(e, new ErrorCode("mmc.pdm.formulaException", ResManager.loadKDString("公式执行失败,请检查公式语法是否正确(%s)。", "PDMErrorCode_4", "mmc-pdm-common")), new Object[]{e.getMessage()});
            }
            if (!retFlag) {
                break;
            }
        }
        return retFlag;
    }

    /****
     * 依次执行表达式公式，合并返回的字段值；结果不是Map时停止
     */
    private JSONObject expression(Set<String> formulaList, Map<String, List<Object>> varValues) {
        JSONObject retObj = new JSONObject();
        for (String formula : formulaList) {
            try {
                ConfigRuleExpr expr = new ConfigRuleExpr(formula, "3");
                ExprContext ctx = new ExprContext();
                ctx.addPreDefinedParam("params", varValues);

                Object obj = expr.execute(ctx);
                Map<String, Object> map = null;
                // A non-Map result, including null, stops the loop but keeps the fields merged so
                // far. A later formula overwrites an earlier value for the same field: {a:1} then
                // {a:2,b:3} gives {a:2,b:3}.
                if (obj instanceof Map) {
                    map = (Map) obj;
                }
                if (map != null) {
                    Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        String field = entry.getKey();
                        Object value = entry.getValue();
                        retObj.put(field, value);
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("mmc.pdm.formulaException", ResManager.loadKDString("公式执行失败,请检查公式语法是否正确(%s)。", "PDMErrorCode_4", "mmc-pdm-common")), new Object[]{e.getMessage()});
            }
        }
        return retObj;
    }

    private boolean control() {
        return true;
    }

}
