package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Thrown where one value was asked for and the model holds several.
 */
public class MultipleValuesException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Collection<NmxField> m_values;

	public MultipleValuesException(String message, Collection<NmxField> values)
	{
		// The message lists the values. The collection is kept as passed.
		super(message + ": " + values);
		m_values = values;
	}

	public Collection<NmxField> getValues()
	{
		return m_values;
	}
}
