/*
 * Runs the credit update for a batch of bills of one operation inside a required transaction. For
 * each effective credit scheme, the scheme's update operation is compared with the current one to
 * choose forward or reverse. Forward builds journals from the bills and reverse loads journals
 * already written for the bill ids. It then trims the snapshot groups, queries archives, locks,
 * validates and updates them, and saves the snapshots. Journals and archives from all schemes are
 * collected and only written by commit listeners, while the lock service is released in the
 * finally block whatever the outcome.
 */
package kd.scmc.ccm.business.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.pojo.snapshot.CreditSnapshotsGroupInfo;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.business.service.snapshot.ICreditSnapshotCreateService;
import kd.scmc.ccm.common.util.CreditContext;

public class CreditUpdateServiceImpl extends AbstractCreditService {

    private static final Log logger = LogFactory.getLog(CreditUpdateServiceImpl.class);
    /**
     * The field initializer can read the inherited bills because instance initializers run after
     * the superclass constructor has assigned them.
     */
    private ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(bills);
    private ICreditSyncApplyService creditSyncLockService = CreditServiceFactory.doCreateCreditSyncApplyService();
    private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());

    /**
     *
     * update(更新)计算逻辑：
     *
     * 1、取当前生效的信用方案列表，逐一方案计算;
     * 2、逐一方案遍历时，根据方案的更新操作与当前操作判断是正向冲加还是反向冲减；
     * 3、组装单据快照信息，查询信用档案并申请并发锁；
     * 4、校验并更新信用档案，保存快照信息；
     * 5、事务提交时处理信用日志；
     *
     */
    @Override
    public List<Map<String, Object>> invokeMicroService() {

        logger.info("CreditUpdateServiceImpl start:{}", formatter.format(LocalDateTime.now()) );

        // The first bill's entity name stands for the whole batch, so bills must hold at least one
        // element; the context records the entity, the operation key and the update mode.
        CreditContext creditContext = CreditContext.create(bills[0].getDataEntityType().getName(),opKey,"UPDATE");
        List<CheckResult> resultList = new LinkedList<>();
        List<JournalGroup> saveableJournalGroups = new LinkedList<>();
        List<JournalGroup> deleteableJournalGroups = new LinkedList<>();
        List<CreditArchive> updateableArchives = new LinkedList<>();

        try(final TXHandle tx = TX.required())
        {

            try {

                // Must run before any step that collects log entries, because it installs the log
                // collector on the current credit context that later calls such as the lock
                // service write into.
                startCreditLog();

                List<CreditScheme> effectiveCreditSchemeList = schemeService.getEffectiveCreditSchemeList();

                // With no effective scheme, the pending log is flushed and an empty list returned;
                // no lock has been taken and the transaction is not marked for rollback.
                if (effectiveCreditSchemeList.size() <= 0) {
                    CreditLogCollectInfo.writeCreditLog();
                    return Collections.emptyList();
                }

                Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
                List<DynamicObject> billList = Arrays.asList(bills);
                //方案维度
                for (CreditScheme scheme : effectiveCreditSchemeList) {

                    String updateOp = scheme.getBillStrategy(creditContext.getEntityKey()).getUpdateOp();

                    // For example, a scheme whose update operation is "audit" treated under the
                    // current operation "unaudit" is reverse, so the journals earlier written
                    // under "audit" for these bill ids are loaded and later deleted.
                    boolean isReverse = !Objects.equals(updateOp, creditContext.getOperateKey());//不等于实际操作key就是反向操作

                    logger.info("更新信用余额 update loop scheme id : " + scheme.getId() + "-----本次更新操作 : " + updateOp + "----- 是否反向操作 : " + isReverse);

                    CreditJournalCreateServiceImpl cjService = CreditJournalCreateServiceImpl.doCreate(scheme, creditContext);

                    List<JournalGroup> journalGroups = null;


                    if (isReverse) {
                        journalGroups = cjService.loadJournals(updateOp, billIds);
                        if (journalGroups.size() <= 0) {
                            continue;
                        }
                    }
                    else{
                        journalGroups = cjService.buildJournals(billList);
                        if (journalGroups.size() <= 0) {
                            continue;
                        }
                    }

                    ICreditSnapshotCreateService snapshotCreateService = CreditServiceFactory.doCreateCreditSnapshotCreateService(scheme, isReverse);
                    //组装单据快照信息
                    List<CreditSnapshotsGroupInfo> snapshotGroupInfoList = snapshotCreateService.createSnapshotGroupInfoList(billList);
                    // Drops snapshot groups for bills that produced no journal group, so only
                    // bills this scheme actually affects get snapshots.
                    removeSnapshotGroupInfo(snapshotGroupInfoList, journalGroups);

                    ICreditArchiveService creditArchiveService = CreditServiceFactory.doCreateCreditArchiveService();

                    ArchiveCollection archiveMap = creditArchiveService.queryArchives(scheme, journalGroups);

                    // A scheme with no matching archives is skipped before any lock is requested
                    // for it.
                    if (archiveMap == null || archiveMap.isEmpty()) {
                        continue;
                    }

                    //申请并发锁
                    List<CheckResult> checkResultList = creditSyncLockService.tryApplyUpdate(journalGroups);

                    List<CheckResult> validateResult = creditArchiveService.validateArchives(archiveMap, journalGroups, true);

                    // Groups are collected across all schemes so that the commit listeners handle
                    // every journal.
                    if(isReverse)
                    {
                        deleteableJournalGroups.addAll(journalGroups);
                    }
                    else
                    {
                        saveableJournalGroups.addAll(journalGroups);
                    }

                    List<CheckResult> updateResults = creditArchiveService.updateArchives(journalGroups, archiveMap, isReverse);

                    creditArchiveService.updateArchiveList(snapshotGroupInfoList, archiveMap, isReverse);

                    // Each scheme adds its validation results first, then the lock failures, then
                    // the update results.
                    List<CheckResult> eachResult = Stream.of(validateResult, checkResultList
                            , updateResults).flatMap(Collection::stream).collect(Collectors.toList());

                    resultList.addAll(eachResult);
                    updateableArchives.addAll(archiveMap.values());
                    // Snapshots are saved right away inside the open transaction instead of being
                    // deferred to a commit listener like the journals and archives.
                    snapshotCreateService.saveSnapshotInfoList(snapshotGroupInfoList);
                }

                // Forward groups are saved and reverse groups deleted, each list by a listener of
                // its own; the archives go with the first listener, so they are saved once. The
                // listeners run only when the transaction commits, so journals and archives are
                // not written on the rollback path below.
                List<CreditArchive> listenerArchives = updateableArchives;
                // For example, a batch that produced only reverse groups registers no save
                // listener, so the delete listener is the one that carries the archives.
                if(saveableJournalGroups.size() > 0)
                {
                    TX.addCommitListener(CreditOpTxListener.doCreate(saveableJournalGroups,listenerArchives,"save"));
                    listenerArchives = Collections.emptyList();
                }
                if(deleteableJournalGroups.size() > 0)
                {
                    TX.addCommitListener(CreditOpTxListener.doCreate(deleteableJournalGroups,listenerArchives,"delete"));
                }

                // Only the failed results reach the bill log; the whole list is still returned to
                // the caller.
                writeCreditLog(resultList);

            } catch (Exception exp) {

                //写入异常日志及异常结果
                logger.error("信控操作：{} 于update服务中存在异常：{}", opKey, exp);

                collectExpLog(exp);
                // Adds a failed result built from the exception text to the results already
                // gathered, so the caller sees the error next to any earlier scheme results.
                collectUpdateExpResult(resultList, exp.toString());

                //事务标记为回滚
                tx.markRollback();

            } finally {
                // This finally block runs before the try-with-resources closes the transaction
                // handle, so the locks are released before the commit or rollback happens.
                creditSyncLockService.releaseApplyUpdate();
            }

        }

        logger.info("CreditUpdateServiceImpl end:{}", formatter.format(LocalDateTime.now()) );

        // Conversion into the returned maps is done by the inherited convertResult.
        return convertResult(resultList);

    }

    /**
     * Works in place on the caller's list. For example, with journal groups for bill numbers A and
     * C, snapshot groups for A, B and C are reduced to A and C.
     */
    private void removeSnapshotGroupInfo(List<CreditSnapshotsGroupInfo> snapshotGroupInfoList,List<JournalGroup> journalGroups) {

        Set<String> billNoSet = journalGroups.stream().map(row -> row.getBillNo()).collect(Collectors.toSet());
        Iterator<CreditSnapshotsGroupInfo> iterator = snapshotGroupInfoList.iterator();
        while(iterator.hasNext())
        {
            CreditSnapshotsGroupInfo info = iterator.next();
            String billNo = info.getBillNo();
            if(!billNoSet.contains(billNo))
            {
                iterator.remove();
            }
        }

    }

    /**
     * 写回单据信息日志，多条用$$分隔
     */
    private void writeCreditLog(List<CheckResult> resultList)
    {

        // Joins only the failed results, separated by "$$", for example
        // "success:false,messagetype:X,message:m1$$success:false,messagetype:Y,message:m2".
        if(resultList.size() > 0)
        {
            StringBuilder resultStr = new StringBuilder();
            for(int i=0;i<resultList.size();i++)
            {
                CheckResult result = resultList.get(i);
                boolean success = result.isSuccess();
                if(!success)
                {
                    String formatMsg = String.format("success:%1$s,messagetype:%2$s,message:%3$s",success,result.getMessageType(),result.getMessage());

                    if(resultStr.length() == 0)
                    {
                        resultStr.append(formatMsg);
                    }
                    else
                    {
                        resultStr.append("$$").append(formatMsg);
                    }
                }
            }
            if(resultStr.length() > 0)
            {
                CreditLogCollectInfo.collectCreditLogInfo(resultStr.toString());
            }
        }

        // The collected log is flushed even when no result failed.
        CreditLogCollectInfo.writeCreditLog();



    }

    private void startCreditLog()
    {

        String name = this.bills[0].getDataEntityType().getName();

        // Bill numbers go into a set, so duplicate numbers in the batch appear only once in the
        // log info.
        Set<String> billNoList = Arrays.stream(this.bills).map(bill -> bill.getString("billno")).collect(Collectors.toSet());

        CreditLogCollectInfo logInfo = CreditLogCollectInfo.doCreate(name,this.opKey,billNoList);

        CreditContext.get().setLogInfo(logInfo);
    }

    public CreditUpdateServiceImpl(DynamicObject[] bills, String opKey) {
        super(bills, opKey);
    }


    @Override
    public void close() throws Exception {
        // Closing the lock service releases every lock it recorded; the fields are then set to
        // null, so a second close does not close the lock service again.
        if(creditSyncLockService != null)
        {
            creditSyncLockService.close();
            creditSyncLockService = null;
        }
        if(schemeService != null){
            schemeService = null;
        }
    }
}
