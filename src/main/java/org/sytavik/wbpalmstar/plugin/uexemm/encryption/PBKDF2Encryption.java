package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

/** Salted PBKDF2 hashes of what is kept on the device to check a login offline. */
public class PBKDF2Encryption {
	private static final int ITERATIONS = 100000;

	/** @return a new random salt and the hash of text with it, as "salt:hash" in hex */
	public static String getSaltedHash(String text) {
		// With 16 random bytes, the salt is 32 hex characters and every call gives a different
		// result for the same text.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return HexConverter.binaryToHexString(salt) + ":" + getHash(text, salt);
	}

	/** @return whether text has the hash that getSaltedHash gave as saltedHash */
	public static boolean matches(String text, String saltedHash) {
		// A null value, one without a colon or one with an empty salt (colon at 0) never matches.
		int colon = saltedHash == null ? -1 : saltedHash.indexOf(':');
		return colon > 0 && saltedHash.substring(colon + 1).equals(
				getHash(text, HexConverter.hexStringToBinary(saltedHash.substring(0, colon))));
	}

	private static String getHash(String text, byte[] salt) {
		try {
			// ITERATIONS is not stored with the hash, so changing it makes every saved hash fail
			// to match. 256 bits give 64 hex characters.
			return HexConverter.binaryToHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(text.toCharArray(), salt, ITERATIONS, 256)).getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
