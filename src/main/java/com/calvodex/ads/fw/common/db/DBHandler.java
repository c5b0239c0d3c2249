/*
 * Opens a single JDBC connection on first use and hands that same connection to every caller.
 * getPersistenceLiteObject wraps it in a new Persistence on each call, so all reads and writes go
 * through it.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One connection to the database that the property ids.db.url names; makes the schema if absent.
 */
public class DBHandler {

	private static final String DEFAULT_DB_URL = "jdbc:h2:./ids;AUTO_SERVER=TRUE";
	private static Connection connection;

	/**
	 * Synchronized, so two first callers can't both open a connection and run the script twice.
	 */
	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(System.getProperty("ids.db.url", DEFAULT_DB_URL));
			try (Statement statement = connection.createStatement()) {
				statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			}
		}
		return connection;
	}

	public static Persistence getPersistenceLiteObject() throws SQLException {
		return new Persistence(getConnection());
	}

}
