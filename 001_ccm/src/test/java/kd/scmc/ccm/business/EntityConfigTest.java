/*
 * Reads the entity configs from ccm-check-data.json through the factory's service and checks their
 * field keys, entry keys and selectors. A header field has a null entry key, while an entry field
 * carries its entry key, as material does under billentry. An unknown entity key gives null from
 * readConfig, but makes readConfigList throw when it appears in the list.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataImporter;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;

/** Entity configs read from ccm_entityconfig, on ccm-check-data.json. */
class EntityConfigTest {

    @BeforeEach
    void load() {
        DataImporter.clear();
        DataImporter.loadResource("ccm-check-data.json");
    }

    @Test
    void readConfigGivesFieldsOrgAndCurrency() {
        EntityConfig config = CreditServiceFactory.doCreateCreditEntityConService().readConfig("sm_salorder");
        assertEquals("org", config.getOrgField().getKey());
        assertNull(config.getOrgField().getEntryKey());
        assertEquals("currency", config.getCurrencyField().getKey());
        assertEquals("customer", config.getRoleField("CUSTOMER").getKey());
        assertNull(config.getRoleField("CUSTOMER").getEntryKey());
        assertEquals("material", config.getRoleField("MATERIAL").getKey());
        assertEquals("billentry", config.getRoleField("MATERIAL").getEntryKey());
        // The selectors are exactly {totalamount}; the org, currency and role keys are not among
        // them.
        assertEquals(Set.of("totalamount"), config.getSelectors());
    }

    @Test
    void keyWithNoConfigReadsAsNoneAndFailsTheList() {
        ICreditEntityConService service = CreditServiceFactory.doCreateCreditEntityConService();
        assertNull(service.readConfig("sm_none"));
        // A list made only of configured keys succeeds and keeps the entity key it was given.
        assertEquals("sm_salorder", service.readConfigList(List.of("sm_salorder")).get(0).getEntityKey());
        // One unknown key makes the whole list fail, and the message names that key.
        KDBizException e = assertThrows(KDBizException.class,
            () -> service.readConfigList(List.of("sm_salorder", "sm_none")));
        assertEquals("None credit setting was found,entityKey=sm_none", e.getMessage());
    }
}
