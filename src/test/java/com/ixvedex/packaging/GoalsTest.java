/*
 * Runs each Maven goal once through its @Mojo class against the servers GoalTestBase starts, then
 * checks what it leaves behind. That may be built archives in targetDir, files in the API folder,
 * or rewritten documents under languages/. entries lists a built archive's entry names in order,
 * so the list comparisons also check entry order. The model tests first place a model package in
 * the S3 folder with modelPackage and hand its key to the goal.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a goal, through its @Mojo class. */
class GoalsTest extends GoalTestBase {
    /** Names of the entries of a .tar.gz file. */
    static List<String> entries(File file) throws IOException {
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(file.toPath())))) {
            // getNextTarEntry returns null after the last entry, which ends the loop.
            for (TarArchiveEntry entry = in.getNextTarEntry(); entry != null; entry = in.getNextTarEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void dataPackageBuildsThePackageOfTheDocuments() throws Exception {
        writeAssistantData();
        configure(new DataPackage()).execute();
        // builtPackage fails unless exactly one matching archive exists.
        File built = builtPackage("ASSISTANT-models_NONE-");
        assertEquals(List.of("manifest.json", "data.tar", "checksums.json"), entries(built));
        // the tar ends with its two zero end-of-archive records
        byte[] tar;
        // Reads the whole uncompressed tar so its last bytes can be checked.
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(built.toPath()))) {
            tar = in.readAllBytes();
        }
        // Two records of 512 bytes each make up the 1024 zero bytes compared here.
        assertArrayEquals(new byte[1024], Arrays.copyOfRange(tar, tar.length - 1024, tar.length));
    }

    @Test
    void dataInstallInstallsTheFullPackageOnTheServer() throws Exception {
        writeAssistantData();
        configure(new DataInstall()).execute();
        JsonNode target = mapper.readTree(targetDir.resolve("target.json").toFile());
        // target.json records the data version the install left on the server.
        assertEquals(target.get("previous-data-version").asText(), read(apiDir.resolve("data_version")));
        assertEquals("greeting_response", mapper.readTree(apiDir.resolve("docs/responses/greeting_response.json").toFile()).get("name").asText());
        assertTrue(Files.exists(apiDir.resolve("intent_data/greeting-1.json")));
    }

    @Test
    void dataExportWritesTheServersDocuments() throws Exception {
        // The server folder holds one intent, and languages/ holds another one the server does not
        // have.
        Files.createDirectories(apiDir.resolve("docs/intents"));
        Files.writeString(apiDir.resolve("docs/intents/goodbye.json"), "{\"name\": \"goodbye\"}");
        write(LOCALE_DATA + "intents/stale.json", "{\"name\": \"stale\"}");
        configure(new DataExport()).execute();
        assertEquals("goodbye", mapper.readTree(new File(LOCALE_DATA + "intents/goodbye.json")).get("name").asText());
        // The local documents are replaced by the server's, so a local file the server lacks is
        // removed.
        assertFalse(new File(LOCALE_DATA + "intents/stale.json").exists());
    }

    @Test
    void dataUpgradeConvertsTheDocuments() throws Exception {
        // webhook_name and active drive two checks below: a webhook file named after greet_hook,
        // and active dropped.
        write(LOCALE_DATA + "intents/greeting.json", "{\"name\": \"greeting\", \"webhook_name\": \"greet_hook\", \"active\": true}");
        write(LOCALE_DATA + "intent_data/greeting_seed.json", "[{\"id\": \"1\", \"intent_name\": \"greeting\","
                + " \"scope\": \"seed\", \"source\": \"s\", \"trigger_sentence\": \"hello\"}]");
        // One test record and one test_gold record share a file, and the upgrade splits them into
        // two documents.
        write(LOCALE_DATA + "intent_data/greeting_tests.json", "[{\"id\": \"2\", \"intent_name\": \"greeting\", \"scope\": \"test\"},"
                + " {\"id\": \"3\", \"intent_name\": \"greeting\", \"scope\": \"test_gold\"}]");
        configure(new DataUpgrade()).execute();
        assertFalse(mapper.readTree(new File(LOCALE_DATA + "intents/greeting.json")).has("active"));
        assertTrue(new File(LOCALE_DATA + "webhooks/greet_hook.json").exists());
        assertTrue(new File(LOCALE_DATA + "segments/global.json").exists());
        // The seed record now sits inside the document's data array.
        JsonNode seed = mapper.readTree(new File(LOCALE_DATA + "intent_data/greeting_seed.json"));
        assertEquals("hello", seed.get("data").get(0).get("trigger_sentence").asText());
        // test_gold records keep their tag in a test document of their own
        JsonNode test = mapper.readTree(new File(LOCALE_DATA + "intent_data/greeting_test.json"));
        JsonNode gold = mapper.readTree(new File(LOCALE_DATA + "intent_data/greeting_test_gold.json"));
        assertFalse(test.has("categorization"));
        assertEquals("2", test.get("data").get(0).get("id").asText());
        assertEquals("test", gold.get("scope").asText());
        assertEquals("test_gold", gold.get("categorization").get("tags").get(0).asText());
        assertEquals("3", gold.get("data").get(0).get("id").asText());
        // The upgrade's backup folder, copy, is gone after a run that succeeds.
        assertFalse(new File("copy").exists());
    }

    @Test
    void dataFixIsNoLongerSupported() {
        // Unlike the validation errors in PackageRulesTest, the message is checked on the thrown
        // exception itself, not on its cause.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> configure(new PackageCorrector()).execute());
        assertEquals("data.fix is no longer supported.", ex.getMessage());
    }

    @Test
    void modelDownloadInstallsTheS3Object() throws Exception {
        // true sets liveupdate in the package's manifest.
        String key = modelPackage("downloaded-model", true);
        configure(new ModelDownload(), key).execute();
        // The server's data_version takes the name from the package manifest.
        assertEquals("downloaded-model", read(apiDir.resolve("data_version")));
    }

    @Test
    void modelPackageBuildsThePackageOfDataAndModel() throws Exception {
        writeAssistantData();
        String key = modelPackage("packaged-model", true);
        configure(new ModelPackage(), key).execute();
        // model_path names the built file relative to targetDir.
        String modelPath = mapper.readTree(targetDir.resolve("target.json").toFile()).get("model_path").asText();
        // data.tar is placed after the manifest, ahead of the model and config archives taken from
        // the S3 package.
        assertEquals(List.of("manifest.json", "data.tar", "model.tar", "config.tar"), entries(targetDir.resolve(modelPath).toFile()));
        assertEquals(builtPackage("packaged-model-").getName(), modelPath);
    }

    @Test
    void modelInstallInstallsTheBuiltPackage() throws Exception {
        writeAssistantData();
        String key = modelPackage("installed-model", true);
        configure(new ModelInstall(), key).execute();
        assertEquals("installed-model", read(apiDir.resolve("data_version")));
        // The documents from languages/ are installed along with the model.
        assertTrue(Files.exists(apiDir.resolve("docs/intents/greeting.json")));
    }
}
