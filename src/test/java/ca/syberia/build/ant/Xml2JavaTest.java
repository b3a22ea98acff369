/*
 * Tests the Xml2Java Ant task, which turns a web.xml's servlets and the JSP files under a root
 * into addServlet lines of a Java file. Each test builds a task through task(), which writes the
 * web.xml into the temporary folder and sets jetty and fail-on-error. The test then adds output
 * options, executes the task and checks either the written text or the BuildException message.
 */
package ca.syberia.build.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Xml2JavaTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * The body is wrapped in a web-app element, so callers pass only its children; an empty string
	 * gives an empty web-app.
	 */
	private Xml2Java task(String webXml) throws Exception
	{
		Project project = new Project();
		project.init();
		Xml2Java task = new Xml2Java();
		task.setProject(project);
		File xml = m_tmp.newFile("web.xml");
		Files.write(xml.toPath(), ("<web-app>" + webXml + "</web-app>").getBytes(StandardCharsets.UTF_8));
		task.setXmlFile(xml);
		task.setServerType("jetty");
		task.setFailOnError(true);
		return task;
	}

	@Test
	public void writesServletsAndJspsIntoSubclassOfTemplate() throws Exception
	{
		Xml2Java task = task("<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>"
				+ "<servlet><servlet-name>hello</servlet-name><servlet-class>com.x.Hello</servlet-class></servlet>");
		// newFolder makes jsp/admin, and the root is set to jsp, so the page sits at
		// admin/index.jsp below the root. The test expects it as URL /admin/index.jsp and as class
		// web.admin.index_jsp, with the jsp package in front.
		File jsp = m_tmp.newFolder("jsp", "admin");
		new File(jsp, "index.jsp").createNewFile();
		task.setJspRoot(jsp.getParentFile());
		task.setJspPackage("web");
		File out = new File(m_tmp.getRoot(), "src/com/x/MyApp.java");
		task.setJavaFile(out);
		task.setMakeSubclass(true);
		// The subclass is named by a path; the assertions expect it to yield package com.x and
		// class MyApp in the output.
		task.setSubclassName("com/x/MyApp.java");
		task.execute();

		List<String> lines = Files.readAllLines(out.toPath());
		String text = String.join("\n", lines);
		assertEquals("package com.x;", lines.get(0));
		assertTrue(text.contains("\npublic class MyApp\n"));
		assertTrue(text.contains("      context.addServlet(\"hello\", \"/hi\", \"com.x.Hello\");\n"));
		assertTrue(text.contains("      context.addServlet(\"web.admin.index_jsp\", \"/admin/index.jsp\", \"web.admin.index_jsp\");\n"));
		// the marker line is replaced and the template's closing braces follow the generated lines
		assertFalse(text.contains("@WEB-XML-INSERT-HERE@"));
		assertTrue(text.endsWith("index_jsp\");\n   }\n}"));
	}

	@Test
	public void jspUrlWithoutPackageStartsWithSlash() throws Exception
	{
		// With an empty web-app and no jsp package, the expected class name is plain index_jsp,
		// while the URL still gains a leading slash.
		Xml2Java task = task("");
		new File(m_tmp.newFolder("jsp"), "index.jsp").createNewFile();
		task.setJspRoot(new File(m_tmp.getRoot(), "jsp"));
		File out = new File(m_tmp.getRoot(), "Out.java");
		task.setJavaFile(out);
		task.execute();

		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("context.addServlet(\"index_jsp\", \"/index.jsp\", \"index_jsp\");"));
	}

	private void fails(String webXml, String message) throws Exception
	{
		Xml2Java task = task(webXml);
		task.setJavaFile(new File(m_tmp.getRoot(), "Out.java"));
		try
		{
			task.execute();
			fail();
		}
		catch (BuildException e)
		{
			assertEquals(message, e.getMessage());
		}
		// The folder is reset after each call, because the next call's newFile("web.xml") would
		// throw on a file that already exists.
		m_tmp.delete();
		m_tmp.create();
	}

	@Test
	public void secondUrlPatternOrMissingMappingFails() throws Exception
	{
		fails("<servlet><servlet-name>s</servlet-name><servlet-class>S</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/a</url-pattern></servlet-mapping>"
				+ "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/b</url-pattern></servlet-mapping>",
				"More than one mapping per servlet is not supported: s to /a and /b");
		fails("<servlet><servlet-name>s</servlet-name><servlet-class>S</servlet-class></servlet>",
				"Servlet s needs both a servlet-class and a url-pattern");
		fails("<servlet-mapping><servlet-name>m</servlet-name><url-pattern>/m</url-pattern></servlet-mapping>",
				"Servlet m needs both a servlet-class and a url-pattern");
	}
}
