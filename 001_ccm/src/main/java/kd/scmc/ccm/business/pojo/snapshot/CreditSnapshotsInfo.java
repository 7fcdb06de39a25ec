/*
 * Holds one credit snapshot row, linking a source bill entry to a credit scheme, control
 * organization, dimension value, check type and amounts. Callers create it through one of the
 * doCreate factories, fill the other fields with setters, then call convertInfoToDynObj to get a
 * new, unsaved "ccm_creditsnapshots" business object. That conversion reads the dimension's roles
 * and maps each role value onto the entity's role columns through DimensionEntryFieldMapper. The
 * insert statement lists the same table's columns for code that writes rows directly.
 */
package kd.scmc.ccm.business.pojo.snapshot;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;

/**
 * 额度管控--快照信息对象
 */
public class CreditSnapshotsInfo implements Serializable,AutoCloseable{

    /**
     * 方案
     */
    private Long scheme;

    /**
     * 管控组织
     */
    private Long org;

    /**
     * 纬度
     */
    private Long dimension;

    /**
     * 纬度值
     */
    private DimensionValue dimensionvalue;

    /**
     * 检查类型
     */
    private Long checktype;

    /**
     * 方向
     */
    private String direction;

    /**
     * 动作
     */
    private String action;

    /**
     * 分录操作
     */
    private String op;

    /**
     * 额度类型
     */
    private String quotatype;


    /**
     * 原始单位
     */
    private Long originalunit;

    /**
     * 原始金额
     */
    private BigDecimal originalamount;

    /**
     * 汇率
     */
    private BigDecimal conversionrate;

    /**
     * 单位
     */
    private Long unit;

    /**
     * 金额
     */
    private BigDecimal amount;

    /**
     * 实体标识
     */
    private String entitykey;

    /**
     * 单据编号
     */
    private String billno;

    /**
     * 分录
     */
    private String entrykey;

    /**
     * 额度使用单据的id
     */
    private Long mainbillid;

    /**
     * 额度使用单据的实体标识
     */
    private String mainentitykey;

    /**
     * 单据id
     */
    private Long billid;

    /**
     * 分录id
     */
    private Long entryid;

    /**
     * 分录序号
     */
    private Long entryseq;

    /**
     * 扩展id
     */
    private Long archiveid;

    /**
     * 创建日期
     */
    private Date createtime;

    /**
     * 修改日期
     */
    private Long updatetime;

    /**
     * 创建人
     */
    private Long creator;

    /**
     * 差额分录的唯一标记
     */
    private String keycol;

    /**
     *  状态
     */
    private String status;

    /**
     * 扣减顺序
     */
    private Long updaterule;

    /**
     * role0 to role3 pair with roletype0 to roletype3 by index, matching the FROLEID0–FROLEID3 and
     * FROLETYPE0–FROLETYPE3 columns of the insert statement.
     */
    private Long role0;

    private Long role1;

    private Long role2;

    private Long role3;

    private String roletype0;

    private String roletype1;

    private String roletype2;

    private String roletype3;


    /*************************************SQL语句*****************************************************/
    private static final String DELETESQL = "DELETE FROM T_CCM_CREDITSNAPSHOTS WHERE FID = ?";

    /**
     * Values are bound by position, so they must follow this column order, not the order of the
     * fields; FID is included, so the caller supplies the primary key.
     */
    private static final String INSERTSQL = "INSERT INTO T_CCM_CREDITSNAPSHOTS ( FSCHEMEID, FUPDATETIME, FMAINBILLID, FUNITID, FACTION, FDIMENSIONVALUE, " +
            "FCREATETIME, FQUOTATYPE, FROLEID3, FROLEID2, FBILLID, FDIRECTION, FROLEID1, FROLEID0, FARCHIVEID, FAMOUNT, FID, FENTRYSEQ, " +
            "FROLETYPE2, FENTRYKEY, FROLETYPE3, FROLETYPE0, FROLETYPE1, FOP, FENTRYID, FDIMENSIONID, FMAINENTITYKEY, FORGID, FBILLNO, " +
            "FCONVERSIONRATE, FORIGINALAMOUNT, FCHECKTYPEID, FCREATORID, FORIGINALUNITID, FENTITYKEY) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /***********************************************************************************************************/

    private CreditSnapshotsInfo(){

    }

    /**
     * Every field starts null; dimensionvalue must be set before convertInfoToDynObj, which
     * dereferences it.
     */
    public static CreditSnapshotsInfo doCreate(){
        return new CreditSnapshotsInfo();
    }

    /**
     * Sets only the bill identity, action, direction, op and entity key; amounts, scheme, org,
     * dimension value and entry data stay null until set.
     */
    public static CreditSnapshotsInfo doCreate(Long mainbillid,String mainentitykey, String billno,
                                               Long billid, String action, String direction,String op,String entitykey){
        return new CreditSnapshotsInfo( mainbillid, mainentitykey, billno, billid, action, direction, op ,entitykey);
    }

    private CreditSnapshotsInfo(Long mainbillid, String mainentitykey, String billno,
                                Long billid, String action, String direction,String op,String entitykey){
        this.mainbillid = mainbillid;
        this.mainentitykey = mainentitykey;
        this.billno = billno;
        this.billid = billid;
        this.action = action;
        this.direction = direction;
        this.op = op;
        this.entitykey = entitykey;
    }

    public Long getScheme() {
        return scheme;
    }

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public DimensionValue getDimensionvalue() {
        return dimensionvalue;
    }

    public void setDimensionvalue(DimensionValue dimensionvalue) {
        this.dimensionvalue = dimensionvalue;
    }

    public Long getChecktype() {
        return checktype;
    }

    public void setChecktype(Long checktype) {
        this.checktype = checktype;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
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

    public String getQuotatype() {
        return quotatype;
    }

    public void setQuotatype(String quotatype) {
        this.quotatype = quotatype;
    }

    public Long getOriginalunit() {
        return originalunit;
    }

    public void setOriginalunit(Long originalunit) {
        this.originalunit = originalunit;
    }

    public BigDecimal getOriginalamount() {
        return originalamount;
    }

    public void setOriginalamount(BigDecimal originalamount) {
        this.originalamount = originalamount;
    }

    public BigDecimal getConversionrate() {
        return conversionrate;
    }

    public void setConversionrate(BigDecimal conversionrate) {
        this.conversionrate = conversionrate;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getEntitykey() {
        return entitykey;
    }

    public void setEntitykey(String entitykey) {
        this.entitykey = entitykey;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getEntrykey() {
        return entrykey;
    }

    public void setEntrykey(String entrykey) {
        this.entrykey = entrykey;
    }

    public Long getMainbillid() {
        return mainbillid;
    }

    public void setMainbillid(Long mainbillid) {
        this.mainbillid = mainbillid;
    }

    public String getMainentitykey() {
        return mainentitykey;
    }

    public void setMainentitykey(String mainentitykey) {
        this.mainentitykey = mainentitykey;
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getEntryseq() {
        return entryseq;
    }

    public void setEntryseq(Long entryseq) {
        this.entryseq = entryseq;
    }

    public Long getArchiveid() {
        return archiveid;
    }

    public void setArchiveid(Long archiveid) {
        this.archiveid = archiveid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    /**
     * Held as a Long, unlike createtime, which is a Date; convertInfoToDynObj copies it unchanged
     * into the updatetime property.
     */
    public Long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Long updatetime) {
        this.updatetime = updatetime;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getRole0() {
        return role0;
    }

    public void setRole0(Long role0) {
        this.role0 = role0;
    }

    public Long getRole1() {
        return role1;
    }

    public void setRole1(Long role1) {
        this.role1 = role1;
    }

    public Long getRole2() {
        return role2;
    }

    public void setRole2(Long role2) {
        this.role2 = role2;
    }

    public Long getRole3() {
        return role3;
    }

    public void setRole3(Long role3) {
        this.role3 = role3;
    }

    public String getRoletype0() {
        return roletype0;
    }

    public void setRoletype0(String roletype0) {
        this.roletype0 = roletype0;
    }

    public String getRoletype1() {
        return roletype1;
    }

    public void setRoletype1(String roletype1) {
        this.roletype1 = roletype1;
    }

    public String getRoletype2() {
        return roletype2;
    }

    public void setRoletype2(String roletype2) {
        this.roletype2 = roletype2;
    }

    public String getRoletype3() {
        return roletype3;
    }

    public void setRoletype3(String roletype3) {
        this.roletype3 = roletype3;
    }

    /**
     * keycol and updaterule stay on this object only; convertInfoToDynObj does not write them to
     * the business object.
     */
    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getUpdaterule() {
        return updaterule;
    }

    public void setUpdaterule(Long updaterule) {
        this.updaterule = updaterule;
    }

    /**
     * Builds a new snapshot object from this instance without saving it; role columns come from
     * the dimension value's map, the remaining properties from this object's fields, and
     * createtime, creator and status are set here.
     */
    public DynamicObject convertInfoToDynObj(){

        DynamicObject snapshots = BusinessDataServiceHelper.newDynamicObject("ccm_creditsnapshots");
        // The dimension id is read from dimensionvalue, not from the dimension field, so a null
        // dimensionvalue throws a NullPointerException here.
        long dimensionId = dimensionvalue.getDimension().getId();

        // The mapper gives, for this dimension id, two index-aligned lists: the role value field
        // keys and the role type field keys.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimensionId);
        List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
        List<String> fieldKeys = mapper.getRoleFieldKeys();

        // 维度的角色列表及各角色对应的值
        List<Role> roleList = dimensionvalue.getDimension().getRoles();
        Map<Role, Object> valueMap = dimensionvalue.getValueMap();

        // Index i ties the i-th role of the dimension to the i-th entry of both mapper lists, so a
        // dimension with more roles than the mapper lists throws IndexOutOfBoundsException. For
        // example, a two-role dimension writes fieldKeys 0 and 1 with the values mapped to roles 0
        // and 1.
        for (int i = 0; i < roleList.size(); i++) {
            Role role = roleList.get(i);

            // 赋值维度内容值
            snapshots.set(fieldKeys.get(i), valueMap.get(role));
            // The type column gets the base data key that the mapper returns for that type field
            // key, not a value taken from the role.
            snapshots.set(fieldTypeKeys.get(i), mapper.getBaseDataKey(fieldTypeKeys.get(i)));
        }

        snapshots.set("scheme", scheme);
        snapshots.set("org", org);
        // The dimension property always comes from the dimension value's own dimension, so a
        // different value in the dimension field has no effect here.
        snapshots.set("dimension", dimensionId);
        // Stores the result of getValue on the DimensionValue, not the object itself.
        snapshots.set("dimensionvalue", this.dimensionvalue.getValue());
        snapshots.set("checktype", checktype);
        snapshots.set("archiveid", archiveid);

        snapshots.set("quotatype", quotatype);
        snapshots.set("originalunit", originalunit);
        snapshots.set("originalamount", originalamount);
        snapshots.set("conversionrate", conversionrate);
        snapshots.set("unit", unit);
        snapshots.set("amount", amount);

        snapshots.set("entitykey", entitykey);
        snapshots.set("entrykey", entrykey);
        snapshots.set("billid", billid);
        snapshots.set("entryid", entryid);
        snapshots.set("billno", billno);
        snapshots.set("mainentitykey", mainentitykey);
        snapshots.set("mainbillid", mainbillid);
        snapshots.set("action", action);
        snapshots.set("op", op);

        snapshots.set("direction", direction);
        // createtime and creator are taken from the current time and the current user at
        // conversion, so the createtime and creator fields of this object are not used.
        snapshots.set("createtime", TimeServiceHelper.now());
        snapshots.set("creator", UserServiceHelper.getCurrentUserId());
        snapshots.set("updatetime", updatetime);
        snapshots.set("entryseq", entryseq);

        // A-有效
        snapshots.set("status", "A");

        // The status property is always "A" at this point, whatever the status field holds.
        return snapshots;
    }

    /**
     * Includes every field, and dimensionvalue appears through its own toString.
     */
    @Override
    public String toString() {
        return "{" +
                "scheme=" + scheme +
                ", org=" + org +
                ", dimension=" + dimension +
                ", dimensionvalue='" + dimensionvalue + '\'' +
                ", checktype=" + checktype +
                ", direction='" + direction + '\'' +
                ", action='" + action + '\'' +
                ", op='" + op + '\'' +
                ", quotatype='" + quotatype + '\'' +
                ", originalunit='" + originalunit + '\'' +
                ", originalamount=" + originalamount +
                ", conversionrate=" + conversionrate +
                ", unit=" + unit +
                ", amount=" + amount +
                ", entitykey='" + entitykey + '\'' +
                ", billno='" + billno + '\'' +
                ", entrykey='" + entrykey + '\'' +
                ", mainbillid=" + mainbillid +
                ", mainentitykey=" + mainentitykey +
                ", billid=" + billid +
                ", entryid=" + entryid +
                ", entryseq=" + entryseq +
                ", archiveid=" + archiveid +
                ", createtime=" + createtime +
                ", updatetime=" + updatetime +
                ", creator=" + creator +
                ", role0=" + role0 +
                ", role1=" + role1 +
                ", role2=" + role2 +
                ", role3=" + role3 +
                ", roletype0='" + roletype0 + '\'' +
                ", roletype1='" + roletype1 + '\'' +
                ", roletype2='" + roletype2 + '\'' +
                ", roletype3='" + roletype3 + '\'' +
                '}';
    }


    /**
     * Empty, so try-with-resources on this object frees nothing.
     */
    @Override
    public void close() throws Exception {
    }
}
