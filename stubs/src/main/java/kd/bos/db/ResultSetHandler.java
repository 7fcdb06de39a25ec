// Stand-in for the platform interface kd.bos.db.ResultSetHandler: reads a query's result.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
