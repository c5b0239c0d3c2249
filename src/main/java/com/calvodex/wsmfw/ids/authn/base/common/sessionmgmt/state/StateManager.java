/*
 * Removes expired rows from the authentication state table in one DELETE, through a fresh
 * Persistence on the shared connection.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.ads.fw.common.db.DBHandler;

public class StateManager {

	private static final String TABLE = "IDSAuthnFwAuthnState";

	// deletes the authentication states whose EXPIRY_TIME (ms) has passed
	public static void cleanup() throws Exception {
		DeleteQuery deleteQuery = new DeleteQueryImpl(TABLE);
		// The clock is read once, so a row that expires while the delete runs stays until the next
		// call.
		deleteQuery.setCriteria(new Criteria(Column.getColumn(TABLE, "EXPIRY_TIME"), System.currentTimeMillis(), 6));
		DBHandler.getPersistenceLiteObject().delete(deleteQuery);
	}

}
