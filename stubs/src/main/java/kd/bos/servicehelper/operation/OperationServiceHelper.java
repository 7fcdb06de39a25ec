// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs the
// "delete" operation of an entity on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        // Unlike the platform, only delete runs here.
        if (!"delete".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey + " of " + entityNumber);
        }
        for (Object pk : pks) {
            DataStore.remove(entityNumber, pk);
        }
    }
}
