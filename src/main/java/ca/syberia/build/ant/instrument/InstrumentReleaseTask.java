/*
 * Releases the product in two steps: makeTag copies the working copy's subversion path to the
 * product's tag URL with svn cp, then incrementVersionNumber runs svn up, replaces the product's
 * version triple with the next version, writes the local RDF as Turtle to the version file and
 * commits it. Because the tag is made first, its message carries the version being released, and a
 * failed tag stops the run before the version changes. Any exception from either step is rethrown
 * as a BuildException.
 */
package ca.syberia.build.ant.instrument;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.ProcessHelper;
import ca.syberia.util.VersionNumber;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Tags the release in subversion and then increments the product version.
 */
public class InstrumentReleaseTask extends InstrumentBuildTask
{
	public void execute()
		throws BuildException
	{
		super.execute();

		try
		{
			makeTag();
			incrementVersionNumber();
		}
		catch ( Exception e )
		{
			throw new BuildException( e );
		}
	}

	private void incrementVersionNumber() 
		throws FileNotFoundException, IOException
	{
		// first update the working copy
		update();
		
		NmxField product = getProduct();
		String version = getVersion( product );
		VersionNumber versionNumber = new VersionNumber( version );
		VersionNumber nextVersion = versionNumber.getNextVersion( true );
		
		NmxRdfModel rdf = getLocalRdf();
		// Takes the first existing version triple of the product; if it has none, next() throws
		// NoSuchElementException.
		Triple versionTriple = rdf.getWithSubjectPredicate( product, TERM_VERSION ).iterator().next();
		Triple newTriple = TripleFactory.triple( product, TERM_VERSION, NmxFieldFactory.loadLiteral( nextVersion.toString() ), true );
		// The old triple is removed before the new one is added, so the old value is not written
		// out alongside the new one.
		rdf.removeTriple( versionTriple );
		rdf.addTriple( newTriple );
		
		// The stream is closed in the finally block even when writing fails, and a failed write
		// propagates, so the commit runs only after a successful write.
		DataOutputStream stream = new DataOutputStream( new FileOutputStream( getVersionFile() ) );
		try
		{
			( (MetaBundle)rdf ).write( new TurtleWriter( true, true ), stream );
		}
		finally
		{
			stream.close();
		}
		
		commit( nextVersion.toString() );
	}

	private void update()
		throws IOException
	{
		ProcessHelper p = new ProcessHelper( "svn up" );
		execAndReport( p, "Perform svn update" );
	}

	private void commit( String newVersion )
		throws IOException
	{
		String message = "\"Updating " + getProductLabel() + " Version to " + newVersion + " in versions.ttl file\"";
		ProcessHelper p = new ProcessHelper( "svn ci -m " + message );
		execAndReport( p, message );
	}
	private void makeTag()
		throws IOException
	{
		String svnTagUrl = getSvnTagUrl( getProduct() );
		String svnSourceUrl = getSvnPath();
		log( "Making tag: " + svnTagUrl + " from " + svnSourceUrl, Project.MSG_VERBOSE );
		String message = "\"Release " + getProductLabel() + " " + getProductVersion() + "\"";
		String cmd = "svn cp " + svnSourceUrl + " " + svnTagUrl + " -m " + message;
		ProcessHelper p = new ProcessHelper( cmd ); 
		execAndReport( p, "Made tag: " + svnTagUrl );
	}
}
