package ca.syberia.field;

/**
 * A value in an RDF triple: a resource (an IRI) or a literal. Fields are equal when they are of
 * the same kind and have the same text.
 */
public class NmxField
{
	private final String m_text;
	private final boolean m_literal;

	protected NmxField(String text, boolean literal)
	{
		// Null text is refused here, so toString, equals and hashCode never see null.
		if (text == null)
			throw new IllegalArgumentException("A field needs text");
		m_text = text;
		m_literal = literal;
	}

	public boolean isLiteral()
	{
		return m_literal;
	}

	/**
	 * @return the IRI of a resource, or the text of a literal
	 */
	@Override
	public String toString()
	{
		return m_text;
	}

	@Override
	public boolean equals(Object that)
	{
		return that instanceof NmxField && ((NmxField)that).m_literal == m_literal && ((NmxField)that).m_text.equals(m_text);
	}

	@Override
	public int hashCode()
	{
		// Literals take the complement of the text's hash, so a literal and a resource with the
		// same text usually hash apart, matching equals.
		return m_literal ? ~m_text.hashCode() : m_text.hashCode();
	}
}
