/*
 * Tests the credit check and update services against fixture data that is reloaded before each
 * test. The cases cover an amount quota where two bills checked together share one balance, a
 * quantity quota checked one bill at a time, and a quantity update that adds an entry row holding
 * only a qty. Each test gets bills from EffectiveSchemeTest.bills, runs the service returned by
 * CreditServiceFactory, and asserts the per-bill result maps by their success, billno, amount,
 * balance and message keys.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Credit check with amount and quantity quotas, and a quantity update, on ccm-check-data.json. */
class QuotaCheckTest {

    @BeforeEach
    void load() {
        // Clearing before loading keeps rows saved by an earlier test, such as the role saved in
        // the update test, from carrying into the next one.
        DataImporter.clear();
        DataImporter.loadResource("ccm-check-data.json");
    }

    /**
     * Runs the check service with operation "submit" on the bills with these ids. The tests read
     * one result map per bill and expect the maps in bill order.
     */
    private static List<Map<String, Object>> check(long... billIds) {
        return CreditServiceFactory.doCreateCheckService(EffectiveSchemeTest.bills(billIds), "submit")
            .invokeMicroService();
    }

    private static void assertResult(Map<String, Object> r, boolean success, String billno, String amount) {
        assertEquals(success, r.get("success"), String.valueOf(r));
        assertEquals(billno, r.get("billno"));
        if (amount != null) {
            // compareTo is used instead of equals so that 600 and 600.00 count as equal. The
            // result value goes through String.valueOf first, so any numeric type it holds parses.
            assertEquals(0, new BigDecimal(amount).compareTo(new BigDecimal(String.valueOf(r.get("amount")))));
        }
    }

    @Test
    void amountWithinBalancePassesAndLaterBillSeesItsUse() {
        // bill-level config: one journal of totalamount per bill (SO1 has two rows); the first 600 leaves 400 for the second
        List<Map<String, Object>> results = check(301, 302);
        assertEquals(2, results.size(), String.valueOf(results));
        assertResult(results.get(0), true, "SO1", null);
        // SO2 fails with amount 600 against the 400 that SO1 left. The message below gives the
        // amount still to be collected as 600 - 400 = 200.
        assertResult(results.get(1), false, "SO2", "600");
        assertEquals("单据在信控方案：S_AMT中对应的信用额度不足，可用额度：¥400.00，本次占用额度：¥600.00，需回款额度：¥200.00。",
            results.get(1).get("message"));
        assertEquals(0, new BigDecimal("400").compareTo(new BigDecimal(String.valueOf(results.get(1).get("balance")))));
    }

    @Test
    void quantityWithinBalancePassesOverItFails() {
        // entry-level config: rows of the same customer and material are summed into one journal
        List<Map<String, Object>> ok = check(303);
        assertEquals(1, ok.size(), String.valueOf(ok));
        assertResult(ok.get(0), true, "SO3", null);

        List<Map<String, Object>> over = check(304);
        assertEquals(1, over.size(), String.valueOf(over));
        // SO4 asks for 120 against an available 100, so it fails with amount 120.
        assertResult(over.get(0), false, "SO4", "120");
        assertEquals("单据在信控方案：S_QTY中对应的信用数量不足，可用数量：100，本次占用数量：120。", over.get(0).get("message"));
    }

    @Test
    void quantityUpdateOfAControlledRowWithNoMaterialFindsNoArchive() {
        // The role with id 22 is set to controlled and saved before the bill is built, so the
        // update below runs with that role controlled.
        DynamicObject materialRole = BusinessDataServiceHelper.loadSingleFromCache(22L, "ccm_role");
        materialRole.set("iscontroled", true);
        SaveServiceHelper.update(new DynamicObject[] {materialRole});
        DynamicObject bill = EffectiveSchemeTest.bills(303)[0];
        // The added row sets qty to 5 and nothing else.
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", 5);
        // The update runs with operation "audit" and reports SO3 as failed because scheme S_QTY
        // finds no archive.
        List<Map<String, Object>> results = CreditServiceFactory
            .doCreateUpdateService(new DynamicObject[] {bill}, "audit").invokeMicroService();
        assertEquals(1, results.size(), String.valueOf(results));
        assertResult(results.get(0), false, "SO3", null);
        assertEquals("信控方案【S_QTY】无可用的信用档案。", results.get(0).get("message"));
    }
}
