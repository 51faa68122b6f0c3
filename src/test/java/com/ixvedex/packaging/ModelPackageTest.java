/*
 * Checks when model.package skips its build, which packages model.install refuses, and which S3
 * keys model.package refuses. A build is skipped when target.json already holds the same
 * model_path and, as revision_hash, the MD5 of revisions.json. Refused runs must leave no
 * target.json behind.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** When model.package builds, and which packages model.package and model.install refuse. */
class ModelPackageTest extends GoalTestBase {
    String[] builtPackages() {
        // list gives bare names of the .tar.gz files directly in targetDir.
        return targetDir.toFile().list((dir, name) -> name.endsWith(".tar.gz"));
    }

    @Test
    void skipsWhenTargetShowsTheSameModelAndRevisions() throws Exception {
        writeAssistantData();
        File revisions = write("languages/default/package/data/revisions.json", "{\"type\": \"ASSISTANT\"}");
        String key = modelPackage("same-model", true);
        // Records what a build from this key and these revisions would record: model_path is the
        // S3 key itself.
        ObjectNode target = mapper.createObjectNode().put("model_path", key)
                .put("revision_hash", com.ixvedex.packaging.util.FileUtils.calculateMD5Hash(revisions));
        Files.createDirectories(targetDir);
        mapper.writeValue(targetDir.resolve("target.json").toFile(), target);

        configure(new ModelPackage(), key).execute();
        assertEquals(0, builtPackages().length);
        // model.install has no new package to install then
        configure(new ModelInstall(), key).execute();
        // Nothing was sent, so the server has no data_version.
        assertNull(read(apiDir.resolve("data_version")));

        // The new content changes the MD5, so the record no longer matches and a package is built.
        write("languages/default/package/data/revisions.json", "{\"type\": \"CHANGED\"}");
        configure(new ModelPackage(), key).execute();
        assertEquals(1, builtPackages().length);
    }

    @Test
    void refusesAWrongHashOrAName() throws Exception {
        writeAssistantData();
        Path bucket = s3Dir.resolve(BUCKET).resolve(PREFIX);
        String key = modelPackage("hashed-model", true);
        // Keeps the contents but gives the name a hash that differs from the file's MD5.
        FileUtils.moveFile(bucket.resolve(key).toFile(), bucket.resolve("hashed-model-0123456789abcdef.tar.gz").toFile());
        assertThrows(IllegalArgumentException.class, () -> configure(new ModelPackage(), "hashed-model-0123456789abcdef.tar.gz").execute());
        assertFalse(Files.exists(targetDir.resolve("target.json")));

        key = modelPackage("zipped-model", true);
        FileUtils.moveFile(bucket.resolve(key).toFile(), bucket.resolve(key + ".zip").toFile());
        // key is assigned twice, so the lambda needs this effectively final copy.
        String zipped = key + ".zip";
        assertThrows(IllegalArgumentException.class, () -> configure(new ModelPackage(), zipped).execute());
        assertFalse(Files.exists(targetDir.resolve("target.json")));
    }

    @Test
    void modelInstallRefusesAPackageWithoutLiveUpdate() throws Exception {
        writeAssistantData();
        String key = modelPackage("offline-model", false);
        assertThrows(IllegalArgumentException.class, () -> configure(new ModelInstall(), key).execute());
        // The package is still built; the run is refused before installing, and the S3 object
        // stays.
        assertEquals(1, builtPackages().length);
        assertNull(read(apiDir.resolve("data_version")));
        assertTrue(Files.exists(s3Dir.resolve(BUCKET).resolve(PREFIX + key)));
    }
}
