/*
 * Ant task that builds the verify script and md5 manifest for a release directory by delegating to
 * VerifyReleaseScriptHelper. Anonymous adapters give the helper this task's paths and names, send
 * its log lines to ant's info level, and, when the manifest is created, set the manifest.file
 * property to the manifest's absolute path. The directory paths are built from the
 * build.server.local.dir, build.dir, product.name and release.name properties.
 */
package ca.syberia.build.ant.instrument;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Creates the md5 manifest for the release directory and sets the manifest.file
 * property to the location of the manifest file.
 */
public class Md5ManifestTask extends Task
{
	private final VerifyReleaseScriptHelper m_delegate = new VerifyReleaseScriptHelper( new VerifyReleaseScriptHelper.Parameters()
	{
		@Override
		public String getReleaseName()
		{
			return Md5ManifestTask.this.getReleaseName();
		}
		@Override
		public File getReleaseDirectory()
		{
			return Md5ManifestTask.this.getReleaseDirectory();
		}
		@Override
		public String getProductName()
		{
			return Md5ManifestTask.this.getProductName();
		}
		@Override
		public File getLocalBuildInternalDirectory()
		{
			return Md5ManifestTask.this.getLocalBuildInternalDirectory();
		}
	}, new VerifyReleaseScriptHelper.Logger() {
		@Override
		public void infoLog( String message )
		{
			Md5ManifestTask.this.log( message, Project.MSG_INFO );
		}
	}, new VerifyReleaseScriptHelper.Events() {
		// Runs once the helper has written manifest.md5, before it writes the md5 of that
		// manifest.
		@Override
		public void md5ManifestFileCreated( File md5ManifestFileOutput )
		{
			// set a property that references the manifest file
			Md5ManifestTask.this.getProject().setProperty( "manifest.file",	md5ManifestFileOutput.getAbsolutePath() );
		}
	} );
	
	public void execute()
		throws BuildException
	{
		super.execute();
		
		try
		{
			m_delegate.makeVerifyReleaseScript();
		}
		catch ( Exception e )
		{
			// Any failure, including a missing release directory or a missing script resource, is
			// reported as a BuildException carrying the cause's message.
			throw new BuildException( "Could not build manifest: " + e.getMessage(), e );
		}
	}

	File getReleaseDirectory()
	{
		StringBuilder dir = new StringBuilder();
		// Example: build.server.local.dir C:\srv, product Foo and release r1 give
		// C:/srv/target/build/foo-release/r1, and then the slashes become the platform separator.
		String prop = getProject().getProperty( "build.server.local.dir" );
		
		dir.append( prop.replace( '\\', '/' ) );  
		dir.append( "/target/build/" );
		addReleaseDirName( dir );
		return new File( dir.toString().replace( '/', File.separatorChar ) );	}

	File getLocalBuildInternalDirectory()
	{
		StringBuilder dir = new StringBuilder();
		// With build.dir set to build, the same names give build/foo-release/r1/internal;
		// addReleaseDirName adds the slash after build.
		String prop = getProject().getProperty( "build.dir" );
		
		dir.append( prop.replace( '\\', '/' ) );
		addReleaseDirName( dir );
		dir.append( "/internal" );
		return new File( dir.toString().replace( '/', File.separatorChar ) );
	}
	private void addReleaseDirName( StringBuilder dir )
	{
		// make sure the release directory name is separated from the preceding path
		if ( dir.length() == 0 || dir.charAt( dir.length() - 1 ) != '/' )
		{
			dir.append( '/' );
		}
		dir.append( getProductName().toLowerCase() );
		dir.append( "-release/" );
		dir.append( getReleaseName() );
	}

	public String getProductName()
	{
		return getProject().getProperty( "product.name" );
	}

	public String getReleaseName()
	{
		return getProject().getProperty( "release.name" );
	}
}
