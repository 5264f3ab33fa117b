package kd.bos.ext.fi.plugin.ArApConvert.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应收应付系统参数
 */
public class SystemParameterHelper {

    /**
     * The org's plan-settlement parameter, from ar_parameter or ap_parameter by org id; false when
     * the org has none.
     */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingleFromCache(orgId, isAr ? "ar_parameter" : "ap_parameter");
        return parameter != null && parameter.getBoolean("isplansettle");
    }
}
