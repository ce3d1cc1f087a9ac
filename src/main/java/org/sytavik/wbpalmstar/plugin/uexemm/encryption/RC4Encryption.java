/*
 * Runs the RC4 key schedule over the key's UTF-8 bytes, repeated cyclically, then XORs the first
 * len bytes of data with the keystream into a new array, leaving data unchanged; len may not
 * exceed data.length.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;

/** RC4: the same call encrypts and decrypts. */
public class RC4Encryption {

	public static byte[] os_decrypt(byte[] data, int len, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[len];
		for (int n = 0, i = 0, j = 0; n < len; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
