// Host stand-in: plain SQL on the embedded database (every route).
package kd.bos.db;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.host.Store;

public class DB {

    private static Object[] values(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] v = new Object[params.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return v;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    /**
     * The route is ignored in this stub, so every statement runs on the one embedded store, unlike
     * the platform, which picks the database from the route it is given.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.update(sql, values(params));
        return true;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.prepare(sql, values(params)); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** The rows of a query as a data set (column labels in lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return new MemDataSet(names, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The route is ignored here too, so the table is looked up in the single embedded store rather
     * than in the database the route names.
     */
    public static boolean exitsTable(DBRoute route, String table) {
        return Store.tableExists(table);
    }

    /** The column names of a table (as the database gives them). */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        synchronized (Store.class) {
            try {
                DatabaseMetaData md = Store.connection().getMetaData();
                try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), null)) {
                    while (rs.next()) {
                        names.add(rs.getString("COLUMN_NAME"));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return names;
    }
}
