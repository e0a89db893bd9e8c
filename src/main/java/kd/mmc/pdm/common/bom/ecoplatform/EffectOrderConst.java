package kd.mmc.pdm.common.bom.ecoplatform;

/**
 * 工程变更影响订单常量：单据类型ID
 */
public class EffectOrderConst {

    /**
     * 单据类型：工程变更影响订单记录
     */
    public static final Long BILLTYPEID_ECOEFFECTORDERBILL = 1930001L;

    /**
     * 单据类型：生产组件清单（影响的订单为生产订单）
     */
    public static final Long BILLTYPEID_POMMFTSTOCK = 1930002L;

    /**
     * 单据类型：委外组件清单（影响的订单为委外订单）
     */
    public static final Long BILLTYPEID_OMMFTSTOCK = 1930003L;
}
