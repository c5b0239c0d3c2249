/*
 * Holds the table name and the five column names of the buffer that records one-time codes already
 * accepted. Each column name has a matching 1-based position index, and the private constructor
 * stops the class from being instantiated.
 */
package com.calvodex.tables.adsf;

@SuppressWarnings("javadoc")
public final class IDSAUTHNFWCLAIMEDOTPBUFFER {

	public static final String TABLE = "IDSAuthnFwClaimedOTPBuffer";

	public static final String UNIQUE_ID = "UNIQUE_ID";
	public static final int UNIQUE_ID_IDX = 1;

	public static final String USER_ENROLLMENT_ID = "USER_ENROLLMENT_ID";
	public static final int USER_ENROLLMENT_ID_IDX = 2;

	public static final String FACTOR_CONFIG_ID = "FACTOR_CONFIG_ID";
	public static final int FACTOR_CONFIG_ID_IDX = 3;

	public static final String TIME_STAMP = "TIME_STAMP";
	public static final int TIME_STAMP_IDX = 4;

	public static final String OTP = "OTP";
	public static final int OTP_IDX = 5;

	private IDSAUTHNFWCLAIMEDOTPBUFFER() {

	}

}
