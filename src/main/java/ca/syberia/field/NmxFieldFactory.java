/*
 * Builds plain fields: loadResource makes an IRI, loadLiteral a literal.
 */
package ca.syberia.field;

public class NmxFieldFactory
{
	public static NmxField loadResource(String iri)
	{
		return new NmxField(iri, false);
	}

	public static NmxField loadLiteral(String text)
	{
		return new NmxField(text, true);
	}
}
