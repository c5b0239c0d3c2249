/*
 * Looks up a user's enrollment id, then uses it with a factor config id to find the matching TOTP
 * enrollment id.
 */
package com.calvodex.wsmfw.ids.authn.base.common.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;

/**
 * Reads a user's enrollments; each method answers null where there is none.
 */
public class EnrollmentHandler {

	private static final String USER_ENROLLMENT = "IDSAuthnFwUserEnrollment";
	private static final String TOTP_ENROLLMENT = "IDSAuthnFwFactorTOTPEnrollment";

	public static Long getUserEnrollmentId(Long userId) {
		// The first matching row wins if several match. The cast expects the column to come back
		// as a Long.
		return (Long) DBUtil.getColumnValue(USER_ENROLLMENT, "USER_ENROLLMENT_ID", new Criteria(Column.getColumn(USER_ENROLLMENT, "USER_ID"), userId, 0));
	}

	public static Long getTOTPEnrollmentID(Long userId, Long factorConfigId) {
		Criteria criteria = new Criteria(Column.getColumn(TOTP_ENROLLMENT, "USER_ENROLLMENT_ID"), getUserEnrollmentId(userId), 0);
		criteria = criteria.and(new Criteria(Column.getColumn(TOTP_ENROLLMENT, "AUTHN_FACTOR_CONFIG_ID"), factorConfigId, 0));
		return (Long) DBUtil.getColumnValue(TOTP_ENROLLMENT, "TOTP_ENROLLMENT_ID", criteria);
	}

}
