/*
 * Sends one HTTP request from a config and a data map, then passes the reply text back through a
 * WSCallback. Call the constructor, registerCallback and updateDefaultConfig before execute, since
 * the config and callback are read during the task's lifecycle. The method name picks the request
 * shape. GET puts the data in the query string. Any other method is sent as a POST whose body is
 * JSON for APPLICATION_JSON and a URL-encoded form otherwise.
 */
package com.ixlavio.android.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.ixlavio.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;

/**
 * The request is built from the config and data given before execute; the strings passed to
 * execute are not read. onPreExecute runs on the UI thread and shows the dialog. doInBackground
 * performs the request. onPostExecute hands the body, or null when the request failed, to the
 * callback.
 */
public class WSManager extends AsyncTask<String, Map<String, Object>, String> {

    private ProgressDialog progressDialog;
    private Context context;
    private WSConfig config;
    private WSCallback wsCallback;
    private Map<String, Object> data;

    public WSManager(Context context, Map<String, Object> data) {
        this.context = context;
        this.data = data;
    }

    public void registerCallback(WSCallback wsCallback) {
        this.wsCallback = wsCallback;
    }

    public void updateDefaultConfig(WSConfig config) {
        // Must be set before execute; if none was set, onPreExecute falls back to a default
        // WSConfig.
        this.config = config;
    }

    @Override
    protected void onPreExecute() {
        if (config == null) {
            config = new WSConfig();
        }
        // The dialog is always created but shown only when enabled; onPostExecute dismisses it in
        // both cases.
        progressDialog = new ProgressDialog(context);
        if (!config.isDialogCancellable()) {
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (config.getDialogTitle() != null) {
            progressDialog.setTitle(config.getDialogTitle());
        }
        if (config.getDialogMessage() != null) {
            progressDialog.setMessage(config.getDialogMessage());
        } else {
            progressDialog.setMessage(context.getString(R.string.please_wait_));
        }
        if (config.isDialogEnabled()) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String responseBody = null;
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            HttpClientParams.setRedirecting(basicHttpParams, true);
            // No method means GET. Anything that is not "get", ignoring case, goes out as a POST,
            // so "PUT" is sent as a POST.
            String method = config.getMethod();
            if (method == null) {
                method = "get";
            }
            String url = config.getBaseURL();
            if (config.getSubURL() != null) {
                url = url + config.getSubURL();
            }
            HttpResponse response = null;
            if (method.equalsIgnoreCase("get")) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                if (data != null && !data.isEmpty()) {
                    for (String key : data.keySet()) {
                        // Values become text by string concatenation, so a null value is sent as
                        // "null".
                        nameValuePairs.add(new BasicNameValuePair(key, data.get(key) + ""));
                    }
                }
                // The "?" is added even with no data, leaving a trailing "?". A map of {q: "a b"}
                // gives "?q=a+b".
                url = url + "?" + URLEncodedUtils.format(nameValuePairs, "utf-8");
                HttpGet httpGet = new HttpGet(url);
                httpGet.setParams(basicHttpParams);
                response = httpClient.execute(httpGet);
            } else {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setParams(basicHttpParams);
                if (config != null && config.getContentType() != null) {
                    // The header carries the ContentType's toString, whichever type is set.
                    httpPost.setHeader("Content-Type", config.getContentType().toString());
                }
                if (config != null && config.getContentType() != null && config.getContentType() == WSConfig.ContentType.APPLICATION_JSON) {
                    // The whole data map is serialized by Gson; a null map becomes the JSON text
                    // null.
                    String jsonString = new Gson().toJson(data);
                    httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));
                } else {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    if (data != null && !data.isEmpty()) {
                        for (String key : data.keySet()) {
                            nameValuePairs.add(new BasicNameValuePair(key, data.get(key) + ""));
                        }
                    }
                    // This constructor uses HttpClient's default charset, ISO-8859-1, unlike the
                    // UTF-8 used for the GET query string.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                }
                response = httpClient.execute(httpPost);
            }

            // The body is read whatever the status code, so an error page reaches the callback
            // just like a successful reply.
            if (response != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(),
                                "UTF-8"));
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped when the lines are joined.
                        stringBuilder = stringBuilder.append(line);
                    }
                    responseBody = stringBuilder.toString();
                } finally {
                    reader.close();
                }
            } else {
                responseBody = "";
            }
        } catch (Exception e) {
            // Errors reach the callback as null; a reply, even an empty one, is never null.
            responseBody = null;
        } finally {
            if (httpClient != null) {
                // Shutting down the connection manager releases the connection whether the request
                // succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return responseBody;
    }

    private <T> T parseJSON(String json, Class<T> aClass) {
        return new Gson().fromJson(json, aClass);
    }

    @Override
    protected void onPostExecute(String s) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (wsCallback != null) {
            wsCallback.onResponse(context, s);
        }
    }

    @Override
    protected void onProgressUpdate(Map<String, Object>... values) {

    }
}
