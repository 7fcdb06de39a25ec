/*
 * A summary row for overdue amounts. It adds a currency name and id to the shared dimension and
 * scheme fields, and keeps the quota amount, the temporary amount and the actual overdue amount
 * side by side.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 逾期金额汇总：维度、方案、币种、信用额度金额、临时额度金额与实际逾期金额
 */
public class QueryOverdueAmtResult extends AnalyseSumResult {

    private String currency;
    private Long currencyId;
    /**
     * The three amounts are stored independently. Nothing here compares the actual amount with
     * either quota; that is left to whoever reads the row.
     */
    private BigDecimal quotaOverdueAmt;
    private BigDecimal tmpOverdueAmt;
    private BigDecimal actualOverdueAmt;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getQuotaOverdueAmt() {
        return quotaOverdueAmt;
    }

    public void setQuotaOverdueAmt(BigDecimal quotaOverdueAmt) {
        this.quotaOverdueAmt = quotaOverdueAmt;
    }

    public BigDecimal getTmpOverdueAmt() {
        return tmpOverdueAmt;
    }

    public void setTmpOverdueAmt(BigDecimal tmpOverdueAmt) {
        this.tmpOverdueAmt = tmpOverdueAmt;
    }

    public BigDecimal getActualOverdueAmt() {
        return actualOverdueAmt;
    }

    public void setActualOverdueAmt(BigDecimal actualOverdueAmt) {
        this.actualOverdueAmt = actualOverdueAmt;
    }
}
