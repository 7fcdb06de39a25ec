/*
 * Reloads ccm-check-data.json before each test and asks the factory for the effective schemes of
 * sales orders under a given op. The static helpers bills and effective are also called from other
 * test classes. effective binds a credit context for sm_salorder with the check action before any
 * scheme is read. The tests cover matching by org and op, how strategies merge and what direction
 * they take by default, listing a scheme once across several bills, and the two failure messages.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.CreditContext;

/** Effective schemes for bills, on ccm-check-data.json. */
class EffectiveSchemeTest {

    @BeforeEach
    void load() {
        // Clearing first drops the rows that other tests saved, so changes made in one test do not
        // reach the next.
        DataImporter.clear();
        DataImporter.loadResource("ccm-check-data.json");
    }

    static DynamicObject[] bills(long... ids) {
        DynamicObject[] bills = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Every id is loaded as an sm_salorder bill from the cache.
            bills[i] = BusinessDataServiceHelper.loadSingleFromCache(ids[i], "sm_salorder");
        }
        return bills;
    }

    static List<CreditScheme> effective(String op, long... billIds) {
        // as the code's own callers do: the context is bound to the thread before schemes are read
        CreditContext.create("sm_salorder", op, CreditContext.ACTION_CHECK);
        return CreditServiceFactory.doCreateEffectiveCreditScheme(bills(billIds)).getEffectiveCreditSchemeList();
    }

    @Test
    void orgAndGlobalSchemesMatchingTheOpAreFound() {
        // S_QTY (org 2) and S_AUDIT (strategy lists only audit) are left out
        List<CreditScheme> schemes = effective("submit", 301);
        // Sorted by number so that the assertion does not depend on the order the schemes come
        // back in.
        List<String> numbers = schemes.stream().map(CreditScheme::getNumber).sorted().collect(Collectors.toList());
        assertEquals(List.of("S_AMT", "S_GLOBAL"), numbers);
        // S_GLOBAL's two strategies share entity, update op and reverse ops: merged into one with both expressions
        CreditScheme global = schemes.stream().filter(s -> "S_GLOBAL".equals(s.getNumber())).findFirst().get();
        assertEquals(1, global.getBillStrategies().size());
        assertEquals(2, global.getBillStrategies().get(0).getExpressions().size());
        // Under audit only S_AUDIT matches; S_AMT and S_GLOBAL are not effective for this op.
        List<String> onAudit = effective("audit", 301).stream().map(CreditScheme::getNumber).collect(Collectors.toList());
        assertEquals(List.of("S_AUDIT"), onAudit);
    }

    @Test
    void strategyWithNoForwardActionReduces() {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache(41L, "ccm_billstrategy");
        // The forward action is cleared and saved before the scheme is built, so the default
        // direction applies.
        strategy.set("forwardaction", null);
        SaveServiceHelper.update(new DynamicObject[] {strategy});
        CreditScheme amt = effective("submit", 301).stream().filter(s -> "S_AMT".equals(s.getNumber())).findFirst().get();
        assertEquals(Direction.REDUCE, amt.getBillStrategies().get(0).getDirection());
    }

    @Test
    void schemeMatchingTheOrgsOfSeveralBillsIsListedOnce() {
        // Bill 303 brings in S_QTY. S_AMT and S_GLOBAL match both bills but appear only once.
        List<String> numbers = effective("submit", 301, 303).stream().map(CreditScheme::getNumber).sorted()
            .collect(Collectors.toList());
        assertEquals(List.of("S_AMT", "S_GLOBAL", "S_QTY"), numbers);
    }

    @Test
    void schemeBeingRecalculatedFails() {
        // The exception is thrown while the schemes are read, before any list is returned.
        KDBizException e = assertThrows(KDBizException.class, () -> effective("submit", 305));
        assertEquals("信用管理：信用方案S_INIT正在重算中，请稍后再试。", e.getMessage());
    }

    @Test
    void roleWithNoFieldInEntityConfigFails() {
        // The message joins the entity key and the role name of the role that has no field
        // mapping.
        KDBizException e = assertThrows(KDBizException.class, () -> effective("submit", 306));
        assertEquals("信用管理：没有配置 sm_salorderSaler字段映射，请前往单据注册界面进行配置。", e.getMessage());
    }
}
