/*
 * Exports a package by posting a JSON request to the create endpoint, and installs one by
 * uploading the file as multipart to the replace endpoint in apply mode.
 */
package com.ixvedex.packaging.client;

import java.io.File;
import java.io.IOException;

public class PackageClient extends BaseHttpClient {

    public PackageClient(String apiUrl, String secret) {
        super(apiUrl, secret);
    }
    
    public String exportPackage(String packageRequest) throws IOException {
        return post("/kai/api/v1/package/create", packageRequest);
    }


    public String installPackage(File packageLocation) throws IOException {
        return postMultiPart("/kai/api/v1/package/replace?mode=apply", packageLocation);
    }

}
