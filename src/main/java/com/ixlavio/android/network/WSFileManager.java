/*
 * Moves files over HTTP. upload sends a multipart POST built from a map of files and strings and
 * returns the trimmed response text. downloadFileSync fetches a URL to a local path, trying http
 * and then https when no scheme is given. A static stop flag, set by doForceStop, cuts off a
 * running download. ConvertToImage decodes Base64 text into a Bitmap.
 */
package com.ixlavio.android.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.ixlavio.android.util.UiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class WSFileManager {

    /**
     * Shared by all instances; set by doForceStop and cleared when a download starts.
     */
    private static volatile boolean stop = false;

    /**
     * Affects whichever download is running in any instance. Because downloadFileSync clears the
     * flag when it starts, a stop issued before a download begins has no effect on it.
     */
    public static void doForceStop() {
        stop = true;
    }

    /**
     * Each call creates its own client and shuts it down in the finally block, even when the
     * request or the body check fails.
     */
    public String upload(String url, Map<String, Object> params) throws Exception {
        String result = null;
        String responseBody = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpClientParams.setRedirecting(basicHttpParams, true);
        httpPost.setParams(basicHttpParams);
        try {
            MultipartEntity multipartEntity = new MultipartEntity();
            if (params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    // Only File and String values become parts: an Integer is skipped, as is a
                    // File that is missing or is not a regular file, all without error.
                    if (value instanceof File) {
                        File file = (File)value;
                        if (file.isFile() && file.exists()) {
                            multipartEntity.addPart(key, new FileBody(file));
                        }
                    } else if (value instanceof String) {
                        multipartEntity.addPart(key, new StringBody(value.toString()));
                    }
                }
            }
            httpPost.setEntity(multipartEntity);
            Log.v("", "PG: AWS: Upload: Requesting: " + httpPost.getRequestLine());
            HttpResponse response = httpClient.execute(httpPost);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(),
                            "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so a body of "a\nb" becomes "ab".
                stringBuilder = stringBuilder.append(line);
            }
            String rawBody = stringBuilder.toString();
            responseBody = rawBody.trim();
            Log.v("", "PG: AWS: Upload: responseBody:" + rawBody);
            // A body that is empty or only whitespace makes the method throw rather than return an
            // empty string.
            if (responseBody != null && !responseBody.isEmpty()) {
                result = responseBody;
            } else {
                throw new Exception("Invalid ws response.");
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    public String uploadFileSync(String url, Map<String, Object> params) throws Exception {
        // Runs on the calling thread, so it must not be called from the UI thread.
        return upload(url, params);
    }


    public void uploadFleAsync(String url, Map<String, Object> params) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }
        }.execute();
    }


    /*
     @param - String url, the url of the file to download.
     @param - String mediaPath, the local media path where to save the new file
     */
    public void downloadFileSync(String url, String mediaPath) throws Exception {
        UiUtils.logLn("PG: FINAL URL: " + url);
        stop = false;
        List<String> urlsList = new ArrayList<String>();
        // A value with no scheme is tried as http first, then https. Any string starting with
        // "http" is used unchanged.
        if (!url.startsWith("http")) {
            urlsList.add("http://" + url);
            urlsList.add("https://" + url);
        } else {
            urlsList.add(url);
        }
        boolean weHaveSuccess = false;
        // The loop stops at the first 200 reply, and a non-200 reply moves on to the next URL.
        // There is no catch, so an exception on the http attempt ends the method before https is
        // tried. If neither URL answers 200, the method returns normally without writing a file.
        for (int i = 0; i < urlsList.size() && !weHaveSuccess; i++) {
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection urlConnection = null;
            try {
                URL u = new URL(urlsList.get(i));
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    byte[] buffer = new byte[4096];
                    // The file is created only after a 200 reply and replaces any existing file at
                    // mediaPath.
                    os = new FileOutputStream(mediaPath);
                    int len;
                    // stop is checked after each read of up to 4096 bytes. A stopped download
                    // still reaches weHaveSuccess = true and leaves a partial file.
                    while ((len = is.read(buffer)) > 0 && !stop) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    weHaveSuccess = true;
                }
            } finally {
                // Close failures are ignored, and the connection is disconnected either way.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException ignore) {
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    public static Bitmap ConvertToImage(String image) {
        // Malformed Base64 makes decode throw IllegalArgumentException, while bytes that are not
        // an image make decodeByteArray return null.
        byte[] imageAsBytes = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }
}
