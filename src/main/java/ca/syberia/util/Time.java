package ca.syberia.util;

public class Time
{
	public static long secondsToMillis(long seconds)
	{
		return seconds * 1000L;
	}

	public static long millisToNanos(long millis)
	{
		// Overflows silently for millis above Long.MAX_VALUE / 1,000,000, about 9.2e12, which is
		// roughly 292 years after 1970.
		return millis * 1000000L;
	}

	/**
	 * @return the time now, in nanoseconds since 1970-01-01T00:00:00Z
	 */
	public static long nowNanos()
	{
		// The resolution is only a millisecond, so the last six digits are always zero.
		return millisToNanos(System.currentTimeMillis());
	}
}
