/*
 * Exercises CreditService end to end against the in-memory store; each test reloads
 * credit002.json, so changes made by one test do not reach the next. Most tests run sales orders
 * 71, 72 or 73 through check, update, reduceBalance, increaseBalance or rebuildJournal. They then
 * read archive 61's balance and the bill's ccm_journal rows through the static helpers. A forward
 * op such as audit takes the bill amount off the archive and writes a journal, and its reverse
 * gives the amount back and deletes the journal. Both lock tests release their DLock keys in a
 * finally block so that later tests are not blocked.
 */
package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.pojo.CheckResult;

class CreditServiceTest {

    /**
     * JUnit creates a new test instance for each method by default, so this service is not shared
     * between tests.
     */
    private final CreditService service = new CreditService();

    @BeforeEach
    void load() {
        DataImporter.clear();
        DataImporter.loadResource("credit002.json");
    }

    /**
     * Reads the bill through the cache helper; tests call it again after a save to see the saved
     * state.
     */
    static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "sm_salorder");
    }

    static BigDecimal balance(long archiveId) {
        return BusinessDataServiceHelper.loadSingleFromCache(archiveId, "ccm_archive").getBigDecimal("balance");
    }

    /**
     * Journal rows of one bill, with only the four listed fields selected.
     */
    static DynamicObjectCollection journals(long billId) {
        return QueryServiceHelper.query("ccm_journal", "id,amount,op,dimensionvalue",
                new QFilter[]{new QFilter("billid", "=", billId)});
    }

    @Test
    void queryBalanceGivesTheArchiveOfTheBillOrSaysNotControlled() {
        List<QueryBalanceResult> results = service.queryBalance(bill(71));
        assertEquals(1, results.size());
        // Order 71 maps to an archive with dimension value 11 and balance 1000. Order 73 still
        // gives one result, carrying a message that its org is not under credit control.
        assertEquals("11", results.get(0).getDimensionValue());
        assertEquals(0, new BigDecimal(1000).compareTo(results.get(0).getBalance()));

        List<QueryBalanceResult> uncontrolled = service.queryBalance(bill(73));
        assertEquals(1, uncontrolled.size());
        assertEquals("该组织不参与信用管控。", uncontrolled.get(0).getMessage());
    }

    @Test
    void queryBalancebySchemeAddsTheTemporaryQuotaAndSkipsValuesWithNoArchive() {
        // Value 99 has no archive and is left out. For 12, the quota of 700 is the archive's 500
        // plus its temporary 200, and the balance of 620 matches the sum worked out in
        // queryAmountSumAddsTheTemporaryArchive.
        List<QueryBalanceResult> results = service.queryBalancebyScheme(51L, Set.of("12", "99"));
        assertEquals(1, results.size());
        assertEquals("12", results.get(0).getDimensionValue());
        assertEquals(0, new BigDecimal(700).compareTo(results.get(0).getQuota()));
        assertEquals(0, new BigDecimal(620).compareTo(results.get(0).getBalance()));
    }

    @Test
    void checkFailsOverQuotaAndPassesUnder() {
        // Order 72 is expected to exceed the quota, while order 71 (300 against 1000) fits. The
        // results are passed as the assertion message, so a failure prints them.
        List<CheckResult> over = service.check(new DynamicObject[]{bill(72)}, "submit");
        assertTrue(over.stream().anyMatch(r -> !r.isSuccess() && "SO2".equals(r.getBillno())), over.toString());
        List<CheckResult> under = service.check(new DynamicObject[]{bill(71)}, "submit");
        assertTrue(under.stream().allMatch(CheckResult::isSuccess), under.toString());
    }

    @Test
    void updateForwardTakesTheAmountAndReverseGivesItBack() {
        // audit takes 300 off archive 61 (1000 - 300 = 700) and records one journal of 300 under
        // op audit. unaudit then restores 1000 and deletes that journal.
        service.update(new DynamicObject[]{bill(71)}, "audit");
        assertEquals(0, new BigDecimal(700).compareTo(balance(61)));
        DynamicObjectCollection saved = journals(71);
        assertEquals(1, saved.size());
        assertEquals(0, new BigDecimal(300).compareTo(saved.get(0).getBigDecimal("amount")));
        assertEquals("audit", saved.get(0).getString("op"));

        service.update(new DynamicObject[]{bill(71)}, "unaudit");
        assertEquals(0, new BigDecimal(1000).compareTo(balance(61)));
        assertTrue(journals(71).isEmpty());
    }

    /**
     * Moves archive 61's end date into the past (GregorianCalendar counts months from 0), so later
     * calls treat the archive as expired.
     */
    static void expireArchive61() {
        DynamicObject archive = BusinessDataServiceHelper.loadSingleFromCache(61L, "ccm_archive");
        archive.set("enddate", new GregorianCalendar(2001, 0, 1).getTime());
        SaveServiceHelper.save(new DynamicObject[]{archive});
    }

    @Test
    void reverseWhoseArchiveHasExpiredFailsAndKeepsTheJournals() {
        // The forward step runs while the archive is still valid; only then is the archive
        // expired. The reverse therefore meets an expired archive and must fail, leaving the
        // journal and the balance of 700 untouched.
        service.reduceBalance(new DynamicObject[]{bill(71)}, "audit");
        expireArchive61();

        List<CheckResult> results = service.increaseBalance(new DynamicObject[]{bill(71)}, "unaudit");
        assertTrue(results.stream().anyMatch(r -> !r.isSuccess() && "SO1".equals(r.getBillno())), results.toString());
        assertEquals(1, journals(71).size());
        assertEquals(0, new BigDecimal(700).compareTo(balance(61)));
    }

    @Test
    void updateAndReturnLockHandsBackTheLocksStillHeld() throws InterruptedException {
        // Unlike update, this call is expected to keep the archive lock held and return its key
        // under lockKeys, so the caller has to release it.
        Map<String, List> result = service.updateAndReturnLock(new DynamicObject[]{bill(71)}, "audit");
        List<String> keys = result.get("lockKeys");
        try {
            assertEquals(0, new BigDecimal(700).compareTo(balance(61)));
            assertEquals(1, keys.size());
            boolean[] taken = new boolean[1];
            // tryLock from a second thread must fail while the lock is held; a one-element array
            // lets the lambda hand its result back.
            Thread other = new Thread(() -> taken[0] = DLock.createReentrant(keys.get(0)).tryLock(10));
            other.start();
            other.join();
            assertFalse(taken[0]);
        } finally {
            // Releases the returned locks even when an assertion failed, so other tests can take
            // them.
            DLock.forceUnlock(keys.toArray(new String[0]));
        }
    }

    @Test
    void updateRefusedByALockHeldElsewhereLeavesThatLockWithItsOwner() throws InterruptedException {
        // Sets the locktime parameter to 50 for the current org before the update, which then
        // meets a lock held by the owner thread.
        SystemParamServiceHelper.setAppParameter("0N6JIY2ETSPF", RequestContext.get().getOrgId(), "locktime", 50);
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The owner thread takes lock 51:11 and holds it until done is counted down. The locked
        // latch makes the main thread wait until the lock is actually held before it updates.
        Thread owner = new Thread(() -> {
            DLock.createReentrant("51:11").lock();
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        owner.start();
        try {
            locked.await();
            List<CheckResult> results = service.update(new DynamicObject[]{bill(71)}, "audit");
            assertTrue(results.stream().anyMatch(r -> "单据对应的信用档案存在并发锁（51:11），请稍后再试。".equals(r.getMessage())),
                    results.toString());
            // The refused update must not release a lock it does not own, so a further tryLock
            // still fails.
            assertFalse(DLock.createReentrant("51:11").tryLock(10));
        } finally {
            // Releases the owner thread and waits for it to end, then force-unlocks the key and
            // clears the parameters, so the next test starts with no lock held and no parameters
            // set.
            done.countDown();
            owner.join();
            DLock.forceUnlock("51:11");
            SystemParamServiceHelper.clearAppParameters();
        }
    }

    @Test
    void reverseForAllStrategiesBacksOutTheJournalsOfEveryUpdateOp() {
        // Adds strategy 44, which reduces sales orders on submit and on unaudit. It is then
        // attached to scheme 51, which has reverseforallbs set.
        DataImporter.load("{\"ccm_billstrategy\": [{\"id\": 44, \"number\": \"BS4\", \"entity\": \"sm_salorder\","
                + " \"checktype\": 1, \"forwardaction\": \"reduce\", \"reduceops\": \"submit,unaudit\","
                + " \"checkentry\": [{\"newcheckformula_tag\": \"{\\\"expression\\\": \\\"totalamount\\\"}\"}]}]}");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(51L, "ccm_scheme");
        scheme.set("reverseforallbs", true);
        scheme.getDynamicObjectCollection("entry").addNew().set("billstrategy", 44L);
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        service.update(new DynamicObject[]{bill(71)}, "audit");
        service.update(new DynamicObject[]{bill(71)}, "submit");
        // Two forward ops of 300 each: 1000 - 300 - 300 = 400. unaudit then backs out both
        // journals, strategy 44's included, giving 1000 with none left.
        assertEquals(0, new BigDecimal(400).compareTo(balance(61)));
        service.update(new DynamicObject[]{bill(71)}, "unaudit");
        assertEquals(0, new BigDecimal(1000).compareTo(balance(61)));
        assertTrue(journals(71).isEmpty());
    }

    @Test
    void rebuildJournalReplacesTheOldAmountByTheNew() {
        // After audit holds 300, the bill total changes to 450. Rebuilding swaps the 300 journal
        // for one of 450, so the balance becomes 700 + 300 - 450 = 550.
        service.update(new DynamicObject[]{bill(71)}, "audit");
        DynamicObject changed = bill(71);
        changed.set("totalamount", new BigDecimal(450));
        SaveServiceHelper.save(new DynamicObject[]{changed});

        service.rebuildJournal(new DynamicObject[]{bill(71)}, "audit");
        assertEquals(0, new BigDecimal(550).compareTo(balance(61)));
        DynamicObjectCollection saved = journals(71);
        assertEquals(1, saved.size());
        assertEquals(0, new BigDecimal(450).compareTo(saved.get(0).getBigDecimal("amount")));
    }

    @Test
    void rebuildHandsBackTheFailuresOfEachScheme() {
        // With archive 61 expired, both the single-op rebuild and the per-scheme form keyed by
        // schemeId 51 must report SO1 as failed in their results.
        expireArchive61();
        DynamicObject[] bills = {bill(71)};
        assertTrue(service.rebuildJournal(bills, "audit").stream().anyMatch(r -> !r.isSuccess() && "SO1".equals(r.getBillno())));
        assertTrue(service.rebuildJournals(bills, "audit", Map.of("schemeId", 51L)).stream()
                .anyMatch(r -> !r.isSuccess() && "SO1".equals(r.getBillno())));
    }

    @Test
    void queryAmountSumAddsTheTemporaryArchive() {
        // For dimension value 12 of scheme D1, the temporary quota of 200 is expected to show on
        // its own and within the available amount.
        List<QueryAmountSumResult> results = service.queryAmountSum("D1", Collections.singletonList("12"));
        assertEquals(1, results.size());
        QueryAmountSumResult result = results.get(0);
        assertEquals(0, new BigDecimal(200).compareTo(result.getQuotaTmpAmt()));
        // 500 + 200 - 100 + 20
        assertEquals(0, new BigDecimal(620).compareTo(result.getAvailableQuotaAmt()));
    }

    @Test
    void queryDaySumAndOverdueAmtCountOnlyTheBillsOfTheDimensionValue() {
        List<QueryDaySumResult> days = service.queryDaySum("D1", Collections.singletonList("11"));
        assertEquals(1, days.size());
        // The maximum overdue days run from a fixed due date up to today, so the expected count is
        // computed when the test runs.
        long expectedDays = ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), LocalDate.now());
        assertEquals(expectedDays, days.get(0).getMaxOverdueDay().longValue());

        List<QueryOverdueAmtResult> amounts = service.queryOverdueAmt("D1", Collections.singletonList("11"));
        assertEquals(1, amounts.size());
        // For value 11, an actual overdue amount of 400 and a quota overdue amount of 800 are
        // expected, with bills of other values not counted.
        assertEquals(0, new BigDecimal(400).compareTo(amounts.get(0).getActualOverdueAmt()));
        assertEquals(0, new BigDecimal(800).compareTo(amounts.get(0).getQuotaOverdueAmt()));
    }
}
