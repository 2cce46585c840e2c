/*
 * Checks a 16-character product key against a code derived from the device id and a second string.
 * The expected code comes from the MD5 digest of the id, combined pairwise with the bytes of the
 * second string and written in base 36.
 */
package com.evderex.genialwriting2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class LicenseChecker {

    public static boolean verify(final String strCurrReg, final String strDeviceId, final String strPublicKeys) {
	boolean bK = false;
	do {
	    // Any key not exactly 16 characters fails without hashing.
	    if (strCurrReg.length() != 16)
		break;

	    if (null == strDeviceId)
		break;

	    String strExpectReg = getRegCode(strDeviceId, strPublicKeys);
	    bK = strCurrReg.equals(strExpectReg);
	} while (false);
	return bK;
    }

    private static String getRegCode(final String strSeed, final String strPublicKeys) {
	String sRet = "";
	
	// Too short inputs give an empty code, which no 16-character key can equal.
	if (strSeed.length() < 8 || strPublicKeys.length() < 8) {
	    return sRet;
	}
	
	try {
	    byte[] bytesOfMessage = strSeed.getBytes();
	    final MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(bytesOfMessage);
	    byte[] digestSeed = md.digest();
	    final int nDigestLen = digestSeed.length;
	    
	    byte[] bytePKeys = strPublicKeys.getBytes();
	    final int nKeyLen = bytePKeys.length;
	    
	    // Each pair of the 16 digest bytes yields one value, 8 in all; the second string's bytes
	    // are cycled with j.
	    for (int i=0, j=0; i<nDigestLen; i+=2) {
		// Masked to 0..255 and written in base 36, so one or two digits, e.g. 255 gives "73".
		String s36 = Integer.toString((digestSeed[i] + digestSeed[i+1] - bytePKeys[j++]) & 0xFF, 36); 
		if (j >= nKeyLen)
		    j = 0;
		if (1 == s36.length())
		    s36 = "0" + s36;
		sRet += s36;
	    }
	} catch (NoSuchAlgorithmException e1) {
	    e1.printStackTrace();
	}
	
	return sRet;
    }

}
