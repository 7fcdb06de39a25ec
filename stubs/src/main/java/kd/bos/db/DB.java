// Stand-in for the platform class kd.bos.db.DB: ids from one counter, and raw SQL run on an
// embedded in-memory H2 database. On first use it runs every classpath resource "ddl.sql" (each
// module ships the DDL of the tables its own SQL names).
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs SQL on one embedded H2 database: execute and query ignore their DBRoute argument, where the
 * platform sends each statement to the database its route names.
 */
public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100_000_000_000L);
    private static final String URL = "jdbc:h2:mem:ccm;DB_CLOSE_DELAY=-1";
    private static volatile boolean initialized;

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    private static Connection connection() throws SQLException {
        Connection c = DriverManager.getConnection(URL);
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    runDdl(c);
                    initialized = true;
                }
            }
        }
        return c;
    }

    private static void runDdl(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            Enumeration<URL> files = DB.class.getClassLoader().getResources("ddl.sql");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException("cannot read ddl.sql", e);
        }
    }
}
