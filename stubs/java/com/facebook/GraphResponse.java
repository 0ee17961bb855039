// A stand-in for Facebook's GraphResponse, written for this app: holds the JSON answer.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + json + "}";
    }
}
