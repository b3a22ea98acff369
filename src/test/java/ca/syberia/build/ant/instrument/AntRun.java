package ca.syberia.build.ant.instrument;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Test helper: runs one task in Ant (org.apache.tools.ant.Main) in a child process started in a
 * product's folder, and runs the svn client.
 */
class AntRun
{
	/**
	 * Matches the t:Product/Taurus class that versions() declares.
	 */
	static final String PRODUCT_TYPE = "http://nmx.ca/07/types/Firmware/Product/Taurus";

	/** a versions.ttl: product Taurus, component Kernel, and what extra adds */
	static String versions(String version, String extra)
	{
		return "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix t: <http://nmx.ca/07/types/Firmware/> .\n"
				+ "@prefix id: <http://nmx.ca/04/id/> .\n@prefix b: <http://nmx.ca/08/terms/build/> .\n@prefix f: <http://nmx.ca/firmware/> .\n"
				+ "t:Product/Taurus rdfs:subClassOf t:Product .\n"
				+ "f:Taurus a t:Product/Taurus ; rdfs:label \"Taurus\" ; id:version \"" + version + "\" .\n"
				+ "f:Kernel a t:Component ; rdfs:label \"Kernel\" ; id:version \"2.6\" .\n" + extra;
	}

	final int m_rc;
	final String m_output;
	final Properties m_properties = new Properties();

	/**
	 * Runs &lt;task attributes/&gt; in dir, then saves the project's properties.
	 */
	AntRun(File dir, Class<?> task, String attributes, String... antArgs) throws Exception
	{
		// The build and property files sit beside dir, not in it, so a working copy in dir shows
		// no new files.
		File buildFile = new File(dir.getParentFile(), dir.getName() + ".xml");
		File properties = new File(dir.getParentFile(), dir.getName() + ".properties");
		// echoproperties runs after the task and dumps every project property for property() to
		// read.
		String xml = "<project default='run' basedir='" + dir + "'><taskdef name='task' classname='" + task.getName() + "'/><target name='run'>"
				+ "<task " + attributes + "/><echoproperties destfile='" + properties + "'/></target></project>";
		Files.write(buildFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// The child uses this JVM and its class path, so Ant and the task classes load as they do
		// in the test.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "org.apache.tools.ant.Main", "-f", buildFile.getPath()));
		command.addAll(Arrays.asList(antArgs));
		// Error is merged into output, so one read gets everything and cannot stall on a full
		// error pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		m_output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		m_rc = process.waitFor();
		// Properties are read only after success; after a failed run property() always gives null.
		if (m_rc == 0)
			m_properties.load(new FileInputStream(properties));
	}

	AntRun succeeds()
	{
		assertEquals(m_output, 0, m_rc);
		return this;
	}

	String property(String name)
	{
		return m_properties.getProperty(name);
	}

	/**
	 * Runs a command (svn, svnadmin) in dir, failing the test if it fails.
	 * 
	 * @return its output
	 */
	static String run(File dir, String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/**
	 * Makes a Subversion repository in dir/repos and imports dir/import into it.
	 * 
	 * @return the repository's file:// URL, ending in '/'
	 */
	static String repository(File dir) throws Exception
	{
		run(dir, "svnadmin", "create", "repos");
		String url = new File(dir, "repos").toURI().toString().replace("file:/", "file:///");
		// The contents of dir/import land at the root of the new repository.
		run(dir, "svn", "import", "-q", "-m", "initial", "import", url);
		return url;
	}

	static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
