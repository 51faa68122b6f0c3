/*
 * Runs data.install twice against the API server's folder and reads data_version there to tell
 * which path the second run took. An unchanged version means the edited files were sent one by
 * one, and a new version means the full package was installed. Each test starts from the single
 * full install made in installOnce. It then edits files under languages/ with edit and reruns with
 * installAgain. The last test checks that the intent_data records on the server follow the local
 * intent_data files.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** data.install's choice between the full package and file by file, and its intent_data sync. */
class DataInstallTest extends GoalTestBase {
    /**
     * The server's data_version right after the first full install; later runs compare against it
     * because a file-by-file install leaves it as it is.
     */
    private String firstVersion;

    @BeforeEach
    void installOnce() throws Exception {
        // JUnit 5 runs the superclass's @BeforeEach first, so the servers are already up and
        // languages/ is cleared when this install runs.
        writeAssistantData();
        configure(new DataInstall()).execute();
        firstVersion = read(apiDir.resolve("data_version"));
    }

    /** Writes a file under languages/ with a time later than the one target.json records. */
    static void edit(String path, String content) throws IOException {
        File file = write(path, content);
        // The extra minute keeps the edit's time after the one recorded by the previous install,
        // even when both land in the same second.
        file.setLastModified(file.lastModified() + 60_000);
    }

    void installAgain(int maxFileChanges) throws Exception {
        DataInstall install = configure(new DataInstall());
        // With 0, a single edited file already goes over the limit, as the last case of
        // fullPackageWhenTheRecordDoesNotMatch shows.
        install.maxFileChanges = maxFileChanges;
        install.execute();
    }

    @Test
    void editedFilesAreSentOneByOne() throws Exception {
        edit(LOCALE_DATA + "responses/greeting_response.json", "{\"name\": \"greeting_response\", \"text\": \"Hi\"}");
        installAgain(50);
        assertEquals(firstVersion, read(apiDir.resolve("data_version")));
        assertEquals("Hi", mapper.readTree(apiDir.resolve("docs/responses/greeting_response.json").toFile()).get("text").asText());
    }

    @Test
    void fullPackageWhenTheRecordDoesNotMatch() throws Exception {
        File targetJson = targetDir.resolve("target.json").toFile();
        String response = LOCALE_DATA + "responses/greeting_response.json";

        // another server
        ObjectNode target = (ObjectNode) mapper.readTree(targetJson);
        // data_install-target records the server the last install went to; pointing it elsewhere
        // makes the record disagree with apiUrl.
        mapper.writeValue(targetJson, target.put("data_install-target", "http://elsewhere"));
        // Every case also edits the response, so each run has a change to send.
        edit(response, "{\"name\": \"greeting_response\", \"text\": \"1\"}");
        installAgain(50);
        String version = read(apiDir.resolve("data_version"));
        assertNotEquals(firstVersion, version);

        // another data version on the server
        Files.writeString(apiDir.resolve("data_version"), "installed-by-someone-else");
        edit(response, "{\"name\": \"greeting_response\", \"text\": \"2\"}");
        installAgain(50);
        assertNotEquals("installed-by-someone-else", version = read(apiDir.resolve("data_version")));

        // a deleted file
        Files.delete(targetDir.resolve("package/data/segments/global.json"));
        // The segment is taken out of both the copy under targetDir and languages/, and the
        // server's copy must be gone after the install.
        new File("languages/default/package/data/segments/global.json").delete();
        edit(response, "{\"name\": \"greeting_response\", \"text\": \"3\"}");
        installAgain(50);
        // Java evaluates arguments left to right, so the first is the previous version and the
        // second reads and stores the new one for the next case.
        assertNotEquals(version, version = read(apiDir.resolve("data_version")));
        assertFalse(Files.exists(apiDir.resolve("docs/segments/global.json")));

        // more edits than max.file.changes
        edit(response, "{\"name\": \"greeting_response\", \"text\": \"4\"}");
        installAgain(0);
        assertNotEquals(version, read(apiDir.resolve("data_version")));
    }

    @Test
    void intentDataIsSyncedWithTheLocalRecords() throws Exception {
        // Changing the intent's response_name makes it an edited file for the next run.
        edit(LOCALE_DATA + "intents/greeting.json", "{\"name\": \"greeting\", \"response_name\": \"other\"}");
        installAgain(50);
        assertEquals(firstVersion, read(apiDir.resolve("data_version")));
        // the intent was sent anew, and its seed went back after it
        assertEquals("other", mapper.readTree(apiDir.resolve("docs/intents/greeting.json").toFile()).get("response_name").asText());
        assertTrue(Files.exists(apiDir.resolve("intent_data/greeting-1.json")));

        // a record the server has and the file no longer holds is deleted
        edit(LOCALE_DATA + "intent_data/greeting.json", "[{\"name\": \"greeting\", \"id\": \"greeting-2\","
                + " \"intent_name\": \"greeting\", \"scope\": \"seed\", \"trigger_sentence\": \"hey\"}]");
        // The run adds greeting-2 and removes greeting-1 without a full install, as the unchanged
        // version below shows.
        installAgain(50);
        assertEquals(firstVersion, read(apiDir.resolve("data_version")));
        assertFalse(Files.exists(apiDir.resolve("intent_data/greeting-1.json")));
        assertTrue(Files.exists(apiDir.resolve("intent_data/greeting-2.json")));
    }
}
