/* Stand-in for the outside framework's query API, which can't be had. */
package com.adventnet.ds.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Criteria {

	private final String condition;
	private final List<Object> values = new ArrayList<>();

	public Criteria(Column column, Object value, int comparator) {
		String operator = switch (comparator) {
			case 0 -> " = ?";
			case 5 -> " > ?";
			case 6 -> " <= ?";
			// Only three comparator codes are accepted in this stub and any other throws, unlike
			// the framework's Criteria, which supports many more comparators.
			default -> throw new IllegalArgumentException(String.valueOf(comparator));
		};
		this.condition = column.tableName + "." + column.columnName + operator;
		this.values.add(value);
	}

	private Criteria(String condition) {
		this.condition = condition;
	}

	public Criteria and(Criteria other) {
		Criteria combined = new Criteria(condition + " AND " + other.condition);
		combined.values.addAll(values);
		combined.values.addAll(other.values);
		return combined;
	}

	public PreparedStatement prepare(Connection connection, String statement) throws SQLException {
		PreparedStatement preparedStatement = connection.prepareStatement(statement + " WHERE " + condition);
		for (int i = 0; i < values.size(); i++) {
			preparedStatement.setObject(i + 1, values.get(i));
		}
		return preparedStatement;
	}

}
