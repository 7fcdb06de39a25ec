/*
 * Runs checks on sales orders whose schemes control overdue days or overdue amount, counted from
 * receivables in ar_finarbill. The expected day counts run from fixed dates to today, so the tests
 * compute them with ChronoUnit rather than hard-coding them. Amount messages show the allowed
 * amount, the overdue total and the excess.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DataImporter;

/** Check on overdue days and overdue amount: receivables of the strategy's assigned entity (ar_finarbill). */
class OverdueCheckTest extends UpdateDataTestBase {

    @Test
    void overdueDaysFailWithOldestBillAndPrivilegeDaysLiftTheLimit() {
        // The days counted from the fixed date to today, far above the 30 allowed.
        long days = ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 10), LocalDate.now());
        List<Map<String, Object>> results = check("sm_salorder", 1021);
        assertEquals(1, results.size());
        assertEquals(false, results.get(0).get("success"));
        assertEquals("SO-21", results.get(0).get("billno"));
        assertEquals("信用控制管理逾期天数校验，允许逾期30天，当前已经逾期" + days + "天，逾期单据编号为AR-2B。",
            results.get(0).get("message"));

        // A privilegeday journal equal to the overdue days adds to the 30 allowed, which now
        // covers the overdue days, so the check passes.
        DataImporter.load("{\"ccm_journal\": [{\"billid\": 1021, \"entitykey\": \"sm_salorder\", "
            + "\"quotatype\": \"privilegeday\", \"amount\": " + days + "}]}");
        results = check("sm_salorder", 1021);
        assertEquals(true, results.get(0).get("success"));
    }

    @Test
    void overdueDaysOfAUnifiedCustomerCodeAndOrg() {
        long days = ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 20), LocalDate.now());
        List<Map<String, Object>> results = check("sm_salorder", 1111);
        // The results are passed as the failure message, so a failing assertion shows what came
        // back.
        assertEquals(false, results.get(0).get("success"), String.valueOf(results));
        assertEquals("信用控制管理逾期天数校验，允许逾期30天，当前已经逾期" + days + "天，逾期单据编号为AR-11A。",
            results.get(0).get("message"));
    }

    @Test
    void overdueAmountSumsOverdueReceivablesOfTheSchemeCurrency() {
        // AR-3C is in another currency and AR-3D is not yet due: 300 + 400 counted against 500
        List<Map<String, Object>> results = check("sm_salorder", 1031);
        assertEquals(false, results.get(0).get("success"));
        // 500 is allowed and 300 + 400 = 700 is overdue, so the excess is 700 - 500 = 200.
        assertEquals("单据在信控方案：S-OAMT1中，允许逾期额度：¥500.00，实际逾期额度：¥700.00，当前超额：¥200.00。",
            results.get(0).get("message"));
    }

    @Test
    void overdueAmountConvertsOtherCurrenciesWithTheSavedRate() {
        // 300 CNY + 100 USD at 7 against 900
        List<Map<String, Object>> results = check("sm_salorder", 1041);
        assertEquals(false, results.get(0).get("success"));
        // 100 USD at 7 is 700; adding 300 gives 1000, which is 100 over the 900 allowed.
        assertEquals("单据在信控方案：S-OAMTN中，允许逾期额度：¥900.00，实际逾期额度：¥1000.00，当前超额：¥100.00。",
            results.get(0).get("message"));
    }
}
