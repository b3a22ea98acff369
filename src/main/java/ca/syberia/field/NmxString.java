/*
 * Wraps text as a literal field; instances come only from get.
 */
package ca.syberia.field;

/**
 * A plain text literal.
 */
public class NmxString extends NmxField
{
	private NmxString(String text)
	{
		super(text, true);
	}

	public static NmxString get(String text)
	{
		return new NmxString(text);
	}
}
