package com.evrovan.antispam.umis.servlet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection to the block list database that UmisOperations writes (tb_domain, tb_prefix,
 * tb_protective_white; schema in umis-schema.sql): the database UmisOperations.DB_NAME on the host
 * of MySQLConnect (system property umis.db.host), database name from umis.block.db.
 */
public class MySQLConnection {
	public static Connection ConnectMySQL() throws SQLException {
		// Uses the same host, port, user and password properties as MySQLConnect; only the
		// database property differs. Each call opens a new connection for the caller to close.
		return DriverManager.getConnection(MySQLConnect.url(System.getProperty("umis.block.db", "ubs_spider")),
				System.getProperty("umis.db.user", "pdm_antispam"),
				System.getProperty("umis.db.password", "YOUR_DB_PASSWORD"));
	}
}
