/*
 * Implements the model over one Set of triples that every add, remove and query goes through. A
 * LinkedHashSet keeps insertion order and a TreeSet keeps Triple's sort order. Each query builds a
 * new MetaBundle through select with the same kind of set, so results keep the source's ordering.
 * The type, subclass, label and single-value lookups are all built on select or
 * getObjectsWithSubjectPredicate. Adding an equal triple again leaves the set unchanged.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.turtle.TurtleWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The model the build tasks use. It keeps its triples in the order they were added, or sorted
 * when made from a sorted model.
 */
public class MetaBundle implements NmxRdfModel
{
	/**
	 * Mutated in place, and getTriples hands out this same set, so changes made through that
	 * collection change the model.
	 */
	private final Set<Triple> m_triples;

	/**
	 * Makes a copy of model, sorted if model is.
	 */
	public MetaBundle(RdfModelReadOnly model)
	{
		// The kind of set follows the source's triples: a SortedSet source gives a sorted copy,
		// and any other collection gives an insertion-ordered one.
		this(model.getTriples() instanceof SortedSet ? new TreeSet<Triple>() : new LinkedHashSet<Triple>());
		m_triples.addAll(model.getTriples());
	}

	public MetaBundle(int capacity)
	{
		this(new LinkedHashSet<Triple>(capacity));
	}

	/**
	 * Package-private: the caller's set becomes the model's storage without a copy, which
	 * RdfModelFactory relies on.
	 */
	MetaBundle(Set<Triple> triples)
	{
		m_triples = triples;
	}

	public void write(TurtleWriter writer, OutputStream stream) throws IOException
	{
		writer.write(this, stream);
	}

	public Collection<Triple> getTriples()
	{
		return m_triples;
	}

	public Iterator<Triple> iterator()
	{
		return m_triples.iterator();
	}

	public Collection<NmxField> getSubjects()
	{
		Collection<NmxField> subjects = new LinkedHashSet<NmxField>();
		for (Triple triple : m_triples)
			subjects.add(triple.getSubjectField());
		return subjects;
	}

	public int size()
	{
		return m_triples.size();
	}

	public void addTriple(Triple triple)
	{
		m_triples.add(triple);
	}

	public void addTriple(NmxField subject, NmxField predicate, NmxField object, boolean literal)
	{
		addTriple(TripleFactory.triple(subject, predicate, object, literal));
	}

	public void addTriples(Iterable<Triple> triples)
	{
		for (Triple triple : triples)
			m_triples.add(triple);
	}

	public void removeTriple(Triple triple)
	{
		m_triples.remove(triple);
	}

	public void removeTriples(Iterable<Triple> triples)
	{
		for (Triple triple : triples)
			m_triples.remove(triple);
	}

	public void removeSubject(NmxField subject)
	{
		// The matches are first collected into a separate model, so removeTriples never iterates
		// the set it removes from.
		removeTriples(getWithSubject(subject).getTriples());
	}

	public RdfModelReadOnly getWithSubject(NmxField subject)
	{
		return select(subject, null);
	}

	public RdfModelReadOnly getWithPredicate(NmxField predicate)
	{
		return select(null, predicate);
	}

	public RdfModelReadOnly getWithSubjectPredicate(NmxField subject, NmxField predicate)
	{
		return select(subject, predicate);
	}

	/**
	 * @return a new model of the triples with this subject and predicate; null matches any
	 */
	private MetaBundle select(NmxField subject, NmxField predicate)
	{
		// For subject s and a null predicate, every triple with subject s is kept, in the source's
		// order.
		MetaBundle result = new MetaBundle(m_triples instanceof SortedSet ? new TreeSet<Triple>() : new LinkedHashSet<Triple>());
		for (Triple triple : m_triples)
		{
			if ((subject == null || subject.equals(triple.getSubjectField())) &&
				 (predicate == null || predicate.equals(triple.getPredicateField())))
				result.addTriple(triple);
		}
		return result;
	}

	public NmxRdfModel copy()
	{
		return new MetaBundle(this);
	}

	public boolean isSubClassOf(NmxField type, NmxField superType)
	{
		// breadth first through rdfs:subClassOf, each class visited once
		Set<NmxField> seen = new LinkedHashSet<NmxField>();
		List<NmxField> next = new ArrayList<NmxField>();
		next.add(type);
		while (!next.isEmpty())
		{
			// Takes the head of the queue; a class already in seen is not expanded again, so
			// subclass cycles end. Example: with A subClassOf B and B subClassOf A, asking whether
			// A reaches C visits A, B, then A again without expanding it, and returns false.
			NmxField current = next.remove(0);
			// Tested before seen, so a type counts as a subclass of itself.
			if (superType.equals(current))
				return true;
			if (seen.add(current))
				next.addAll(getObjectsWithSubjectPredicate(current, PredefinedTokens.RDF_SUBCLASSOF));
		}
		return false;
	}

	public NmxField getResource(NmxField type) throws MultipleValuesException
	{
		return single("Several resources of type " + type, getResourcesOfType(type));
	}

	public NmxField getType(NmxField subject)
	{
		Collection<NmxField> types = getObjectsWithSubjectPredicate(subject, PredefinedTokens.RDF_TYPE);
		// With several rdf:type values, the first in the model's order is returned.
		return types.isEmpty() ? null : types.iterator().next();
	}

	public Collection<NmxField> getResourcesOfType(NmxField type)
	{
		Collection<NmxField> resources = new LinkedHashSet<NmxField>();
		for (Triple triple : getWithPredicate(PredefinedTokens.RDF_TYPE))
		{
			if (triple.getObjectField().equals(type))
				resources.add(triple.getSubjectField());
		}
		return resources;
	}

	public Collection<NmxField> getResourcesOfTypeOrSubclass(NmxField type)
	{
		Collection<NmxField> resources = new LinkedHashSet<NmxField>();
		for (Triple triple : getWithPredicate(PredefinedTokens.RDF_TYPE))
		{
			// Each typed triple runs its own breadth-first search, so the cost grows with both the
			// number of typed subjects and the subclass depth.
			if (isSubClassOf(triple.getObjectField(), type))
				resources.add(triple.getSubjectField());
		}
		return resources;
	}

	public Collection<NmxField> getObjectsWithSubjectPredicate(NmxField subject, NmxField predicate)
	{
		// A list is enough since select yields each triple once; two objects with the same text
		// but different kinds both appear.
		Collection<NmxField> objects = new ArrayList<NmxField>();
		for (Triple triple : select(subject, predicate))
			objects.add(triple.getObjectField());
		return objects;
	}

	public NmxField getObjectWithSubjectPredicate(NmxField subject, NmxField predicate) throws MultipleValuesException
	{
		return single("Several values of " + predicate + " for " + subject, getObjectsWithSubjectPredicate(subject, predicate));
	}

	public String getLabelString(NmxField subject)
	{
		Collection<NmxField> labels = getObjectsWithSubjectPredicate(subject, PredefinedTokens.RDF_LABEL);
		return labels.isEmpty() ? null : labels.iterator().next().toString();
	}

	private static NmxField single(String message, Collection<NmxField> values) throws MultipleValuesException
	{
		// More than one value throws with the whole collection attached; no value gives null.
		if (values.size() > 1)
			throw new MultipleValuesException(message, values);
		return values.isEmpty() ? null : values.iterator().next();
	}
}
