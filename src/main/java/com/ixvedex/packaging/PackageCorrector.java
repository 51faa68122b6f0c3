/*
 * Maven goal whose execute always throws, so running it does nothing else. parsePackageDirectory
 * extracts the data package, runs the inherited validation against an empty RevisionTree and
 * writes the tree as JSON under the locale's package folder. The checksum override records each
 * (data type, id) checksum in the tree.
 */
package com.ixvedex.packaging;

import com.ixvedex.packaging.data.RevisionInfo;
import com.ixvedex.packaging.data.RevisionTree;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Fixes the revision information in a package
 *
 * @see AbstractPackage
 */
@Mojo(name = "data.fix")
public class PackageCorrector extends AbstractPackage {

	@Override
	public void execute() throws MojoExecutionException {
		// Every run of the goal fails here.
		throw new IllegalArgumentException("data.fix is no longer supported.");
	}
	
	private void parsePackageDirectory() throws IOException {
		System.out.println(packageLocale);
		RevisionTree tree = new RevisionTree();
		extractDataPackage();
		try {
			validateStoredData(tree);
		} 
		//validation failures are ignored; the collected tree is still written
		catch (Exception exception) {}
		// The path is relative to the working directory; locale "fr" gives
		// languages/fr/package/data/revisions.json.
		String revisionPath =
				"languages/" +
						packageLocale +
						"/" +
						"package/";
		File rev = new File(revisionPath + "data/revisions.json");
		// Creates missing parent folders so writeValue can create the file.
		rev.getParentFile().mkdirs();
		mapper.writeValue(rev, tree);
	}
	
	@Override
	protected void correctChecksumIfInvalid(RevisionTree tree, String id, String checksum, String dataType) {
		Map<String, RevisionInfo> dataTypeMap = tree.getObjectMap(dataType);
		// First entry for this data type: build its map with this id and attach it.
		if (dataTypeMap == null) {
			dataTypeMap = new HashMap<>();
			RevisionInfo currInfo = new RevisionInfo();
			currInfo.checksum = checksum;
			dataTypeMap.put(id, currInfo);
			tree.setObjectMap(dataType, dataTypeMap);
		}
		else {
			if (dataTypeMap.containsKey(id)) {
				RevisionInfo currInfo = dataTypeMap.get(id);
				// An existing entry's checksum changes only when it differs; its other fields
				// stay.
				if (!(checksum.equals(currInfo.checksum))) {
					currInfo.checksum = checksum;
					dataTypeMap.put(id, currInfo);
				}
			}
			else {
				// Unknown id gets a new RevisionInfo with only the checksum set.
				RevisionInfo currInfo = new RevisionInfo();
				currInfo.checksum = checksum;
				dataTypeMap.put(id, currInfo);
			}
		}
	}
}
