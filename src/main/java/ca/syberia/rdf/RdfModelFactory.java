/*
 * Builds models in the two orders by choosing the set handed to MetaBundle's package-private
 * constructor: a LinkedHashSet copy of the triples keeps their order, a TreeSet copy sorts them by
 * Triple.compareTo, and the stream form hands reading to TurtleReader.
 */
package ca.syberia.rdf;

import ca.syberia.rdf.turtle.TurtleException;
import ca.syberia.rdf.turtle.TurtleReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.TreeSet;

/**
 * Makes models. load keeps triples in the order added; loadSorted keeps them sorted by subject,
 * predicate and object.
 */
public class RdfModelFactory
{
	public static RdfModel load(TurtleReader reader, InputStream stream) throws IOException, TurtleException
	{
		return reader.read(stream);
	}

	public static RdfModel load(int capacity)
	{
		return new MetaBundle(capacity);
	}

	public static RdfModel load(Collection<Triple> triples)
	{
		return new MetaBundle(new LinkedHashSet<Triple>(triples));
	}

	public static RdfModel loadSorted(Collection<Triple> triples)
	{
		// Triples equal under compareTo collapse to one.
		return new MetaBundle(new TreeSet<Triple>(triples));
	}

	public static NmxRdfModel loadNmxRdfModel(Collection<Triple> triples)
	{
		return new MetaBundle(new LinkedHashSet<Triple>(triples));
	}
}
