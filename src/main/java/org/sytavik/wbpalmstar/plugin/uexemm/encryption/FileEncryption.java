package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/** Encrypts files with RC4, so that decrypting is the same step. */
public class FileEncryption {
	private static final String FILE_KEY = "uexEMM.FileEncryption";

	public static boolean encryptFile(File file) {
		// Both directions are the same RC4 pass with the same key, so decrypting a plain file
		// ciphers it.
		return crypt(file, file);
	}

	public static boolean decryptFile(File file) {
		return crypt(file, file);
	}

	/** Writes a decrypted copy of src to dst; src stays as it is. */
	public static boolean decryptFileInCoverly(File src, File dst) {
		return crypt(src, dst);
	}

	private static boolean crypt(File src, File dst) {
		try {
			// The whole file is held in memory, and Files.write truncates dst before writing.
			byte[] data = Files.readAllBytes(src.toPath());
			Files.write(dst.toPath(), RC4Encryption.os_decrypt(data, data.length, FILE_KEY));
			return true;
		} catch (IOException e) {
			LogUtils.oe("FileEncryption", e);
			return false;
		}
	}
}
