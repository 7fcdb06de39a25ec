/*
 * A plain bean with the fields shared by every summary row: dimension and dimension value as
 * display strings, the scheme name and the scheme id. The amount, day and overdue-amount results
 * extend it.
 */
package kd.scmc.ccm.business.analysesum;

/**
 * 汇总查询结果的共有部分：维度、维度值与方案
 */
public class AnalyseSumResult {

    private String dimension;
    private String dimensionValue;
    private String scheme;
    /**
     * schemeId is a boxed Long, so it stays null until it is set.
     */
    private Long schemeId;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }
}
