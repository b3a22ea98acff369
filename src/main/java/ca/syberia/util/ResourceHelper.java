package ca.syberia.util;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Finds resources on the class path of the class loader that loaded this class.
 */
public class ResourceHelper
{
	/**
	 * @return the URL of the class-path resource at path, or null if there is none
	 */
	public static URL getResource(String path)
	{
		// A class-loader path has no leading slash, unlike Class.getResource; "a/b.txt" is found
		// from the class path's root.
		return ResourceHelper.class.getClassLoader().getResource(path);
	}

	/**
	 * @return the bytes of the class-path resource at path, or null if there is none
	 */
	public static byte[] getContents(String path) throws IOException
	{
		URL url = getResource(path);
		if (url == null)
			return null;
		// The whole resource is read into memory.
		return IOUtils.toByteArray(url);
	}
}
