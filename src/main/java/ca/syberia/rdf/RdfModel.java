package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * A modifiable set of triples: adding a triple twice keeps one.
 */
public interface RdfModel extends RdfModelReadOnly
{
	void addTriple(Triple triple);

	/**
	 * literal sets the object's kind. MetaBundle converts an object of the other kind to match it.
	 */
	void addTriple(NmxField subject, NmxField predicate, NmxField object, boolean literal);

	void addTriples(Iterable<Triple> triples);

	void removeTriple(Triple triple);

	void removeTriples(Iterable<Triple> triples);

	/**
	 * Removes every triple whose subject is subject.
	 */
	void removeSubject(NmxField subject);

	RdfModelReadOnly getWithSubject(NmxField subject);

	RdfModelReadOnly getWithPredicate(NmxField predicate);

	RdfModelReadOnly getWithSubjectPredicate(NmxField subject, NmxField predicate);
}
