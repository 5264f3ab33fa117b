/*
 * Loads purchase-order plan rows as condition infos, keyed by order id.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 采购订单条款加载器
 */
public class PmPurOrderLoader implements ICoreBillLoader {

    @Override
    public Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds) {
        // The entity name is fixed, so an id that belongs to a sales order finds nothing here.
        return ConditionServiceHelper.loadOrderConditionInfos(coreBillIds, "pm_purorder");
    }
}
