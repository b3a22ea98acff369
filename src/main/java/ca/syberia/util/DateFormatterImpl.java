package ca.syberia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Parses dates with a SimpleDateFormat pattern.
 */
public class DateFormatterImpl
{
	/**
	 * A SimpleDateFormat keeps state while it parses, so one instance must not be used by two
	 * threads at once.
	 */
	private final SimpleDateFormat m_format;

	private DateFormatterImpl(String pattern)
	{
		// Locale.US keeps month and day names in the pattern English, whatever the machine's
		// default locale is.
		m_format = new SimpleDateFormat(pattern, Locale.US);
	}

	public static DateFormatterImpl get(String pattern)
	{
		return new DateFormatterImpl(pattern);
	}

	/**
	 * @return the milliseconds since 1970-01-01T00:00:00Z of the date
	 */
	public long parseToMillis(String text) throws ParseException
	{
		// Text with no zone in its pattern is read in the JVM's default time zone.
		return m_format.parse(text).getTime();
	}
}
