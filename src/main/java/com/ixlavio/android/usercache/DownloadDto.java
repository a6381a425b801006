/*
 * Holds one download record: remote and local location, offset, status, attempt count, total
 * length, a cancel flag, type, owner and timestamp. The cancel flag is stored as a Long of 1 or 0,
 * and the nullable offset and cancel flag read back as 0 when unset. The nested
 * DownloadDto.DownloadFactory builds a new record in a fixed starting state from a
 * VideoRecordingDto, with the current user as owner.
 */
package com.ixlavio.android.usercache;

import com.ixlavio.android.util.CommonUtils;

public class DownloadDto {
    private String downloadId;
    private String remoteUrl;
    private String localPath;
    private Long offset;
    private String downloadStatus;
    private Long noOfAttempt;
    private Long totalLength;
    /**
     * Cancel flag kept as a number, 1 for cancelable and 0 for not. The boolean constructor and
     * setter convert to that form, while setAll and setCancelable(long) store the raw value, so
     * isCancelable treats any non-zero value, such as 2, as true.
     */
    private Long cancelable;
    private String type;
    private String owner;
    private Long timestamp;

    public DownloadDto() {
    }

    public DownloadDto(String downloadId, String remoteUrl, String localPath, Long offset, String downloadStatus, Long noOfAttempt,
                       Long totalLength, boolean cancelable, String type, String owner, long timestamp) {
        this.downloadId = downloadId;
        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
        this.offset = offset;
        this.downloadStatus = downloadStatus;
        this.noOfAttempt = noOfAttempt;
        this.totalLength = totalLength;
        this.cancelable = cancelable ? 1L : 0L;
        this.type = type;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    /**
     * Overwrites every field at once without converting anything. Unlike the public constructor,
     * it takes the cancel flag as the stored number rather than a boolean.
     */
    protected void setAll(String downloadId, String remoteUrl, String localPath, Long offset, String downloadStatus, Long noOfAttempt, Long totalLength,
                          Long cancelable, String type, String owner, long timestamp) {
        this.downloadId = downloadId;
        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
        this.offset = offset;
        this.downloadStatus = downloadStatus;
        this.noOfAttempt = noOfAttempt;
        this.totalLength = totalLength;
        this.cancelable = cancelable;
        this.type = type;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getNoOfAttempt() {
        return noOfAttempt;
    }

    public void setNoOfAttempt(long noOfAttempt) {
        this.noOfAttempt = noOfAttempt;
    }

    public Long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public boolean isCancelable() {
        return cancelable == null ? false : cancelable != 0;
    }

    public Long getCancelable() {
        return cancelable == null ? 0L : cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable ? 1L : 0L;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Long getOffset() {
        return offset == null ? new Long(0) : offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setCancelable(long cancelable) {
        this.cancelable = cancelable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "DownloadDto{" +
                "downloadId='" + downloadId + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", localPath='" + localPath + '\'' +
                ", offset=" + offset +
                ", downloadStatus='" + downloadStatus + '\'' +
                ", noOfAttempt=" + noOfAttempt +
                ", totalLength=" + totalLength +
                ", cancelable=" + cancelable +
                ", type='" + type + '\'' +
                ", owner='" + owner + '\'' +
                '}';
    }

    /**
     * Turns other records into new downloads that all share one starting state.
     */
    public static class DownloadFactory {
        /**
         * Converts a video recording into a new download entry.
         */
        public static DownloadDto fromVideoRecording(VideoRecordingDto recording) {
            // Each converted recording starts at offset 0, status "new", not cancelable, 3
            // attempts and total length 0. Id, local and remote locations and type come from the
            // recording, and the owner is the current user.
            DownloadDto download = new DownloadDto();
            download.setOffset(0L);
            download.setDownloadStatus("new");
            download.setCancelable(false);
            download.setDownloadId(recording.getId());
            download.setLocalPath(recording.getFilesLocal());
            download.setNoOfAttempt(3L);
            download.setRemoteUrl(recording.getFilesRemote());
            download.setTotalLength(0L);
            download.setOwner(CommonUtils.getCurrentUserId());
            download.setType(recording.getType());
            // A recording timestamp of null or 0 falls back to the current time in milliseconds
            // multiplied by 1000, so a clock reading of 1,500 ms yields 1,500,000. Any other
            // recording value is kept as is.
            download.setTimestamp((recording.getTimestamp() != null && recording.getTimestamp() != 0) ?
                    recording.getTimestamp() : System.currentTimeMillis() * 1000);
            return download;
        }
    }
}
