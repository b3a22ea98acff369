/*
 * An Ant task that writes Java source lines, each calling addServlet(name, urlPattern, className)
 * on a context variable. The servlets come from the servlet and servlet-mapping blocks of an XML
 * descriptor, read by a SAX handler, and from JSP files found under a root directory. execute
 * checks the attributes, skips the run when the XML is older than the existing Java file, and
 * collects the XML servlets and then the JSP servlets into one list before writing. In subclass
 * mode the lines sit between a header and a footer copied from a template resource; both use one
 * shared reader, and the footer picks up where the header stopped at the marker line. Failures
 * become BuildException, which is rethrown only when failOnError is set and is otherwise logged.
 */
package ca.syberia.build.ant;

import ca.syberia.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Xml2Java extends Task
{
	/**
	 * One servlet's name, class and URL pattern; the XML path makes one instance per distinct
	 * servlet-name.
	 */
	class Servlet
	{
		private String m_name;
		private String m_className;
		private String m_urlPattern;
		/**
		 * Two instances are equal when they have the same runtime class and the same name; class
		 * and URL pattern are not compared.
		 */
		public boolean equals(Object that)
		{
			if (that == null || !that.getClass().equals(getClass()))
				return false;
			
			return m_name.equals(((Servlet)that).getName());
		}
		/**
		 * XORs the hashes of all three fields, so name, class and URL pattern must all be set
		 * before it is called.
		 */
		public int hashCode()
		{
			return m_name.hashCode() ^
			m_className.hashCode() ^
			m_urlPattern.hashCode();
		}
		public String getClassName()
		{
			return m_className;
		}
		public String getName()
		{
			return m_name;
		}
		public String getUrlPattern()
		{
			return m_urlPattern;
		}
		public void setClassName(String className)
		{
			this.m_className = className;
		}
		public void setName(String name)
		{
			this.m_name = name;
		}
		public void setUrlPattern(String pattern)
		{
			this.m_urlPattern = pattern;
		}
	}
	
	/**
	 * SAX state machine keyed by servlet name, so a servlet block and its servlet-mapping block
	 * merge into one object in either order.
	 */
	class ServletXmlExtractor extends DefaultHandler
	{
		private static final int NONE = 0;
		private static final int IN_SERVLET = 1;
		private static final int IN_SERVLET_MAPPING = 2;
		private int m_state = NONE;
	    private final Map<String, Servlet> m_servlets = new HashMap<String, Servlet>();
	    private Servlet m_currentServlet = null;
		/**
		 * Null outside a tracked child element, so characters() drops text between elements.
		 * startElement creates it and getAndClearText resets it.
		 */
		private StringBuffer m_textBuffer;
		
		public void characters(char[] ch, int start, int length)
	    {
	        String s = new String(ch, start, length);
	        
	        if (m_textBuffer != null)
	        	m_textBuffer.append(s);
	    }
		/**
		 * servlet-name must close before servlet-class or url-pattern in the same block, because
		 * only that step sets m_currentServlet.
		 */
		public void endElement(String uri, String localName, String qName)
		{
			String eName = getElementName(localName, qName);
			
			// servlet-name is handled the same way in both block types, so it is checked before
			// the per-state switch.
			if (m_state != NONE && eName.equals(SERVLET_NAME_TAG))
			{
				String servletName = getAndClearText();
				m_currentServlet = getServlet(servletName);
			}
			else
			{
				switch(m_state)
				{
					case IN_SERVLET:
					{
						if (eName.equals(SERVLET_TAG))
							setNoneState();
						else if (eName.equals(SERVLET_CLASS_TAG))
						{
							String servletClass = getAndClearText();
							m_currentServlet.setClassName(servletClass);
						}
					
						break;
					}
					case IN_SERVLET_MAPPING:
					{
						if (eName.equals(SERVLET_MAPPING_TAG))
							setNoneState();
						else if (eName.equals(URL_PATTERN_TAG))
						{
							String urlPattern = getAndClearText();
							String currentUrlPattern = m_currentServlet.getUrlPattern();
							// A second url-pattern for the same name aborts, for example two
							// servlet-mapping blocks for one servlet or two patterns in one block.
							if (currentUrlPattern != null)
								throw new BuildException("More than one mapping per servlet is not supported: " +
																			m_currentServlet.getName() +
																			" to " +
																			currentUrlPattern +
																			" and " +
																			urlPattern);
														
																														
							m_currentServlet.setUrlPattern(urlPattern);
						}
					
						break;
					}
				}
			}
			
			
		}
	
	
		
		/**
		 * Backed by a HashMap, so the order does not follow the XML order.
		 */
		public Collection<Servlet> getServlets()
		{
			return m_servlets.values();
		}
		
	
		
		/**
		 * servlet and servlet-mapping are only recognised from NONE, so a block nested in another
		 * block does not change state. Inside a block, only the child elements that endElement
		 * reads open a text buffer.
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			String eName = getElementName(localName, qName);
			
			switch(m_state)
			{
				case NONE:
				{
					if (eName.equals(SERVLET_TAG))
						m_state = IN_SERVLET;
					else if (eName.equals(SERVLET_MAPPING_TAG))
						m_state = IN_SERVLET_MAPPING;
					
					break;
				}
				case IN_SERVLET:
				{
					if (eName.equals(SERVLET_NAME_TAG) ||
						 eName.equals(SERVLET_CLASS_TAG))
						m_textBuffer = new StringBuffer();
					
					break;
				}
				case IN_SERVLET_MAPPING:
				{
					if (eName.equals(SERVLET_NAME_TAG) ||
						 eName.equals(URL_PATTERN_TAG))
						m_textBuffer = new StringBuffer();
					
					break;
				}						
				default:
					break;
			}
		}
		
		/**
		 * Trims surrounding whitespace, so "  Foo\n" yields "Foo".
		 */
		private String getAndClearText()
		{
			String text = m_textBuffer.toString().trim();
			m_textBuffer = null;
			
			return text;
		}
		/**
		 * With namespace-unaware parsing the local name may be empty, so the qualified name is
		 * used in its place.
		 */
		private String getElementName(String localName, String qName)
		{
			String eName = localName;
			if ("".equals(eName))
				eName = qName;
			return eName;
		}
		
		/**
		 * Creates and registers the servlet the first time its name is seen, whichever block names
		 * it first.
		 */
		private Servlet getServlet(String servletName)
	   {
	      Servlet servlet = m_servlets.get(servletName);
	      
	      if (servlet == null)
	      {
	      	servlet = new Servlet();
	         servlet.setName(servletName);
	         m_servlets.put(servletName, servlet);
	      }
	      
	      return servlet;
	   }
		
		/**
		 * Clearing the current servlet means the next block must name its servlet again.
		 */
		private void setNoneState()
		{
			m_state = NONE;
			m_currentServlet = null;
		}

				
		
	}
	
	private static final String SERVLET_APP_SUBCLASS_NAME = "JettyServletAppExtension";
	private static final String SERVLET_APP_SUBCLASS_FILE = "ca/syberia/build/ant/" + SERVLET_APP_SUBCLASS_NAME + ".txt";
	/**
	 * The template line at which the generated addServlet lines are inserted; that line itself is
	 * not copied.
	 */
	private static final String SERVLET_APP_REPLACE_TEXT = "// @WEB-XML-INSERT-HERE@";
	private static final String SERVLET_TAG = "servlet";
	private static final String SERVLET_MAPPING_TAG = "servlet-mapping";
	private static final String URL_PATTERN_TAG = "url-pattern";
	private static final String SERVLET_NAME_TAG = "servlet-name";
	private static final String SERVLET_CLASS_TAG = "servlet-class";
	
	private static final String JSP_EXTENSION = "jsp";
	private static final String JSP_SERVLET_SUFFIX = "_jsp";
	private static final String SERVER_TYPE_JETTY = "jetty";
	private static final String DEFAULT_SERVLET_CONTEXT_VARIABLE = "context";
	
	private String m_serverType;
	private File m_xmlFile;
    private File m_jspRoot;
    private String m_jspPackage;
	private File m_javaFile;
	/**
	 * Name of the variable that receives addServlet in the generated code; "context" unless the
	 * attribute is set.
	 */
	private String m_servletContextVar = DEFAULT_SERVLET_CONTEXT_VARIABLE;
	private boolean m_makeSubclass = false;
	/**
	 * Set once the header reaches the marker; the footer refuses to run before that.
	 */
	private boolean m_wroteHeader = false;
	private String m_subclassName;
	/**
	 * Shared by header and footer so the footer continues after the marker; execute closes and
	 * nulls it so each run reopens the template.
	 */
	private BufferedReader m_subClassReader;
	private boolean m_failOnError = false;

	public void execute() throws BuildException
	{
		try
		{
			verifyParameters();
			
			if (hasJavaFile() && hasXmlFile())
			{
				// Only the XML timestamp is compared; the JSP files take no part in this check.
				if (getXmlFile().lastModified() < getJavaFile().lastModified())
				{
					log(getXmlFile().getAbsoluteFile() + " omitted as " + getJavaFile().getAbsoluteFile() + " is up to date.", Project.MSG_VERBOSE);
					return;
				}
			}
			
			logWhatIsGoingToHappen();
					
			BufferedWriter writer = null;
			try
			{
				// XML servlets come first, in map order, followed by JSPs in directory listing
				// order.
				List<Servlet> servletList = new ArrayList<Servlet>();
				addServletsFromXml(servletList);
				addJspServlets(servletList);
				
				// Creates any missing output directories so the FileWriter can open the file.
				getJavaFile().getParentFile().mkdirs();
					
				FileWriter fileWriter = new FileWriter(getJavaFile());
				writer = new BufferedWriter(fileWriter);
				
				if (isMakeSubclass())
					writeSubClassHeader(writer, getSubclassName());
						
				writer.write("      // Following lines are automatically generated by xml2java");
				writer.newLine();
				// Each servlet yields a line such as: context.addServlet("Foo", "/foo",
				// "a.b.Foo");
				for (Servlet servlet : servletList)
				{
					log("Adding servlet: " + servlet.getName() + " -- URL: " + servlet.getUrlPattern() + " -- Class: " + servlet.getClassName(), Project.MSG_VERBOSE);
					writer.write("      ");
					writer.write(getServletContextVar());
					writer.write(".addServlet(\"");
					writer.write(servlet.getName());
					writer.write("\", \"");
					writer.write(servlet.getUrlPattern());
					writer.write("\", \"");
					writer.write(servlet.getClassName());
					writer.write("\");");
					writer.newLine();
				}
				
				if (isMakeSubclass())
					writeSubClassFooter(writer);
				
				writer.close();
				
				log("Converted " + servletList.size() + " servlets to " + getJavaFile().getAbsoluteFile());
			}
			catch (BuildException e)
			{
				// Rethrown as is so it is not wrapped again by the IOException handlers below.
				throw e;
			}
			catch (FileNotFoundException fnf)
			{
				throw new BuildException("File not found:" + fnf.getMessage());
			}
			catch (IOException io)
			{
				throw new BuildException("File I/O error:" + io.getMessage());
			}
			finally
			{
				// Also runs after the explicit close on success; on failure it still closes the
				// writer and the template.
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(m_subClassReader);
				m_subClassReader = null;
			}
		
		}
		catch(BuildException e)
		{
			// failOnError defaults to false, so missing attributes or bad XML only produce a log
			// line.
			if (isFailOnError())
				throw e;
			else
				log("Could not complete task: " + e.getMessage());
		}
	}
	
	public boolean isFailOnError() 
	{
		return m_failOnError;
	}
	public void setFailOnError(boolean failonerror) 
	{
		m_failOnError = failonerror;
	}

	public void setJavaFile(File javaFile)
	{
		m_javaFile = javaFile;
		log("Xml2Java: Using Java File: " + m_javaFile);
	}
	public void setJspPackage(String packageName)
	{
		m_jspPackage = packageName;
	}
	public void setJspRoot(File jspRoot)
	{
		m_jspRoot = jspRoot;
		log("Xml2Java: Using JSP Root: " + m_jspRoot, Project.MSG_VERBOSE);
	}
	public void setMakeSubclass(boolean makeSubclass)
	{
		m_makeSubclass = makeSubclass;
	}
	public void setServerType(String serverType)
	{
		m_serverType = serverType;
	}
	public void setServletContextVar(String varName)
	{
		m_servletContextVar = varName;
	}
	/**
	 * A path such as "org/example/MyApp.java" becomes "org.example.MyApp"; any other value is kept
	 * as given.
	 */
	public void setSubclassName(String subclassName)
	{
		if (subclassName.endsWith(".java"))
			m_subclassName = subclassName.substring(0, subclassName.length() - 5).replace('/', '.');
		else
			m_subclassName = subclassName;
	}
	public void setXmlFile(File xmlFile)
	{
		m_xmlFile = xmlFile;
		log("Xml2Java: Using Xml File: " + m_xmlFile, Project.MSG_VERBOSE);
	}
	
	private void addJspServlets(List<Servlet> servletList)
	{
		if (hasJspRoot())
		{
			File dir = getJspRoot();
			// Directories pass so the recursion can descend; files pass when their name ends in
			// "jsp".
			FileFilter fileFilter = new OrFileFilter(DirectoryFileFilter.INSTANCE, new SuffixFileFilter(JSP_EXTENSION));
			log("Looking for JSPs in " + dir);
			addJspServlets(servletList, dir, getJspPackage(), fileFilter);
		}
	}
	
	/**
	 * Each directory level appends its name to the package, so root/admin/x.jsp with package "web"
	 * gives "web.admin.x_jsp".
	 */
	private void addJspServlets(List<Servlet> servletList, File dir, String packageName, FileFilter fileFilter)
	{
		for (File file : dir.listFiles(fileFilter))
		{
			String filename = file.getName();
			if (file.isDirectory())
			{
				// With an empty package the first directory name starts the package, with no
				// leading dot.
				String newPackage = packageName.length() == 0 ? filename : packageName + '.' + filename;
				addJspServlets(servletList, file, newPackage, fileFilter);
			}
			else
			{
				log("Found JSP " + dir);
				// Drops the extension and its dot and adds "_jsp", so "index.jsp" becomes
				// "index_jsp".
				String className = filename.substring(0, filename.length() - JSP_EXTENSION.length() - 1) + JSP_SERVLET_SUFFIX;
				String fullClassName = packageName.length() == 0 ? className : packageName + '.' + className;
				Servlet servlet = new Servlet();
				servlet.setName(fullClassName);
				// The URL comes from the class name with the configured package cut off, dots
				// turned into slashes and underscores into dots. With package "web" and file
				// web/admin/index.jsp, "web.admin.index_jsp" gives "/admin/index.jsp". Underscores
				// already in a directory or file name also become dots. With no package, "/" leads.
				String urlPattern = (getJspPackage().length() == 0 ? "/" : "") + fullClassName.substring(getJspPackage().length()).replaceAll("\\.", "/").replaceAll("_", ".");
				servlet.setUrlPattern(urlPattern);
				servlet.setClassName(fullClassName);
				servletList.add(servlet);
			}
		}	
	}
	
	private void addServletsFromXml(List<Servlet> servletList) throws IOException
	{
		// Only a JSP root may have been given
		if (!hasXmlFile())
			return;
		
		try
		{
			// Keeps the parser from loading the DTD or external entities that a descriptor may
			// reference.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			ServletXmlExtractor servletXmlExtractor = new ServletXmlExtractor();
			parser.parse(getXmlFile(), servletXmlExtractor);

			// Every servlet must have both a class and a URL pattern before any of them are added;
			// one block without its partner aborts the whole task.
			for (Servlet servlet : servletXmlExtractor.getServlets())
				if (servlet.getClassName() == null || servlet.getUrlPattern() == null)
					throw new BuildException("Servlet " + servlet.getName() + " needs both a servlet-class and a url-pattern");
			servletList.addAll(servletXmlExtractor.getServlets());
		}
		catch (ParserConfigurationException e)
		{
			throw new BuildException(e);
		}
		catch (SAXException e)
		{
			throw new BuildException(e);
		}
	}
	
	private File getJavaFile()
	{
		return m_javaFile;
	}
	/**
	 * Null maps to "" so the string operations in addJspServlets work without a configured
	 * package.
	 */
	private String getJspPackage()
	{
		if (m_jspPackage == null)
			return "";
		return m_jspPackage;
	}
	private File getJspRoot()
	{
		return m_jspRoot;
	}

	private String getServerType()
	{
		return m_serverType;
	}
	
	private String getServletContextVar()
	{
		return m_servletContextVar;
	}

	private String getSubclassName()
	{
		return m_subclassName;
	}
	/**
	 * Opened on first use by the header; the footer gets the same reader, already positioned after
	 * the marker.
	 */
	private BufferedReader getSubClassReader() throws IOException
	{
		if (m_subClassReader == null)
		{
			URL url = ResourceHelper.getResource(SERVLET_APP_SUBCLASS_FILE);
			if (url == null)
				throw new BuildException("Unable to find " + SERVLET_APP_SUBCLASS_FILE + " to create subclass from!");
			
			InputStream is = url.openStream();
			m_subClassReader = new BufferedReader(new InputStreamReader(is));
		}
		
		return m_subClassReader;
	}
	private File getXmlFile()
	{
		return m_xmlFile;
	}	
	/**
	 * An existing regular file is required; a missing path counts as absent.
	 */
	private boolean hasJavaFile()
	{
		return (m_javaFile != null && m_javaFile.exists() && m_javaFile.isFile());
	}
	private boolean hasJspRoot()
	{
		return (m_jspRoot != null && m_jspRoot.exists() && m_jspRoot.isDirectory());
	}
	private boolean hasXmlFile()
	{
		return (m_xmlFile != null && m_xmlFile.exists() && m_xmlFile.isFile());
	}
	private boolean isJetty()
	{
		return (m_serverType != null && m_serverType.equals(SERVER_TYPE_JETTY));
	}
	private boolean isMakeSubclass()
	{
		return m_makeSubclass;
	}
	private void logWhatIsGoingToHappen()
	{
		log((hasXmlFile() ? "Parsing " + getXmlFile().getAbsoluteFile() + ", " : "") +
			 (hasJspRoot() ? "making JSPs from " + getJspRoot().getAbsoluteFile() + ", " : "") +
			 "Producing " + getJavaFile().getAbsoluteFile() + 
					" for " + getServerType() + ".", Project.MSG_VERBOSE);
	}

	/**
	 * Checks run in this order, so a missing javaFile is reported before an unsupported server
	 * type. The last check fires when neither given path exists.
	 */
	private void verifyParameters()
	{
		if (getXmlFile() == null && getJspRoot() == null)
			throw new BuildException("Missing required attribute: xmlFile or jspRoot");
		if (getJavaFile() == null)
			throw new BuildException("Missing required attribute: javaFile");
		if (m_serverType == null)
			throw new BuildException("Missing required attribute: serverType");
		if (!isJetty())
			throw new BuildException("Unsupported server type: " + getServerType());
		if (isMakeSubclass() && getSubclassName() == null)
			throw new BuildException("If making a subclass, must specify subclass name");
		if (!hasXmlFile() && !hasJspRoot())
			throw new BuildException("xmlFile does not exist or is not a file: " + (getXmlFile() == null ? null : getXmlFile().getAbsoluteFile()));
	}
	

	/**
	 * Copies every template line left after the marker, unchanged.
	 */
	private void writeSubClassFooter(BufferedWriter writer) throws IOException
	{
		if (!m_wroteHeader)
			throw new IllegalStateException("Cannot write footer before header!");

		BufferedReader reader = getSubClassReader();
		
		while (reader.ready())
		{
			String line = reader.readLine();
			writer.write(line);
			writer.newLine();
		}
		
	}
	/**
	 * Copies template lines up to the marker, renaming the class and package. With
	 * "org.example.web.MyApp", the template class name becomes "MyApp" and the package prefix
	 * becomes "org.example.web". It stops at the marker without writing it.
	 */
	private void writeSubClassHeader(BufferedWriter writer, String subclassName) throws IOException
	{
		BufferedReader reader = getSubClassReader();
		
		while (reader.ready())
		{
			String line = reader.readLine();
			
			if (line.indexOf(SERVLET_APP_REPLACE_TEXT) > -1)
			{
				// Flushed so that the header is written to the file before the addServlet lines
				// that follow.
				writer.flush();
				m_wroteHeader = true;
				return;
			}
			else if (line.startsWith("public class"))
				writer.write(line.replaceFirst(SERVLET_APP_SUBCLASS_NAME, 
															subclassName.substring(subclassName.lastIndexOf('.') + 1)));
			else if (line.startsWith("package") && subclassName.lastIndexOf('.') < 0)
				continue; // a class name with no package part goes in the default package
			else if (line.startsWith("package"))
				writer.write(line.replaceFirst("ca.syberia.web",
															subclassName.substring(0, subclassName.lastIndexOf('.'))));
			else
				writer.write(line);
			
			writer.newLine();
		}
	}
}
