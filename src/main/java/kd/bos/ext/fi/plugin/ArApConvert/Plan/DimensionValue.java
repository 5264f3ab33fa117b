package kd.bos.ext.fi.plugin.ArApConvert.Plan;

/**
 * 维度值：a dimension field name and the value that one detail entry holds in it.
 */
public class DimensionValue {

    private final String dimensionKey;
    private final Object dimensionValue;

    public DimensionValue(String dimensionKey, Object dimensionValue) {
        this.dimensionKey = dimensionKey;
        this.dimensionValue = dimensionValue;
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    public Object getDimensionValue() {
        return dimensionValue;
    }
}
