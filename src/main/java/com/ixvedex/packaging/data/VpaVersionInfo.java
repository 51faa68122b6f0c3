package com.ixvedex.packaging.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class defines both the build and data version of the running assistant.
 */
public class VpaVersionInfo {

	@JsonProperty("app_version")
	protected String appVersion;
	
	@JsonProperty("app_name")
	protected String appName;
	
	@JsonProperty("api_version")
	protected String apiVersion;			// The json API version

	@JsonProperty("build_id")
	protected String buildId;				// The long version tag

	@JsonProperty("model_version")
	protected String modelVersion;

	@JsonProperty(value="git_hash")
	protected String gitHash;				// Git commit hash

	@JsonProperty(value="git_branch")
	protected String gitBranch;			// Git branch
	
	@JsonProperty(value="kai_platform_version")
	protected String kaiPlatformVersion;		// The platform version number

	@JsonProperty(value="app_locale")
	protected String appLocale;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty(value="data_version")
	protected String dataVersion;			// Returned by ping endpoint

	public static final String DEFAULT_API_VERSION = "0.1";

	/**
	 * Default constructor
	 */
	public VpaVersionInfo() {
	}

	/**
	 * Set or get the app version.
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getAppVersion() {
		return this.appVersion;
	}

	/**
	 * Set or get the app name.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppName() {
		return this.appName;
	}

	/**
	 * Set or get the API version.
	 */
	@JsonProperty(value="api_version")
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
	@JsonProperty(value="api_version")
	public String getApiVersion() {
		return this.apiVersion;
	}

	/**
	 * Set or get the build ID.
	 */
	public void setBuildId(String buildId) {
		this.buildId = buildId;
	}
	public String getBuildId() {
		return this.buildId;
	}

	/**
	 * Set or get the model version.
	 */
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}
	public String getModelVersion() {
		return this.modelVersion;
	}

	/**
	 * Set or get the git commit hash.
	 */
	public void setGitHash(String gitHash) {
		this.gitHash = gitHash;
	}
	public String getGitHash() {
		return this.gitHash;
	}

	/**
	 * Set or get the git branch.
	 */
	public void setGitBranch(String gitBranch) {
		this.gitBranch = gitBranch;
	}
	public String getGitBranch() {
		return this.gitBranch;
	}

	/**
	 * Set or get the KAI platform version.
	 */
	public void setKaiPlatformVersion(String kaiPlatformVersion) {
		this.kaiPlatformVersion = kaiPlatformVersion;
	}
	public String getKaiPlatformVersion() {
		return this.kaiPlatformVersion;
	}

	/**
	 * Set or get the locale.
	 */
	public void setAppLocale(String appLocale) {
		this.appLocale = appLocale;
	}
	public String getAppLocale() {
		return this.appLocale;
	}
	
	public void setApi_version(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}
	
	@JsonIgnore
	public String getVersionString()
	{
		if(this.getApiVersion() != null && !this.getApiVersion().isEmpty())
			return this.getApiVersion();
		
		return DEFAULT_API_VERSION;
		
	}

	public String getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(String dataVersion) {
		this.dataVersion = dataVersion;
	}

}
