/*
 * Maven goal that installs the data files under targetDir/package/data into the service at apiUrl,
 * either by building and installing a full package or by uploading only what changed. The decision
 * rests on target.json, which a previous run saved with the install URL, the data version and each
 * file's modification time; any gap or mismatch there falls back to the full install. On the
 * incremental path, each changed file is posted to an endpoint chosen by its parent folder name.
 * Each intent's intent_data is then replaced with the local records. target.json is rewritten only
 * after the whole install succeeds.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixvedex.packaging.client.request.HttpDeleteWithBody;
import com.ixvedex.packaging.data.PingResponse;
import com.ixvedex.packaging.data.docs.CmsObject;
import com.ixvedex.packaging.data.docs.IntentData;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "data.install")
public class PackageInstaller extends DataPackage {

	/**
	 * Sent as the "secret" header on every /kai/api/v1 call; the ping call uses apiSecret instead.
	 */
	@Parameter(property = "kai.api.secret.dgc", required = true)
	private String dgcApiSecret;

	/**
	 * Forces a full install when more than this many files changed or were added; exactly 50
	 * changes with the default still goes incremental.
	 */
	@Parameter(property = "max.file.changes")
	private int maxFileChanges = 50;

	/**
	 * Counts files whose recorded time differs plus files not recorded before, e.g. old {a:1,b:2}
	 * and new {a:1,b:3,c:4} gives 2; a deleted file throws instead, and useFullPackage turns that
	 * into a full install.
	 */
	private int getUpdateCount(Map<String, Long> oldFileUpdates, Map<String, Long> newFileUpdates) {
		int count = 0;
		for (String file : oldFileUpdates.keySet()) {
			if (!newFileUpdates.containsKey(file)) {
				System.out.println("File Deleted. Doing Full Install.");
				throw new IllegalArgumentException("File Deleted");
			}
			// get cannot return null here because containsKey was checked above, and Long.equals
			// compares values rather than boxes.
			if (!newFileUpdates.get(file).equals(oldFileUpdates.get(file))) {
				File fileObj = new File(file);
				System.out.println("File Changed: " + file);
				count++;
			}
		}

		for (String file : newFileUpdates.keySet()) {
			if (!oldFileUpdates.containsKey(file)) {
				File fileObj = new File(file);
				System.out.println("File Added: " + file);
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns true when there is no record, the target URL changed, the server's data version
	 * differs from the recorded one, too many files changed, or any step throws (a deleted file, a
	 * failed ping, a null recorded map).
	 */
	private boolean useFullPackage(TargetData targetData, Map<String, Long> fileUpdates) {
		if (targetData == null) {
			return true;
		}
		try {
			if (!targetData.getDataInstallTarget().equals(apiUrl)) {
				return true;
			}
			// The recorded version is the manifest name stored after the last full install, so a
			// server updated by anything else forces a full install.
			if (!getPingDataVersion().equals(targetData.getPreviousDataVersion())) {
				return true;
			}
			if (getUpdateCount(targetData.getDataInstallLastUpdated(), fileUpdates) > maxFileChanges) {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * Posts the raw file as the request body to the endpoint named by type; the response body is
	 * printed before the status check, so server errors are visible even when this throws.
	 */
	private void installDataObject(File file, String type) throws IOException {
		System.out.println("Uploading " + type + " to: '" + apiUrl + "'");
		HttpEntity entity = EntityBuilder.create().setFile(file).build();
		HttpPost request = new HttpPost(apiUrl + "/kai/api/v1/" + type);
		request.setEntity(entity);
		request.addHeader("secret", dgcApiSecret);
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = client.execute(request);
		HttpEntity httpEntity = response.getEntity();
		String apiOutput = EntityUtils.toString(httpEntity);
		System.out.println("Response:");
		System.out.println(apiOutput);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 300) {
			throw new IllegalArgumentException(type + " failed to update");
		}
		System.out.println(type + " objects uploaded successfully.");
	}

	/**
	 * Fetches the server's records for one intent, URL-encoding the name; seed true narrows the
	 * query to scope=seed, and the JSON array is parsed into a list.
	 */
	private List<IntentData> getIntentDataForIntent(String intent, boolean seed) throws IOException {
		String url = apiUrl + "/kai/api/v1/intent_data?intent_name=" + URLEncoder.encode(intent, "UTF-8");
		if (seed) {
			url = url + "&scope=seed";
		}
		HttpGet request = new HttpGet(url);
		request.addHeader("secret", dgcApiSecret);
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = client.execute(request);
		HttpEntity httpEntity = response.getEntity();
		String apiOutput = EntityUtils.toString(httpEntity);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 300) {
			throw new IllegalArgumentException(intent + " failed to download");
		}
		return mapper.readValue(apiOutput, new TypeReference<List<IntentData>>() {
		});
	}

	/**
	 * Uses a DELETE request that carries the records to remove as a JSON body.
	 */
	private void deleteIntentData(List<IntentData> id) throws IOException {
		StringEntity data = new StringEntity(writer.writeValueAsString(id), ContentType.APPLICATION_JSON);
		HttpDeleteWithBody request = new HttpDeleteWithBody(apiUrl + "/kai/api/v1/intent_data");
		request.setEntity(data);
		request.addHeader("secret", dgcApiSecret);
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 300) {
			throw new IllegalArgumentException("failed to delete intent_data");
		}
		System.out.println("Intent Data deleted successfully.");
	}

	private void installIntentData(List<IntentData> id) throws IOException {
		System.out.println("Installing Data");
		StringEntity data = new StringEntity(writer.writeValueAsString(id), ContentType.APPLICATION_JSON);
		HttpPost request = new HttpPost(apiUrl + "/kai/api/v1/intent_data");
		request.setEntity(data);
		request.addHeader("secret", dgcApiSecret);
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = client.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 300) {
			throw new IllegalArgumentException("failed to install intent_data");
		}
		System.out.println("Intent Data installed successfully.");
	}

	/**
	 * Reads the data version from version_info in the /ping response; any status of 300 or above
	 * throws.
	 */
	private String getPingDataVersion() throws IOException {
		HttpGet request = new HttpGet(apiUrl + "/ping");
		request.addHeader("secret", apiSecret);
		HttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = client.execute(request);
		HttpEntity httpEntity = response.getEntity();
		String apiOutput = EntityUtils.toString(httpEntity);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 300) {
			throw new IllegalArgumentException("failed to ping");
		}
		System.out.println("Ping loaded successfully.");
		PingResponse ping = mapper.readValue(apiOutput, PingResponse.class);
		return ping.version_info.getDataVersion();
	}

	/**
	 * Depth-first walk that collects regular files; folder must be an existing directory, since
	 * listFiles returns null otherwise and the loop would throw.
	 */
	private void search(final File folder, List<File> result) {
		for (final File f : folder.listFiles()) {
			if (f.isDirectory()) {
				search(f, result);
			}
			if (f.isFile()) {
				result.add(f);
			}
		}
	}

	public void execute() throws MojoExecutionException {
		try {
			System.out.println(
					"data.install for app: '" + packageApp + "' locale: '" + packageLocale + "' platform version: " + platformVersion);
			// A missing or unreadable target.json leaves targetData null, which forces a full
			// install.
			TargetData targetData = null;
			try {
				targetData = mapper.readValue(readFile(targetDir + "/target.json"), TargetData.class);
			} catch (Exception e) {
			}
			copyDefault();
			List<File> files = new ArrayList<File>();
			search(new File(targetDir + "/package/data"), files);
			Map<String, Long> fileUpdates = new HashMap<String, Long>();
			List<File> newFiles = new ArrayList<File>();
			List<IntentData> data = new ArrayList<IntentData>();
			boolean badTarget = false;
			for (File f : files) {
				// These files are neither recorded in fileUpdates nor uploaded.
				if (f.getName().endsWith("DS_Store")) {
					continue;
				}
				fileUpdates.put(f.getPath(), f.lastModified());
				try {
					// A file not in the record makes get return null, and unboxing that null
					// throws, which sets badTarget and forces a full install; without a record at
					// all nothing is queued here.
					if (targetData != null && f.lastModified() > targetData.getDataInstallLastUpdated().get(f.getPath())) {
						// Files under intent_data are merged into one list for per-intent
						// replacement; every other newer file is queued for upload.
						if (f.getParentFile().getName().equals("intent_data")) {
							data.addAll(mapper.readValue(f, new TypeReference<List<IntentData>>() {
							}));
						} else {
							newFiles.add(f);
						}
					}
				} catch (Exception e) {
					badTarget = true;
				}
			}
			try {
				// badTarget short-circuits, so the ping and change count are skipped.
				if (badTarget || useFullPackage(targetData, fileUpdates)) {
					File f = createPackage();
					installPackage(f);
					if (targetData == null) {
						targetData = new TargetData();
					}
					// Stored so the next run can compare it with the version /ping reports.
					targetData.setPreviousDataVersion(getManifestName());
				} else {
					for (File f : newFiles) {
						// Folders not listed here are ignored on this path.
						switch (f.getParentFile().getName()) {
						case "intents":
							// The intent's seed records are read before the intent is uploaded and
							// posted back right after it.
							CmsObject intent = mapper.readValue(f, CmsObject.class);
							List<IntentData> seeds = getIntentDataForIntent(intent.name, true);
							installDataObject(f, "intents");
							installIntentData(seeds);
							break;
						case "responses":
							installDataObject(f, "responses");
							break;
						case "entities":
							installDataObject(f, "entities");
							break;
						case "segments":
							installDataObject(f, "segments");
							break;
						case "assistants":
							installDataObject(f, "assistants");
							break;
						case "webhooks":
							installDataObject(f, "webhooks");
							break;
						}
					}

					// Groups the changed intent_data records by intent name so that each intent is
					// replaced as a unit.
					Map<String, List<IntentData>> intentNames = new HashMap<String, List<IntentData>>();
					for (IntentData i : data) {
						if (!intentNames.containsKey(i.getIntentName())) {
							intentNames.put(i.getIntentName(), new ArrayList<IntentData>());
						}
						intentNames.get(i.getIntentName()).add(i);
					}
					// For each intent, server records whose ID is absent locally are deleted, then
					// the local list is posted; e.g. local IDs {1,2} and server IDs {1,3} deletes
					// 3 and posts 1 and 2.
					for (String intentName : intentNames.keySet()) {
						List<IntentData> intentsToDelete = new ArrayList<IntentData>();

						List<IntentData> temp = intentNames.get(intentName);
						Set<String> currIDs = new HashSet<String>();
						for (IntentData n : temp) {
							currIDs.add(n.getId());
						}
						List<IntentData> oldData = getIntentDataForIntent(intentName, false);

						for (IntentData old : oldData) {
							if (!currIDs.contains(old.getId())) {
								intentsToDelete.add(old);
							}
						}
						// Skips the DELETE call when every server record still exists locally.
						if (!intentsToDelete.isEmpty()) {
							deleteIntentData(intentsToDelete);
						}
						installIntentData(intentNames.get(intentName));
					}
				}
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				ex.printStackTrace();
				// Rethrowing here skips the target.json update below, so a failed run is retried
				// against the old record next time.
				throw new IllegalArgumentException(ex);
			}
			if (targetData == null) {
				targetData = new TargetData();
			}
			targetData.setDataInstallTarget(apiUrl);
			// These times become the baseline the next run compares file modification times
			// against.
			targetData.setDataInstallLastUpdated(fileUpdates);
			mapper.writeValue(new File(targetDir + "/target.json"), targetData);
		} catch (Exception ex) {
			System.out.println("Error occured!");
			ex.printStackTrace();
			throw new IllegalArgumentException(ex);
		}
	}

}
