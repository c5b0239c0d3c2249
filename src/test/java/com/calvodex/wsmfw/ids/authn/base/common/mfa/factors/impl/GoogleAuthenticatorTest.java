/*
 * Drives GoogleAuthenticator end to end through AuthenticationServlet, using mocked requests and
 * the shared database. It covers the prompt, acceptance, refusal of a reused code, the enrollment
 * check and the used-code time window. The rows written in enroll are shared by every test.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtilTest.SECRET;
import static com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtilTest.code;

import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.onpremise.AuthenticationServlet;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoogleAuthenticatorTest {

	@BeforeClass
	public static void enroll() throws Exception {
		// User 1 gets enrollment 10, and enrollment 1000 ties it to config 100 with SECRET, which
		// is the chain getTOTPEnrollmentID follows. User 2 gets no row, so the not-enrolled test
		// sees none.
		DBUtil.addRow("IDSAuthnFwUserEnrollment", new JSONObject().put("USER_ENROLLMENT_ID", 10L).put("USER_ID", 1L));
		// Config 100 asks for 8 digits on a 60 s step. The prompt test expects 8 back, and every
		// code below is made with 8 and 60.
		DBUtil.addRow("IDSAuthnFwFactorTOTPConfig", new JSONObject().put("AUTHN_FACTOR_CONFIG_ID", 100L).put("TOTP_LENGTH", 8).put("TOTP_TIME_STEP", 60));
		DBUtil.addRow("IDSAuthnFwFactorTOTPEnrollment", new JSONObject().put("TOTP_ENROLLMENT_ID", 1000L).put("USER_ENROLLMENT_ID", 10L).put("AUTHN_FACTOR_CONFIG_ID", 100L).put("SECRET_KEY", SECRET));
	}

	private static String post(String userId, String factorConfigId, String totp) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// HttpServlet.service dispatches on getMethod, so answering POST makes it call doPost.
		when(request.getMethod()).thenReturn("POST");
		when(request.getParameter("user_id")).thenReturn(userId);
		when(request.getParameter("factor_config_id")).thenReturn(factorConfigId);
		when(request.getParameter("totp")).thenReturn(totp);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		// A PrintWriter built on a Writer adds no buffer, so the servlet's text reaches the
		// StringWriter without a flush.
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		new AuthenticationServlet().service(request, response);
		return body.toString();
	}

	@Test
	public void promptsForACodeOfTheConfiguredLength() throws Exception {
		String response = post("1", "100", null);
		assertTrue(response.contains("\"prompt_totp\"") && response.contains("\"totp_length\":8"));
	}

	@Test
	public void acceptsTheRightCodeOnceAndRefusesOthers() throws Exception {
		String code = code(SECRET, 8, "SHA1", 60, 0);
		// One successful check records the code both under 10 and 100 and in MFAMigrationHandler's
		// per-user table, so posting it again is refused as used.
		assertTrue(post("1", "100", code).contains("displaytext.success"));
		assertTrue(GoogleAuthenticator.isTOTPUsed(code, 10L, 100L));
		assertTrue(MFAMigrationHandler.isTOTPUsedFwTFA(1L, System.currentTimeMillis(), code));
		assertTrue(post("1", "100", code).contains("alert_used_totp"));

		// A next-step code written only to MFAMigrationHandler's table is still refused, so the
		// check consults that table too.
		MFAMigrationHandler.addUsedTOTPToFwTFABuffer(1L, System.currentTimeMillis(), code(SECRET, 8, "SHA1", 60, 1));
		assertTrue(post("1", "100", code(SECRET, 8, "SHA1", 60, 1)).contains("alert_used_totp"));

		// Ten steps ahead, 600 s at this step, lies outside the accepted window, so the code is
		// invalid rather than used.
		assertTrue(post("1", "100", code(SECRET, 8, "SHA1", 60, 10)).contains("invalid_totp"));
	}

	@Test
	public void refusesAUserNotEnrolledForTheFactorConfig() throws Exception {
		assertTrue(post("2", "100", null).contains("not_enrolled"));
	}

	@Test
	public void findsCodesClaimedInsideTheConfiguredWindow() throws Exception {
		// 200 has no config row, so OTPUtil's defaults give 90 s; 201 gives 30 s
		DBUtil.addRow("IDSAuthnFwFactorTOTPConfig", new JSONObject().put("AUTHN_FACTOR_CONFIG_ID", 201L).put("CLOCK_DRIFT_FACTOR", 0).put("TOTP_TIME_STEP", 30));
		long now = System.currentTimeMillis();
		// Each pair sits on either side of its window: 80 s and 100 s around 90 s, and 20 s and 40
		// s around 30 s, which is 30 s times (0 + 1).
		GoogleAuthenticator.addUsedTOTPToBuffer(20L, 200L, now - 80000, "000002");
		GoogleAuthenticator.addUsedTOTPToBuffer(20L, 200L, now - 100000, "000003");
		GoogleAuthenticator.addUsedTOTPToBuffer(20L, 201L, now - 20000, "000004");
		GoogleAuthenticator.addUsedTOTPToBuffer(20L, 201L, now - 40000, "000005");
		assertTrue(GoogleAuthenticator.isTOTPUsed("000002", 20L, 200L));
		assertFalse(GoogleAuthenticator.isTOTPUsed("000003", 20L, 200L));
		assertTrue(GoogleAuthenticator.isTOTPUsed("000004", 20L, 201L));
		assertFalse(GoogleAuthenticator.isTOTPUsed("000005", 20L, 201L));
	}

}
