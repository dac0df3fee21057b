package com.evrovan.antispam.umis.servlet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection to the marking database (marked_data, unmark_data, wait_marked, spam_mark_info,
 * spam_unmark_info; schema in umis-schema.sql). Host, database, user and password come from the
 * system properties umis.db.host, umis.mark.db, umis.db.user and umis.db.password.
 */
public class MySQLConnect {
	public static final String DB_NAME = "umis";

	public static Connection ConnectMySQL() throws SQLException {
		// Each call opens a new connection, which the caller must close.
		return DriverManager.getConnection(url(System.getProperty("umis.mark.db", DB_NAME)),
				System.getProperty("umis.db.user", "pdm_antispam"),
				System.getProperty("umis.db.password", "YOUR_DB_PASSWORD"));
	}

	static String url(String database) {
		// The port comes from umis.db.port, default 3306; MySQLConnection builds its URL here too,
		// so host and port apply to both databases.
		return String.format("jdbc:mariadb://%s:%s/%s", System.getProperty("umis.db.host", "127.0.0.1"),
				System.getProperty("umis.db.port", "3306"), database);
	}
}
