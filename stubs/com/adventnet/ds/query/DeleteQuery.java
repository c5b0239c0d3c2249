/* Stand-in for the outside framework's query API, which can't be had. */
package com.adventnet.ds.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteQuery {

	private final String tableName;
	private Criteria criteria;

	DeleteQuery(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public PreparedStatement prepare(Connection connection) throws SQLException {
		return criteria.prepare(connection, "DELETE FROM " + tableName);
	}

}
