/*
 * Event arguments passed after journal building. They carry the journal groups that were built and
 * the bills they came from, on top of the scheme and context.
 */
package kd.scmc.ccm.business.plugin.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 构建流水后事件参数：构建的流水组与单据
 */
public class AfterBuildJournalArgs extends CreditPluginEventArgs {

    /**
     * Both lists start null; whoever raises the event sets them, and plugins can read or replace
     * them.
     */
    private List<JournalGroup> journalGroups;
    private List<DynamicObject> bills;

    public AfterBuildJournalArgs(CreditScheme scheme, CreditContext context) {
        super(scheme, context);
    }

    public List<JournalGroup> getJournalGroups() {
        return journalGroups;
    }

    public void setJournalGroups(List<JournalGroup> journalGroups) {
        this.journalGroups = journalGroups;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }
}
