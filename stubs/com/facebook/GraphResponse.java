package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the JSON text of a Graph answer, or null when the
 * request failed.
 */
public class GraphResponse {

    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
