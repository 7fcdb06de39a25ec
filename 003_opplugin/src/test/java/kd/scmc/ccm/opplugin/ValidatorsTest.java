/*
 * Checks the messages that the privilege submit, privilege unaudit and credit scheme validators
 * give for records from opplugin.json, which is reloaded before each test. Expected values are
 * lists of messages per record, in the order the ids are passed, so an empty inner list means that
 * record passed.
 */
package kd.scmc.ccm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.scmc.ccm.opplugin.privilege.PrivilegeSubmitValidator;
import kd.scmc.ccm.opplugin.privilege.PrivilegeUnauditValidator;
import kd.scmc.ccm.opplugin.scheme.CreditSchemeValidator;

/** Runs each validator as the host does: loaded bills handed in, validate(), errors read. */
class ValidatorsTest {

    @BeforeEach
    void load() {
        DataImporter.clear();
        DataImporter.loadResource("opplugin.json");
    }

    /** Validates the given bills and returns the error messages of each, in the same order. */
    private static List<List<String>> run(AbstractValidator validator, String entity, long... ids) {
        ExtendedDataEntity[] datas = new ExtendedDataEntity[ids.length];
        for (int i = 0; i < ids.length; i++) {
            datas[i] = new ExtendedDataEntity(BusinessDataServiceHelper.loadSingleFromCache(ids[i], entity));
        }
        validator.setDataEntities(datas);
        validator.validate();
        List<List<String>> result = new ArrayList<>();
        for (ExtendedDataEntity data : datas) {
            // Records with no errors are absent from the error map, so getOrDefault gives them an
            // empty list. The map is looked up with the same ExtendedDataEntity objects that were
            // handed in.
            result.add(validator.getErrors().getOrDefault(data, List.of()));
        }
        return result;
    }

    @Test
    void submitRefusesZeroAmountOrDaysAndPassesPositive() {
        // Bill 40 fails for a zero amount and bill 42 for zero days, while 41 and 43 pass.
        assertEquals(List.of(List.of("特批金额需大于零。"), List.of(), List.of("特批天数需大于零。"), List.of()),
                run(new PrivilegeSubmitValidator(), "ccm_privilegebill", 40, 41, 42, 43));
    }

    @Test
    void unauditRefusedWhileSourceBillHasReduceJournal() {
        assertEquals(List.of(List.of()), run(new PrivilegeUnauditValidator(), "ccm_privilegebill", 44));
        // Adds a REDUCE journal for SO1, id 500, which bill 44 is expected to name as its source.
        // The unaudit that passed just before must now be refused.
        DataImporter.load("{\"ccm_journal\": [{\"entitykey\": \"sm_salorder\", \"billno\": \"SO1\", \"billid\": 500,"
                + " \"direction\": \"REDUCE\", \"quotatype\": \"amount\", \"amount\": 5}]}");
        assertEquals(List.of(List.of("源单SO1已使用，请先反向操作源单。")),
                run(new PrivilegeUnauditValidator(), "ccm_privilegebill", 44));
    }

    @Test
    void schemeRefusesNoOrgAndClashingStrategiesButPassesGlobal() {
        // Scheme 21 fails for clashing strategies and scheme 20 for an empty share-range org,
        // while scheme 22 passes.
        String clash = "存在同一业务单据且操作相同（占用、返还、检查）的多个单据策略，不能提交。";
        // a clash ends that scheme's comparisons only: the schemes after it are still checked
        assertEquals(List.of(List.of(clash), List.of("额度共享范围的组织不能为空。"), List.of()),
                run(new CreditSchemeValidator(), "ccm_scheme", 21, 20, 22));
    }
}
