package ca.syberia.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes md5sum-format files ("&lt;32 lower-case hex&gt;  &lt;path&gt;" lines) that
 * <code>md5sum -c</code> checks.
 */
public class Md5Sum
{
	/**
	 * For a file, writes one line with its name. For a directory, writes one line for each file in
	 * it and below it, with its path relative to that directory, sorted. Every sum is taken before
	 * the output is opened, so an output inside the directory is not listed.
	 */
	public static void create(File fileOrDirectory, File output) throws IOException
	{
		List<String> paths = new ArrayList<String>();
		File base;
		if (fileOrDirectory.isDirectory())
		{
			base = fileOrDirectory;
			addPaths(base, "", paths);
			// The sort makes the output independent of listFiles order. String order puts upper
			// case before lower case.
			Collections.sort(paths);
		}
		else
		{
			// For a bare relative name this is null, and new File(null, name) then resolves
			// against the current directory.
			base = fileOrDirectory.getParentFile();
			paths.add(fileOrDirectory.getName());
		}

		StringBuilder lines = new StringBuilder();
		for (String path : paths)
			lines.append(md5Hex(new File(base, path))).append("  ").append(path).append('\n');

		// UTF-8 writes non-ASCII paths the same way on every platform.
		Writer writer = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
		try
		{
			writer.write(lines.toString());
		}
		finally
		{
			writer.close();
		}
	}

	private static void addPaths(File dir, String prefix, List<String> paths)
	{
		for (File file : dir.listFiles())
		{
			if (file.isDirectory())
				addPaths(file, prefix + file.getName() + '/', paths);
			else
				paths.add(prefix + file.getName());
		}
	}

	private static String md5Hex(File file) throws IOException
	{
		MessageDigest digest;
		try
		{
			// Every Java platform must provide MD5, so this catch is not expected to run.
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				digest.update(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
