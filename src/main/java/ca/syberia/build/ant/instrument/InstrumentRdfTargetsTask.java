/*
 * Reads the product's RDF targets from the version-list RDF, exports each target's source files
 * from subversion into per-target, per-component folders, then runs one MetatoolTask per target
 * over those files. execute sets the order: the base task's execute, then setMetadataTargets fills
 * m_metadataTargets and the is.anyRdfTargets property, then getAllMetaDataSources and
 * doMetatoolTaskForTargets both iterate that collection. Each RDF lookup builds a fresh MetaBundle
 * from getRdf's triples. The format and verify attributes may be resolved through project
 * properties.
 */
package ca.syberia.build.ant.instrument;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdftools.ant.MetatoolTask;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;

/**
 * Sets ant properties and set fileset for an ant target
 */
public class InstrumentRdfTargetsTask extends InstrumentBuildTask {

	/**
	 * Predicate that links the product resource to each of its RDF target resources.
	 */
	private static final NmxField PREDICATE_RDF_TARGET = NmxFieldFactory.loadResource( "http://nmx.ca/08/terms/build/rdf/target" );

	private File m_rdfSourcesDir = new File("target" + File.separator + "rdfSources");
	private File m_rdfTargetsDir = new File("target" + File.separator + "rdfTargets");
	private String m_format = "turtle";
	private boolean m_verify = true;
	
	private final Collection<NmxField> m_metadataTargets = new ArrayList<NmxField>();
	/**
	 * A target's string form is appended to this prefix to form the predicate that names that
	 * target's source paths; for a target printed as core the predicate is this prefix followed by
	 * core.
	 */
	private static final String PREDICATE_PREFIX_RDF_SOURCE_URL = "http://nmx.ca/08/terms/build/svn/url/rdf/turtle/";
	
	/**
	 * A value starting with "$" is passed whole to the project's property lookup; any other value
	 * is returned as given.
	 */
	private String getPropertyValueIfNeeded( String value )
	{
		if ( value.startsWith( "$" ) )
		{
			return getProject().getProperty( value );
		}
		else
		{
			return value; 
		}
	}

	public void setRdfSourcesDir( File metadataDir )
	{
		m_rdfSourcesDir = metadataDir;
	}
	public File getRdfSourcesDir()
	{
		return m_rdfSourcesDir;
	}
	public void setRdfTargetsDir( File rdfDir )
	{
		m_rdfTargetsDir = rdfDir;
	}
	public File getRdfTargetsDir()
	{
		return m_rdfTargetsDir;
	}
	public String getFormat()
	{
		return m_format;
	}
	public void setFormat( String format )
	{
		m_format = getPropertyValueIfNeeded( format );
	}
	public boolean isVerify()
	{
		return m_verify;
	}
	public void setVerify( String verify )
	{
		String verifyString = getPropertyValueIfNeeded( verify );
		// Only true or yes, in any letter case, turn verification on; a value such as 1 or on
		// turns it off.
		m_verify = verifyString.equalsIgnoreCase( "true" ) || verifyString.equalsIgnoreCase( "yes" );
	}
	/**
	 *  add all metadata-targets to m_metadataTargets
	 */
	protected void setMetadataTargets()
	{
		
		MetaBundle versionList = new MetaBundle( RdfModelFactory.load( getRdf().getTriples() ) );
		// Uses the first resource of the product type; if there is none, next() throws
		// NoSuchElementException.
		NmxField productResource = versionList.getResourcesOfType( getProductType() ).iterator().next();
		for ( NmxField metadataTarget : versionList.getObjectsWithSubjectPredicate( productResource, PREDICATE_RDF_TARGET ) )
		{
			m_metadataTargets.add(metadataTarget);
		}
		// The property records whether any target was found, so the project can test it in later
		// steps.
		if ( m_metadataTargets.size() > 0 )
		{
			getProject().setProperty( "is.anyRdfTargets", "true" );
		}
		else
		{
			getProject().setProperty( "is.anyRdfTargets", "false" );
		}
	}
	/**
	 *  Get all triples associated with metadataTarget
	 *  Then select only those with predicate == PREDICATE_PREFIX_RDF_SOURCE_URL + metadataTarget
	 */
	protected RdfModelReadOnly getMetadataSourceTriples( NmxField metadataTarget )
	{
		//	set list of sources		
		MetaBundle versionList = new MetaBundle( RdfModelFactory.load( getRdf().getTriples() ) );
		return versionList.getWithPredicate( NmxFieldFactory.loadResource( PREDICATE_PREFIX_RDF_SOURCE_URL + metadataTarget.toString() ) );
	}
	/**
	 *  Get label string for the component from the version list
	 */
	@Override
	protected String getLabel( NmxField component )
	{
		//	get versioned list through metatool
		MetaBundle versionList = new MetaBundle( RdfModelFactory.load( getRdf().getTriples() ) );
		return versionList.getLabelString( component );
	}
	protected void getAllMetaDataSources()
	{
		for ( NmxField metadataTarget : m_metadataTargets )
		{
			RdfModelReadOnly metadataSourceTriples = getMetadataSourceTriples( metadataTarget );
			for ( Triple triple : metadataSourceTriples.getTriples() )
			{
				NmxField component = triple.getSubjectField();
				
				String label = getLabel( component );
				// Sources land in rdfSourcesDir/target/label/, so each component of a target gets
				// its own folder.
				File metadataSourceDir = new File( m_rdfSourcesDir, metadataTarget.toString() + File.separator + label + File.separator );
				metadataSourceDir.mkdirs();
				metadataSourceDir.mkdir();
				
				String metadataSourcePath = triple.getObject();
				String svnUrl = getSvnTagUrl( component ) + "/" + metadataSourcePath;
				// The file is named after the last path segment of the URL; a source path
				// rdf/a.ttl is saved as a.ttl in that folder.
				File metadataDownloadDestination = new File( metadataSourceDir, svnUrl.split( "/" )[ svnUrl.split( "/" ).length - 1 ] );
				try
				{
					// Export is skipped when the folder is already up to date for that URL; a
					// ParseException from the check or the export becomes a BuildException.
					if ( areFilesUpToDate( svnUrl, metadataSourceDir ) == false )
					{
						export( svnUrl, metadataDownloadDestination, true );
					}
				}
				catch ( ParseException e )
				{
					throw new BuildException( "invalid svn url : unable to get list of files." );
				}
			}
		}
	}
	private void doMetatoolTaskForTargets()
	{
		for ( NmxField metadataTarget : m_metadataTargets )
		{
			MetatoolTask metatool = new MetatoolTask();
			metatool.init();
			System.out.println( "\nMaking rdf-target: " + metadataTarget.toString() );
			File outputRdfDir = new File( m_rdfTargetsDir, metadataTarget.toString() );
			outputRdfDir.mkdirs();
			outputRdfDir.mkdir();
			// Output goes to rdfTargetsDir/target/target, for example target/rdfTargets/core/core
			// with the default directory.
			metatool.setDest( outputRdfDir.getPath() + File.separator + metadataTarget.toString() );
			metatool.setFormat( m_format );
			metatool.setVerify( Boolean.toString( m_verify ) );
			// A target with no sources is skipped; the targets after it are still built.
			if ( getMetadataSourceTriples( metadataTarget ).size() == 0 )
			{
				continue;
			}
			FileSet metadataTargetSourceFiles = new FileSet();
			metadataTargetSourceFiles.setDir( new File( m_rdfSourcesDir, metadataTarget.toString() ) );
			metadataTargetSourceFiles.setProject( getProject() );
			// The fileset is rooted at the target's sources folder, and the pattern takes every
			// file under all of its component label folders.
			metadataTargetSourceFiles.setIncludes( "**/*" );
			metatool.addConfiguredFileset( metadataTargetSourceFiles );
			metatool.execute();
		}
	}
	public void execute()
		throws BuildException
	{
		super.execute();		
		
		setMetadataTargets();

		try
		{
			getAllMetaDataSources();
		} 
		catch ( NullPointerException e )
		{
			// The NullPointerException is printed and rethrown as a BuildException, so the build
			// stops before any metatool runs.
			System.out.println( "Caught a NullPointer exception; this probably means SVN is unavailable at this moment." );
			throw new BuildException( e );
		}

		doMetatoolTaskForTargets();
	}
}
