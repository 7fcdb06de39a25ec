/*
 * Commit listener that holds the journal groups, the archives to update and the operation journal
 * type. When the transaction ends without rollback, it passes them to
 * `CreditUpdateHelper.exeCreditUpdate`. After a rollback nothing is written. Instances are built
 * only through `doCreate`, because the constructor is private.
 */
package kd.scmc.ccm.business.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * @description 信控操作事务监听，事务结束且未回滚时执行信控更新
 */
public class CreditOpTxListener implements CommitListener {
    private static final Log logger = LogFactory.getLog(CreditOpTxListener.class);
    private static final DateTimeFormatter formatter =
        DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());
    /**
     * 流水
     */
    private List<JournalGroup> journalGroupList;
    /**
     * 更新档案
     */
    private List<CreditArchive> updateArchiveList;
    /**
     * 操作类型
     */
    private String opJournal;

    /**
     * The lists are stored as given, so changes the caller makes before commit are seen by the
     * update.
     */
    public static CreditOpTxListener doCreate(List<JournalGroup> journalList, List<CreditArchive> updateArchiveList,String opJournal) {
        return new CreditOpTxListener(journalList, updateArchiveList,opJournal);
    }

    private CreditOpTxListener(List<JournalGroup> journalGroupList, List<CreditArchive> updateArchiveList,String opJournal) {
        this.journalGroupList = journalGroupList;
        this.updateArchiveList = updateArchiveList;
        this.opJournal = opJournal;
    }

    @Override
    public void onEnded(boolean rollBacked) {
        logger.info("--当前操作事务不存在回滚时：流水+档案+快照 落库开始时间：{}",formatter.format(LocalDateTime.now()));
        // 不存在回滚的情况下执行保存-扣减-更新
        if (!rollBacked) {
            CreditUpdateHelper.exeCreditUpdate(journalGroupList,
                updateArchiveList,
                opJournal);
        }
        // The end time is logged whether or not the update ran.
        logger.info("--当前操作事务不存在异常时：流水+档案+快照 落库结束时间：{}",formatter.format(LocalDateTime.now()));
    }
}
