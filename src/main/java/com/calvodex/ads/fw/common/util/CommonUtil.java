/*
 * Gives callers a Persistence over the one connection that DBHandler keeps.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.sql.SQLException;

public class CommonUtil {

	public static Persistence getPersistence() throws SQLException {
		return DBHandler.getPersistenceLiteObject();
	}

}
