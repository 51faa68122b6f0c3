/*
 * Shared set-up for the goal tests. Before each test it clears languages/ in the working directory
 * and starts stubs/start.py with python3, reading the API and S3 addresses from its first two
 * output lines. After each test it stops that process and clears languages/ again. The configure
 * overloads fill a goal's fields with fixed values that point at those addresses and at targetDir.
 * write, read and writeAssistantData handle document files, while tarGz and modelPackage build
 * archives and upload a model package by placing it in the S3 folder.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvedex.packaging.tools.TarArchiveOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the stand-ins of stubs/ on free ports with their own folders, and sets a goal's fields as
 * Maven would from a project's properties. The goals read languages/ from the working directory,
 * which surefire puts under target/.
 */
abstract class GoalTestBase {
    /**
     * Both secrets are passed to start.py and to every goal that configure sets up.
     */
    static final String PACKAGE_SECRET = "test-package-secret";
    static final String DGC_SECRET = "test-dgc-secret";
    /**
     * modelPackage stores objects under s3Dir/models-bucket/models/, which the goals reach through
     * s3Bucket and s3Prefix.
     */
    static final String BUCKET = "models-bucket";
    static final String PREFIX = "models/";
    /**
     * The en-US data folder; the global segment lives under languages/default instead.
     */
    static final String LOCALE_DATA = "languages/en-US/default/package/data/";
    static final ObjectMapper mapper = new ObjectMapper();

    /**
     * JUnit makes a new folder for each test, and the api, s3 and target folders are resolved
     * inside it.
     */
    @TempDir
    Path temp;
    Path apiDir;
    Path s3Dir;
    Path targetDir;
    String apiUrl;
    String s3Url;
    private Process standIns;

    @BeforeEach
    void startStandIns() throws IOException {
        FileUtils.deleteDirectory(new File("languages"));
        apiDir = temp.resolve("api");
        s3Dir = temp.resolve("s3");
        targetDir = temp.resolve("target");
        // The arguments are the API port, the API folder, the two secrets, the S3 port and the S3
        // folder; port 0 leaves choosing a free port to start.py.
        standIns = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/start.py",
                "0", apiDir.toString(), PACKAGE_SECRET, DGC_SECRET, "0", s3Dir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIns.getInputStream()));
        // The API address is printed first and the S3 address second; each readLine blocks until
        // its line arrives.
        apiUrl = address(out.readLine());
        s3Url = address(out.readLine());
    }

    private static String address(String line) {
        // readLine gives null once the output ends, for example when the process exits before
        // printing.
        if (line == null) {
            throw new IllegalStateException("the stand-ins did not start");
        }
        // Keeps the line from its first "http" on, dropping any text in front of the address.
        return line.substring(line.indexOf("http"));
    }

    @AfterEach
    void stopStandIns() throws IOException {
        // languages/ is shared by all tests through the working directory, so it is removed here
        // as well as before each test.
        standIns.destroy();
        FileUtils.deleteDirectory(new File("languages"));
    }

    <T extends AbstractPackage> T configure(T goal) {
        goal.packageApp = "test-assistant";
        goal.packageLocale = "en-US";
        goal.platformVersion = "4.0";
        goal.targetDir = targetDir.toString();
        goal.apiUrl = apiUrl;
        goal.packageApiSecret = PACKAGE_SECRET;
        goal.dgcApiSecret = DGC_SECRET;
        return goal;
    }

    <T extends ModelDownload> T configure(T goal, String s3File) {
        configure(goal);
        goal.awsAccessId = "test-access-id";
        goal.awsSecretKey = "test-secret-key";
        goal.awsRegion = "us-east-1";
        goal.s3Bucket = BUCKET;
        goal.s3Prefix = PREFIX;
        goal.s3File = s3File;
        goal.s3Endpoint = s3Url;
        return goal;
    }

    /** The one package in targetDir whose name starts with prefix. */
    File builtPackage(String prefix) {
        // Only .tar.gz files starting with the prefix count, and the assertion fails when none or
        // more than one was built.
        File[] built = targetDir.toFile().listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".tar.gz"));
        assertEquals(1, built.length);
        return built[0];
    }

    static File write(String path, String content) throws IOException {
        File file = new File(path);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    static String read(Path path) throws IOException {
        // A missing file reads as null, which the tests use to check that nothing was installed.
        return Files.exists(path) ? Files.readString(path) : null;
    }

    /** An intent with its response and seed intent data, and the global segment. */
    static void writeAssistantData() throws IOException {
        // The segment sits under languages/default with no locale, unlike the other documents.
        write("languages/default/package/data/segments/global.json", "{\"name\": \"global\"}");
        write(LOCALE_DATA + "intents/greeting.json", "{\"name\": \"greeting\", \"response_name\": \"greeting_response\"}");
        write(LOCALE_DATA + "responses/greeting_response.json", "{\"name\": \"greeting_response\", \"text\": \"Hello\"}");
        write(LOCALE_DATA + "intent_data/greeting.json", "[{\"name\": \"greeting\", \"id\": \"greeting-1\","
                + " \"intent_name\": \"greeting\", \"scope\": \"seed\", \"trigger_sentence\": \"hello\"}]");
    }

    /** Writes a .tar.gz of the given entries (name, content, name, content, ...) into file. */
    File tarGz(File file, String... entries) throws IOException {
        String scratch = temp.resolve("scratch").toString();
        try (TarArchiveOutput out = new TarArchiveOutput(new FileOutputStream(file), true)) {
            for (int i = 0; i < entries.length; i += 2) {
                // Splits an entry name at its last slash. For "../../escaped.json" slash is 6, so
                // the name is "escaped.json" and the folder "../../". For "manifest.json" slash is
                // 0 and the folder is "".
                int slash = entries[i].lastIndexOf('/') + 1;
                out.writeFileContentToOutput(entries[i].substring(slash), entries[i].substring(0, slash), entries[i + 1], scratch);
            }
        }
        return file;
    }

    /**
     * Puts a model package into the S3 stand-in's bucket, named name-md5.tar.gz as model.package
     * expects, and returns that name.
     */
    String modelPackage(String name, boolean liveupdate, String... extraEntries) throws IOException {
        // Six slots hold the three fixed name/content pairs, and the extra pairs follow them.
        String[] entries = new String[6 + extraEntries.length];
        System.arraycopy(new String[] {"manifest.json", "{\"name\": \"" + name + "\", \"liveupdate\": " + liveupdate + "}",
                "model.tar", "model", "config.tar", "config"}, 0, entries, 0, 6);
        System.arraycopy(extraEntries, 0, entries, 6, extraEntries.length);
        File file = tarGz(temp.resolve("model.tar.gz").toFile(), entries);
        // The key carries the archive's MD5, for example downloaded-model-<md5>.tar.gz, so
        // different entries give a different key.
        String key = name + "-" + com.ixvedex.packaging.util.FileUtils.calculateMD5Hash(file) + ".tar.gz";
        // Moving the file into the bucket folder is how an object reaches the S3 server in these
        // tests.
        FileUtils.moveFile(file, s3Dir.resolve(BUCKET).resolve(PREFIX + key).toFile());
        return key;
    }
}
