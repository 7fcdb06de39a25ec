package kd.scmc.ccm.business.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.plugin.event.RegisterServiceArgs;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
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
            args.setChecker((journalGroup, archives) -> new CheckResult(false, "plugin", "refused " + journalGroup.getBillNo()));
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
        strategy.set("pluginname", RefusingPlugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{strategy});

        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(71L, "sm_salorder");
        List<CheckResult> results = new CreditService().check(new DynamicObject[]{bill}, "submit");
        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess());
        assertEquals("refused SO1", results.get(0).getMessage());
    }

    @Test
    void initWithTheDefaultPluginLoadsOnlyTheBillsOfTheScheme() {
        CreditServiceFacade facade = new CreditServiceFacade();
        CreditContext context = CreditContext.create("sm_salorder", null, "INIT");
        CreditPluginProxy proxy = new CreditPluginProxy(facade.getScheme(51L), context, facade);
        List<String> billnos = proxy.loadBills().stream().map(b -> b.getString("billno")).sorted()
                .collect(Collectors.toList());
        assertEquals(List.of("SO1", "SO2"), billnos);
    }
}
