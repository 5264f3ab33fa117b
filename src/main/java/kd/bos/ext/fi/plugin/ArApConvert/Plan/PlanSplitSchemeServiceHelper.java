package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拆分方案服务
 */
public class PlanSplitSchemeServiceHelper {

    /**
     * The dimension field names of the scheme's rows, in row order, as a new list.
     */
    public static List<String> getDimensionsByScheme(DynamicObject scheme) {
        List<String> dimensions = new ArrayList<>(8);
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            dimensions.add(entry.getString("dimension"));
        }
        return dimensions;
    }
}
