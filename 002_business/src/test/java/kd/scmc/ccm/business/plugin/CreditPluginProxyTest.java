/*
 * Tests that a credit plugin named in a bill strategy's pluginname field takes over parts of the
 * credit service. Each test reloads credit002.json. Two tests point strategy 41 at one of the
 * nested plugins and run CreditService on sales order 71. The third builds a CreditPluginProxy
 * directly for scheme 51. RefusingPlugin supplies a checker that fails every journal group.
 * DoublingPlugin wraps the facade's journal builder and archive loader, so its effect on amounts
 * and its count of loader calls can be checked.
 */
package kd.scmc.ccm.business.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.plugin.event.RegisterServiceArgs;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.CreditContext;

class CreditPluginProxyTest {

    /** A plugin that registers a checker refusing every bill. */
    public static class RefusingPlugin implements ICreditPlugin {
        @Override
        public void init(CreditScheme scheme, CreditContext context) {
        }

        @Override
        public void registerService(RegisterServiceArgs args) {
            // The checker ignores the archives and returns a failed result whose message is built
            // from the group's bill number, so the first test can expect "refused SO1" for order
            // 71.
            args.setChecker((journalGroup, archives) -> new CheckResult(false, "plugin", "refused " + journalGroup.getBillNo()));
        }

        @Override
        public List<String> getRequiredFields(String entityKey) {
            return Collections.emptyList();
        }
    }

    /** A plugin whose own builder doubles each amount and whose own loader counts its calls. */
    public static class DoublingPlugin implements ICreditPlugin {
        /**
         * Counts calls to the two-argument loadArchives across all instances. It is static and so
         * outlives each test, which is why the update test sets it to 0 before running.
         */
        static int loads;
        private CreditScheme scheme;
        private CreditContext context;

        @Override
        public void init(CreditScheme scheme, CreditContext context) {
            // The journal builder lambda made in registerService reads these fields only when it
            // is called, so init must have stored them by then.
            this.scheme = scheme;
            this.context = context;
        }

        @Override
        public void registerService(RegisterServiceArgs args) {
            CreditServiceFacade facade = new CreditServiceFacade();
            // Builds journals through the facade as usual, then doubles each journal's amount in
            // place before handing the groups back. For order 71's 300 this gives 600, which the
            // update test reads from ccm_journal.
            args.setJournalBuilder(bills -> {
                List<JournalGroup> groups = facade.buildJournals(scheme, context, bills);
                groups.forEach(g -> g.getJournals().forEach(j -> j.setAmount(j.getAmount().multiply(BigDecimal.valueOf(2)))));
                return groups;
            });
            args.setArchiveLoader(new IArchiveLoader() {
                public ArchiveCollection loadArchives(CreditScheme s) {
                    // The one-argument form gives null; only the dimension-value form below
                    // delegates to the facade and is counted.
                    return null;
                }

                public ArchiveCollection loadArchives(CreditScheme s, List<DimensionValue> values) {
                    loads++;
                    return facade.loadArchives(s, values);
                }

                public void close() {
                }
            });
        }

        @Override
        public List<String> getRequiredFields(String entityKey) {
            return Collections.emptyList();
        }
    }

    @BeforeEach
    void load() {
        DataImporter.clear();
        DataImporter.loadResource("credit002.json");
    }

    @Test
    void thePluginNamedByTheStrategyDecidesTheCheck() {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache(41L, "ccm_billstrategy");
        // Naming RefusingPlugin in strategy 41 and saving it is what the check on order 71 below
        // is expected to pick up.
        strategy.set("pluginname", RefusingPlugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{strategy});

        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(71L, "sm_salorder");
        // Exactly one failed result carrying the plugin's message is expected, so the plugin's
        // checker decides the outcome.
        List<CheckResult> results = new CreditService().check(new DynamicObject[]{bill}, "submit");
        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess());
        assertEquals("refused SO1", results.get(0).getMessage());
    }

    @Test
    void thePluginsOwnJournalBuilderAndArchiveLoaderDriveTheUpdate() {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache(41L, "ccm_billstrategy");
        strategy.set("pluginname", DoublingPlugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // Resets the shared static counter so calls made by earlier tests do not count.
        DoublingPlugin.loads = 0;

        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(71L, "sm_salorder");
        new CreditService().update(new DynamicObject[]{bill}, "audit");
        DynamicObject archive = BusinessDataServiceHelper.loadSingleFromCache(61L, "ccm_archive");
        // Archive 61 starts at 1000 in this data, as CreditServiceTest's queryBalance shows. The
        // doubled 300 takes 600 off it, 1000 - 600 = 400, and the stored journal holds 600 instead
        // of 300.
        assertEquals(0, new BigDecimal(400).compareTo(archive.getBigDecimal("balance")));
        assertEquals(0, new BigDecimal(600).compareTo(QueryServiceHelper.queryOne("ccm_journal", "amount",
                new QFilter[]{new QFilter("billid", "=", 71L)}).getBigDecimal("amount")));
        // The update is expected to go through the plugin's loader exactly twice, showing that the
        // plugin's loader replaced the default one.
        assertEquals(2, DoublingPlugin.loads);
    }

    @Test
    void initWithTheDefaultPluginLoadsOnlyTheBillsOfTheScheme() {
        CreditServiceFacade facade = new CreditServiceFacade();
        // The proxy gets scheme 51, a sales-order context in INIT mode and the facade, and loads
        // the bills itself.
        CreditContext context = CreditContext.create("sm_salorder", null, "INIT");
        CreditPluginProxy proxy = new CreditPluginProxy(facade.getScheme(51L), context, facade);
        // Bill numbers are sorted before comparing, so the order in which loadBills returns them
        // does not matter.
        List<String> billnos = proxy.loadBills().stream().map(b -> b.getString("billno")).sorted()
                .collect(Collectors.toList());
        assertEquals(List.of("SO1", "SO2"), billnos);
    }
}
