/*
 * Runs a short credit scenario on sales orders 1001 and 1002 using data from example-data.json,
 * printing what each call returns. The first order is checked and updated on submit, then the
 * second is checked, then the first is updated on unsubmit. Archive 50's balance is printed after
 * each update. Check and update go through CreditServiceFactory micro-service calls that return
 * result maps, while queryBalance and PrivilegeSubmitValidator are called directly.
 */
package kd.scmc.ccm.example;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataImporter;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.opplugin.privilege.PrivilegeSubmitValidator;

/**
 * The host's part: loads the example data into the stand-in, then calls the entry points as the
 * platform would during bill operations and prints what comes back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The code logs each step at INFO; the host shows warnings and errors only.
        Logger.getLogger("").setLevel(Level.WARNING);
        DataImporter.loadResource("example-data.json");
        DynamicObject[] first = {BusinessDataServiceHelper.loadSingleFromCache(1001L, "sm_salorder")};
        DynamicObject[] second = {BusinessDataServiceHelper.loadSingleFromCache(1002L, "sm_salorder")};

        print("1. check SO-001 on submit", CreditServiceFactory.doCreateCheckService(first, "submit").invokeMicroService());
        print("2. update SO-001 on submit", CreditServiceFactory.doCreateUpdateService(first, "submit").invokeMicroService());
        System.out.println("   archive balance: " + balance());
        // Runs after the first order's amount has been taken, so the result reflects the balance
        // that remains.
        print("3. check SO-002 on submit", CreditServiceFactory.doCreateCheckService(second, "submit").invokeMicroService());
        // unsubmit is the reverse of the earlier submit, and the balance printed next shows
        // whether the amount came back.
        print("4. update SO-001 on unsubmit", CreditServiceFactory.doCreateUpdateService(first, "unsubmit").invokeMicroService());
        System.out.println("   archive balance: " + balance());

        System.out.println("5. queryBalance of SO-002:");
        // Prints one line per result, adding the message only when one is set.
        for (QueryBalanceResult r : new CreditService().queryBalance(second[0])) {
            System.out.println("   scheme " + r.getSchemeName() + ", dimension value " + r.getDimensionValue()
                + ", quota " + r.getQuota() + ", balance " + r.getBalance()
                + (r.getMessage() == null ? "" : ", " + r.getMessage()));
        }

        // Runs the validator the way the host does: hand in the loaded bill, call validate, then
        // read the error map.
        PrivilegeSubmitValidator validator = new PrivilegeSubmitValidator();
        validator.setDataEntities(new ExtendedDataEntity[] {
            new ExtendedDataEntity(BusinessDataServiceHelper.loadSingleFromCache(60L, "ccm_privilegebill"))});
        validator.validate();
        // values() holds the message lists of bills that have errors, so an empty list printed
        // means bill 60 passed.
        System.out.println("6. PrivilegeSubmitValidator on the privilege bill: " + validator.getErrors().values());
    }

    private static Object balance() {
        return BusinessDataServiceHelper.loadSingleFromCache(50L, "ccm_archive").getBigDecimal("balance");
    }

    /**
     * Each result map is printed through its success, billno and message entries only; a missing
     * entry prints as null.
     */
    private static void print(String title, List<Map<String, Object>> results) {
        System.out.println(title + ":");
        for (Map<String, Object> r : results) {
            System.out.println("   success=" + r.get("success") + ", billno=" + r.get("billno")
                + ", message=" + r.get("message"));
        }
    }
}
