/*
 * Records a checksum per document, grouped by packaging type name and then by document id. The
 * constructor creates an empty map for each type from CMSObjectTypes.getPackagingCMSObjects.
 * correctChecksumIfInvalid, which PackageCMSData calls during validation, inserts or overwrites
 * one entry.
 */
package com.ixvedex.packaging.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class RevisionTree {

    /**
     * Holds the constant name ASSISTANT, not its description assistant.
     */
    public String type = CMSObjectTypes.ASSISTANT.name();
    public Map<String, Map<String, RevisionInfo>> tree = new HashMap<>();

    public RevisionTree() {
    	for (CMSObjectTypes type: CMSObjectTypes.getPackagingCMSObjects()) {
            tree.put(type.getPackagingName(), new HashMap<String, RevisionInfo>());
    	}
    }

    @JsonIgnore
    public Map<String, RevisionInfo> getObjectMap(String type) {
        return tree.get(type);
    }

    @JsonIgnore
    public void setObjectMap(String type, Map<String, RevisionInfo> map) {
        tree.put(type, map);
    }
    
    @JsonIgnore
    public void correctChecksumIfInvalid (String id, String checksum, String dataType) {
    	Map<String, RevisionInfo> dataTypeMap = this.getObjectMap(dataType);
    	// A type with no map yet, e.g. an unknown folder name, gets a new map holding just this
    	// entry.
    	if (dataTypeMap == null) {
    		dataTypeMap = new HashMap<>();
    		RevisionInfo currInfo = new RevisionInfo();
    		currInfo.checksum = checksum;
    		dataTypeMap.put(id, currInfo);
    		this.setObjectMap(dataType, dataTypeMap);
    		return;
    	}
    	// An existing entry is overwritten only when the checksum differs; either way the id ends
    	// up with the given checksum.
    	if (dataTypeMap.containsKey(id)) {
    		RevisionInfo currInfo = dataTypeMap.get(id);
    		if (!checksum.equals(currInfo.checksum)) {
    			currInfo.checksum = checksum;
    			dataTypeMap.put(id, currInfo);
    		}
    	}else {
    		RevisionInfo currInfo = new RevisionInfo();
    		currInfo.checksum = checksum;
    		dataTypeMap.put(id, currInfo);
    	}
    	this.setObjectMap(dataType, dataTypeMap);
    }
}
