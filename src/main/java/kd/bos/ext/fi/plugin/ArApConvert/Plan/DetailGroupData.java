package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组数据：the detail entries that share one set of dimension values, and their summed amounts.
 */
public class DetailGroupData {

    private int splitDimensionId;
    private List<Integer> detailEntryIndexs;
    private BigDecimal priceTaxTotal;
    private BigDecimal priceTaxTotalLocal;
    private Map<String, Object> dimensionMap;

    public int getSplitDimensionId() {
        return splitDimensionId;
    }

    public void setSplitDimensionId(int splitDimensionId) {
        this.splitDimensionId = splitDimensionId;
    }

    public List<Integer> getDetailEntryIndexs() {
        return detailEntryIndexs;
    }

    public void setDetailEntryIndexs(List<Integer> detailEntryIndexs) {
        this.detailEntryIndexs = detailEntryIndexs;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    /**
     * Field name to value, in dimension order.
     */
    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    /**
     * Copies the values into a new map, so that the caller may clear and reuse the list.
     */
    public void setDimensionMap(List<DimensionValue> dimensionValues) {
        this.dimensionMap = new LinkedHashMap<>(dimensionValues.size());
        for (DimensionValue dimensionValue : dimensionValues) {
            dimensionMap.put(dimensionValue.getDimensionKey(), dimensionValue.getDimensionValue());
        }
    }

    /**
     * Keeps the given map, which the split rows of one group share.
     */
    public void setDimensionMap(Map<String, Object> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }
}
