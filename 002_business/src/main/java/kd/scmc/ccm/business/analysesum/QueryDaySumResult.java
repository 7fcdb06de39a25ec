/*
 * A summary row for days. It adds credit days, temporary days and the largest overdue day count to
 * the shared fields. Each is a BigDecimal that is null until set.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 逾期天数汇总：维度、方案、信用天数、临时天数与距今最久远的逾期天数
 */
public class QueryDaySumResult extends AnalyseSumResult {

    private BigDecimal quotaDay;
    private BigDecimal quotaTmpDay;
    /**
     * Holds a single maximum, not a sum or a list.
     */
    private BigDecimal maxOverdueDay;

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
