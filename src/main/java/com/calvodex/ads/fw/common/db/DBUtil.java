/*
 * Reads one value from the first matching row, and inserts a row built from a JSON object as a
 * parameterised INSERT.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;

public class DBUtil {

	/**
	 * The column's value in the first row that matches, or null where none does.
	 */
	public static Object getColumnValue(String tableName, String columnName, Criteria criteria) {
		try {
			return CommonUtil.getPersistence().get(tableName, criteria).getFirstValue(columnName);
		}
		catch (SQLException e) {
			// Wrapped as an unchecked IllegalStateException, so this method declares no checked
			// exception and callers get failures as runtime errors.
			throw new IllegalStateException(e);
		}
	}

	// the object's keys are the column names
	public static void addRow(String tableName, JSONObject row) throws SQLException {
		String[] columns = row.keySet().toArray(new String[0]);
		// For keys USER_ID and OTP this gives "INSERT INTO T (USER_ID, OTP) VALUES (?, ?)". Names
		// and values are taken in the same key order, so they line up whatever order keySet gives.
		// An empty object makes repeat get -1, which throws.
		String sql = "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.length - 1) + "?)";
		try (PreparedStatement statement = DBHandler.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < columns.length; i++) {
				statement.setObject(i + 1, row.get(columns[i]));
			}
			statement.executeUpdate();
		}
	}

}
