// Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
