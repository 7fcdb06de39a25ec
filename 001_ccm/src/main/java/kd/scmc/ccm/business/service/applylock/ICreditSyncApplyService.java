/*
 * Lock service that claims update rights on credit archives for journal groups and releases them
 * when closed.
 */
package kd.scmc.ccm.business.service.applylock;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

public interface ICreditSyncApplyService extends AutoCloseable {

    /**
     * 申请信用日志组中的档案更新权限。
     */
    List<CheckResult> tryApplyUpdate(List<JournalGroup> journalGroupList);

   void releaseApplyUpdate();


}
