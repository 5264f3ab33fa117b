package kd.bos.ext.fi.plugin.ArApConvert.Plan;

/**
 * 计划拆分全局开关, read from system properties; each is false unless set to true.
 */
public class PlanSplitServiceHelper {

    /**
     * 不开启计划结算时，是否按物料拆分到计划行
     */
    public static boolean allowMaterialSplitPlanEntry() {
        return Boolean.getBoolean("plansplit.allowmaterialsplitplanentry");
    }

    /**
     * 是否按核心单据拆分
     */
    public static boolean isSplitByCoreBill() {
        return Boolean.getBoolean("plansplit.splitbycorebill");
    }

    /**
     * 单据无付款条件时，是否加载核心单据的计划信息
     */
    public static boolean isLoadOrderPlanInfo() {
        return Boolean.getBoolean("plansplit.loadorderplaninfo");
    }
}
