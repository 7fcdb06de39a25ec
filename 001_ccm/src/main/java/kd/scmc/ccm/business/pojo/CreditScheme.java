/*
 * Describes a credit calculation scheme: its dimension of roles, currency and single-currency
 * flag, exchange-rate table, quota type, org scopes, defaults such as quota, days and archive
 * creation, and one BillStrategy per bill entity. Per-bill lookups go through getBillStrategy,
 * which resolves the strategy by entity key, either given directly or taken from a CreditContext.
 * Recalculation strategies, expressions, value getters and entity configs therefore all come from
 * the same matched strategy. The overdue query mapper reads the org scopes, currency, quota type
 * and dimension roles from it to build its filter.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * <p>
 * 授信计算方案配置.
 * </p>
 */

public class CreditScheme implements Serializable {

    private long id;
    private String number;
    private String name;
    private Dimension dimension;
    /**
     * Currency id that the mapper compares against the bill currency field, when single-currency
     * control is on for an overdue-amount quota.
     */
    private long currency;
    private boolean singleCurrencyControl; // 多币别是否单币控制
    private long exchangeRateTable;
    private QuotaType quotaType;

    /**
     * Marked transient, so Java serialization does not write the strategies and a deserialized
     * scheme does not carry them.
     */
    private transient List<BillStrategy> billStrategies = new ArrayList<>();
    private boolean globalScheme;
    /**
     * An empty list leaves the mapper's query unrestricted by org.
     */
    private List<Long> orgScopes = new LinkedList<>();
    /* 单据状态 */
    private String bizstate;
    /* 使用范围 */
    private String orgscope;
    /* 是否自动生成档案 */
    private boolean autocreatearchive;
    /* 默认校验类型编码number */
    private String checktypenumber;
    /* 校验类型失效期 */
    private String validity;
    /* 默认信用额度 */
    private BigDecimal defaultquota;
    /* 默认授信期限 */
    private BigDecimal defaultdays;
    /* 本次检查年初日期 */
    private Date yearbegindate;
    /* 反向操作时是否加载所有匹配单据策略的流水 */
    private boolean reverseForAllBS;

    /**
     * Scans the strategies in list order and returns the first whose key equals entityKey, with
     * null matching null. When none match it throws IllegalArgumentException instead of returning
     * null, and duplicates after the first are never reached.
     */
    public BillStrategy getBillStrategy(String entityKey) {
        for (BillStrategy billSetting : this.billStrategies) {
            if (Objects.equals(billSetting.getEntityKey(), entityKey)) {
                return billSetting;
            }
        }
        throw new IllegalArgumentException("Unsupported entityKey=" + entityKey);
    }

    /**
     * 重算策略：该实体的单据策略
     */
    public RecalculateStrategy getRecalculateStrategy(String entityKey) {
        // BillStrategy implements RecalculateStrategy, so the matched strategy is returned as is,
        // and an unknown key throws the same way.
        return getBillStrategy(entityKey);
    }

    /**
     * Keyed by the context's entity key, so a context for an entity the scheme lacks makes this
     * throw.
     */
    public List<Expression> getExpressions(CreditContext context) {
        return getBillStrategy(context.getEntityKey()).getExpressions();
    }

    public ValueGetter getValueGetter(CreditContext context, CreditElement element) {
        // May create the matched strategy's ValueGetterManager on this first call, built from that
        // strategy's config.
        BillStrategy billStrategy = getBillStrategy(context.getEntityKey());
        return billStrategy.getValueGetter(element);
    }

    public long getExchangeRateTable() {
        return exchangeRateTable;
    }

    public void setExchangeRateTable(long exchangeRateTable) {
        this.exchangeRateTable = exchangeRateTable;
    }

    public EntityConfig getEntityConfig(CreditContext context) {
        // Returns the matched strategy's config, which is null if setConfig was never called on
        // it.
        return getBillStrategy(context.getEntityKey()).getConfig();
    }

    public List<BillStrategy> getBillStrategies() {
        return billStrategies;
    }

    public void setBillStrategies(List<BillStrategy> billStrategies) {
        this.billStrategies = billStrategies;
    }

    public QuotaType getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(QuotaType quotaType) {
        this.quotaType = quotaType;
    }

    public boolean isGlobalScheme() {
        return globalScheme;
    }

    public void setGlobalScheme(boolean globalScheme) {
        this.globalScheme = globalScheme;
    }

    public List<Long> getOrgScopes() {
        return orgScopes;
    }

    /**
     * Replaces the list outright. A null list makes getOrgScopes return null, which the mapper
     * treats like an empty list.
     */
    public void setOrgScopes(List<Long> orgScopes) {
        this.orgScopes = orgScopes;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns a primitive, so an unset currency reads as 0.
     */
    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public boolean isSingleCurrencyControl() {
        return singleCurrencyControl;
    }

    public void setSingleCurrencyControl(boolean singleCurrencyControl) {
        this.singleCurrencyControl = singleCurrencyControl;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizstate() {
        return bizstate;
    }

    public void setBizstate(String bizstate) {
        this.bizstate = bizstate;
    }

    public String getOrgscope() {
        return orgscope;
    }

    public void setOrgscope(String orgscope) {
        this.orgscope = orgscope;
    }

    public void setAutocreatearchive(boolean autocreatearchive) {
        this.autocreatearchive = autocreatearchive;
    }

    public String getChecktypenumber() {
        return checktypenumber;
    }

    public void setChecktypenumber(String checktypenumber) {
        this.checktypenumber = checktypenumber;
    }

    public boolean isAutocreatearchive() {
        return autocreatearchive;
    }

    public String getValidity() {
        return this.validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public BigDecimal getDefaultquota() {
        return this.defaultquota;
    }

    public void setDefaultquota(BigDecimal defaultquota) {
        this.defaultquota = defaultquota;
    }

    public BigDecimal getDefaultdays() {
        return this.defaultdays;
    }

    public void setDefaultdays(BigDecimal defaultdays) {
        this.defaultdays = defaultdays;
    }

    public Date getYearbegindate() {
        return this.yearbegindate;
    }

    public void setYearbegindate(Date yearbegindate) {
        this.yearbegindate = yearbegindate;
    }

    public boolean isReverseForAllBS() {
        return reverseForAllBS;
    }

    public void setReverseForAllBS(boolean reverseForAllBS) {
        this.reverseForAllBS = reverseForAllBS;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("id=").append(this.id);
        sb.append(", number='").append(this.number).append('\'');
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", dimension=").append(this.dimension);
        sb.append(", currency=").append(this.currency);
        sb.append(", singleCurrencyControl=").append(this.singleCurrencyControl);
        sb.append(", exchangeRateTable=").append(this.exchangeRateTable);
        sb.append(", quotaType=").append(this.quotaType);
        sb.append(", globalScheme=").append(this.globalScheme);
        sb.append(", orgScopes=").append(this.orgScopes);
        sb.append('}');
        return sb.toString();
    }
}
