package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 逾期天数汇总：维度、方案、信用天数、临时天数与距今最久远的逾期天数
 */
public class QueryDaySumResult {

    private String dimension;
    private String dimensionValue;
    private String scheme;
    private Long schemeId;
    private BigDecimal quotaDay;
    private BigDecimal quotaTmpDay;
    private BigDecimal maxOverdueDay;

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

    public BigDecimal getQuotaDay() {
        return quotaDay;
    }

    public void setQuotaDay(BigDecimal quotaDay) {
        this.quotaDay = quotaDay;
    }

    public BigDecimal getQuotaTmpDay() {
        return quotaTmpDay;
    }

    public void setQuotaTmpDay(BigDecimal quotaTmpDay) {
        this.quotaTmpDay = quotaTmpDay;
    }

    public BigDecimal getMaxOverdueDay() {
        return maxOverdueDay;
    }

    public void setMaxOverdueDay(BigDecimal maxOverdueDay) {
        this.maxOverdueDay = maxOverdueDay;
    }
}
