/*
 * Carries one credit-control journal entry. It records the scheme, organisation, archive,
 * dimension value, quota type and the bill and entry it came from, with the amount both in its
 * original currency and in the converted unit. Callers fill it through setters, may take a shallow
 * copy for a variant, and then call toDynamicObject, which fills a ccm_journal data object that is
 * created on the first call and then kept on the instance. Dimension roles are written into
 * role-specific fields chosen by DimensionEntryFieldMapper for the dimension's id.
 */
package kd.scmc.ccm.business.pojo.journal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;

/**
 * 信控流水
 */
public class Journal implements Cloneable {
    // 卡片相关
    private long archiveId;
    private long org;
    /**
     * Stored and printed but not written by toDynamicObject.
     */
    private long journalId;//信控流水id
    private long billId;//单据id
    private long mainBillId;//主单据id
    private String mainEntityKey;//主单据标识
    private String billNo;// 单号
    private String entityKey;
    private String entryKey;
    //维度属性
    private DimensionValue dimensionValue;
    private String quotaType;
    /**
     * originalAmount is in originalUnit, while amount is in unit. Nothing here multiplies by
     * conversionRate, so the caller keeps the two amounts consistent.
     */
    private long originalUnit;
    private BigDecimal originalAmount;
    private BigDecimal conversionRate;     // 汇率
    private long unit;// 币种
    private BigDecimal amount; // 额度
    /**
     * Needed by toDynamicObject, which reads its id and fails with NullPointerException if no
     * scheme is set.
     */
    private transient CreditScheme creditScheme;
    private long entryId;
    /**
     * Written to the action field as given; it is kept separate from op, the operation being run.
     */
    private String action;
    // 执行时的操作
    private String op;
    // direction 用来区分公式的 非扣减的额度 和扣减的额度
    private String direction;

    // 缓存的 dynamic journal;
    private transient DynamicObject journal;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public CreditScheme getScheme() {
        return creditScheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.creditScheme = scheme;
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(DimensionValue dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public long getOriginalUnit() {
        return originalUnit;
    }

    public void setOriginalUnit(long originalUnit) {
        this.originalUnit = originalUnit;
    }

    public BigDecimal getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(BigDecimal originalAmount) {
        this.originalAmount = originalAmount;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(BigDecimal conversionRate) {
        this.conversionRate = conversionRate;
    }

    public long getJournalId() {
        return journalId;
    }

    public void setJournalId(long journalId) {
        this.journalId = journalId;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public long getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(long archiveId) {
        this.archiveId = archiveId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Shallow copy: dimensionValue, creditScheme and the cached data object are shared with the
     * original. Calling toDynamicObject on both therefore writes into the same object. The catch
     * should not be reached, since the class implements Cloneable.
     */
    public Journal copy() {
        try {
            return (Journal)clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first call creates a new ccm_journal object. Later calls overwrite the fields of that
     * same object. dimensionValue and creditScheme must both be set.
     */
    public DynamicObject toDynamicObject() {
        if (journal == null) {
            journal = BusinessDataServiceHelper.newDynamicObject("ccm_journal");
        }
        // 设置维度属性
        long dimensionId = dimensionValue.getDimension().getId();
        // dimension field mapping for diff dimension.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimensionId);
        // These key lists are read by the same index as the dimension's roles, so they need at
        // least as many entries as there are roles; otherwise get(i) throws.
        List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
        List<String> fieldKeys = mapper.getRoleFieldKeys();
        List<Role> roles = dimensionValue.getDimension().getRoles();
        Map<Role, Object> valueMap = dimensionValue.getValueMap();
        for (int i=0; i<roles.size(); i++) {
            // The type field for slot i gets the basedata entity key that the mapper links to that
            // field key.
            journal.set(fieldTypeKeys.get(i), mapper.getBaseDataKey(fieldTypeKeys.get(i)));
            // The lookup succeeds for any Role with the same role type because of Role.equals, and
            // writes null when the map has no value for the role.
            journal.set(fieldKeys.get(i), valueMap.get(roles.get(i)));
        }

        // Only the scheme's id is stored, not the scheme object.
        journal.set("scheme", creditScheme.getId()); // 方案id
        journal.set("org", org);
        journal.set("dimension", dimensionId);
        journal.set("dimensionvalue", dimensionValue.getValue()); // 维度属性值
        journal.set("archiveid", archiveId);
        journal.set("quotatype", quotaType);
        journal.set("originalunit", originalUnit);
        journal.set("originalamount", originalAmount);
        journal.set("conversionRate", conversionRate);
        journal.set("unit", unit);
        journal.set("amount", amount);
        journal.set("entitykey", entityKey);
        journal.set("entrykey", entryKey);
        journal.set("billid", billId);
        journal.set("entryid", entryId);
        journal.set("billno", billNo);
        journal.set("mainentitykey", mainEntityKey);
        journal.set("mainbillid", mainBillId);
        journal.set("action", action);
        journal.set("op", op);
        journal.set("direction", direction);
        // Set to the current time on every call, so converting the same journal again moves its
        // create time forward.
        journal.set("createtime", new Date());
        journal.set("creator", UserServiceHelper.getCurrentUserId());
        return journal;
    }

    @Override
    public String toString() {
        // Dereferences dimensionValue, so printing a journal with no dimension value throws
        // NullPointerException.
        return "{" +
                "archiveId=" + archiveId +
                ", org=" + org +
                ", journalId=" + journalId +
                ", billId=" + billId +
                ", mainBillId=" + mainBillId +
                ", mainEntityKey='" + mainEntityKey + '\'' +
                ", billNo='" + billNo + '\'' +
                ", entityKey='" + entityKey + '\'' +
                ", entryKey='" + entryKey + '\'' +
                ", dimensionValue=" + dimensionValue.getValue() +
                ", quotaType='" + quotaType + '\'' +
                ", originalUnit=" + originalUnit +
                ", originalAmount=" + originalAmount +
                ", conversionRate=" + conversionRate +
                ", unit=" + unit +
                ", amount=" + amount +
                ", entryId=" + entryId +
                ", action='" + action + '\'' +
                ", op='" + op + '\'' +
                ", direction='" + direction + '\'' +
                '}';
    }
}
