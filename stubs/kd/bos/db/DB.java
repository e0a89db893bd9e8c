package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.EntityDef;

/**
 * Stand-in host: raw SQL on the one H2 database. Its JDBC URL is the system property
 * "pdm.jdbc.url" (in memory by default); the tables of every entity definition are created on
 * first use. Inside a transaction (TX) a thread's statements go to the transaction's connection.
 */
public class DB {
    private static final String URL = System.getProperty("pdm.jdbc.url",
            "jdbc:h2:mem:pdm;DB_CLOSE_DELAY=-1");
    private static volatile boolean ready;

    public static Connection getConnection() {
        Connection bound = kd.bos.db.tx.TXHandle.boundConnection();
        if (bound != null) {
            return bound;
        }
        try {
            // Unquoted names are upper case, in result labels too, as the module's raw SQL expects.
            Connection con = DriverManager.getConnection(URL);
            if (!ready) {
                synchronized (DB.class) {
                    if (!ready) {
                        List<String> ddl = new ArrayList<>();
                        for (EntityDef def : EntityDef.all()) {
                            def.ddl(ddl);
                        }
                        for (EntityDef def : EntityDef.all()) {
                            def.viewDdl(ddl);
                        }
                        try (Statement st = con.createStatement()) {
                            for (String s : ddl) {
                                st.execute(s);
                            }
                        }
                        ready = true;
                    }
                }
            }
            return con;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The statement with its values set, dates as timestamps. */
    public static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    /**
     * The route argument is ignored in this stub, so every statement goes to the one H2 database,
     * unlike the platform, where a DBRoute selects the database the statement runs against.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** The rows of a result set, with Java values (timestamps as java.util.Date). */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[md.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            Object first = rows.isEmpty() ? null : rows.get(0)[i];
            fields[i] = new Field(md.getColumnLabel(i + 1), DataType.of(first));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    public static Object value(Object v) {
        return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramList) {
        int[] counts = new int[paramList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(route, sql, paramList.get(i));
        }
        return counts;
    }
}
