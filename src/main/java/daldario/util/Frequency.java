package daldario.util;

public enum Frequency {
	NEVER(0),
	MINUTELY(1000 * 60),
	HOURLY(1000 * 60 * 60),
	DAILY(1000 * 60 * 60 * 24),
	WEEKLY(1000 * 60 * 60 * 24 * 7),
	/**
	 * The long literal keeps this from overflowing int. A month is 365.25 days / 12 = 30.4375
	 * days.
	 */
	MONTHLY(1000L * 60 * 60 * 24 * 36525 / 100 / 12),
	YEARLY(1000L * 60 * 60 * 24 * 36525 / 100),;

	private final long millis;

	/**
	 * Constructor for Frequency.
	 * @param millis long
	 */
	private Frequency(final long millis) {
		this.millis = millis;
	}

	/**
	 * Method getMillis.
	 * @return long
	 */
	public long getMillis() {
		return millis;
	}
}
