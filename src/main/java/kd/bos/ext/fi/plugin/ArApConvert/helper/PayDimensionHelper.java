package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 支付维度：the pay dimension of a bill and its mapping from bill fields to dimension fields.
 */
public class PayDimensionHelper {

    public static boolean hasPayDimension(DynamicObject bill) {
        return bill.getDynamicObject("paydimension") != null;
    }

    public static Long getPayDimensionId(DynamicObject bill) {
        return bill.getLong("paydimension.id");
    }

    /**
     * The pay dimension's mapping rows for the given bill entity.
     */
    public static DimFieldMappingResult getDimFieldMapping(String entityName, Long payDimensionId) {
        DimFieldMappingResult result = new DimFieldMappingResult();
        DynamicObject payDimension = BusinessDataServiceHelper.loadSingleFromCache(payDimensionId, "fi_paydimension");
        if (payDimension != null) {
            for (DynamicObject entry : payDimension.getDynamicObjectCollection("entryentity")) {
                if (entityName.equals(entry.getString("billentity"))) {
                    result.entries.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Bill detail field to dimension field, in row order.
     */
    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult result) {
        LinkedHashMap<String, String> mappings = new LinkedHashMap<>(8);
        for (DynamicObject entry : result.entries) {
            mappings.put(entry.getString("billfield"), entry.getString("dimfield"));
        }
        return mappings;
    }

    /**
     * 支付维度字段映射
     */
    public static class DimFieldMappingResult {

        private final List<DynamicObject> entries = new ArrayList<>(8);
    }
}
