/*
 * Loads, checks and updates the credit archives of one credit scheme for grouped journals or
 * snapshot groups. queryArchives picks a loader by the scheme's quota type and returns the
 * dimension-value-to-archive map. The validate methods find entries whose dimension value has no
 * archive and is controlled, record one failed result per such group, and remove that group from
 * the caller's list. The update methods then apply each remaining journal to its archive and its
 * main record, so a caller that validates first updates only the groups left in the list.
 */
package kd.scmc.ccm.business.service.archive;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.DimensionValueControlledHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsInfo;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.common.enums.Direction;

public class CreditArchiveServiceImpl implements ICreditArchiveService {

    private static final Log logger = LogFactory.getLog(CreditArchiveServiceImpl.class);

    /**
     * Built once from the platform's date-time pattern and used only to stamp the start and end
     * log lines of updates.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());


    @Override
    public ArchiveCollection queryArchives(CreditScheme scheme, List<JournalGroup> journalGroups) {

        // Collects every journal's dimension value for the loader, duplicates and nulls included.
        List<DimensionValue> dimensionValues = this.getDimensionValues(journalGroups);

        // try-with-resources closes the audit scope even when loading throws.
        try (Auditable audit = Audit.audit("ccm.loadarchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            // The loader comes from the factory, keyed by the scheme's quota type string.
            IArchiveLoader archiveLoader = CreditServiceFactory.doCreateArchiveLoader(quotaType);

            ArchiveCollection archiveMap = archiveLoader.loadArchives(scheme, dimensionValues);
            // A null map from the loader is returned as is, so callers must handle null as well as
            // an empty collection.
            if (archiveMap == null) {
                logger.info("credit update is notexist archive process is exist");
            } else {
                logger.info("credit archive num is:" + archiveMap.size());
                // Logs the archives before any update under "archive_before$$" plus the scheme
                // number; updateBalance logs the matching "archive_after" state.
                CreditLogCollectInfo.collectCreditLogInfo("archive_before".concat("$$").concat(scheme.getNumber()), archiveMap.toString());
            }
            return archiveMap;
        }
    }

    @Override
    public List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList) {
        // Defaults to a call not made for the balance-update service, so results get no error
        // message type.
        return this.validateArchives(archives, journalGroupList, false);
    }

    @Override
    public List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroupList, boolean isForUpdateBalanceService) {
        LinkedList<DimensionValue> dimensionValues = new LinkedList<>();
        List<CheckResult> results = new LinkedList<>();

        // 没有分录，没有档案，或者没有档案对应的方案。
        if (journalGroupList == null || archives == null || archives.getScheme() == null) {
            return results;
        }

        for (JournalGroup journalGroup : journalGroupList) {
            for (Journal journal : journalGroup.getJournals()) {
            	boolean isCusUnicodeNull = false;
                DimensionValue dimensionValue = journal.getDimensionValue();
                CreditArchive archive = archives.get(dimensionValue);
                // A dimension value whose CUSUNICODE role has a null value is never treated as
                // lacking an archive, even when the map has no entry for it. For example, with
                // roles customer and CUSUNICODE and CUSUNICODE unset, the journal is skipped here.
                if(dimensionValue!=null) {
            		for(Role role:dimensionValue.getDimension().getRoles()) {
            			if("CUSUNICODE".equals(role.getRoleType()) && dimensionValue.getValue(role)==null) {
            				isCusUnicodeNull = true;
            				break;
            			}
            		}
                }
                // Only journals without an archive are handed to the helper, which narrows them to
                // the controlled ones.
                if (archive == null&&!isCusUnicodeNull) {
                    dimensionValues.add(dimensionValue);
                }
            }
        }

        CreditScheme scheme = archives.getScheme();

        //找出未绑定档案且受控的维度值
        List<DimensionValue> controlledDimensionValuesList = DimensionValueControlledHelper.getControlledDimensionValues(scheme, dimensionValues);

        // A set makes the per-journal contains check constant time and drops duplicates; it
        // depends on DimensionValue's equals and hashCode.
        Set<DimensionValue> controlledDimensionValues = new HashSet<>(controlledDimensionValuesList);

        // An explicit iterator is needed because blocked groups are removed from the caller's list
        // during the loop.
        for (Iterator<JournalGroup> iterator = journalGroupList.iterator(); iterator.hasNext(); ) {
            JournalGroup journalGroup = iterator.next(); //订单

            for (Journal journal : journalGroup.getJournals()) {    //分录
                DimensionValue dimensionValue = journal.getDimensionValue();
                if (controlledDimensionValues.contains(dimensionValue)) {

                    String entityKey = journalGroup.getMainEntityKey();
                    CheckResult result = new CheckResult(scheme, entityKey);

                    // The bill number comes from the journal, not the group.
                    this.wrapControlResult(scheme, result, journal, isForUpdateBalanceService);

                    results.add(result);

                    //通过迭代器删除该单据，不影响继续迭代
                    iterator.remove();
                    // Only one result is made per group. A group with three journals, two of them
                    // controlled, yields one failed result and is removed once.
                    break;
                }
            }
        }

        return results;
    }

    @Override
    public List<CheckResult> updateArchives(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isReverse) {

        logger.info("CCM-信控本次操作更新档案内存计算开始："+ ":{}", formatter.format(LocalDateTime.now()));
        // Each group is updated in list order and gets its own success result. All groups change
        // the same archives, so amounts from several groups on one dimension value add up.
        List<CheckResult> collectResult = journalGroups.stream()
                .map(row -> this.updateBalance(row, archives, isReverse))
                .collect(Collectors.toList());
        logger.info("CCM-信控本次操作更新档案内存计算结束："+ ":{}", formatter.format(LocalDateTime.now()));
        return collectResult;
    }

    @Override
    public List<CheckResult> validateArchiveList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList, ArchiveCollection archives) {
        List<DimensionValue> dimensionValues = new LinkedList<>();
        List<CheckResult> validateResult = new LinkedList<>();

        //没有快照，没有档案，或者没有档案对应的方案。
        if (snapshotGroupInfoList == null || archives == null || archives.getScheme() == null) {
            return validateResult;
        }

        for (CreditSnapshotsGroupInfo snapshotGroupInfo : snapshotGroupInfoList) {
            for (CreditSnapshotsInfo snapshotInfo : snapshotGroupInfo.getCreditSnapshotsInfoList()) {
            	boolean isCusUnicodeNull = false;
                // Same rule as validateArchives: a null CUSUNICODE value keeps the snapshot out of
                // the missing-archive check.
                DimensionValue dimensionValue = snapshotInfo.getDimensionvalue();
                CreditArchive archive = archives.get(dimensionValue);
                if(dimensionValue!=null) {
            		for(Role role:dimensionValue.getDimension().getRoles()) {
            			if("CUSUNICODE".equals(role.getRoleType()) && dimensionValue.getValue(role)==null) {
            				isCusUnicodeNull = true;
            				break;
            			}
            		}
                }
                if (archive == null&&!isCusUnicodeNull) {
                    dimensionValues.add(dimensionValue);
                }
            }

        }

        CreditScheme scheme = archives.getScheme();
        //找出未绑定档案且受控的维度值
        List<DimensionValue> controlledDimensionValuesList = DimensionValueControlledHelper.getControlledDimensionValues(scheme, dimensionValues);

        Set<DimensionValue> controlledDimensionValues = new HashSet<>(controlledDimensionValuesList);

        for (Iterator<CreditSnapshotsGroupInfo> iterator = snapshotGroupInfoList.iterator(); iterator.hasNext(); ) {
            CreditSnapshotsGroupInfo snapshotsGroupInfo = iterator.next();

            for (CreditSnapshotsInfo snapshotInfo : snapshotsGroupInfo.getCreditSnapshotsInfoList()) {
                DimensionValue dimensionValue = snapshotInfo.getDimensionvalue();

                if (controlledDimensionValues.contains(dimensionValue)) {
                    // Unlike wrapControlResult, this always sets the message type to error and
                    // takes the bill number from the group.
                    String entityKey = snapshotsGroupInfo.getMainEntityKey();
                    CheckResult result = new CheckResult(scheme, entityKey);
                    result.setBillno(snapshotsGroupInfo.getBillNo());
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString("信控方案【%s】无可用的信用档案。", "CreditArchiveServiceImpl_0", "scmc-ccm"), scheme.getName()));
                    result.setMessageType("error");
                    validateResult.add(result);

                    //通过迭代器删除该单据，不影响继续迭代
                    iterator.remove();
                    // One failed result per snapshot group, and the group is dropped from the
                    // caller's list.
                    break;
                }
            }
        }

        return validateResult;
    }

    @Override
    public void updateArchiveList(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList, ArchiveCollection archives, boolean isReverse) {
        // Only stamps each snapshot with its main archive id; no balance or sum is changed here.
        for (CreditSnapshotsGroupInfo info : snapshotGroupInfoList) {
            for (CreditSnapshotsInfo snapshotInfo : info.getCreditSnapshotsInfoList()) {

                if (snapshotInfo == null) {
                    continue;
                }
                CreditArchive archive = archives.get(snapshotInfo.getDimensionvalue());
                if (archive == null) {
                    continue;
                }

                // Throws when the archive has no "normal" record, which stops the remaining
                // snapshots.
                DynamicObject mainArchive = archive.getMainArchive();
                //更新档案id
                snapshotInfo.setArchiveid(mainArchive.getLong("id"));


            }
        }

    }


    /**
     * Applies each journal of one group to the in-memory archives and returns a success result for
     * the group.
     */
    public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {

        logger.info("CCM-信控单据：{}档案更新内存计算开始："+ ":{}", journalGroup.getBillNo(), formatter.format(LocalDateTime.now()));

        CreditScheme scheme = archives.getScheme();
        for (Journal journal : journalGroup.getJournals()) {

            if (journal == null) {
                continue;
            }
            // Null journals and journals whose dimension value has no archive are skipped without
            // any result entry.
            CreditArchive archive = archives.get(journal.getDimensionValue());
            if (archive == null) {
                continue;
            }

            DynamicObject mainArchive = archive.getMainArchive();

            //更新档案id
            journal.setArchiveId(mainArchive.getLong("id"));

            // The record's values are read fresh for each journal, so two journals on the same
            // archive both count: a balance of 1000 with two REDUCE journals of 200 ends at 600.
            BigDecimal balance = mainArchive.getBigDecimal("balance");
            BigDecimal reduceSum = mainArchive.getBigDecimal("reducesum");
            BigDecimal increaseSum = mainArchive.getBigDecimal("increasesum");

            // REDUCE lowers the balance and raises reducesum; any other direction, null included,
            // raises the balance and increasesum. Reversing undoes the same step, so taking back a
            // REDUCE of 200 moves the balance from 800 to 1000 and lowers reducesum by 200.
            if (Direction.REDUCE.name().equals(journal.getDirection())) {

                if (isReverse) {
                    // The archive object's balance and the record's balance are changed separately
                    // by the same amount, so they stay in step only if they started equal.
                    archive.increaseBalance(journal.getAmount());
                    mainArchive.set("balance", balance.add(journal.getAmount()));
                    mainArchive.set("reducesum", reduceSum.subtract(journal.getAmount()));
                } else {
                    archive.reduceBalance(journal.getAmount());
                    mainArchive.set("balance", balance.subtract(journal.getAmount()));
                    mainArchive.set("reducesum", reduceSum.add(journal.getAmount()));
                }

            } else {

                if (isReverse) {
                    archive.reduceBalance(journal.getAmount());
                    mainArchive.set("balance", balance.subtract(journal.getAmount()));
                    mainArchive.set("increasesum", increaseSum.subtract(journal.getAmount()));

                } else {
                    archive.increaseBalance(journal.getAmount());
                    mainArchive.set("balance", balance.add(journal.getAmount()));
                    mainArchive.set("increasesum", increaseSum.add(journal.getAmount()));
                }
            }
        }
        // Logs the whole collection once per group, after its journals are applied.
        CreditLogCollectInfo.collectCreditLogInfo("archive_after".concat("$$").concat(scheme.getNumber()), archives.toString());

        // Success is unconditional; a missing main record throws from getMainArchive instead of
        // producing a failed result.
        CheckResult checkResult = new CheckResult();
        checkResult.setSuccess(true);
        checkResult.setBillno(journalGroup.getBillNo());

        logger.info("CCM-信控单据：{}档案更新内存计算结束："+ ":{}", journalGroup.getBillNo(), formatter.format(LocalDateTime.now()));
        return checkResult;
    }

    private CheckResult wrapControlResult(CreditScheme scheme, CheckResult result, Journal journal, boolean isForUpdateBalanceService) {
        result.setBillno(journal.getBillNo());
        result.setSuccess(false);
        result.setMessage(String.format(ResManager.loadKDString("信控方案【%s】无可用的信用档案。", "CreditArchiveServiceImpl_0", "scmc-ccm"), scheme.getName()));
        // Only the balance-update path marks the result as an error; otherwise the message type is
        // left as the CheckResult constructor set it.
        if (isForUpdateBalanceService) {
            result.setMessageType("error");
        }
        return result;
    }

    protected List<DimensionValue> getDimensionValues(List<JournalGroup> journalGroupList) {
        List<DimensionValue> dimensionValues = new LinkedList<>();
        // A null list gives an empty list rather than null.
        if (journalGroupList == null) {
            return dimensionValues;
        }

        for (JournalGroup journalGroup : journalGroupList) {
            for (Journal journal : journalGroup.getJournals()) {
                dimensionValues.add(journal.getDimensionValue());
            }
        }
        return dimensionValues;
    }


    /**
     * Holds no resources, so closing is a no-op.
     */
    @Override
    public void close() throws Exception {

    }

    /**
     * The constructor is private, so this is how instances are made. Each call returns a new one,
     * and the class keeps no per-instance state.
     */
    public static CreditArchiveServiceImpl doCreate() {

        return new CreditArchiveServiceImpl();
    }

    private CreditArchiveServiceImpl() {

    }
}
