/*
 * Maven goal model.package builds a gzipped tar that bundles a manifest, the stored data
 * documents, a model tar and a config tar, and records the result in target.json under targetDir.
 * execute skips the work when the model file already exists locally, or when target.json shows the
 * same S3 file and revision tree hash. Otherwise it extracts and checks the stored data, downloads
 * the S3 model package, unpacks it, checks its MD5 against the hash in its file name, then writes
 * and renames the new archive. The manifest field is shared: execute sets it, unTar replaces it
 * from the package's manifest.json, and ModelInstall reads it afterwards.
 */
package com.ixvedex.packaging;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.ixvedex.packaging.data.ChecksumInfo;
import com.ixvedex.packaging.data.PackageManifest;
import com.ixvedex.packaging.data.RevisionTree;
import com.ixvedex.packaging.tools.TarArchiveOutput;
import com.ixvedex.packaging.util.HashValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

import static com.ixvedex.packaging.util.FileUtils.calculateMD5Hash;
import static com.ixvedex.packaging.util.FileUtils.extractFile;
import static com.ixvedex.packaging.util.FileUtils.readFile;
import static com.ixvedex.packaging.util.FileUtils.unZip;

@Mojo(name = "model.package")
public class ModelPackage extends ModelDownload {

    /**
     * Set in execute and overwritten by unTar when the downloaded package holds a manifest.json.
     * Subclasses read it after execute returns.
     */
    protected PackageManifest manifest;

    @Override
    protected String getModel() {return "ALL";}

    /**
     * MD5 of revisions.json in the extracted data, or null when that file is absent. Stored in
     * target.json and compared on the next run.
     */
    private String getRevisionTreeHash() throws IOException {
        File rev = new File(targetDir +  "/package/data/revisions.json");
        if(rev.exists()) { return calculateMD5Hash(rev); }
        return null;
    }

    /**
     * Returns false only when target.json names s3File as its model path and its stored revision
     * hash equals the current one. A missing or unreadable target.json always means build. A null
     * stored hash never matches, so a build without revisions.json always runs again.
     */
    private boolean shouldExecute() throws IOException {
        TargetData targetData;
        try {
            targetData = mapper.readValue(readFile(targetDir + "/target.json"), TargetData.class);
        } catch (Exception e) { return true; }
        if(targetData == null) {return true;}

        boolean sameFiles = false;
        if(s3File.equals(targetData.getModelPath())) {
            System.out.println("S3File is unchanged.");
            sameFiles = true;
        }
        boolean sameRev = false;
        if(targetData.getRevisionHash() != null && targetData.getRevisionHash().equals(getRevisionTreeHash())) {
            System.out.println("Revision Tree is unchanged.");
            sameRev = true;
        }

        if(sameFiles && sameRev) { System.out.println("Terminating because both are unchanged."); return false; }

        return true;
    }

    @Override
    public void execute() throws MojoExecutionException {
        try {
            setUpResources();
        } catch(IOException ex) {
            throw new IllegalArgumentException(ex);
        }

        final File tempModelFile = new File(targetDir, "model.tar");
        final File tempConfFile = new File(targetDir, "config.tar");
        final File tempFile = new File(targetDir, generateFileName() + ".tar.gz");
        try {
            File localModel = new File(targetDir, s3File);
            // An existing file named s3File in targetDir ends the goal before anything is built or
            // downloaded.
            if (localModel.exists()) {
                System.out.println("Model: " + localModel.getName() + " already exists locally");
                return;
            }

            if (!shouldExecute()) { return; }

            System.out.println("creating model package");

            ChecksumInfo checksums = new ChecksumInfo();
            // Filled by validateStoredData and later passed to createDataTar for the data part of
            // the archive.
            checksums.data_doc_checksums = new RevisionTree();

            extractDataPackage();
            validateStoredData(checksums.data_doc_checksums);

            S3ObjectInputStream objectContent = downloadPackage();

            File target =  new File(targetDir);
            if(!target.exists()) {
                target.mkdir();
            }

            manifest = createPackageManifest(generateFileName());

            // Any extraction or hash failure is replaced by this generic message and ends in the
            // outer catch, which prints it and fails the goal.
            try {
                extractAndValidateModel(objectContent, s3File);
            } catch(Exception ex) {
                throw new Exception("Failed to validate and extract model");
            }

            // The temporary archive uses the generateFileName name; the final name is chosen only
            // once the content hash is known.
            final OutputStream outStream = new FileOutputStream(tempFile);

            // Entry order inside the archive is manifest.json, then the data tar, then model.tar
            // and config.tar from targetDir.
            try(final TarArchiveOutput tarGZOutput = new TarArchiveOutput(outStream, true)) {
                tarGZOutput.writeFileContentToOutput("manifest.json", "",
                writer.writeValueAsString(manifest), targetDir);
                createDataTar(tarGZOutput, checksums);
                tarGZOutput.addTarToOutput(tempModelFile, "");
                tarGZOutput.addTarToOutput(tempConfFile, "");
            }

            // The final name is the manifest name plus the MD5 of the finished archive: name bot
            // and hash abc123 give bot-abc123.tar.gz. This is the same pattern from which unTar
            // parses the hash back out.
            final String awsKey = manifest.name + "-" + calculateMD5Hash(tempFile) + ".tar.gz";
            File correctedPackageFileName = new File(targetDir, awsKey);
            FileUtils.moveFile(tempFile, correctedPackageFileName);
            TargetData targetData = new TargetData();
            targetData.setRevisionHash(getRevisionTreeHash());
            targetData.setModelPath(awsKey);
            System.out.println("Model Created: " + awsKey);

            // target.json is written last, so shouldExecute sees the new model path and revision
            // hash only when every earlier step succeeded.
            mapper.writeValue(new File(targetDir + "/target.json"), targetData);
        } catch(Exception ex) {
            System.out.println("Error occured!");
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        } finally {
            tempConfFile.deleteOnExit();
            tempModelFile.deleteOnExit();
            tempFile.deleteOnExit();
        }
    }

    /**
     * Result of unTar. Only md5Hash is filled by this class.
     */
    public static class TreeHash {
        public RevisionTree tree;
        public String md5Hash;
    }

    /**
     * Reads the tar file prepared by unZip and deletes it afterwards. A manifest.json entry
     * replaces the manifest field, data.tar is skipped, and every other file entry is buffered in
     * memory and written to its path under targetDir. An IOException is printed and rethrown.
     */
    private TreeHash unTar(final File outputFile, final String inputFileName) throws IOException, FileNotFoundException, ArchiveException {
        final InputStream is = new FileInputStream(outputFile);
        TreeHash treeHash = new TreeHash();
        String md5Hash = null;

        try (final TarArchiveInputStream tarInputStream = new ArchiveStreamFactory().createArchiveInputStream("tar", is)) {
            TarArchiveEntry entry = null;
            while ((entry = tarInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }

                try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    final String pathName = entry.getName();

                    if(pathName.equals("manifest.json")) {
                        IOUtils.copy(tarInputStream, outputStream);
                        try {
                            manifest = mapper.readValue(outputStream.toString(), PackageManifest.class);
                        } catch(Exception ex) {
                            System.out.println(ex.getMessage());
                            throw new IllegalArgumentException("Invalid manifest.json passed.");
                        }
                        // The expected hash sits between the last dash and .tar.gz in the package
                        // name: bot-abc123.tar.gz gives abc123. Without a dash the whole name
                        // before .tar.gz is taken, so bot.tar.gz gives bot.
                        md5Hash = inputFileName.substring(inputFileName.lastIndexOf("-") + 1);
                        md5Hash = md5Hash.substring(0,md5Hash.indexOf(".tar.gz"));
                        treeHash.md5Hash = md5Hash;
                    } else if(!pathName.equals("data.tar")) {
                        IOUtils.copy(tarInputStream, outputStream);
                        extractFile(outputStream, resolveEntryFile(pathName));
                    }
                }
            }
        } catch (IOException ex) {
            System.out.println(ex);
            throw ex;
        } finally {
            try {
                is.close();
            } catch(Exception ioe) {
                System.out.println(ioe);
            }
            try {
                outputFile.delete();
            } catch(Exception ioe) {
                System.out.println(ioe);
            }
        }
        return treeHash;
    }

    /**
     * Canonicalises both paths so that entries such as ../x, or paths through symlinked segments,
     * cannot resolve outside targetDir. Such an entry aborts extraction.
     */
    private File resolveEntryFile(final String pathName) throws IOException {
        final File base = new File(targetDir).getCanonicalFile();
        final File dest = new File(base, pathName).getCanonicalFile();
        if (!dest.toPath().startsWith(base.toPath())) {
            throw new IllegalArgumentException("Invalid entry path in package: " + pathName);
        }
        return dest;
    }

    /**
     * Accepts only names ending in .tar.gz, which also guarantees that the indexOf of .tar.gz in
     * unTar succeeds. The whole stream is read into memory and handed to unZip with the scratch
     * file packaging_service_data/packaging_service_data.tar in the working directory. unTar then
     * reads that file, and the MD5 of the raw downloaded bytes is compared with the hash taken
     * from the file name.
     */
    private void extractAndValidateModel(final InputStream stream, final String inputFileName) throws IOException, FileNotFoundException, Exception {
        if(!inputFileName.endsWith(".tar.gz")) {
            throw new IllegalArgumentException("Invalid file format. Expecting .tar.gz package.");
        }

        //resolve paths
        final String outputDir = "packaging_service_data";
        final File outputFile = new File(outputDir, "packaging_service_data.tar");

        //make parent directories
        final File parent = outputFile.getParentFile();
        if(!parent.exists()) {
            parent.mkdirs();
        }

        InputStream md5HashCheckStream = null;
        InputStream newStream = null;
        try(final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            while((len = stream.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();

            // These are two independent streams over the same bytes: unZip consumes one, and the
            // other is still at its start for the MD5 check.
            md5HashCheckStream = new ByteArrayInputStream(baos.toByteArray());
            newStream = new ByteArrayInputStream(baos.toByteArray());
            unZip(newStream, outputFile);

            TreeHash treeHash = unTar(outputFile, inputFileName);
            String md5Hash = treeHash.md5Hash;
            if(manifest == null) {
                throw new IllegalArgumentException("No manifest.json file supplied.");
            }

            if (md5Hash == null || md5Hash.isEmpty()) {
                throw new HashValidationException("Invalid hash supplied for verification.");
            }

            //Check MD5 Hash
            String newMD5Hash = DigestUtils.md5Hex(md5HashCheckStream);

            if(!newMD5Hash.equals(md5Hash)) {
                throw new HashValidationException("Invalid hash supplied for verification.");
            }
        } catch(HashValidationException ex) {
            System.out.println("Invalid hash for packagine file extraction.");
            throw new HashValidationException(ex.getMessage());
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
            throw new IllegalArgumentException(ex);
        } catch (Exception ex) {
            System.out.println(ex);
            throw new Exception(ex);
        } finally {
            try {
                if (md5HashCheckStream != null) { md5HashCheckStream.close(); }
            } catch (Exception ioe) {
                System.out.println(ioe);
            }
            try {
                if (newStream != null) { newStream.close(); }
            } catch (Exception ioe) {
                System.out.println(ioe);
            }
            try {
                FileUtils.deleteDirectory(parent);
            } catch (Exception ioe) {
                System.out.println(ioe);
            }
        }
    }
}
