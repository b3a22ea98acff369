package ca.syberia.field;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * A literal holding a UTC instant as an xsd:dateTime, e.g. 2026-12-12T07:42:09Z.
 */
public class NmxTime extends NmxField
{
	private NmxTime(String text)
	{
		super(text, true);
	}

	/**
	 * @param nanos nanoseconds since 1970-01-01T00:00:00Z
	 */
	public static NmxTime get(long nanos)
	{
		// Sub-second nanos are dropped, so 1500000000 gives 1970-01-01T00:00:01Z.
		return new NmxTime(Instant.ofEpochSecond(0, nanos).truncatedTo(ChronoUnit.SECONDS).toString());
	}
}
