/*
 * Base class for update tests. Before each test it reloads ccm-update-data.json and sets the
 * request context's org id to 1. Its static helpers load stored bills and archives from cache, and
 * run either the check service (operation "submit") or the update service on one bill.
 */
package kd.scmc.ccm.business;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;

/** Loads ccm-update-data.json afresh and calls the check and update services on stored bills. */
abstract class UpdateDataTestBase {

    @BeforeEach
    void loadData() {
        DataImporter.clear();
        DataImporter.loadResource("ccm-update-data.json");
        RequestContext.get().setOrgId(1L);
    }

    static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    static List<Map<String, Object>> check(String entity, long id) {
        return CreditServiceFactory.doCreateCheckService(new DynamicObject[] {bill(entity, id)}, "submit")
            .invokeMicroService();
    }

    /**
     * The update helper only works on sm_salorder bills; the test passes in the operation.
     */
    static List<Map<String, Object>> update(long salOrderId, String op) {
        return CreditServiceFactory.doCreateUpdateService(new DynamicObject[] {bill("sm_salorder", salOrderId)}, op)
            .invokeMicroService();
    }

    static DynamicObject archive(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "ccm_archive");
    }

    /**
     * Loads only the id field of the rows in the entity whose field equals the value, so tests can
     * count or locate the matches.
     */
    static DynamicObject[] rows(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter(field, "=", value)});
    }
}
