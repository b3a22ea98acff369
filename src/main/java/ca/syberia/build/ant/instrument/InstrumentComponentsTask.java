/*
 * Ant task that exports a release's deliverables from version-control tag URLs into local
 * directories and records what was shipped. execute runs fixed stages: it publishes a
 * release-notes URL property, exports components, internal components, libraries and docs, and
 * writes every project property to target/all.properties as make assignments. It then reworks
 * m_versionList, a trimmed copy of the release RDF built in initAll, into versioned subjects,
 * links the product to its parts, writes it as Turtle and packs that file into an
 * expected-versions NBF. Creation dates come from exported file times, so the downloads must come
 * first.
 */
package ca.syberia.build.ant.instrument;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.tools.nbf.MakeNbf;
import ca.syberia.tools.nbf.MakeNbfConfig;
import ca.syberia.util.Time;
import ca.syberia.util.files.FileHelper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * This ant task pulls down all of the components and other required files for
 * a product associated with a given release and product type.
 *
 * The version list of the product and its components is written as a turtle
 * document, together with an expected versions NBF file.
 */
@SuppressWarnings("unused")
public class InstrumentComponentsTask extends InstrumentBuildTask
{
    private static final String EXTENSION_NBF  = ".nbf";

    private static final String RELEASE_NOTES = "ReleaseNotes";

    /**
     * Appended directly to a tag URL to reach its doc folder, so it keeps the leading slash.
     */
    private static final String RELATIVE_DOC_PATH = "/doc";

    /** Valid extensions to use when downloading component files. */
    private static final String[] VALID_COMPONENT_EXTENSIONS =
        {EXTENSION_NBF, ".tgz", ".zip", ".tar.gz", ".tar", ".sh", ".bin", ".elf", ".img"};

    /** Valid extensions to use when downloading files from the lib directory. */
    private static final String[] VALID_LIBRARY_EXTENSIONS = null;

    /** Valid extensions for the doc directory. */
    private static final String[] VALID_DOC_EXTENSIONS = {".pdf", ".txt", ".zip"};

    static final String VERSION_LIST_FILE  = "version_list.ttl";

    /** This list contains the verions of everything in the final release. */
    private NmxRdfModel m_versionList;

    /** The directory to download product components into */
    private File m_componentsDir = new File("target/components");

    /** The output directory to download internal components into */
    private File m_internalDir = new File("target/internals");

    /** The directory to download libraries to */
    private File m_libraryDir = new File("target/libraries");

    /** The directory to download documents to */
    private File m_docDir = new File("target/doc");

    /**
     * The default path is relative, so it resolves against the JVM's working directory;
     * writeVersionListNbf also places the NBF beside this file.
     */
    private File m_versionListOutputFile = new File("target/version_list.ttl");

    @Override
    public void execute() throws BuildException
    {
        super.execute();
        prepareReleaseNotes();

        // Component files land in the components directory before refactorTriples runs;
        // getCreationDate scans that directory for each component's files and fails the build if
        // none are found.
        downloadComponents();
        downloadInternalComponents();
        downloadLibraries();

        downloadDocs();
        // Runs after prepareReleaseNotes, so product.release.notes.url is already a project
        // property and is written to all.properties.
        dumpAllProperties();

        // These three steps share one model and must stay in this order: subjects are renamed with
        // their versions, hasPart links are added from the renamed model, and only then is the
        // model written.
        refactorTriples(getVersionList());
        addHasPartsTree(getVersionList());
        writeVersionList(getVersionList());
        // Reads the Turtle file just written, so it must follow writeVersionList.
        this.writeVersionListNbf();
    }

    /* (non-Javadoc)
     * @see ca.syberia.build.ant.instrument.InstrumentBuildTask#initAll()
     */
    @Override
    void initAll()
    {
        super.initAll();
        // Replaces m_versionList on every call, discarding any earlier edits.
        initVersionList();
    }

    /**
     * Null until initAll has run; the later stages of execute edit this same instance in place.
     */
    public NmxRdfModel getVersionList()
    {
        return m_versionList;
    }

    /**
     * Builds the version list from a sorted copy of the release triples. It then strips every
     * subject that is not the product, a component or a type-subclassing subject, together with
     * each stripped subject's type resource.
     */
    private NmxRdfModel initVersionList()
    {
        // we make a new one because we will be modifying it
        m_versionList = new MetaBundle(
                RdfModelFactory.loadSorted(
                        getRdf().getTriples()));

        Collection<NmxField> removableSubjects = getRemovableSubjects(m_versionList);

        // Use a separate collection to avoid concurrent modification exception
        for (NmxField subject : removableSubjects)
        {
            NmxField type = m_versionList.getType(subject);
            m_versionList.removeSubject(subject);

            // A stripped subject with no type is only logged, and the build continues.
            if (type!=null)
            {
                m_versionList.removeSubject(type);
            }
            else
            {
                log("Type of " + subject + " is null");
            }
        }

        return m_versionList;
    }

        /**
         * These patterns screen names and values for make syntax. A name containing #, : or = is
         * skipped, line breaks in a value become spaces, one trailing backslash is dropped, and a
         * value that still holds any backslash is skipped.
         */
        private static final Pattern NON_MAKE_VARIABLE_CHARACTERS_PATTERN = Pattern.compile("[#:=]");
        private static final Pattern ANY_NEWLINE_CHARACTERS_PATTERN = Pattern.compile("[\n\r]");
        private static final Pattern INVALID_MAKE_VALUES = Pattern.compile("\\\\");
        private static final Pattern TRAILING_SLASH = Pattern.compile("\\\\$");

    private void dumpAllProperties()
    {
        BufferedWriter out = null;
        try
        {
            // The output path is fixed under target, relative to the working directory, and does
            // not follow the task's configurable directories.
            out = new BufferedWriter(new FileWriter(new File("target", "all.properties")));

            // Set before the properties are copied, so product.label is written out as well.
            getProject().setProperty("product.label", getProductLabel());

            String productName = getProject().getProperty("product.name");
            // Iterates a copy because setProperty below adds entries to the project while the loop
            // runs; aliases added here are therefore not revisited.
            Map<String, Object> properties = new HashMap<String, Object>(getProject().getProperties());

            for (String name: properties.keySet())
            {
                String value = getProject().getProperty(name);

                // Example: with product.name set to widget, widget.version is also published and
                // written as product.version, unless a property with that name already exists.
                // replaceAll treats productName as a regular expression.
                if (name.contains(productName))
                {
                    String newName = name.replaceAll(productName, "product");
                    if (getProject().getProperty(newName) == null)
                    {
                        getProject().log("Setting " + newName + " : " + value, Project.MSG_INFO);
                        getProject().setProperty(newName, value);
                        out.write(newName + " := " + value);
                        out.newLine();
                    }
                }

                // Only the name is trimmed; the value keeps its surrounding spaces.
                name = name.trim();

                if (NON_MAKE_VARIABLE_CHARACTERS_PATTERN.matcher(name).find())
                {
                    continue;
                }

                // Example: a value ending in a single backslash loses it and is written. A value
                // with a backslash elsewhere, such as a Windows path, is skipped by the check
                // below.
                value = ANY_NEWLINE_CHARACTERS_PATTERN.matcher(value).replaceAll(" ");
                value = TRAILING_SLASH.matcher(value).replaceAll("");

                if (INVALID_MAKE_VALUES.matcher(value).find())
                {
                    continue;
                }

                out.write(name + " := " + value);
                out.newLine();
            }

            // Closing here lets a flush failure surface as an IOException; closeQuietly in finally
            // then only matters on the error paths.
            out.close();
        }
        catch (IOException e)
        {
            throw new BuildException("Could not write all.properties", e);
        }
        finally
        {
            IOUtils.closeQuietly(out);
        }
    }

    private void prepareReleaseNotes() throws BuildException
    {
        // The title uses getProductVersionUnderscore, while the page path below uses
        // getProductVersionUnderscoreNoSnapshot.
        String title = getProductLabel() + getProductVersionUnderscore() + RELEASE_NOTES;
        StringBuffer url = new StringBuffer();

        // The same title is passed as both the pdftitle and the pdfbanner query values.
        url.append("http://wiki.example/twiki/bin/genpdf/Releases/");
        url.append(getProductLabel());
        url.append(getProductVersionUnderscoreNoSnapshot());
        url.append(RELEASE_NOTES);
        url.append("?pdftitle=");
        url.append(title);
        url.append("&pdfbanner=");
        url.append(title);

        // Only published as a project property; nothing is downloaded from this URL here.
        getProject().setProperty("product.release.notes.url", url.toString());
    }

    /**
     * Method downloadComponents.
     * All the components needs to be downloaded
     *
     * @throws BuildException
     */
    private void downloadComponents() throws BuildException
    {
        Collection<NmxField> components = getComponents();
        // This overload passes failOnUnknown true, so any export, move or unknown-file error fails
        // the build.
        download(components, getComponentsDir(), VALID_COMPONENT_EXTENSIONS);
    }

    /**
     * Pulls down all internal components
     */
    private void downloadInternalComponents() throws BuildException
    {
        // Download all toplevel internal components
        Collection<NmxField> components = getInternalComponents();
        // A null extension list skips both the unknown-file check and the filtering, so every
        // exported file is moved.
        download(components, getInternalDir(), null);

        // Download internals folder for sub products
        downloadInternalComponents(getSubProducts());

        // Download internals folder for components
        downloadInternalComponents(getComponents());
    }

    /**
     * Here we download any internal components in internal folder
     *
     * @param components
     */
    private void downloadInternalComponents(Collection<NmxField> components)
    {
        for (NmxField component : components)
        {
            // Each internal folder sits under deploy/internal of the tag and does not depend on
            // getSvnDeployPath.
            String url = getSvnTagUrl(component) + "/deploy/internal";
            try
            {
                // Passing false means a failed move leaves the exported folder in place without
                // failing the build.
                download(url, getInternalDir(), component, false, null);
            }
            catch (BuildException e)
            {
                if (e.getMessage().startsWith("Could not get files"))
                {
                    // Components without an internal folder are skipped
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Downloads all libraries
     *
     * @throws BuildException
     */
    private void downloadLibraries() throws BuildException
    {
        Collection<NmxField> components = getLibraries();
        // VALID_LIBRARY_EXTENSIONS is null, so libraries are neither checked nor filtered by
        // extension.
        download(components, getLibraryDir(), VALID_LIBRARY_EXTENSIONS);
    }

    /**
     * Downloads &quot;doc&quot; directory from all releases.
     * This will be a flattened doc directory with files.  Individual
     * packages should be responseible for creating their own tarballs.
     *
     * @throws BuildException
     */
    void downloadDocs() throws BuildException
    {
        // mkdirs also creates missing parents, unlike the mkdir in the per-URL download. The last
        // call below, with null extensions and false, resolves to the deploy-path overload.
        // Top-level documents therefore come unfiltered from each tag's deploy path, and move
        // failures do not stop the build.
        getDocDir().mkdirs();

        // Download all doc folder stuff in sub products
        download(getSubProducts(), getDocDir(), RELATIVE_DOC_PATH, VALID_DOC_EXTENSIONS);

        // Download all doc folder stuff in components
        download(getComponents(), getDocDir(), RELATIVE_DOC_PATH, VALID_DOC_EXTENSIONS);

        // Download all toplevel doc folder stuff
        download(getDocuments(), getDocDir(), null, false);
    }

    private void download(Collection<NmxField> components, File destinationDir, String[] validExtensions)
    {
        // Short form for callers that want failures raised.
        download(components, destinationDir, validExtensions, true);
    }

    /**
     * This method will download all revlevant files for each supplied
     * component to the supplied directory
     *
     * @param components
     * @param destinationDir
     * @param validExtensions
     * @param failOnUnknown
     */
    private void download(Collection<NmxField> components, File destinationDir, String[] validExtensions, boolean failOnUnknown)
    {
        // Each URL is the tag URL followed directly by the deploy path, with nothing inserted
        // between them.
        for (NmxField component : components)
        {
            String deployPath = getSvnDeployPath(component);
            String svnUrl = getSvnTagUrl(component) + deployPath;

            download(svnUrl, destinationDir, component, failOnUnknown, validExtensions);
        }
    }

    /**
     * This method will download the directory specified by relativeTagPath from
     * each supplied component to the supplied directory
     *
     * @param components
     * @param destinationDir
     * @param relativeTagPath
     * @param validExtensions
     */
    private void download(Collection<NmxField> components, File destinationDir, String relativeTagPath, String[] validExtensions)
    {
        for (NmxField component : components)
        {
            // Unlike the deploy-path overload, this one always fails on errors and ignores
            // getSvnDeployPath.
            String svnUrl = getSvnTagUrl(component) + relativeTagPath;
            download(svnUrl, destinationDir, component, true, validExtensions);
        }
    }

    /**
     * This method will download svnUrl and all relavant files for each supplied
     * component to the supplied directory
     *
     * @param svnUrl
     * @param destinationDir
     * @param component
     * @param failAndShowError
     * @param validExtensions
     */
    private void download(String svnUrl, File destinationDir, NmxField component, boolean failAndShowError, final String[] validExtensions)
    {
        try
        {
            log("Downloading " + svnUrl + " to " + destinationDir, Project.MSG_VERBOSE);

            // Every URL is exported into a staging folder named by the component's tag under the
            // components directory, whatever destinationDir is. Only the filtered files are then
            // moved to destinationDir.
            File dir = new File(getComponentsDir(), getTagName(component));

            // The up-to-date check looks at destinationDir, not the staging folder; when it
            // passes, nothing is exported or moved.
            if (!areFilesUpToDate(svnUrl, destinationDir))
            {
                export(svnUrl, dir, failAndShowError);
                // Internal entries are deleted before the extension check, so they never count as
                // unknown files. If the export left no staging folder, listFiles returns null
                // inside this call, and the resulting exception is wrapped below as Could not get
                // files.
                removeInternalDirectory(dir);
                // This throws before anything is moved, so one stray file leaves the whole staging
                // folder behind.
                checkForInvalidFiles(dir, validExtensions);

                // If there are specific extensions to use then we filter out
                // the rest
                File[] validFiles;
                if (validExtensions != null)
                {
                    validFiles = dir.listFiles(new FileFilter()
                    {
                        public boolean accept(File file)
                        {
                            String filename = file.getName();

                            // A name with no dot, such as a README or an extensionless
                            // subdirectory, is rejected. endsWith below also accepts multi-part
                            // extensions: Pkg.TAR.GZ lowercases to pkg.tar.gz and matches .tar.gz.
                            int point = filename.lastIndexOf('.');
                            if (point < 0)
                            {
                                return false;
                            }

                            for (String extension:validExtensions)
                            {
                                // Like checkForInvalidFiles, the match ignores the name's case.
                                if (filename.toLowerCase().endsWith(extension))
                                {
                                    return true;
                                }
                            }

                            log("File " + file + " does not end in a valid extension", Project.MSG_VERBOSE);
                            return false;
                        }
                    });
                }
                else
                {
                    validFiles = dir.listFiles();
                }
                // This only logs and returns, so an empty result never fails the build and the
                // staging folder is kept.
                if (validFiles.length == 0)
                {
                    log("No files with valid extensions found in " + dir, Project.MSG_ERR);
                    return;
                }

                // mkdir creates only the last level, so the destination's parent must already
                // exist.
                destinationDir.mkdir();

                boolean movedOk = true;

                for (File validFile : validFiles)
                {
                    log("Moving " + validFile.getAbsolutePath() + " to " + destinationDir.getAbsolutePath(), Project.MSG_VERBOSE);
                    // &= evaluates every move, so one failure does not stop the remaining files
                    // from being moved.
                    movedOk &= FileHelper.moveFile(validFile, destinationDir);
                }

                // If this failed, it is easier to remove and re-export next time
                // Which will end up doing a move again, so we can fix whatever is
                // failing without too much effort
                if (movedOk)
                {
                    // Remove original directories, the files are now in dest
                    log("Deleting " + dir, Project.MSG_VERBOSE);
                    FileHelper.deleteFile(dir);
                }
                else
                {
                    // With failAndShowError false, a failed move is silent and the staging folder
                    // stays.
                    if (failAndShowError)
                    {
                        throw new BuildException("Failed to move files from " + dir + " to " + destinationDir);
                    }
                }
            }
        }
        catch (BuildException e)
        {
            // BuildExceptions are rethrown untouched, so the "Could not get files" prefix marks
            // only other failures. downloadInternalComponents relies on that prefix to skip
            // components that have no internal folder.
            throw e;
        }
        catch (Exception e)
        {
            throw new BuildException("Could not get files for " + svnUrl, e);
        }
    }

    /**
     * This will fail if there are files in component directory which are
     * not whitelisted
     *
     * @param componentDir
     * @param validExtensions
     */
    private void checkForInvalidFiles(File componentDir, final String[] validExtensions)
    {
        // A null list disables the check entirely.
        if (validExtensions != null)
        {
            File[] invalidFiles = componentDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File folder, String name)
                {
                    for (String extension:validExtensions)
                    {
                        // Case is ignored, so README.TXT matches .txt. A name matching no
                        // extension, including a subdirectory, is collected as invalid.
                        if (name.toLowerCase().endsWith(extension))
                        {
                            return false;
                        }
                    }
                    return true;
                }
            });

            if (invalidFiles.length > 0)
            {
                for (File file:invalidFiles)
                {
                    log("Unknown file type file found: " + file, Project.MSG_ERR);
                }

                // Every invalid name is logged before the single failure, so one run reports them
                // all.
                throw new BuildException("Unknown file types found!");
            }
        }
    }

    private void removeInternalDirectory(File componentDir)
    {
        File[] results = componentDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // Matches any entry, file or folder, whose name begins with internal in any case,
                // such as Internal or internal_notes.txt.
                return name.toLowerCase().startsWith("internal");
            }
        });

        for (File dir:results)
        {
            log("Deleting " + dir, Project.MSG_VERBOSE);
            FileHelper.deleteFile(dir);
        }
    }

    /**
     * Components take their creation dates from their exported files, while the product takes the
     * current time. Returns the product's renamed resource, which execute ignores.
     */
    private NmxField refactorTriples(NmxRdfModel versionList)
            throws BuildException
    {
        for (NmxField component : getComponents())
        {
            refactorResource(versionList, component, null);
        }

        NmxField product = getProduct();
        return refactorResource(versionList,
                product,
                NmxTime.get(Time.nowNanos()));
    }

    private void addHasPartsTree(NmxRdfModel versionList)
            throws BuildException
    {
        Collection<NmxField> products =
                versionList.getResourcesOfTypeOrSubclass(getProductType());

        // Takes the first product of the product type or a subclass; with none, next() throws
        // NoSuchElementException. The links are read from the model passed in, after renaming.
        NmxField product = products.iterator().next();

        for (NmxField component : getComponents(versionList))
        {
            versionList.addTriple(product, NmxSchema.DC_HASPART, component, false);
        }
    }

    private NmxField refactorResource(NmxRdfModel versionList,
            NmxField resource,
            NmxTime creationDate)
    {
        // The version is read before removeBuildTerms and changeSubject alter the subject.
        String version = getVersion(versionList, resource);
        // Added before removeBuildTerms, which keeps creation-date triples, so the date survives
        // and is carried over to the renamed subject.
        this.addCreationDate(
                versionList,
                resource,
                creationDate==null
                        ? getCreationDate(versionList, resource, version)
                        : creationDate);

        this.removeBuildTerms(versionList, resource);
        // Runs last, so only the kept triples are copied to the new subject.
        NmxField newResource = this.changeSubject(versionList, resource, version);
        log("Refactored " + resource + " to " + newResource, Project.MSG_VERBOSE);

        return newResource;
    }

    private void addCreationDate(NmxRdfModel versionList,
            NmxField component, NmxField creationDate)
    {
        versionList.addTriple(TripleFactory.triple(component,
                TERM_CREATION_DATE, creationDate, true));
    }

    private NmxField changeSubject(
            NmxRdfModel versionList,
            NmxField component,
            String version)
    {
        // Example: a subject ending in 2.1 with version 2.1 is returned unchanged; otherwise a
        // subject ending in widget becomes one ending in widget/2.1.
        if (component.toString().endsWith(version))
        {
            return component;
        }

        // Triples are copied from this view before the old subject is removed. Triples that name
        // the old subject as their object are not rewritten.
        RdfModelReadOnly withSubject = versionList.getWithSubject(component);

        NmxField newComponent = NmxFieldFactory.loadResource(component.toString() +'/' +version);

        for (Iterator<Triple> iterator=withSubject.getTriples().iterator(); iterator.hasNext();)
        {
            Triple triple = iterator.next();
            versionList.addTriple(
                    TripleFactory.triple(
                            newComponent,
                            triple.getPredicateField(),
                            triple.getObjectField(),
                            triple.isLiteral()
                    )
            );
        }

        versionList.removeSubject(component);
        return newComponent;
    }

    private void removeBuildTerms(NmxRdfModel versionList, NmxField component)
    {
        // Works on a copy of the subject's triples. The four kept predicates are removed from the
        // copy, leaving only the build-only triples, which are then removed from the model.
        // Example: with version, type, label, creation date and a build number, only the build
        // number triple goes.
        NmxRdfModel local = new MetaBundle(versionList.getWithSubject(component));
        NmxRdfModel keepers = new MetaBundle(4);

        keepers.addTriples(local.getWithSubjectPredicate(component, TERM_VERSION));
        keepers.addTriples(local.getWithSubjectPredicate(component, TERM_CREATION_DATE));
        keepers.addTriples(local.getWithSubjectPredicate(component, PredefinedTokens.RDF_TYPE));
        keepers.addTriples(local.getWithSubjectPredicate(component, PredefinedTokens.RDF_LABEL));

        local.removeTriples(keepers);
        versionList.removeTriples(local);
    }

    private NmxTime getCreationDate(NmxRdfModel versionList, NmxField component,
            String version) throws BuildException
    {
        // downloadComponents moved component files straight into this directory; they are matched
        // by the component's label as a case-insensitive name prefix.
        final String label = versionList.getLabelString(component);
        final File componentsDir = getComponentsDir();

        File [] componentFiles = componentsDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return dir.equals(componentsDir) && name.toLowerCase().startsWith(label.toLowerCase());
            }
        });

        if (componentFiles.length < 1)
        {
            throw new BuildException("No files found for " + getTagName(component) + " in " + componentsDir);
        }

        for (File file:componentFiles)
        {
            // A file passes if its name contains the version, either as is or after underscores
            // become dots. Example: version 1.2.3 accepts widget-1.2.3.tgz and Widget_1_2_3.zip;
            // any other matching file fails the build.
            if ((file.getName().indexOf(version) < 0
                    && file.getName().replace('_', '.').indexOf(version) < 0))
            {
                throw new BuildException(component +
                                         " has files for a different version.  Expected: "
                                         + version + ", but found: "+ file);
            }
        }

        // Uses the first match's modification time. File.listFiles returns entries in no
        // guaranteed order, so with several files any one of them may be chosen.
        return NmxTime.get(Time.millisToNanos(componentFiles[0].lastModified()));
    }

    private void writeVersionListNbf()
    {
        try
        {
            // The NBF is named from the lower-cased product label and the version, and sits next
            // to the version list. Example: label Widget with version 2.1 gives
            // widget-expectedVersions-2.1.nbf.
            MakeNbf nbf = new MakeNbf(new ExpectedVersionNbfConfig(getVersionListOutputFile().getAbsolutePath(), new File(getVersionListOutputFile().getParentFile(), getProductLabel().toLowerCase() + "-expectedVersions-" + getProductVersion()).getAbsolutePath() + ".nbf"));
            nbf.make();
        }
        catch (Exception e)
        {
            // Any failure while constructing or running MakeNbf is wrapped as a build failure.
            throw new BuildException("Could not make Expected Versions NBF", e);
        }
    }

    /**
     * Method writeVersionList.
     * This method writes the version list file in turtle format, preceded by
     * a comment line.
     *
     * @param versionList
     * @throws BuildException
     */
    private void writeVersionList(NmxRdfModel versionList)
    {
        File file = getVersionListOutputFile();

        TurtleWriter writer = new TurtleWriter(true);
        DataOutputStream out = null;

        try
        {
            // Opening the stream truncates any earlier version list.
            out = new DataOutputStream(new FileOutputStream(file));

            // Add comment at top
            out.write(
                    ("# " + getProductLabel() +
                               " Release " + getProductVersion() + " Version List -- " +
                               "created " + NmxTime.get(Time.nowNanos()) + "\n"
                    ).getBytes("UTF-8"));

            writer.write(
                    versionList,
                    out);
        }
        catch (IOException e)
        {
            throw new BuildException("Could not write output: " + file, e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    throw new BuildException("Could not close file: " + file, e);
                }
            }
        }
    }

    private Collection<NmxField> getRemovableSubjects(RdfModelReadOnly rdf)
    {
        Collection<NmxField> subjects = new HashSet<NmxField>(rdf.getSubjects());
        subjects.remove(getProduct());
        subjects.removeAll(getComponents());
        subjects.removeAll(getTypeSubclassingSubjects());
        return subjects;
    }

    /**
     * Gets the directory to download product components into
     *
     * @return File
     */
    public File getComponentsDir()
    {
        return m_componentsDir;
    }

    /**
     * Sets the componentsDir
     *
     * @param componentsDir The componentsDir to set
     */
    public void setComponentsDir(String componentsDir)
    {
        // Ant calls setters like this for matching task attributes. A relative path resolves
        // against the JVM's working directory, not the project base directory.
        m_componentsDir = new File(componentsDir);
    }

    /**
     * Gets the internalDir
     *
     * @return Returns a File
     */
    public File getInternalDir()
    {
            return m_internalDir;
    }
    /**
     * Sets the internalDir
     *
     * @param internalDir The internalDir to set
     */
    public void setInternalDir(String internalDir)
    {
            m_internalDir = new File(internalDir);
    }

    /**
     * Gets the directory to download libraries into
     *
     * @return File
     */
    public File getLibraryDir()
    {
        return m_libraryDir;
    }

    /**
     * Sets the libraryDir
     *
     * @param libraryDir The libraryDir to set
     */
    public void setLibraryDir(String libraryDir)
    {
        m_libraryDir = new File(libraryDir);
    }

    /**
     * Gets the docDir
     *
     * @return Returns a File
     */
    public File getDocDir()
    {
        return m_docDir;
    }

    /**
     * Sets the docDir
     *
     * @param docDir The docDir to set
     */
    public void setDocDir(String docDir)
    {
        m_docDir = new File(docDir);
    }

    @Override
    public void setProductType(String productType)
    {
        // These overrides only delegate to the base task.
        super.setProductType(productType);
    }

    @Override
    public NmxField getProductType()
    {
        return super.getProductType();
    }

    @Override
    public void setRelease(String value)
    {
        super.setRelease(value);
    }

    public File getVersionListOutputFile()
    {
        return m_versionListOutputFile;
    }

    public void setVersionListOutputFile(String versionListFile)
    {
        m_versionListOutputFile = new File(versionListFile);
    }

    /**
     * An inner class, so header values can read the enclosing task's product version. MakeNbf
     * takes its file names, header texts and size limits from these getters.
     */
    class ExpectedVersionNbfConfig implements MakeNbfConfig
    {
        private static final int EXPECTED_VERSIONS_PARTITION_SIZE = 65536;

        private final String m_inputFilename;
        private final String m_outputFilename;

        public ExpectedVersionNbfConfig(String input, String output)
        {
            m_inputFilename = input;
            m_outputFilename = output;
        }

        public String getOutputFilename()
        {
            return m_outputFilename;
        }

        public String getInputFilename()
        {
            return m_inputFilename;
        }

        /**
         * Builds a five-triple description of the expected-versions file and renders it as Turtle.
         * The percent strings are stored as literal strings exactly as given.
         */
        public String getAsciiHeader()
        {
            RdfModel rdf = RdfModelFactory.load(5);

            NmxField subject = NmxFieldFactory.loadResource("http://nmx.ca/04/firmware/expectedVersions/" + getProductVersion());

            rdf.addTriple(TripleFactory.triple(subject, RdfSchema.RDF_TYPE, NmxFieldFactory.loadResource("http://nmx.ca/08/types/Firmware/ExpectedVersions"),false));
            rdf.addTriple(TripleFactory.triple(subject, TERM_VERSION, NmxFieldFactory.loadLiteral(getProductVersion()), true));
            rdf.addTriple(TripleFactory.triple(subject, TERM_CREATION_DATE, NmxString.get("%dT%t"), true));

            rdf.addTriple(TripleFactory.triple(subject, NmxFieldFactory.loadResource("http://nmx.ca/04/doc/size"), NmxString.get("%s"), true));
            rdf.addTriple(TripleFactory.triple(subject, NmxFieldFactory.loadResource("http://nmx.ca/04/doc/crc"), NmxString.get("%c"), true));

            TurtleWriter writer = new TurtleWriter(true);

            String turtle = writer.getTurtle(rdf);
            // Renames the prefixes the writer produced, nmx04Doc to doc and nmx04Id to id,
            // wherever those strings appear in the text.
            turtle = turtle.replaceAll("nmx04Doc", "doc");
            turtle = turtle.replaceAll("nmx04Id", "id");

            // The returned header starts with a newline before the Turtle.
            return "\n" + turtle;
        }

        public String getBinaryHeader()
        {
            return "HD_1%o%s%c";
        }

        public int getHeaderSizeAlignment()
        {
            return 1;
        }

        public int getMaxFileSize()
        {
            // 65536 bytes is 64 KiB.
            return EXPECTED_VERSIONS_PARTITION_SIZE; // 64k
        }

        public int getMaxHeaderSize()
        {
            // 1*1024 is 1024 bytes.
            return 1*1024;
        }

        public byte getPaddingByte()
        {
            // The cast is needed because 0xff is an int literal; the resulting byte value is -1.
            return (byte) 0xff;
        }
    }
}
