/*
 * Runs credit updates through the shared test base and checks what they leave in the archive,
 * journal and snapshot tables and in the analysis log. A forward op such as submit reduces or
 * raises an archive's balance and writes a journal. The matching reverse op, such as unsubmit,
 * restores the balance and removes the journal. Other tests cover archives created on first use, a
 * yearly archive carried over from an expired one, and a failure that must leave no rows behind.
 * The analysis log is read straight from its table after waiting for the pool's queued tasks.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.threads.ThreadPools;

/** Update forward and reverse, a failing update, auto-created archives and the analysis log. */
class CreditUpdateTest extends UpdateDataTestBase {

    @Test
    void forwardReducesAndSavesOnCommitReverseBacksOutAndDeletes() throws Exception {
        // The bill's 300 is taken from a balance of 1000, leaving 700 with a reducesum of 300.
        List<Map<String, Object>> results = update(1001, "submit");
        assertEquals(true, results.get(0).get("success"));
        assertEquals(700, archive(201).getBigDecimal("balance").intValue());
        assertEquals(300, archive(201).getBigDecimal("reducesum").intValue());
        DynamicObject[] journals = rows("ccm_journal", "billid", 1001L);
        assertEquals(1, journals.length);
        assertEquals(201L, journals[0].getLong("archiveid"));
        assertEquals(300, journals[0].getBigDecimal("amount").intValue());
        DynamicObject[] snapshots = rows("ccm_creditsnapshots", "billid", 1001L);
        assertEquals(1, snapshots.length);
        assertEquals(201L, snapshots[0].getLong("archiveid"));
        // The bill numbers are matched as the JSON array text stored in the log.
        List<String> log = analysisLog("submit", "[\"SO-1\"]");
        assertEquals("sm_salorder", log.get(0));
        // the row carries its final write: the outcome and the collected detail
        assertEquals("执行成功", log.get(1));
        assertTrue(log.get(2).contains("creditscheme"), log.get(2));

        // Unsubmit undoes the submit: the balance goes back to 1000 and the reducesum to 0, and
        // the journal row is removed.
        update(1001, "unsubmit");
        assertEquals(1000, archive(201).getBigDecimal("balance").intValue());
        assertEquals(0, archive(201).getBigDecimal("reducesum").intValue());
        assertEquals(0, rows("ccm_journal", "billid", 1001L).length);
    }

    @Test
    void reverseSavesSnapshotsOnlyForBillsWithAJournal() {
        update(1001, "submit");
        // Only 1001 has a journal from the earlier submit, so 1002 gets no snapshot even though it
        // is in the same reverse call.
        CreditServiceFactory.doCreateUpdateService(
            new DynamicObject[] {bill("sm_salorder", 1001), bill("sm_salorder", 1002)}, "unsubmit").invokeMicroService();
        // Two snapshots for 1001: one from the submit and one from the unsubmit.
        assertEquals(2, rows("ccm_creditsnapshots", "billid", 1001L).length);
        assertEquals(0, rows("ccm_creditsnapshots", "billid", 1002L).length);
    }

    @Test
    void opForwardForOneSchemeAndReverseForAnotherSavesAndDeletesJournals() {
        // S-B reduces on submit and gives back on audit, S-A reduces on audit
        update(1101, "submit");
        // After audit, archive 211 is back to 10000 and archive 210 is reduced by 1000, so the one
        // journal left points at 210.
        update(1101, "audit");
        assertEquals(9000, archive(210).getBigDecimal("balance").intValue());
        assertEquals(10000, archive(211).getBigDecimal("balance").intValue());
        DynamicObject[] journals = rows("ccm_journal", "billid", 1101L);
        assertEquals(1, journals.length);
        assertEquals(210L, journals[0].getLong("archiveid"));
    }

    @Test
    void increaseStrategyRaisesTheBalanceAndReverseTakesItBack() {
        // The increase adds 300, so 1000 + 300 = 1300 and the increasesum is 300. The unsubmit
        // brings both back.
        update(1061, "submit");
        assertEquals(1300, archive(206).getBigDecimal("balance").intValue());
        assertEquals(300, archive(206).getBigDecimal("increasesum").intValue());
        update(1061, "unsubmit");
        assertEquals(1000, archive(206).getBigDecimal("balance").intValue());
        assertEquals(0, archive(206).getBigDecimal("increasesum").intValue());
        assertEquals(0, rows("ccm_journal", "billid", 1061L).length);
    }

    @Test
    void failureInsideTheTransactionKeepsNothing() {
        // S-AUTO creates C2's archive and a snapshot, then S-NORATE finds no CNY to USD rate
        List<Map<String, Object>> results = update(1091, "submit");
        // The error is read from the last result, because results produced before the failure come
        // first in the list.
        Map<String, Object> error = results.get(results.size() - 1);
        assertEquals(false, error.get("success"));
        assertEquals("error", error.get("messageType"));
        assertEquals("SO-91", error.get("billno"));
        // The archive that S-AUTO created under scheme 107, and its snapshot, are rolled back
        // together with the journal.
        assertEquals(0, rows("ccm_archive", "scheme", 107L).length);
        assertEquals(0, rows("ccm_creditsnapshots", "billid", 1091L).length);
        assertEquals(0, rows("ccm_journal", "billid", 1091L).length);
    }

    @Test
    void perpetualSchemeCreatesAnEffectiveArchiveOnFirstUse() {
        // Scheme 107 has no archive before this submit. The archive it creates has a quota of
        // 5000, less 300, which gives 4700.
        update(1071, "submit");
        DynamicObject[] created = rows("ccm_archive", "scheme", 107L);
        assertEquals(1, created.length);
        DynamicObject archive = archive(created[0].getLong("id"));
        assertEquals("12", archive.getString("dimensionvalue"));
        assertEquals("ISEFFECT", archive.getString("effectstate"));
        assertEquals(5000, archive.getBigDecimal("quota").intValue());
        assertEquals(4700, archive.getBigDecimal("balance").intValue());
        // The journal points at the archive created in this same update.
        assertEquals(archive.getLong("id"), rows("ccm_journal", "billid", 1071L)[0].getLong("archiveid"));
    }

    @Test
    void yearSchemeCreatesThisYearsArchiveCarryingOverTheExpiredOnesSums() {
        // Two rows have relatedid 208: archive 208 itself and the new archive, which is picked out
        // by its id.
        update(1081, "submit");
        DynamicObject[] archives = rows("ccm_archive", "relatedid", 208L);
        assertEquals(2, archives.length);
        DynamicObject next = archive(archives[0].getLong("id") == 208L ? archives[1].getLong("id") : archives[0].getLong("id"));
        assertEquals(LocalDate.of(LocalDate.now().getYear(), 1, 1),
            next.getDate("begindate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals("ISEFFECT", next.getString("effectstate"));
        // 5000 + 50 increased - 200 reduced last year, then 300 reduced now
        assertEquals(4550, next.getBigDecimal("balance").intValue());
        // The reducesum carries last year's 200 plus the 300 reduced now.
        assertEquals(500, next.getBigDecimal("reducesum").intValue());
        assertEquals("EXPRIED", archive(208).getString("effectstate"));
    }

    /** The log row is written by tasks queued on the pool, which run in order: waits for those queued so far. */
    private static List<String> analysisLog(String op, String billnos) throws InterruptedException {
        // The latch counts down from a task queued behind the log writers. If five seconds pass,
        // await gives up without failing, and the query runs anyway.
        CountDownLatch queued = new CountDownLatch(1);
        ThreadPools.executeOnce("test", queued::countDown);
        queued.await(5, TimeUnit.SECONDS);
        // Returns the bill, the outcome text and the log detail, or null when no row matches the
        // op and the bill numbers.
        return DB.query(DBRoute.of("SCM"),
            "SELECT FCREDITBILL, FBIZEXPDESC, FLOGDETAIL_TAG FROM T_CCM_CREDITANALYSISLOG WHERE FCREDITOP = ? AND FCREDITBILLNO_TAG = ?",
            new Object[] {op, billnos}, rs -> rs.next() ? Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3)) : null);
    }
}
