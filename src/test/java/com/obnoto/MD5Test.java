/*
 * Checks that MD5.getKeyedDigestUTF8 gives the lowercase hex MD5 of "abc".
 */
package com.obnoto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {
	@Test
	public void digestIsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getKeyedDigestUTF8("abc", "UTF-8"));
	}
}
