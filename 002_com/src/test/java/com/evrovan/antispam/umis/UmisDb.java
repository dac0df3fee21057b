package com.evrovan.antispam.umis;

import static org.junit.Assume.assumeNoException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.evrovan.antispam.umis.servlet.MySQLConnect;
import com.evrovan.antispam.umis.servlet.MySQLConnection;

/**
 * The local MariaDB with umis-schema.sql loaded (.ci/run sets it up); tests that need it are skipped
 * when it can't be reached. Empties the tables before each test.
 */
class UmisDb {
    /**
     * The host property must be set before the first connect. assumeNoException throws, so the
     * test is skipped rather than failed; the return only satisfies definite assignment of mark.
     */
    static void setUp() throws SQLException {
        System.setProperty("umis.db.host", "127.0.0.1");
        Connection mark;
        try {
            mark = MySQLConnect.ConnectMySQL();
        } catch (SQLException e) {
            assumeNoException("no MySQL with the umis schema on 127.0.0.1:3306", e);
            return;
        }
        // The mark tables go through MySQLConnect and the tb_ tables through MySQLConnection. Each
        // exec closes the connection it is given.
        exec(mark, "delete from marked_data", "delete from unmark_data", "delete from wait_marked",
                "delete from spam_mark_info", "delete from spam_unmark_info");
        exec(MySQLConnection.ConnectMySQL(), "delete from tb_domain", "delete from tb_prefix",
                "delete from tb_protective_white", "delete from tb_low_weight");
    }

    /**
     * Stops at the first failing statement and closes conn in every case, so callers pass a fresh
     * connection per call.
     */
    static void exec(Connection conn, String... sqls) throws SQLException {
        try {
            Statement st = conn.createStatement();
            for (String sql : sqls) {
                st.execute(sql);
            }
        } finally {
            conn.close();
        }
    }

    /** The rows of a query, one string a row with its columns joined by '|'. */
    static String rows(Connection conn, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try {
            java.sql.ResultSet rs = conn.createStatement().executeQuery(sql);
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    // A SQL NULL comes back as a null String, which append writes as "null".
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                sb.append('\n');
            }
        } finally {
            conn.close();
        }
        return sb.toString();
    }
}
