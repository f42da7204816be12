package daldario.util;

/**
 * This class is used for getting duration. 
 */
public class DurationUtil {
	
	/**
	 * This method convert milliseconds to seconds.
	 * @param durationInMillis
	 * 			milliseconds which needs to be converted. 
	 * @return long
	 * 			after conversion milliseconds will be returned as seconds. 
	 */
	final static public long toSeconds(long durationInMillis) {
		final long secondInMillis = 1000L;
		// Integer division truncates toward zero, so 1999 gives 1 and -1500 gives -1.
		return durationInMillis / secondInMillis;
	}
	
	/**
	 * This method convert milliseconds to minutes.
	 * @param durationInMillis
	 * 			milliseconds which needs to be converted. 
	 * @return long
	 * 			after conversion milliseconds will be returned as minutes. 
	 */
	final static public long toMinutes(long durationInMillis) {
		final long minuteInMillis = 1000L * 60L;
		return durationInMillis / minuteInMillis;
	}
	
	/**
	 * This method convert milliseconds to hours.
	 * @param durationInMillis
	 * 			milliseconds which needs to be converted. 
	 * @return long
	 * 			after conversion milliseconds will be returned as hours. 
	 */
	final static public long toHours(long durationInMillis) {
		final long hourInMillis = 1000L * 60L * 60L;
		return durationInMillis / hourInMillis;
	}
	
	/**
	 * This method convert milliseconds to days.
	 * @param durationInMillis
	 * 			milliseconds which needs to be converted. 
	 * @return long
	 * 			after conversion milliseconds will be returned as days. 
	 */
	final static public long toDays(long durationInMillis) {
		final long dayInMillis = 1000L * 60L * 60L * 24;
		return durationInMillis / dayInMillis;
	}
	
	/**
	 * This method convert milliseconds to years.
	 * @param durationInMillis
	 * 			milliseconds which needs to be converted. 
	 * @return long
	 * 			after conversion milliseconds will be returned as years. 
	 */
	final static public long toYears(long durationInMillis) {
		// A year is always 365 days, with no leap days.
		final long yearInMillis = 1000L * 60L * 60L * 24 * 365L;
		return durationInMillis / yearInMillis;
	}
	
	/**
	 * This method formats milliseconds as years, days, hours, minutes, seconds and milliseconds.
	 * @param durationInMillis
	 * 			milliseconds which needs to be formatted.
	 */
	final static public String formatDuration(long durationInMillis) {
		
		// Without this, zero would print as an empty string, since every unit below is skipped.
		if (durationInMillis == 0) {
			return "0ms";
		}
		
		StringBuilder sb = new StringBuilder();
		
		// The sign goes in this prefix. The units below are computed from the absolute value.
		if (durationInMillis < 0) {
			sb.append("NEGATIVE ");
		}
		
		final long millisInSecond = 1000L;
		final long millisInMinute = millisInSecond * 60L;
		final long millisInHour = millisInMinute * 60L;
		final long millisInDay = millisInHour * 24L;
		final long millisInYear = millisInDay * 365L;
		
		// Each unit takes its whole part off the remainder and is left out when zero. For example,
		// 90061001 gives "1 days, 1 hours, 1 minutes, 1 seconds, 1 milliseconds".
		long remainingMillis = Math.abs(durationInMillis);
		
		long totalYears = DurationUtil.toYears(remainingMillis);
		if (totalYears > 0) {
			sb.append(totalYears);
			sb.append(" years, ");
			remainingMillis -= (totalYears * millisInYear);
		}
		
		long totalDays = DurationUtil.toDays(remainingMillis);
		if (totalDays > 0) {
			sb.append(totalDays);
			sb.append(" days, ");
			remainingMillis -= (totalDays * millisInDay);
		}
		
		
		long totalHours = DurationUtil.toHours(remainingMillis);
		if (totalHours > 0) {
			sb.append(totalHours);
			sb.append(" hours, ");
			remainingMillis -= (totalHours * millisInHour);
		}
		
		long totalMinutes = DurationUtil.toMinutes(remainingMillis);
		if (totalMinutes > 0) {
			sb.append(totalMinutes);
			sb.append(" minutes, ");
			remainingMillis -= (totalMinutes * millisInMinute);
		}
		
		long totalSeconds = DurationUtil.toSeconds(remainingMillis);
		if (totalSeconds > 0) {
			sb.append(totalSeconds);
			sb.append(" seconds, ");
			remainingMillis -= (totalSeconds * millisInSecond);
		}
		
		if (remainingMillis > 0) {
			sb.append(remainingMillis);
			sb.append(" milliseconds");
		}
		
		return sb.toString();
	}
	
}
