/*
 * Public-field holder for a packaging result: status code, message and exception text, a named
 * object's url, size and bucket, four ConflictInformation lists, and raw JSON errors and warnings.
 */
package com.ixvedex.packaging.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class PackagingResponse {
    public int code;
    public String message;
    public String exception;
    public String name;
    public String url;
    public Long size;
    public String bucket_name;
    public List<ConflictInformation> added;
    public List<ConflictInformation> updated;
    public List<ConflictInformation> unchanged;
    public List<ConflictInformation> removed;
    public JsonNode errors;
    public JsonNode warnings;
}
