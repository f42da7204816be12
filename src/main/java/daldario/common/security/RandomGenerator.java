package daldario.common.security;

import daldario.common.util.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * <p>
 * This class is a wrapper for a {@link SecureRandom} generator and also
 * generates random GUID. All public instance methods are synchronized.
 * </p>
 * 
 */
public class RandomGenerator {

	/**
	 * <p>
	 * Specifies the initial length of the buffer used to build a GUID.
	 * </p>
	 */
	private static final int BUF_LENGTH = 16;

	/**
	 * <p>
	 * The default length for IP
	 * </p>
	 */
	private static final int IP_LENGTH = 8;

	/**
	 * Secure random generator used for the GUID generation.
	 */
	private static final SecureRandom MS_SECURE_RANDOM = new SecureRandom();

	/**
	 * The singleton instance of the {@link RandomGenerator}.
	 */
	private static final RandomGenerator RANDOM_GENERATOR = new RandomGenerator();

	/**
	 * The hexadecimal server IP.
	 */
	private static String serverHexIP = null;

	/**
	 * Generator of random numbers
	 */
	private SecureRandom secureRandom = null;
	

	/**
	 * <p>
	 * The constructor which creates a secure random generator using the default crypto provider and a SHA1PRNG
	 * algorithm. This private accessor makes this class a singleton.
	 * </p>
	 */
	private RandomGenerator() {

		// The constructor runs while RANDOM_GENERATOR is being initialised and calls generateGUID,
		// which uses MS_SECURE_RANDOM. MS_SECURE_RANDOM must therefore stay declared above
		// RANDOM_GENERATOR, or it is still null here.
		try {

			// Once created and self-seeded, the generator is supplemented with one GUID: host address,
			// identity hash of this instance, low 32 bits of the clock and one MS_SECURE_RANDOM draw.
			this.secureRandom = SecureRandom.getInstance("SHA1PRNG");
			// Draw once so the generator seeds itself from the system entropy source.
			this.secureRandom.nextBytes(new byte[1]);
			// Add the GUID to the seed so to 'sand box' this
			// instance of random generator.
			this.secureRandom.setSeed(generateGUID(this).getBytes());

		} catch (NoSuchAlgorithmException e) {
			// This runs during class initialisation, so the CryptException reaches the first
			// caller as an ExceptionInInitializerError. After that the class stays unusable.
			Logger.s_def.logException(e);
			throw new CryptException("CM-CRYPT-002");
		}
	}

	/**
	 * <p>
	 * Gets the instance of this {@link RandomGenerator}.
	 * </p>
	 * 
	 * @return The unique instance of this {@link RandomGenerator}.
	 */
	public static RandomGenerator getInstance() {
		// The instance is created once, when the class loads, so every caller shares one generator
		// and one monitor.
		return RANDOM_GENERATOR;
	}

	/**
	 * <p>
	 * Generates a given number of seeds.
	 * </p>
	 * 
	 * @param size
	 *            The number of bytes to generate.
	 * 
	 * @return A random byte array.
	 */
	public synchronized byte[] generateSeed(int size) {
		// This uses the seed generation algorithm of SecureRandom rather than the generator's own
		// output sequence.
		return this.secureRandom.generateSeed(size);
	}

	/**
	 * <p>
	 * Gets a random ASCII string composed of printable characters.
	 * </p>
	 * 
	 * @param size
	 *            The length of the string to generate.
	 * 
	 * @return A random string.
	 */
	public synchronized String nextAsciiString(int size) {
		// The range is 32 to 126, because end is exclusive. Neither flag is set, so every drawn
		// character is kept.
		return randomString(size, 32, 127, false, false);
	}

	/**
	 * <p>
	 * Builds a random string composed of all type of characters.
	 * </p>
	 * 
	 * @param size
	 *            The length of the string to generate.
	 * 
	 * @return A random string.
	 */
	public synchronized String nextString(int size) {
		// The range widens to 0..Integer.MAX_VALUE and the char cast keeps the low 16 bits. Any
		// UTF-16 unit can appear, including control characters and lone surrogates.
		return randomString(size, 0, 0, false, false);
	}

	/**
	 * <p>
	 * Gets a random string only composed of alphabetic character.
	 * </p>
	 * 
	 * @param size
	 *            The length of the string to generate.
	 * 
	 * @return A random string.
	 */
	public synchronized String nextAlphabeticString(int size) {

		// Draws come from ' ' to 'z', which is all ASCII, so only A-Z and a-z pass the isLetter
		// filter.
		return randomString(size, 0, 0, true, false);
	}

	/**
	 * <p>
	 * Creates a random string composed of alphanumeric characters.
	 * </p>
	 * 
	 * @param size
	 *            The length of the string to generate.
	 * 
	 * @return A random string.
	 */
	public synchronized String nextAlphanumericString(int size) {

		// Only 0-9, A-Z and a-z from the ' '..'z' range are kept, and other draws are repeated.
		return randomString(size, 0, 0, true, true);
	}

	/**
	 * <p>
	 * Builds a random string composed of numeric characters.
	 * </p>
	 * 
	 * @param size
	 *            The length of the string to generate.
	 * 
	 * @return A random string.
	 */
	public synchronized String nextNumericString(int size) {

		// Only 10 of the 91 possible draws are digits, so each character takes about nine draws on
		// average.
		return randomString(size, 0, 0, false, true);
	}

	/**
	 * <p>
	 * Returns a random byte array of the requested size, using the algorithm
	 * and source of randomness of the underlying {@link SecureRandom} instance.
	 * </p>
	 * 
	 * @param size
	 *            The size of the array to be created.
	 * @return A new random number array.
	 */
	public synchronized byte[] nextBytes(int size) {

		// A negative size throws NegativeArraySizeException, and zero returns an empty array.
		byte[] randomBytes = new byte[size];
		this.secureRandom.nextBytes(randomBytes);
		return randomBytes;
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed int value from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return A new random number int value.
	 */
	public synchronized int nextInt() {

		return this.secureRandom.nextInt();
	}

	/**
	 * <p>
	 * Returns a pseudo random, uniformly distributed int value between 0
	 * (inclusive) and the specified value (exclusive), drawn from this RNG's
	 * sequence.
	 * </p>
	 * 
	 * @param n
	 *            The upper bound to set.
	 * 
	 * @return A new random number int value.
	 */
	public synchronized int nextInt(int n) {

		// n must be positive, or SecureRandom throws IllegalArgumentException.
		return this.secureRandom.nextInt(n);
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed byte value (8 bits) from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return A new random number byte value.
	 */
	public synchronized byte nextByte() {

		// The low 8 bits of a uniform int are themselves uniform over all 256 byte values.
		return (byte) this.secureRandom.nextInt();
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed short value (16 bits) from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return A new random number short value.
	 */
	public synchronized short nextShort() {

		// The low 16 bits of a uniform int are uniform over all short values.
		return (short) this.secureRandom.nextInt();
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed long value (64 bits) from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return A new random number long value.
	 */
	public synchronized long nextLong() {

		return this.secureRandom.nextLong();
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed boolean value from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return a new random number boolean value.
	 */
	public synchronized boolean nextBoolean() {

		return this.secureRandom.nextBoolean();
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed float value between 0 and 1 
	 * (exclusive) from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return a new random number float value.
	 */

	public synchronized float nextFloat() {

		return this.secureRandom.nextFloat();
	}

	/**
	 * <p>
	 * Returns the next pseudo random, uniformly distributed double value between 0 and 1
	 * (exclusive) from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return a new random number double value.
	 */
	public synchronized double nextDouble() {

		return this.secureRandom.nextDouble();
	}

	/**
	 * <p>
	 * Returns the next pseudo random, Gaussian ("normally") distributed double 
	 * value with mean 0.0 and standard deviation 1.0 from this
	 * RNG's sequence.
	 * </p>
	 * 
	 * @return a new random number double value.
	 */
	public synchronized double nextGaussian() {

		return this.secureRandom.nextGaussian();
	}

	/**
	 * <p>
	 * Returns the next random Gaussian double value to the given average and standard deviation.
	 * </p>
	 * 
	 * @return a new random double value with the given parameters.
	 */
	public synchronized double nextGaussian(double mean, double deviation) {

		// This scales a standard normal draw. For example, a draw of 1.5 with mean 10 and
		// deviation 2 gives 13.0.
		return this.secureRandom.nextGaussian() * deviation + mean;
	}



	/**
	 * <p>
	 * A generic method to generate a random string.
	 * </p>
	 * 
	 * @param count
	 *            The length of the string to generate.
	 * @param start
	 *            Minimal value of a character in the allowed range to generate.
	 * @param end
	 *            Maximal value of a character in the allowed range to generate.
	 * @param letters
	 *            Indicates the alphabetic character range to be used to create
	 *            the string.
	 * @param numbers
	 *            indicates the numeric character range to be used to create the
	 *            string.
	 * 
	 * @return A newly created random string.
	 * 
	 * @see #nextAsciiString(int)
	 * @see #nextString(int)
	 * @see #nextAlphabeticString(int)
	 * @see #nextAlphanumericString(int)
	 * @see #nextNumericString(int)
	 */
	private String randomString(int count, int start, int end, boolean letters, boolean numbers) {

		// A zero length returns before any random value is consumed.
		if (count == 0) {

			// Must be zero length string
			return "";

		} else if (count < 0) {

			throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
		}

		// default the characters to ASCII printable
		if ((start == 0) && (end == 0)) {

			// The default range is [32, 123), which is space through 'z' with the end exclusive.
			end = 'z' + 1;
			start = ' ';

			// Use the whole range if neither letters nor numbers are requested
			if (!letters && !numbers) {

				start = 0;
				end = Integer.MAX_VALUE;
			}
		}

		StringBuffer buffer = new StringBuffer();
		// nextInt(gap) needs gap > 0, so end must be greater than start. The default range gives
		// 91.
		int gap = end - start;

		// Every draw uses up one count and every rejected draw gives it back. The loop ends after
		// exactly count accepted characters.
		while (count-- != 0) {

			char ch = (char) (this.secureRandom.nextInt(gap) + start);

			// && binds tighter than ||. With both flags a letter or digit passes, with one flag
			// only its class passes, and with neither flag anything passes.
			if (letters && numbers && Character.isLetterOrDigit(ch) || letters && Character.isLetter(ch) || numbers && Character.isDigit(ch) || !letters && !numbers) {

				buffer.append(ch);

			} else {

				count++;
			}
		}

		return buffer.toString();
	}

    

    /**
	 * <p>
	 * This method returns GUID to be used in the framework.
	 * Created from the following sources:
	 * 1. The server's IP address
	 * 2. The low 32 bits of the 'time now' System.time() hex value
	 * 3. Secure Random seed value
	 * 4. The object's identity hash code
	 * </p>
	 * 
	 * @param pObj
	 *            Object of the caller (usually <b>this</b>).
	 * @return GUID as a string
	 */
	public static final String generateGUID(Object pObj) {
		// This StringBuffer will contain part of the GUID - excluding time stamp
		// and Secure Random generator seed
		StringBuffer tmpBuffer = new StringBuffer(BUF_LENGTH);

		// Lazy loading of server IP Address (as hex string)
		if (serverHexIP == null) {

			// The host address is cached in an unsynchronised static. The first concurrent callers
			// may each look it up.
			try {

				// Get the address of the local Server
				byte[] serverIP = InetAddress.getLocalHost().getAddress();
				// Generate hex string of server IP
				serverHexIP = hexFormat(getInt(serverIP), IP_LENGTH);

			} catch (UnknownHostException e) {

				// Fall back to a random value
				serverHexIP = hexFormat(MS_SECURE_RANDOM.nextInt(), IP_LENGTH);
			}

		}

		// Get the hash code of the caller to identify the 'place' this
		// method is called from.
		String hashcode = hexFormat(System.identityHashCode(pObj), IP_LENGTH);

		// Append the server IP address
		tmpBuffer.append(serverHexIP);

		// Append the hash code part
		tmpBuffer.append(hashcode);

		// Get 'time now' hex value for the GUID creation
		long timeNow = System.currentTimeMillis();
		// Now get the lower 32 bits of the time stamp
		int timeLow = (int) (0xFFFFFFFFL & timeNow);
		// Get the secure random seed value
		int node = MS_SECURE_RANDOM.nextInt();
		// Create a StringBuffer for the working GUID
		StringBuffer guid = new StringBuffer(BUF_LENGTH * 2);

		// Added the time stamp first
		guid.append(hexFormat(timeLow, IP_LENGTH));

		// Followed by the IP address, object hashcode
		guid.append(tmpBuffer.toString());

		// Followed by the random seed
		guid.append(hexFormat(node, IP_LENGTH));
		
		// Add the Identity Sign in front of it
		return "I" + guid.toString().toUpperCase();
	}

	/**
	 * <p>
	 * Reformat the byte array to be the IP address as an integer. Shift the
	 * byte values to fit.
	 * </p>
	 * 
	 * @param parBytes 
	 *            The IP address
	 * @return integer what the bytes represent
	 */
	private static int getInt(byte[] parBytes) {

		int i = 0;
		int j = 24;
		int k = 0;

		while (j >= 0) {

			// The mask stops sign extension: byte 0xC0 is -64 and would otherwise subtract from
			// the sum.
			int l = parBytes[k] & 0xff;
			i += l << j;
			j -= 8;
			k += 1;
		}

		return i;
	}

	/**
	 * <p>
	 * Returns a formatted hex string for the integer with length pnFinalLength.
	 * </p>
	 * 
	 * @param pnValue
	 *            Integer that we need the hex string for
	 * @param pnFinalLength
	 *            Length final hex string should be
	 * @return The hex string padded with 'leading zeros' to length
	 */
	private static String hexFormat(int pnValue, int pnFinalLength) {

		// toHexString prints the value unsigned with no leading zeros, at most 8 digits. For
		// example, -1 gives "ffffffff" and 255 pads to "000000ff". Each GUID part is therefore
		// always 8 digits, and the GUID is always 33 characters.
		String s = Integer.toHexString(pnValue);

		return padHex(s, pnFinalLength) + s;
	}

	/**
	 * <p>
	 * Builds the leading zeros needed to pad the hex string to the length given.
	 * </p>
	 * 
	 * @param psStringToPad
	 *            Hex value as a string
	 * @param pnPadLength
	 *            Length to pad to
	 * @return The padding zeros
	 */
	private static String padHex(String psStringToPad, int pnPadLength) {

		StringBuffer tmpBuffer = new StringBuffer();

		// A string already at or above the length gets no padding and is never truncated.
		if (psStringToPad.length() < pnPadLength) {

			for (int j = 0; j < (pnPadLength - psStringToPad.length()); j += 1) {

				// Pad with a leading zero to get all numbers to sort in order
				tmpBuffer.append('0');
			}
		}

		return tmpBuffer.toString();
	}

	/**
	 * <p>
	 * Generates a unique identifier using {@link UID}.
	 * </p>
	 *
	 * @return String Unique identifier
	 */
	public static String generateUid() {

		// A java.rmi.server.UID is unique only with respect to the host that generates it.
		UID uid;

		uid = new UID();
		return (uid.toString());
	}
	
	
}
