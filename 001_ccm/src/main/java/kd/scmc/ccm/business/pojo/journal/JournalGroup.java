/*
 * Groups the journal entries produced for one bill, keyed by bill number and by the main bill's id
 * and entity key, together with the scheme they fall under. It only holds this data; nothing
 * checks that the journals in the list match the group's bill or scheme.
 */
package kd.scmc.ccm.business.pojo.journal;

import java.util.LinkedList;
import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 流水组，同单据下的流水按单据分组
 */
public class JournalGroup {
    /**
     * Marked transient, so it is skipped by serialization that honours that keyword, and it is not
     * printed by toString.
     */
    private transient CreditScheme scheme;// 方案
    private String billNo;// 单号

    private long mainBillId;
    private String mainEntityKey;

    /**
     * Starts empty; getJournals returns the live list, so callers add journals to it directly.
     */
    private List<Journal> journals = new LinkedList<>();

    public CreditScheme getScheme() {
        return scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<Journal> getJournals() {
        return journals;
    }

    public void setJournals(List<Journal> journals) {
        this.journals = journals;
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
     * Prints each journal through Journal.toString, so a journal without a dimension value makes
     * this throw as well.
     */
    @Override
    public String toString() {
        return "{" +
                "billNo='" + billNo + '\'' +
                ", mainBillId=" + mainBillId +
                ", mainEntityKey='" + mainEntityKey + '\'' +
                ", journals=" + journals +
                '}';
    }
}
