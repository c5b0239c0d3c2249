/*
 * Checks a time-based one-time code for a user and rejects a code that was already accepted within
 * its validity window. Without a "totp" parameter, authenticate only reports the configured code
 * length. With one, it reads the secret and the per-factor settings, falls back to OTPUtil
 * defaults, and verifies the code through OTPUtil.checkTOTPValidity. It then checks two replay
 * buffers, the claimed-code table here and one in MFAMigrationHandler, and records the code in
 * both. The claimed-code table stores TIME_STAMP in seconds; isTOTPUsed reads it,
 * addUsedTOTPToBuffer writes it and clearUsedTOTPBuffer deletes old rows.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.tables.adsf.IDSAUTHNFWCLAIMEDOTPBUFFER;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GoogleAuthenticator extends Authenticator {

	private static final Logger LOGGER = Logger.getLogger(GoogleAuthenticator.class.getName());
	private static final int MAX_ALLOWED_VARIANCE = 5;	// this mean we can validate +/- 5 minutes
	/**
	 * Together with MAX_ALLOWED_VARIANCE this fixes the cleanup cutoff at 60 * (5 + 1) = 360
	 * seconds, whatever each factor's own settings are.
	 */
	private static final int MAX_TOTP_TIME_STEP = 60;

	public GoogleAuthenticator(Long userId, Long authnFactorConfigId) {
		super(userId, authnFactorConfigId);
	}

	@Override
	public boolean isEnrolled() {
		// A user counts as enrolled when a TOTP enrollment id exists for this user and factor
		// config pair.
		return EnrollmentHandler.getTOTPEnrollmentID(this.getUserId(), this.getFactorConfigId()) != null;
	}

	@Override
	public JSONObject authenticate(HttpServletRequest request) throws Exception {

		JSONObject responseJSON = new JSONObject();
		JSONObject authnFactorData = new JSONObject();

		// A missing parameter means the client has not sent a code yet, so the else branch returns
		// a prompt instead of a verdict.
		if (request.getParameter("totp") != null) {
			String inputTotp = request.getParameter("totp");
			Long userId = this.getUserId();
			// This id depends only on the user, so buffer rows are told apart by it together with
			// the factor config id.
			Long userEnrollmentID = EnrollmentHandler.getUserEnrollmentId(userId);

			// In these criteria, operator code 0 is an equality match; the secret comes from the
			// enrollment row for this user and factor config.
			String secretKey = (String) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPEnrollment", "SECRET_KEY", new Criteria(Column.getColumn("IDSAuthnFwFactorTOTPEnrollment", "TOTP_ENROLLMENT_ID"), EnrollmentHandler.getTOTPEnrollmentID(userId, this.getFactorConfigId()), 0));
			Criteria configCriteria = new Criteria(Column.getColumn("IDSAuthnFwFactorTOTPConfig", "AUTHN_FACTOR_CONFIG_ID"), this.getFactorConfigId(), 0);
			Integer totpLength = (Integer) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "TOTP_LENGTH", configCriteria);
			Integer variance = (Integer) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "CLOCK_DRIFT_FACTOR", configCriteria);
			Integer totpTimeStep = (Integer) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "TOTP_TIME_STEP", configCriteria);
			// Each null setting falls back to its OTPUtil default, and the hash is always SHA1.
			JSONObject checkTOTPValidity = OTPUtil.checkTOTPValidity(inputTotp, secretKey, (totpLength != null) ? totpLength : OTPUtil.DEFAULT_TOTP_LENGTH, OTPUtil.HASH_ALGORITHM_SHA1, (totpTimeStep != null) ? totpTimeStep : OTPUtil.DEFAULT_TIME_STEP, (variance != null) ? variance : OTPUtil.DEFAULT_CLOCK_DRIFT_FACTOR);

			// optBoolean yields false if STATUS is missing.
			boolean verificationStatus = checkTOTPValidity.optBoolean("STATUS");

			if (verificationStatus) {
				// need to do replay attack check to avoid using the previously used totp again in a valid time frame
				if (!isTOTPUsed(inputTotp, userEnrollmentID, this.getFactorConfigId()) && !MFAMigrationHandler.isTOTPUsedFwTFA(userId, System.currentTimeMillis(), inputTotp)) {
					// time of success verification. Storing this to later check for replay attack
					addUsedTOTPToBuffer(userEnrollmentID, this.getFactorConfigId(), checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"), inputTotp);
					// The code goes into the migration buffer as well, so both replay checks see
					// it from now on.
					MFAMigrationHandler.addUsedTOTPToFwTFABuffer(userId, checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"), inputTotp);

					responseJSON.put("status", "success");
					responseJSON.put("status_msg", "ads.statuscode.displaytext.success");
					// Success is reported by throwing an exception with this message, so this path
					// never reaches the return below and the JSON filled in above is not returned.
					throw new Exception("VERIFICATION_SUCCESS");
				}
				else {
					// The code was correct but already sits in one of the two buffers inside its
					// window.
					responseJSON.put("status", "failure");
					responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.alert_used_totp");
				}
			}
			else {
				responseJSON.put("status", "failure");
				responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.invalid_totp");
			}
		}
		else {
			responseJSON.put("status", "success");
			authnFactorData.put("current_status", "prompt_totp");
			// The prompt tells the client how many digits to expect.
			int totpLength = (Integer) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "TOTP_LENGTH", new Criteria(Column.getColumn("IDSAuthnFwFactorTOTPConfig", "AUTHN_FACTOR_CONFIG_ID"), this.getFactorConfigId(), 0));
			JSONObject initData = new JSONObject();
			initData.put("totp_length", totpLength);
			authnFactorData.put("init_data", initData);
		}

		// The factor name is added to every response that returns normally, whether prompt or
		// failure.
		authnFactorData.put("factor", GoogleAuthenticator.class.getSimpleName());
		responseJSON.put("authn_factor_data", authnFactorData);

		return responseJSON;
	}

	/**
	 * Returns true when the buffer holds a row for this enrollment, factor config and exact code
	 * whose timestamp is later than the window cutoff.
	 */
	public static boolean isTOTPUsed(String inputTotp, Long userEnrollmentId, Long totpConfigId) throws Exception {
		
		Criteria criteria = new Criteria(Column.getColumn("IDSAuthnFwFactorTOTPConfig", "AUTHN_FACTOR_CONFIG_ID"), totpConfigId, 0);
		
		Long currentTime = System.currentTimeMillis();
		Integer variance = (Integer) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "CLOCK_DRIFT_FACTOR", criteria);
		Integer totpTimeStep = (Integer) DBUtil.getColumnValue("IDSAuthnFwFactorTOTPConfig", "TOTP_TIME_STEP", criteria);
		
		variance = (variance != null) ? variance : OTPUtil.DEFAULT_CLOCK_DRIFT_FACTOR;
		totpTimeStep = (totpTimeStep != null) ? totpTimeStep : OTPUtil.DEFAULT_TIME_STEP;
		
		// Cutoff in seconds: with the defaults (step 30, drift 2) it is now - 30 * 3 = now - 90;
		// with drift 0 it is now - 30.
		Long currentTotpValidityTime = currentTime / 1000 - (variance > 0 ? totpTimeStep * (variance + 1) : totpTimeStep);
		
		Criteria usedotpCheckcriteria = new Criteria(Column.getColumn(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, IDSAUTHNFWCLAIMEDOTPBUFFER.USER_ENROLLMENT_ID),userEnrollmentId, 0);
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, IDSAUTHNFWCLAIMEDOTPBUFFER.FACTOR_CONFIG_ID),totpConfigId, 0));
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, IDSAUTHNFWCLAIMEDOTPBUFFER.OTP),inputTotp, 0));
		// Operator code 5 keeps only rows stamped after the cutoff, so an older claim of the same
		// digits does not block a new use.
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, IDSAUTHNFWCLAIMEDOTPBUFFER.TIME_STAMP),currentTotpValidityTime, 5));

		DataObject dobj = CommonUtil.getPersistence().get(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, usedotpCheckcriteria);		
		if (!dobj.isEmpty()) {
			return true;
		}
		
		return false;
	}

	/**
	 * timeStamp is in milliseconds, for example the VERIFIED_TIMESTAMP from OTPUtil, and is stored
	 * as seconds.
	 */
	public static void addUsedTOTPToBuffer(Long userEnrollmentId, Long totpConfigId, Long timeStamp, String code)throws Exception {

		JSONObject otpBufferDetails = new JSONObject();
		otpBufferDetails.put(IDSAUTHNFWCLAIMEDOTPBUFFER.USER_ENROLLMENT_ID, userEnrollmentId);
		otpBufferDetails.put(IDSAUTHNFWCLAIMEDOTPBUFFER.FACTOR_CONFIG_ID, totpConfigId);
		otpBufferDetails.put(IDSAUTHNFWCLAIMEDOTPBUFFER.TIME_STAMP,timeStamp / 1000); //TIME_STAMP is in unix hence division
		otpBufferDetails.put(IDSAUTHNFWCLAIMEDOTPBUFFER.OTP, code);
		DBUtil.addRow(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, otpBufferDetails);

	}

	/**
	 * Deletes buffer rows from every user and factor once they are older than the fixed 360-second
	 * window.
	 */
	public static void clearUsedTOTPBuffer() throws Exception {

		long currentTime = System.currentTimeMillis();
		long currentTotpValidityTime = currentTime / 1000 - MAX_TOTP_TIME_STEP * (MAX_ALLOWED_VARIANCE + 1);

		// Operator code 6 selects rows stamped at or before the cutoff, which is the complement of
		// the range isTOTPUsed reads.
		Criteria crit = new Criteria(Column.getColumn(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE, IDSAUTHNFWCLAIMEDOTPBUFFER.TIME_STAMP), currentTotpValidityTime, 6);

		DeleteQuery deleteQuery = new DeleteQueryImpl(IDSAUTHNFWCLAIMEDOTPBUFFER.TABLE);
		deleteQuery.setCriteria(crit);
		DBHandler.getPersistenceLiteObject().delete(deleteQuery);

	}

}
