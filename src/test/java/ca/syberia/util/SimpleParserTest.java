/*
 * Walks a small sectioned file through SimpleParser to show which calls move the read position and
 * which only look ahead.
 */
package ca.syberia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleParserTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void readsHeadersParametersAndLines() throws Exception
	{
		File file = m_tmp.newFile("list.txt");
		// The blank line and the spaces around "y = 22" must be tolerated.
		Files.write(file.toPath(), "[A]\nx=1\n\n y = 22 \n[B]\nx=3\n[C]\n".getBytes());
		SimpleParser parser = new SimpleParser(file.getPath());

		assertEquals("A", parser.getHeader());
		// parameters are looked up in the current section only
		assertEquals(22, parser.readInt("y"));
		// Reading y before x shows that lookups within a section do not depend on line order.
		assertEquals(1, parser.readInt("x"));
		assertFalse(parser.isNextLineHeader());
		// After the readInt calls the position is still at a parameter line of section A, so
		// readInt does not consume lines.
		assertTrue(parser.isNextLineParam());
		// getHeader skips the rest of the section
		assertEquals("B", parser.getHeader());
		assertEquals(3, parser.readInt("x"));
		// getLine returns the raw line, and this shows readInt("x") left the position at x=3.
		assertEquals("x=3", parser.getLine());
		assertTrue(parser.isNextLineHeader());
		// peekLabel gives the section name without brackets and does not advance, so getLine then
		// returns "[C]".
		assertEquals("C", parser.peekLabel());
		assertEquals("[C]", parser.getLine());
		assertFalse(parser.isNextLineHeader());
		assertFalse(parser.isNextLineParam());
		// getHeader returns null once the file is exhausted.
		assertNull(parser.getHeader());
	}
}
