/*
 * Runs InstrumentComponentsTask through AntRun against a local Subversion repository that holds
 * each component's deploy folder. The first test checks where the exported files land and the
 * Turtle version list with its parts and creation dates. It also checks the NBF file that wraps
 * that list. The other tests check that an unexpected file type, or a library repository that
 * cannot be opened, makes Ant exit with code 1.
 */
package ca.syberia.build.ant.instrument;

import static ca.syberia.build.ant.instrument.AntRun.PRODUCT_TYPE;
import static ca.syberia.build.ant.instrument.AntRun.versions;
import static ca.syberia.build.ant.instrument.AntRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.turtle.TurtleReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentComponentsTaskTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Imports the components' tags, with extraWebFile in Web's deploy/, and runs the task; libUrl, if set, is Lib's tag. */
	private AntRun run(String extraWebFile, String libUrl) throws Exception
	{
		File root = m_tmp.getRoot();
		write(new File(root, "import/Kernel/deploy/kernel-2.6.nbf"), "kernel");
		write(new File(root, "import/Web/deploy/web-1.0.nbf"), "web");
		write(new File(root, "import/Web/deploy/internal/web-secret.bin"), "secret");
		// extraWebFile puts one more file beside Web's deployables; its name picks a type the task
		// should accept or reject.
		write(new File(root, "import/Web/deploy/" + extraWebFile), "x");
		write(new File(root, "import/Lib/deploy/lib.sh"), "lib");
		// repository imports everything under import, so Kernel, Web and Lib each sit at the
		// repository root, and the svn.url properties below point there.
		String repository = AntRun.repository(root);
		File dir = new File(root, "taurus");
		write(new File(dir, "versions.ttl"), versions("1.2.3", "f:Web a t:Component ; rdfs:label \"Web\" ; id:version \"1.0\" ;"
				+ " <http://nmx.ca/08/terms/build/svn/url/tagPrefix> \"Web-\" .\nf:Lib a t:Library ; rdfs:label \"Lib\" ; id:version \"3.1\" .\n"));
		return new AntRun(dir, InstrumentComponentsTask.class, "productType='" + PRODUCT_TYPE + "' versionFile='versions.ttl'"
				+ " componentsDir='target/components' internalDir='target/internals' libraryDir='target/libraries'"
				+ " docDir='target/doc' versionListOutputFile='target/version_list.ttl'",
				"-DKernel.svn.url=" + repository + "Kernel", "-DWeb.svn.url=" + repository + "Web", "-DLib.svn.url=" + (libUrl == null ? repository + "Lib" : libUrl));
	}

	@Test
	public void exportsComponentsAndWritesVersionListAndNbf() throws Exception
	{
		run("WEB-1.0.TGZ", null).succeeds();
		File target = new File(m_tmp.getRoot(), "taurus/target");
		// Web's internal file goes to internalDir instead of componentsDir, and Lib, a library,
		// goes to libraryDir. The upper-case WEB-1.0.TGZ is accepted as a deployable.
		assertEquals(new HashSet<String>(Arrays.asList("kernel-2.6.nbf", "web-1.0.nbf", "WEB-1.0.TGZ")), new HashSet<String>(Arrays.asList(new File(target, "components").list())));
		assertArrayEquals(new String[] { "web-secret.bin" }, new File(target, "internals").list());
		assertArrayEquals(new String[] { "lib.sh" }, new File(target, "libraries").list());
		assertTrue(new File(target, "all.properties").isFile());

		byte[] versionList = Files.readAllBytes(new File(target, "version_list.ttl").toPath());
		NmxRdfModel model = new MetaBundle(new TurtleReader(new String(versionList, StandardCharsets.UTF_8)).getTriples());
		NmxField product = NmxFieldFactory.loadResource("http://nmx.ca/firmware/Taurus/1.2.3");
		NmxField kernel = NmxFieldFactory.loadResource("http://nmx.ca/firmware/Kernel/2.6");
		NmxField web = NmxFieldFactory.loadResource("http://nmx.ca/firmware/Web/1.0");
		// Only the components Kernel and Web are parts of the product; Lib, typed as a library, is
		// not. Each version resource is the name followed by the version, as in Web/1.0.
		assertEquals(Arrays.asList(kernel, web), model.getObjectsWithSubjectPredicate(product, NmxSchema.DC_HASPART));
		NmxField created = NmxFieldFactory.loadResource("http://nmx.ca/04/id/creation-date");
		for (NmxField subject : new NmxField[] { product, kernel, web })
			assertTrue(model.getObjectWithSubjectPredicate(subject, created).toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		// Web must carry exactly four statements, and no build-term predicate such as tagPrefix
		// may reach the list.
		assertEquals(4, model.getWithSubject(web).size());
		assertFalse(new String(versionList, StandardCharsets.UTF_8).contains("nmx.ca/08/terms/build"));

		byte[] nbf = Files.readAllBytes(new File(target, "taurus-expectedVersions-1.2.3.nbf").toPath());
		// ByteBuffer reads big-endian by default, matching the binary header: four ASCII bytes,
		// then ints for the data's offset, size and CRC-32. The data runs from that offset to the
		// end of the file.
		ByteBuffer header = ByteBuffer.wrap(nbf);
		assertEquals("HD_1", new String(nbf, 0, 4, StandardCharsets.US_ASCII));
		header.position(4);
		int offset = header.getInt();
		assertEquals(versionList.length, header.getInt());
		CRC32 crc = new CRC32();
		crc.update(versionList);
		// getValue returns the CRC as an unsigned long; the cast to int matches the signed int
		// read from the header.
		assertEquals((int) crc.getValue(), header.getInt());
		assertArrayEquals(versionList, Arrays.copyOfRange(nbf, offset, nbf.length));
		// Bytes 16 up to the data offset hold the text header. Every % code in it must be
		// replaced, with the CRC written as eight lower-case hex digits in quotes.
		String ascii = new String(nbf, 16, offset - 16, StandardCharsets.US_ASCII);
		assertFalse(ascii, ascii.contains("%"));
		assertTrue(ascii, ascii.contains(String.format("\"%08x\"", crc.getValue())));
	}

	@Test
	public void unknownFileTypeInDeployStopsTheBuild() throws Exception
	{
		AntRun ant = run("web.exe", null);
		assertEquals(1, ant.m_rc);
		assertTrue(ant.m_output, ant.m_output.contains("Unknown file types found!"));
	}

	@Test
	public void libraryWhoseRepositoryCannotBeOpenedStopsTheBuild() throws Exception
	{
		AntRun ant = run("web.tgz", "file:///nonexistent/Lib");
		assertEquals(1, ant.m_rc);
		// A file URL to a path that does not exist cannot be opened; the output must contain that
		// error code.
		assertTrue(ant.m_output, ant.m_output.contains("E180001"));
	}
}
