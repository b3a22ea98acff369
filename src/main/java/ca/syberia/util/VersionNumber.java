package ca.syberia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version such as 1.2.3 or 1.2.4-SNAPSHOT.
 */
public class VersionNumber
{
	private static final String SNAPSHOT = "-SNAPSHOT";
	/**
	 * This matches the last run of digits and any non-digits after it, so "1.2.3rc" gives "3" and
	 * "rc".
	 */
	private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)(\\D*)$");

	private final String m_version;

	public VersionNumber(String version)
	{
		m_version = version;
	}

	public boolean isSnapshot()
	{
		return m_version.endsWith(SNAPSHOT);
	}

	/**
	 * @return this version with its last number plus one, so 1.2.3 gives 1.2.4, with -SNAPSHOT
	 *         when snapshot is true
	 */
	public VersionNumber getNextVersion(boolean snapshot)
	{
		// The snapshot suffix is removed first so it never counts as trailing text.
		String release = isSnapshot() ? m_version.substring(0, m_version.length() - SNAPSHOT.length()) : m_version;
		Matcher matcher = LAST_NUMBER.matcher(release);
		// A version with no digit at all is refused.
		if (!matcher.find())
			throw new IllegalArgumentException("No number in version " + m_version);
		// Leading zeros are lost: "1.2.09" becomes "1.2.10". A run of digits too long for a long
		// throws NumberFormatException.
		String next = release.substring(0, matcher.start()) + (Long.parseLong(matcher.group(1)) + 1) + matcher.group(2);
		return new VersionNumber(snapshot ? next + SNAPSHOT : next);
	}

	@Override
	public String toString()
	{
		return m_version;
	}
}
