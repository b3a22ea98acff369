/*
 * Holds three fixed fields. Identity and order both come from compareTo, which compares the text
 * of subject, predicate and object in turn and then the object's literal flag, so a resource and a
 * literal with the same text stay distinct.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * A subject, predicate and object. Triples are ordered by subject, predicate, then object.
 */
public class Triple implements Comparable<Triple>
{
	private final NmxField m_subject;
	private final NmxField m_predicate;
	private final NmxField m_object;

	Triple(NmxField subject, NmxField predicate, NmxField object)
	{
		m_subject = subject;
		m_predicate = predicate;
		m_object = object;
	}

	public NmxField getSubjectField()
	{
		return m_subject;
	}

	public NmxField getPredicateField()
	{
		return m_predicate;
	}

	public NmxField getObjectField()
	{
		return m_object;
	}

	/**
	 * @return the object's text
	 */
	public String getObject()
	{
		return m_object.toString();
	}

	public boolean isLiteral()
	{
		return m_object.isLiteral();
	}

	@Override
	public boolean equals(Object that)
	{
		// Going through compareTo keeps equals in step with the TreeSet ordering used by sorted
		// models.
		return that instanceof Triple && compareTo((Triple)that) == 0;
	}

	@Override
	public int hashCode()
	{
		// Uses each field's hash, which already differs for literals and resources, so equal
		// triples hash alike.
		return m_subject.hashCode() * 31 * 31 + m_predicate.hashCode() * 31 + m_object.hashCode();
	}

	public int compareTo(Triple that)
	{
		int c = m_subject.toString().compareTo(that.m_subject.toString());
		if (c == 0)
			c = m_predicate.toString().compareTo(that.m_predicate.toString());
		if (c == 0)
			c = m_object.toString().compareTo(that.m_object.toString());
		if (c == 0)
			c = Boolean.compare(m_object.isLiteral(), that.m_object.isLiteral());
		return c;
	}

	@Override
	public String toString()
	{
		return m_subject + " " + m_predicate + " " + m_object;
	}
}
