/*
 * Shared base for the Maven goals that build, install and export assistant packages. Maven fills
 * the annotated fields from project properties. A subclass's execute calls setUpResources to copy
 * defaults into targetDir and to create a fresh PackageCMSData and the four API clients. It then
 * uses the static mapper and writer for all JSON. The CMS, intent-data and ping clients
 * authenticate with dgcApiSecret, while the package client uses packageApiSecret, all against
 * apiUrl.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixvedex.packaging.client.CMSClient;
import com.ixvedex.packaging.client.IntentDataClient;
import com.ixvedex.packaging.client.PackageClient;
import com.ixvedex.packaging.client.PingClient;
import com.ixvedex.packaging.data.ChecksumInfo;
import com.ixvedex.packaging.data.PackageCMSData;
import com.ixvedex.packaging.data.PackageManifest;
import com.ixvedex.packaging.data.RevisionTree;
import com.ixvedex.packaging.tools.TarArchiveOutput;
import com.ixvedex.packaging.util.PackageHelper;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AbstractPackage extends AbstractMojo {
    @Parameter(property = "app.locale", required = true)
    protected String packageLocale;

    @Parameter(property = "app.name", required = true)
    protected String packageApp;

    @Parameter(property = "kai.platform.version", required = true)
    protected String platformVersion;

    @Parameter(property = "project.build.directory", required = true)
    protected String targetDir;

    @Parameter(property = "kai.server.url", required = true)
    protected String apiUrl;

    @Parameter(property = "kai.api.secret.package", required = true)
    protected String packageApiSecret;

    @Parameter(property = "kai.api.secret.dgc", required = true)
    protected String dgcApiSecret;

    // Upper bound on changed plus added data files for an incremental install. DataInstall
    // switches to a full package install when the count exceeds it, so the default of 50 allows up
    // to 50 changes.
    @Parameter(property = "max.file.changes")
    protected int maxFileChanges = 50;

    @Parameter(property = "package.name")
    protected String packageName;

    @Parameter(property = "env.name")
    protected String packageEnvironment;

    @Parameter(property = "aws.accessId")
    protected String awsAccessId;

    @Parameter(property = "aws.secretKey")
    protected String awsSecretKey;

    @Parameter(property = "aws.region")
    protected String awsRegion;

    @Parameter(property = "s3.bucket")
    protected String s3Bucket;

    @Parameter(property = "s3.prefix")
    protected String s3Prefix;

    @Parameter(property = "s3.file")
    protected String s3File;

    // Static, so every goal in the same JVM shares one mapper, configured once by the static block
    // below.
    protected static ObjectMapper mapper = new ObjectMapper();
    protected static ObjectWriter writer;

    // Replaced with a new empty instance on every setUpResources or setupTestResources call, and
    // passed to PackageHelper.createPackageFile.
    protected PackageCMSData cmsData;

    // The client fields are assigned only by initApiClients and stay null until one of the setup
    // methods has run.
    protected CMSClient cmsClient;
    protected IntentDataClient intentDataClient;
    protected PingClient pingClient;
    protected PackageClient packageClient;

    static {
        // Registers the Jackson modules found on the classpath; the next line makes dates
        // serialize as text rather than numeric timestamps.
        mapper.findAndRegisterModules();
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This call replaces the NON_NULL setting, so NON_EMPTY is the one in effect; it omits
        // nulls as well as empty strings and collections.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        // Allows comments inside JSON read from disk, and the previous line accepts enum values in
        // any case.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        // Created last so the pretty-printing writer takes the settings made above.
        writer = mapper.writerWithDefaultPrettyPrinter();
    }

    public abstract void execute() throws MojoExecutionException;

    /**
     * Only use this method for testing. It bypasses the build process and allows tests to be set up.
     *
     * @param targetDir Directory of package that will be created
     * @throws IOException thrown if there is an IO error
     */
    public void setupTestResources(String targetDir) throws IOException {
        // Unlike setUpResources, this skips PackageHelper.copyDefault and clears locale and
        // environment, so tests run against whatever is already in targetDir.
        System.out.println(new File(targetDir).getAbsolutePath());
        this.targetDir = targetDir;
        this.packageLocale = null;
        this.packageEnvironment = null;
        this.cmsData = new PackageCMSData();
        initApiClients();
    }

    /**
     * Sets up the resources to create the package, as well as setting up the API Clients
     * @throws IOException thrown if there is an IO error
     */
    protected void setUpResources() throws IOException {
        // Defaults are copied before the clients are built; if the copy throws, cmsData and the
        // clients keep their earlier values.
        PackageHelper.copyDefault(targetDir, packageLocale, packageEnvironment);
        this.cmsData = new PackageCMSData();
        initApiClients();
    }

    /**
     * Generates the name of the file of a package
     * @param includeModel allows specification if the model is included in the package
     * @return name of package in the following format: ASSISTANT-models_ALL-UUID or ASSISTANT-models_NONE-UUID
     */
    public String generateFileName(boolean includeModel) {
        // A random UUID makes every call return a new name; for example, false gives
        // ASSISTANT-models_NONE- followed by 36 characters.
        return "ASSISTANT-models_" + (includeModel ? "ALL" : "NONE") + "-" + UUID.randomUUID().toString();
    }

    /**
     * Which models a package of this goal includes: "NONE" here, "ALL" where a goal packages the model
     * @return value for the manifest's include_models
     */
    protected String getModel() {
        return "NONE";
    }

    /**
     * Generates the name of the file of a package that includes the models that getModel() names
     * @return name of package, as generateFileName(boolean) gives it
     */
    public String generateFileName() {
        return generateFileName("ALL".equals(getModel()));
    }

    /**
     * Installs a package file through the package API
     * @param packageFile the .tar.gz package to install
     * @throws IOException thrown if there is an IO error
     */
    protected void installPackage(File packageFile) throws IOException {
        System.out.println("Installing package: " + packageFile.getPath());
        packageClient.installPackage(packageFile);
    }

    /**
     * Reads the JSON documents under targetDir/package/data/ into cmsData
     * @throws IOException thrown if there is an IO error
     */
    protected void extractDataPackage() throws IOException {
        PackageHelper.parsePackageDirectory(targetDir + "/package/data/", cmsData);
    }

    /**
     * Validates the documents in cmsData and records their checksums in the tree
     * @param tree RevisionTree that takes the checksums
     * @throws Exception thrown if a document is not valid
     */
    protected void validateStoredData(RevisionTree tree) throws Exception {
        cmsData.validateStoredData(tree);
    }

    protected void correctChecksumIfInvalid(RevisionTree tree, String id, String checksum, String dataType) {
        tree.correctChecksumIfInvalid(id, checksum, dataType);
    }

    /**
     * Creates the manifest of a package whose include_models is getModel()
     * @param name name of the package
     * @return PackageManifest of the package
     * @throws IOException thrown if there is an IO error
     */
    protected PackageManifest createPackageManifest(String name) throws IOException {
        PackageManifest manifest = PackageHelper.createPackageManifest(name, platformVersion);
        manifest.include_models = getModel();
        return manifest;
    }

    /**
     * Writes the data tar of the documents under targetDir into the package
     * @param tarGZOutput package being written
     * @param checksums ChecksumInfo that takes the data checksums
     * @throws Exception thrown if the data cannot be read or is not valid
     */
    protected void createDataTar(TarArchiveOutput tarGZOutput, ChecksumInfo checksums) throws Exception {
        PackageHelper.createDataTar(tarGZOutput, checksums, cmsData, targetDir);
    }

    /**
     * Returns pointer to class' PackageCMSData object created in setUpResources()
     * @return PackageCMSData for CMS data
     */
    public PackageCMSData getCMSData() {
        return this.cmsData;
    }

    /**
     * Initializes Api Clients from apiUrl and dgcApiSecret, and packageApiSecret
     */
    private void initApiClients() {
        cmsClient = new CMSClient(apiUrl, dgcApiSecret);
        intentDataClient = new IntentDataClient(apiUrl, dgcApiSecret);
        pingClient = new PingClient(apiUrl, dgcApiSecret);
        packageClient = new PackageClient(apiUrl, packageApiSecret);
    }
}
