/*
 * Runs MetatoolTask over a folder holding one valid and one broken turtle file. With verify off,
 * only the valid triple reaches the destination file. Verify on, or an unknown format, ends in a
 * BuildException whose message ends with the reason.
 */
package ca.syberia.rdftools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.syberia.rdf.turtle.TurtleReader;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetatoolTaskTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Rewrites both sources on each call, configures the task with the given verify and format
	 * strings, and returns the destination, which is a file rather than a folder.
	 */
	private File run(String verify, String format) throws Exception
	{
		File sources = new File(m_tmp.getRoot(), "sources");
		sources.mkdirs();
		Files.write(new File(sources, "good.ttl").toPath(), "<http://a/x> <http://a/p> \"x\" .".getBytes());
		// The triple has no object, so it fails to parse.
		Files.write(new File(sources, "broken.ttl").toPath(), "<http://a/x> <http://a/p> .".getBytes());
		Project project = new Project();
		project.init();
		FileSet fileset = new FileSet();
		fileset.setDir(sources);
		fileset.setProject(project);
		MetatoolTask task = new MetatoolTask();
		task.init();
		File dest = new File(m_tmp.getRoot(), "out/target");
		task.setDest(dest.getPath());
		task.setFormat(format);
		task.setVerify(verify);
		task.addConfiguredFileset(fileset);
		task.execute();
		return dest;
	}

	@Test
	public void brokenSourceFailsWhenVerifyingElseIsLeftOut() throws Exception
	{
		File dest = run("false", "turtle");
		// The single triple comes from good.ttl; broken.ttl is left out silently.
		assertEquals(1, new TurtleReader(new String(Files.readAllBytes(dest.toPath()))).getTriples().size());
		// Each row holds verify, format and the expected tail of the error message.
		String[][] failures = { { "true", "turtle", "broken.ttl: Line 1: Unexpected '.'" }, { "false", "rdfxml", "Unknown format: rdfxml" } };
		for (String[] failure : failures)
		{
			try
			{
				run(failure[0], failure[1]);
				fail();
			}
			catch (BuildException e)
			{
				// Only the tail is compared, so any prefix the task adds to the message does not
				// matter.
				assertEquals(failure[2], e.getMessage().substring(e.getMessage().length() - failure[2].length()));
			}
		}
	}
}
