package com.ixlavio.android.util;

import com.ixlavio.android.service.http.HTTPServiceAPI;

import java.io.File;
import java.util.UUID;

/**
 * One file upload: the local file, the name it gets on the server, the target url and endpoint,
 * progress and retry count.
 */
public final class UploadRequest {

    /** request not yet sent, this can be the initial state */
    public static String STATUS_IN_QUEUE = "IN_QUEUE";
    /** a request that is in progress */
    public static String STATUS_ON_PROGRESS = "ON_PROGRESS";
    /** a request that is fully completed - no errors */
    public static String STATUS_COMPLETED = "COMPLETED";

    /** flag values */
    public static int DEFAULT_FLAG_ON = 1;
    public static int DEFAULT_FLAG_OFF = 0;

    private UploadRequest() {}

    /**
     * Constructor
     * 
     * @param uniqueName the unique name to be associated with this upload task.
     * @param file the actual file object that should be uploaded.
     * @param progressListener listener for progress changes in upload
     * @param remoteName the name of the file once uploaded
     */
    public UploadRequest(String uniqueName, File file, String remoteName,
            UploadListener progressListener) {
        this.uniqueName = uniqueName;
        this.file = file;
        this.remoteName = remoteName;
        this.listener = progressListener;
        // Every request starts with 3 retries.
        this.retries = 3;
    }

    /** upload listener */
    private UploadListener listener;
    /** the unique name assigned to this upload request */
    private String uniqueName;
    /** the url to send to */
    private String url;
    /** endpoint for this upload mechanism */
    private String uploadEndpoint;
    /** the file to be uploaded */
    private File file;
    /** the name of the file once uploaded to the server */
    private String remoteName;
    /** key of the request */
    private String requestKey;
    /** done progress of upload */
    private int progress;
    /** number of retries */
    private int retries;

    /**
     * Package-private: only code in this package updates progress and the request key.
     */
    void setProgress(int p) {
        progress = p;
    }

    void setRequestKey(String r) {
        requestKey = r;
    }

    public int getProgress() {
        return progress;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    public interface UploadListener {

        /**
         * Update status of the upload task through the upload side.
         * 
         * @param uniqueName the unique name associated with this upload task
         * @param status the current status of the task
         * @param response the response that was received
         */
        public abstract void onUpdate(String uniqueName, int status, Object response);

    }

    public String getUniqueName() {
        return uniqueName;
    }

    public UploadListener getListener() {
        return listener;
    }

    public String getUrl() {
        return url;
    }

    public String getUploadEndpoint() {
        return uploadEndpoint;
    }

    public File getFile() {
        return file;
    }

    public String getRemoteName() {
        return remoteName;
    }

    /**
     * This method returns an upload request object given the file.
     * 
     * @param file the file to be uploaded
     * @return the upload request
     */
    public static UploadRequest createUpload(File file, UploadListener listener) {
        long fileLength = file.length();
        String uniqueName = file.getName();

        String extension;
        if (uniqueName.lastIndexOf(".") != -1) {
            extension = uniqueName.substring(uniqueName.lastIndexOf("."), uniqueName.length());
        } else {
            extension = "";
        }

        uniqueName = UUID.randomUUID().toString() + extension;
        // The generated name is also used as the remote name.
        UploadRequest request = new UploadRequest(uniqueName, file, uniqueName, listener);
        // url and uploadEndpoint have no setters, so only these factories fill them in. The public
        // constructor leaves both null.
        request.url = HTTPServiceAPI.URL;
        request.uploadEndpoint = HTTPServiceAPI.UPLOAD_FILE;
        return request;
    }

    /**
     * This method returns an upload request object given the file.
     * 
     * @param identifierPrefix prefix put in front of the generated file name
     * @param file the file to be uploaded
     * @return the upload request
     */
    public static UploadRequest createUpload(String identifierPrefix, File file,
            UploadListener listener) {
        long fileLength = file.length();
        String uniqueName = file.getName();

        String extension;
        if (uniqueName.lastIndexOf(".") != -1) {
            extension = uniqueName.substring(uniqueName.lastIndexOf("."), uniqueName.length());
        } else {
            extension = "";
        }

        // Example: prefix "avatar" and file "me.png" give "avatar_<uuid>_<current millis>.png".
        uniqueName = identifierPrefix
                + "_" + UUID.randomUUID().toString() + "_"
                + System.currentTimeMillis() + extension;
        UploadRequest request = new UploadRequest(uniqueName, file, uniqueName, listener);
        request.url = HTTPServiceAPI.URL;
        request.uploadEndpoint = HTTPServiceAPI.UPLOAD_FILE;
        return request;
    }

}
