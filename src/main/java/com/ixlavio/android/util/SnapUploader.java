package com.ixlavio.android.util;

import com.ixlavio.android.network.WSFileManager;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SnapUploader {

    private static SnapUploader instance = null;
    /**
     * Keyed by unique name. An entry is removed on verified success or after the final retry.
     */
    private Map<String, UploadRequest> pendingUploads = Collections.synchronizedMap(new HashMap<>());
    ExecutorService executor = Executors.newFixedThreadPool(20);

    private SnapUploader() {
        reset();
    }

    private void reset() {
        executor = Executors.newFixedThreadPool(20);
        pendingUploads = Collections.synchronizedMap(new HashMap<>());
    }


    public static SnapUploader getInstance() {
        if (instance == null) {
            synchronized (SnapUploader.class) {
                instance = new SnapUploader();
            }
        }
        return instance;
    }


    /**
     * Throws when the request, listener, file or remote name is null. The status is set before
     * queuing so progress (the attempts made) starts from 0, in queue.
     */
    public void upload(UploadRequest uploadRequest) throws Exception {

        if (uploadRequest == null || uploadRequest.getListener() == null
                || uploadRequest.getFile() == null
                || uploadRequest.getRemoteName() == null) {
            throw new Exception("Invalid argument");
        }
        synchronized (pendingUploads) {
            uploadRequest.setProgress(0);
            pendingUploads.put(uploadRequest.getUniqueName(), uploadRequest);
        }
        scheduleUpload(uploadRequest);

    }

    public void scheduleUpload(UploadRequest uploadRequest) {
        executor.submit(new UploadTask(uploadRequest));
    }

    class UploadTask implements Callable {

        private UploadRequest request;

        public UploadTask(UploadRequest request) {
            this.request = request;
        }

        public String doUpload() throws Exception {
            try {
                // Progress doubles as the attempt counter. Each attempt adds 1, and retries
                // continue while it is below getRetries().
                request.setProgress(request.getProgress() + 1);
                String url = request.getUrl() + request.getUploadEndpoint();

                UiUtils.logLn("PM : Snap uploding");
                UiUtils.logLn("PM : Snap File Size = "+(request.getFile().length()));

                Map<String, Object> map = new HashMap<>();
                map.put("file", request.getFile());
                map.put("filename", request.getRemoteName());

                WSFileManager wsFileManager = new WSFileManager();
                String downloadUrl = wsFileManager.uploadFileSync(url, map);

                UploadResponse uploadResponse = new UploadResponse();
                uploadResponse.parse(downloadUrl);

                UiUtils.logLn("PM : Snap uploded");
                // Success requires the remote content length to equal the local file length.
                boolean verified = verifyUploadedFile(request.getFile(), uploadResponse.getUrl());
                if (verified) {
                    request.getListener().onUpdate(request.getUniqueName(), UploadRequest.DEFAULT_FLAG_ON, uploadResponse.getUrl());
                    synchronized (pendingUploads) {
                        pendingUploads.remove(request.getUniqueName());
                    }
                    return "SUCCESS";
                }

                // A length mismatch takes the same retry path as a network failure.
                throw new Exception("Invalid file");

            } catch (Exception ex) {
                // A retry resubmits the same request. The listener hears only the final outcome,
                // called outside the map lock.
                if (request.getProgress() < request.getRetries()) {
                    scheduleUpload(request);
                } else {
                    synchronized (pendingUploads) {
                        pendingUploads.remove(request.getUniqueName());

                    }
                    request.getListener().onUpdate(request.getUniqueName(), UploadRequest.DEFAULT_FLAG_OFF, ex.getMessage());
                }
            }
            // Also returned after a retry has been scheduled, not only on final failure.
            return "FAIL";
        }

        @Override
        public Object call() throws Exception {
            return doUpload();
        }
    }

    private boolean verifyUploadedFile(File file, String uploadedUrl) throws Exception{
        ArrayList<String> urls = new ArrayList<>();
        // Without a scheme, http is tried before https, and checking stops at the first match.
        // Connection errors propagate to doUpload's retry handling.
        if (!uploadedUrl.startsWith("http")) {
            urls.add("http://" + uploadedUrl);
            urls.add("https://" + uploadedUrl);
        } else {
            urls.add(uploadedUrl);
        }
        boolean verified = false;
        for (int i = 0; i < urls.size() && !verified; i++) {
            URL url = new URL(urls.get(i));
            URLConnection conn = url.openConnection();
            long size = conn.getContentLength();
            verified = file != null && file.exists() && file.length() == size ? true: false;
            // Closing the stream releases the connection. A length of -1, meaning unknown, never
            // matches, so the check fails.
            conn.getInputStream().close();
        }
        return verified;
    }
}
