/*
 * Computes an MD5 digest of a string's bytes in the given charset and returns it as lower-case
 * hex, or null if hashing fails.
 */
package com.obnoto;

import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class MD5{
	private static final Logger logger = Logger.getLogger(MD5.class);
	public static String getKeyedDigestUTF8(String strSrc, String charset) {
		logger.info("MD5.getKeyedDigestUTF8方法执行开始。");
		logger.debug(new StringBuilder().append("字符集：[").append(charset).append("]").toString());
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(strSrc.getBytes(charset));
			
			String result = "";
			//摘要转为两位小写十六进制字符串
			byte[] digest = md5.digest();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing with 0xffffff00 forces eight hex digits, so the last two keep any leading
				// zero: byte 0x0a gives "ffffff0a", then "0a".
				result += Integer.toHexString(((0x000000ff & digest[i]) | 0xffffff00) ).substring(6);
			}
			logger.debug(new StringBuilder().append("加密后串：[").append(result).append("]").toString());
			logger.info("MD5.getKeyedDigestUTF8方法执行结束。");
			return result;
		} catch (Exception e) {
			// Any failure, such as an unknown charset name, is only logged and ends in null.
			logger.debug(new StringBuilder().append("加密异常。异常信息：[").append(e.getMessage()).append("]").toString());
		}
		logger.info("MD5.getKeyedDigestUTF8方法执行结束。");
		return null;
	}
	
}
