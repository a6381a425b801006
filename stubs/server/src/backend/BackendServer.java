/*
 * Stands in for the app's backend servers (the maker's, which can't be had): starts, on loopback,
 * the web service stand-in (WebService) at /mservice/index, the stored files (uploads, images,
 * recordings) at /downloads/<name> (a user's profile picture also at
 * /downloads/profiles/<size>/<user id>.jpg), the presence check at /presence and the YouTube Data
 * API's search and videos at /youtube/v3/ (WebService.YoutubeHandler), Youku's open API search at
 * /youku/v2/ (WebService.YoukuHandler), Twitter's OAuth and the few REST calls the app makes at
 * /twitter/ (WebService.TwitterHandler), Google's sign-in page at /google/
 * (WebService.GoogleHandler), the push services GCM and Pushy at /gcm/ and /pushy/
 * (WebService.PushServiceHandler, handing each device the pushes queued for it), the media server's
 * rooms that the native engine stand-in asks who is in its call at /media/room (MediaRoom), all over one shared
 * BackendState, and beside them the XMPP server stand-in (XmppServer) over the same state. With
 * the XMPP side it serves /presence over TLS on port 443 too, as the app's presence check
 * (https://<xmpp host>:443/presence) needs, with the key the build makes (system properties
 * backend.tls.keystore and backend.tls.password, a PKCS12 store; see android-build.sh).
 *
 * Standalone: java -cp <classes>:<gson.jar> backend.BackendServer [port [xmpp port]]
 *             (defaults 8080 and 5222, the XMPP port the app's code fixes)
 * In-process (tests): BackendServer server = BackendServer.start(0).startXmpp(5222); ... server.stop();
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    public static final String SERVICE_PATH = "/mservice/index";
    public static final String DOWNLOAD_PATH = "/downloads/";
    /** The port of the app's presence check, fixed in its code. */
    public static final int PRESENCE_PORT = 443;

    private final HttpServer http;
    private final BackendState state;
    private XmppServer xmpp;
    private HttpsServer presence;

    private BackendServer(HttpServer http, BackendState state) {
        this.http = http;
        this.state = state;
    }

    /**
     * Starts the web side on 127.0.0.1:port (0 picks a free port) with a new, empty state.
     */
    public static BackendServer start(int port) throws IOException {
        BackendState state = new BackendState();
        // The YouTube catalogue the YouTube and Youku stand-ins search: the system property
        // backend.youtube.videos, "title|views;title|views;..." (empty unless given).
        for (String video : System.getProperty("backend.youtube.videos", "").split(";")) {
            String[] parts = video.split("\\|");
            if (parts[0].trim().length() > 0) {
                state.addYoutubeVideo("UCstandin", parts[0].trim(), parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0);
            }
        }
        return start(port, state);
    }

    public static BackendServer start(int port, BackendState state) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer server = new BackendServer(http, state);
        String downloads = "http://127.0.0.1:" + http.getAddress().getPort() + DOWNLOAD_PATH;
        http.createContext(SERVICE_PATH, new WebService(state, downloads));
        http.createContext(DOWNLOAD_PATH, new FileHandler(state));
        http.createContext("/presence", new PresenceHandler(state));
        http.createContext(WebService.YoutubeHandler.PATH, new WebService.YoutubeHandler(state));
        http.createContext(WebService.YoukuHandler.PATH, new WebService.YoukuHandler(state));
        http.createContext(WebService.TwitterHandler.PATH, new WebService.TwitterHandler(state));
        http.createContext("/gcm/", new WebService.PushServiceHandler(state));
        http.createContext("/pushy/", new WebService.PushServiceHandler(state));
        http.createContext(WebService.GoogleHandler.PATH, new WebService.GoogleHandler());
        http.createContext(MediaRoom.PATH, new MediaRoom(state));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    /** Starts the XMPP side on 127.0.0.1:port over this server's state (0 picks a free port). */
    public BackendServer startXmpp(int port) throws IOException {
        if (xmpp == null) {
            xmpp = XmppServer.start(port, state);
            startPresence(PRESENCE_PORT);
        }
        return this;
    }

    /**
     * Serves /presence over TLS on 127.0.0.1:port with the build's key. A failure (port 443 needs
     * root, or no key) is logged and the rest of the server goes on without it.
     */
    public BackendServer startPresence(int port) {
        String keystore = System.getProperty("backend.tls.keystore", "target/tls/backend.p12");
        char[] password = System.getProperty("backend.tls.password", "oncam-stand-in").toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/presence", new PresenceHandler(state));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            presence = https;
            System.out.println("[web] presence check on https://127.0.0.1:" + https.getAddress().getPort() + "/presence");
        } catch (Exception e) {
            System.out.println("[web] no presence check over TLS on port " + port + " (" + keystore + "): " + e);
        }
        return this;
    }

    public void stop() {
        http.stop(0);
        if (presence != null) {
            presence.stop(0);
        }
        if (xmpp != null) {
            xmpp.stop();
        }
    }

    /** The XMPP side, or null when it was not started. */
    public XmppServer getXmpp() {
        return xmpp;
    }

    public BackendState getState() {
        return state;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** What HTTPServiceAPI.URL must be set to. */
    public String getServiceUrl() {
        return "http://127.0.0.1:" + getPort() + SERVICE_PATH;
    }

    /** What HTTPServiceAPI.DOWNLOAD_URL must be set to. */
    public String getDownloadUrl() {
        return "http://127.0.0.1:" + getPort() + DOWNLOAD_PATH;
    }

    /** GET /downloads/<name>: a stored file with its Content-Length; HEAD answers the length only. */
    static class FileHandler implements HttpHandler {
        /** profiles/<size>/<user id>.jpg */
        private static final java.util.regex.Pattern PROFILE_PICTURE =
                java.util.regex.Pattern.compile("profiles/[^/]+/(\\d+)\\.jpg");
        private final BackendState state;

        FileHandler(BackendState state) {
            this.state = state;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(DOWNLOAD_PATH.length()),
                    StandardCharsets.UTF_8);
            BackendState.StoredFile f = state.file(name);
            java.util.regex.Matcher picture = PROFILE_PICTURE.matcher(name);
            if (f == null && picture.matches()) {
                // A user's current profile picture, by user id (UiUtils.getProfileImageUrl).
                BackendState.User u = state.user(Integer.parseInt(picture.group(1)));
                String url = u != null ? u.profilePictureUrl : "";
                int slash = url.lastIndexOf('/');
                f = slash >= 0 ? state.file(url.substring(slash + 1)) : null;
            }
            WebService.readAll(ex.getRequestBody());
            if (f == null) {
                WebService.send(ex, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", f.contentType);
            if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(f.data.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            WebService.send(ex, 200, f.contentType, f.data);
        }
    }

    /**
     * POST /presence {"userid": "<id>", "pass": ""}: {"status": "online"} while the user has an
     * XMPP session, else {"status": "offline"}.
     */
    static class PresenceHandler implements HttpHandler {
        private final BackendState state;
        private final Gson gson = new Gson();

        PresenceHandler(BackendState state) {
            this.state = state;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String body = new String(WebService.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<?, ?> request = body.trim().isEmpty() ? Collections.emptyMap() : gson.fromJson(body, Map.class);
            Object id = request != null ? request.get("userid") : null;
            boolean online = false;
            if (id != null && String.valueOf(id).matches("\\d+")) {
                synchronized (state) {
                    BackendState.User u = state.user(Integer.parseInt(String.valueOf(id)));
                    online = u != null && u.online;
                }
            }
            byte[] answer = gson.toJson(Collections.singletonMap("status", online ? "online" : "offline"))
                    .getBytes(StandardCharsets.UTF_8);
            WebService.send(ex, 200, "application/json", answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.web.port", 8080);
        int xmppPort = args.length > 1 ? Integer.parseInt(args[1])
                : Integer.getInteger("backend.xmpp.port", XmppServer.DEFAULT_PORT);
        BackendServer server = start(port).startXmpp(xmppPort);
        System.out.println("[web] serving " + server.getServiceUrl() + " and " + server.getDownloadUrl());
        System.out.println("[xmpp] listening on 127.0.0.1:" + server.getXmpp().getPort());
    }
}
