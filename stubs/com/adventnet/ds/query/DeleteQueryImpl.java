/* Stand-in for the outside framework's query API, which can't be had. */
package com.adventnet.ds.query;

public class DeleteQueryImpl extends DeleteQuery {

	public DeleteQueryImpl(String tableName) {
		super(tableName);
	}

}
