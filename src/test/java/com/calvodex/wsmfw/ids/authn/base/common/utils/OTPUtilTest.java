/*
 * Tests OTPUtil.checkTOTPValidity against codes from code, for the drift window and for leading
 * zeros.
 */
package com.calvodex.wsmfw.ids.authn.base.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;
import org.junit.Test;

public class OTPUtilTest {

	public static final String SECRET = "NWMME1KACV9BNYER";

	// RFC 6238, apart from OTPUtil
	public static String code(String secret, int length, String hash, int timeStep, int steps) throws Exception {
		Mac mac = Mac.getInstance("Hmac" + hash);
		mac.init(new SecretKeySpec(new Base32().decode(secret), "RAW"));
		// The counter is whole steps since the epoch, plus steps, written as 8 big-endian bytes.
		// With a 30 s step at 1,000,000 s the counter is 33,333, and steps 1 gives 33,334.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / timeStep + steps).array());
		// The low 4 bits of the last byte pick an offset of 0 to 15. Four bytes are read from
		// there, and the sign bit is cleared.
		int binary = ByteBuffer.wrap(h, h[h.length - 1] & 0xf, 4).getInt() & 0x7fffffff;
		return String.format("%0" + length + "d", binary % (long) Math.pow(10, length));
	}

	@Test
	public void acceptsCodesInsideTheDriftWindowOnly() throws Exception {
		// With a 3600 s step, a code one step ahead passes at drift 1, and its verified time lies
		// within 5 s of now plus 3,600,000 ms. A code two steps ahead fails.
		JSONObject result = OTPUtil.checkTOTPValidity(code(SECRET, 8, "SHA256", 3600, 1), SECRET, 8, "SHA256", 3600, 1);
		assertTrue(result.getBoolean("STATUS"));
		assertEquals(System.currentTimeMillis() + 3600000, result.getLong("VERIFIED_TIMESTAMP"), 5000);
		assertFalse(OTPUtil.checkTOTPValidity(code(SECRET, 8, "SHA256", 3600, 2), SECRET, 8, "SHA256", 3600, 1).getBoolean("STATUS"));
	}

	@Test
	public void matchesACodeWithLeadingZerosTypedInFull() throws Exception {
		for (int seed = 0; ; seed++) {
			String secret = new Base32().encodeAsString(ByteBuffer.allocate(10).putInt(seed).array());
			String code = code(secret, 6, "SHA1", 30, 0);
			if (code.startsWith("0")) {
				assertTrue(OTPUtil.checkTOTPValidity(code, secret).getBoolean("STATUS"));
				// Parsing drops the leading zero, and that shorter string must be refused, since
				// the code is compared as typed, not as a number.
				assertFalse(OTPUtil.checkTOTPValidity(String.valueOf(Integer.parseInt(code)), secret).getBoolean("STATUS"));
				return;
			}
		}
	}

}
