/*
 * Builds a scratch repository from component files, runs InstrumentRdfTargetsTask through AntRun
 * on a product versions file, and checks the merged RDF output. The check covers each listed
 * component source being copied under rdfSources and the "catalog" target file holding the union
 * of their triples.
 */
package ca.syberia.build.ant.instrument;

import static ca.syberia.build.ant.instrument.AntRun.PRODUCT_TYPE;
import static ca.syberia.build.ant.instrument.AntRun.versions;
import static ca.syberia.build.ant.instrument.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.rdf.turtle.TurtleReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentRdfTargetsTaskTest
{
	/**
	 * TemporaryFolder gives each test its own empty root, so the import tree and the taurus folder
	 * never leak between runs.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void mergesComponentSourcesIntoTarget() throws Exception
	{
		File root = m_tmp.getRoot();
		// The import/Kernel and import/Web trees are where the Kernel.svn.url and Web.svn.url
		// properties below point, as repository plus the component name.
		write(new File(root, "import/Kernel/meta/catalog.ttl"), "<http://a/kernel> <http://a/p> \"k\" .");
		write(new File(root, "import/Web/rdf/web.ttl"), "<http://a/web> <http://a/p> \"w\" .");
		String repository = AntRun.repository(root);
		File dir = new File(root, "taurus");
		// The object of this predicate is a path inside the component's tree, so
		// "meta/catalog.ttl" on Kernel matches the file written under import/Kernel above.
		String source = "<http://nmx.ca/08/terms/build/svn/url/rdf/turtle/catalog>";
		// a target with no sources comes first, and is skipped
		write(new File(dir, "versions.ttl"), versions("1.2.3", "f:Taurus <http://nmx.ca/08/terms/build/rdf/target> \"empty\", \"catalog\" .\n"
				+ "f:Kernel " + source + " \"meta/catalog.ttl\" .\n"
				+ "f:Web a t:Component ; rdfs:label \"Web\" ; id:version \"1.0\" ; " + source + " \"rdf/web.ttl\" .\n"));

		// Each component needs its own svn.url property; verify='true' makes the sources go
		// through checking as well as merging.
		AntRun ant = new AntRun(dir, InstrumentRdfTargetsTask.class, "productType='" + PRODUCT_TYPE + "' versionFile='versions.ttl'"
				+ " rdfSourcesDir='target/rdfSources' rdfTargetsDir='target/rdfTargets' format='turtle' verify='true'",
				"-DKernel.svn.url=" + repository + "Kernel", "-DWeb.svn.url=" + repository + "Web").succeeds();

		// The Ant output is passed as the failure message so a wrong property value shows what the
		// build printed.
		assertEquals(ant.m_output, "true", ant.property("is.anyRdfTargets"));
		assertTrue(new File(dir, "target/rdfSources/catalog/Kernel/catalog.ttl").isFile());
		assertTrue(new File(dir, "target/rdfSources/catalog/Web/web.ttl").isFile());
		String merged = new String(Files.readAllBytes(new File(dir, "target/rdfTargets/catalog/catalog").toPath()), StandardCharsets.UTF_8);
		// Comparing parsed triples rather than text keeps the test independent of the whitespace
		// and prefix layout the task writes.
		assertEquals(new TurtleReader("<http://a/kernel> <http://a/p> \"k\" . <http://a/web> <http://a/p> \"w\" .").getTriples().getTriples(),
				new TurtleReader(merged).getTriples().getTriples());
	}
}
