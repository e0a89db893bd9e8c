package kd.mmc.pdm.common.util;

/**
 * PDM公式自定义函数：注册到公式引擎后，公式中按方法名直接调用；配置规则公式目前只用引擎自带的运算
 */
public class PDMCustFormulaFuntions {
}
