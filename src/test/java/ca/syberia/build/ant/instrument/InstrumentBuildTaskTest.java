/*
 * Runs InstrumentBuildTask in a child Ant process through AntRun, against a versions.ttl written
 * into a temporary product folder, and checks the properties it sets. The tests cover the product
 * and component properties and their repository URLs, and the svn.repo.base override. They also
 * cover versions of a sub product fetched from its tag by an in-process HTTP server, and the
 * refusals of a release build.
 */
package ca.syberia.build.ant.instrument;

import static ca.syberia.build.ant.instrument.AntRun.PRODUCT_TYPE;
import static ca.syberia.build.ant.instrument.AntRun.versions;
import static ca.syberia.build.ant.instrument.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class InstrumentBuildTaskTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Attribute text shared by every run; some tests append more attributes, such as release.
	 */
	private static final String TASK = "productType='" + PRODUCT_TYPE + "' versionFile='versions.ttl'";

	@Test
	public void setsProductAndComponentProperties() throws Exception
	{
		File dir = m_tmp.newFolder("taurus");
		write(new File(dir, "versions.ttl"), versions("1.2.3-SNAPSHOT", "f:Web a t:Component ; rdfs:label \"Web\" ; id:version \"1.0\" ; b:svn\\/url\\/project \"pmc/int/web\" .\n"
				.replace("b:svn\\/url\\/project", "<http://nmx.ca/08/terms/build/svn/url/project>")));
		AntRun ant = new AntRun(dir, InstrumentBuildTask.class, TASK + " release='false'").succeeds();

		assertEquals("Taurus", ant.property("product.title"));
		assertEquals("taurus", ant.property("product.name"));
		assertEquals("1.2.3-SNAPSHOT", ant.property("product.version"));
		// The underscore form swaps dots for underscores: 1.2.3-SNAPSHOT gives 1_2_3-SNAPSHOT and
		// 2.6 gives 2_6. The wiki link above uses 1_2_3 with no -SNAPSHOT.
		assertEquals("1_2_3-SNAPSHOT", ant.property("product_version"));
		assertEquals("http://wiki.example/twiki/bin/view/Releases/Taurus1_2_3", ant.property("product.wiki"));
		assertEquals("target/release-1.2.3-SNAPSHOT", ant.property("release.dir"));
		assertTrue(new File(dir, "target/release-1.2.3-SNAPSHOT").isDirectory());
		assertEquals("2.6", ant.property("kernel.version"));
		assertEquals("2_6", ant.property("kernel_version"));
		assertEquals("http://svn.example/repos/components/Kernel/tags/Kernel-2.6", ant.property("kernel.svn.url"));
		assertEquals("http://svn.example/repos/pmc/int/web/tags/Web-1.0", ant.property("web.svn.url"));
		assertEquals("http://svn.example/repos/products/Taurus/tags/Taurus-1.2.3-SNAPSHOT", ant.property("taurus.svn.url"));

		// svn.repo.base replaces the repository base
		ant = new AntRun(dir, InstrumentBuildTask.class, TASK, "-Dsvn.repo.base=file:///r/").succeeds();
		assertEquals("file:///r/components/Kernel/tags/Kernel-2.6", ant.property("kernel.svn.url"));
	}

	@Test
	public void mergesSubProductVersionsFetchedOverHttp() throws Exception
	{
		// Port 0 lets the system pick a free loopback port; the real port is read back from
		// getAddress when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tags/Sub-3.0/versions.ttl", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				byte[] body = ("@prefix id: <http://nmx.ca/04/id/> .\n<http://nmx.ca/firmware/Lib> a <http://nmx.ca/07/types/Firmware/Library> ;"
						+ " <http://www.w3.org/2000/01/rdf-schema#label> \"Lib\" ; id:version \"3.1\" .").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try
		{
			File dir = m_tmp.newFolder("taurus");
			write(new File(dir, "versions.ttl"), versions("1.2.3", "t:Product/Sub rdfs:subClassOf t:Product .\n"
					+ "f:Sub a t:Product/Sub ; rdfs:label \"Sub\" ; id:version \"3.0\" .\n"));
			// Given as Sub.svn.url, this is the tag the task is expected to read versions.ttl
			// from. The Lib library declared there then appears as lib.version and as a libraries
			// svn URL.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tags/Sub-3.0";
			AntRun ant = new AntRun(dir, InstrumentBuildTask.class, TASK, "-DSub.svn.url=" + url).succeeds();
			assertEquals("3.1", ant.property("lib.version"));
			assertEquals("http://svn.example/repos/libraries/Lib/tags/Lib-3.1", ant.property("lib.svn.url"));

			// an unreachable sub product stops the build
			ant = new AntRun(dir, InstrumentBuildTask.class, TASK, "-DSub.svn.url=" + url + "x");
			assertTrue(ant.m_output, ant.m_output.contains("(404 Not Found)"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void releaseRefusesSnapshotAndUncommittedChange() throws Exception
	{
		File dir = m_tmp.newFolder("taurus");
		write(new File(dir, "versions.ttl"), versions("1.2.3-SNAPSHOT", ""));
		AntRun ant = new AntRun(dir, InstrumentBuildTask.class, TASK + " release='true'");
		assertTrue(ant.m_output, ant.m_output.contains("CANNOT RELEASE A SNAPSHOT: 1.2.3-SNAPSHOT"));

		// The second half needs a real working copy. import holds version 1.2.3, is imported into
		// a new repository and checked out as wc. versions.ttl is then rewritten to 1.2.4, leaving
		// an uncommitted change.
		write(new File(m_tmp.getRoot(), "import/versions.ttl"), versions("1.2.3", ""));
		AntRun.run(m_tmp.getRoot(), "svn", "checkout", "-q", AntRun.repository(m_tmp.getRoot()), "wc");
		File wc = new File(m_tmp.getRoot(), "wc");
		write(new File(wc, "versions.ttl"), versions("1.2.4", ""));
		// Here release mode comes from the is.release property instead of the attribute; the task
		// must stop before it makes target.
		ant = new AntRun(wc, InstrumentBuildTask.class, TASK, "-Dis.release=true");
		assertTrue(ant.m_output, ant.m_output.contains("YOU MUST BE FULLY CHECKED IN TO SUBVERSION TO RELEASE"));
		assertTrue(!new File(wc, "target").exists());
	}
}
