/*
 * Stands in for the app's web service (the maker's "mservice" backend, which can't be had).
 * One request per operation: GET or POST <base>?method=<name> with the arguments as query or
 * form fields (multipart for s3upload). The answer is JSON: the result itself, whose object keys
 * are the field names of the app's model classes, dates as milliseconds since the epoch, byte
 * arrays as Base64 text. A refused request answers HTTP 400 (unknown user, wrong password,
 * missing record) and an unknown method 404, each with {"error": "<text>"}. Every answer is
 * worked out from the shared BackendState.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.BackendState.Call;
import backend.BackendState.Comment;
import backend.BackendState.Device;
import backend.BackendState.Event;
import backend.BackendState.FeedItem;
import backend.BackendState.Gift;
import backend.BackendState.Group;
import backend.BackendState.Notification;
import backend.BackendState.PointsEntry;
import backend.BackendState.StoredFile;
import backend.BackendState.User;
import backend.BackendState.Video;

public class WebService implements HttpHandler {

    /** Rows per page of every paged list. */
    public static final int PAGE = 10;

    /** A request the service refuses: answered with this status and {"error": message}. */
    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final BackendState state;
    /** Where stored files are served from, e.g. http://127.0.0.1:8080/downloads/ */
    private final String downloadBase;
    private final Gson gson = new Gson();

    public WebService(BackendState state, String downloadBase) {
        this.state = state;
        this.downloadBase = downloadBase;
    }

    /** The arguments of one request. */
    static class Req {
        final Map<String, String> p = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        String s(String name) {
            String v = p.get(name);
            return v != null ? v : "";
        }

        int i(String name) {
            String v = p.get(name);
            if (v == null || v.trim().isEmpty()) {
                return 0;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Refused(400, name + " is not a number: " + v);
            }
        }

        long l(String name) {
            String v = p.get(name);
            return v == null || v.trim().isEmpty() ? 0 : Long.parseLong(v.trim());
        }

        boolean b(String name) {
            String v = p.get(name);
            return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on"));
        }

        List<Integer> ints(String name) {
            List<Integer> list = new ArrayList<Integer>();
            for (String part : s(name).split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(Integer.parseInt(part.trim()));
                }
            }
            return list;
        }

        byte[] bytes(String name) {
            String v = p.get(name);
            return v == null ? new byte[0] : Base64.getMimeDecoder().decode(v);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Req req = read(ex);
            String method = req.s("method");
            Object result = answer(method, req);
            body = gson.toJson(result);
        } catch (Refused e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private String error(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error", message);
        return gson.toJson(m);
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    // ---------------------------------------------------------------- request parsing

    private Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, req.p);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, type, req);
        } else if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/json") && body.length > 0) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    req.p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.p);
        }
        return req;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to the arguments, file parts (with a filename) to files. */
    private static void parseMultipart(byte[] body, String type, Req req) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new Refused(400, "multipart without boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    req.files.put(name, content);
                    req.p.put(name + ".filename", filename);
                } else {
                    req.p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                continue;
            }
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    return part.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private User user(int id) {
        User u = state.user(id);
        if (u == null) {
            throw new Refused(400, "No such user: " + id);
        }
        return u;
    }

    private Event event(int id) {
        Event e = state.events.get(id);
        if (e == null) {
            throw new Refused(400, "No such event: " + id);
        }
        return e;
    }

    private Video video(int id) {
        Video v = state.videos.get(id);
        if (v == null) {
            throw new Refused(400, "No such video: " + id);
        }
        return v;
    }

    private Call call(int id, String kind) {
        Call c = state.calls.get(id);
        if (c == null || !c.kind.equals(kind)) {
            throw new Refused(400, "No such " + kind + " call: " + id);
        }
        return c;
    }

    /** One page (1-based; 0 counts as the first) of a list. */
    static <T> List<T> page(List<T> all, int page) {
        int from = (Math.max(page, 1) - 1) * PAGE;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    static boolean more(List<?> all, int page) {
        return Math.max(page, 1) * PAGE < all.size();
    }

    private static boolean matches(User u, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        return (u.userName != null && u.userName.toLowerCase(Locale.ROOT).contains(k))
                || u.fullName().toLowerCase(Locale.ROOT).contains(k);
    }

    private List<User> searchUsers(int viewer, String keyword) {
        List<User> list = new ArrayList<User>();
        synchronized (state) {
            for (User u : state.users.values()) {
                if (u.id != viewer && matches(u, keyword) && !state.blockedBy(u.id).contains(viewer)) {
                    list.add(u);
                }
            }
        }
        return list;
    }

    private String fileUrl(String name) {
        return downloadBase + name;
    }

    private String storeImage(int userId, String kind, byte[] data) {
        String name = kind + "_" + userId + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        state.storeFile(name, data, "image/jpeg");
        return fileUrl(name);
    }

    private static boolean isLive(Event e) {
        long now = System.currentTimeMillis();
        return e.from <= now && now < e.to;
    }

    private static boolean isUpcoming(Event e) {
        return e.from > System.currentTimeMillis();
    }

    private boolean canSee(Event e, int viewer) {
        return !e.isPrivate || e.hostId == viewer || e.invitees.contains(viewer);
    }

    private List<Event> events(int viewer, java.util.function.Predicate<Event> which) {
        List<Event> list = new ArrayList<Event>();
        synchronized (state) {
            for (Event e : state.events.values()) {
                if (canSee(e, viewer) && which.test(e)) {
                    list.add(e);
                }
            }
        }
        Collections.sort(list, new Comparator<Event>() {
            public int compare(Event a, Event b) {
                return Long.compare(a.from, b.from);
            }
        });
        return list;
    }

    private List<Video> visibleVideos(int viewer, java.util.function.Predicate<Video> which) {
        List<Video> list = new ArrayList<Video>();
        synchronized (state) {
            for (Video v : state.videos.values()) {
                boolean visible = v.userId == viewer || v.privacy == 0
                        || (v.privacy == 1 && state.follows(viewer, v.userId));
                if (visible && which.test(v)) {
                    list.add(v);
                }
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private static long parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        String t = text.trim();
        if (t.matches("\\d+")) {
            long v = Long.parseLong(t);
            return v < 100000000000L ? v * 1000 : v;
        }
        // "yy" reads a two-digit year ("12/20/26", as the event editor sends) in this century, four digits as given
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yy HH:mm", "MM/dd/yy"}) {
            try {
                return new SimpleDateFormat(f, Locale.US).parse(t).getTime();
            } catch (java.text.ParseException ignored) {
                // next format
            }
        }
        throw new Refused(400, "Unreadable date: " + text);
    }

    // ---------------------------------------------------------------- model builders

    Map<String, Object> userInfo(User u, int viewer, boolean withSecrets) {
        Map<String, Object> m = obj("userId", u.id, "userName", u.userName, "realname", u.fullName(),
                "firstName", u.firstName, "lastName", u.lastName, "shortBio", u.shortBio, "location", u.location,
                "timezone", u.timezone, "profilePictureUrl", u.profilePictureUrl, "canvasImageUrl", u.canvasImageUrl,
                "profileUrl", u.website, "followersCount", state.followersOf(u.id).size(),
                "fbLink", u.facebookId != 0, "phone_registered", u.phoneVerified, "is_verified", u.verified,
                "facebookId", u.facebookId, "isFollow", state.follows(viewer, u.id), "dob", u.dob,
                "isOnlineOrOffline", u.online ? 1 : 0);
        if (withSecrets) {
            m.put("jabberPassword", u.jabberPassword);
            m.put("userEmail", u.email);
        }
        return m;
    }

    Map<String, Object> followerInfo(User u, int viewer, long followOn) {
        boolean[] notify = state.user(viewer) != null ? state.user(viewer).callNotify.get(u.id) : null;
        return obj("id", u.id, "name", u.fullName(), "username", u.userName, "firstName", u.firstName,
                "lastName", u.lastName, "user_id", u.id, "short_bio", u.shortBio, "views", u.views,
                "thumbimage", u.profilePictureUrl, "follow_on", followOn,
                "notify", notify == null || notify[0] || notify[1],
                "followers", state.followersOf(u.id).size(), "live", liveCallOf(u.id) != null,
                "isFollow", state.follows(viewer, u.id),
                "notify_when_app_is_open", notify == null || notify[0],
                "notify_when_app_is_minimized_or_closed", notify == null || notify[1],
                "drop_in", u.dropInOnMe.containsKey(viewer));
    }

    Map<String, Object> peopleInfo(User u, int viewer, boolean showMore) {
        return obj("id", u.id, "PID", u.id, "username", u.userName, "name", u.fullName(), "firstName", u.firstName,
                "lastName", u.lastName, "follower", state.followersOf(u.id).size(),
                "status", u.online ? "online" : "offline", "events", hostedEvents(u.id).size(),
                "shortbio", u.shortBio, "url", u.profilePictureUrl, "image", u.profilePictureUrl,
                "isFollow", state.follows(viewer, u.id), "showMore", showMore,
                "isBlocked", state.blockedBy(viewer).contains(u.id), "userid", String.valueOf(u.id));
    }

    Map<String, Object> smallUser(User u, String idKey, String imageKey) {
        return obj("id", u.id, "user_id", u.id, "username", u.userName, "firstName", u.firstName,
                "lastName", u.lastName, "name", u.fullName(), imageKey, u.profilePictureUrl);
    }

    private List<Event> hostedEvents(int userId) {
        List<Event> list = new ArrayList<Event>();
        synchronized (state) {
            for (Event e : state.events.values()) {
                if (e.hostId == userId) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    Map<String, Object> topPeopleInfo(Event e, int viewer) {
        User host = state.user(e.hostId);
        Call live = liveCallOf(e.hostId);
        return obj("id", e.id, "name", e.title, "firstName", host != null ? host.firstName : "",
                "lastName", host != null ? host.lastName : "", "eventHostedbyUsername", host != null ? host.userName : "",
                "eventHostedbyFirstName", host != null ? host.firstName : "",
                "eventHostedbyLastName", host != null ? host.lastName : "", "description", e.description,
                "from_date", e.from, "to_date", e.to, "image", e.image, "user_id", e.hostId,
                "event_date", day(e.from), "isEventAccess", canSee(e, viewer), "url", e.mediaPage,
                "location", e.location, "category", state.categories.getOrDefault(e.categoryId, ""),
                "live", isLive(e), "myfollowersevent", state.follows(viewer, e.hostId), "rsvp", e.rsvps.contains(viewer),
                "status", isLive(e) ? "live" : isUpcoming(e) ? "upcoming" : "ended",
                "username", host != null ? host.userName : "", "short_bio", host != null ? host.shortBio : "",
                "live_people", live != null ? live.members.size() : e.checkedIn.size(), "type", e.type,
                "events_count", hostedEvents(e.hostId).size(), "followers_count", state.followersOf(e.hostId).size());
    }

    Map<String, Object> topPeopleUser(User u, int viewer) {
        return obj("id", u.id, "user_id", u.id, "name", u.fullName(), "username", u.userName, "firstName", u.firstName,
                "lastName", u.lastName, "short_bio", u.shortBio, "image", u.profilePictureUrl,
                "live", liveCallOf(u.id) != null, "events_count", hostedEvents(u.id).size(),
                "followers_count", state.followersOf(u.id).size(), "myfollowersevent", state.follows(viewer, u.id));
    }

    Map<String, Object> eventInfo(Event e, int viewer) {
        User host = state.user(e.hostId);
        return obj("id", e.id, "category_id", e.categoryId, "user_id", e.hostId, "name", e.title, "image", e.image,
                "small_image", e.image, "thumbnail", e.image, "url", e.mediaPage,
                "hosted_by", host != null ? host.fullName() : "", "hosted_by_username", host != null ? host.userName : "",
                "category_name", state.categories.getOrDefault(e.categoryId, ""), "from_date", e.from, "to_date", e.to,
                "editable", e.hostId == viewer, "time_zone", host != null ? host.timezone : "UTC",
                "attended", String.valueOf(e.rsvps.size()), "location", e.location, "hashtag", e.hashtag);
    }

    Map<String, Object> eventDetailInfo(Event e, int viewer) {
        User host = state.user(e.hostId);
        return obj("entity_id", e.id, "created_at", e.created, "updated_at", e.created, "name", e.title,
                "url_path", e.mediaPage, "user_id", e.hostId, "from_time", day(e.from), "to_time", day(e.to),
                "price", "0", "description", e.description, "news_from_date", e.from, "news_to_date", e.to,
                "event_image", e.image, "EventExpire", e.to < System.currentTimeMillis(), "youHost", e.hostId == viewer,
                "location", e.location, "rsvp", e.rsvps.contains(viewer), "max_attendees", 0, "item_id", e.id,
                "product_id", e.id, "qty", String.valueOf(e.rsvps.size()), "status", isLive(e) ? 1 : 0,
                "username", host != null ? host.userName : "");
    }

    Map<String, Object> videoInfo(Video v) {
        User u = state.user(v.userId);
        return obj("title", v.title, "video_id", v.id, "identifier", String.valueOf(v.id), "description", v.description,
                "profile_id", v.userId, "user_id", v.userId, "video_path", v.path, "thumbnail_path", v.thumbnail,
                "duration", v.duration, "views", v.views, "status", v.spamReports.isEmpty() ? "active" : "reported",
                "tags", v.tags, "created_time", v.created, "username", u != null ? u.userName : "",
                "firstname", u != null ? u.firstName : "", "lastname", u != null ? u.lastName : "", "privacy", v.privacy);
    }

    Map<String, Object> detailedProfile(User u, int viewer) {
        Map<String, Boolean> s = u.settings;
        return obj("status", "success", "views", u.views, "shortbio", u.shortBio, "profimage", u.profilePictureUrl,
                "isFollow", state.follows(viewer, u.id), "videoRecordingFBPost", s.get("videoRecordingFBPost"),
                "videoRecordingTWTPost", s.get("videoRecordingTWTPost"), "videoRecordingYTPost", s.get("videoRecordingYTPost"),
                "youtubeLink", s.get("youtubeLink"), "twitterLink", s.get("twitterLink"),
                "blockOtherUserTorRecordInMyProfile", s.get("blockOtherUserTorecordInMyProfile"),
                "count_followers", state.followersOf(u.id).size(), "count_followings", state.followingOf(u.id).size(),
                "count_events", hostedEvents(u.id).size(), "count_videos", visibleVideos(viewer, v -> v.userId == u.id).size(),
                "username", u.userName, "first_name", u.firstName, "last_name", u.lastName,
                "profile_owner_follow", state.follows(u.id, viewer), "dropin_granted", u.dropInOnMe.containsKey(viewer),
                "location", u.location, "canvas_image", u.canvasImageUrl, "is_verified", u.verified);
    }

    Map<String, Object> settings(User u) {
        Map<String, Object> m = obj("status", "success");
        m.putAll(u.settings);
        return m;
    }

    private Call liveCallOf(int hostId) {
        synchronized (state) {
            for (Call c : state.calls.values()) {
                if (c.active && c.ownerId == hostId && c.kind.equals("public")) {
                    return c;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- news feed

    private static final Map<String, String[]> SECTIONS = new LinkedHashMap<String, String[]>();

    static {
        // action -> {tag in outputSequence, actor list, receptor list}
        SECTIONS.put("call", new String[]{"user", "users", "profiles"});
        SECTIONS.put("chat", new String[]{"chatter", "chatters", "chattings"});
        SECTIONS.put("rsvp", new String[]{"attender", "attenders", "rsvps"});
        SECTIONS.put("join", new String[]{"guest", "guests", "hosts"});
        SECTIONS.put("create_event", new String[]{"creater", "creators", "events"});
        SECTIONS.put("record", new String[]{"recorder", "recorders", "videos"});
        SECTIONS.put("follow", new String[]{"follower", "followers", "followeds"});
        SECTIONS.put("friend", new String[]{"friend", "friends", "friendswith"});
        SECTIONS.put("dropin", new String[]{"dropin", "dropins", "dropinswith"});
        SECTIONS.put("hashtag", new String[]{"hashtag", "hashtags", null});
    }

    Map<String, Object> newsFeed(List<FeedItem> items, boolean showMore, int viewer) {
        Map<String, Object> feed = new LinkedHashMap<String, Object>();
        for (String[] sec : SECTIONS.values()) {
            feed.put(sec[1], new ArrayList<Object>());
            if (sec[2] != null) {
                feed.put(sec[2], new ArrayList<Object>());
            }
        }
        List<String> sequence = new ArrayList<String>();
        for (FeedItem item : items) {
            String[] sec = SECTIONS.get(item.action);
            User actor = state.user(item.actorId);
            if (sec == null || actor == null) {
                continue;
            }
            if (!sequence.contains(sec[0])) {
                sequence.add(sec[0]);
            }
            Map<String, Object> action = obj("action", item.action, "created_on", item.created);
            Map<String, Object> actorInfo = smallUser(actor, "id", "image_url");
            actorInfo.put("id", item.id);
            if (item.action.equals("hashtag")) {
                User receiver = state.user(item.targetUserId);
                feed_add(feed, "hashtags", obj("id", item.id, "hashtagId", item.hashtagId,
                        "hashtagValue", state.hashtags.get(item.hashtagId), "callType", "public",
                        "newsFeedHostInfo", actorInfo,
                        "newsFeedReceiverInfo", receiver != null ? smallUser(receiver, "id", "image_url") : null,
                        "action", action));
                continue;
            }
            feed_add(feed, sec[1], obj("newsFeedUserInfo", actorInfo, "action", action));
            if (item.videoId != 0 && state.videos.containsKey(item.videoId)) {
                Video v = state.videos.get(item.videoId);
                feed_add(feed, sec[2], obj("id", item.id, "video_id", v.id, "info", videoInfo(v), "action", action,
                        "privacy", v.privacy));
            } else if (item.eventId != 0 && state.events.containsKey(item.eventId)) {
                feed_add(feed, sec[2], obj("id", item.id, "event_id", item.eventId,
                        "info", eventDetailInfo(state.events.get(item.eventId), viewer), "action", action));
            } else {
                User target = state.user(item.targetUserId);
                Map<String, Object> targetInfo = target != null ? smallUser(target, "id", "image_url") : obj();
                feed_add(feed, sec[2], obj("newsFeedUserInfo", targetInfo, "action", action));
            }
        }
        feed.put("showMore", showMore);
        feed.put("outputSequence", sequence);
        return feed;
    }

    @SuppressWarnings("unchecked")
    private static void feed_add(Map<String, Object> feed, String list, Object entry) {
        ((List<Object>) feed.get(list)).add(entry);
    }

    private List<FeedItem> feedFor(int viewer, java.util.function.Predicate<FeedItem> which) {
        List<FeedItem> list = new ArrayList<FeedItem>();
        synchronized (state) {
            for (FeedItem item : state.feed) {
                if (!item.reports.contains(viewer) && which.test(item)) {
                    list.add(item);
                }
            }
        }
        Collections.reverse(list);
        return list;
    }

    private Map<String, Object> profileGrid(int viewer, int profileId, String recordType, int startFrom) {
        List<Object> live = new ArrayList<Object>();
        List<Object> upcoming = new ArrayList<Object>();
        for (Event e : events(viewer, e -> e.hostId == profileId && isLive(e))) {
            live.add(topPeopleInfo(e, viewer));
        }
        for (Event e : events(viewer, e -> e.hostId == profileId && isUpcoming(e))) {
            upcoming.add(topPeopleInfo(e, viewer));
        }
        List<Video> all = visibleVideos(viewer, v -> v.userId == profileId);
        int from = Math.max(startFrom, 0);
        List<Object> replays = new ArrayList<Object>();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) {
            replays.add(videoInfo(all.get(i)));
        }
        List<Object> followers = new ArrayList<Object>();
        for (int id : state.followersOf(profileId)) {
            followers.add(followerInfo(state.user(id), viewer, state.followedOn(id, profileId)));
        }
        boolean moreReplays = from + PAGE < all.size();
        return obj("liveEvents", live, "upcomingEvents", upcoming, "replays", replays, "followers", followers,
                "topEvents", new ArrayList<Object>(), "nextRecordType", moreReplays ? "replays" : null,
                "startFrom", moreReplays ? from + PAGE : 0);
    }

    // ---------------------------------------------------------------- the operations

    Object answer(String method, Req r) {
        switch (method) {
            // ----- accounts
            case "signupOncam": {
                String name = r.s("userName").trim();
                if (name.isEmpty() || r.s("password").isEmpty()) {
                    return "Username and password are required.";
                }
                if (state.userByName(name) != null) {
                    return "Username already taken.";
                }
                if (!r.s("email").isEmpty() && state.userByName(r.s("email")) != null) {
                    return "Email already registered.";
                }
                User u = state.createUser(name, r.s("email"), r.s("password"));
                if (u == null) {
                    return "Username already taken.";
                }
                u.firstName = r.s("firstName");
                u.lastName = r.s("lastName");
                u.gender = r.s("gender");
                if (r.i("year") != 0) {
                    u.dob = String.format("%04d-%02d-%02d", r.i("year"), r.i("month"), r.i("day"));
                }
                return "Successfully Registered.";
            }
            case "login": {
                User u = state.userByName(r.s("username"));
                if (u == null || !u.password.equals(r.s("password"))) {
                    throw new Refused(400, "Invalid username or password.");
                }
                bindToken(r, u);
                return userInfo(u, u.id, true);
            }
            case "checkFacebookUserAndGetInfo": {
                long fbId = r.l("facebookId");
                User found = null;
                synchronized (state) {
                    for (User u : state.users.values()) {
                        if (fbId != 0 && u.facebookId == fbId) {
                            found = u;
                        }
                    }
                }
                if (found == null) {
                    String base = r.s("userName").isEmpty() ? "fb" + fbId : r.s("userName").replace(" ", "");
                    String name = base;
                    for (int n = 2; state.userByName(name) != null; n++) {
                        name = base + n;
                    }
                    found = state.createUser(name, r.s("email"), UUID.randomUUID().toString());
                    found.firstName = r.s("firstName");
                    found.lastName = r.s("lastName");
                    found.facebookId = fbId;
                    found.gender = r.s("gender");
                    found.dob = r.s("birthday");
                }
                bindToken(r, found);
                return userInfo(found, found.id, true);
            }
            case "logout": {
                User u = user(r.i("userId"));
                synchronized (state) {
                    for (Device d : state.devices) {
                        if (d.userId == u.id && r.s("deviceId").equals(d.imei)) {
                            d.notificationsOn = false;
                        }
                    }
                }
                return userInfo(u, u.id, false);
            }
            case "getToken": {
                // Asked for before the login too (user id 0): the login then binds the token.
                int id = r.i("userId");
                if (id != 0) {
                    user(id);
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                synchronized (state) {
                    state.tokens.put(token, id);
                }
                return token;
            }
            case "forgotpass":
            case "retrievepass": {
                // the app asks by e-mail or phone number; it tells "not registered" by "Status"
                User u = state.userByName(r.s("email"));
                synchronized (state) {
                    for (User other : state.users.values()) {
                        if (u == null && other.phoneVerified && r.s("email").equals(other.phoneNumber)) {
                            u = other;
                        }
                    }
                }
                if (u == null) {
                    throw new Refused(400, "Status: not registered.");
                }
                System.out.println("[web] password reminder for " + u.email + " sent");
                return null;
            }
            case "getUserInfo": {
                User u = user(r.i("userId"));
                return userInfo(u, u.id, false);
            }
            case "updateProfileInfo": {
                User u = user(r.i("userId"));
                String name = r.s("userName").trim();
                if (!name.isEmpty() && !name.equalsIgnoreCase(u.userName)) {
                    if (state.userByName(name) != null) {
                        return "ERROR:Username already taken.";
                    }
                    u.userName = name;
                }
                u.firstName = r.s("firstName");
                u.lastName = r.s("lastName");
                u.shortBio = r.s("shortBio");
                u.location = r.s("location");
                u.dob = r.s("dob");
                u.website = r.s("website");
                return "Profile updated.";
            }
            case "uploadCustomerProfileImage": {
                User u = user(r.i("userId"));
                u.profilePictureUrl = storeImage(u.id, "profile", r.bytes("image"));
                return u.profilePictureUrl;
            }
            case "uploadCustomerCanvasImage": {
                User u = user(r.i("userId"));
                u.canvasImageUrl = storeImage(u.id, "canvas", r.bytes("image"));
                return u.canvasImageUrl;
            }
            case "getProfileImageByProfileId": {
                User u = user(r.i("profileId"));
                return obj("thumb_small", u.profilePictureUrl, "thumb_large", u.profilePictureUrl);
            }
            case "isUserOnline":
                return user(r.i("userId")).online;

            // ----- mobile number
            case "getMobileToken": {
                User u = user(r.i("userId"));
                String number = r.s("phoneNumber");
                synchronized (state) {
                    for (User other : state.users.values()) {
                        if (other.id != u.id && number.equals(other.phoneNumber)) {
                            return "Sorry, that number is already in use by a different person.";
                        }
                    }
                }
                u.pendingPhoneNumber = number;
                u.pendingMobileToken = state.newMobileToken();
                System.out.println("[web] SMS to " + number + ": your code is " + u.pendingMobileToken);
                return "Code sent to " + number;
            }
            case "verifyMobileToken": {
                User u = user(r.i("userId"));
                if (u.pendingMobileToken != null && u.pendingMobileToken.equals(r.s("token").trim())) {
                    u.phoneNumber = u.pendingPhoneNumber;
                    u.phoneVerified = true;
                    u.pendingMobileToken = null;
                    return true;
                }
                return false;
            }
            case "isVerifyMobile":
                return user(r.i("userId")).phoneVerified;

            // ----- devices and push
            case "registerDevice":
            case "regGcm":
            case "turnOnNotification":
            case "enablePn": {
                User u = user(r.i("userId"));
                Device d = device(u.id, r.p.containsKey("imei") ? r.s("imei") : r.s("deviceToken"));
                d.deviceToken = r.s("deviceToken");
                d.os = r.p.containsKey("os") ? r.s("os") : r.p.containsKey("platform") ? r.s("platform") : r.s("deviceType");
                if (method.equals("registerDevice")) {
                    d.osVersion = r.s("osVersion");
                    d.make = r.s("deviceMake");
                    d.model = r.s("deviceModel");
                    d.wifiMac = r.s("deviceWifiMac");
                    d.language = r.s("deviceLanguage");
                    d.location = r.s("deviceLocation");
                }
                if (method.equals("enablePn")) {
                    d.locale = r.s("locale");
                }
                d.notificationsOn = true;
                return method.equals("registerDevice") || method.equals("regGcm") ? (Object) Boolean.TRUE : null;
            }
            case "turnOffNotification":
            case "disablePn": {
                User u = user(r.i("userId"));
                synchronized (state) {
                    for (Device d : state.devices) {
                        if (d.userId == u.id && (r.s("imei").equals(d.imei) || r.s("deviceToken").equals(d.deviceToken))) {
                            d.notificationsOn = false;
                            d.badge = r.i("badge");
                        }
                    }
                }
                return null;
            }
            case "pnMarkRead": {
                synchronized (state) {
                    for (Device d : state.devices) {
                        if (r.s("token").equals(d.deviceToken)) {
                            d.badge = Math.max(0, d.badge - r.i("count"));
                        }
                    }
                }
                return null;
            }
            case "getSettings": {
                User u = user(r.i("userId"));
                if (!r.s("deviceToken").isEmpty()) {
                    device(u.id, r.s("imei")).deviceToken = r.s("deviceToken");
                }
                return settings(u);
            }
            case "setVideoRecordingFacebookPost":
                return setting(r, "videoRecordingFBPost");
            case "setVideoRecordingTwitterPost":
                return setting(r, "videoRecordingTWTPost");
            case "setVideoRecordingYoutubePost":
                return setting(r, "videoRecordingYTPost");
            case "setVideoRecordPrivacy":
                return setting(r, "blockOtherUserTorecordInMyProfile");
            case "setNotifyMyFollowersWhenIGoOn":
                return setting(r, "notify_my_followers_when_i_go_on");
            case "setWhenPeopleIFollowGoOn":
                return setting(r, "notify_when_people_follow_go_on");
            case "setWhenMyContactsCreateEvents":
                return setting(r, "notify_when_my_contacts_create_events");
            case "setWhenMyContactsCallMe":
                return setting(r, "notify_when_my_contacts_call_me");
            case "setWhenMyContactsTextMessageMe":
                return setting(r, "notify_when_my_contacts_text_message_me");
            case "setWhenPeopleFollowMe":
                return setting(r, "notify_when_people_follow_me");
            case "linkTwitterUserAndGetInfo":
            case "LinkTWTUserAndGetInfo": {
                User u = user(r.p.containsKey("userid") ? r.i("userid") : r.i("userId"));
                u.twitterId = r.p.containsKey("twitterId") ? r.s("twitterId") : r.s("facebook_id");
                u.settings.put("twitterLink", true);
                return method.equals("LinkTWTUserAndGetInfo") ? userInfo(u, u.id, false) : null;
            }
            case "unlinkTwitter": {
                User u = user(r.i("user_id"));
                u.twitterId = null;
                u.settings.put("twitterLink", false);
                return obj("status", "success");
            }
            case "LinkFBUserAndGetInfo": {
                User u = user(r.i("userid"));
                u.facebookId = r.l("facebook_id");
                return userInfo(u, u.id, false);
            }
            case "unlinkFacebook": {
                User u = user(r.i("user_id"));
                u.facebookId = 0;
                return obj("status", "success");
            }
            case "linkYoutube": {
                User u = user(r.i("userId"));
                u.youtubeCode = r.b("link") ? r.s("code") : null;
                u.settings.put("youtubeLink", r.b("link"));
                return null;
            }
            case "setYoutubeLiveStream": {
                User u = user(r.i("userId"));
                u.youtubeStreamUrl = r.s("streamUrl");
                u.youtubeStreaming = r.b("enabled");
                return null;
            }

            // ----- follow graph, blocks, favourites
            case "setFollowState": {
                User u = user(r.i("userId"));
                User other = user(r.i("followId"));
                boolean follow = r.b("state");
                if (follow && state.blockedBy(other.id).contains(u.id)) {
                    return "You can't follow this user.";
                }
                boolean changed = state.setFollow(u.id, other.id, follow);
                if (changed && follow) {
                    state.addFeed(u.id, "follow", other.id, 0, 0, 0);
                    if (state.follows(other.id, u.id)) {
                        state.addFeed(u.id, "friend", other.id, 0, 0, 0);
                    }
                    state.notify(other.id, u.id, "follow", u.userName + " follows you");
                }
                BackendState.FollowListener told = state.webFollowListener;
                if (changed && told != null) {
                    told.followChanged(u.id, other.id, follow);
                }
                return follow ? "Followed" : "Unfollowed";
            }
            case "doesAFollowB":
                return state.follows(r.i("userAId"), r.i("userBId"));
            case "getFollowersInfoUncached":
            case "getFollowingInfoUncached": {
                int profile = r.p.containsKey("profileId") && r.i("profileId") != 0 ? r.i("profileId") : r.i("userId");
                user(profile);
                // As the app uses them: getFollowingInfoUncached lists who is following the
                // profile (its followers screen), getFollowersInfoUncached whom the profile follows.
                boolean followers = method.equals("getFollowingInfoUncached");
                List<Integer> ids = followers ? state.followersOf(profile) : state.followingOf(profile);
                List<Object> out = new ArrayList<Object>();
                for (int id : page(ids, r.i("page"))) {
                    long on = followers ? state.followedOn(id, profile) : state.followedOn(profile, id);
                    out.add(followerInfo(state.user(id), r.i("userId"), on));
                }
                return out;
            }
            case "getFavoritePeopleAndFollowingCached": {
                int me = r.i("userId");
                Set<Integer> ids = new LinkedHashSet<Integer>(favoritesOf(me));
                ids.addAll(state.followingOf(me));
                List<Object> out = new ArrayList<Object>();
                for (int id : page(new ArrayList<Integer>(ids), r.i("page"))) {
                    out.add(followerInfo(state.user(id), me, state.followedOn(me, id)));
                }
                return out;
            }
            case "getFriendUsers": {
                List<Object> out = new ArrayList<Object>();
                for (int id : state.friendsOf(r.i("userId"))) {
                    out.add(smallUser(state.user(id), "id", "image_url"));
                }
                return out;
            }
            case "getFavoriteUsers": {
                int me = r.i("userId");
                List<Object> out = new ArrayList<Object>();
                for (int id : favoritesOf(me)) {
                    User u = state.user(id);
                    Map<String, Object> m = smallUser(u, "user_id", "image_url");
                    m.put("isDropinAllowed", u.dropInOnMe.containsKey(me));
                    out.add(m);
                }
                return out;
            }
            case "blockUser":
            case "unblockUser": {
                User u = user(r.i("userId"));
                User other = user(r.i("blockUserId"));
                if (method.equals("blockUser")) {
                    state.blockedBy(u.id).add(other.id);
                    state.setFollow(other.id, u.id, false);
                } else {
                    state.blockedBy(u.id).remove(other.id);
                }
                return null;
            }
            case "getBlockedUsers": {
                int me = r.i("userId");
                List<Integer> ids = new ArrayList<Integer>(state.blockedBy(me));
                List<Object> out = new ArrayList<Object>();
                for (int id : page(ids, r.i("page"))) {
                    out.add(blockedInfo(state.user(id), true, more(ids, r.i("page"))));
                }
                return out;
            }
            case "getBlockedUnblockedUsers": {
                int me = r.i("userId");
                List<User> all = searchUsers(me, r.s("search"));
                List<Object> out = new ArrayList<Object>();
                for (User u : page(all, r.i("page"))) {
                    out.add(blockedInfo(u, state.blockedBy(me).contains(u.id), more(all, r.i("page"))));
                }
                return obj("showMore", more(all, r.i("page")), "blockedinfolist", out);
            }
            case "setDropInOnMe": {
                User u = user(r.i("userId"));
                user(r.i("profileId"));
                String st = r.s("state");
                if (st.isEmpty() || st.equalsIgnoreCase("false") || st.equals("0") || st.equalsIgnoreCase("off")) {
                    u.dropInOnMe.remove(r.i("profileId"));
                } else {
                    u.dropInOnMe.put(r.i("profileId"), st);
                    favoritesOf(u.id).add(r.i("profileId"));
                }
                return null;
            }
            case "getOtherUserProfile": {
                User other = user(r.i("profileId"));
                int me = r.i("userId");
                return obj("profilePicture", other.profilePictureUrl, "canvasImage", other.canvasImageUrl,
                        "firstName", other.firstName, "lastName", other.lastName, "userName", other.userName,
                        "location", other.location, "shortbio", other.shortBio,
                        "followersCount", state.followersOf(other.id).size(),
                        "followingsCount", state.followingOf(other.id).size(), "isFollow", state.follows(me, other.id),
                        "views", other.views);
            }
            case "getDetailedProfileInfo": {
                User u = user(r.i("profileId"));
                return detailedProfile(u, u.id);
            }
            case "reportInappropriateProfile": {
                user(r.i("profileId"));
                synchronized (state) {
                    state.reportedProfiles.add(new String[]{r.s("userId"), r.s("profileId")});
                }
                return "Thank you, the profile was reported.";
            }

            // ----- people lists and search
            case "getPeopleList": {
                int me = r.i("userId");
                String filter = r.s("filter");
                List<User> all = new ArrayList<User>();
                List<Integer> ids = filter.equalsIgnoreCase("followers") ? state.followersOf(me)
                        : filter.equalsIgnoreCase("following") ? state.followingOf(me)
                        : filter.equalsIgnoreCase("friends") ? state.friendsOf(me) : null;
                if (ids != null) {
                    for (int id : ids) {
                        all.add(state.user(id));
                    }
                } else {
                    all = searchUsers(me, filter);
                }
                List<Object> out = new ArrayList<Object>();
                for (User u : page(all, r.i("page"))) {
                    out.add(peopleInfo(u, me, more(all, r.i("page"))));
                }
                return out;
            }
            case "findPeopleToList":
            case "findPeopleByCategories": {
                int me = r.i("userId");
                List<User> all = searchUsers(me, method.equals("findPeopleToList") ? r.s("keyword") : null);
                if (method.equals("findPeopleByCategories")) {
                    List<User> inCategory = new ArrayList<User>();
                    for (User u : all) {
                        for (Event e : hostedEvents(u.id)) {
                            if (r.s("category").equalsIgnoreCase(state.categories.get(e.categoryId)) && !inCategory.contains(u)) {
                                inCategory.add(u);
                            }
                        }
                    }
                    all = inCategory;
                }
                List<Object> out = new ArrayList<Object>();
                for (User u : page(all, r.i("page"))) {
                    out.add(peopleInfo(u, me, more(all, r.i("page"))));
                }
                return obj("totalcount", all.size(), "showMore", more(all, r.i("page")), "status", "success",
                        "peopleinfolist", out);
            }
            case "findUserdataToList": {
                int me = r.i("userId");
                List<User> all = searchUsers(me, r.s("keyword"));
                List<Object> out = new ArrayList<Object>();
                for (User u : page(all, r.i("page"))) {
                    out.add(userInfo(u, me, false));
                }
                return obj("showMore", more(all, r.i("page")), "userinfolist", out);
            }
            case "getRecommendedUsers": {
                int me = r.i("userId");
                List<User> all = new ArrayList<User>();
                for (User u : searchUsers(me, null)) {
                    if (!state.follows(me, u.id) && !state.blockedBy(me).contains(u.id)) {
                        all.add(u);
                    }
                }
                Collections.sort(all, (a, b) -> state.followersOf(b.id).size() - state.followersOf(a.id).size());
                List<Object> out = new ArrayList<Object>();
                for (User u : page(all, r.i("page"))) {
                    // follow_status in the app's words: "follow" (not followed yet) or "unfollow"
                    out.add(obj("id", u.id, "name", u.fullName(), "username", u.userName, "firstName", u.firstName,
                            "lastName", u.lastName, "shortbio", u.shortBio, "profile_image", u.profilePictureUrl,
                            "profile_url", u.profilePictureUrl, "follow_status", "follow",
                            "followers_count", state.followersOf(u.id).size(), "events_count", hostedEvents(u.id).size()));
                }
                return obj("showMore", more(all, r.i("page")), "recommendeduserinfolist", out);
            }
            case "getTopUsersCached": {
                int me = r.i("userId");
                List<User> all = searchUsers(me, null);
                Collections.sort(all, (a, b) -> state.followersOf(b.id).size() - state.followersOf(a.id).size());
                List<Object> out = new ArrayList<Object>();
                int limit = r.i("limit") > 0 ? r.i("limit") : PAGE;
                for (User u : all.subList(0, Math.min(limit, all.size()))) {
                    out.add(topPeopleUser(u, me));
                }
                return out;
            }

            // ----- events
            case "getEventCategories": {
                List<Object> list = new ArrayList<Object>();
                for (Map.Entry<Integer, String> e : state.categories.entrySet()) {
                    list.add(obj("id", e.getKey(), "name", e.getValue(), "value", e.getValue()));
                }
                return obj("status", "success", "list", list);
            }
            case "createEvent":
            case "createEventV4":
            case "createPrivateEventV4": {
                User host = user(r.i("userId"));
                Event e = new Event();
                e.id = state.newId();
                e.hostId = host.id;
                e.title = r.s("title");
                e.from = parseDate(method.equals("createEvent") ? r.s("fromDate") : r.s("startDate"));
                e.to = parseDate(method.equals("createEvent") ? r.s("toDate") : r.s("endDate"));
                if (e.to <= e.from) {
                    e.to = e.from + 3600000L;
                }
                e.categoryId = r.i("categoryId");
                e.type = r.i("type");
                e.description = r.s("description");
                e.location = r.s("location");
                e.mediaPage = r.s("mediaPage");
                e.created = System.currentTimeMillis();
                byte[] image = method.equals("createEvent") ? r.bytes("image") : r.bytes("image");
                if (image.length > 0) {
                    e.image = storeImage(host.id, "event", image);
                }
                if (method.equals("createPrivateEventV4")) {
                    e.isPrivate = true;
                    e.invitees.addAll(r.ints("invitees"));
                    for (int id : e.invitees) {
                        if (r.b("sendPushnotification")) {
                            state.notify(id, host.id, "event", host.userName + " invited you to " + e.title);
                        }
                    }
                }
                synchronized (state) {
                    state.events.put(e.id, e);
                }
                if (!e.isPrivate) {
                    state.addFeed(host.id, "create_event", 0, 0, e.id, 0);
                    for (int id : state.followersOf(host.id)) {
                        state.notify(id, host.id, "event", host.userName + " created " + e.title);
                    }
                }
                return method.equals("createEvent") ? (Object) Boolean.TRUE : null;
            }
            case "deleteEvent": {
                Event e = event(r.i("eventId"));
                if (e.hostId != r.i("userId")) {
                    throw new Refused(400, "Only the host can delete the event.");
                }
                synchronized (state) {
                    state.events.remove(e.id);
                }
                return null;
            }
            case "getEvent":
                return eventDetailInfo(event(r.i("eventId")), r.i("userId"));
            case "rsvp": {
                Event e = event(r.i("eventId"));
                int me = r.i("userId");
                if (e.rsvps.add(me)) {
                    state.addFeed(me, "rsvp", e.hostId, 0, e.id, 0);
                    state.notify(e.hostId, me, "rsvp", "RSVP to " + e.title);
                    return "RSVP saved.";
                }
                return "You already RSVPed to this event.";
            }
            case "rsvpNotifyFacebook":
                event(r.i("eventId"));
                return null;
            case "checkInUser": {
                Event e = event(r.i("eventId"));
                e.checkedIn.add(r.i("userId"));
                return state.newId();
            }
            case "userPing": {
                User u = user(r.i("userId"));
                u.lastSeen = System.currentTimeMillis();
                return null;
            }
            case "findEventByCategories": {
                int cat = r.i("categoryId");
                List<Event> all = events(0, e -> e.categoryId == cat && !isPast(e));
                List<Object> out = new ArrayList<Object>();
                for (Event e : page(all, r.i("page"))) {
                    out.add(eventInfo(e, 0));
                }
                return obj("count", all.size(), "showMore", more(all, r.i("page")), "status", "success",
                        "eventinfolist", out);
            }
            case "getEventPeopleInfo": {
                int me = r.i("userId");
                String k = r.s("search").toLowerCase(Locale.ROOT);
                List<Event> evs = events(me, e -> e.title.toLowerCase(Locale.ROOT).contains(k) && !isPast(e));
                List<Object> ev = new ArrayList<Object>();
                for (Event e : page(evs, r.i("page"))) {
                    ev.add(eventInfo(e, me));
                }
                List<Object> people = new ArrayList<Object>();
                List<User> users = searchUsers(me, r.s("search"));
                for (User u : page(users, r.i("page"))) {
                    people.add(peopleInfo(u, me, more(users, r.i("page"))));
                }
                return obj("status", "success", "eventinfolist", ev, "peopleinfolist", people);
            }
            case "getTopPeopleInfo": {
                int me = r.i("userId");
                List<Event> all = events(me, e -> !isPast(e));
                Collections.sort(all, (a, b) -> b.rsvps.size() - a.rsvps.size());
                return topList(page(all, r.i("page")), me);
            }
            case "getFriendsEvents":
            case "getMyFriendsLiveEvents": {
                int me = r.i("userId");
                List<Integer> friends = state.followingOf(me);
                boolean liveOnly = method.equals("getMyFriendsLiveEvents");
                List<Event> all = events(me, e -> friends.contains(e.hostId) && (liveOnly ? isLive(e) : !isPast(e)));
                return topList(page(all, r.i("page")), me);
            }
            case "getUpcomingEventsByHostId": {
                int host = r.i("userId");
                return topList(page(events(host, e -> e.hostId == host && isUpcoming(e)), r.i("page")), host);
            }
            case "getLiveEventsByHashtag":
            case "getUpcomingEventsByHashtag": {
                String k = r.s("keyword").replace("#", "").toLowerCase(Locale.ROOT);
                boolean live = method.equals("getLiveEventsByHashtag");
                List<Event> all = events(0, e -> (live ? isLive(e) : isUpcoming(e))
                        && (e.hashtag.toLowerCase(Locale.ROOT).contains(k) || e.title.toLowerCase(Locale.ROOT).contains(k)));
                int from = Math.max(r.i("startIndex"), 0);
                int size = r.i("pageSize") > 0 ? r.i("pageSize") : PAGE;
                return topList(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size)), 0);
            }
            case "getLiveEventsV4":
            case "getUpcomingEventsV4": {
                int me = r.i("userId");
                boolean live = method.equals("getLiveEventsV4");
                List<Event> all = events(me, e -> live ? isLive(e) : isUpcoming(e));
                List<Object> list = new ArrayList<Object>();
                for (Event e : page(all, r.i("page"))) {
                    list.add(topPeopleInfo(e, me));
                }
                return obj(live ? "liveEvents" : "upcomingEvents", list, "replays", new ArrayList<Object>(),
                        "nextRecordType", more(all, r.i("page")) ? r.s("recordType") : null,
                        "startFrom", more(all, r.i("page")) ? Math.max(r.i("page"), 1) + 1 : 0);
            }
            case "createHashtagByEventId": {
                Event e = event(r.i("eventId"));
                e.hashtag = r.s("hashtag");
                int tag = state.hashtagId(e.hashtag);
                state.addFeed(r.i("userId"), "hashtag", 0, 0, e.id, tag);
                return null;
            }

            // ----- videos
            case "getVideos":
            case "getVideosByUserID": {
                int owner = r.i("userId");
                List<Video> all = visibleVideos(owner, v -> v.userId == owner);
                List<Object> out = new ArrayList<Object>();
                for (Video v : page(all, r.i("page"))) {
                    out.add(videoInfo(v));
                }
                return method.equals("getVideos") ? out : obj("replaysSection", out, "showMoreReplays", more(all, r.i("page")));
            }
            case "getReplayVideos":
            case "findReplayVideosCached": {
                int me = r.i("userId");
                String k = r.s("hashtags").replace("#", "").toLowerCase(Locale.ROOT);
                List<Video> all = visibleVideos(me, v -> k.isEmpty() || v.tags.toLowerCase(Locale.ROOT).contains(k)
                        || v.title.toLowerCase(Locale.ROOT).contains(k));
                List<Object> out = new ArrayList<Object>();
                for (Video v : page(all, r.i("page"))) {
                    out.add(videoInfo(v));
                }
                return out;
            }
            case "deleteVideo": {
                Video v = video(r.i("videoId"));
                if (v.userId != r.i("userId")) {
                    throw new Refused(400, "Only the owner can delete the video.");
                }
                synchronized (state) {
                    state.videos.remove(v.id);
                }
                return null;
            }
            case "setVideoPrivacy": {
                Video v = video(r.i("videoId"));
                v.privacy = r.i("privacy");
                return "Privacy set to " + v.privacy;
            }
            case "setVideoViewed": {
                Video v = video(r.i("videoId"));
                if (v.viewers.add(r.i("userId"))) {
                    v.views++;
                    User owner = state.user(v.userId);
                    if (owner != null) {
                        owner.views++;
                    }
                }
                return String.valueOf(v.views);
            }
            case "setVideoSpam":
                video(r.i("videoId")).spamReports.add(r.i("userId"));
                return null;

            // ----- news feed, likes, comments
            case "getNewsFeed": {
                int me = r.i("userId");
                List<Integer> following = state.followingOf(me);
                List<FeedItem> all = feedFor(me, f -> f.actorId == me || following.contains(f.actorId));
                return newsFeed(page(all, r.i("page")), more(all, r.i("page")), me);
            }
            case "getUserProfileFeedData": {
                int me = r.i("userId");
                User u = user(r.i("profileId"));
                List<FeedItem> all = feedFor(me, f -> f.actorId == u.id);
                return obj("userData", userInfo(u, me, false), "profileInfo", detailedProfile(u, me),
                        "newsFeed", newsFeed(page(all, r.i("page")), more(all, r.i("page")), me));
            }
            case "getUserProfileGridData": {
                int me = r.i("userId");
                User u = user(r.i("profileId"));
                return obj("userData", userInfo(u, me, false), "profileInfo", detailedProfile(u, me),
                        "profileGrid", profileGrid(me, u.id, r.s("dataType"), (Math.max(r.i("page"), 1) - 1) * PAGE));
            }
            case "getProfileGrid": {
                int profile = r.i("profileId");
                user(profile);
                return profileGrid(profile, profile, r.s("recordType"), r.i("startFrom"));
            }
            case "deleteProfileNewsFeed": {
                int me = r.i("userId");
                synchronized (state) {
                    state.feed.removeIf(f -> f.id == r.i("newsFeedId") && f.actorId == me);
                }
                return null;
            }
            case "reportInappropriate": {
                synchronized (state) {
                    for (FeedItem f : state.feed) {
                        if (f.id == r.i("newsFeedId")) {
                            f.reports.add(r.i("userId"));
                        }
                    }
                }
                return null;
            }
            case "setLike":
            case "setUnlike": {
                int status = r.i("statusId");
                synchronized (state) {
                    Set<Integer> set = state.likes.computeIfAbsent(status, k -> new LinkedHashSet<Integer>());
                    if (method.equals("setLike")) {
                        set.add(r.i("userId"));
                    } else {
                        set.remove(r.i("userId"));
                    }
                }
                if (method.equals("setLike") && r.i("statusUserId") != r.i("userId")) {
                    state.notify(r.i("statusUserId"), r.i("userId"), "like", "likes your post");
                }
                return null;
            }
            case "getLike": {
                List<Integer> ids;
                synchronized (state) {
                    ids = new ArrayList<Integer>(state.likes.getOrDefault(r.i("statusId"), new LinkedHashSet<Integer>()));
                }
                List<Object> out = new ArrayList<Object>();
                for (int id : page(ids, r.i("page"))) {
                    Map<String, Object> m = smallUser(state.user(id), "id", "image_url");
                    m.put("liked_on", System.currentTimeMillis());
                    out.add(m);
                }
                return obj("showMore", more(ids, r.i("page")), "likeinfolist", out);
            }
            case "setComment": {
                Comment c = new Comment();
                c.id = state.newId();
                c.statusId = r.i("statusId");
                c.userId = r.i("userId");
                c.text = r.s("comment");
                c.created = System.currentTimeMillis();
                synchronized (state) {
                    state.comments.add(c);
                }
                if (r.i("statusUserId") != c.userId) {
                    state.notify(r.i("statusUserId"), c.userId, "comment", c.text);
                }
                return null;
            }
            case "deleteComment": {
                synchronized (state) {
                    state.comments.removeIf(c -> c.id == r.i("commentId") && c.userId == r.i("commentUserId"));
                }
                return null;
            }
            case "getComment": {
                List<Comment> all = new ArrayList<Comment>();
                synchronized (state) {
                    for (Comment c : state.comments) {
                        if (c.statusId == r.i("statusId")) {
                            all.add(c);
                        }
                    }
                }
                List<Object> out = new ArrayList<Object>();
                for (Comment c : page(all, r.i("page"))) {
                    User u = state.user(c.userId);
                    Map<String, Object> m = smallUser(u, "id", "image_url");
                    m.put("id", c.id);
                    m.put("comment", c.text);
                    m.put("commented_on", c.created);
                    out.add(m);
                }
                return obj("showMore", more(all, r.i("page")), "commentinfolist", out);
            }

            // ----- hashtags and search screens
            case "getAutocompleteHashtagCached":
            case "hashtagAutocompleteCached": {
                String k = (r.p.containsKey("hashtag") ? r.s("hashtag") : r.s("keyword")).replace("#", "").toLowerCase(Locale.ROOT);
                List<Object> out = new ArrayList<Object>();
                synchronized (state) {
                    for (Map.Entry<Integer, String> e : state.hashtags.entrySet()) {
                        if (e.getValue().toLowerCase(Locale.ROOT).startsWith(k)) {
                            out.add(method.equals("hashtagAutocompleteCached") ? e.getValue()
                                    : obj("id", e.getKey(), "value", e.getValue()));
                        }
                    }
                }
                return out;
            }
            case "getTopHashtagCached": {
                Map<Integer, Integer> uses = new HashMap<Integer, Integer>();
                synchronized (state) {
                    for (FeedItem f : state.feed) {
                        if (f.hashtagId != 0) {
                            uses.merge(f.hashtagId, 1, Integer::sum);
                        }
                    }
                }
                List<Integer> ids = new ArrayList<Integer>(uses.keySet());
                Collections.sort(ids, (a, b) -> uses.get(b) - uses.get(a));
                List<Object> out = new ArrayList<Object>();
                for (int id : ids.subList(0, Math.min(PAGE, ids.size()))) {
                    out.add(obj("id", id, "value", state.hashtags.get(id)));
                }
                return out;
            }
            case "getLiveUpcomingReplayPeopleBeforeSearch": {
                int me = r.i("userId");
                List<Object> live = new ArrayList<Object>();
                List<Object> upcoming = new ArrayList<Object>();
                for (Event e : events(me, e -> isLive(e) && !e.hashtag.isEmpty())) {
                    live.add(obj("id", state.hashtagId(e.hashtag), "value", e.hashtag));
                }
                for (Event e : events(me, e -> isUpcoming(e) && !e.hashtag.isEmpty())) {
                    upcoming.add(obj("id", state.hashtagId(e.hashtag), "value", e.hashtag));
                }
                List<Object> replays = new ArrayList<Object>();
                for (Video v : page(visibleVideos(me, v -> true), 1)) {
                    replays.add(videoInfo(v));
                }
                List<Object> people = new ArrayList<Object>();
                for (User u : page(searchUsers(me, null), 1)) {
                    people.add(topPeopleUser(u, me));
                }
                return obj("liveSection", live, "upcomingSection", upcoming, "replaysSection", replays,
                        "peopleSection", people);
            }
            case "getLiveUpcomingReplayPeopleSearch": {
                int me = r.i("userId");
                String k = r.s("search").replace("#", "").toLowerCase(Locale.ROOT);
                java.util.function.Predicate<Event> hit = e -> e.title.toLowerCase(Locale.ROOT).contains(k)
                        || e.hashtag.toLowerCase(Locale.ROOT).contains(k);
                List<Event> live = events(me, e -> isLive(e) && hit.test(e));
                List<Event> upcoming = events(me, e -> isUpcoming(e) && hit.test(e));
                List<Video> replays = visibleVideos(me, v -> v.title.toLowerCase(Locale.ROOT).contains(k)
                        || v.tags.toLowerCase(Locale.ROOT).contains(k));
                List<User> people = searchUsers(me, r.s("search"));
                int p = r.i("page");
                List<Object> l = new ArrayList<Object>(), u = new ArrayList<Object>(), rp = new ArrayList<Object>(),
                        pp = new ArrayList<Object>();
                for (Event e : page(live, p)) {
                    l.add(eventInfo(e, me));
                }
                for (Event e : page(upcoming, p)) {
                    u.add(eventInfo(e, me));
                }
                for (Video v : page(replays, p)) {
                    rp.add(videoInfo(v));
                }
                for (User x : page(people, p)) {
                    pp.add(peopleInfo(x, me, more(people, p)));
                }
                return obj("liveSection", l, "upcomingSection", u, "replaysSection", rp, "peopleSection", pp,
                        "showMoreLive", more(live, p), "showMoreUpcoming", more(upcoming, p),
                        "showMoreReplays", more(replays, p), "showMorePeople", more(people, p));
            }

            // ----- notifications
            case "getNotificationsCount": {
                int me = r.i("userId");
                int n = 0;
                synchronized (state) {
                    for (Notification x : state.notifications) {
                        if (x.userId == me && !x.read) {
                            n++;
                        }
                    }
                }
                return n;
            }
            case "markAllNotificationsAsRead": {
                synchronized (state) {
                    for (Notification x : state.notifications) {
                        if (x.userId == r.i("userId")) {
                            x.read = true;
                        }
                    }
                }
                return null;
            }
            case "getAggregatedNotifications": {
                int me = r.i("userId");
                Map<String, Object> out = obj("typeRequestDropin", aggregated(me, "dropin", r.i("page"), r.i("limit")),
                        "typeGrantTxt", aggregated(me, "txt", r.i("page"), r.i("limit")),
                        "typeGrantTxtPriv", aggregated(me, "txt_priv", r.i("page"), r.i("limit")),
                        "typeGrantTxtPrivDropin", aggregated(me, "txt_priv_dropin", r.i("page"), r.i("limit")),
                        "typePnFollow", aggregated(me, "follow", r.i("page"), r.i("limit")));
                int total = 0;
                boolean showMore = false;
                for (Object t : out.values()) {
                    total += (Integer) ((Map<?, ?>) t).get("totalCount");
                    showMore |= (Boolean) ((Map<?, ?>) t).get("showMore");
                }
                out.put("totalCount", total);
                out.put("showMore", showMore);
                return out;
            }
            case "getAggregatedNotificationsByNotificationType": {
                // the app names a list by its grant key, the notifications keep their own type
                String type = r.s("activityType");
                Map<String, String> kinds = new HashMap<String, String>();
                kinds.put("pn_follow", "follow");
                kinds.put("request_dropin", "dropin");
                kinds.put("grant_txt", "txt");
                kinds.put("grant_txt_priv", "txt_priv");
                kinds.put("grant_txt_priv_dropin", "txt_priv_dropin");
                return aggregated(r.i("userId"), kinds.containsKey(type) ? kinds.get(type) : type, r.i("page"), r.i("limit"));
            }
            case "mobileNotification":
            case "pushNotificationToUser": {
                int to = method.equals("pushNotificationToUser") ? r.i("toUserId") : r.i("hostUserId");
                user(to);
                int from = method.equals("mobileNotification") ? r.i("userId") : 0;
                state.notify(to, from, "push", method.equals("pushNotificationToUser") ? r.s("message")
                        : "is online" + (r.b("facebook") ? " (shared on Facebook)" : ""));
                return null;
            }
            case "getNotificationSettings":
            case "getPublicCallNotificationsSettingsList": {
                int me = method.equals("getNotificationSettings") ? signedIn(r) : r.i("userId");
                List<Integer> ids = state.followingOf(me);
                List<Object> out = new ArrayList<Object>();
                for (int id : method.equals("getNotificationSettings") ? ids : page(ids, r.i("page"))) {
                    out.add(followerInfo(state.user(id), me, state.followedOn(me, id)));
                }
                return out;
            }
            case "getNotificationSettingsForUserId": {
                User u = user(r.i("profileId"));
                int me = signedIn(r);
                return followerInfo(u, me, state.followedOn(me, u.id));
            }
            case "setPublicCallNotificationWhenAppIsOpen":
            case "setPublicCallNotificationWhenAppIsMinimizedAndClosed": {
                User u = user(r.i("userId"));
                boolean[] n = u.callNotify.computeIfAbsent(r.i("profileId"), k -> new boolean[]{true, true});
                n[method.endsWith("IsOpen") ? 0 : 1] = r.b("state");
                return null;
            }
            case "toggleNotificationSettingsForSingleRecord":
            case "syncNotificationSettings": {
                int me = signedIn(r);
                User u = user(me);
                JsonElement json = JsonParser.parseString(method.startsWith("toggle") ? r.s("setting") : r.s("settings"));
                JsonArray list = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
                if (json.isJsonObject()) {
                    list.add(json);
                }
                for (JsonElement e : list) {
                    JsonObject f = e.getAsJsonObject();
                    int other = f.has("user_id") ? f.get("user_id").getAsInt() : f.get("id").getAsInt();
                    boolean open = f.has("notify_when_app_is_open") && f.get("notify_when_app_is_open").getAsBoolean();
                    boolean closed = f.has("notify_when_app_is_minimized_or_closed")
                            && f.get("notify_when_app_is_minimized_or_closed").getAsBoolean();
                    if (method.startsWith("toggle") && f.has("notify")) {
                        open = closed = f.get("notify").getAsBoolean();
                    }
                    u.callNotify.put(other, new boolean[]{open, closed});
                }
                return null;
            }

            // ----- contacts and invitations
            case "sendContacts": {
                user(r.i("userId"));
                synchronized (state) {
                    state.contacts.put(r.i("userId"), r.s("data"));
                }
                return null;
            }
            case "getContacts":
                return contactLists(r.i("userId"));
            case "inviteByEmail":
            case "inviteByContacts":
            case "inviteByOncam": {
                user(r.i("userId"));
                JsonElement data = JsonParser.parseString(r.s("data").isEmpty() ? "[]" : r.s("data"));
                List<String> sent;
                synchronized (state) {
                    sent = state.invites.computeIfAbsent(r.i("userId"), k -> new ArrayList<String>());
                }
                if (data.isJsonArray()) {
                    for (JsonElement e : data.getAsJsonArray()) {
                        String to = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                        sent.add(to);
                        if (method.equals("inviteByOncam") && to.matches("\\d+") && state.user(Integer.parseInt(to)) != null) {
                            state.notify(Integer.parseInt(to), r.i("userId"), "invite", r.s("message"));
                        } else {
                            System.out.println("[web] invitation to " + to + ": " + r.s("message"));
                        }
                    }
                }
                return null;
            }

            // ----- calls
            case "startPrivateCall":
            case "startDropinCall": {
                boolean dropin = method.equals("startDropinCall");
                User caller = user(dropin ? r.i("userId") : r.i("callerId"));
                User receiver = user(dropin ? r.i("profileId") : r.i("receiverId"));
                if (state.blockedBy(receiver.id).contains(caller.id)) {
                    return 0;
                }
                if (dropin && !receiver.dropInOnMe.containsKey(caller.id)) {
                    return 0;
                }
                Call c = newCall(dropin ? "dropin" : "private", caller.id);
                c.members.add(receiver.id);
                if (dropin) {
                    state.addFeed(caller.id, "dropin", receiver.id, 0, 0, 0);
                }
                return c.id;
            }
            case "authenticateCall":
            case "authenticateDropin": {
                Call c = state.calls.get(method.equals("authenticateCall") ? r.i("privateCallId") : r.i("dropinCallId"));
                int me = r.i("userId");
                return c != null && c.active && (c.ownerId == me || c.members.contains(me));
            }
            case "rejectPrivateCall": {
                Call c = call(r.i("privateCallId"), "private");
                c.rejected.add(r.i("receiverId"));
                c.members.remove(r.i("receiverId"));
                if (c.members.isEmpty()) {
                    c.active = false;
                }
                return null;
            }
            case "rejectDropinCall":
            case "cancelDropinCall": {
                Call c = state.calls.get((int) r.l("dropinCallId"));
                if (c == null || !c.active) {
                    return false;
                }
                c.active = false;
                return true;
            }
            case "cancelPrivateCall": {
                Call c = call(r.i("privateCallId"), "private");
                if (c.ownerId == r.i("ownerUserId") || c.ownerId == r.i("inviterUserId")) {
                    c.active = false;
                    // the ones called and never reached hear of it by push
                    for (int member : c.members) {
                        state.push(member, c.ownerId, "missed_call", "Missed call from " + state.user(c.ownerId).userName, String.valueOf(c.id));
                    }
                } else {
                    c.members.remove(r.i("inviterUserId"));
                }
                return null;
            }
            case "joinPrivateCall": {
                Call c = call(r.i("privateCallId"), "private");
                c.members.addAll(r.ints("receiverIds"));
                return null;
            }
            case "removePrivateCall": {
                Call c = state.calls.get(r.i("privateCallId"));
                if (c == null) {
                    return false;
                }
                boolean removed = c.members.remove(r.i("receiverId"));
                if (c.members.isEmpty()) {
                    c.active = false;
                }
                return removed;
            }
            case "switchPublicPrivateCall": {
                Call c = state.calls.get(r.i("privateCallId"));
                if (c == null) {
                    throw new Refused(400, "No such call: " + r.i("privateCallId"));
                }
                c.isPublic = !r.b("publicToPrivate");
                return null;
            }
            case "startPublicCall": {
                User host = user(r.i("userId"));
                Call c = liveCallOf(host.id);
                if (c == null) {
                    c = newCall("public", host.id);
                    c.isPublic = true;
                    Event e = new Event();
                    e.id = state.newId();
                    e.hostId = host.id;
                    e.title = host.userName + " live";
                    e.from = System.currentTimeMillis();
                    e.to = e.from + 4 * 3600000L;
                    e.created = e.from;
                    synchronized (state) {
                        state.events.put(e.id, e);
                    }
                    c.eventId = e.id;
                    if (host.settings.getOrDefault("notify_my_followers_when_i_go_on", true)) {
                        for (int id : state.followersOf(host.id)) {
                            state.notify(id, host.id, "call", host.userName + " is live");
                        }
                    }
                }
                return obj("public_call_id", String.valueOf(c.id), "event_id", c.eventId, "hashtag", c.hashtag,
                        "hostFirstName", host.firstName, "hostLastName", host.lastName, "hostUsername", host.userName,
                        "hostId", String.valueOf(host.id), "url", "", "isLive", true);
            }
            case "endPublicCall": {
                Call c = call(r.i("callId"), "public");
                c.active = false;
                Event e = state.events.get(c.eventId);
                if (e != null) {
                    e.to = System.currentTimeMillis();
                }
                return null;
            }
            case "forwardCall":
            case "callForwarding":
            case "sendInvitationJoinLivePublicCall": {
                int from = method.equals("sendInvitationJoinLivePublicCall") ? r.i("callerId") : r.i("userId");
                List<Integer> to = method.equals("sendInvitationJoinLivePublicCall") ? r.ints("receiverIds")
                        : method.equals("callForwarding") ? java.util.Arrays.asList(r.i("numberUserId"))
                        : state.followersOf(from);
                for (int id : to) {
                    if (state.user(id) != null) {
                        state.notify(id, from, "call", method.equals("callForwarding") ? r.s("privateMessage")
                                : "invites you to a live call " + r.s("publicCallId"));
                    }
                }
                return null;
            }
            case "setLiveCallHashtag": {
                Call c = liveCallOf(r.i("userId"));
                String tag = r.s("hashtag");
                int tagId = state.hashtagId(tag);
                if (c != null) {
                    c.hashtag = tag;
                    c.isPublic = r.b("isPublic");
                    Event e = state.events.get(c.eventId);
                    if (e != null) {
                        e.hashtag = tag;
                    }
                }
                List<Integer> receivers = r.ints("receiverIds");
                state.addFeed(r.i("userId"), "hashtag", receivers.isEmpty() ? 0 : receivers.get(0), 0, 0, tagId);
                return null;
            }
            case "getLiveCallHashtag": {
                Call c = liveCallOf(r.i("hostId"));
                return c != null ? c.hashtag : "";
            }
            case "dropinUser": {
                User other = user(r.i("dropinUserId"));
                state.notify(other.id, r.i("userId"), "dropin", r.s("complain"));
                return null;
            }
            case "getDroppedInUsersList": {
                int me = r.i("userId");
                List<Integer> ids = new ArrayList<Integer>();
                synchronized (state) {
                    for (FeedItem f : state.feed) {
                        if (f.action.equals("dropin") && f.targetUserId == me && !ids.contains(f.actorId)) {
                            ids.add(f.actorId);
                        }
                    }
                }
                List<Object> out = new ArrayList<Object>();
                for (int id : page(ids, r.i("page"))) {
                    Map<String, Object> m = smallUser(state.user(id), "id", "image_url");
                    m.put("showMore", more(ids, r.i("page")));
                    out.add(m);
                }
                return out;
            }

            // ----- groups
            case "createGroup":
            case "setGroupPhoto": {
                Group g = group(r.s("groupId"), r.i("userId"));
                byte[] photo = r.bytes("photo");
                if (photo.length > 0) {
                    g.photoUrl = storeImage(r.i("userId"), "group", photo);
                }
                return g.photoUrl;
            }
            case "setGroupName": {
                Group g = group(r.s("groupId"), r.i("userId"));
                g.name = r.s("groupName");
                return g.name;
            }
            case "joinGroup":
            case "exitGroup": {
                // leaving a group that is gone (its owner destroyed it) does not make it again
                if (method.equals("exitGroup") && !state.groups.containsKey(r.s("groupId"))) {
                    return null;
                }
                Group g = group(r.s("groupId"), r.i("userId"));
                if (method.equals("joinGroup")) {
                    g.members.add(r.i("userId"));
                } else {
                    g.members.remove(r.i("userId"));
                }
                return null;
            }

            // ----- audio messages and binary data
            case "uploadAudioMessage":
            case "uploadAudioMessageToXmppServer":
            case "uploadAudioMessageFileToXmppServer": {
                user(r.i("userId"));
                String given = r.s("filePath");
                String name = "audio_" + r.s("userId") + "_" + UUID.randomUUID().toString().substring(0, 8)
                        + (given.contains(".") ? given.substring(given.lastIndexOf('.')) : ".3gp");
                state.storeFile(name, r.bytes("data"), "audio/3gpp");
                return fileUrl(name);
            }
            case "uploadBinData": {
                user(r.i("userId"));
                String name = "bin_" + state.newId();
                state.storeFile(name, r.bytes("data"), r.s("contentType").isEmpty() ? "application/octet-stream" : r.s("contentType"));
                return name;
            }
            case "downloadAudioMessage": {
                String name = "bin_" + r.i("messageId");
                StoredFile f = state.file(name);
                if (f == null) {
                    throw new Refused(400, "No such message: " + r.i("messageId"));
                }
                return Base64.getEncoder().encodeToString(f.data);
            }
            case "decodeBinData":
                return Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(new String(r.bytes("data"), StandardCharsets.ISO_8859_1).trim()));

            // ----- points and gifts
            case "setPoints": {
                User u = user(r.i("userId"));
                PointsEntry p = new PointsEntry();
                p.userId = u.id;
                p.points = r.i("points");
                p.eventType = r.i("eventType");
                p.externalUser = r.s("externalUser");
                p.date = day(System.currentTimeMillis());
                synchronized (state) {
                    state.points.add(p);
                }
                return true;
            }
            case "getPoints": {
                int me = r.i("userId");
                int fresh = 0, total = 0;
                synchronized (state) {
                    for (PointsEntry p : state.points) {
                        if (p.userId == me) {
                            total += p.points;
                            if (!p.seen) {
                                fresh += p.points;
                                p.seen = true;
                            }
                        }
                    }
                }
                // the app reads the total first, then the points not seen yet
                return new int[]{total, fresh};
            }
            case "getPointsDetails": {
                int me = r.i("userId");
                Map<String, Integer> byUser = new LinkedHashMap<String, Integer>();
                synchronized (state) {
                    for (PointsEntry p : state.points) {
                        if (p.userId == me) {
                            byUser.merge(p.externalUser, p.points, Integer::sum);
                        }
                    }
                }
                List<Object> out = new ArrayList<Object>();
                for (Map.Entry<String, Integer> e : byUser.entrySet()) {
                    out.add(pointsUser(e.getKey(), e.getValue()));
                }
                return out;
            }
            case "getPointsDetailsByDate": {
                int me = r.i("userId");
                Map<String, Map<String, Integer>> byDate = new LinkedHashMap<String, Map<String, Integer>>();
                synchronized (state) {
                    for (PointsEntry p : state.points) {
                        if (p.userId == me && (r.s("date").isEmpty() || r.s("date").equals(p.date))) {
                            byDate.computeIfAbsent(p.date, k -> new LinkedHashMap<String, Integer>())
                                    .merge(p.externalUser, p.points, Integer::sum);
                        }
                    }
                }
                List<Object> out = new ArrayList<Object>();
                for (Map.Entry<String, Map<String, Integer>> d : byDate.entrySet()) {
                    List<Object> users = new ArrayList<Object>();
                    int total = 0;
                    for (Map.Entry<String, Integer> e : d.getValue().entrySet()) {
                        users.add(pointsUser(e.getKey(), e.getValue()));
                        total += e.getValue();
                    }
                    List<Object> pageUsers = page(users, r.i("page"));
                    out.add(obj("date", d.getKey(), "showMore", more(users, r.i("page")), "pointsuserinfo", pageUsers,
                            "total_views", d.getValue().size(), "total_points", total));
                }
                return out;
            }
            case "getGifts": {
                List<Object> out = new ArrayList<Object>();
                synchronized (state) {
                    for (Gift g : state.gifts.values()) {
                        // status 0: not being sent (the app sets 1 while a gift of it is on its way)
                        out.add(obj("item_id", g.id, "giftPoints", g.points, "name", g.name, "status", 0,
                                "image_url", downloadBase + g.imageUrl));
                    }
                }
                return out;
            }
            case "getGiftBalance":
                return state.balance(user(r.i("userId")).id);
            case "sendGifts": {
                User u = user(r.i("userId"));
                Gift g = state.gifts.get(r.s("giftId").matches("\\d+") ? Integer.parseInt(r.s("giftId")) : -1);
                if (g == null) {
                    throw new Refused(400, "No such gift: " + r.s("giftId"));
                }
                int before = u.giftBalance;
                if (before < g.points) {
                    throw new Refused(400, "Not enough balance.");
                }
                u.giftBalance -= g.points;
                return new int[]{before, u.giftBalance};
            }
            case "updateGiftBalance": {
                User u = user(r.i("userId"));
                int before = u.giftBalance;
                u.giftBalance += Integer.parseInt(r.s("amount").trim());
                state.recordPurchase(r.s("purchaseId"));
                System.out.println("[web] purchase " + r.s("purchaseId") + " adds " + r.s("amount") + " to " + u.userName);
                return new int[]{before, u.giftBalance};
            }

            // ----- the s3upload method goes through upload(); a form post here is refused
            case "s3upload":
                return upload(r);

            default:
                throw new Refused(404, "Unknown method: " + method);
        }
    }

    // ---------------------------------------------------------------- small pieces used above

    private static boolean isPast(Event e) {
        return e.to < System.currentTimeMillis();
    }

    private List<Object> topList(List<Event> events, int viewer) {
        List<Object> out = new ArrayList<Object>();
        for (Event e : events) {
            out.add(topPeopleInfo(e, viewer));
        }
        return out;
    }

    /** The user whose access token (from getToken) came with the request, for the operations that send no user id. */
    private int signedIn(Req r) {
        Integer id;
        synchronized (state) {
            id = state.tokens.get(r.s("accesstoken"));
        }
        if (id == null || id == 0) {
            throw new Refused(400, "Not signed in.");
        }
        return id;
    }

    /** A token the session got before signing in now stands for the user. */
    private void bindToken(Req r, User u) {
        synchronized (state) {
            if (state.tokens.containsKey(r.s("accesstoken"))) {
                state.tokens.put(r.s("accesstoken"), u.id);
            }
        }
    }

    private Object setting(Req r, String key) {
        User u = user(r.i("userId"));
        u.settings.put(key, r.b("state"));
        return null;
    }

    private Device device(int userId, String imei) {
        synchronized (state) {
            for (Device d : state.devices) {
                if (d.userId == userId && imei.equals(d.imei)) {
                    return d;
                }
            }
            Device d = new Device();
            d.userId = userId;
            d.imei = imei;
            state.devices.add(d);
            return d;
        }
    }

    private Set<Integer> favoritesOf(int userId) {
        synchronized (state) {
            return state.favorites.computeIfAbsent(userId, k -> new LinkedHashSet<Integer>());
        }
    }

    private Map<String, Object> blockedInfo(User u, boolean blocked, boolean showMore) {
        return obj("id", u.id, "user_id", u.id, "username", u.userName, "firstName", u.firstName, "lastName", u.lastName,
                "name", u.fullName(), "image_url", u.profilePictureUrl, "blocked", blocked, "showMore", showMore);
    }

    /**
     * The web side's record of a group chat room (its name, photo and members); the room itself
     * lives on the XMPP side, so the record is made when the web side first hears of it.
     */
    private Group group(String id, int userId) {
        synchronized (state) {
            Group g = state.groups.get(id);
            if (g == null) {
                g = new Group();
                g.id = id;
                g.ownerId = userId;
                g.members.add(userId);
                state.groups.put(id, g);
            }
            return g;
        }
    }

    private Call newCall(String kind, int ownerId) {
        Call c = new Call();
        c.id = state.newId();
        c.kind = kind;
        c.ownerId = ownerId;
        c.started = System.currentTimeMillis();
        synchronized (state) {
            state.calls.put(c.id, c);
        }
        return c;
    }

    private Map<String, Object> aggregated(int me, String type, int page, int limit) {
        List<Notification> all = new ArrayList<Notification>();
        synchronized (state) {
            for (Notification n : state.notifications) {
                if (n.userId == me && n.type.equals(type)) {
                    all.add(n);
                }
            }
        }
        Collections.reverse(all);
        int size = limit > 0 ? limit : PAGE;
        int from = (Math.max(page, 1) - 1) * size;
        List<Object> users = new ArrayList<Object>();
        for (Notification n : all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size))) {
            User u = state.user(n.fromUserId);
            if (u != null) {
                users.add(obj("caller_id", u.id, "username", u.userName, "firstname", u.firstName,
                        "lastname", u.lastName, "image_url", u.profilePictureUrl, "updated_at", n.created,
                        "follow", state.follows(me, u.id)));
            }
        }
        return obj("totalCount", all.size(), "showMore", from + size < all.size(), "userList", users);
    }

    private Map<String, Object> pointsUser(String externalUser, int points) {
        User u = externalUser != null && externalUser.matches("\\d+") ? state.user(Integer.parseInt(externalUser))
                : state.userByName(externalUser);
        Map<String, Object> m = u != null ? smallUser(u, "user_id", "image_url") : obj("username", externalUser);
        m.put("points", points);
        return m;
    }

    /** The address book the user uploaded, split into who is on the service and who gets an SMS or e-mail. */
    private Map<String, Object> contactLists(int me) {
        user(me);
        String data;
        synchronized (state) {
            data = state.contacts.get(me);
        }
        List<Object> sms = new ArrayList<Object>(), onService = new ArrayList<Object>(), email = new ArrayList<Object>();
        JsonElement json = data == null ? new JsonArray() : JsonParser.parseString(data);
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject c = e.getAsJsonObject();
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, JsonElement> f : c.entrySet()) {
                    info.put(f.getKey(), f.getValue().isJsonPrimitive() ? f.getValue().getAsString() : f.getValue().toString());
                }
                info.put("user_id", me);
                String mail = c.has("email") ? c.get("email").getAsString() : "";
                User known = mail.isEmpty() ? null : state.userByName(mail);
                if (known == null) {
                    synchronized (state) {
                        for (User u : state.users.values()) {
                            for (String k : new String[]{"contact1", "contact2", "contact3", "contact4"}) {
                                if (u.phoneNumber != null && c.has(k) && u.phoneNumber.endsWith(c.get(k).getAsString().replaceAll("\\D", ""))
                                        && !c.get(k).getAsString().replaceAll("\\D", "").isEmpty()) {
                                    known = u;
                                }
                            }
                        }
                    }
                }
                if (known != null) {
                    info.put("contact_id", String.valueOf(known.id));
                    onService.add(info);
                } else if (!mail.isEmpty()) {
                    email.add(info);
                } else {
                    sms.add(info);
                }
            }
        }
        return obj("status", "success", "sms", sms, "oncam", onService, "email", email);
    }

    /**
     * s3upload: stores the "file" part under "filename" and answers where it is served, as S3's
     * upload answered: host and path without the scheme (the app puts "http://" before it).
     */
    Object upload(Req r) {
        byte[] data = r.files.get("file");
        if (data == null) {
            throw new Refused(400, "No file part");
        }
        String name = r.s("filename").isEmpty() ? r.s("file.filename") : r.s("filename");
        name = name.replace("/", "_").replace("\\", "_");
        if (name.isEmpty()) {
            name = UUID.randomUUID().toString();
        }
        state.storeFile(name, data, "application/octet-stream");
        return obj("url", fileUrl(name).substring("http://".length()));
    }

    /**
     * Stands in for YouTube's Data API v3 (its servers can't be had), at <root>/youtube/v3/ as the
     * client library builds its URLs: GET search (q, type, order, maxResults) lists the state's
     * YouTube videos whose title matches; GET videos (id=a,b,...) gives their statistics.
     */
    static class YoutubeHandler implements HttpHandler {
        static final String PATH = "/youtube/v3/";
        private final BackendState state;
        private final Gson gson = new Gson();

        YoutubeHandler(BackendState state) {
            this.state = state;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> p = new HashMap<String, String>();
            if (ex.getRequestURI().getRawQuery() != null) {
                parseForm(ex.getRequestURI().getRawQuery(), p);
            }
            readAll(ex.getRequestBody());
            String op = ex.getRequestURI().getPath().substring(PATH.length());
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            List<Object> items = new ArrayList<Object>();
            synchronized (state) {
                if (op.equals("search")) {
                    answer.put("kind", "youtube#searchListResponse");
                    List<BackendState.YoutubeVideo> found = new ArrayList<BackendState.YoutubeVideo>(state.searchYoutube(p.get("q")));
                    String type = p.get("type");
                    if (type != null && !type.contains("video")) {
                        found.clear(); // only videos are held
                    }
                    if ("date".equals(p.get("order"))) {
                        found.sort(Comparator.comparingLong((BackendState.YoutubeVideo v) -> v.publishedAt).reversed());
                    } else if ("viewcount".equalsIgnoreCase(p.get("order"))) {
                        found.sort(Comparator.comparingLong((BackendState.YoutubeVideo v) -> v.viewCount).reversed());
                    }
                    int max = p.get("maxResults") != null ? Integer.parseInt(p.get("maxResults")) : 5;
                    for (BackendState.YoutubeVideo v : found.subList(0, Math.min(max, found.size()))) {
                        Map<String, Object> id = new LinkedHashMap<String, Object>();
                        id.put("kind", "youtube#video");
                        id.put("videoId", v.videoId);
                        Map<String, Object> thumb = new LinkedHashMap<String, Object>();
                        thumb.put("url", v.thumbnailUrl.startsWith("/") ? host + v.thumbnailUrl : v.thumbnailUrl);
                        Map<String, Object> snippet = new LinkedHashMap<String, Object>();
                        snippet.put("publishedAt", rfc3339(v.publishedAt));
                        snippet.put("channelId", v.channelId);
                        snippet.put("title", v.title);
                        snippet.put("thumbnails", Collections.singletonMap("default", thumb));
                        Map<String, Object> item = new LinkedHashMap<String, Object>();
                        item.put("kind", "youtube#searchResult");
                        item.put("id", id);
                        item.put("snippet", snippet);
                        items.add(item);
                    }
                } else if (op.equals("videos")) {
                    answer.put("kind", "youtube#videoListResponse");
                    for (String id : p.getOrDefault("id", "").split(",")) {
                        BackendState.YoutubeVideo v = state.youtubeVideo(id);
                        if (v != null) {
                            Map<String, Object> item = new LinkedHashMap<String, Object>();
                            item.put("kind", "youtube#video");
                            item.put("id", v.videoId);
                            item.put("statistics", Collections.singletonMap("viewCount", String.valueOf(v.viewCount)));
                            items.add(item);
                        }
                    }
                } else {
                    send(ex, 404, "application/json; charset=utf-8",
                            "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            answer.put("items", items);
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }

        private static String rfc3339(long millis) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.format(new Date(millis));
        }
    }

    /**
     * Stands in for Youku's open API (its servers can't be had), at /youku/v2/ where the China
     * locale's search reaches it, plainly over the same videos as the YouTube stand-in (the client
     * id is not checked): searches/video/by_keyword.json (keyword, count, orderby) and
     * videos/show_basic.json (video_id).
     */
    static class YoukuHandler implements HttpHandler {
        static final String PATH = "/youku/v2/";
        private final BackendState state;
        private final Gson gson = new Gson();

        YoukuHandler(BackendState state) {
            this.state = state;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> p = new HashMap<String, String>();
            if (ex.getRequestURI().getRawQuery() != null) {
                parseForm(ex.getRequestURI().getRawQuery(), p);
            }
            readAll(ex.getRequestBody());
            String op = ex.getRequestURI().getPath().substring(PATH.length());
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            Object answer;
            synchronized (state) {
                if (op.equals("searches/video/by_keyword.json")) {
                    List<BackendState.YoutubeVideo> found = new ArrayList<BackendState.YoutubeVideo>(state.searchYoutube(p.get("keyword")));
                    if ("published".equals(p.get("orderby"))) {
                        found.sort(Comparator.comparingLong((BackendState.YoutubeVideo v) -> v.publishedAt).reversed());
                    } else if ("view-count".equals(p.get("orderby"))) {
                        found.sort(Comparator.comparingLong((BackendState.YoutubeVideo v) -> v.viewCount).reversed());
                    }
                    int count = p.get("count") != null ? Integer.parseInt(p.get("count")) : 20;
                    List<Object> videos = new ArrayList<Object>();
                    for (BackendState.YoutubeVideo v : found.subList(0, Math.min(count, found.size()))) {
                        videos.add(video(v, host));
                    }
                    Map<String, Object> list = new LinkedHashMap<String, Object>();
                    list.put("total", found.size());
                    list.put("videos", videos);
                    answer = list;
                } else if (op.equals("videos/show_basic.json") && state.youtubeVideo(p.get("video_id")) != null) {
                    answer = video(state.youtubeVideo(p.get("video_id")), host);
                } else {
                    send(ex, 400, "application/json; charset=utf-8",
                            "{\"error\":{\"code\":120010223,\"type\":\"ServiceException\"}}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }

        private static Map<String, Object> video(BackendState.YoutubeVideo v, String host) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            f.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
            Map<String, Object> video = new LinkedHashMap<String, Object>();
            video.put("id", v.videoId);
            video.put("title", v.title);
            video.put("thumbnail", v.thumbnailUrl.startsWith("/") ? host + v.thumbnailUrl : v.thumbnailUrl);
            video.put("view_count", v.viewCount);
            video.put("published", f.format(new Date(v.publishedAt)));
            return video;
        }
    }

    /**
     * Stands in for Twitter's servers (they can't be had), at /twitter/ as twitter4j's configured
     * URLs reach them, over the state's Twitter accounts, plainly (signatures are not checked):
     * oauth/request_token, oauth/authenticate (a sign-in form: a screen name; the account is made on
     * its first sign-in, then the browser goes on to the app's callback with the verifier),
     * oauth/access_token, 1.1/account/verify_credentials.json, 1.1/users/show.json and
     * 1.1/statuses/update.json.
     */
    static class TwitterHandler implements HttpHandler {
        static final String PATH = "/twitter/";
        private final BackendState state;
        private final Gson gson = new Gson();

        TwitterHandler(BackendState state) {
            this.state = state;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> p = new HashMap<String, String>();
            if (ex.getRequestURI().getRawQuery() != null) {
                parseForm(ex.getRequestURI().getRawQuery(), p);
            }
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            // The OAuth parameters twitter4j sends in the Authorization header.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("OAuth ")) {
                for (String pair : auth.substring(6).split(",")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2) {
                        p.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
                    }
                }
            }
            String op = ex.getRequestURI().getPath().substring(PATH.length());
            synchronized (state) {
                if (op.equals("oauth/request_token")) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    state.twitterRequestTokens.put(token, new String[]{UUID.randomUUID().toString(), "", "", p.get("oauth_callback")});
                    form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + state.twitterRequestTokens.get(token)[0]
                            + "&oauth_callback_confirmed=true");
                } else if (op.equals("oauth/authenticate") || op.equals("oauth/authorize")) {
                    String[] request = state.twitterRequestTokens.get(p.get("oauth_token"));
                    String name = p.get("screen_name");
                    if (request == null) {
                        form(ex, 401, "Invalid request token.");
                    } else if (name == null || name.trim().isEmpty()) {
                        String page = "<html><body><form action=\"" + PATH + "oauth/authorize\">"
                                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + p.get("oauth_token") + "\">"
                                + "Screen name <input name=\"screen_name\"> <input type=\"submit\" value=\"Authorize app\">"
                                + "</form></body></html>";
                        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                    } else {
                        request[1] = String.valueOf(state.twitterAccount(name.trim()).id);
                        request[2] = UUID.randomUUID().toString().replace("-", "");
                        ex.getResponseHeaders().set("Location", request[3] + (request[3].contains("?") ? "&" : "?")
                                + "oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + request[2]);
                        send(ex, 302, "text/plain", new byte[0]);
                    }
                } else if (op.equals("oauth/access_token")) {
                    String[] request = state.twitterRequestTokens.get(p.get("oauth_token"));
                    if (request == null || request[1].isEmpty() || !request[2].equals(p.get("oauth_verifier"))) {
                        form(ex, 401, "Invalid request token or verifier.");
                        return;
                    }
                    state.twitterRequestTokens.remove(p.get("oauth_token"));
                    BackendState.TwitterAccount a = state.twitterAccounts.get(Long.parseLong(request[1]));
                    String token = a.id + "-" + UUID.randomUUID().toString().replace("-", "");
                    String secret = UUID.randomUUID().toString().replace("-", "");
                    state.twitterAccessTokens.put(token, secret);
                    form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + a.id
                            + "&screen_name=" + a.screenName);
                } else {
                    BackendState.TwitterAccount me = state.twitterAccountByToken(p.get("oauth_token"));
                    if (me == null) {
                        json(ex, 401, error(89, "Invalid or expired token."));
                    } else if (op.equals("1.1/account/verify_credentials.json")) {
                        json(ex, 200, user(me));
                    } else if (op.equals("1.1/users/show.json")) {
                        BackendState.TwitterAccount a = p.get("user_id") != null
                                ? state.twitterAccounts.get(Long.parseLong(p.get("user_id"))) : null;
                        json(ex, a != null ? 200 : 404, a != null ? user(a) : error(50, "User not found."));
                    } else if (op.equals("1.1/statuses/update.json") && p.get("status") != null) {
                        me.tweets.add(p.get("status"));
                        Map<String, Object> status = new LinkedHashMap<String, Object>();
                        status.put("created_at", date(System.currentTimeMillis()));
                        status.put("id", me.id * 1000 + me.tweets.size());
                        status.put("text", p.get("status"));
                        status.put("user", user(me));
                        json(ex, 200, status);
                    } else {
                        json(ex, 404, error(34, "Sorry, that page does not exist."));
                    }
                }
            }
        }

        private Map<String, Object> user(BackendState.TwitterAccount a) {
            Map<String, Object> u = new LinkedHashMap<String, Object>();
            u.put("id", a.id);
            u.put("id_str", String.valueOf(a.id));
            u.put("name", a.screenName);
            u.put("screen_name", a.screenName);
            u.put("created_at", date(a.createdAt));
            u.put("statuses_count", a.tweets.size());
            return u;
        }

        private static Map<String, Object> error(int code, String message) {
            Map<String, Object> e = new LinkedHashMap<String, Object>();
            e.put("code", code);
            e.put("message", message);
            return Collections.singletonMap("errors", Collections.singletonList(e));
        }

        private static String date(long millis) {
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.format(new Date(millis));
        }

        private void json(HttpExchange ex, int status, Object body) throws IOException {
            send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        private static void form(HttpExchange ex, int status, String body) throws IOException {
            send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Stands in for the push services' servers (GCM's and Pushy's, which can't be had), at /gcm/
     * and /pushy/: the device's push client asks receive?token=<its token> and gets the pushes
     * queued for it (BackendState.push), as a JSON array of key-value objects, taken off the queue.
     */
    static class PushServiceHandler implements HttpHandler {
        private final BackendState state;
        private final Gson gson = new Gson();

        PushServiceHandler(BackendState state) {
            this.state = state;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> p = new HashMap<String, String>();
            if (ex.getRequestURI().getRawQuery() != null) {
                parseForm(ex.getRequestURI().getRawQuery(), p);
            }
            if (!ex.getRequestURI().getPath().endsWith("/receive") || p.get("token") == null) {
                send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8",
                    gson.toJson(state.takePushes(p.get("token"))).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Stands in for Google's sign-in page (it can't be had), at /google/, plainly: o/oauth2/auth
     * with the app's client_id and redirect_uri shows a form asking for the account's e-mail; sent
     * with one, the browser goes on to the redirect_uri with an authorisation code.
     */
    static class GoogleHandler implements HttpHandler {
        static final String PATH = "/google/";

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> p = new HashMap<String, String>();
            if (ex.getRequestURI().getRawQuery() != null) {
                parseForm(ex.getRequestURI().getRawQuery(), p);
            }
            String redirect = p.get("redirect_uri");
            if (!ex.getRequestURI().getPath().equals(PATH + "o/oauth2/auth") || redirect == null || p.get("client_id") == null) {
                send(ex, 400, "text/plain", "Error: invalid_request".getBytes(StandardCharsets.UTF_8));
            } else if (p.get("email") == null || p.get("email").trim().isEmpty()) {
                StringBuilder page = new StringBuilder("<html><body><form action=\"" + PATH + "o/oauth2/auth\">");
                for (String key : new String[]{"client_id", "redirect_uri", "scope", "response_type"}) {
                    page.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                            .append(p.get(key) == null ? "" : p.get(key)).append("\">");
                }
                page.append("Sign in with your Google account: e-mail <input name=\"email\"> <input type=\"submit\" value=\"Allow\">")
                        .append("</form></body></html>");
                send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code="
                        + UUID.randomUUID().toString().replace("-", ""));
                send(ex, 302, "text/plain", new byte[0]);
            }
        }
    }
}
