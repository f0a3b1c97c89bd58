// Stand-in for the host platform's database access: the given SQL runs through JDBC on one database,
// an in-memory H2 by default (system property "standin.jdbc" points it elsewhere), whose tables come
// from the .sql files of the resource folder "schema". Ids come from the stand-in store's counter.
// A thread in a transaction scope (TX) runs its SQL on the scope's connection. After SQL that writes, the
// tables it names are read back into the entity store (one database: host.TableSync).
package kd.bos.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import host.TableSync;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static Connection connection;
    private static final java.util.regex.Pattern IF_NOT_EXISTS = java.util.regex.Pattern.compile(
            "(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\((.*)\\)\\s*((?:CREATE|INSERT|UPDATE|ALTER)\\s.*)");

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = open();
                for (String script : schemaScripts()) {
                    for (String statement : script.split(";")) {
                        if (!statement.trim().isEmpty()) {
                            connection.createStatement().execute(statement);
                        }
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
        }
    }

    /** Another connection to the stand-in database (a transaction scope's). */
    public static Connection newConnection() throws SQLException {
        connection();
        return open();
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("standin.jdbc",
                "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MSSQLServer"), "sa", "");
    }

    /** The connection of the calling thread: its transaction scope's, else the shared one. */
    public static Connection threadConnection() {
        kd.bos.db.tx.TXHandle scope = kd.bos.db.tx.TX.current();
        return scope != null ? scope.connection() : connection();
    }

    /** The table scripts: every .sql file in the resource folder "schema" (CREATE TABLE IF NOT EXISTS ...). */
    private static List<String> schemaScripts() throws Exception {
        List<String> scripts = new ArrayList<>();
        java.util.Enumeration<java.net.URL> folders = DB.class.getClassLoader().getResources("schema");
        while (folders.hasMoreElements()) {
            java.io.File[] files = new java.io.File(folders.nextElement().toURI()).listFiles();
            java.util.Arrays.sort(files);
            for (java.io.File file : files) {
                if (file.getName().endsWith(".sql")) {
                    scripts.add(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return scripts;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(threadConnection(), sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, resultSet -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> columns = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(new Row(columns));
            }
            return new DataSet(rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        java.util.regex.Matcher guarded = IF_NOT_EXISTS.matcher(sql);
        if (guarded.matches()) {
            // "IF NOT EXISTS (query) statement", as the platform's SQL layer takes it: the statement runs when the query finds no row.
            return query(route, guarded.group(1), null, ResultSet::next) ? 0 : execute(route, guarded.group(2), params);
        }
        Connection current = threadConnection();
        try (PreparedStatement statement = prepare(current, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        } finally {
            TableSync.pull(current, sql);
        }
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection current = threadConnection();
        try (PreparedStatement statement = current.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        } finally {
            TableSync.pull(current, sql);
        }
    }

    private static PreparedStatement prepare(Connection current, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = current.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                statement.setObject(i + 1, param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) param).getTime()) : param);
            }
        }
    }

    public static long genLongId(String tableName) {
        return DataStore.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }
}
