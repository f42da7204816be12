package daldario.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash helpers for PIN challenges: strings are hashed as their UTF-8 bytes.
 */
public class HashUtil {

	private HashUtil() {}

	/** MD5 of the UTF-8 bytes of the value, as 32 lower-case hex digits. */
	public static String md5Hex(String strValue) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(strValue.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key bytes for the given MAC algorithm: the UTF-8 bytes of the key string. */
	public static byte[] hmacKey(String strKey, String strAlgorithm) {
		return new SecretKeySpec(strKey.getBytes(StandardCharsets.UTF_8), strAlgorithm).getEncoded();
	}

	/** HmacMD5 of the UTF-8 bytes of the data under the key, Base64 encoded (with padding, one line). */
	public static String hmacBase64(byte[] key, String strData) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			return Base64.getEncoder().encodeToString(mac.doFinal(strData.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
