package com.ixlavio.android.network;

import com.ixlavio.android.service.http.HTTPServiceAPI;

/**
 * How WSManager and WSPoolManager send one request: the address (base URL and an optional sub
 * path), the HTTP method ("get" or null for GET, anything else POST), the body's content type,
 * and the progress dialog WSManager may show. The default is a GET to the web service
 * (HTTPServiceAPI.URL, as the settings set it) with no dialog: the settings screens pass an
 * application context, which cannot show one.
 */
public class WSConfig {

    /**
     * The Content-Type header value is the constant's toString().
     */
    public enum ContentType {
        APPLICATION_JSON("application/json"),
        APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded");

        private final String value;

        ContentType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final String baseURL;
    private final String subURL;
    private String method;
    private ContentType contentType;
    private boolean dialogEnabled = false;
    private boolean dialogCancellable = true;
    private String dialogTitle;
    private String dialogMessage;

    public WSConfig() {
        this(HTTPServiceAPI.URL, null);
    }

    public WSConfig(String baseURL, String subURL) {
        this.baseURL = baseURL;
        this.subURL = subURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public String getSubURL() {
        return subURL;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public boolean isDialogEnabled() {
        return dialogEnabled;
    }

    public boolean isDialogCancellable() {
        return dialogCancellable;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }
}
