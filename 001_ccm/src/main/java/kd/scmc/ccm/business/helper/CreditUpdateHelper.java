/*
 * Writes the results of a credit operation inside one required transaction: journal rows are
 * either saved or deleted, and then the changed credit archives are saved. exeCreditUpdate is the
 * entry point; it picks save or delete from the opJournal string and marks the transaction for
 * rollback when any step throws, so journals and archives are committed together or not at all.
 * Each of the three write steps runs in its own trace span and skips the service call when it has
 * nothing to write.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.CreditOpTxListener;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * <p><b>功能描述</b>：数据更新工具类</p>
 *
 */
public class CreditUpdateHelper {

    /**
     * The logger is created for CreditOpTxListener, so messages from this class appear under that
     * listener's name.
     */
    private static final Log logger = LogFactory.getLog(CreditOpTxListener.class);

    /**
     * 更新数据，整理后的
     * 
     * @param journalGroupList
     * @param updateArchiveList
     * @param opJournal save 保存流水 ，其他都是删除
     */
    public static void exeCreditUpdate(List<JournalGroup> journalGroupList,
                                   List<CreditArchive> updateArchiveList, final String opJournal) {
        try (TXHandle tx = TX.required()) {
            try {
                // Only the exact string "save" saves journals; any other value, including null,
                // deletes them.
                if ("save".equals(opJournal)) {
                    saveJournals(journalGroupList);
                } else {
                    deleteJournals(journalGroupList);
                }
                // Archives are saved after either branch, so a delete still persists the updated
                // archive rows in the same transaction.
                saveArchives(updateArchiveList);
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the transaction roll back when the
                // TXHandle is closed, instead of committing the journal changes already made.
                tx.markRollback();
                throw e;
            }
        }
    }

    public static void saveJournals(List<JournalGroup> journalGroups) {
        try (TraceSpan ignored = Tracer.create("CreditOpTxListener", "ccm.savejournals")) {
            List<DynamicObject> dynJournals = new LinkedList<>();
            for (JournalGroup journalGroup : journalGroups) {
                for (Journal journal : journalGroup.getJournals()) {
                    if (journal.getArchiveId() != 0L) {// 没有匹配到档案的流水不保存流水表
                        // All qualifying journals from every group are gathered first and then
                        // written in a single save call.
                        dynJournals.add(journal.toDynamicObject());
                    }
                }
            }
            if (!dynJournals.isEmpty()) {
                SaveServiceHelper.save(dynJournals.toArray(new DynamicObject[0]));
                logger.info("保存流水成功");
            }
        }
    }

    public static void saveArchives(Collection<CreditArchive> archives) {
        try (TraceSpan ignored = Tracer.create("CreditOpTxListener", "ccm.savearchives")) {
            // The list is sized by the number of archives, but each archive can add several raw
            // rows, so the list may grow past that size.
            List<DynamicObject> rawArchives = new ArrayList<>(archives.size());
            for (CreditArchive archive : archives) {
                rawArchives.addAll(archive.getRawArchives());
            }
            if (!rawArchives.isEmpty()) {
                SaveServiceHelper.save(rawArchives.toArray(new DynamicObject[0]));
            }
        }

    }

    public static void deleteJournals(List<JournalGroup> journalGroups) {
        try (TraceSpan ignored = Tracer.create("CreditOpTxListener", "ccm.deletejournals")) {
            // A set removes journal ids repeated across groups, so each id is passed to the delete
            // operation once. Unlike saving, journals without an archive are not filtered out
            // here.
            Set<Long> journalPks = new HashSet<>(16);
            for (JournalGroup journalGroup : journalGroups) {
                for (Journal journal : journalGroup.getJournals()) {
                    journalPks.add(journal.getJournalId());
                }
            }
            if (!journalPks.isEmpty()) {
                // Deletion goes through the ccm_journal delete operation with default options, not
                // through a direct database delete.
                OperationServiceHelper.executeOperate("delete", "ccm_journal", journalPks.toArray(new Long[0]),
                        OperateOption.create());
            }
        }

    }
}
