package ca.syberia.build.ant.instrument;

import ca.syberia.util.ResourceHelper;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.security.Md5Sum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;

/**
 * Creates the verify release script and the md5 manifest files for a release directory.
 */
public class VerifyReleaseScriptHelper
{
	private static final String EXTENSION_MD5 = ".md5";

	private static final String VERIFYRELEASE_SH = "verifyrelease.sh";
	private static final String VERIFYRELEASE_SH_MD5 = "verifyrelease.sh.md5";

	private static final String MANIFEST_MD5 = "manifest.md5";
	private static final String MANIFEST_MD5_MD5 = "manifest.md5.md5";

	private final Parameters m_parameters;
	private final Logger m_logger;
	private final Events m_events;

	public VerifyReleaseScriptHelper( Parameters parameters, Logger logger, Events events )
	{
		super();
		m_parameters = parameters;
		m_logger = logger;
		m_events = events;
	}

	/**
	 * <p>
	 * Creates the following 4 files whose contents can be used to verify the release:
	 * </p>
	 * 
	 * <ul>
	 * <li>verifyrelease.sh</li>
	 * <li>verifyrelease.sh.md5</li>
	 * <li>manifest.md5</li>
	 * <li>manifest.md5.md5</li>
	 * </ul>
	 * 
	 * <p>
	 * All of these files will be placed into the release directory.
	 * </p>
	 * 
	 * @throws IOException
	 */
	public void makeVerifyReleaseScript() throws IOException
	{
		File releaseDirectory = m_parameters.getReleaseDirectory();
		File localBuildInternalDirectory = m_parameters.getLocalBuildInternalDirectory();

		// The release directory must already exist; this helper only adds files to it.
		if ( !releaseDirectory.exists() )
		{
			throw new BuildException( "Release directory: " + releaseDirectory + " does not exist" );
		}

		if ( localBuildInternalDirectory != null )
		{
			// Creating the internal directory is best effort; the later copies fail if it still
			// does not exist.
			localBuildInternalDirectory.mkdirs();
		}

		// The script and its hash are written before the manifest so that both are listed in the
		// manifest.
		makeVerifyReleaseScriptAndHash( releaseDirectory );

		// Old manifest files are deleted before hashing so a stale manifest is neither listed in
		// the new one nor appended to.
		File md5ManifestFileOutput = getMd5File( releaseDirectory, MANIFEST_MD5 );
		File md5md5ManifestFileOutput = getMd5File( releaseDirectory, MANIFEST_MD5_MD5 );

		File[] files = releaseDirectory.listFiles();
		// The sorted listing is not used afterwards; the manifest is built from the directory
		// itself.
		Arrays.sort( files );

		Md5Sum.create( releaseDirectory, md5ManifestFileOutput );
		m_logger.infoLog( "MD5 Manifest created: " + md5ManifestFileOutput );

		// notify that the manifest file has been created
		m_events.md5ManifestFileCreated( md5ManifestFileOutput );

		// md5 of the manifest file to verify its integrity
		Md5Sum.create( md5ManifestFileOutput, md5md5ManifestFileOutput );

		m_logger.infoLog( "MD5 of MD5 Manifest created: " + md5md5ManifestFileOutput );

		if ( localBuildInternalDirectory != null )
		{
			FileHelper.copyFile( md5ManifestFileOutput, new File( localBuildInternalDirectory, MANIFEST_MD5 ) );
			FileHelper.copyFile( md5md5ManifestFileOutput, new File( localBuildInternalDirectory, MANIFEST_MD5_MD5 ) );
		}
	}

	/**
	 * Extracts the verifyrelease.sh resource and output it to the <i>releaseDir</i>. A .md5 file containing the md5
	 * hash for verifyrelease.sh is also output to <i>releaseDir</i>
	 * 
	 * @param releaseDir destination directory where verifyrelease.sh and verifyrelease.sh.md5 files should be placed
	 * @throws IOException if there is a problem reading the verifyrelease.sh resource
	 */
	private void makeVerifyReleaseScriptAndHash( File releaseDir ) throws IOException
	{
		byte[] verifyReleaseScriptContents = ResourceHelper.getContents( VERIFYRELEASE_SH );

		// A missing or empty resource fails the build rather than writing an empty script.
		if ( verifyReleaseScriptContents == null || verifyReleaseScriptContents.length == 0 )
		{
			throw new BuildException( "Could not find " + VERIFYRELEASE_SH );
		}

		File verifyReleaseFile = new File( releaseDir, VERIFYRELEASE_SH );
		File md5VerifyReleaseFile = new File( releaseDir, VERIFYRELEASE_SH_MD5 );

		FileOutputStream output = new FileOutputStream( verifyReleaseFile );
		output.write( verifyReleaseScriptContents );
		output.close();

		m_logger.infoLog( VERIFYRELEASE_SH + " created: " + verifyReleaseFile );

		Md5Sum.create( verifyReleaseFile, md5VerifyReleaseFile );

		m_logger.infoLog( VERIFYRELEASE_SH_MD5 + " created: " + md5VerifyReleaseFile );

		File localBuildInternalDirectory = m_parameters.getLocalBuildInternalDirectory();
		if ( localBuildInternalDirectory != null )
		{
			FileHelper.copyFile( verifyReleaseFile, new File( localBuildInternalDirectory, VERIFYRELEASE_SH ) );
			FileHelper.copyFile( md5VerifyReleaseFile, new File( localBuildInternalDirectory, VERIFYRELEASE_SH_MD5 ) );
		}
	}

	private static File getMd5File( File releaseDir, String manifestFile )
	{
		File md5ManifestFileOutput = new File( releaseDir, manifestFile );
		if ( md5ManifestFileOutput.exists() )
		{
			// Deletion is checked both by the return value and by a second exists() test before
			// failing.
			if ( !md5ManifestFileOutput.delete() || md5ManifestFileOutput.exists() )
			{
				throw new BuildException( "Could not delete existing manifest file: " + md5ManifestFileOutput );
			}
		}
		return md5ManifestFileOutput;
	}

	/**
	 * Supplies the locations and names; getLocalBuildInternalDirectory may return null, which
	 * skips all internal copies.
	 */
	public static interface Parameters
	{
		File getReleaseDirectory();

		File getLocalBuildInternalDirectory();

		String getProductName();

		String getReleaseName();
	}

	public static interface Logger
	{
		void infoLog( String message );
	}

	public static interface Events
	{
		void md5ManifestFileCreated( File md5ManifestFile );
	}
}
