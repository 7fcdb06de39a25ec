/*
 * Holds one credit archive for a dimension value: its quota, balance and old balance amounts, and
 * the raw archive records loaded for it. Amounts start at zero and change through add and subtract
 * helpers that replace the immutable BigDecimal. getMainArchive picks the record whose archivetype
 * is "normal". The service writes each balance change both to this object and to that record's
 * fields.
 */
package kd.scmc.ccm.business.service.archive;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

public class CreditArchive implements Serializable {

    private static final long serialVersionUID = -4741796229865341408L;

    private long id;

    /**
     * Transient, and used here only to name the scheme in getMainArchive's error when there are no
     * raw records.
     */
    private transient CreditScheme scheme;

    private DimensionValue dimensionValue;

    private String quotaType;
    private long unit;
    private BigDecimal quota = BigDecimal.ZERO;
    private BigDecimal oldBalance = BigDecimal.ZERO;
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * Transient, and field initializers do not run on deserialization, so a deserialized archive
     * holds null here rather than an empty list.
     */
    private transient List<DynamicObject> rawArchives = new ArrayList<>();

    public CreditArchive() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(DimensionValue dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public CreditScheme getScheme() {
        return this.scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    public List<DynamicObject> getRawArchives() {
        return this.rawArchives;
    }

    public void setRawArchives(List<DynamicObject> rawArchives) {
        this.rawArchives = rawArchives;
    }

    //获得正式档案
    public DynamicObject getMainArchive() {
        DynamicObject mainArchive = null;

        // Returns the first record whose archivetype equals "normal" and ignores later matches;
        // Objects.equals keeps a record with a null type from throwing.
        for (DynamicObject rawArchive : this.rawArchives) {
            if (Objects.equals("normal", rawArchive.getString("archivetype"))) {
                mainArchive = rawArchive;
                return mainArchive;
            }
        }

        // With no "normal" entry this reads the scheme name from the first raw archive, or from
        // the scheme when there is none.
        throw new KDBizException(String.format(ResManager.loadKDString("信用管理的信控方案：“%s”找不到主档案。", "CreditArchive_0", "scmc-ccm-business"), this.rawArchives.isEmpty() ? this.scheme.getName() : this.rawArchives.get(0).getLocaleString("scheme.name")));
    }

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getOldBalance() {
        return this.oldBalance;
    }

    public void setOldBalance(BigDecimal oldBalance) {
        this.oldBalance = oldBalance;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * BigDecimal is immutable, so the sum replaces the field; a negative argument lowers the
     * quota.
     */
    public void increaseQuota(BigDecimal increaseValue) {
        this.quota = this.quota.add(increaseValue);
    }

    public void increaseBalance(BigDecimal increaseValue) {
        this.balance = this.balance.add(increaseValue);
    }

    /**
     * Subtracts with no lower bound: a balance of 100 reduced by 150 becomes -50.
     */
    public void reduceBalance(BigDecimal reduceValue) {
        this.balance = this.balance.subtract(reduceValue);
    }

    @Override
    public String toString() {
        // Leaves out the scheme, dimension value and raw records, so the service's before and
        // after logs of a collection show only these amounts per archive.
        return "{" +
                "id=" + id +
                ", quotaType='" + quotaType + '\'' +
                ", unit=" + unit +
                ", quota=" + quota +
                ", oldBalance=" + oldBalance +
                ", balance=" + balance +
                '}';
    }
}
