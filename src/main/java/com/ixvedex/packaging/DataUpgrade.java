/*
 * Migrates one locale's package data directory in place, protected by a full backup. execute
 * builds the data path from packageLocale, copies the whole directory to a folder named copy in
 * the working directory, and then runs upgradeData. Each step in upgradeData walks one subfolder
 * of the data directory, reads JSON documents with mapper and writes them back with writer. If a
 * step throws, the data directory is rebuilt from the copy before the error is passed on, and the
 * copy is deleted whether the run succeeds or fails. The steps run in a fixed order because later
 * steps rely on the shapes that earlier steps write.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Bound to the Maven goal data.upgrade. The path fields below hold the state of one run, so
 * execute must set them before any private step is called.
 */
@Mojo(name="data.upgrade")
public class DataUpgrade extends AbstractPackage {
    
    /** Our package data directory path */
    private String packageDataPath = null;
    /**
     * The backup location is resolved against the working directory of the build, not inside the
     * package tree.
     */
    private String backUpPath = null;
    
    /**
     * File views of the two paths, shared by backUpData, restoreData and deleteCopyData.
     */
    private File packageDirectory = null;
    private File backUpDirectory = null;
    
    /**
     * Any failure reaches the outer catch and leaves this goal as an IllegalArgumentException that
     * wraps it. That includes a failed backup, a failed step or a failed restore.
     */
    @Override
    public void execute() throws MojoExecutionException {
        try {
            System.out.println("data.upgrade for app: '" + this.packageApp + "' locale: '" + this.packageLocale);
            
            // Relative to the working directory; for example, locale en gives
            // languages/en/default/package/data.
            this.packageDataPath = "languages/" + this.packageLocale + "/default/package/data";
            this.backUpPath = "copy";
            this.packageDirectory = new File(packageDataPath);
            this.backUpDirectory = new File(backUpPath);

            // The backup runs outside the inner try. If copying fails, nothing has been changed
            // yet, so no restore is attempted.
            backUpData();
            try {
                upgradeData();
            } catch (Exception ex) {
                System.out.println("Error occured during upgrade!");
                ex.printStackTrace();
                // Restore comes before deleting the copy, because the copy is the only source the
                // restore can use.
                restoreData();
                deleteCopyData();
                // Rethrown so that the outer catch still reports the failure once the data is back
                // in place.
                throw ex;
            }
            
            deleteCopyData();
        } catch (Exception ex) {
            System.out.println("Error occured!");
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }   
    }
    
    /**
     * Back up the data to be upgraded.
     * @throws IOException 
     */
    private void backUpData() throws IOException {
        System.out.println("Backing up data to: " + this.backUpDirectory.getPath());
        // Copies the whole tree, including files no step touches, so that restoreData can rebuild
        // it exactly.
        FileUtils.copyDirectory(this.packageDirectory, this.backUpDirectory);
    }
    
    /**
     * Restore data from the backup.
     * @throws IOException 
     */
    private void restoreData() throws IOException {
        System.out.println("Restoring up data to: " + this.packageDirectory.getPath() + " from " + this.backUpDirectory.getPath());
        
        // Deleting first means files created by the failed run, such as new webhook docs or split
        // intent_data files, do not remain beside the restored ones.
        FileUtils.deleteDirectory(this.packageDirectory);
        FileUtils.copyDirectory(this.backUpDirectory, this.packageDirectory);
    }
    
    /**
     * Delete the backup data.
     * @throws IOException 
     */
    private void deleteCopyData() throws IOException {
        System.out.println("Deleting backup data: " + this.backUpDirectory.getPath());
        FileUtils.deleteDirectory(this.backUpDirectory);
    }
    
    /**
     * Upgrade the data. Individual upgrade steps should go here.
     * @throws IOException 
     */
    private void upgradeData() throws IOException {
        // Reads the intent docs before updateIntentDefs rewrites them. That step only drops active
        // and searchable, so webhook_name is unaffected either way.
        createWebhookDocs();
        
        // updateIntentDefs stores each intent as a single object, which moveDocTags needs because
        // it casts every document it reads to ObjectNode.
        updateIntentDefs();
        updateIntentData();
       
        // fix existing data
        moveDocTags();
        removeSegConfigs();
        addGlobalSegment();
    }
    
    /**
     * Create the webhook docs based on the webhook_names in the intents.
     * Note: assumes one webhook name per intent.
     * @throws IOException
     */
    private void createWebhookDocs() throws IOException {
        File packageDataFile = new File(packageDataPath);
        File packageIntents = new File(packageDataPath + "/intents");
        
        // Keyed by webhook name, so several intents naming the same webhook yield a single
        // document. Every intent builds identical content for a given name.
        Map<String, ObjectNode> webhookDocs = new HashMap<String, ObjectNode>();
        for (File intentDoc : packageIntents.listFiles()) {
            if (intentDoc.getName().endsWith(".json")) {
                JsonNode dataFileJson = mapper.readTree(com.ixvedex.packaging.util.FileUtils.readFile(intentDoc.getPath()));
            
                if (dataFileJson.has("webhook_url")) {
                    // Aborts the whole run, which makes execute restore the backup.
                    throw(new IllegalArgumentException("Intent: " + intentDoc.getPath() + " contains invalid field webhook_url."));
                }
                
                if (dataFileJson.has("webhook_name")) {
                    String webhookName = dataFileJson.get("webhook_name").asText();
                    // SimpleIntent, compared without regard to case, gets no webhook doc.
                    if (!webhookName.equalsIgnoreCase("SimpleIntent")) {
                        ObjectNode newWebhookDoc = mapper.createObjectNode();
                        
                        newWebhookDoc.put("name", webhookName);
                        // Example: order_status gives display_name "order status" and webhook_url
                        // ${CONFIG.dgc.webhook_url.order_status}.
                        newWebhookDoc.put("display_name", webhookName.replace("_", " "));
                        newWebhookDoc.put("description", "Webhook doc created during 4.0 package migration.");
                        newWebhookDoc.put("webhook_url", "${CONFIG.dgc.webhook_url." + webhookName + "}");
                        
                        webhookDocs.put(webhookName, newWebhookDoc);
                    }
                }
            }
        }
        
        for (ObjectNode webhookDoc : webhookDocs.values()) {
            String webhookPath = packageDataFile.getPath() + "/webhooks/" + webhookDoc.get("name").asText() + ".json";
        
            File webhookFile = new File(webhookPath);
            // An existing webhook file with the same name is left unchanged, so a second run does
            // not overwrite it.
            if (!webhookFile.exists()) {
                FileUtils.writeStringToFile(webhookFile, writer.writeValueAsString(webhookDoc));
            }
        }
    }
    
    /**
     * Remove the 'active' and 'searchable' entries from the intent defs.
     * @throws IOException 
     */
    private void updateIntentDefs() throws IOException {
        String packagePath = "languages/" + this.packageLocale + "/default/package/";
        File packageIntents = new File(packagePath + "data/intents/");
        
        for (final File fileEntry : packageIntents.listFiles()) {
            if (!fileEntry.getName().endsWith(".json")) {
                continue;
            }
            String intentDefStr = com.ixvedex.packaging.util.FileUtils.readFile(fileEntry.getPath());
            
            JsonNode intentDefFileJson = mapper.readTree(intentDefStr);
            JsonNode singleIntentDef = null;
            
            // An array file may hold at most one revision. The loop keeps the element it reads and
            // throws when it reaches a second one.
            if (intentDefFileJson.isArray()) {
                // new file format with array and versions
                int count = 0;
                Iterator<JsonNode> jIter = intentDefFileJson.elements();
                while(jIter.hasNext()) {
                    singleIntentDef = jIter.next();
                    
                    if (count++ > 0) {
                        throw(new IllegalArgumentException("Multiple revisions not allowed per doc: " + fileEntry.getPath()));
                    }
                }
            } else {
                singleIntentDef = intentDefFileJson;
            }
            
            if (singleIntentDef.has("active")) {
                ((ObjectNode)singleIntentDef).remove("active");
            }
            
            if (singleIntentDef.has("searchable")) {
                ((ObjectNode)singleIntentDef).remove("searchable");
            }
            
            // Only the single object is written back, so a file that was wrapped in an array is
            // stored unwrapped from then on.
            String newObjStr = writer.writeValueAsString(singleIntentDef);
            
            FileUtils.writeStringToFile(fileEntry, newObjStr);
        }
    }
    
    /**
     * Convert the intent triggers.
     * @throws IOException 
     */
    private void updateIntentData() throws IOException {
        String packagePath = "languages/" + this.packageLocale + "/default/package/";
        File packageIntentData = new File(packagePath + "data/intent_data/");
        
        // Scopes allowed after conversion, checked against the lowercased scope.
        Set<String> validIntentDataTags = new HashSet<String>() {
            {
                add("test");
                add("seed");
                add("train");
            }
        };
        
        for (final File fileEntry : packageIntentData.listFiles()) {
            if (fileEntry.getName().endsWith(".json")) {
            
                JsonNode intentDataFileJson = mapper.readTree(com.ixvedex.packaging.util.FileUtils.readFile(fileEntry.getPath()));

                if (!intentDataFileJson.isArray()) {
                    throw(new IllegalArgumentException("Expecting intent_data json to be in list: " + fileEntry.getName()));
                }
                
                // Holds one output document per docKey, filled in as the file's entries are read.
                Map<String, ObjectNode> currIntentByScope = new HashMap<String, ObjectNode>();
                
                Iterator<JsonNode> jIter = intentDataFileJson.elements();
                while(jIter.hasNext()) {
                    JsonNode currIntentData = jIter.next();

                    // docKey is the original scope lowercased, while scope itself may be
                    // rewritten. Example: scope TEST_GOLD for intent greet gives docKey test_gold,
                    // scope test, tag TEST_GOLD and document name greet_test_gold.
                    String scope = currIntentData.get("scope").asText();
                    // test_gold and test_platinum become scope test, each in a document of its own
                    String docKey = scope.toLowerCase();
                    List<String> docTags = null;
                    ArrayNode docTagsNode = null;
                    
                    // handle specific scopes that need to be converted
                    if (scope.equalsIgnoreCase("test_gold") || scope.equalsIgnoreCase("test_platinum")) {
                        docTags = new ArrayList<String>();
                        docTags.add(scope);

                        // The tag keeps the original case of the scope.
                        docTagsNode = mapper.valueToTree(docTags);

                        scope = "test";
                    }
                    
                    scope = scope.toLowerCase();
                    
                    if (!validIntentDataTags.contains(scope)) {
                        throw(new IllegalArgumentException("Invalid scope: " + scope + ". Fix and restart script."));
                    }
                    
                    // The header fields come from the first entry seen for a docKey; later entries
                    // only add to its data array.
                    if (!currIntentByScope.containsKey(docKey)) {
                        ObjectNode newIntentData = mapper.createObjectNode();

                        newIntentData.put("name", currIntentData.get("intent_name").asText() + "_" + docKey);
                        newIntentData.put("intent_name", currIntentData.get("intent_name"));
                        newIntentData.put("state", "SAVED");
                        newIntentData.put("scope", scope);
                        
                        if (docTags != null) {
                            // categorization.tags is written only for the two converted test
                            // scopes.
                            newIntentData.set("categorization", mapper.createObjectNode());
                            ((ObjectNode)newIntentData.get("categorization")).putArray("tags").addAll(docTagsNode);
                        }

                        newIntentData.putArray("data");
                        
                        currIntentByScope.put(docKey, newIntentData);
                    }
                    
                    // Each entry becomes one element of the data array, with id, source and
                    // trigger_sentence copied as JSON values.
                    ObjectNode innerTrig = mapper.createObjectNode();
                    innerTrig.put("id", currIntentData.get("id"));
                    innerTrig.put("source", currIntentData.get("source"));
                    innerTrig.put("trigger_sentence", currIntentData.get("trigger_sentence"));
                    
                    if (currIntentData.has("type")) {
                        // reject types that are no longer supported
                        String type = currIntentData.get("type").asText();
                        
                        if ( type.equalsIgnoreCase("new_question") || type.equalsIgnoreCase("no_answer") || type.equalsIgnoreCase("junk")) {
                            throw(new IllegalArgumentException("Intent data type not supported: " + type + ". Fix and restart script."));
                        }
                        innerTrig.put("type", type);
                    } else {
                        // Entries without a type default to TRIGGER.
                        innerTrig.put("type", "TRIGGER");
                    }
                    
                    if (currIntentData.has("tags")) {
                        innerTrig.put("tags",currIntentData.get("tags"));
                    }
                    
                    if (currIntentData.has("notes")) {
                        if (currIntentData.get("notes").isArray()) {
                            List<String> notesArray = new ArrayList<String>();

                            Iterator<JsonNode> jNotesIter = currIntentData.get("notes").elements();
                            while(jNotesIter.hasNext()) {
                                notesArray.add(jNotesIter.next().asText());
                            }
                            // Example: notes ["a","b"] becomes the string "a,b". A notes value
                            // that is not an array is copied as it is.
                            innerTrig.put("notes", StringUtils.join(notesArray, ","));
                        } else {
                            innerTrig.put("notes", currIntentData.get("notes"));
                        }
                    }
                    
                    currIntentByScope.get(docKey).withArray("data").add(innerTrig);
                }

                // A file holding an empty array is left in place. Otherwise the original file is
                // deleted and replaced by one file per docKey in the same folder. The new files
                // are not visited again, because listFiles returned its array before the loop
                // started.
                if (currIntentByScope.keySet().size() != 0) {
                    fileEntry.delete();
                    for (ObjectNode jsonObj: currIntentByScope.values()) {
                        FileUtils.writeStringToFile(new File(packageIntentData.getPath() + "/" + jsonObj.get("name").asText() + ".json"), writer.writeValueAsString(jsonObj));
                    }
                }
            }
        }
    }
    
    /**
     * Remove the segment_config directory.
     * @throws IOException 
     */
    private void removeSegConfigs() throws IOException {
        String packagePath = "languages/" + this.packageLocale + "/default/package/";
        File packageSegmentConfig = new File(packagePath + "data/segment_configs");

        // A missing segment_configs folder is not treated as an error.
        if (packageSegmentConfig.exists()) {
            FileUtils.deleteDirectory(packageSegmentConfig);
        }  
    }
    
    /**
     * Move the tags items to the categorization object.
     * @throws IOException 
     */
    private void moveDocTags() throws IOException {
        String packagePath = "languages/" + this.packageLocale + "/default/package/";
        File packageData = new File(packagePath + "data/");
        
        for (final File dataTypeFolder : packageData.listFiles()) {
            // Scans every subfolder of data except intent_data, whose documents updateIntentData
            // has already rebuilt. Plain files directly under data are ignored.
            if (dataTypeFolder.isDirectory() && !dataTypeFolder.getPath().endsWith("intent_data")) {
                for (final File dataDoc : dataTypeFolder.listFiles()) {
                    if (!dataDoc.getName().endsWith(".json")) {
                        continue;
                    }
                    JsonNode dataFileJson = mapper.readTree(com.ixvedex.packaging.util.FileUtils.readFile(dataDoc.getPath()));

                    if (dataFileJson.has("tags")) {
                        ObjectNode categorizationNode = null;
                        
                        if (dataFileJson.has("categorization")) {
                            categorizationNode = (ObjectNode)dataFileJson.get("categorization");
                        } else {
                            categorizationNode = mapper.createObjectNode();
                        }
                        
                        // Replaces any existing categorization.tags. The top-level tags field is
                        // also left where it is.
                        categorizationNode.put("tags", dataFileJson.get("tags"));
                        
                        ((ObjectNode)dataFileJson).set("categorization", categorizationNode);
                        
                        // Only documents that had tags are rewritten.
                        FileUtils.writeStringToFile(dataDoc, writer.writeValueAsString(dataFileJson));
                    }
                }
            }
        }
    }
    
    /**
     * Add the global segment file if it is not present.
     * @throws IOException 
     */
    private void addGlobalSegment() throws IOException {
        String packagePath = "languages/" + this.packageLocale + "/default/package/";
        File packageSegmentPath = new File(packagePath + "data/segments");
        
        boolean globalExists = false;
        
        if (packageSegmentPath.exists()) {
            for (final File segmentDoc : packageSegmentPath.listFiles()) {
                if (segmentDoc.getName().endsWith(".json")) {
                    JsonNode segmentJsonNode = mapper.readTree(com.ixvedex.packaging.util.FileUtils.readFile(segmentDoc.getPath()));
                    if (!segmentJsonNode.has("name")) {
                        throw(new IllegalArgumentException("Segment is missing name field: " + segmentDoc.getPath()));
                    }
                    // Whether a global segment exists is decided by the name field, compared
                    // without regard to case, not by the file name. Every segment doc must carry a
                    // name, or the run aborts.
                    if (segmentJsonNode.get("name").asText().equalsIgnoreCase("global")) {
                        globalExists = true;
                    }
                }
            }
        } else {
            // Creates the folder so that the global.json write below has somewhere to go.
            packageSegmentPath.mkdirs();
        }
        
        if (!globalExists) {
            ObjectNode globalSeg = mapper.createObjectNode();
            globalSeg.put("name", "global");
            globalSeg.put("state", "SAVED");
            // The new segment holds only name and state.
            FileUtils.writeStringToFile(new File(packageSegmentPath.getPath() + "/global.json"), writer.writeValueAsString(globalSeg));
        }
    }
}
