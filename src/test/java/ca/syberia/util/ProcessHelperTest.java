/*
 * ProcessHelper splits a command on spaces but keeps a double-quoted part as one argument, shown
 * by printf wrapping each argument once. It is also shown by ls reporting the whole quoted name
 * when that path is missing.
 */
package ca.syberia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ProcessHelperTest
{
	@Test
	public void quotedPartStaysOneArgument() throws Exception
	{
		ProcessHelper p = new ProcessHelper("printf [%s] \"a b\" c");
		assertEquals(0, p.exec());
		assertEquals("[a b][c]", p.getStandardOutputContents());

		// The run takes place in /, and the failing ls must give a nonzero exit and report the
		// name as one argument.
		p = new ProcessHelper("ls \"no such file\"", new File("/"));
		assertTrue(p.exec() != 0);
		assertTrue(p.getStandardErrorContents().contains("'no such file'"));
	}
}
