/*
 * Collects raw JSON documents from a package's data folders in memory and checks them against a
 * RevisionTree. store files each document under a folder and id taken from its path.
 * validateStoredData then parses the stored documents and requires exactly one object per file,
 * whose name must match the id. It writes each document's MD5 into the tree under the folder's
 * packaging type. All files must be stored before validation, which sees only what store has kept.
 */
package com.ixvedex.packaging.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixvedex.packaging.data.docs.CmsObject;
import com.ixvedex.packaging.util.CaseInsensitiveHashMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public class PackageCMSData {
	/**
	 * Outer key is the folder name, e.g. intents; inner key is the document id; value is the raw
	 * file text.
	 */
	protected CaseInsensitiveHashMap<CaseInsensitiveHashMap<String>> dataCMS;
	
	/*
	 * maps directory name to CMSObject type
	 */
	protected Map<String, CMSObjectTypes> folderNameToCMSType = new HashMap<>();
    private static ObjectMapper mapper = new ObjectMapper();

    static
    {
        // Lets data files contain comments and still parse.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
    }
	public PackageCMSData() throws IOException{
		dataCMS = new CaseInsensitiveHashMap<CaseInsensitiveHashMap<String>>();
		folderNameToCMSType.put("entities", CMSObjectTypes.ENTITY);
		folderNameToCMSType.put("intents", CMSObjectTypes.INTENT);
		folderNameToCMSType.put("intent_data", CMSObjectTypes.DATA);
		folderNameToCMSType.put("responses", CMSObjectTypes.RESPONSE);
		folderNameToCMSType.put("segments", CMSObjectTypes.SEGMENT);
		folderNameToCMSType.put("assistants", CMSObjectTypes.ASSISTANT);
		folderNameToCMSType.put("webhooks", CMSObjectTypes.WEBHOOK);
		folderNameToCMSType.put("types", CMSObjectTypes.DOCUMENT_TYPE);
		folderNameToCMSType.put("vg_know_def", CMSObjectTypes.VGKNOWDEF);
		
		// Known folders get empty maps up front, so each is present even with no files.
		for (String folder: this.folderNameToCMSType.keySet()) {
			this.dataCMS.put(folder, new CaseInsensitiveHashMap<String>());
		}
	}
	/*
	 * path - path of the json file, containing a "data/" folder
	 * 
	 */
    public void store(String object, String path) {
    	// Non-JSON files are skipped without error.
    	if (!path.trim().endsWith(".json")) {
    		return;
    	}
    	path = path.replace(File.separatorChar, '/');
    	// Example: /home/u/pkg/data/intents/greet.json becomes data/intents/greet.json. objId
    	// starts as /intents/greet, path shrinks to data/intents and then intents, and objId ends
    	// as greet, so the text lands under intents then greet. With no /data/ segment the whole
    	// path is used.
    	path = path.substring(path.lastIndexOf("/data/") + 1);
    	if (path.endsWith("/")){
    		path = path.substring(0,path.length()-1);
    	}
    	String objId = path.substring(path.indexOf("/"), path.lastIndexOf(".json"));
    	if (path.contains("/")) {
    		path = path.substring(0,path.lastIndexOf("/"));
    	}
    	path = path.substring(path.indexOf("/")+1);
    	if (objId.startsWith("/")){
    		objId = objId.substring(1);
    	}
    	objId = objId.substring(objId.indexOf("/")+1);
    	if (!this.dataCMS.containsKey(path)) {
    		this.dataCMS.put(path, new CaseInsensitiveHashMap<String>());
    	}
    	this.dataCMS.get(path).put(objId, object);
    }
    
    public void validateStoredData (RevisionTree tree) throws Exception{
    	System.out.println("Validating data package");
		for (String folderName:this.dataCMS.keySet())
		{
           	// e.g. folder intents gives INTENT and packaging type intent; an unknown folder such
           	// as extras keeps its own name.
           	String dataType = this.folderNameToCMSType.containsKey(folderName)?this.folderNameToCMSType.get(folderName).getPackagingName():folderName;
	       CaseInsensitiveHashMap<String> innerMap = this.dataCMS.get(folderName);
	       for (String id:innerMap.keySet()) {
	         	String doc = innerMap.get(id);
	            	if (doc.indexOf("{")>=0 && doc.indexOf("}")>=0) {
	            		// Hashing spans the first { to the last }, so [{"name":"greet"}] and
	            		// {"name":"greet"} get the same checksum.
	            		String aChecksumStr = doc.substring(doc.indexOf("{"), doc.lastIndexOf("}")+1);
	            		if (!doc.startsWith("[")){
	            			doc = "[" + doc + "]";
	            		}
	            		List<CmsObject> cmsObjects = mapper.readValue(doc, new TypeReference<List<CmsObject>>(){});
	            		if (cmsObjects == null || cmsObjects.size() == 0) {
	            			throw new IllegalArgumentException("Empty data file: " + id);

	            		}
	            		if (cmsObjects.size() > 1) {
	            			throw new IllegalArgumentException("Only one revision per doc allowed: " + id);
	            		}
	            		for (CmsObject obj:cmsObjects) {
	            			if (obj.name == null || !obj.name.equalsIgnoreCase(id)) { //Verify that file name equals id
	            				throw new IllegalArgumentException("Filename must match doc id: " + id);

	            			}
	            			String aChecksum = DigestUtils.md5Hex(aChecksumStr);
	            			// Afterwards the tree holds this checksum for id under dataType. An
	            			// exception anywhere ends the walk with earlier checksums already
	            			// written.
	            			tree.correctChecksumIfInvalid(id, aChecksum, dataType);

	            		}
	            	}else {
	            		throw new IllegalArgumentException("Invalid json format: " + id);
	            	}
	       }
		}
    }
}
