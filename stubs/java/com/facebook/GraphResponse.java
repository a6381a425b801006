/*
 * Stand-in for the Facebook Android SDK's Graph API response (com.facebook.GraphResponse): the
 * answer the stand-in gives to a request, with the JSON object or the error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookException error;

    GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
