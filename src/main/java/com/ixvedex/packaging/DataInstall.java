/*
 * Maven goal data.install pushes the local data files under package/data to the server, either as
 * one full package or file by file through the CMS and intent-data APIs. It reads target.json from
 * the previous run, which records the server URL, the data version from the last full install and
 * each file's modification time. Each file newer than its recorded time is queued, with
 * intent_data files parsed into IntentData records. A full install is chosen whenever the record
 * fails to match. Afterwards the current times and apiUrl are written back to target.json for the
 * next run.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixvedex.packaging.data.docs.CmsObject;
import com.ixvedex.packaging.data.docs.IntentData;
import com.ixvedex.packaging.util.FileUtils;
import com.ixvedex.packaging.util.PackageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "data.install")
public class DataInstall extends DataPackage {

    @Override
    public void execute() throws MojoExecutionException {
        try {
            System.out.println("data.install for app: '" + packageApp + "' locale: '" + packageLocale + "' platform version: " + platformVersion);

            TargetData targetData = null;

            try {
                // A missing or unreadable target.json leaves targetData null, which forces a full
                // install below.
                targetData = mapper.readValue(FileUtils.readFile(targetDir + "/target.json"), TargetData.class);
            } catch(Exception ignored) { }

            setUpResources();

            List<File> files = FileUtils.search(new File(targetDir + "/package/data"));

            List<File> newFiles = new ArrayList<>();
            Map<String, Long> fileUpdates = new HashMap<>();
            List<IntentData> data = new ArrayList<>();

            boolean badTarget = false;

            for(File f : files) {
                // .DS_Store files are skipped and kept out of fileUpdates, so they never count as
                // added or changed.
                if (f.getName().endsWith("DS_Store")) {
                    continue;
                }

                // Every file's time is recorded even when unchanged, because this map becomes the
                // baseline saved to target.json.
                fileUpdates.put(f.getPath(), f.lastModified());

                try {
                    // A file absent from the stored map gets null, and unboxing that null throws;
                    // the catch then sets badTarget, so a newly added file forces a full install.
                    // With no targetData nothing is queued, and the full path below is taken
                    // anyway.
                    if (targetData != null && f.lastModified() > targetData.getDataInstallLastUpdated().get(f.getPath())) {
                        if (f.getParentFile().getName().equals("intent_data")) {
                            data.addAll(mapper.readValue(f, new TypeReference<List<IntentData>>() {
                            }));
                        } else {
                            newFiles.add(f);
                        }
                    }
                } catch (Exception e){
                    // the target no longer matches the files on disk
                    System.out.println("file: " + f.getName());
                    System.out.println(e.getMessage());
                    badTarget = true;
                }
            }

            // The full path builds a package without the model and records its manifest name as
            // the previous data version. On the next run, useFullPackage compares that name with
            // the server's ping data version.
            if(badTarget || useFullPackage(targetData, fileUpdates)) {
                String manifestName = generateFileName(false);
                File packageFile = PackageHelper.createPackageFile(manifestName, targetDir, platformVersion, cmsData);
                packageClient.installPackage(packageFile);

                if(targetData == null) {
                    targetData = new TargetData();
                }

                targetData.setPreviousDataVersion(manifestName);
            } else {
                // In the file-by-file path, previousDataVersion is left as it was.
                installFilesUsingApi(newFiles, data);
            }

            if(targetData == null) {
                targetData = new TargetData();
            }

            targetData.setDataInstallTarget(apiUrl);
            targetData.setDataInstallLastUpdated(fileUpdates);

            // An exception before this line leaves the old target.json in place, so the next run
            // compares against the earlier record.
            mapper.writeValue(new File(targetDir + "/target.json"), targetData);

        } catch (Exception ex) {
            System.out.println("Error occured!");
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns number of updated files; If file deleted, throws IllegalArgumentException
     * @param oldFileUpdates Map of Files with the time last updated
     * @param newFileUpdates Map of current Files with the time last updated
     * @return number of updated files
     */
    private int getUpdateCount(Map<String, Long> oldFileUpdates, Map<String, Long> newFileUpdates) {
        // For example, old {a=1, b=2} and new {a=1, b=3, c=4} give 2: one changed and one added.
        // An old key missing from new throws, which useFullPackage turns into a full install.
        int count = 0;
        for(String file: oldFileUpdates.keySet()) {
            if(!newFileUpdates.containsKey(file)) {
                System.out.println("File Deleted. Doing Full Install.");
                throw new IllegalArgumentException("File Deleted");
            }
            if(!newFileUpdates.get(file).equals(oldFileUpdates.get(file))) {
                System.out.println("File Changed: " + file);
                count += 1;
            }
        }
        for(String file : newFileUpdates.keySet()) {
            if(!oldFileUpdates.containsKey(file)) {
                System.out.println("File Added: " + file);
                count += 1;
            }
        }
        return count;
    }

    /**
     * Compares TargetData with current version to determine if full package should be used
     * @param targetData TargetData in target.json
     * @param fileUpdates Map of current files
     * @return boolean if all files should be installed
     */
    private boolean useFullPackage(TargetData targetData, Map<String, Long> fileUpdates) {
        // Checks run in order: a different server, a server data version unlike the one from the
        // last full install, or more than maxFileChanges edits each select the full package. Any
        // exception, such as a null stored value or a deleted file, also returns true.
        if(targetData == null) {
            return true;
        }
        try {
            if (!targetData.getDataInstallTarget().equals(apiUrl)) {
                return true;
            }
            if (!pingClient.getPingDataVersion().equals(targetData.getPreviousDataVersion())) {
                return true;
            }
            if (getUpdateCount(targetData.getDataInstallLastUpdated(), fileUpdates) > maxFileChanges) {
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Install a list of files using data.install APIs
     * @param newFiles Array of files to install
     * @param data Array of intent_data to install
     * @throws IOException thrown if there is an IO error
     */
    private void installFilesUsingApi(List<File> newFiles, List<IntentData> data) throws IOException{
        for(File f: newFiles) {
            // Files are dispatched by parent folder name; files in any other folder are not
            // installed here.
            switch (f.getParentFile().getName()) {
                case "intents":
                    CmsObject intent = mapper.readValue(f, CmsObject.class);
                    // The intent's existing seed data is read before the intent object is
                    // installed and sent back after it.
                    List<IntentData> seeds = intentDataClient.getIntentDataForIntent(intent.name, true);
                    cmsClient.installDataObject(f, "intents");
                    intentDataClient.installIntentData(mapper.writeValueAsString(seeds));
                    break;
                case "responses":
                    cmsClient.installDataObject(f, "responses");
                    break;
                case "entities":
                    cmsClient.installDataObject(f, "entities");
                    break;
                case "segments":
                    cmsClient.installDataObject(f, "segments");
                    break;
                case "assistants":
                    cmsClient.installDataObject(f, "assistants");
                    break;
                case "webhooks":
                    cmsClient.installDataObject(f, "webhooks");
                    break;
            }
        }
        // now install the intent_data
        Map<String, List<IntentData>> intentNames = new HashMap<>();

        // Groups the queued records by intent name so that each intent's data is synced as one
        // batch.
        for(IntentData i: data) {
            if(!intentNames.containsKey(i.getIntentName())) {
                intentNames.put(i.getIntentName(), new ArrayList<>());
            }
            intentNames.get(i.getIntentName()).add(i);
        }

        for(String intentName: intentNames.keySet()) {
            List<IntentData> intentsToDelete = new ArrayList<>();
            List<IntentData> localData = intentNames.get(intentName);
            Set<String> currIDs = new HashSet<>();
            for(IntentData n: localData) {
                currIDs.add(n.getId());
            }
            // Server records whose IDs are absent locally are deleted before the local list is
            // installed. For example, local IDs {a, b} against server {a, c} delete c, then
            // install a and b.
            List<IntentData> oldData = intentDataClient.getIntentDataForIntent(intentName, false);
            for(IntentData old: oldData) {
                if(!currIDs.contains(old.getId())) {
                    intentsToDelete.add(old);
                }
            }
            if(!intentsToDelete.isEmpty()) {
                intentDataClient.deleteIntentData(mapper.writeValueAsString(intentsToDelete));
            }
            intentDataClient.installIntentData(mapper.writeValueAsString(localData));
        }
    }
}
