/*
 * Stands in for the app's backend data store (the maker's servers can't be had): the one
 * in-memory state behind the web service stand-in (WebService) and, later, the XMPP server
 * stand-in. Users, their follow graph, blocks, events and RSVPs, videos, news feed items with
 * likes and comments, notifications, devices and push settings, mobile number tokens, uploaded
 * contacts, calls (private, public, drop-in), groups, points and gifts, hashtags and stored files.
 * Every method is synchronized on the state, so both servers may use it from their own threads.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BackendState {

    public static class User {
        public int id;
        public String userName;
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String gender = "";
        public String dob = "";
        public String shortBio = "";
        public String location = "";
        public String website = "";
        public String timezone = "UTC";
        public String profilePictureUrl = "";
        public String canvasImageUrl = "";
        /** The XMPP password handed out at login; the XMPP server checks SASL PLAIN against it. */
        public String jabberPassword;
        public long facebookId;
        public String twitterId;
        public String youtubeCode;
        public String youtubeStreamUrl;
        public boolean youtubeStreaming;
        public String phoneNumber;
        public String pendingPhoneNumber;
        public String pendingMobileToken;
        public boolean phoneVerified;
        public boolean verified;
        public int views;
        /** Set by the XMPP side while the user has a session. */
        public boolean online;
        public long lastSeen;
        public int giftBalance;
        /** Settings toggles by their Settings model field name. */
        public Map<String, Boolean> settings = new LinkedHashMap<String, Boolean>();
        /** Drop-in permission this user gave others: other user id -> state text. */
        public Map<Integer, String> dropInOnMe = new HashMap<Integer, String>();
        /** Public-call notification choice per followed user: {appOpen, appMinimized}. */
        public Map<Integer, boolean[]> callNotify = new HashMap<Integer, boolean[]>();
        public String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    public static class Device {
        public int userId;
        public String imei;
        public String deviceToken;
        public String os;
        public String osVersion, make, model, wifiMac, language, locale, location;
        public boolean notificationsOn = true;
        public int badge;
    }

    public static class Event {
        public int id;
        public int hostId;
        public String title;
        public String description = "";
        public String location = "";
        public long from;
        public long to;
        public int categoryId;
        public int type;
        public String image = "";
        public String mediaPage = "";
        public String hashtag = "";
        public boolean isPrivate;
        public Set<Integer> invitees = new LinkedHashSet<Integer>();
        public Set<Integer> rsvps = new LinkedHashSet<Integer>();
        public Set<Integer> checkedIn = new LinkedHashSet<Integer>();
        public long created;
    }

    public static class Video {
        public int id;
        public int userId;
        public String title;
        public String description = "";
        public String path;
        public String thumbnail = "";
        public String duration = "0";
        public String tags = "";
        public int privacy;
        public int views;
        public Set<Integer> viewers = new LinkedHashSet<Integer>();
        public Set<Integer> spamReports = new LinkedHashSet<Integer>();
        public long created;
    }

    /** One news feed entry: an action by actorId, on a user, video, event or hashtag. */
    public static class FeedItem {
        public int id;
        public int actorId;
        public String action;
        public int targetUserId;
        public int videoId;
        public int eventId;
        public int hashtagId;
        public long created;
        public Set<Integer> reports = new LinkedHashSet<Integer>();
    }

    public static class Comment {
        public int id;
        public int statusId;
        public int userId;
        public String text;
        public long created;
    }

    public static class Notification {
        public int id;
        public int userId;
        public int fromUserId;
        /** "follow", "dropin", "txt", "txt_priv", "txt_priv_dropin", "call", "event", ... */
        public String type;
        public String text;
        public long created;
        public boolean read;
    }

    public static class Call {
        public int id;
        /** "private", "public", "dropin" */
        public String kind;
        public int ownerId;
        public Set<Integer> members = new LinkedHashSet<Integer>();
        public Set<Integer> rejected = new LinkedHashSet<Integer>();
        public int eventId;
        public String hashtag = "";
        public boolean isPublic;
        public boolean active = true;
        public long started;
    }

    public static class Group {
        public String id;
        public String name = "";
        public String photoUrl = "";
        public int ownerId;
        public Set<Integer> members = new LinkedHashSet<Integer>();
    }

    public static class PointsEntry {
        public int userId;
        public int points;
        public int eventType;
        public String externalUser;
        public String date;
        public boolean seen;
    }

    public static class Gift {
        public int id;
        public String name;
        public int points;
        public String imageUrl;
    }

    public static class StoredFile {
        public String name;
        public byte[] data;
        public String contentType;
    }

    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** follower id -> ids of the users it follows (in follow order) */
    public final Map<Integer, Map<Integer, Long>> following = new HashMap<Integer, Map<Integer, Long>>();
    /** user id -> ids it blocked */
    public final Map<Integer, Set<Integer>> blocks = new HashMap<Integer, Set<Integer>>();
    /** user id -> favourite user ids */
    public final Map<Integer, Set<Integer>> favorites = new HashMap<Integer, Set<Integer>>();
    public final Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();
    public final Map<Integer, Video> videos = new LinkedHashMap<Integer, Video>();
    public final List<FeedItem> feed = new ArrayList<FeedItem>();
    /** status (feed item) id -> user ids who like it */
    public final Map<Integer, Set<Integer>> likes = new HashMap<Integer, Set<Integer>>();
    public final List<Comment> comments = new ArrayList<Comment>();
    public final List<Notification> notifications = new ArrayList<Notification>();
    public final List<Device> devices = new ArrayList<Device>();
    /** Pushes (GCM or Pushy data, key to value) waiting for the device holding each push token. */
    public final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
    public final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    public final List<PointsEntry> points = new ArrayList<PointsEntry>();
    public final Map<Integer, Gift> gifts = new LinkedHashMap<Integer, Gift>();
    /** hashtag id -> text */
    public final Map<Integer, String> hashtags = new LinkedHashMap<Integer, String>();
    /** user id -> uploaded address book, as the JSON text the app sent */
    public final Map<Integer, String> contacts = new HashMap<Integer, String>();
    /** user id -> invitations sent (numbers or e-mails) */
    public final Map<Integer, List<String>> invites = new HashMap<Integer, List<String>>();
    /** access tokens handed out by getToken -> user id */
    public final Map<String, Integer> tokens = new HashMap<String, Integer>();
    public final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    /** {reporter id, reported profile id} */
    public final List<String[]> reportedProfiles = new ArrayList<String[]>();
    /** The event categories the app's search offers: id -> name. */
    public final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();

    private int nextUserId = 1001;
    private int nextId = 1;
    private final Random random = new Random();

    public BackendState() {
        // The catalogue the server owns (not user data): event categories and the gift shop.
        String[] names = {"Music", "Comedy", "Sports", "Gaming", "Education", "Talk", "Travel", "Food"};
        for (String name : names) {
            categories.put(newId(), name);
        }
        addGift("Rose", 10);
        addGift("Heart", 25);
        addGift("Star", 50);
        addGift("Crown", 100);
    }

    private void addGift(String name, int points) {
        Gift gift = new Gift();
        gift.id = newId();
        gift.name = name;
        gift.points = points;
        gift.imageUrl = storeFile("gifts/" + name.toLowerCase(Locale.ROOT) + ".png", giftPicture(gifts.size()), "image/png");
        gifts.put(gift.id, gift);
    }

    /** A gift's picture, served with the stored files: a square of one of the shop's colours. */
    private static byte[] giftPicture(int n) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] colours = {0xd81b60, 0xe53935, 0xfdd835, 0xffb300};
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                image.setRGB(x, y, colours[n % colours.length]);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    public synchronized int newId() {
        return nextId++;
    }

    public synchronized User userByName(String nameOrEmail) {
        if (nameOrEmail == null) {
            return null;
        }
        for (User u : users.values()) {
            if (nameOrEmail.equalsIgnoreCase(u.userName) || nameOrEmail.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    /**
     * Creates a user; null when the name or the e-mail is taken.
     */
    public synchronized User createUser(String userName, String email, String password) {
        if (userByName(userName) != null || (email != null && email.length() > 0 && userByName(email) != null)) {
            return null;
        }
        User u = new User();
        u.id = nextUserId++;
        u.userName = userName;
        u.email = email;
        u.password = password;
        u.jabberPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        for (String key : new String[]{"oncamNotification", "notify_my_followers_when_i_go_on",
                "notify_when_people_follow_go_on", "notify_when_my_contacts_create_events",
                "notify_when_my_contacts_call_me", "notify_when_my_contacts_text_message_me",
                "notify_when_my_contacts_dropin_on_me", "notify_when_people_follow_me"}) {
            u.settings.put(key, true);
        }
        for (String key : new String[]{"videoRecordingFBPost", "videoRecordingTWTPost", "videoRecordingYTPost",
                "youtubeLink", "twitterLink", "blockOtherUserTorecordInMyProfile"}) {
            u.settings.put(key, false);
        }
        users.put(u.id, u);
        return u;
    }

    /**
     * Checks the XMPP credentials the web login handed out (for the XMPP server).
     */
    public synchronized boolean checkJabberPassword(int userId, String password) {
        User u = users.get(userId);
        return u != null && u.jabberPassword != null && u.jabberPassword.equals(password);
    }

    public synchronized void setOnline(int userId, boolean online) {
        User u = users.get(userId);
        if (u != null) {
            u.online = online;
            u.lastSeen = System.currentTimeMillis();
        }
    }

    public synchronized boolean follows(int a, int b) {
        Map<Integer, Long> f = following.get(a);
        return f != null && f.containsKey(b);
    }

    /**
     * Returns true when the graph changed.
     */
    public synchronized boolean setFollow(int a, int b, boolean follow) {
        Map<Integer, Long> f = following.get(a);
        if (f == null) {
            f = new LinkedHashMap<Integer, Long>();
            following.put(a, f);
        }
        if (follow) {
            if (f.containsKey(b)) {
                return false;
            }
            f.put(b, System.currentTimeMillis());
            return true;
        }
        return f.remove(b) != null;
    }

    /** Told when the web side records a follow change, so the XMPP side can tell those online. */
    public interface FollowListener {
        void followChanged(int a, int b, boolean follow);
    }

    public volatile FollowListener webFollowListener;

    public synchronized long followedOn(int a, int b) {
        Map<Integer, Long> f = following.get(a);
        Long t = f != null ? f.get(b) : null;
        return t != null ? t : 0;
    }

    public synchronized List<Integer> followingOf(int a) {
        Map<Integer, Long> f = following.get(a);
        return f != null ? new ArrayList<Integer>(f.keySet()) : new ArrayList<Integer>();
    }

    public synchronized List<Integer> followersOf(int b) {
        List<Integer> list = new ArrayList<Integer>();
        for (Map.Entry<Integer, Map<Integer, Long>> e : following.entrySet()) {
            if (e.getValue().containsKey(b)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /** Both follow each other. */
    public synchronized List<Integer> friendsOf(int a) {
        List<Integer> list = new ArrayList<Integer>();
        for (int b : followingOf(a)) {
            if (follows(b, a)) {
                list.add(b);
            }
        }
        return list;
    }

    public synchronized Set<Integer> blockedBy(int a) {
        Set<Integer> s = blocks.get(a);
        if (s == null) {
            s = new LinkedHashSet<Integer>();
            blocks.put(a, s);
        }
        return s;
    }

    public synchronized FeedItem addFeed(int actorId, String action, int targetUserId, int videoId, int eventId, int hashtagId) {
        FeedItem item = new FeedItem();
        item.id = newId();
        item.actorId = actorId;
        item.action = action;
        item.targetUserId = targetUserId;
        item.videoId = videoId;
        item.eventId = eventId;
        item.hashtagId = hashtagId;
        item.created = System.currentTimeMillis();
        feed.add(item);
        return item;
    }

    public synchronized Notification notify(int userId, int fromUserId, String type, String text) {
        Notification n = new Notification();
        n.id = newId();
        n.userId = userId;
        n.fromUserId = fromUserId;
        n.type = type;
        n.text = text;
        n.created = System.currentTimeMillis();
        notifications.add(n);
        if (type.equals("follow")) {
            push(userId, fromUserId, "follow", text, "0");
        }
        return n;
    }

    /**
     * Sends a push, as the web and XMPP sides do, to every device of the user with push on: the
     * data a push carries (type, msg, the sender as caller_id, username and fullname, call_id,
     * sent), queued for the push service to hand to the device.
     */
    public synchronized void push(int userId, int fromUserId, String type, String msg, String callId) {
        User from = users.get(fromUserId);
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("type", type);
        data.put("msg", msg);
        data.put("caller_id", String.valueOf(fromUserId));
        data.put("username", from == null ? "" : from.userName);
        data.put("fullname", from == null ? "" : from.fullName());
        data.put("call_id", callId);
        data.put("sent", String.valueOf(System.currentTimeMillis() / 1000L));
        for (Device d : devices) {
            if (d.userId == userId && d.notificationsOn && d.deviceToken != null && !d.deviceToken.isEmpty()) {
                List<Map<String, String>> queue = pushes.get(d.deviceToken);
                if (queue == null) {
                    queue = new ArrayList<Map<String, String>>();
                    pushes.put(d.deviceToken, queue);
                }
                queue.add(new LinkedHashMap<String, String>(data));
            }
        }
    }

    /** The pushes waiting for a device token, taken off the queue. */
    public synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> queue = pushes.remove(token);
        return queue == null ? new ArrayList<Map<String, String>>() : queue;
    }

    public synchronized int hashtagId(String value) {
        for (Map.Entry<Integer, String> e : hashtags.entrySet()) {
            if (e.getValue().equalsIgnoreCase(value)) {
                return e.getKey();
            }
        }
        int id = newId();
        hashtags.put(id, value);
        return id;
    }

    public synchronized String newMobileToken() {
        return String.format("%04d", random.nextInt(10000));
    }

    public synchronized String storeFile(String name, byte[] data, String contentType) {
        StoredFile f = new StoredFile();
        f.name = name;
        f.data = data;
        f.contentType = contentType;
        files.put(name, f);
        return name;
    }

    public synchronized StoredFile file(String name) {
        return files.get(name);
    }

    /**
     * A finished recording joins the user's videos (the XMPP side calls this when a recording
     * stops; the file itself came through the web side's s3upload).
     */
    public synchronized Video addVideo(int userId, String title, String path, String duration) {
        Video v = new Video();
        v.id = newId();
        v.userId = userId;
        v.title = title;
        v.path = path;
        v.duration = duration;
        v.created = System.currentTimeMillis();
        videos.put(v.id, v);
        addFeed(userId, "record", 0, v.id, 0, 0);
        return v;
    }

    public synchronized int balance(int userId) {
        User u = users.get(userId);
        return u != null ? u.giftBalance : 0;
    }

    // ---- purchases the app reported (its store's purchase ids), for the XMPP side's callpayment

    public final Set<String> purchases = new LinkedHashSet<String>();

    public synchronized void recordPurchase(String purchaseId) {
        if (purchaseId != null && purchaseId.length() > 0) {
            purchases.add(purchaseId);
        }
    }

    public synchronized boolean isPurchased(String purchaseId) {
        return purchaseId != null && purchases.contains(purchaseId);
    }

    // ---- the videos the YouTube Data API stand-in (WebService.YoutubeHandler) searches

    public static class YoutubeVideo {
        public String videoId;
        public String channelId;
        public String title;
        public String thumbnailUrl;
        public long publishedAt;
        public long viewCount;
    }

    public final List<YoutubeVideo> youtubeVideos = new ArrayList<YoutubeVideo>();

    public synchronized YoutubeVideo addYoutubeVideo(String channelId, String title, long viewCount) {
        YoutubeVideo v = new YoutubeVideo();
        // 11 characters, as YouTube's ids are (the app takes other lengths for Youku's)
        v.videoId = String.format(Locale.ROOT, "yt%09d", newId());
        v.channelId = channelId;
        v.title = title;
        v.thumbnailUrl = "/youtube/thumbnails/" + v.videoId + ".jpg";
        v.publishedAt = System.currentTimeMillis();
        v.viewCount = viewCount;
        youtubeVideos.add(v);
        return v;
    }

    /** The videos whose title holds every word of the query (any case). */
    public synchronized List<YoutubeVideo> searchYoutube(String query) {
        List<YoutubeVideo> found = new ArrayList<YoutubeVideo>();
        String[] words = query == null ? new String[0] : query.toLowerCase().trim().split("\\s+");
        for (YoutubeVideo v : youtubeVideos) {
            boolean all = true;
            for (String w : words) {
                all &= v.title.toLowerCase().contains(w);
            }
            if (all) {
                found.add(v);
            }
        }
        return found;
    }

    public synchronized YoutubeVideo youtubeVideo(String videoId) {
        for (YoutubeVideo v : youtubeVideos) {
            if (v.videoId.equals(videoId)) {
                return v;
            }
        }
        return null;
    }

    // ---- Twitter accounts and OAuth tokens, for the Twitter stand-in (WebService.TwitterHandler)

    public static class TwitterAccount {
        public long id;
        public String screenName;
        public long createdAt = System.currentTimeMillis();
        public final List<String> tweets = new ArrayList<String>();
    }

    public final Map<Long, TwitterAccount> twitterAccounts = new LinkedHashMap<Long, TwitterAccount>();
    /** OAuth tokens: token -> {secret, account id or "" while unauthorized, verifier, callback}. */
    public final Map<String, String[]> twitterRequestTokens = new HashMap<String, String[]>();
    public final Map<String, String> twitterAccessTokens = new HashMap<String, String>();

    /** The account of that screen name, made on its first sign-in. */
    public synchronized TwitterAccount twitterAccount(String screenName) {
        for (TwitterAccount a : twitterAccounts.values()) {
            if (a.screenName.equalsIgnoreCase(screenName)) {
                return a;
            }
        }
        TwitterAccount a = new TwitterAccount();
        a.id = 1000000 + newId();
        a.screenName = screenName;
        twitterAccounts.put(a.id, a);
        return a;
    }

    /** The account an access token was given to, or null. Tokens read "<account id>-<random>". */
    public synchronized TwitterAccount twitterAccountByToken(String token) {
        if (token == null || !twitterAccessTokens.containsKey(token)) {
            return null;
        }
        return twitterAccounts.get(Long.parseLong(token.substring(0, token.indexOf('-'))));
    }
}
