/*
 * Plain bean that Jackson binds to and from JSON whose keys mix underscores and hyphens. Each
 * field, its getter and its setter carry the same JsonProperty key, so reading and writing agree
 * on the names.
 */
package com.ixvedex.packaging;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class TargetData {

  /**
   * Every field starts as null and stays null when its key is absent from the JSON.
   */
  @JsonProperty("revision_hash")
  private String revisionHash;
  @JsonProperty("model_path")
  private String modelPath;
  /**
   * Hyphenated keys such as this one can only be bound through the annotation. The map's values
   * bind as Long.
   */
  @JsonProperty("data_install-last_updated")
  private Map<String, Long> dataInstallLastUpdated;
  @JsonProperty("data_install-target")
  private String dataInstallTarget;
  @JsonProperty("previous-data-version")
  private String previousDataVersion;

  /**
   * @return The revisionHash
   */
  @JsonProperty("revision_hash")
  public String getRevisionHash() {
    return revisionHash;
  }

  /**
   * @param revisionHash The revision_hash
   */
  @JsonProperty("revision_hash")
  public void setRevisionHash(String revisionHash) {
    this.revisionHash = revisionHash;
  }

  /**
   * @return The modelPath
   */
  @JsonProperty("model_path")
  public String getModelPath() {
    return modelPath;
  }

  /**
   * @param modelPath The model_path
   */
  @JsonProperty("model_path")
  public void setModelPath(String modelPath) {
    this.modelPath = modelPath;
  }

  /**
   * @return The dataInstallLastUpdated
   */
  @JsonProperty("data_install-last_updated")
  public Map<String, Long> getDataInstallLastUpdated() {
    // Returns the stored map itself, so changes a caller makes to it show up in this object.
    return dataInstallLastUpdated;
  }

  /**
   * @param dataInstallLastUpdated The data_install-last_updated
   */
  @JsonProperty("data_install-last_updated")
  public void setDataInstallLastUpdated(Map<String, Long> dataInstallLastUpdated) {
    // Stores the given map reference as it is, and it may be null.
    this.dataInstallLastUpdated = dataInstallLastUpdated;
  }

  /**
   * @return The dataInstallTarget
   */
  @JsonProperty("data_install-target")
  public String getDataInstallTarget() {
    return dataInstallTarget;
  }

  /**
   * @param dataInstallTarget The data_install-target
   */
  @JsonProperty("data_install-target")
  public void setDataInstallTarget(String dataInstallTarget) {
    this.dataInstallTarget = dataInstallTarget;
  }

  /**
   * @return The previousDataVersion
   */
  @JsonProperty("previous-data-version")
  public String getPreviousDataVersion() {
    return previousDataVersion;
  }

  /**
   * @param previousDataVersion The previous-data-version
   */
  @JsonProperty("previous-data-version")
  public void setPreviousDataVersion(String previousDataVersion) {
    this.previousDataVersion = previousDataVersion;
  }

}
