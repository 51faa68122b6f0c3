/*
 * Holds package checksums as public fields, with per-document checksums kept in a RevisionTree.
 */
package com.ixvedex.packaging.data;

public class ChecksumInfo {

	public String data_checksum;
	public String model_checksum;
	public String config_checksum;
	public String manifest_checksum;

	public RevisionTree data_doc_checksums;
	
}
