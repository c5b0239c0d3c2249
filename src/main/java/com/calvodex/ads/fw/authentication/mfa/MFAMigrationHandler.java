/*
 * Lets a TOTP code be checked against, and added to, a table of codes already used, so a second
 * try with the same code can be spotted. The check matches only user, code and time, with no
 * factor config, so a code recorded for the user under any config counts as used.
 */
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;

import org.json.JSONObject;

/**
 * The older framework's buffer of used TOTP codes, by user id, in ms; a code stays used for 90 s.
 */
public class MFAMigrationHandler {

	private static final String TABLE = "IDSAuthnFwTFAUsedOTPBuffer";

	public static boolean isTOTPUsedFwTFA(Long userId, Long currentTime, String code) throws Exception {
		// The cutoff lies one drift window back from currentTime; with a 90 s window, a check at
		// 1,000,000 ms gives 910,000 ms. A null currentTime throws NullPointerException when it is
		// unboxed here.
		long validityTime = currentTime - OTPUtil.DEFAULT_TIME_STEP * (OTPUtil.DEFAULT_CLOCK_DRIFT_FACTOR + 1) * 1000L;
		Criteria criteria = new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "OTP"), code, 0));
		criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "TIME_STAMP"), validityTime, 5));
		return !CommonUtil.getPersistence().get(TABLE, criteria).isEmpty();
	}

	public static void addUsedTOTPToFwTFABuffer(Long userId, Long timeStamp, String code) throws Exception {
		DBUtil.addRow(TABLE, new JSONObject().put("USER_ID", userId).put("TIME_STAMP", timeStamp).put("OTP", code));
	}

}
