/* Stand-in for the outside framework's persistence API, which can't be had. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Persistence {

	private final Connection connection;

	public Persistence(Connection connection) {
		this.connection = connection;
	}

	public DataObject get(String tableName, Criteria criteria) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement statement = criteria.prepare(connection, "SELECT * FROM " + tableName);
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			while (resultSet.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		return new DataObject(rows);
	}

	public void delete(DeleteQuery deleteQuery) throws SQLException {
		try (PreparedStatement statement = deleteQuery.prepare(connection)) {
			statement.executeUpdate();
		}
	}

}
