/*
 * Groups the credit snapshots created for one credit-using bill under that bill's number, id and
 * entity key, together with the credit scheme that applies to them. Instances are built only
 * through doCreate, which sets the three identifiers; the snapshot list and the scheme are
 * attached later through setters. The scheme is transient, so it is dropped when the object is
 * serialized, and toString leaves it out.
 */
package kd.scmc.ccm.business.pojo.snapshot;

import java.io.Serializable;
import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 额度管控--快照信息组对象
 */
public class CreditSnapshotsGroupInfo implements Serializable,AutoCloseable{

    /**
     * 额度方案
     */
    private transient CreditScheme scheme;

    /**
     * 额度使用单单据编号
     */
    private String billNo;

    /**
     * 额度使用单单据Id
     */
    private long mainBillId;

    /**
     * 额度使用单单据的实体编号
     */
    private String mainEntityKey;

    /**
     * 额度快照集合
     */
    private List<CreditSnapshotsInfo> creditSnapshotsInfoList;


    /**
     * Leaves the snapshot list and the scheme null; callers must set them before reading them.
     */
    private CreditSnapshotsGroupInfo(String billNo, long mainBillId, String mainEntityKey){
        this.billNo = billNo;
        this.mainBillId = mainBillId;
        this.mainEntityKey = mainEntityKey;
    }

    public static CreditSnapshotsGroupInfo doCreate(String billNo, long mainBillId, String mainEntityKey){
        return new CreditSnapshotsGroupInfo(billNo, mainBillId, mainEntityKey);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    /**
     * Returns the list reference held by this object, or null if setCreditSnapshotsInfoList was
     * never called.
     */
    public List<CreditSnapshotsInfo> getCreditSnapshotsInfoList() {
        return creditSnapshotsInfoList;
    }

    public void setCreditSnapshotsInfoList(List<CreditSnapshotsInfo> creditSnapshotsInfoList) {
        this.creditSnapshotsInfoList = creditSnapshotsInfoList;
    }

    /**
     * Null after deserialization even if it was set before, because the field is transient.
     */
    public CreditScheme getScheme() {
        return scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }


    /**
     * Prints the list through each element's toString, and prints "null" when no list was set.
     */
    @Override
    public String toString() {
        return "{" +
                "billNo='" + billNo + '\'' +
                ", mainBillId=" + mainBillId +
                ", mainEntityKey='" + mainEntityKey + '\'' +
                ", creditSnapshotsInfoList=" + creditSnapshotsInfoList +
                '}';
    }

    /**
     * Empty, so using this object in try-with-resources releases nothing and never throws.
     */
    @Override
    public void close() throws Exception {

    }
}
