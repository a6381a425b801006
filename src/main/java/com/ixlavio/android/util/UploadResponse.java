package com.ixlavio.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the web service's s3upload method: {"url": "<where the stored file is served>"}.
 * getUrl() is null when the answer holds no URL, which the uploaders treat as a failed try.
 */
public class UploadResponse {

    private String url;

    public void parse(String response) {
        url = null;
        if (response == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response.trim());
            String value = json.optString("url", null);
            if (value != null && value.trim().length() > 0) {
                url = value.trim();
            }
        } catch (JSONException e) {
            Log.ERROR("UploadResponse", "not an upload answer: " + response);
        }
    }

    public String getUrl() {
        return url;
    }
}
