/*
 * Checks how the goals and PackageHelper.extractPackage refuse bad input and recover. The cases
 * are documents that break the package rules, and a data.upgrade that fails midway or cannot make
 * its backup in the copy folder. Entry paths that leave the output folder are also refused, and so
 * is a gzip stream with a bad checksum. One test extracts a freshly built package to show that its
 * entries are written out.
 */
package com.ixvedex.packaging;

import com.ixvedex.packaging.util.PackageHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Package validation, data.upgrade's backup, reading packages back, and archives that are refused. */
class PackageRulesTest extends GoalTestBase {

    @Test
    void packageValidationRefusesBadDocuments() throws Exception {
        writeAssistantData();
        write(LOCALE_DATA + "responses/farewell.json", "{\"name\": \"goodbye\"}");
        // The validation error comes as the cause of the goal's exception, here because the file
        // name farewell differs from the document name goodbye.
        Exception ex = assertThrows(IllegalArgumentException.class, () -> configure(new DataPackage()).execute());
        assertEquals("Filename must match doc id: farewell", ex.getCause().getMessage());

        // Two documents with the same name in one file.
        write(LOCALE_DATA + "responses/farewell.json", "[{\"name\": \"farewell\"}, {\"name\": \"farewell\"}]");
        ex = assertThrows(IllegalArgumentException.class, () -> configure(new DataPackage()).execute());
        assertEquals("Only one revision per doc allowed: farewell", ex.getCause().getMessage());
    }

    @Test
    void dataUpgradeRestoresTheBackupWhenAStepFails() throws Exception {
        File intent = write(LOCALE_DATA + "intents/greeting.json", "{\"name\": \"greeting\", \"webhook_name\": \"hook\", \"active\": true}");
        String before = FileUtils.readFileToString(intent, "UTF-8");
        // The unknown scope makes the upgrade fail.
        write(LOCALE_DATA + "intent_data/greeting.json", "[{\"id\": \"1\", \"intent_name\": \"greeting\", \"scope\": \"unknown\"}]");
        assertThrows(IllegalArgumentException.class, () -> configure(new DataUpgrade()).execute());
        // The intent is back byte for byte, although the upgrade would otherwise drop active and
        // add a webhook.
        assertEquals(before, FileUtils.readFileToString(intent, "UTF-8"));
        assertFalse(new File(LOCALE_DATA + "webhooks").exists());
        assertTrue(new File(LOCALE_DATA + "intent_data/greeting.json").exists());
        assertFalse(new File("copy").exists());

        // a backup that cannot be made leaves the data as it is
        File copy = write("copy", "not a folder");
        // A plain file named copy is where the backup folder would go, so the backup fails and the
        // data is left untouched.
        assertThrows(IllegalArgumentException.class, () -> configure(new DataUpgrade()).execute());
        // It is removed before the check because only languages/ is cleared after each test, and
        // other tests expect no copy.
        copy.delete();
        assertEquals(before, FileUtils.readFileToString(intent, "UTF-8"));
    }

    @Test
    void extractPackageWritesEveryEntryOfABuiltPackage() throws Exception {
        writeAssistantData();
        configure(new DataPackage()).execute();
        try (InputStream in = new FileInputStream(builtPackage("ASSISTANT-models_NONE-"))) {
            // Extracts into a folder below temp that does not exist yet.
            PackageHelper.extractPackage(in, temp.resolve("out/package").toString());
        }
        assertTrue(Files.exists(temp.resolve("out/package/data/responses/greeting_response.json")));
        assertTrue(Files.exists(temp.resolve("out/package/checksums.json")));
    }

    @Test
    void extractPackageRefusesABadArchive() throws Exception {
        // From temp/out/package, ../../escaped.json resolves to temp/escaped.json, which must not
        // appear.
        File pkg = tarGz(temp.resolve("export.tar.gz").toFile(), "manifest.json", "{}", "../../escaped.json", "{}");
        try (InputStream in = new FileInputStream(pkg)) {
            assertThrows(IOException.class, () -> PackageHelper.extractPackage(in, temp.resolve("out/package").toString()));
        }
        assertFalse(Files.exists(temp.resolve("escaped.json")));

        // a gzip stream whose checksum does not match its data
        byte[] corrupt = Files.readAllBytes(tarGz(pkg, "manifest.json", "{}").toPath());
        // Flipping its low bit makes the checksum disagree with the data, which GZIPInputStream
        // reports as an IOException at the end of the stream.
        corrupt[corrupt.length - 8] ^= 1;
        try (InputStream in = new ByteArrayInputStream(corrupt)) {
            assertThrows(IOException.class, () -> PackageHelper.extractPackage(in, temp.resolve("out/package").toString()));
        }
    }

    @Test
    void modelEntriesOutsideTheTargetAreNotWritten() throws Exception {
        writeAssistantData();
        // The extra entry's path leads one folder up from where the model entries are written.
        String key = modelPackage("escaping-model", true, "../escaped.txt", "outside");
        assertThrows(IllegalArgumentException.class, () -> configure(new ModelPackage(), key).execute());
        assertFalse(Files.exists(temp.resolve("escaped.txt")));
        // A refused package leaves no target.json.
        assertFalse(Files.exists(targetDir.resolve("target.json")));
    }
}
