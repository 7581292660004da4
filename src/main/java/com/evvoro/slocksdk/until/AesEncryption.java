package com.evvoro.slocksdk.until;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the commands written to fff3: the token read from fff4, encrypted with the device key.
 */
public class AesEncryption {

	private static final byte OPEN_LOCK = 0x01;
	private static final byte TO_SET = 0x02;

	// AES-128/ECB/NoPadding of the token, keyed by the device key given as hex.
	public static byte[] encrypt(byte[] token, String deviceKey) {
		try {
			// ECB with no padding: the token length must be a multiple of 16 bytes, or doFinal
			// throws.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// A 32-character hex key gives 16 bytes, hence AES-128.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ConversionCharacter.hexStringToByte(deviceKey), "AES"));
			return cipher.doFinal(token);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] getOpenLockData(byte[] cipherText) {
		return command(OPEN_LOCK, cipherText);
	}

	public static byte[] getToSetData(byte[] cipherText) {
		return command(TO_SET, cipherText);
	}

	/**
	 * One command byte, then the ciphertext: 16 encrypted bytes give a 17-byte command.
	 */
	private static byte[] command(byte code, byte[] cipherText) {
		byte[] data = new byte[cipherText.length + 1];
		data[0] = code;
		System.arraycopy(cipherText, 0, data, 1, cipherText.length);
		return data;
	}
}
