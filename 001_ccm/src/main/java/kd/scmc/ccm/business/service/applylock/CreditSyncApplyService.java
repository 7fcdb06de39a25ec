/*
 * Takes distributed reentrant locks for the journals of journal groups and remembers every key it
 * acquired so that close can release them all together. The key for each journal is its scheme id
 * and dimension value joined by a colon. How long tryLock waits is read from an application
 * parameter. When a lock cannot be taken, a failed result is produced and the group is removed
 * from the caller's list. Results for groups that could not be locked are also written to the
 * credit log.
 */
package kd.scmc.ccm.business.service.applylock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.Journal;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;

public class CreditSyncApplyService implements ICreditSyncApplyService {

    private static final Log logger = LogFactory.getLog(CreditSyncApplyService.class);
    /**
     * 锁等待时间的应用参数key
     */
    private static final String LOCKTIMEPARAMKEY = "locktime";

    private static final String CCM_APPID = "0N6JIY2ETSPF";
    /**
     * Keys in acquisition order; a key taken twice through the reentrant lock appears twice and is
     * unlocked twice.
     */
    private List<String> successfulLockKeys = new LinkedList<>();

    @Override
    public List<CheckResult> tryApplyUpdate(List<JournalGroup> journalGroupList) {

        logger.info("JournalGroup  start  get lock…");
        List<CheckResult> unlockArchiveList = new ArrayList<>(journalGroupList.size());

        Iterator<JournalGroup> jgIterator = journalGroupList.iterator();
        while (jgIterator.hasNext()) {
            JournalGroup journalGroup = jgIterator.next();
            for (Journal journal : journalGroup.getJournals()) {
                // For example, scheme id 100 with dimension value "C001" gives the key "100:C001",
                // so groups for the same scheme and dimension contend for one lock.
                String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
                // On the first key that cannot be taken, the group gets one failed result and is
                // removed from the caller's list, which must therefore support iterator removal;
                // the group's remaining journals are not tried, and the locks already taken for
                // its earlier journals stay recorded until close.
                if (!tryLock(lockKey)) {
                    CheckResult checkResult = new CheckResult(journalGroup.getScheme(),journalGroup.getMainEntityKey());
                    checkResult.setSuccess(false);
                    checkResult.setBillno(journalGroup.getBillNo());
                    String messageTemplate = ResManager.loadKDString("单据对应的信用档案存在并发锁（%s），请稍后再试。",
                            "CreditSyncApplyService_0", "scmc-ccm");
                    checkResult.setMessage(String.format(messageTemplate, lockKey));
                    unlockArchiveList.add(checkResult);
                    jgIterator.remove();
                    break;
                }
            }
        }

        if(unlockArchiveList.size() > 0)
        {
            // These failures are also logged under the "nogetcreditlock" tag, besides being
            // returned to the caller.
            CreditLogCollectInfo.collectCreditLogInfo("nogetcreditlock",unlockArchiveList);
            logger.info("未获取到并发锁的档案如下：{}", unlockArchiveList);
        }
        logger.info("JournalGroup get lock end…");

        return unlockArchiveList;

    }


    @Override
    public void releaseApplyUpdate() {
        close();
    }

    /**
     * 尝试获取可重入锁，成功则记录锁key
     */
    public boolean tryLock(String lockKey) {

        DLock reentrantLock = DLock.createReentrant(lockKey);
        reentrantLock.fastMode();
        boolean getLockSuccess = false;
        // The wait time is read again on every call.
        int Lock_Time = getLockTimeAPPParam();
        getLockSuccess = reentrantLock.tryLock(Lock_Time);

        if (getLockSuccess) {
            this.successfulLockKeys.add(lockKey);
        }

        return getLockSuccess;
    }

    /**
     * Unlocks every recorded key.
     */
    public void unlockAll() {
        for (String lockKey : successfulLockKeys) {
            DLock reentrantLock = DLock.createReentrant(lockKey);
            reentrantLock.unlock();
        }
    }

    public void unLock(String key) {
        DLock reentrantLock = DLock.createReentrant(key);
        reentrantLock.unlock();
    }

    /**
     * Unlike tryLock, this blocks until the lock is held, then records the key for close.
     */
    public void lock(String lockKey) {
        DLock reentrantLock = DLock.createReentrant(lockKey);
        reentrantLock.fastMode();
        reentrantLock.lock();
        successfulLockKeys.add(lockKey);
    }

    /**
     * 释放所有已获取的锁
     *
     */
    @Override
    public void close() {
        unlockAll();

        logger.info("credit synclock service close success");

    }


    /**
     * Defaults to 10000 when the parameter is missing or not positive; a stored value is expected
     * to be an Integer because it is cast directly.
     */
    private int getLockTimeAPPParam(){
        int Lock_Time = 10000;
        Long orgID = RequestContext.get().getOrgId();
        AppParam appParam = new AppParam(CCM_APPID, "03", orgID, 0L);
        Object lockTimeValue = SystemParamServiceHelper.loadAppParameterFromCache(appParam, LOCKTIMEPARAMKEY);

        if (lockTimeValue != null && ((Integer) lockTimeValue).intValue() > 0) {
            Lock_Time = (Integer) lockTimeValue;
        }
        return  Lock_Time;
    }

    private CreditSyncApplyService() {}
    public static CreditSyncApplyService doCreate(){
        return new CreditSyncApplyService();
    }


}
