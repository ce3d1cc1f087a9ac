/*
 * Converts bytes to lowercase two-digit hex and back; byte -1 becomes "ff", and "0aff" parses to
 * bytes 10 and -1.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public class HexConverter {

	public static String binaryToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] hexStringToBinary(String hex) {
		// An odd trailing digit is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
