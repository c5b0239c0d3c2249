/*
 * Removes expired rows from the authn token table in one DELETE, through a fresh Persistence on
 * the shared connection.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.ads.fw.common.db.DBHandler;

public class AuthnTokenManager {

	private static final String TABLE = "IDSAuthnFwAuthnToken";

	// deletes the authn tokens whose EXPIRY_TIME (ms) has passed
	public static void cleanup() throws Exception {
		DeleteQuery deleteQuery = new DeleteQueryImpl(TABLE);
		// System.currentTimeMillis() is already in ms, the column's unit, so it is compared
		// without conversion.
		deleteQuery.setCriteria(new Criteria(Column.getColumn(TABLE, "EXPIRY_TIME"), System.currentTimeMillis(), 6));
		DBHandler.getPersistenceLiteObject().delete(deleteQuery);
	}

}
