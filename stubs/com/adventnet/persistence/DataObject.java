/* Stand-in for the outside framework's persistence API, which can't be had. */
package com.adventnet.persistence;

import java.util.List;
import java.util.Map;

public class DataObject {

	private final List<Map<String, Object>> rows;

	public DataObject(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public Object getFirstValue(String columnName) {
		return rows.isEmpty() ? null : rows.get(0).get(columnName);
	}

}
