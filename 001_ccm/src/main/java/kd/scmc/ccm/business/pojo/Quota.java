/*
 * Holds one credit limit for a single quota type and currency unit: the granted limit, the
 * remaining balance, the balance before an operation, and the scheme archive rows the limit came
 * from. reduce and increase change only the balance, and increaseQuota changes only the limit.
 * Nothing stops the balance going below zero. getMainArchive picks, from those rows, the archive
 * whose archivetype is "normal", and throws a business exception naming the scheme when there is
 * none.
 */
package kd.scmc.ccm.business.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class Quota {

    /** 信控类型 */
    public static final String TYPE_AMOUNT = "amount";// 金额
    public static final String TYPE_QTY = "qty"; // 数量
    public static final String TYPE_DAY = "days";// 天数
    public static final String TYPE_TIMES = "times";// 次数
    public static final String TYPE_OVERDUEAMT = "overdueamt"; // 逾期金额
    /** 预警类型 */
    public static final String TYPE_PRIVILEGEAMT = "privilegeamt";// 金额预警
    public static final String TYPE_PRIVILEGEDAY = "privilegeday";// 天数预警

    /**
     * Kind of limit as a plain string; the TYPE_ constants above name the values the code spells
     * out, but the setter accepts any string.
     */
    private String quotaType;
    /**
     * Currency id; stays 0 until set.
     */
    private long unit;// 币别
    private BigDecimal quota;// 额度
    /**
     * Not touched by reduce or increase, so a caller must copy the balance here itself to keep the
     * value from before an operation.
     */
    private BigDecimal oldBalance;// 操作前的剩余额度
    private BigDecimal balance;// 剩余额度
    /**
     * Starts as an empty list, never null by default; the setter stores the caller's list itself,
     * so later changes to that list show up here.
     */
    private List<DynamicObject> rawArchives = new ArrayList<>();

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    /**
     * 额度扣减，可用额度=可用额度-扣减额度
     */
    public void reduce(BigDecimal reduceValue) {
        // balance must be set first, or the subtraction throws NullPointerException. Example:
        // balance 100 reduced by 30 gives 70, and reduced by 150 gives -50, since no floor is
        // applied.
        this.balance = this.balance.subtract(reduceValue);
    }

    /**
     * 额度恢复，可用额度=可用额度+增加额度
     */
    public void increase(BigDecimal increaseValue) {
        // A negative increaseValue lowers the balance; for example, 70 plus -20 gives 50.
        this.balance = this.balance.add(increaseValue);
    }

    /**
     * 赋权/额度授权，额度=额度+增加额度
     */
    public void increaseQuota(BigDecimal increaseValue) {
        // Raises the limit but leaves balance unchanged. For example, quota 1000 plus 200 gives
        // 1200 while the balance stays where it was.
        this.quota = this.quota.add(increaseValue);
    }

    /**
     * 信控档案关联的信控方案数据
     */
    public List<DynamicObject> getRawArchives() {
        // Returns the live list, so adding or removing rows through it changes this quota's
        // archives.
        return rawArchives;
    }

    public void setRawArchives(List<DynamicObject> rawArchives) {
        this.rawArchives = rawArchives;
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

    public BigDecimal getOldBalance() {
        return oldBalance;
    }

    public void setOldBalance(BigDecimal oldBalance) {
        this.oldBalance = oldBalance;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public DynamicObject getMainArchive() {
        // Scans in list order and returns the first "normal" row, so with duplicates the earliest
        // wins.
        for (DynamicObject rawArchive : rawArchives) {
            if (Objects.equals("normal", rawArchive.getString("archivetype"))) {
                return rawArchive;
            }
        }
        String messageTemplate = ResManager.loadKDString("信用管理的信控方案：“%s”找不到主档案。",
                "Quota_0", "scmc-ccm-business");
        // The scheme name is read from the first row. With an empty list, get(0) throws
        // IndexOutOfBoundsException before the business exception is built.
        throw new KDBizException(String.format(messageTemplate, rawArchives.get(0).getLocaleString("scheme.name")));
    }
}
