/*
 * Reads a hand-written turtle sample into a MetaBundle and checks NmxRdfModel lookups, type and
 * subclass queries, copy and removeSubject. It also checks TurtleReader error messages and that
 * TurtleWriter output in three modes parses back to the same triples.
 */
package ca.syberia.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.turtle.TurtleException;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.GlobalServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RdfModelTest
{
	private static final String TTL = "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
			+ "PREFIX t: <http://nmx.ca/07/types/Firmware/>\n"
			+ "@prefix id: <http://nmx.ca/04/id/> . # a comment\n"
			+ "t:Product/Taurus rdfs:subClassOf t:Product/Box .\n"
			+ "t:Product/Box rdfs:subClassOf t:Product .\n"
			+ "<http://x/taurus> a t:Product/Taurus ;\n"
			+ "    rdfs:label \"Taurus\" ;\n"
			+ "    id:version \"1.2.3\", \"say \\\"hi\\\"\\n\"@en, 4 ;\n"
			+ "    <http://nmx.ca/04/doc/size> \"7\"^^<http://www.w3.org/2001/XMLSchema#int> .\n";

	/**
	 * Shorthand for a resource field from a full IRI.
	 */
	private static NmxField r(String iri)
	{
		return NmxFieldFactory.loadResource(iri);
	}

	/**
	 * Shorthand for a plain literal field.
	 */
	private static NmxField l(String text)
	{
		return NmxFieldFactory.loadLiteral(text);
	}

	/**
	 * Wraps the reader's triples in a MetaBundle to get a queryable model.
	 */
	private static NmxRdfModel read(String turtle) throws TurtleException
	{
		return new MetaBundle(new TurtleReader(turtle).getTriples());
	}

	@Test
	public void readsHandWrittenTurtle() throws Exception
	{
		NmxRdfModel model = read(TTL);
		NmxField taurus = r("http://x/taurus");
		NmxField version = r("http://nmx.ca/04/id/version");
		assertEquals(8, model.size());
		assertEquals(r("http://nmx.ca/07/types/Firmware/Product/Taurus"), model.getType(taurus));
		assertEquals("Taurus", model.getLabelString(taurus));
		// The language tag and datatype are not kept: "say \"hi\"\n"@en and the bare 4 compare
		// equal to plain literals, in document order.
		assertEquals(Arrays.asList(l("1.2.3"), l("say \"hi\"\n"), l("4")), model.getObjectsWithSubjectPredicate(taurus, version));
		assertEquals(l("7"), model.getObjectWithSubjectPredicate(taurus, r("http://nmx.ca/04/doc/size")));
		assertTrue(model.getObjectsWithSubjectPredicate(taurus, r("http://none")).isEmpty());
		try
		{
			// A single-value lookup with three matches throws rather than picking one, and the
			// exception carries all the values.
			model.getObjectWithSubjectPredicate(taurus, version);
			fail();
		}
		catch (MultipleValuesException e)
		{
			assertEquals(3, e.getValues().size());
		}
	}

	@Test
	public void syntaxErrorNamesTheLine()
	{
		try
		{
			new TurtleReader("@prefix a: <http://a/> .\n\na:x a:y \"z\" ;\n a:w .\n").getTriples();
			fail();
		}
		catch (TurtleException e)
		{
			assertEquals("Line 4: Unexpected '.'", e.getMessage());
		}
		try
		{
			// Prefix b was never declared, and the error names it.
			new TurtleReader("b:x b:y b:z .").getTriples();
			fail();
		}
		catch (TurtleException e)
		{
			assertEquals("Line 1: Unknown prefix 'b'", e.getMessage());
		}
	}

	@Test
	public void writtenTurtleReadsBackWithNamedPrefixes() throws Exception
	{
		NmxRdfModel model = read(TTL);
		model.addTriple(r("http://x/taurus/1.2.3"), r("http://purl.org/dc/terms/hasPart"), r("http://x/a b"), false);
		// The locator is installed before any writer runs.
		GlobalServiceLocator.setServiceLocator(new SchemaLocatorImpl());
		// All three writer modes must round-trip to the same set of triples.
		for (TurtleWriter writer : new TurtleWriter[] { new TurtleWriter(true), new TurtleWriter(true, true), new TurtleWriter(false) })
		{
			String turtle = writer.getTurtle(model);
			assertEquals(new HashSet<Triple>(model.getTriples()), new HashSet<Triple>(new TurtleReader(turtle).getTriples().getTriples()));
		}
		String turtle = new TurtleWriter(true).getTurtle(model);
		assertTrue(turtle.contains("@prefix nmx04Doc: <http://nmx.ca/04/doc/> .\n"));
		assertTrue(turtle.contains("@prefix nmx04Id: <http://nmx.ca/04/id/> .\n"));
		// With one flag, each triple is written on its own line.
		assertTrue(turtle.contains(":taurus nmx04Id:version \"1.2.3\" .\n"));
		assertTrue(turtle.contains("<http://x/taurus/1.2.3> dcterms:hasPart <http://x/a b> .\n"));
		// The second flag groups a subject's triples with ";" and writes "a" as rdf:type.
		assertTrue(new TurtleWriter(true, true).getTurtle(model).contains(":taurus\n    rdf:type nmx07TypesFirmwareProduct:Taurus ;\n    rdfs:label \"Taurus\" ;"));
		// With false, every IRI is written in full and no prefix is declared.
		assertFalse(new TurtleWriter(false).getTurtle(model).contains("@prefix"));
	}

	@Test
	public void subclassQueriesFollowEverySubClassOfStep() throws Exception
	{
		// Adds an instance of Box and one of an unrelated type Other, which no query on Product
		// should return.
		NmxRdfModel model = read(TTL + "<http://x/box> a t:Product/Box . <http://x/other> a t:Product/Other .\n");
		NmxField product = r("http://nmx.ca/07/types/Firmware/Product");
		NmxField taurus = r("http://nmx.ca/07/types/Firmware/Product/Taurus");
		// Taurus reaches Product only through two subClassOf steps, via Box; the reverse direction
		// is false.
		assertTrue(model.isSubClassOf(taurus, product));
		assertFalse(model.isSubClassOf(product, taurus));
		assertEquals(Arrays.asList(r("http://x/taurus"), r("http://x/box")), new ArrayList<NmxField>(model.getResourcesOfTypeOrSubclass(product)));
		// getResource expects exactly one instance of the type; the second Taurus instance added
		// next makes it throw with both.
		assertEquals(r("http://x/taurus"), model.getResource(taurus));
		model.addTriple(r("http://x/t2"), PredefinedTokens.RDF_TYPE, taurus, false);
		try
		{
			model.getResource(taurus);
			fail();
		}
		catch (MultipleValuesException e)
		{
			assertEquals(2, e.getValues().size());
		}
		// a copy is independent, removeSubject drops all of a subject's triples
		NmxRdfModel copy = model.copy();
		copy.removeSubject(r("http://x/taurus"));
		assertEquals(0, copy.getWithSubject(r("http://x/taurus")).size());
		// The original still holds taurus's 6 triples: type, label, three versions and size.
		assertEquals(6, model.getWithSubject(r("http://x/taurus")).size());
	}
}
