/*
 * Seeds expired and live rows, runs CleanupTask once, and checks that only the expired state and
 * token rows and the older used-code row are gone. The buffer rows sit 370 s and 350 s back, so
 * the task's cutoff for that table must fall between them.
 */
package com.calvodex.wsmfw.ids.authn.base.onpremise.taskengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl.GoogleAuthenticator;

import org.json.JSONObject;
import org.junit.Test;

public class CleanupTaskTest {

	/**
	 * Gives null when no row holds exactly that value, which is how a deleted row is detected.
	 */
	private static Object find(String table, String column, Object value) {
		return DBUtil.getColumnValue(table, column, new Criteria(Column.getColumn(table, column), value, 0));
	}

	@Test
	public void clearsExpiredStatesTokensAndOldBufferRows() throws Exception {
		long now = System.currentTimeMillis();
		String[] tables = {"IDSAuthnFwAuthnState", "IDSAuthnFwAuthnToken"};
		for (String table : tables) {
			// These rows carry only EXPIRY_TIME, 1 s past and 10 min ahead, so the delete's cutoff
			// at run time falls between them.
			DBUtil.addRow(table, new JSONObject().put("EXPIRY_TIME", now - 1000));
			DBUtil.addRow(table, new JSONObject().put("EXPIRY_TIME", now + 600000));
		}
		GoogleAuthenticator.addUsedTOTPToBuffer(30L, 300L, now - 370000, "000006");
		GoogleAuthenticator.addUsedTOTPToBuffer(30L, 300L, now - 350000, "000007");

		new CleanupTask().executeTask(new TaskContext());

		for (String table : tables) {
			assertNull(find(table, "EXPIRY_TIME", now - 1000));
			assertNotNull(find(table, "EXPIRY_TIME", now + 600000));
		}
		assertNull(find("IDSAuthnFwClaimedOTPBuffer", "OTP", "000006"));
		assertNotNull(find("IDSAuthnFwClaimedOTPBuffer", "OTP", "000007"));
	}

}
