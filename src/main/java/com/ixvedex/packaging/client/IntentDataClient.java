/*
 * Reads, installs and deletes intent data through the /kai/api/v1/intent_data endpoint, sending
 * JSON text as request bodies and parsing lookups into IntentData lists with the shared mapper.
 */
package com.ixvedex.packaging.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixvedex.packaging.data.docs.IntentData;

import java.io.IOException;
import java.util.List;

public class IntentDataClient extends BaseHttpClient {

    public IntentDataClient(String apiUrl, String secret) {
        super(apiUrl, secret);
    }


    public List<IntentData> getIntentDataForIntent(String intent, boolean seed) throws IOException {
        // The intent name is appended as given; intent greet with seed true gives
        // /kai/api/v1/intent_data?intent_name=greet&scope=seed.
        String fullPath= "/kai/api/v1/intent_data?intent_name=" + intent;
        if (seed) {
        	fullPath += "&scope=seed";
        }
        return mapper.readValue(get(fullPath), new TypeReference<List<IntentData>>(){});
    }

    public void deleteIntentData(String intentData) throws IOException {
        delete("/kai/api/v1/intent_data", intentData);
    }

    public void installIntentData(String intentData) throws IOException {
        post("/kai/api/v1/intent_data", intentData);
    }
}
