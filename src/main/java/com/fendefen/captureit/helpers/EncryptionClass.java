package com.fendefen.captureit.helpers;

import java.security.MessageDigest;

/**
 * Hashes used by the app: the password hash sent to the service (MD5 hex), the AES field key
 * (raw SHA-256) and the security token sent beside the fixed transaction id.
 */
public class EncryptionClass
{
	/**
	 * The fixed transaction id the callers send beside the token (TransactionID / vstrTransactionId).
	 */
	private static final String TRANSACTION_ID = "2014213152218129";

	public EncryptionClass()
	{

	}

	/**
	 * The security token sent as Encryption / vstrEncrypt / Encrypt: the lower-case hex MD5 of the
	 * fixed transaction id, so the service can check it by hashing the transaction id it is sent.
	 * NetworkClient.ENCRYPT holds the same value.
	 */
	public static String encryptTransactionId() {
		return new EncryptionClass().encryptMD5(TRANSACTION_ID);
	}

	/**
	 * Raw 32-byte SHA-256 digest of the UTF-8 bytes (an AES-256 key). Null if hashing fails.
	 */
	public byte[] encryptSHA256(String input) {
		byte[] hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			hash = md.digest(input.getBytes("UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return hash;
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits, leading zeros kept. "" if hashing fails.
	 */
	public String encryptMD5(String input) {
		StringBuilder hexString = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(input.getBytes("UTF-8"));
			for (byte hashValue : hash) {
				String hashedString = Integer.toHexString(0xff & hashValue);
				if (hashedString.length() == 1)
					hexString.append('0');
				hexString.append(hashedString);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		return hexString.toString();
	}
}
