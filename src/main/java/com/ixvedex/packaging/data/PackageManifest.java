/*
 * Holds package manifest details as public fields named after their JSON keys, such as
 * platform_version and include_models.
 */
package com.ixvedex.packaging.data;

public class PackageManifest {
    public String name;
    public String type;
    public String platform_version;
    public boolean liveupdate;
    public String created_by;
    public String created_at;
    public String description;
    public String include_intent_data;

    public String include_models;
}
