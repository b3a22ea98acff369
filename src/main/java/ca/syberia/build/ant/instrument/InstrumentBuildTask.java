package ca.syberia.build.ant.instrument;

import ca.syberia.build.ant.AntErrorLog;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.SchemaLocatorImpl;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.turtle.TurtleException;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ProcessHelper;
import ca.syberia.util.Time;
import ca.syberia.util.VersionNumber;
import ca.syberia.util.files.FileHelper;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class InstrumentBuildTask extends Task
{
    private static final String WIKI_RELEASES_WEB = "http://wiki.example/twiki/bin/view/Releases/";
    private static final String REPO_BASE = "http://svn.example/repos/";
    private static final String PROPERTY_SUFFIX_SVN_URL = ".svn.url";
    private static final String PROPERTY_SUFFIX_VERSION = ".version";
    static protected final NmxField TYPE_COMPONENT = NmxFieldFactory.loadResource("http://nmx.ca/07/types/Firmware/Component");
    static protected final NmxField TYPE_PRODUCT = NmxFieldFactory.loadResource("http://nmx.ca/07/types/Firmware/Product");
    static private final NmxField TYPE_COMPONENT_INTERNAL = NmxFieldFactory.loadResource("http://nmx.ca/07/types/Firmware/Component/Internal");
    static private final NmxField TYPE_LIBRARY = NmxFieldFactory.loadResource("http://nmx.ca/07/types/Firmware/Library");
    static private final NmxField TYPE_LIBRARY_BASH = NmxFieldFactory.loadResource(TYPE_LIBRARY+"/Bash");
    static private final NmxField TYPE_DOCUMENT = NmxFieldFactory.loadResource("http://nmx.ca/09/types/Document");
    static protected final NmxField TERM_VERSION = NmxFieldFactory.loadResource("http://nmx.ca/04/id/version");
    static protected final NmxField TERM_NMX_BUILD_URLS = NmxFieldFactory.loadResource("http://nmx.ca/08/terms/build/svn/url/");
    static protected final NmxField TERM_BUILD_SVN_PROJECT_PATH = NmxFieldFactory.loadResource(TERM_NMX_BUILD_URLS+"project");
    static protected final NmxField TERM_BUILD_SVN_TAG_PREFIX = NmxFieldFactory.loadResource(TERM_NMX_BUILD_URLS+"tagPrefix");
    static protected final NmxField TERM_BUILD_SVN_DEPLOY_PATH = NmxFieldFactory.loadResource(TERM_NMX_BUILD_URLS+"deploy");
    static protected final NmxField TERM_CREATION_DATE = NmxFieldFactory.loadResource("http://nmx.ca/04/id/creation-date");
    
    static protected final String BLANK = " ";
    

    
    private NmxField m_productType;
    private File m_versionFile = new File("versions.ttl");
    private NmxField m_product;
    private NmxRdfModel m_productRdf; // version information from Product Inventory, it is authorative for all products/components
    private NmxRdfModel m_rdf;
    private Collection<NmxField> m_components;
    private Collection<NmxField> m_subProducts;
    private Map<NmxField, NmxRdfModel> m_subProductsVersionsRdf;
    private boolean m_isRelease;
    
    
    /**
     * Initialization called by all tasks.  Performs common setup tasks.
     * 
     * @throws BuildException
     */
    @Override
    public void init() throws BuildException
    {
        super.init();
        
        Log.installLog(new AntErrorLog(this));
    }
    
    /**
     * Verifies that the local build environment is ready for building.
     */
    @Override
    public void execute() throws BuildException 
    {
        if (getProductType() == null) 
            throw new BuildException("Must set productType");
        
        log("Product Type: " + getProductType());

        // The svn check runs before any file is read or folder made, so a failed release check
        // leaves nothing behind.
        if (isRelease() && !isSvnStatusOk()) 
        {
            throw new BuildException("******* YOU MUST BE FULLY CHECKED IN TO SUBVERSION TO RELEASE *******");
        }
        
        // Order matters: the RDF must be loaded before the product can be found, and the product
        // properties before the component versions.
        initAll();
        
        // A snapshot version can never be released.
        if (isRelease() && getProductVersionNumber().isSnapshot())
        {
            throw new BuildException("******* CANNOT RELEASE A SNAPSHOT: " +getProductVersion() + " *******");
        }
    }
    
    void initAll()
    {
        
        initRdf();
        initProduct();
        initVersions();
    }
    
    
    private void initRdf() throws BuildException
    {
        
        GlobalServiceLocator.setServiceLocator(new SchemaLocatorImpl());
        m_rdf = getLocalRdf();
        // The copy is taken before sub product triples are merged, so m_productRdf holds only the
        // local version file; getVersion falls back on it when merged data yields several
        // versions.
        m_productRdf = m_rdf.copy();
        
        
        // getSubProducts reads m_rdf, so m_rdf must be set before this loop, and it also creates
        // the map filled below.
        for (NmxField subProduct : getSubProducts())
        {
            String url = getSvnTagUrl(subProduct);
            try
            {
                String content = getFileContent(url);
                Collection<Triple> triples = new TurtleReader(content).getTriples().getTriples();
                
                m_subProductsVersionsRdf.put(subProduct, RdfModelFactory.loadNmxRdfModel(triples));
                // Sub product triples are merged into the same model, so a resource listed both
                // here and in a sub product may then have several versions.
                m_rdf.addTriples(triples);                
            }
            catch(Exception e)
            {
                // One unreachable or unparsable sub product tag stops the whole build.
                throw new BuildException(e);
            }
            
        }
    }

    
    
    protected NmxRdfModel getLocalRdf() 
    {
        File file = getVersionFile(); 
        if (!file.canRead()) throw new BuildException("Version File: "+file+" is not readable");
        
        try
        {
            return readFile(file);
        }
        catch (Exception e) 
        {
            throw new BuildException("Could not parse: "+file, e);
        }
    }
    
    
    
   
    
    private void initProduct() throws BuildException
    {
        // The product type must be declared as a subclass of Product in the version file,
        // otherwise no product properties are set.
        if (!getRdf().isSubClassOf(getProductType(), TYPE_PRODUCT)) throw new BuildException("Product Type: "+getProductType()+" is not a subclass of Product");
        try
        {
            m_product = getRdf().getResource(getProductType());
            String label = getProductLabel();
            String version = getProductVersion();
            
            setProperty("product.title", label);
            setProperty("product.name", label.toLowerCase());
            setProperty("product.version", version);
            setProperty("product_version", getProductVersionUnderscore());
            // The wiki link drops "-SNAPSHOT", e.g. label "Taurus" with version 1.2.3-SNAPSHOT
            // gives ".../Releases/Taurus1_2_3".
            setProperty("product.wiki", WIKI_RELEASES_WEB + getProductLabel() + getProductVersionUnderscoreNoSnapshot());
            // Ensure the target and release subfolder exist.
            String releaseDir = "target/release-" + getProductVersion();
            setProperty("release.dir", releaseDir);
            // mkdirs below would also make "target"; this call is redundant but harmless when it
            // already exists.
            new File("target").mkdir();
            new File(releaseDir).mkdirs();
        }
        catch (MultipleValuesException e)
        {
            throw new BuildException("Cannot determine product resource", e);
        }
    }
    
    
    
    private void initVersions()
    {     
        Collection<NmxField> subjects = getRdf().getSubjects();
        for (Iterator<NmxField> iterator = subjects.iterator(); iterator.hasNext();)
        {
            NmxField subject = iterator.next();
            Collection<NmxField> types = getRdf().getObjectsWithSubjectPredicate(subject, PredefinedTokens.RDF_TYPE);
            // Only resources with an rdf:type get version and svn url properties; untyped subjects
            // are skipped even when they carry a version.
            if (types != null && types.size() > 0)
            {
                String version = getVersion(subject);
                if (version != null)
                {
                    setVersionProperties(subject, version);
                    setSvnUrlProperties(subject, version);
                }
            }
        }
    }
    
    /**
     * Returns project path, relative to repo.  e.g.
     * pmc/int/iStore32/bash
     * 
     * @param component
     * @return project path relative to repo
     */
    protected String getSvnProjectPath(NmxRdfModel versionList, NmxField component)
    {
        try
        {
            NmxField projectPath = versionList.getObjectWithSubjectPredicate(component, TERM_BUILD_SVN_PROJECT_PATH);
            if (projectPath==null) return null;
            return projectPath.toString();      
        }
        catch (MultipleValuesException e)
        {
            throw new BuildException("Could not get svn project path for "+ component, e);
        }
    }

    /**
     * Returns project path, relative to repo.  e.g.
     * pmc/int/iStore32/bash
     * 
     * @param component
     * @return project path relative to repo
     */
    protected String getSvnProjectPath(NmxField component)
    {
        String projectPath = getSvnProjectPath(getRdf(), component);
        
        if (projectPath == null)
        {
            // Use component label to follow our established svn naming conventions.
            String label = getLabel(component);
            // E.g. a component labelled "Foo" defaults to "components/Foo".
            projectPath = getSvnPath(component) + '/' + label;
        }
        
        return projectPath;
    }
    
    /**
     * Returns tag prefix (good for calculating tag name).  e.g.
     * pmc-int-iStore32
     * 
     * @param component
     * @return tag prefix
     */
    protected String getSvnTagPrefix(NmxRdfModel versionList, NmxField component)
    {
        try
        {
            NmxField tagPrefix = versionList.getObjectWithSubjectPredicate(component, TERM_BUILD_SVN_TAG_PREFIX);
            if (tagPrefix==null) return null;
            return tagPrefix.toString();      
        }
        catch (MultipleValuesException e)
        {
            throw new BuildException("Could not get svn tag prefix for "+ component, e);
        }
    }

    /**
     * Returns tag prefix (good for calculating tag name).  e.g.
     * pmc-int-iStore32
     * 
     * @param component
     * @return tag prefix
     */
    protected String getSvnTagPrefix(NmxField component)
    {
        String tagPrefix = getSvnTagPrefix(getRdf(), component);
        
        if (tagPrefix == null)
        {
            // Use component label to follow our established svn naming conventions.
            String label = getLabel(component);
            // E.g. label "Foo" gives prefix "Foo-", so version 1.0 is tagged "Foo-1.0".
            tagPrefix = label + '-';
        }
        
        return tagPrefix;
    }    
    
    /**
     * Returns deploy path, relative to repo project path.
     * The deploy folder should contain the files that are required for distribution.
     * 
     * @param component
     * @return deploy path
     */
    protected String getSvnDeployPath(NmxRdfModel versionList, NmxField component)
    {
        try
        {
            NmxField deploypath = versionList.getObjectWithSubjectPredicate(component, TERM_BUILD_SVN_DEPLOY_PATH);
            if (deploypath==null) return null;
            return deploypath.toString();      
        }
        catch (MultipleValuesException e)
        {
            throw new BuildException("Could not get svn deploy path for "+ component, e);
        }
    }
    
    /**
     * Returns deploy path, relative to repo project path.
     * The deploy folder should contain the files that are required for distribution.
     * 
     * @param component
     * @return deploy path
     */
    protected String getSvnDeployPath(NmxField component)
    {
        String deployPath = getSvnDeployPath(getRdf(), component);
        
        // The default deploy path starts with a slash, so it is meant to be appended directly to a
        // project URL.
        if (deployPath==null) deployPath = "/deploy";
        
        return deployPath;
    }
    
    
    private void setSvnUrlProperties(NmxField component, String version)
    {
        try
        {
            String label = getLabel(component).toLowerCase();
            String rootUrl = getSvnRootUrl(component);
            String tagPrefix = getSvnTagPrefix(component);
            
            // E.g. root ".../repos/components/Foo", prefix "Foo-" and version 1.0 give
            // ".../repos/components/Foo/tags/Foo-1.0".
            String url = rootUrl +"/tags/"+tagPrefix +version;
            String prop = label+PROPERTY_SUFFIX_SVN_URL;
          
            setProperty(prop,url);
        }
        catch (BuildException e)
        {
            // not a component that has a repository
        }
    }
    
    private void setVersionProperties(NmxField component, String version)
    {
        // The property name uses the lowercased label, e.g. "foo.version", and a second one with
        // underscores, "foo_version", whose value also uses underscores.
        String prop = getLabel(component).toLowerCase()+PROPERTY_SUFFIX_VERSION;
        // Only set when the version property is not already defined.
        if (getProject().getProperty(prop) == null)
        {
            setProperty(prop,version);
            setProperty(prop.replace('.', '_'),version.replace('.', '_'));
        }
    }
    

    protected boolean isSvnStatusOk() throws BuildException
    {
        log("Checking svn status", Project.MSG_VERBOSE);
        String cmd = "svn st";
        int rc;
        
        try {
            ProcessHelper p = new ProcessHelper(cmd); 
            rc = p.exec();
            
            String msg = p.getStandardErrorContents();
            // Anything on stderr is logged as an error, before the stdout check.
            if (msg != null && msg.length() > 0)
            {
                log(msg, Project.MSG_ERR); 
            }
            
            msg = p.getStandardOutputContents();
            // Any output from svn st means a local change or untracked file, so the status fails
            // even when the exit code is 0.
            if (msg != null && msg.length() > 0)
            {
                log(msg, rc==0?Project.MSG_VERBOSE:Project.MSG_INFO);
                return false;
            }
        }
        catch (Exception e) 
        {
            throw new BuildException(e);
        }
        
        return rc==0;
    }
    
    protected String getSvnPath() throws BuildException
    {
        log("Getting svn path", Project.MSG_VERBOSE);
        String cmd = "svn info";
        
        try 
        {
            ProcessHelper p = new ProcessHelper(cmd); 
            int rc = p.exec();
            if (rc == 0) 
            {
                String info = p.getStandardOutputContents();
                if (info != null && info.length() > 0) {
                    BufferedReader reader = new BufferedReader(new StringReader(info));              
                    String line;
                    
                    while ( (line=reader.readLine()) != null)
                    {
                        if (line.startsWith("URL:")) {
                            // "svn info" prints "URL: <url>", so the second space-separated field
                            // is the URL; two spaces after the colon would make it empty.
                            String[] split = line.split(BLANK);
                            return split[1].trim();
                        }
                    }
                }
                throw new BuildException("Could not find URL: in 'svn info' output"); 
            }
            throw new BuildException("Could not check svn path");
        }
        catch (Exception e) 
        {
            throw new BuildException(e);
        }
    }

    protected void execAndReport(ProcessHelper p, String successMessage) throws IOException
    {
        execAndReport(p, successMessage, true);
    }
    
	protected void execAndReport(ProcessHelper p, String successMessage, boolean failAndShowError) throws IOException
    {
		int rc = p.exec();
		String stdout = p.getStandardOutputContents();
		String stderr = p.getStandardErrorContents();
		
		log("--- stdout ---", Log.VERBOSE);
		log(stdout, Log.VERBOSE);
		log("--------------", Log.VERBOSE);
		
		log("--- stderr ---", Log.VERBOSE);
		log(stderr, Log.VERBOSE);
		log("--------------", Log.VERBOSE);
        
        // The stderr text becomes the build failure message; with failAndShowError false a
        // non-zero exit only skips the success log line.
        if (failAndShowError && rc != 0) throw new BuildException(stderr);
        if (rc == 0) log(successMessage);
    }
    
    private String getFileContent(String url) throws MalformedURLException, IOException
    {    	
        // Every tag URL is expected to hold its own versions.ttl at its root.
        GenericHttpClient hc = new HttpClientFactory().getHttpClient(url +"/versions.ttl");
        try 
        {
            hc.get();
            // The BuildException thrown here still passes through the finally block, so the client
            // is ended on failure too.
            if (!hc.isResultOK()) throw new BuildException("Could not get "+ url + "("+hc.getResponseCode()+ " " + hc.getResponseMessage()+")");

            String content = hc.getResponseBodyAsString();
            // end() is also called in the finally block, so on success the client is ended twice.
            hc.end();
            
            return content;
        }
        finally
        {
            hc.end();
        }
        
    }
    
    /**
     * Returns the product version
     * 
     * @return product version
     */
    protected String getProductVersion()
    {
        return getVersion(m_product);
    }
    
    
    protected VersionNumber getProductVersionNumber()
    {
        return new VersionNumber(getVersion(m_product));
    }
    
    /**
     * Returns the product label
     * 
     * @return product label
     */
    protected String getProductLabel()
    {
        return getLabel(m_product);
    }
    
    protected String getProductVersionUnderscoreNoSnapshot() {
        return getProductVersionUnderscore().replace("-SNAPSHOT", "");
    }

    /**
     * Returns the product version with dots replaced by underscores
     * 
     * @return product version with underscores
     */
    protected String getProductVersionUnderscore()
    {
        return getProductVersion().replace('.', '_');
    }
    
    /**
     * Returns the rdf model of the version file, including the sub product versions
     * 
     * @return rdf model
     */
    protected NmxRdfModel getRdf()
    {
        return m_rdf;
    }
    
    
    /**
     * Returns the product resource identifier.
     * 
     * @return product resource identifier.
     */
    protected NmxField getProduct()
    {
        return m_product;
    }

    /**
     * Resources which have a superclass will also have associated an entry representing the rdfs:SubclassOf(superclass)
     * The subject of this triple is the actual implementation, e.g. rsn24-37-rs-232.  The object is the superclass.  This method
     * adds all object resources recursively, thereby building a collection of superclasses 
     * (and probably many other rdf objects...but we can assume these are resources)
     * 
     * 
     * @param typeSubjects 
     * @param typeSubject 
     */
    private void addAllSuperclassSubjects(Collection<NmxField> typeSubjects, NmxField typeSubject)
    {
        // Recursion has no visited set, so a subclass cycle in the data would recurse until the
        // stack overflows.
        Collection<NmxField> objects = getRdf().getObjectsWithSubjectPredicate(typeSubject, PredefinedTokens.RDF_SUBCLASSOF);
        for (Iterator<NmxField> iterator = objects.iterator(); iterator.hasNext();)
        {
            NmxField object = iterator.next();
            typeSubjects.add(object);
            addAllSuperclassSubjects(typeSubjects, object);
        }
    }
    
    /**
     * Returns all resources which have directly (is-a .. uses rdf:type) or indirectly (is implied .. uses rdfs:subclassOf) an 
     * assigned type.
     * 
     * @return all resources which have directly or indirectly have an assigned type.
     */
    protected Collection<NmxField> getTypeSubclassingSubjects()
    {
        Collection<NmxField> subjects = getComponents();
        
        Collection<NmxField> typeSubjects = new ArrayList<NmxField>();
        
        for (Iterator<NmxField> iterator = subjects.iterator(); iterator.hasNext();)
        {
            NmxField subject = iterator.next();
            
            Collection<NmxField> objects = getRdf().getObjectsWithSubjectPredicate(subject, PredefinedTokens.RDF_TYPE);
            
            // Subjects with no type or with several types are skipped, so their superclasses are
            // not collected.
            if (objects.size() == 1)
            {
                NmxField object = objects.iterator().next();
                typeSubjects.add(object);
                addAllSuperclassSubjects(typeSubjects, object);
            }
        }
        
        // Add the main product (The product contains properties of the product itself (e.g. kernel)
        typeSubjects.add(getProductType());

        return typeSubjects;
    }
        
    
    /**
     * Returns all Components (this excludes libraries and products)  
     * 
     * Component definition includes: <field> a Component
     * 
     * @return all components
     */
    protected Collection<NmxField> getComponents()
    {
        // Cached on first use; if called before initRdf, getRdf is null and this throws.
        if (m_components == null)
        {
            // We only include components that are listed in the version list, either by declaring it or by defining a version
            m_components = getComponents(getRdf());
        }
        return m_components;
    }
    
    protected Collection<NmxField> getComponents(NmxRdfModel rdf)
    {
        return getResources(rdf, TYPE_COMPONENT);
    }
    
    protected Collection<NmxField> getInternalComponents()
    {
        return getResources(getRdf(), TYPE_COMPONENT_INTERNAL);
    }
    
    
    /**
     * Returns libraries that are used by (but not including) this product
     * 
     * @return libraries and sub products of this product
     */
    protected Collection<NmxField> getLibraries()
    {
        Collection<NmxField> resources = getResources(getRdf(), TYPE_LIBRARY);
        // Products get included with libraries
        resources.addAll(getSubProducts());
        
        return resources;
    }
    
    protected Collection<NmxField> getDocuments()
    {
        return getResources(getRdf(), TYPE_DOCUMENT);
    }


    /**
     * Returns sub products of this product.  
     * 
     * @return sub products of this product
     */
    protected Collection<NmxField> getSubProducts()
    {
        if (m_subProducts == null)
        {
            Collection<NmxField> products = getProducts(getRdf());
            // Remove this product
            for (Iterator<NmxField> iterator = products.iterator(); iterator.hasNext();)
            {
                NmxField product = iterator.next();
                // Only the first resource of this task's product type is removed; the rest are
                // treated as sub products.
                if (getRdf().getType(product).equals(getProductType()))
                {
                    iterator.remove();
                    break;
                }
            }
        
            m_subProducts = products;
            // The map is made together with the list, so it exists only after getSubProducts has
            // run once.
            m_subProductsVersionsRdf = new HashMap<NmxField, NmxRdfModel>();
        }
        return m_subProducts;
    }

    protected Collection<NmxField> getProducts(NmxRdfModel rdf)
    {
        return getResources(rdf, TYPE_PRODUCT);
    }
    
    private Collection<NmxField> getResources(NmxRdfModel rdf, NmxField type)
    {
        return rdf.getResourcesOfTypeOrSubclass(type);
    }

    private NmxRdfModel readFile(File file) throws FileNotFoundException, IOException, TurtleException
    {
        FileInputStream stream = new FileInputStream(file);
        try
        {
            RdfModel rdf = RdfModelFactory.load(new TurtleReader(), stream);
            return new MetaBundle(rdf);
        }
        finally
        {
            stream.close();
        }
    }
    
    protected String getSvnTagUrl(NmxField component) 
    {
        String label = getLabel(component);
        String url = null;
        if (!isRelease())
        {
        	// Allow tag url overrides for non-releases
            Project antProject = getProject();
            if (antProject != null)
            {
                // For non-releases a "<label>.svn.url" property replaces the computed tag URL,
                // with the label's case kept as is, unlike the lowercase name setSvnUrlProperties
                // writes.
                String property = antProject.getProperty(label + PROPERTY_SUFFIX_SVN_URL);
                if (property != null) url = property;
            }
        }
        if (url == null)
        {
            url = getSvnRootUrl(component) +"/tags/" + getTagName(component);
        }
        return url;
    }

    protected String getSvnRootUrl(NmxField component)
    {
        // An "svn.repo.base" property, e.g. "file:///path/repos/", takes the place of REPO_BASE.
        String repoBase = getProject().getProperty("svn.repo.base");
        return (repoBase == null ? REPO_BASE : repoBase) + getSvnProjectPath(component);
    }

    protected String getTagName(NmxField component)
    {
        String tagPrefix = getSvnTagPrefix(component);
        String version = getVersion(component);
        
        return tagPrefix + version;
    }
    
    protected String getLabel(NmxField component)
    {
        String label = m_rdf.getLabelString(component);
        if (label == null) 
            throw new BuildException("No label for: "+component);
        return label;
    }
    
    private String getSvnPath(NmxField resource)
    {
        NmxField type = getRdf().getType(resource);
        
        if (getRdf().isSubClassOf(type, TYPE_PRODUCT)) return "products";
        if (getRdf().isSubClassOf(type, TYPE_COMPONENT) ||
                getRdf().isSubClassOf(type, TYPE_COMPONENT_INTERNAL)) return "components";
        
        if (getRdf().isSubClassOf(type, TYPE_LIBRARY_BASH)) return "libraries/bash";
        if (getRdf().isSubClassOf(type, TYPE_LIBRARY)) return "libraries";
        
        throw new BuildException("Unknown type to get svn path: "+type);
    }
    
    
    protected String getVersion(NmxField component)
    {
        return getVersion(getRdf(), component);
    }
    
    /**
     * Ant properties stay fixed once set, so values given on the command line or set earlier
     * always win over these.
     */
    private void setProperty(String name, String value)
    {
        if (getProject().getProperty(name) == null)
        {
            getProject().setProperty(name, value);
        }
    }

    protected  String getVersion(NmxRdfModel rdf, NmxField component)
    {
        try
        {
            // For non-releases a "<label>.version" property, with the label's case kept, wins over
            // the version in the file.
            if (!isRelease())
            {
                // Special case to handle version overrides for non-releases
                Project antProject = getProject();
                if (antProject != null)
                {
                    try {
                        String label = getLabel(component);
                        String property = antProject.getProperty(label + PROPERTY_SUFFIX_VERSION);
                        if (property != null) return property;
                    } catch(BuildException e) {
                        Log.debug(this, 1, "Failed to get version property for : " + component, e);
                        // Continue if we have no label or version property.
                    }
                }
            }
            
            NmxField version = rdf.getObjectWithSubjectPredicate(component, TERM_VERSION);
            
            if (version==null) return null;
            return version.toString();            
        }
        catch (MultipleValuesException e)
        {
            
            // Try to get authorative version from the product inventory in case we are only including components that are not directly listed in product
            // inventory (thru earlier version of inventory).
            try
            {
                 NmxField version = m_productRdf.getObjectWithSubjectPredicate(component, TERM_VERSION);
                 
                 if (version==null) return null;
                 return version.toString();            
            }
            catch (MultipleValuesException e1)
            {
                StringBuilder msg = new StringBuilder("Could not get version from product rdf for ");
                msg.append(component);
                msg.append(':');
                // The message lists the values from the first lookup, not from the product
                // inventory.
                for (NmxField value: e.getValues())
                {
                    msg.append(" "+value);
                }
                
                throw new BuildException(msg.toString(), e);
            }

        }
    }


    public NmxField getProductType()
    {
        return m_productType;
    }
    
    public void setProductType(String productType)
    {
        m_productType = NmxFieldFactory.loadResource(productType);
    }

    public File getVersionFile()
    {
        return m_versionFile;
    }

    public void setVersionFile(String versionListFile)
    {
        m_versionFile = new File(versionListFile);
    }
    
    public void setRelease(String value)
    {
    	m_isRelease = Boolean.parseBoolean(value);
    }

    public boolean isRelease()
    {
    	String property = getProject().getProperty("is.release");
        // Either the task attribute or an "is.release" project property of "true" makes a release;
        // anything not parsed as true counts as false.
        return m_isRelease || (property != null && !property.isEmpty() && Boolean.parseBoolean(property));
    }
    
	protected void export(String url, File destination, boolean failAndShowError) throws BuildException
    {
	    try
	    {
	    	log("Exporting " + url + " to " + destination, Project.MSG_VERBOSE);
	    	// The old destination is removed first, since export into an existing path would fail
	    	// or mix old and new files.
	    	if(destination.exists()) {
	    		log("Deleting " + destination, Project.MSG_VERBOSE);
	    		if(!FileHelper.deleteFile(destination)) {
	    			throw new BuildException("Cannot delete existing " + destination);
	    		}
	    	}
	    	
	    	// Export runs inside the parent folder with only the final name, so the parent has to
	    	// exist before the process starts.
	    	destination.getParentFile().mkdirs();
	    	String destinationName;
	    	// This always sees false, because the destination was deleted above; the name gets no
	    	// trailing separator.
	    	if(destination.isDirectory()) {
	    		destinationName = destination.getName() + File.separator;
	    	} else {
	    		destinationName = destination.getName();
	    	}
	    	String cmd = "svn export --non-interactive " + url +" " + destinationName;

	    	ProcessHelper p = new ProcessHelper(cmd, destination.getParentFile());
	    	execAndReport(p, "Exported: "+url + " to "+destination, failAndShowError);
	    }
	    // Pass build exceptions through unwrapped
	    catch (BuildException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BuildException("Could not export "+url, e);
        }
    }
    
    protected boolean areFilesUpToDate(String url, File dir) throws ParseException {
        try {
            Collection<FileDescription> files = getFilesInUrl(url, dir);
            
            // Assume up to date unless one of the collected files does not exist or is out of date 
            for (FileDescription expectedFile : files) {
                if (!isFileUpToDate(dir, expectedFile)) return false;
            }
            
            return true;
            
        } catch (IOException e) {
            // If there's a problem with our attempt to determine the state, assume the files need to be updated.
            return false;
        }
    }

    private boolean isFileUpToDate(File dir, FileDescription expectedFile) {
        // We only test file length and modified date.
        File f = new File(dir, expectedFile.getName());
        // A missing local file has length 0, so it only passes this check when the svn file is
        // also empty.
        long length = f.length();
        
        // If sizes don't match, file is not up to date.
        if(length != expectedFile.getLength()) return false;
        
        long fileLastModified = f.lastModified();
        
        // If modified dates match (within 30 seconds), file is up to date.
        if(Math.abs(fileLastModified - expectedFile.getTime()) < Time.secondsToMillis(30)) {
            log("File: " + dir + " is up to date.", Project.MSG_VERBOSE);
            return true;
        }
        
        return false;
    }

    private Collection<FileDescription> getFilesInUrl(String url, File dir) throws IOException, ParseException {
        String cmd = "svn ls -v --non-interactive " + url;

        ProcessHelper p = new ProcessHelper(cmd, dir.getParentFile());
        int rc = p.exec();
        if (rc == 0) 
        {
            String output = p.getStandardOutputContents();
            BufferedReader reader = new BufferedReader(new StringReader(output));
            String line;
            Collection<FileDescription> result = new ArrayList<FileDescription>();
            while((line = reader.readLine()) != null) {
                // Ignore directories
                if(line.charAt(line.length() - 1) != '/') {
                    FileDescription file = new FileDescription(line, url, dir);
                    result.add(file);
                }
            }
            
            return result;
        }
        
        // A missing folder (svn's W160013, path not found) yields no files, so areFilesUpToDate
        // returns true and it is skipped; any other failure, such as an unreachable server, means
        // the folder is not up to date.
        if (p.getStandardErrorContents().contains("W160013")) return Collections.emptyList();
        throw new IOException(p.getStandardErrorContents());
    }

    @SuppressWarnings("nls")
    static class FileDescription {
        private static final String SVN_INFO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
        private static final String SVN_INFO_HEADER_LAST_CHANGED_DATE = "Last Changed Date:";
        private final String m_name;
        private final long m_time;
        private final long m_length;
        
        FileDescription(String name, long length, long time) {
            m_name = name;
            m_length = length;
            m_time = time;
        }
        
        public FileDescription(String svnLsLine, String url, File dir) throws IOException, ParseException {
            // example: "22 author          105677 Jul 26 09:18 images/tn_xsoh.png"
            String[] split = svnLsLine.trim().split("\\s+");
            m_name = split[6].trim();
            m_length = Long.parseLong(split[2].trim());
            // Can't get the modified time for the file using svn ls, so get it with svn info
            m_time = getFileTimeFromSvnInfo(url, m_name, dir);
        }

        private long getFileTimeFromSvnInfo(String url, String filename, File dir) throws IOException, ParseException {
            String cmd = "svn info --non-interactive " + url + '/' + filename;

            ProcessHelper p = new ProcessHelper(cmd, dir.getParentFile());
            int rc = p.exec();
            if (rc == 0) 
            {
                String output = p.getStandardOutputContents();
                BufferedReader reader = new BufferedReader(new StringReader(output));
                String line;
                while((line = reader.readLine()) != null) {
                    if(line.startsWith(SVN_INFO_HEADER_LAST_CHANGED_DATE)) {
                        // return the last modified time
                        int start = SVN_INFO_HEADER_LAST_CHANGED_DATE.length() + 1; 
                        // date text is 25 characters long, e.g. "2009-07-26 09:18:00 -0400"
                        String dateString = line.substring(start, start + 25);
                        return DateFormatterImpl.get(SVN_INFO_DATE_FORMAT).parseToMillis(dateString);
                    }
                }
            }

            // Not found, therefore assume local version is out of date
            return Long.MIN_VALUE;
        }
        
        public String getName() {
            return m_name;
        }
        
        public long getTime() {
            return m_time;
        }
        
        public long getLength() {
            return m_length;
        }
    }
}
