package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 条款服务：reads payment terms and order plan rows as condition infos.
 */
public class ConditionServiceHelper {

    /**
     * The bill's business date, or null when unset.
     */
    public static Date getBasicDate(DynamicObject bill) {
        return bill.getDate("bizdate");
    }

    /**
     * One condition info a row of the term's entry, in row order: the row's rate, due the basic
     * date plus the row's days.
     */
    public static List<ConditionInfo> loadConditionInfo(DynamicObject condition, Date basicDate) {
        List<ConditionInfo> conditionInfos = new ArrayList<>(8);
        for (DynamicObject entry : condition.getDynamicObjectCollection("entry")) {
            Calendar dueDate = Calendar.getInstance();
            dueDate.setTime(basicDate);
            dueDate.add(Calendar.DAY_OF_MONTH, entry.getInt("days"));
            conditionInfos.add(new ConditionInfo(entry.getBigDecimal("rate"), dueDate.getTime()));
        }
        return conditionInfos;
    }

    /**
     * The plan rows of each order of the given entity, by order id; an id with no order, or an
     * order with no plan rows, is left out.
     */
    public static Map<Long, List<ConditionInfo>> loadOrderConditionInfos(Set<Long> orderIds, String orderEntityName) {
        Map<Long, List<ConditionInfo>> result = new HashMap<>(orderIds.size());
        for (Long orderId : orderIds) {
            DynamicObject order = BusinessDataServiceHelper.loadSingleFromCache(orderId, orderEntityName);
            if (order == null || order.getDynamicObjectCollection("planentry").isEmpty()) {
                continue;
            }
            List<ConditionInfo> conditionInfos = new ArrayList<>(8);
            for (DynamicObject planEntry : order.getDynamicObjectCollection("planentry")) {
                conditionInfos.add(new ConditionInfo(planEntry.getBigDecimal("planrate"), planEntry.getDate("plandate")));
            }
            result.put(orderId, conditionInfos);
        }
        return result;
    }
}
