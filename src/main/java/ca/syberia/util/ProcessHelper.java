package ca.syberia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.types.Commandline;

/**
 * Runs a command line, split into words as a shell splits them (a quoted part stays one word),
 * and keeps its standard output and error.
 */
public class ProcessHelper
{
	private final String[] m_command;
	private final File m_directory;
	private String m_standardOutput;
	private String m_standardError;

	public ProcessHelper(String command)
	{
		this(command, null);
	}

	/**
	 * @param directory where the command runs; null for the current directory
	 */
	public ProcessHelper(String command, File directory)
	{
		// Unbalanced quotes make Ant's translateCommandline throw a BuildException here, before
		// anything runs.
		m_command = Commandline.translateCommandline(command);
		m_directory = directory;
	}

	/**
	 * Runs the command and waits for it to end.
	 * 
	 * @return its exit code
	 */
	public int exec() throws IOException
	{
		Process process = new ProcessBuilder(m_command).directory(m_directory).start();
		// Standard input is closed at once, so a command that reads input sees end of file instead
		// of waiting.
		process.getOutputStream().close();
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		// Error is drained on its own thread while output is read here; reading one stream to its
		// end first could stall if the child fills the other pipe.
		Thread errorReader = copyInBackground(process.getErrorStream(), error);
		m_standardOutput = IOUtils.toString(process.getInputStream());
		try
		{
			// The join comes first, so the error buffer is complete before it is turned into a
			// string.
			errorReader.join();
			int rc = process.waitFor();
			m_standardError = error.toString();
			return rc;
		}
		catch (InterruptedException e)
		{
			// On interrupt the child is killed, and the standard error from an earlier run is left
			// as it was.
			process.destroy();
			throw new InterruptedIOException("Interrupted while running " + m_command[0]);
		}
	}

	private static Thread copyInBackground(final InputStream in, final ByteArrayOutputStream out)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					IOUtils.copy(in, out);
				}
				catch (IOException e)
				{
					// the process ended; what was read is kept
				}
			}
		};
		thread.start();
		return thread;
	}

	public String getStandardOutputContents()
	{
		return m_standardOutput;
	}

	public String getStandardErrorContents()
	{
		return m_standardError;
	}
}
