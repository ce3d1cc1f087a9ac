/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest through HexConverter; a platform
 * lacking MD5 turns the checked exception into an unchecked IllegalStateException.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

public class MD5Encryption {

	/** @return the MD5 of the text's UTF-8 bytes, in lowercase hex */
	public static String getMD5Code(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexConverter.binaryToHexString(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
