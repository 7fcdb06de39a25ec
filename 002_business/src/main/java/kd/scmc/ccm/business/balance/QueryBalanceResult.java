/*
 * A bean for one archive's balance query result: scheme id and name, the dimension value as text,
 * the quota, the available balance, and a ready-made message.
 */
package kd.scmc.ccm.business.balance;

import java.math.BigDecimal;

/**
 * 可用额度查询结果：方案、维度值、额度、可用余额与提示信息
 */
public class QueryBalanceResult {

    /**
     * schemeId is a primitive long, so it reads 0 until set, unlike the boxed id in the summary
     * results.
     */
    private long schemeId;
    private String schemeName;
    private String dimensionValue;
    /**
     * quota and balance are copied from the archive as is; this class derives nothing.
     */
    private BigDecimal quota;
    private BigDecimal balance;
    private String message;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
