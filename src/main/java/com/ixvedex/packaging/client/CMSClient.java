/*
 * Uploads a data file to the endpoint for a given object type and prints the reply; for example,
 * type intent_def posts to /kai/api/v1/intent_def.
 */
package com.ixvedex.packaging.client;

import java.io.File;
import java.io.IOException;

public class CMSClient extends BaseHttpClient {

    public CMSClient(String apiUrl, String secret) {
        super(apiUrl, secret);
    }

    public void installDataObject(File file, String type) throws IOException {
        String apiOutput = post("/kai/api/v1/" + type, file);
        System.out.println("Response:\n" + (apiOutput != null ? apiOutput : ""));
    }

}
