/*
 * Computes and checks time-based one-time codes. getTOTP runs an HMAC over the time-step counter,
 * keyed with the Base32-decoded secret, and cuts the result down to a fixed number of digits.
 * checkTOTPValidity compares the input with the codes of the steps around the current time. It
 * returns JSON holding STATUS and, on a match, VERIFIED_TIMESTAMP.
 */
package com.calvodex.wsmfw.ids.authn.base.common.utils;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

public class OTPUtil {

    /**
     * Indices 0 to 8 limit codes to at most 8 digits; a larger totpLength throws
     * ArrayIndexOutOfBoundsException in getTOTP.
     */
    public static final Long[] TENS_POWER = {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L};
    private static final String HMAC_PREFIX = "Hmac";
    private static final String SECRET_KEY_SPEC_ALOGORITHM_RAW = "RAW";
    public static final String HASH_ALGORITHM_SHA1 = "SHA1";
    

    public static final int DEFAULT_TOTP_LENGTH = 6;
    public static final int DEFAULT_TIME_STEP = 30;
    public static final int DEFAULT_CLOCK_DRIFT_FACTOR = 2;

    public static JSONObject checkTOTPValidity(String inputTotp, String secretKey) throws Exception {
        return checkTOTPValidity(inputTotp, secretKey, DEFAULT_TOTP_LENGTH, HASH_ALGORITHM_SHA1, DEFAULT_TIME_STEP, DEFAULT_CLOCK_DRIFT_FACTOR);
    }

    public static JSONObject checkTOTPValidity(String inputTotp, String secretKey, int totpLength, String hmacHashFunction, int timeStep, int clockDriftFactor) throws Exception {

        Long currentTime = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        result.put("STATUS", false);

        //validate TOTP
        for (int i = -clockDriftFactor; i <= clockDriftFactor; i++) {
            // Example: at 90,000 ms with step 30, timeUnit is 3, so drift 2 tries steps 1 to 5.
            long timeUnit = (currentTime / 1000) / timeStep;
            // Zero-padding makes code 1234 at length 6 compare as "001234"; the match is an exact
            // string comparison.
            if (inputTotp.equals(String.format("%0" + totpLength + "d", getTOTP(secretKey, timeUnit + i, totpLength, hmacHashFunction)))) {
                result.put("STATUS", true);
                // current time shifted to the time step the code matched
                result.put("VERIFIED_TIMESTAMP", System.currentTimeMillis() + timeStep * i * 1000);
                return result;
            }
        }

        // No step matched, so STATUS stays false and no timestamp is set.
        return result;
    }

    private static long getTOTP(String secretKey, long currentTimeUnit, int totpLength, String hmacHashFunction) throws Exception {

        byte[] secretKeyBytes = new Base32().decode(secretKey);

        ByteBuffer buffer = ByteBuffer.allocate(8);
        // The counter is written as 8 big-endian bytes, which is the HMAC input.
        buffer.putLong(currentTimeUnit);
        byte[] timeBytes = buffer.array();

        Mac hmac = Mac.getInstance(HMAC_PREFIX + hmacHashFunction);
        SecretKeySpec macKey = new SecretKeySpec(secretKeyBytes, SECRET_KEY_SPEC_ALOGORITHM_RAW);
        hmac.init(macKey);
        byte[] hash = hmac.doFinal(timeBytes);

        // Get the 4-byte dynamic token
        int offset = hash[hash.length - 1] & 0xf;
        // Masking with 0x7f clears the sign bit, so the 4-byte value is a non-negative 31-bit
        // number.
        long truncatedHash = hash[offset] & 0x7f;

        for (int i = 1; i < 4; i++) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[offset + i] & 0xff);
        }

        return truncatedHash % TENS_POWER[totpLength]; // keep the last totpLength digits

    }

}
