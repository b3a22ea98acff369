package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * A set of triples, iterated in the model's order.
 */
public interface RdfModelReadOnly extends Iterable<Triple>
{
	Collection<Triple> getTriples();

	/**
	 * @return every subject, once each, in the model's order
	 */
	Collection<NmxField> getSubjects();

	int size();
}
