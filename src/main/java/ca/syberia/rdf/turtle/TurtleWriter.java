package ca.syberia.rdf.turtle;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaLocatorImpl;
import ca.syberia.rdf.Triple;
import ca.syberia.util.GlobalServiceLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a model as Turtle, in the model's order, that TurtleReader reads back to the same
 * triples.
 * <ul>
 * <li><code>abbreviate</code>: IRIs are written as prefixed names, with an @prefix line for each
 * namespace used (an IRI's namespace is the part up to its last '/' or '#'; one whose rest is not a
 * plain local name is written whole). Prefix names come from the installed SchemaLocatorImpl
 * (rdf, rdfs, dcterms, nmx04Doc, ...), else ns0, ns1, ... Otherwise every IRI is written whole.</li>
 * <li><code>group</code>: each subject is written once, its triples joined by ';'. Otherwise each
 * triple is a statement of its own.</li>
 * </ul>
 */
public class TurtleWriter
{
	private final boolean m_abbreviate;
	private final boolean m_group;

	public TurtleWriter(boolean abbreviate)
	{
		this(abbreviate, false);
	}

	public TurtleWriter(boolean abbreviate, boolean group)
	{
		m_abbreviate = abbreviate;
		m_group = group;
	}

	public void write(RdfModelReadOnly model, OutputStream stream) throws IOException
	{
		stream.write(getTurtle(model).getBytes(StandardCharsets.UTF_8));
		stream.flush();
	}

	public String getTurtle(RdfModelReadOnly model)
	{
		// @prefix lines follow the order namespaces are first used. They are known only after the
		// body is built, so they are prepended.
		Map<String, String> prefixes = new LinkedHashMap<String, String>();
		StringBuilder body = new StringBuilder();
		if (m_group)
		{
			for (NmxField subject : model.getSubjects())
			{
				List<Triple> triples = new ArrayList<Triple>();
				// Each subject gets its triples in model order by scanning the whole model, so the
				// cost is subjects times triples.
				for (Triple triple : model)
				{
					if (triple.getSubjectField().equals(subject))
						triples.add(triple);
				}
				body.append(term(subject, prefixes));
				// The first predicate goes on a new line after the subject, and each later one
				// after " ;".
				String separator = "\n    ";
				for (Triple triple : triples)
				{
					body.append(separator).append(term(triple.getPredicateField(), prefixes)).append(' ').append(term(triple.getObjectField(), prefixes));
					separator = " ;\n    ";
				}
				body.append(" .\n\n");
			}
		}
		else
		{
			for (Triple triple : model)
			{
				body.append(term(triple.getSubjectField(), prefixes)).append(' ')
					.append(term(triple.getPredicateField(), prefixes)).append(' ')
					.append(term(triple.getObjectField(), prefixes)).append(" .\n");
			}
		}

		StringBuilder turtle = new StringBuilder();
		for (Map.Entry<String, String> prefix : prefixes.entrySet())
			turtle.append("@prefix ").append(prefix.getValue()).append(": <").append(prefix.getKey()).append("> .\n");
		if (!prefixes.isEmpty())
			turtle.append('\n');
		return turtle.append(body).toString();
	}

	private String term(NmxField field, Map<String, String> prefixes)
	{
		String text = field.toString();
		if (field.isLiteral())
		{
			// Backslashes are escaped first so the backslashes added after are not doubled. These
			// are the escapes TurtleReader reads back.
			return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + '"';
		}
		int split = Math.max(text.lastIndexOf('/'), text.lastIndexOf('#')) + 1;
		String local = text.substring(split);
		// split 0 means there is no '/' or '#'. A local part outside this pattern might not read
		// back as a name, so the IRI is written whole.
		if (!m_abbreviate || split == 0 || !local.matches("[A-Za-z_][A-Za-z0-9_-]*"))
			return '<' + text + '>';

		String namespace = text.substring(0, split);
		String name = prefixes.get(namespace);
		if (name == null)
		{
			SchemaLocatorImpl schemas = GlobalServiceLocator.getService(SchemaLocatorImpl.class);
			// With no locator installed, every namespace gets an ns name.
			name = schemas == null ? null : schemas.getPrefix(namespace);
			// A name taken by another namespace falls back to ns plus the count so far, e.g. ns2
			// for the third namespace.
			if (name == null || prefixes.containsValue(name))
				name = "ns" + prefixes.size();
			prefixes.put(namespace, name);
		}
		return name + ':' + local;
	}
}
