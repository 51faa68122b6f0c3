/*
 * Posts to /ping and returns the data version from the version_info object in the JSON reply.
 */
package com.ixvedex.packaging.client;

import com.ixvedex.packaging.data.PingResponse;

import java.io.IOException;

public class PingClient extends BaseHttpClient {

    public PingClient(String apiUrl, String secret) {
        super(apiUrl, secret);
    }

    public String getPingDataVersion() throws IOException {
        // The ping is sent as a POST with no body, not as a GET.
        String apiOutput = post("/ping");
        PingResponse ping = mapper.readValue(apiOutput, PingResponse.class);
        return ping.version_info.getDataVersion();
    }

}
