package ca.syberia.util.files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File operations handed on to Commons IO.
 */
public class FileHelper
{
	/**
	 * Deletes a file, or a directory with everything in it.
	 * 
	 * @return true if the file is gone
	 */
	public static boolean deleteFile(File file)
	{
		FileUtils.deleteQuietly(file);
		// deleteQuietly never throws, so whether the file still exists is the only result.
		return !file.exists();
	}

	/**
	 * Moves a file or directory into toDirectory, replacing one of the same name there and making
	 * the directory if needed.
	 * 
	 * @return true if the move succeeded
	 */
	public static boolean moveFile(File file, File toDirectory)
	{
		try
		{
			// Commons IO's moveToDirectory fails when the destination exists, so any old copy is
			// removed first.
			FileUtils.deleteQuietly(new File(toDirectory, file.getName()));
			FileUtils.moveToDirectory(file, toDirectory, true);
			return true;
		}
		catch (IOException e)
		{
			// On failure the old copy in toDirectory is already gone.
			return false;
		}
	}

	public static void copyFile(File source, File destination) throws IOException
	{
		FileUtils.copyFile(source, destination);
	}
}
