/*
 * Builds data packages as tar archives and unpacks them again. createPackageFile writes
 * manifest.json, a nested data.tar built from the JSON documents under targetDir/package/data, and
 * checksums.json into one archive, then renames that archive after its MD5 hash. That data
 * directory must already exist, for example after copyDefault has filled it. extractPackage
 * buffers an incoming stream, has FileUtils.unZip write package.tar, and expandDataPackageTar
 * unpacks its entries, expanding the inner data.tar beside itself. All JSON goes through one
 * shared static mapper and its pretty-printing writer.
 */
package com.ixvedex.packaging.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ixvedex.packaging.data.ChecksumInfo;
import com.ixvedex.packaging.data.PackageCMSData;
import com.ixvedex.packaging.data.PackageManifest;
import com.ixvedex.packaging.data.RevisionTree;
import com.ixvedex.packaging.tools.TarArchiveOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

public class PackageHelper {

	private static final DateTimeFormatter createdAtFormatter = DateTimeFormatter.ISO_INSTANT;
	/**
	 * Parsing and writing share this mapper, so documents are normalised the same way for the CMS
	 * store and for the tar entries.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	private static ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

	static {
		// Lets source JSON contain comments. readTree drops them, so the re-serialised documents
		// carry no comments.
		mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
	}

	/**
	 * Copies three layers in order into targetDir/package: languages/default/package, then
	 * languages/<locale>/default/package, then languages/<locale>/<env>/package. A later layer
	 * overwrites same-named files from an earlier one, and missing layers are skipped. With locale
	 * "en" and env "prod", the last layer read is languages/en/prod/package. Paths are relative to
	 * the working directory.
	 */
	public static void copyDefault(String targetDir, String packageLocale, String packageEnvironment)
			throws IOException {
		// mkdir creates only this one level, so targetDir itself must already exist.
		File targetPackage = new File(targetDir, "/package");

		if (!targetPackage.exists()) {
			targetPackage.mkdir();
		}

		String defPath = "languages/default/package/";
		File defaultFile = new File(defPath);

		if (defaultFile.exists()) {
			org.apache.commons.io.FileUtils.copyDirectory(defaultFile, targetPackage, true);
		}

		String packagePath = "languages/" + packageLocale + "/default/package/";
		File packageFile = new File(packagePath);

		if (packageFile.exists()) {
			org.apache.commons.io.FileUtils.copyDirectory(packageFile, targetPackage, true);
		}

		String envPath = "languages/" + packageLocale + "/" + packageEnvironment + "/package/";
		File envFile = new File(envPath);

		if (envFile.exists()) {
			org.apache.commons.io.FileUtils.copyDirectory(envFile, targetPackage, true);
		}

	}

	public static File createPackageFile(String manifestName, String targetDir, String platformVersion,
			PackageCMSData cmsData) throws Exception {
		ChecksumInfo checksums = new ChecksumInfo();
		checksums.data_doc_checksums = new RevisionTree();

		// Uses a provisional name, because the final name depends on a hash of the finished
		// archive.
		File tempFile = new File(targetDir, manifestName + ".tar.gz");
		OutputStream outStream = new FileOutputStream(tempFile);
		PackageManifest manifest = createPackageManifest(manifestName, platformVersion);

		try (TarArchiveOutput tarGZOutput = new TarArchiveOutput(outStream, true)) {

			tarGZOutput.writeFileContentToOutput("manifest.json", "", mapper.writeValueAsString(manifest), targetDir);
			// Hashes a second serialisation of the same manifest object, whose fields are all
			// fixed by now, so it matches the manifest.json that was written.
			checksums.manifest_checksum = DigestUtils.md5Hex(mapper.writeValueAsString(manifest));
			// Must run before checksums.json is written, because it fills data_checksum and the
			// revision tree.
			createDataTar(tarGZOutput, checksums, cmsData, targetDir);
			tarGZOutput.writeFileContentToOutput("checksums.json", "", mapper.writeValueAsString(checksums),
					targetDir);
		}

		// Runs after the try block has closed the archive, so the hash covers the complete file.
		// For a manifest named "pkg", the result is "pkg-<md5>.tar.gz".
		String awsKey = manifestName + "-" + FileUtils.calculateMD5Hash(tempFile) + ".tar.gz";

		File correctedPackageFileName = new File(targetDir, awsKey);
		org.apache.commons.io.FileUtils.moveFile(tempFile, correctedPackageFileName);

		System.out.println("Data Package Created at: " + correctedPackageFileName);
		return correctedPackageFileName;
	}

	public static PackageManifest createPackageManifest(String fileName, String platformVersion) throws IOException {
		PackageManifest manifest = new PackageManifest();
		manifest.name = fileName;
		manifest.type = "ASSISTANT";
		manifest.platform_version = platformVersion;
		manifest.liveupdate = false;
		manifest.created_at = createdAtFormatter.format(Instant.now());
		manifest.created_by = "IapiMaven";
		manifest.include_intent_data = "ALL";
		manifest.include_models = "NONE";
		return manifest;

	}

	/**
	 * Builds data.tar in memory, records its checksum, stages it in targetDir/data.tar and adds it
	 * to the outer archive. The staging file is deleted in the finally block even when a step
	 * fails.
	 */
	public static void createDataTar(TarArchiveOutput tarGZOutput, ChecksumInfo checksums, PackageCMSData cmsData,
			String targetDir) throws Exception {
		String dataPackagePath = targetDir + "/package/data/";

		File tempDataFile = new File(targetDir, "data.tar");

		try {

			tempDataFile.createNewFile();

			try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {

				// the data tar must be closed before its bytes are checksummed and written out
				try (TarArchiveOutput dataTarOutput = new TarArchiveOutput(byteStream, false)) {

					// Fills cmsData before validateStoredData runs on it.
					parsePackageDirectory(dataPackagePath, cmsData);

					buildDataTar(dataTarOutput, targetDir);

					// Runs on the revision tree before the tree is serialised, so whatever it
					// records there ends up in data/revisions.json.
					cmsData.validateStoredData(checksums.data_doc_checksums);
					dataTarOutput.writeFileContentToOutput("revisions.json", "data/",
							mapper.writeValueAsString(checksums.data_doc_checksums), targetDir);
				}

				// The checksum covers exactly the closed tar bytes that are written to the staging
				// file next.
				try (InputStream dataTarChecksumStream = new ByteArrayInputStream(byteStream.toByteArray())){
					checksums.data_checksum = FileUtils.getFileChecksum(dataTarChecksumStream);
				}

				try (FileOutputStream fileOutputStream = new FileOutputStream(tempDataFile)) {
					fileOutputStream.write(byteStream.toByteArray());
				}
			}
			tarGZOutput.addTarToOutput(tempDataFile, "");

		} finally {
			tempDataFile.delete();
		}
	}

	/**
	 * Reads only two levels, data/<type>/<doc>.json. Files placed directly in data/ or nested
	 * deeper are ignored. listFiles needs the data directory to exist.
	 */
	public static void parsePackageDirectory(String dataPackagePath, PackageCMSData cmsData) throws IOException {
		File dataPackage = new File(dataPackagePath);

		for (File dataTypeFolder : dataPackage.listFiles()) {
			if (dataTypeFolder.isDirectory()) {
				for (File dataDoc : dataTypeFolder.listFiles()) {
					if (dataDoc.isFile() && dataDoc.getPath().endsWith(".json")) {
						String contentObjStr = FileUtils.readFile(dataDoc.getPath());
						// Stores the pretty-printed normalised text under the document's file
						// path. buildDataTar writes the same form into the tar.
						cmsData.store(writer.writeValueAsString(mapper.readTree(contentObjStr)),
								dataDoc.getPath());
					}
				}
			}
		}

	}

	/**
	 * Walks the same two-level layout as parsePackageDirectory, adding each JSON document under
	 * data/<type>/.
	 */
	private static void buildDataTar(TarArchiveOutput dataTarOutput, String targetDir) throws IOException {

		String dataPackagePath = targetDir + "/package/data/";
		File dataPackage = new File(dataPackagePath);

		System.out.println("Copying Data Package at: " + dataPackage.getPath());

		for (File dataTypeFolder : dataPackage.listFiles()) {

			if (dataTypeFolder.isDirectory()) {

				for (File dataDoc : dataTypeFolder.listFiles()) {

					if (dataDoc.isFile() && dataDoc.getPath().endsWith(".json")) {

						String fileContent = FileUtils.readFile(dataDoc.getPath());

						String filePath = dataDoc.getPath();

						// The last two path pieces name the type folder and the file. For example,
						// .../package/data/intents/greet.json becomes the entry
						// data/intents/greet.json.
						String[] filePieces = filePath.split(Pattern.quote(File.separator));

						System.out.println("Adding file: " + filePieces[filePieces.length - 2] + "/"
								+ filePieces[filePieces.length - 1] + " to Data Tar");

						dataTarOutput.writeFileContentToOutput(filePieces[filePieces.length - 1],
								"data/" + filePieces[filePieces.length - 2] + "/",
								writer.writeValueAsString(mapper.readTree(fileContent)), targetDir);

					}
				}
			}

		}
	}

	/**
	 * outputDir is the parent of package.tar, so any existing outputDir is deleted whole before
	 * being recreated. The input stream is fully buffered in memory.
	 */
	public static void extractPackage(InputStream stream, String outputDir) throws Exception {

		File outputFile = new File(outputDir, "package.tar");
		File parent = outputFile.getParentFile();

		if (parent.exists()) {
			org.apache.commons.io.FileUtils.deleteDirectory(parent);
		}

		parent.mkdirs();

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = stream.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}

			baos.flush();

			try (InputStream newStream = new ByteArrayInputStream(baos.toByteArray())) {

				FileUtils.unZip(newStream, outputFile);
				// Reads package.tar, which unZip was given as its target file.
				expandDataPackageTar(outputFile);

			}
		}

	}

	public static void expandDataPackageTar(File outputFile) throws IOException, ArchiveException {
		InputStream fileStream = new FileInputStream(outputFile);
		try {

			try (TarArchiveInputStream tarInputStream = new ArchiveStreamFactory()
					.createArchiveInputStream("tar", fileStream)) {

				TarArchiveEntry entry = null;
				while ((entry = tarInputStream.getNextEntry()) != null) {
					if (!entry.isDirectory()) {

						try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

							String pathName = entry.getName();

							IOUtils.copy(tarInputStream, outputStream);

							// Entry names resolve against the directory holding package.tar.
							File entryFile = resolveEntry(outputFile.getAbsoluteFile().getParentFile(), pathName);

							// data.tar is not kept as-is. extractDataFiles writes it out, unpacks
							// its entries beside it, and then deletes it.
							if (pathName.endsWith("data.tar")) {
								extractDataFiles(outputStream, entryFile.getPath());
							} else {
								FileUtils.extractFile(outputStream, entryFile);
							}
						}
					}
				}
			} catch (IOException ex) {
				System.out.println(ex);
				throw ex;
			}

		} finally {

			try {
				fileStream.close();
			} catch (Exception ex) {
				System.out.println(ex);
			}

			try {
				// package.tar is removed whether expansion succeeded or not.
				outputFile.delete();
			} catch (Exception ex) {
				System.out.println(ex);
			}
		}

	}

	/**
	 * Compares canonical paths and throws for any entry that resolves outside baseDir. The
	 * trailing separator is added so that base /out rejects /outside/x, which shares the text
	 * prefix.
	 */
	private static File resolveEntry(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Entries of the inner tar are written as text relative to the data.tar's folder. Any failure
	 * is rethrown as an IOException that carries only the message, after data.tar has been
	 * deleted.
	 */
	public static void extractDataFiles(ByteArrayOutputStream dataTarBytes, String path) throws IOException {

		File dataFile = new File(path);

		FileUtils.extractFile(dataTarBytes, dataFile);

		try (FileInputStream tarInStream = new FileInputStream(dataFile);
				TarArchiveInputStream tarInputStream = new ArchiveStreamFactory()
						.createArchiveInputStream("tar", tarInStream)) {

			TarArchiveEntry entry = null;
			while ((entry = tarInputStream.getNextEntry()) != null) {
				if (!entry.isDirectory()) {

					try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
						IOUtils.copy(tarInputStream, outputStream);
						File newFile = resolveEntry(dataFile.getAbsoluteFile().getParentFile(), entry.getName());
						// toString decodes the bytes with the platform default charset before the
						// text is written back out.
						String json = outputStream.toString();
						org.apache.commons.io.FileUtils.writeStringToFile(newFile, json);

					}
				}
			}
		} catch (Exception ex) {
			dataFile.delete();
			System.out.println(ex.getMessage());
			throw new IOException(ex.getMessage());
		} finally {
			try {
				dataFile.delete();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

	}
}
