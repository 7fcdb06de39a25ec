/*
 * A summary row for credit amounts. It adds a currency name and id, plus five BigDecimal amounts,
 * to the shared dimension and scheme fields. It is plain getters and setters with no derived
 * values.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信用金额汇总：维度、方案、币种、信用额度、临时额度、已用、已恢复与可用额度
 */
public class QueryAmountSumResult extends AnalyseSumResult {

    private String currency;
    private Long currencyId;
    /**
     * The credit quota and the temporary quota are kept apart. Nothing here adds them together.
     */
    private BigDecimal quotaAmt;
    private BigDecimal quotaTmpAmt;
    /**
     * reduceAmt and increaseAmt hold the used and the restored amounts as the filler sets them.
     */
    private BigDecimal reduceAmt;
    private BigDecimal increaseAmt;
    /**
     * availableQuotaAmt is not computed from the other amounts; whoever fills the row must set it.
     * Every amount reads null until set.
     */
    private BigDecimal availableQuotaAmt;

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

    public BigDecimal getQuotaAmt() {
        return quotaAmt;
    }

    public void setQuotaAmt(BigDecimal quotaAmt) {
        this.quotaAmt = quotaAmt;
    }

    public BigDecimal getQuotaTmpAmt() {
        return quotaTmpAmt;
    }

    public void setQuotaTmpAmt(BigDecimal quotaTmpAmt) {
        this.quotaTmpAmt = quotaTmpAmt;
    }

    public BigDecimal getReduceAmt() {
        return reduceAmt;
    }

    public void setReduceAmt(BigDecimal reduceAmt) {
        this.reduceAmt = reduceAmt;
    }

    public BigDecimal getIncreaseAmt() {
        return increaseAmt;
    }

    public void setIncreaseAmt(BigDecimal increaseAmt) {
        this.increaseAmt = increaseAmt;
    }

    public BigDecimal getAvailableQuotaAmt() {
        return availableQuotaAmt;
    }

    public void setAvailableQuotaAmt(BigDecimal availableQuotaAmt) {
        this.availableQuotaAmt = availableQuotaAmt;
    }
}
