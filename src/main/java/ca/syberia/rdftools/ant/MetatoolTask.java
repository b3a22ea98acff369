/*
 * An Ant task whose execute checks the format and reads every included file of each fileset, in
 * sorted name order, with a fresh TurtleReader. Each file's triples go into one insertion-ordered
 * MetaBundle, which is then written to dest as abbreviated, grouped Turtle. Ant calls the setters
 * and addConfiguredFileset from the task's attributes and nested elements before execute. A triple
 * found in several files is kept once, in the place where it first appeared.
 */
package ca.syberia.rdftools.ant;

import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.turtle.TurtleException;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Merges the Turtle files of its filesets into one model and writes it to dest. With verify, a
 * file that does not read as Turtle stops the task; without, it is logged and left out. The one
 * format is "turtle".
 */
public class MetatoolTask extends Task
{
	private static final String FORMAT_TURTLE = "turtle";

	private final List<FileSet> m_filesets = new ArrayList<FileSet>();
	private String m_dest;
	private String m_format = FORMAT_TURTLE;
	/**
	 * Defaults to true, so a file that is not valid Turtle fails the build unless verify is set
	 * false.
	 */
	private boolean m_verify = true;

	public void setDest(String dest)
	{
		m_dest = dest;
	}

	public void setFormat(String format)
	{
		m_format = format;
	}

	public void setVerify(String verify)
	{
		// Project.toBoolean takes on, true or yes as true and anything else as false.
		m_verify = Project.toBoolean(verify);
	}

	public void addConfiguredFileset(FileSet fileset)
	{
		m_filesets.add(fileset);
	}

	@Override
	public void execute() throws BuildException
	{
		if (!FORMAT_TURTLE.equals(m_format))
			throw new BuildException("Unknown format: " + m_format);

		MetaBundle model = new MetaBundle(16);
		for (FileSet fileset : m_filesets)
		{
			DirectoryScanner scanner = fileset.getDirectoryScanner(fileset.getProject());
			String[] names = scanner.getIncludedFiles();
			// Sorting makes the merge order, and so the output order, independent of the order the
			// scanner lists files in.
			Arrays.sort(names);
			for (String name : names)
			{
				File file = new File(scanner.getBasedir(), name);
				try
				{
					InputStream in = new FileInputStream(file);
					try
					{
						// The whole file is parsed before any triple is added, so a file that
						// fails to parse adds nothing.
						model.addTriples(RdfModelFactory.load(new TurtleReader(), in));
					}
					finally
					{
						in.close();
					}
				}
				catch (TurtleException e)
				{
					if (m_verify)
						throw new BuildException("Could not read " + file + ": " + e.getMessage(), e);
					log("Left out " + file + ": " + e.getMessage(), Project.MSG_WARN);
				}
				catch (IOException e)
				{
					// Read failures other than parse errors stop the build whatever verify says.
					throw new BuildException("Could not read " + file, e);
				}
			}
		}

		File dest = new File(m_dest);
		// Parent directories are made first; going through the absolute path gives even a bare
		// file name a parent.
		dest.getAbsoluteFile().getParentFile().mkdirs();
		try
		{
			OutputStream out = new FileOutputStream(dest);
			try
			{
				model.write(new TurtleWriter(true, true), out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new BuildException("Could not write " + dest, e);
		}
		log("Merged " + model.size() + " triples into " + dest);
	}
}
