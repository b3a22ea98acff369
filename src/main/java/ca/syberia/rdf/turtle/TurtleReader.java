/*
 * Parses Turtle by hand with one cursor, m_position, over m_text that every helper advances.
 * getTriples loops skipping space and comments, reading prefix directives into m_prefixes and
 * anything else as a whole statement into an insertion-ordered model. readStatement reads a
 * subject and then predicate-object lists, where readTerm turns IRIs, strings, numbers, booleans
 * and prefixed names into fields. The cursor and prefixes are instance state, so one reader reads
 * one text at a time. Errors report the line the cursor is on.
 */
package ca.syberia.rdf.turtle;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads Turtle as a hand-written versions.ttl holds it: "@prefix" and "PREFIX" lines, &lt;IRIs&gt;,
 * prefixed names, "a", ";" and "," lists, "strings" with backslash escapes (a following @lang or
 * ^^type is read and dropped), bare numbers and booleans as literals, and # comments.
 */
public class TurtleReader
{
	/**
	 * Characters that end a name even with no space before them; '.' is handled separately in
	 * isEnd.
	 */
	private static final String DELIMITERS = ";,<>\"#()[]{}";

	private String m_text;
	private int m_position;
	private final Map<String, String> m_prefixes = new HashMap<String, String>();

	public TurtleReader()
	{
	}

	public TurtleReader(String text)
	{
		m_text = text;
	}

	/**
	 * Reads the stream as UTF-8 Turtle.
	 */
	public RdfModel read(InputStream stream) throws IOException, TurtleException
	{
		m_text = IOUtils.toString(stream, StandardCharsets.UTF_8);
		return getTriples();
	}

	/**
	 * @return the triples of the text, in the order written
	 * @throws TurtleException naming the line of a syntax error
	 */
	public RdfModel getTriples() throws TurtleException
	{
		RdfModel model = RdfModelFactory.load(16);
		// Reset so the same reader can be run on new text without carrying over an earlier cursor
		// or prefixes.
		m_position = 0;
		m_prefixes.clear();
		while (skipSpace())
		{
			// @prefix needs a closing '.', while PREFIX, matched without regard to case, takes
			// none.
			if (m_text.startsWith("@prefix", m_position))
			{
				m_position += 7;
				readPrefix();
				expect('.');
			}
			else if (m_text.regionMatches(true, m_position, "PREFIX", 0, 6))
			{
				m_position += 6;
				readPrefix();
			}
			else
				readStatement(model);
		}
		return model;
	}

	private void readPrefix() throws TurtleException
	{
		skipSpace();
		String name = readName();
		if (!name.endsWith(":"))
			throw error("Prefix name must end in ':'");
		skipSpace();
		if (peek() != '<')
			throw error("Prefix IRI expected");
		// The trailing ':' is cut off, so ex: is stored under the key ex; declaring a prefix again
		// replaces its earlier IRI.
		m_prefixes.put(name.substring(0, name.length() - 1), readIri());
	}

	private void readStatement(RdfModel model) throws TurtleException
	{
		NmxField subject = readTerm();
		if (subject.isLiteral())
			throw error("A subject cannot be a literal");
		while (true)
		{
			skipSpace();
			NmxField predicate;
			// 'a' is the rdf:type keyword only when the next character ends a name, so a prefixed
			// name such as a:b is read as a term.
			if (peek() == 'a' && isEnd(m_position + 1))
			{
				m_position++;
				predicate = PredefinedTokens.RDF_TYPE;
			}
			else
				predicate = readTerm();
			do
			{
				NmxField object = readTerm();
				// The object's own kind is passed, so TripleFactory leaves it as it is.
				model.addTriple(subject, predicate, object, object.isLiteral());
				skipSpace();
			}
			while (accept(','));
			if (!accept(';'))
				break;
			// a ";" may end the list
			skipSpace();
			if (peek() == '.')
				break;
		}
		expect('.');
	}

	private NmxField readTerm() throws TurtleException
	{
		skipSpace();
		char c = peek();
		if (c == '<')
			return NmxFieldFactory.loadResource(readIri());
		if (c == '"')
			return NmxFieldFactory.loadLiteral(readString());
		String name = readName();
		// Example: -1.5e3, .5 and true match and become literals; ex:x does not and goes on to the
		// prefix lookup.
		if (name.matches("[+-]?[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?|true|false"))
			return NmxFieldFactory.loadLiteral(name);
		int colon = name.indexOf(':');
		if (colon < 0)
			throw error("Unexpected '" + (name.length() > 0 ? name : String.valueOf(c)) + "'");
		String namespace = m_prefixes.get(name.substring(0, colon));
		if (namespace == null)
			throw error("Unknown prefix '" + name.substring(0, colon) + "'");
		return NmxFieldFactory.loadResource(namespace + name.substring(colon + 1));
	}

	private String readIri() throws TurtleException
	{
		// The IRI runs to the next '>' with no escapes; the cursor is on the opening '<', which
		// substring skips.
		int end = m_text.indexOf('>', m_position);
		if (end < 0)
			throw error("Unterminated IRI");
		String iri = m_text.substring(m_position + 1, end);
		m_position = end + 1;
		return iri;
	}

	private String readString() throws TurtleException
	{
		StringBuilder text = new StringBuilder();
		m_position++;
		while (true)
		{
			if (m_position >= m_text.length())
				throw error("Unterminated string");
			char c = m_text.charAt(m_position++);
			if (c == '"')
				break;
			if (c == '\\')
			{
				if (m_position >= m_text.length())
					throw error("Unterminated string");
				char e = m_text.charAt(m_position++);
				int index = "tnr\"'\\".indexOf(e);
				// A u escape takes exactly four hex digits; with fewer than four characters left
				// it falls through to the unknown-escape error.
				if (e == 'u' && m_position + 4 <= m_text.length())
				{
					c = (char) Integer.parseInt(m_text.substring(m_position, m_position + 4), 16);
					m_position += 4;
				}
				else if (index < 0)
					throw error("Unknown escape '\\" + e + "'");
				else
					c = "\t\n\r\"'\\".charAt(index);
			}
			text.append(c);
		}
		// a language tag or a datatype is dropped
		if (accept('@'))
			readName();
		else if (m_text.startsWith("^^", m_position))
		{
			m_position += 2;
			if (peek() == '<')
				readIri();
			else
				readName();
		}
		return text.toString();
	}

	/**
	 * Reads up to white space, a delimiter, or a "." that ends the statement.
	 */
	private String readName()
	{
		int start = m_position;
		while (!isEnd(m_position))
			m_position++;
		return m_text.substring(start, m_position);
	}

	private boolean isEnd(int position)
	{
		if (position >= m_text.length())
			return true;
		char c = m_text.charAt(position);
		// A '.' ends a name only when the character after it also ends one, so ex:a.b stays one
		// name while the final '.' in ex:a. is left for expect.
		if (c == '.')
			return isEnd(position + 1);
		return Character.isWhitespace(c) || DELIMITERS.indexOf(c) >= 0;
	}

	/**
	 * Skips white space and comments.
	 * 
	 * @return whether any text is left
	 */
	private boolean skipSpace()
	{
		while (m_position < m_text.length())
		{
			char c = m_text.charAt(m_position);
			if (c == '#')
			{
				// A comment runs up to the newline, which the loop then skips as white space.
				int end = m_text.indexOf('\n', m_position);
				m_position = end < 0 ? m_text.length() : end;
			}
			else if (Character.isWhitespace(c))
				m_position++;
			else
				return true;
		}
		return false;
	}

	private char peek()
	{
		// Returning '\0' at the end of text lets callers compare characters without their own
		// bounds checks.
		return m_position < m_text.length() ? m_text.charAt(m_position) : '\0';
	}

	private boolean accept(char c)
	{
		if (peek() != c)
			return false;
		m_position++;
		return true;
	}

	private void expect(char c) throws TurtleException
	{
		skipSpace();
		if (!accept(c))
			throw error("'" + c + "' expected");
	}

	private TurtleException error(String message)
	{
		int line = 1;
		for (int i = 0; i < m_position && i < m_text.length(); i++)
		{
			if (m_text.charAt(i) == '\n')
				line++;
		}
		return new TurtleException("Line " + line + ": " + message);
	}
}
