/*
 * Sets up a repository with a Taurus trunk at version 1.2.3 and an empty tags folder, then runs
 * InstrumentReleaseTask with release='true' in a checked-out working copy. It checks through the
 * svn client that a Taurus-1.2.3 tag holds the unchanged versions file. It also checks that the
 * working copy's versions file moved to 1.2.4-SNAPSHOT and was committed, with both log messages
 * present.
 */
package ca.syberia.build.ant.instrument;

import static ca.syberia.build.ant.instrument.AntRun.PRODUCT_TYPE;
import static ca.syberia.build.ant.instrument.AntRun.run;
import static ca.syberia.build.ant.instrument.AntRun.versions;
import static ca.syberia.build.ant.instrument.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentReleaseTaskTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Parsing into a HashSet makes the comparisons ignore triple order and how the turtle is laid
	 * out.
	 */
	private static HashSet<Triple> triples(String turtle) throws Exception
	{
		return new HashSet<Triple>(new TurtleReader(turtle).getTriples().getTriples());
	}

	@Test
	public void tagsReleaseAndCommitsNextSnapshot() throws Exception
	{
		File root = m_tmp.getRoot();
		write(new File(root, "import/products/Taurus/trunk/versions.ttl"), versions("1.2.3", ""));
		// The tags folder starts empty, so the ls below can expect exactly the one new tag.
		new File(root, "import/products/Taurus/tags").mkdirs();
		String repository = AntRun.repository(root);
		run(root, "svn", "checkout", "-q", repository + "products/Taurus/trunk", "wc");
		File wc = new File(root, "wc");
		// Ignoring target keeps build output out of svn status, which the test later requires to
		// be empty.
		run(wc, "svn", "propset", "-q", "svn:ignore", "target", ".");
		run(wc, "svn", "commit", "-q", "-m", "ignore target");

		new AntRun(wc, InstrumentReleaseTask.class, "productType='" + PRODUCT_TYPE + "' versionFile='versions.ttl' release='true'",
				"-Dsvn.repo.base=" + repository).succeeds();

		String tag = repository + "products/Taurus/tags/Taurus-1.2.3";
		assertEquals("Taurus-1.2.3/\n", run(root, "svn", "ls", repository + "products/Taurus/tags"));
		// The tag must hold the versions file as it was at release time, still 1.2.3.
		assertEquals(triples(versions("1.2.3", "")), triples(run(root, "svn", "cat", tag + "/versions.ttl")));
		String bumped = new String(Files.readAllBytes(new File(wc, "versions.ttl").toPath()), StandardCharsets.UTF_8);
		// The last number of 1.2.3 goes up by one and gains -SNAPSHOT, giving 1.2.4-SNAPSHOT.
		assertEquals(triples(versions("1.2.4-SNAPSHOT", "")), triples(bumped));
		// Empty status output means the bumped file was committed, not just edited.
		assertEquals("", run(wc, "svn", "status"));
		String log = run(root, "svn", "log", repository);
		// The newlines on both sides make each message match a whole log line rather than part of
		// a longer one.
		assertTrue(log, log.contains("\nRelease Taurus 1.2.3\n"));
		assertTrue(log, log.contains("\nUpdating Taurus Version to 1.2.4-SNAPSHOT in versions.ttl file\n"));
	}
}
