/*
 * Static helpers for salts, keys, digests and hex used by token signing. The keyed generateHash
 * joins values with commas and MACs their UTF-16LE bytes; the single-value forms digest a string's
 * UTF-16LE or UTF-8 bytes; generateMac builds an HMAC-style code by hand from pad bytes and two
 * digests. Before hashing, values pass through parseString, so null becomes empty and surrounding
 * spaces are trimmed. Every hash comes back as upper-case hex.
 */
package daldario.common.security;

import daldario.common.util.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptUtil
{

	/**
	 * Only types 1 to 4 have their own generator; this one, like any unknown value, falls to
	 * nextString.
	 */
	public static final int SALT_TYPE_PLAIN = 5;

	public static final int SALT_TYPE_ALPHA = 1;

	public static final int SALT_TYPE_ALPHA_NUMERIC = 2;

	public static final int SALT_TYPE_ASCII = 3;

	public static final int SALT_TYPE_NUMERIC = 4;

	public static final String ALG_MD5 = "";

	public static final String ALG_HMAC_MD5 = "HmacMD5";

	public static final String ALG_SHA256 = "SHA-256";

	private static final String UTF16 = "UTF-16LE";

	private static final String UTF8 = "UTF-8";

	public CryptUtil()
	{
	}


	/**
	 * Generate salt
	 *
	 */
	public static String generateSalt(int nSaltType, int nSize)
	{
		String strSalt;

		RandomGenerator rndGen = RandomGenerator.getInstance();

		switch (nSaltType)
		{
		case SALT_TYPE_ALPHA:
			strSalt = rndGen.nextAlphabeticString(nSize);
			break;

		case SALT_TYPE_ALPHA_NUMERIC:
			strSalt = rndGen.nextAlphanumericString(nSize);
			break;

		case SALT_TYPE_ASCII:
			strSalt = rndGen.nextAsciiString(nSize);
			break;

		case SALT_TYPE_NUMERIC:
			strSalt = rndGen.nextNumericString(nSize);
			break;

		default:
			strSalt = rndGen.nextString(nSize);
			break;
		}

		return strSalt;
	}

	/**
	 * Build secret key from the UTF-16LE bytes of the plain key
	 *
	 */
	public static SecretKey buildSecretKey(String strPlainKey, String strAlgorithm)
	{
		SecretKey key = null;
		try
		{
			// Key bytes are UTF-16LE, so "ab" gives four bytes; on failure the error is logged and
			// null returned, which the keyed generateHash then reports as SecurityException.
			key = new SecretKeySpec(strPlainKey.getBytes(UTF16), strAlgorithm);
		} catch (Exception ex)
		{
			Logger.s_def.logException(ex);
		}

		return key;
	}

	/**
	 * MAC over the trimmed values joined by commas, as upper-case hex
	 *
	 * @param cryptKey
	 * @param strValues
	 * @return
	 * @throws SecurityException
	 */
	public static String generateHash(SecretKey cryptKey, Object... strValues) throws SecurityException
	{
		if (strValues.length == 0)
			throw new SecurityException("No parameter specified.");

		String strResult = null;
		try
		{
			Mac mac = Mac.getInstance(cryptKey.getAlgorithm());
			mac.init(cryptKey);

			byte[] bytTmp = null;

			int nLen = strValues.length;
			for (int nIndex = 0; nIndex < nLen; nIndex++)
			{
				// A comma goes before every value but the first, so values 2 and "s" MAC the text
				// "2,s"; one value "a,b" therefore MACs the same as two values "a" and "b".
				if (0 != nIndex)
				{
					bytTmp = ",".getBytes(UTF16);
					mac.update(bytTmp);
				}

				strResult = parseString(strValues[nIndex]);
				bytTmp = strResult.getBytes(UTF16);
				mac.update(bytTmp);
			}

			strResult = encodeToBase16(mac.doFinal());
		} catch (Exception ex)
		{
			throw new SecurityException(ex);
		}

		return strResult;
	}

	private static String encodeToBase16(byte[] btBufer)
	{
		if (btBufer == null || btBufer.length == 0)
			return "";

		StringBuffer sb = new StringBuffer(btBufer.length * 2);
		char ch;

		for (byte b : btBufer)
		{
			// Masking after the shift drops sign extension: byte -1 gives 15 for both nibbles, so
			// "ff", upper-cased to "FF"; 97 and 48 are 'a' and '0'.
			ch = (char)((int)b >> 4 & 0xf);
			if (ch > 9)
			{
				ch -= 10;
				ch += (char)97;
			} else
			{
				ch += (char)48;
			}
			sb.append(ch);

			ch = (char)(b & 0xf);
			if (ch > 9)
			{
				ch -= 10;
				ch += (char)97;
			} else
			{
				ch += (char)48;
			}
			sb.append(ch);
		}
		return sb.toString().toUpperCase();
	}


	/**
	 *
	 * @param strValue
	 * @return
	 * @throws SecurityException
	 */
	public static String generateHash(String strValue)
	{
		String strValueInHex = null;

		try
		{
			// Trims, takes the UTF-16LE bytes and digests them through the byte-array overload.
			strValueInHex = generateHash(parseString(strValue).getBytes(UTF16));

		} catch (UnsupportedEncodingException ex)
		{
			throw new SecurityException(ex);
		}
		return strValueInHex;
	}

	/**
	 * Hash of the UTF-8 bytes of the trimmed value
	 * @param strValue
	 * @return
	 * @throws SecurityException
	 */
	public static String generateHashByUTF8(String strValue)
	{
		String strValueInHex = null;
		try
		{
			strValueInHex = generateHash(parseString(strValue).getBytes(UTF8));
		} catch (UnsupportedEncodingException ex)
		{
			throw new SecurityException(ex);
		}
		return strValueInHex;
	}

	/**
	 *
	 * @param byteValues
	 * @return
	 * @throws SecurityException
	 */
	public static String generateHash(byte[] byteValues)
	{
		String strResult = null;
		try
		{
			// Uses the digest named by ALG_MD5; a missing algorithm becomes SecurityException.
			MessageDigest msgDigest = MessageDigest.getInstance(ALG_MD5);

			msgDigest.update(byteValues);

			byte[] byteResult = msgDigest.digest();
			strResult = bin2hex(byteResult);

		} catch (NoSuchAlgorithmException ex)
		{
			throw new SecurityException(ex);
		}

		return strResult;
	}

	private static final int HMAC_MD5L = 16;

	private static final int HMAC_BLKL = 64; //64 byte only

	private static final byte IPAD = 0x36;

	private static final byte OPAD = 0x5C;

	/** Build for MAC(Message Authentication Code)
	 *
	 * @param strOrigin
	 * @param strKey
	 * @return
	 */
	public static String generateMac(String strOrigin, String strKey)
	{
		// input codes are utf8, output is hex presentation
		byte[] btKey = new byte[0];
		byte[] btOrigin = new byte[0];
		try
		{
			btKey  = strKey.getBytes("UTF-8");
			btOrigin = strOrigin.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// On an encoding failure both inputs stay empty and the MAC is still computed.
			Logger.s_def.logException(e);
		}

		// calculate the first hash
		byte[] btIpadKey = new byte[HMAC_BLKL];
		byte[] btOpadKey = new byte[HMAC_BLKL+HMAC_MD5L]; //room for the 16-byte inner digest
		int nKeyLen = btKey.length;
		int nOriginLen = btOrigin.length;

		byte[] bt = new byte[HMAC_BLKL+nOriginLen];
		int i=0;

		for (i=0; i<HMAC_BLKL; i++)
		{
			// Key bytes beyond 64 are ignored, and shorter keys are padded with the bare pad
			// bytes; e.g. a one-byte key "k" gives 'k'^0x36 followed by 63 bytes of 0x36.
			if (i<nKeyLen)
			{
				btIpadKey[i] = (byte)(btKey[i]^IPAD);
				btOpadKey[i] = (byte)(btKey[i]^OPAD);
			} else
			{
				btIpadKey[i] = IPAD;
				btOpadKey[i] = OPAD;
			}
			bt[i] = btIpadKey[i];
		}

		// The message follows the 64 inner pad bytes.
		for (i=HMAC_BLKL; i<bt.length; i++)
		{
			bt[i] = btOrigin[i-HMAC_BLKL];
		}

		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance(ALG_MD5);
		} catch (NoSuchAlgorithmException e)
		{
			throw new SecurityException(e);
		}

		byte[] btFirstHash = md.digest(bt);

		//recopy
		for (i=HMAC_BLKL; i<btOpadKey.length; i++)
		{
			// Fills the 16 bytes after the outer pad with the inner digest, so that digest must be
			// 16 bytes long.
			btOpadKey[i] = btFirstHash[i-HMAC_BLKL];
		}

		// Outer digest over the outer pad plus the inner digest.
		byte[] btSecondHash = md.digest(btOpadKey);

		//build result
		return bin2hex(btSecondHash);
	}


	/**
	 *
	 * @param oValue
	 * @return trimmed text, or an empty string for null
	 */
	public static String parseString(Object oValue)
	{
		return oValue == null ? "" : oValue.toString().trim();
	}

	/**
	 * Add leading zeros
	 *
	 * @param key
	 * @param len
	 * @return
	 */
	public static String addLeadingZero(String key, int len)
	{
		// Pads on the left to len; e.g. ("A", 2) gives "0A", and a key of len or more characters
		// is returned unchanged.
		if (key.length() < len)
		{
			StringBuffer sb = new StringBuffer(len);
			while (sb.length() < len-key.length())
			{
				sb.append("0"); //$NON-NLS-1$
			}
			sb.append(key);
			key = sb.toString();
		}
		return key;
	}

	/**
	 * Convert binary data to hex
	 *
	 * @param data
	 * @return
	 */
	public static String bin2hex(byte[] data)
	{
		StringBuffer hexValue = new StringBuffer(data.length);
		for (int i=0; i<data.length; i++)
		{
			// offset by 256 so the hex string always has a leading digit to strip
			int t = (data[i] & 0xff) + 256;
			String item = Integer.toHexString(t);
			// E.g. byte 0x0A gives 266, hex "10a", trimmed to "0A"; the item is always two
			// characters, so addLeadingZero never pads here.
			hexValue.append(addLeadingZero(item.substring(1).toUpperCase(), 2));
		}
		return hexValue.toString();
	}
}
