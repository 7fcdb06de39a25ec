/*
 * Records one credit-control analysis row per check in T_CCM_CREDITANALYSISLOG on the SCM route,
 * writing it in stages on pool threads. doCreate allocates the row id and schedules the insert
 * with a placeholder detail. Static helpers then find the instance through the current
 * CreditContext and either add themed entries to its ordered collection or set a business result
 * text. writeCreditLog later stores the collection's text as the detail tag, plus the result, in
 * one update; writeExpCreditLog instead clears the collection and overwrites both detail columns.
 * Each database step runs in its own new transaction, logs its own failure, and is skipped when
 * the org's write-log parameter is false.
 */
package kd.scmc.ccm.business.pojo.log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信控日志
 **/
public class CreditLogCollectInfo implements Serializable {

    private static final Log logger = LogFactory.getLog(CreditLogCollectInfo.class);
    private Long id;
    private Date datetime; //信控发起时间
    private Long user; //操作用户
    private String traceid; //链路跟踪号
    private String logdetail; //日志详情
    private String logdetail_tag; //日志详情标签
    /**
     * Holds keys in insertion order when built by the first constructor; it stays null for an
     * instance made by the no-argument constructor, which is why the static helpers check it
     * before use.
     */
    private Map<String, Object> logCollection; //日志详情集合
    private Long billid; //单据ID
    private List<Long> billentryid; //单据分录ID
    private List<Long> billseq; //单据分录SEQ
    private String creditbill; //信控场景标识
    private String creditno;
    private String creditop; //操作标识
    private String bizexpdesc; //业务异常（执行成功或异常提示）

    private static final String DELETESQL = "DELETE FROM T_CCM_CREDITANALYSISLOG WHERE  FBILLID=?"; //删除
    private static final String UPDATESQL = "UPDATE T_CCM_CREDITANALYSISLOG  SET  FLOGDETAIL=?,FLOGDETAIL_TAG=?  WHERE  FID=?"; //修改
    /**
     * createCreditLogInfo fills the ten placeholders in this column order, so obj[8] lands in
     * FCREDITBILLNO_TAG and obj[9] in FCREDITBILLNO.
     */
    private static final String INSERTSQL = "INSERT INTO T_CCM_CREDITANALYSISLOG (FID,FCREDITBILL,FCREDITOP,FTRACEID,FUSERID,FDATETIME,FLOGDETAIL,FLOGDETAIL_TAG,FCREDITBILLNO_TAG,FCREDITBILLNO) VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Unlike UPDATESQL, this leaves FLOGDETAIL untouched and also sets the business result column.
     */
    private static final String WRITESQL = "UPDATE T_CCM_CREDITANALYSISLOG SET FLOGDETAIL_TAG=?,FBIZEXPDESC=?  WHERE  FID=?"; //修改(写入日志)

    public static final String CREDITSCHEME = "creditscheme"; //信控方案
    public static final String CREDITJOURNAL = "creditjournal"; //信控控额日记账
    public static final String ARCHIVE_BEFORE = "archive_before";
    public static final String ARCHIVE_AFTER = "archive_after";

    public static final String NOGETCREDITLOCK = "nogetcreditlock"; //获取信控锁失败提示


    /**
     * logCollection is set before createCreditLogInfo so the collection exists as soon as the
     * instance can be reached. The id comes from the table's id generator, so the insert and every
     * later update address the same row.
     */
    private CreditLogCollectInfo(String creditbill, String creditop, Set<String> billNoList) {
        this.creditbill = creditbill;
        this.creditop = creditop;
        long[] pkId = DBServiceHelper.genLongIds("T_CCM_CREDITANALYSISLOG", 1);
        this.id = pkId[0];
        this.logCollection = new LinkedHashMap<>(16);   //保证插入顺序
        createCreditLogInfo(creditbill, creditop, billNoList);
    }

    /**
     * Reached from writeExpCreditLog when the context holds no log. It inserts a row with an empty
     * scene and operation, no bill numbers and no collection, and it is not stored in the context.
     */
    private CreditLogCollectInfo() {
        long[] pkId = DBServiceHelper.genLongIds("T_CCM_CREDITANALYSISLOG", 1);
        this.id = pkId[0];
        createCreditLogInfo("","",new HashSet<>(16));
    }

    /**
     * Returns an instance whose insert is already scheduled. This method does not put it into the
     * CreditContext, which is where the static helpers look for it.
     */
    public static CreditLogCollectInfo doCreate(String creditbill, String creditop, Set<String> billNoList) {
        return new CreditLogCollectInfo(creditbill, creditop, billNoList);
    }


    /**
     * 是否记录日志 0N6JIY2ETSPF
     */
    private Boolean getIsWriteLog() {

        // Reads the cached application parameters for the org of the current request. A missing
        // map returns null, and a missing key also yields null, so only an explicit false stops
        // the writes below.
        AppParam appParam = new AppParam("0N6JIY2ETSPF", "03", RequestContext.get().getOrgId(), 0L);
        Map<String, Object> pmAppParameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if(pmAppParameterMap==null){
            return null;
        }
        return (Boolean) pmAppParameterMap.get("iswritelog");
    }


    private void createCreditLogInfo(String creditbill, String creditop, Set<String> billNoList) {

        // Both detail fields start as the same localized placeholder text; writeCreditLogInfo
        // later replaces the tag only if something was collected.
        this.logdetail_tag = ResManager.loadKDString("**信用控制详情**", "CreditLogCollectInfo_3", "scmc-ccm");
        this.logdetail = ResManager.loadKDString("**信用控制详情**", "CreditLogCollectInfo_3", "scmc-ccm");

        // The insert runs on a pooled thread, so the caller never waits on it; the later update
        // or write for the same id is queued after it.
        ThreadPools.executeOnce("create creditLogInfo", () -> {
            // A null result from getIsWriteLog does not stop the insert; only a false value does.
            if (this.getIsWriteLog() == Boolean.FALSE) {
                return;
            }
            try (TXHandle h = TX.requiresNew("creditLogInfoList")) {
                try {
                    Object[] obj;

                    obj = new Object[10];
                    obj[0] = this.id;
                    obj[1] = creditbill;
                    obj[2] = creditop;
                    // Trace id, user and time are read through RequestContext and the service
                    // helpers when the task runs, not from the instance fields of the same names,
                    // which stay unset here.
                    obj[3] = RequestContext.get().getTraceId();
                    obj[4] = UserServiceHelper.getCurrentUserId();
                    obj[5] = TimeServiceHelper.now();
                    // These read the fields when the task runs, so an updateCreditLogInfo call
                    // made before the task starts is already reflected in the inserted row.
                    obj[6] = this.logdetail;
                    obj[7] = this.logdetail_tag;

                    // For example, bill numbers {A, B} store their JSON array in the tag column
                    // plus the localized "exists" text, while an empty set stores an empty string
                    // and the "not exists" text. A null set throws here and ends in the catch
                    // below.
                    if (billNoList.size() > 0) {
                        obj[8] = SerializationUtils.toJsonString(billNoList);
                        obj[9] = ResManager.loadKDString("存在", "CreditLogCollectInfo_0", "scmc-ccm");
                    } else {
                        obj[8] = "";
                        obj[9] = ResManager.loadKDString("未存在", "CreditLogCollectInfo_1", "scmc-ccm");
                    }
                    DB.execute(DBRoute.of("SCM"), INSERTSQL, obj);

                    logger.info("信控日志保存结束……");
                } catch (Exception kde) {

                    logger.error("信控日志保存异常：{}", String.valueOf(kde.getMessage()).concat(
                            Arrays.toString(kde.getStackTrace())));
                    // Errors never reach the caller; the row is simply not inserted, and the
                    // transaction is rolled back.
                    h.markRollback();
                }
            }
        });
    }

    /**
     * Overwrites both detail columns of this row asynchronously, and the fields logdetail and
     * logdetail_tag of this instance, so a later write keeps the same tag.
     */
    public void updateCreditLogInfo(String logdetailparameter, String logdetail_tagparameter) {
        // The fields change at once on the calling thread, while the SQL runs later with the
        // parameter values captured here.
        this.logdetail = logdetailparameter;
        this.logdetail_tag = logdetail_tagparameter;

        ThreadPools.executeOnce("update creditLogInfo", () -> {
            if (this.getIsWriteLog() == Boolean.FALSE) {
                return;
            }
            try (TXHandle h = TX.requiresNew("creditLogInfoList")) {
                try {
                    Object[] obj;

                    obj = new Object[3];
                    obj[0] = logdetailparameter;
                    obj[1] = logdetail_tagparameter;
                    obj[2] = this.id;

                    DB.execute(DBRoute.of("SCM"), UPDATESQL, obj);
                    logger.info("信控日志保存结束……");
                } catch (Exception kde) {

                    logger.error("信控日志保存异常：{}", String.valueOf(kde.getMessage()).concat(
                            Arrays.toString(kde.getStackTrace())));
                    h.markRollback();
                }
            }
        });

    }

    /**
     * 写入信控日志
     **/
    public static void writeCreditLog() {
        // Without a current context or a stored log instance, this does nothing.
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CreditLogCollectInfo logInfo = context.getLogInfo();
        if (logInfo == null) {
            return;
        }
        logInfo.writeCreditLogInfo();
    }

    public static void writeExpCreditLog(String logdetailparameter, String logdetail_tagparameter) {
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CreditLogCollectInfo logInfo = context.getLogInfo();
        // A fresh instance here gets its own new row, separate from any row made earlier through
        // doCreate.
        if (logInfo == null) {
            logInfo = new CreditLogCollectInfo();
        } else {
            Map<String, Object> logCollection;
            logCollection = logInfo.getLogCollection();
            if (logCollection != null) {
                // Emptying the shared collection means a later writeCreditLogInfo sees size zero
                // and keeps the tag set by this update instead of replacing it with collected
                // entries.
                logCollection.clear();
                logCollection = null;
            }
        }
        logInfo.updateCreditLogInfo(logdetailparameter, logdetail_tagparameter);
    }

    /**
     * 收集信控日志信息
     **/
    public static void collectCreditLogInfo(String theme, Object parameter) {
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CreditLogCollectInfo logInfo = context.getLogInfo();
        if (logInfo == null) {
            return;
        }
        //信控方案集合
        if (logInfo.getLogCollection() != null) {
            // A repeated theme replaces its earlier value but keeps its first position in the
            // LinkedHashMap.
            logInfo.getLogCollection().put(theme, parameter);
        }
    }

    /**
     * 收集信控日志信息
     **/
    public static void collectCreditLogInfo(String bizexpdesc) {
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CreditLogCollectInfo logInfo = context.getLogInfo();
        if (logInfo == null) {
            return;
        }
        // Only the last text set before writeCreditLogInfo runs is stored; a null or empty text
        // means the success text is written instead.
        logInfo.setBizexpdesc(bizexpdesc);
    }

    /**
     * 写入信控日志信息
     **/
    public void writeCreditLogInfo() {
        // The collection and result are read when the task runs, so entries added after this call
        // but before execution are still included.
        ThreadPools.executeOnce("update creditLogInfo", () -> {
            if (this.getIsWriteLog() == Boolean.FALSE) {
                return;
            }
            try {
                try (TXHandle h = TX.requiresNew("creditLogInfoList")) {
                    try {
                        if (this.logCollection != null && this.logCollection.size() > 0) {
                            // For example, entries creditscheme=S1 then creditjournal=J1 give the
                            // tag text {creditscheme=S1, creditjournal=J1}. With no entries, the
                            // tag from creation or from updateCreditLogInfo is kept.
                            this.logdetail_tag = this.logCollection.toString();
                        }
                        Object[] obj;
                        obj = new Object[3];
                        obj[0] = this.logdetail_tag;
                        if (this.bizexpdesc != null && !"".equals(this.bizexpdesc)) {
                            obj[1] = this.bizexpdesc;
                        } else {
                            obj[1] = ResManager.loadKDString("执行成功", "CreditLogCollectInfo_2", "scmc-ccm");
                        }
                        obj[2] = this.id;
                        DB.execute(DBRoute.of("SCM"), WRITESQL, obj);
                        logger.info("信控日志保存结束……");
                    } catch (Exception kde) {
                        logger.error("信控日志保存异常：{}", String.valueOf(kde.getMessage()).concat(
                                Arrays.toString(kde.getStackTrace())));
                        h.markRollback();
                    }
                }
            } catch (Exception exp) {
                logger.error("信控日志保存异常：{}", String.valueOf(exp.getMessage()).concat(
                        Arrays.toString(exp.getStackTrace())));
            }
        });
    }

    public Long getId() {
        return id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public Long getUser() {
        return user;
    }

    public String getTraceid() {
        return traceid;
    }

    public String getLogdetail() {
        return logdetail;
    }

    public String getLogdetail_tag() {
        return logdetail_tag;
    }

    public Long getBillid() {
        return billid;
    }

    public String getCreditbill() {
        return creditbill;
    }


    public String getCreditno() {
        return creditno;
    }

    public String getCreditop() {
        return creditop;
    }

    /**
     * Changing the id after construction points later updates at a different row from the one
     * inserted.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public void setLogdetail(String logdetail) {
        this.logdetail = logdetail;
    }

    public void setLogdetail_tag(String logdetail_tag) {
        this.logdetail_tag = logdetail_tag;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public List<Long> getBillentryid() {
        return billentryid;
    }

    public void setBillentryid(List<Long> billentryid) {
        this.billentryid = billentryid;
    }

    public List<Long> getBillseq() {
        return billseq;
    }

    public void setBillseq(List<Long> billseq) {
        this.billseq = billseq;
    }

    public void setCreditbill(String creditbill) {
        this.creditbill = creditbill;
    }

    public void setCreditno(String creditno) {
        this.creditno = creditno;
    }

    public void setCreditop(String creditop) {
        this.creditop = creditop;
    }

    public Map<String, Object> getLogCollection() {
        return logCollection;
    }

    /**
     * Replacing or nulling the map changes what collectCreditLogInfo fills and what
     * writeCreditLogInfo turns into the tag.
     */
    public void setLogCollection(Map<String, Object> logCollection) {
        this.logCollection = logCollection;
    }

    public String getBizexpdesc() {
        return bizexpdesc;
    }

    public void setBizexpdesc(String bizexpdesc) {
        this.bizexpdesc = bizexpdesc;
    }

    /**
     * Leaves out the detail tag and the collected entries.
     */
    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", datetime=" + datetime +
                ", user=" + user +
                ", traceid='" + traceid + '\'' +
                ", logdetail='" + logdetail + '\'' +
                ", billid=" + billid +
                ", billentryid=" + billentryid +
                ", billseq=" + billseq +
                ", creditbill='" + creditbill + '\'' +
                ", creditno='" + creditno + '\'' +
                ", creditop='" + creditop + '\'' +
                ", bizexpdesc='" + bizexpdesc + '\'' +
                '}';
    }
}
