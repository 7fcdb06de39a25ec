// Stand-in for the platform class kd.bos.db.DBRoute: names the database a statement runs on; the
// stand-in has one, so a route holds nothing.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
