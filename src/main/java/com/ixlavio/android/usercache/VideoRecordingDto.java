/*
 * Holds one video-recording row and builds such rows from the sources the app receives:
 * auto-recording item lists, video chat messages, group recordings and one-to-one call recordings.
 * Every factory marks the record "new" and stamps the current user as owner. The id is a source id
 * plus "_" plus that owner, so the same recording yields a separate row for each signed-in user.
 * The local file path is derived from the remote one, usually as the remote path's last segment
 * placed in the video directory.
 */
package com.ixlavio.android.usercache;

import com.ixlavio.android.model.OnetoOneCallRecording;
import com.ixlavio.android.model.VideoRecording;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smackx.packet.AutoRecordingItems;

public class VideoRecordingDto {

    private String id;
    /**
     * Boxed here but set only through primitive long parameters, so it stays null only on an
     * object made with the no-argument constructor and never set.
     */
    private Long timestamp;
    private String filesLocal;
    private String filesRemote;
    private String len;
    private String mode;
    private String callid;
    private String hostid;
    private String type;
    private String status;
    private String owner;


    public VideoRecordingDto() {
    }

    public VideoRecordingDto(String id, long timestamp, String filesLocal, String filesRemote, String len, String mode, String callid, String hostid, String type, String status, String owner) {
        this.id = id;
        this.timestamp = timestamp;
        this.filesLocal = filesLocal;
        this.filesRemote = filesRemote;
        this.len = len;
        this.mode = mode;
        this.callid = callid;
        this.hostid = hostid;
        this.type = type;
        this.status = status;
        this.owner = owner;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long dateTime) {
        this.timestamp = dateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilesLocal() {
        return filesLocal;
    }

    public void setFilesLocal(String filesLocal) {
        this.filesLocal = filesLocal;
    }

    public String getFilesRemote() {
        return filesRemote;
    }

    public void setFilesRemote(String filesRemote) {
        this.filesRemote = filesRemote;
    }

    public String getLen() {
        return len;
    }

    public void setLen(String len) {
        this.len = len;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCallid() {
        return callid;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getHostid() {
        return hostid;
    }

    public void setHostid(String hostid) {
        this.hostid = hostid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class Factory {

        /**
         * Builds one DTO per auto item; for item id "abc", user "7" and files "rec/x/clip.mp4",
         * the id is "abc_7" and the local file is clip.mp4 in the video directory.
         */
        public static List<VideoRecordingDto> fromAutoItems(AutoRecordingItems autoItems) {
            List<VideoRecordingDto> list = null;
            VideoRecordingDto dto = null;
            list = new ArrayList<>();
            for (AutoRecordingItems.Item item : autoItems.getItems()) {
                dto = new VideoRecordingDto();
                dto.setOwner(CommonUtils.getCurrentUserId());
                dto.setStatus("new");
                dto.setType(VideoRecordingDao.RecordingType.TYPE_AUTO);
                dto.setHostid(item.hostid);
                dto.setCallid(item.callid);
                dto.setFilesRemote(item.files);
                dto.setId(item.id + "_" + dto.getOwner());
                dto.setLen(item.len);
                dto.setTimestamp(item.timestamp);

                // The substring keeps the leading slash ("/clip.mp4"), and File(parent, child)
                // joins it under the directory instead of treating it as an absolute path.
                dto.setFilesLocal(new File(CommonUtils.getVideoFileDirPath(), item.files.substring(item.files.lastIndexOf("/"))).getAbsolutePath());
                list.add(dto);
            }
            return list;
        }

        /**
         * Sets the same fields as fromAutoItems but keys them by id; when two items share an id,
         * only the later one stays in the map.
         */
        public static Map<String, VideoRecordingDto> mapFromAutoItems(AutoRecordingItems autoItems) {
            Map<String, VideoRecordingDto> map = null;
            VideoRecordingDto dto = null;
            map = new HashMap<>();
            for (AutoRecordingItems.Item item : autoItems.getItems()) {
                dto = new VideoRecordingDto();
                dto.setOwner(CommonUtils.getCurrentUserId());
                dto.setStatus("new");
                dto.setType(VideoRecordingDao.RecordingType.TYPE_AUTO);
                dto.setHostid(item.hostid);
                dto.setCallid(item.callid);
                dto.setFilesRemote(item.files);
                dto.setId(item.id + "_" + dto.getOwner());
                dto.setLen(item.len);
                dto.setTimestamp(item.timestamp);

                dto.setFilesLocal(new File(CommonUtils.getVideoFileDirPath(), item.files.substring(item.files.lastIndexOf("/"))).getAbsolutePath());
                map.put(dto.id, dto);
            }
            return map;
        }

        /**
         * Produces exactly the ids fromAutoItems assigns, in item order, without building DTOs.
         */
        public static List<String> getAutoRecordingIds(AutoRecordingItems autoItems) {
            List<String> list = null;
            list = new ArrayList<>();
            for (AutoRecordingItems.Item item : autoItems.getItems()) {
                list.add(item.id + "_" + CommonUtils.getCurrentUserId());
            }
            return list;
        }

        /**
         * Collects ids in list order; passing a null list throws NullPointerException.
         */
        public static List<String> getIds(List<VideoRecordingDto> dto) {
            List<String> list = null;
            list = new ArrayList<>();
            for (VideoRecordingDto item : dto) {
                list.add(item.getId());
            }
            return list;
        }

        public static VideoRecordingDto fromVideoMessage(VideoMessage message) {
            VideoRecordingDto dto = new VideoRecordingDto();
            dto.setStatus("new");
            dto.setOwner(CommonUtils.getCurrentUserId());
            // A zero message timestamp is replaced by the current time in milliseconds times 1000,
            // the same scale the other factories use.
            dto.setTimestamp(message.getTimestamp() == 0 ? System.currentTimeMillis() * 1000 : message.getTimestamp());
            dto.setType(message.getType());
            dto.setLen(message.getLen() + "");
            dto.setCallid(message.getCallId());
            // Only the first file is kept: the loop breaks after one pass, and with no files
            // filesRemote stays null.
            for (String file : message.getFiles()) {
                dto.setFilesRemote(file);
                break;
            }
            dto.setFilesLocal(new File(CommonUtils.getVideoFileDirPath(), dto.getFilesRemote().substring(dto.getFilesRemote().lastIndexOf("/"))).getAbsolutePath());
            dto.setHostid(message.getHostId());
            // The id is built from the message's group id, so later messages for the same group
            // and user produce the same id.
            dto.setId(message.getGroupid() + "_" + dto.getOwner());
            dto.setMode(message.getMode() + "");
            return dto;
        }

        public static VideoRecordingDto fromVideoRecording(VideoRecording videoRecording) {
            VideoRecordingDto dto = new VideoRecordingDto();
            dto.setStatus("new");
            dto.setOwner(CommonUtils.getCurrentUserId());
            dto.setTimestamp(System.currentTimeMillis() * 1000);
            dto.setType(VideoRecordingDao.RecordingType.TYPE_MANUAL_GROUP_RECORDING);
            dto.setLen("O");
            dto.setCallid(videoRecording.callId);
            dto.setFilesRemote(videoRecording.url);
            dto.setFilesLocal(new File(CommonUtils.getVideoFileDirPath(), dto.getFilesRemote().substring(dto.getFilesRemote().lastIndexOf("/"))).getAbsolutePath());
            // Keeps the part of the recipient address before "@": for "55@host" the host id is
            // "55", and an address without "@" is kept whole.
            dto.setHostid(videoRecording.to.split("@")[0]);
            dto.setId(videoRecording.uuid + "_" + dto.getOwner());
            dto.setMode("-1");
            return dto;
        }

        public static VideoRecordingDto fromOneToOneCallRecording(OnetoOneCallRecording oneToOneCall) {
            VideoRecordingDto dto = new VideoRecordingDto();
            dto.setStatus("new");
            dto.setOwner(CommonUtils.getCurrentUserId());
            dto.setTimestamp(System.currentTimeMillis() * 1000);
            dto.setType(VideoRecordingDao.RecordingType.TYPE_MANUAL_PRIVATE_CALL_RECORDING);
            dto.setLen("O");
            dto.setCallid(oneToOneCall.callId);
            dto.setHostid(oneToOneCall.getUserId() + "");
            // The source id comes from getrId, and the host id comes from getUserId.
            dto.setId(oneToOneCall.getrId() + "_" + dto.getOwner());
            dto.setMode("-1");
            String url = oneToOneCall.getRemoteLocalFile().getUrl();
            // A URL containing the S3 host is stored as given, and only its last segment is used
            // for the local file. Any other URL is treated as a server-relative path, prefixed
            // with DOWNLOAD_URL, and resolved locally through localVideoFilePath.
            if (!url.contains("s3.amazonaws.com")) {
                dto.setFilesRemote(HTTPServiceAPI.DOWNLOAD_URL + url);
                dto.setFilesLocal(localVideoFilePath(url));
            } else {
                String remoteUrl = url;
                url = url.substring(url.lastIndexOf("/"));
                dto.setFilesRemote(remoteUrl);
                dto.setFilesLocal(new File(CommonUtils.getVideoFileDirPath(), url).getAbsolutePath());
            }
            return dto;
        }

        /**
         * Resolves a relative path under the video directory and keeps subfolders only when the
         * canonical result stays inside that directory. For "a/clip.mp4" it returns
         * dir/a/clip.mp4. For "../x/clip.mp4" the canonical path escapes, so it falls back to
         * dir/clip.mp4. An IOException from canonicalization also takes the fallback.
         */
        private static String localVideoFilePath(String relativePath) {
            String dirPath = CommonUtils.getVideoFileDirPath();
            File file = new File(dirPath, relativePath);
            try {
                String basePath = new File(dirPath).getCanonicalPath();
                // The separator is appended so that a sibling folder whose name merely begins with
                // the directory name does not pass the prefix test.
                if (file.getCanonicalPath().startsWith(basePath + File.separator)) {
                    return file.getAbsolutePath();
                }
            } catch (IOException e) {
                // resolved below from the file name alone
            }
            return new File(dirPath, new File(relativePath).getName()).getAbsolutePath();
        }

    }
}
