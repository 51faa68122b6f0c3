/*
 * Jackson binding where a missing name fails the read, revision_uuid is optional and unknown
 * properties are ignored.
 */
package com.ixvedex.packaging.data.docs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CmsObject {
    @JsonProperty(required = true)
    public String name;
    public String revision_uuid;
}
