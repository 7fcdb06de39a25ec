/*
 * Runs credit checks on data from the shared test base and asserts on the returned maps, keyed by
 * success, billno and message, or on the bill objects themselves. Some tests first change and save
 * one record or load an extra journal, so that the rule under test applies. The lock test holds a
 * distributed lock on a second thread and uses two latches to order the locking, the check and the
 * release.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.prefilter.SchemeFilter;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.common.util.DateUtil;

/**
 * Check: privilege amount, controlled values with no archive, locks and the sign of inventory bills; the
 * scheme filter on an amount quota's currency and the archives loaded for a whole scheme.
 */
class CheckRulesTest extends UpdateDataTestBase {

    @Test
    void privilegeAmountJournalRaisesTheBalance() {
        // 1200 against a balance of 1000
        assertEquals(false, check("sm_salorder", 1002).get(0).get("success"));
        // A privilegeamt journal of 200 for bill 1002 raises what is available to 1000 + 200 =
        // 1200, which covers the bill, so the second check passes.
        DataImporter.load("{\"ccm_journal\": [{\"billid\": 1002, \"entitykey\": \"sm_salorder\", "
            + "\"quotatype\": \"privilegeamt\", \"amount\": 200}]}");
        assertEquals(true, check("sm_salorder", 1002).get(0).get("success"));
    }

    @Test
    void controlledValueWithNoArchiveFailsAndUncontrolledPasses() {
        // The single result belongs to bill SO-3 and names scheme S-AMT in its message.
        List<Map<String, Object>> results = check("sm_salorder", 1003);
        assertEquals(1, results.size());
        assertEquals(false, results.get(0).get("success"));
        assertEquals("SO-3", results.get(0).get("billno"));
        assertEquals("信控方案【S-AMT】无可用的信用档案。", results.get(0).get("message"));

        // When the values are not controlled, the check returns no result at all rather than a
        // passing one.
        assertTrue(check("sm_salorder", 1004).isEmpty());
    }

    @Test
    void schemeFilterLetsAnAmountQuotaWithSingleCurrencyControlTakeABillInAnotherCurrency() {
        // Scheme 101 is changed and saved before the effective scheme is read, so the scheme that
        // is built carries the flag.
        DynamicObject raw = BusinessDataServiceHelper.loadSingleFromCache(101L, "ccm_scheme");
        raw.set("singlecurcontrol", true);
        SaveServiceHelper.update(new DynamicObject[] {raw});
        DynamicObject usd = bill("sm_salorder", 1001);
        // The currency is changed on the bill object only; the bill is not saved.
        usd.set("currency", 2L);
        CreditScheme scheme = EffectiveSchemeTest.effective("submit", 1001).get(0);
        assertTrue(new SchemeFilter(scheme, CreditContext.get()).isBillMatch(usd));
    }

    @Test
    void archiveEndingTodayIsLoadedForTheWholeScheme() {
        DynamicObject archive = archive(201);
        // The end date is set to the start of today. Loading the archives for the whole scheme
        // must still return this archive as the single one.
        archive.set("enddate", DateUtil.getStartOfDay(new Date()));
        SaveServiceHelper.update(new DynamicObject[] {archive});
        CreditScheme scheme = EffectiveSchemeTest.effective("submit", 1001).get(0);
        assertEquals(1, CreditServiceFactory.doCreateArchiveLoader("amount").loadArchives(scheme).size());
    }

    @Test
    void archiveLockedByAnotherThreadGivesTheLockMessage() throws Exception {
        // The lock time parameter is set to 50 for this test only and is cleared again in the
        // finally block.
        SystemParamServiceHelper.setAppParameter("0N6JIY2ETSPF", 1L, "locktime", 50);
        // locked makes the test wait until the holder owns the lock. done keeps the holder waiting
        // until the check has finished.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
            // The key 101:11 is the one that the expected message names.
            DLock lock = DLock.createReentrant("101:11");
            lock.lock();
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The unlock runs on the same thread that took the lock, and only after done has been
            // counted down.
            lock.unlock();
        });
        try {
            locked.await();
            List<Map<String, Object>> results = check("sm_salorder", 1001);
            assertEquals(false, results.get(0).get("success"));
            assertEquals("单据对应的信用档案存在并发锁（101:11），请稍后再试。", results.get(0).get("message"));
        } finally {
            done.countDown();
            // Waits for the holder to release the lock and end before the parameters are cleared,
            // so the lock does not outlive the test.
            holder.get();
            SystemParamServiceHelper.clearAppParameters();
        }
    }

    @Test
    void inventoryBillAmountsTakeTheSignOfTheirSchemeDirection() {
        // IM-1: inbound scheme, not a charge-off: -500 becomes 500, above the balance of 100
        DynamicObject in = bill("im_saloutbill", 1051);
        List<Map<String, Object>> results = CreditServiceFactory
            .doCreateCheckService(new DynamicObject[] {in}, "submit").invokeMicroService();
        // The check rewrites the entry amount in place, so the sign is read from the bill object
        // after the call.
        assertEquals(500, in.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount").intValue());
        assertEquals(false, results.get(0).get("success"));
        // IM-2: outbound scheme: 500 becomes -500 and uses no quota
        DynamicObject out = bill("im_saloutbill", 1052);
        results = CreditServiceFactory.doCreateCheckService(new DynamicObject[] {out}, "submit").invokeMicroService();
        // The same in-place rewrite: outbound gives -500, and the check still passes.
        assertEquals(-500, out.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount").intValue());
        assertEquals(true, results.get(0).get("success"));
    }
}
