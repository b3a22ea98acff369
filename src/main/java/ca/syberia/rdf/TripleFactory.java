package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

public class TripleFactory
{
	/**
	 * @param literal whether the object is a literal; an object of the other kind is converted
	 */
	public static Triple triple(NmxField subject, NmxField predicate, NmxField object, boolean literal)
	{
		// A resource passed with literal true becomes a literal of its IRI text, and a literal
		// passed with false becomes a resource.
		if (object.isLiteral() != literal)
			object = literal ? NmxFieldFactory.loadLiteral(object.toString()) : NmxFieldFactory.loadResource(object.toString());
		return new Triple(subject, predicate, object);
	}
}
