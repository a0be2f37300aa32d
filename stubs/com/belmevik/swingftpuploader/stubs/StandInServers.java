/*
 * Serves login, password-recovery, media-listing, metadata and tracker calls from in-memory state,
 * beside an FTP server rooted at a local folder. start() makes the upload folders, starts FTP with
 * one write-permitted account and a rename hook, then starts HTTP. A request that is neither a GET
 * nor proxied has its body parsed as a URL-encoded form and routed through answer(); a null answer
 * becomes 401, /api2/ paths get 201, and others get 200. The synchronized handler guards the video
 * records, keyed by a sequence of current size plus one, and the recovery codes, each removed on
 * its first verification. A save or closeaudio call sets step 8, which drops that video from the
 * open list.
 */
package com.belmevik.swingftpuploader.stubs;

import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the product's web API (its own server, which cannot be had here), started together
 * with a real Apache FtpServer on loopback that plays the media and image upload servers.
 *
 * The web API part keeps real state: one demo account, lost-password codes, and per video sequence
 * the tracker step, file names, title and metadata, so recovery lists what uploads recorded. It
 * also answers plain-HTTP proxy requests, so the program's connection check succeeds when it runs
 * with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=(this port).
 *
 * Start: mvn -B -q test-compile exec:java@stubs  (ports from application.properties: api.url, ftp.port)
 */
public class StandInServers {

    private static final Logger logger = LoggerFactory.getLogger(StandInServers.class);

    public static final String DEMO_USER = "demo";
    public static final String DEMO_PASSWORD = "demo123";
    public static final String DEMO_EMAIL = "demo@localhost";
    public static final String FTP_USER = "uploader";
    public static final String FTP_PASSWORD = "uploader";
    public static final String MEDIA_PATH = "/media";
    public static final String IMAGE_PATH = "/images";

    private final ObjectMapper json = new ObjectMapper();
    private final File ftpRoot;
    private final String baseUrl;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Integer, Map<String, String>> videos = new LinkedHashMap<>();
    private final Random random = new Random();
    private HttpServer http;
    private FtpServer ftp;

    public StandInServers(File ftpRoot, String baseUrl) {
        this.ftpRoot = ftpRoot;
        this.baseUrl = baseUrl;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = StandInServers.class.getResourceAsStream("/application.properties")) {
            properties.load(in);
        }
        String root = args.length > 0 ? args[0] : "target/standin-ftp";
        StandInServers servers = new StandInServers(new File(root), properties.getProperty("api.url"));
        servers.start(Integer.parseInt(properties.getProperty("ftp.port")));
        logger.info("Stand-in web API on {}, FTP on port {}, FTP root {}", properties.getProperty("api.url"),
                properties.getProperty("ftp.port"), new File(root).getAbsolutePath());
        Thread.currentThread().join();
    }

    public void start(int ftpPort) throws Exception {
        for (String dir : new String[] { MEDIA_PATH + "/audios", IMAGE_PATH + "/videos", IMAGE_PATH + "/audios" }) {
            new File(ftpRoot, dir).mkdirs();
        }
        Files.write(new File(ftpRoot, IMAGE_PATH + "/readme.txt").toPath(),
                "Upload server of the stand-in.\n".getBytes(StandardCharsets.UTF_8));

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(ftpPort);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassivePorts((ftpPort + 1) + "-" + (ftpPort + 40));
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        // The upload servers replace an existing target on rename, as a Unix file system does; a
        // rename onto itself leaves the file as it is. A rename with no target name is left to the
        // FTP server, which answers it with its own reply and keeps the connection.
        serverFactory.setFtplets(Collections.<String, Ftplet>singletonMap("replace", new DefaultFtplet() {
            @Override
            public FtpletResult onRenameStart(FtpSession session, FtpRequest request) throws FtpException {
                if (!request.hasArgument()) {
                    return FtpletResult.DEFAULT;
                }
                FtpFile target = session.getFileSystemView().getFile(request.getArgument());
                if (target.isFile() && !target.getAbsolutePath().equals(session.getRenameFrom().getAbsolutePath())) {
                    target.delete();
                }
                return FtpletResult.DEFAULT;
            }
        }));
        ftp = serverFactory.createServer();
        ftp.start();

        URI base = URI.create(baseUrl);
        http = HttpServer.create(new InetSocketAddress(base.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean proxied = exchange.getRequestURI().isAbsolute();
            if (proxied || "GET".equals(exchange.getRequestMethod())) {
                // A proxied connection check, or a plain probe.
                reply(exchange, 200, "text/html", "<html>ok</html>");
                return;
            }
            Map<String, String> form = parse(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            Object answer = answer(path, form);
            if (answer == null) {
                reply(exchange, 401, "application/json", "{\"status\":\"failure\",\"message\":\"Unauthorized\"}");
            } else if (path.startsWith("/api2/")) {
                reply(exchange, 201, "application/json", json.writeValueAsString(answer));
            } else {
                reply(exchange, 200, "application/json",
                        answer instanceof String ? (String) answer : json.writeValueAsString(answer));
            }
        } catch (RuntimeException e) {
            logger.error("Stand-in failure", e);
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * @return the answer (a map, or ready text), or null when the credentials are refused
     */
    private Object answer(String path, Map<String, String> form) {
        boolean signedIn = DEMO_USER.equals(form.get("user"))
                && ConnectionDigest.makeHash(DEMO_USER, DEMO_PASSWORD).equals(form.get("pass"));
        switch (path) {
        case "/login":
            if (!signedIn) {
                return map("status", "failure", "message", "Invalid Username or Password");
            }
            return map("status", "success", "app_domain", URI.create(baseUrl).getHost(), "api1", baseUrl + "/api1",
                    "api2_audio", baseUrl + "/api2/audio", "api2_video", baseUrl + "/api2/video", "api3",
                    baseUrl + "/api3");
        case "/lostpassword":
            if (!DEMO_USER.equals(form.get("user")) || !DEMO_EMAIL.equals(form.get("email"))) {
                return map("status", "failure", "message", "Unknown username or e-mail");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(DEMO_USER, code);
            // Stands in for the e-mail the site sends.
            logger.info("Mail to {}: your validation code is {}", DEMO_EMAIL, code);
            return map("status", "success", "message", "A code was sent to " + DEMO_EMAIL, "code", code);
        case "/verifycode":
            if (!DEMO_EMAIL.equals(form.get("email")) || codes.remove(form.get("user")) == null) {
                return map("status", "failure", "message", "No code was requested", "password", null);
            }
            return map("status", "success", "message", "Your password was recovered", "password", DEMO_PASSWORD);
        default:
        }
        if (!signedIn) {
            return null;
        }
        if (path.startsWith("/api2/")) {
            for (Map<String, String> video : videos.values()) {
                if (video.get("video_file").equals(form.get("file_name"))) {
                    video.put("metadata_exists", "true");
                }
            }
            return map("status", true, "data", map("msg", "Saved " + form.get("title")));
        }
        if (path.startsWith("/tracker/")) {
            return track(path.substring("/tracker/".length()), form);
        }
        switch (path) {
        case "/api1":
            Map<String, Object> media = endPoint(MEDIA_PATH);
            media.put("IMAGE_SERVER", endPoint(IMAGE_PATH));
            return map("status", true, "data", media);
        case "/api3":
            return map("conversion_id", "hd720");
        case "/listmedia":
            return listMedia(sequence(form));
        default:
            return map("status", "failure", "message", "Unknown call " + path);
        }
    }

    private Object track(String call, Map<String, String> form) {
        if ("queue".equals(call)) {
            int sequence = videos.size() + 1;
            Map<String, String> video = new HashMap<>(form);
            video.put("metadata_exists", "false");
            videos.put(sequence, video);
            return map("status", "success", "video_sequence", sequence);
        }
        if ("inquire".equals(call)) {
            return map("status", "success", "last_sequence", videos.size());
        }
        if ("videos".equals(call)) {
            List<Integer> open = new ArrayList<>();
            videos.forEach((sequence, video) -> {
                int step = Integer.parseInt(video.get("step"));
                if (step < 8) {
                    open.add(sequence);
                }
            });
            return open.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
        }
        int sequence = "video".equals(call) ? find(form) : sequence(form);
        Map<String, String> video = videos.get(sequence);
        if (video == null) {
            return map("status", "failure", "message", "Unknown video sequence " + form.get("video_sequence"));
        }
        if ("video".equals(call)) {
            return map("status", "success", "video_sequence", sequence, "video_file", video.get("video_file"),
                    "target_thumbnail", video.get("target_thumbnail"));
        }
        for (String key : new String[] { "step", "video_file", "target_thumbnail", "local_thumbnail", "title",
                "description", "duration" }) {
            if (form.get(key) != null && !form.get(key).isEmpty()) {
                video.put(key, form.get(key));
            }
        }
        if ("save".equals(call) || "closeaudio".equals(call)) {
            // The tracker marks itself updated once the site answers.
            video.put("metadata_exists", "true");
            video.put("step", "8");
        }
        return map("status", "success", "message", call + " recorded at step " + video.get("step"));
    }

    /**
     * The video a query names: by its sequence, else the first one with its file name, else with
     * its local thumbnail (a re-upload asks before it knows the sequence).
     */
    private int find(Map<String, String> form) {
        if (videos.containsKey(sequence(form))) {
            return sequence(form);
        }
        int found = 0;
        for (String key : new String[] { "video_file", "local_thumbnail" }) {
            String value = form.get(key);
            for (Map.Entry<Integer, Map<String, String>> video : videos.entrySet()) {
                if (found == 0 && value != null && !value.isEmpty() && value.equals(video.getValue().get(key))) {
                    found = video.getKey();
                }
            }
        }
        return found;
    }

    private Object listMedia(int sequence) {
        Map<String, String> video = videos.get(sequence);
        if (video == null) {
            return map("status", "failure", "message", "Unknown video sequence " + sequence, "step", -1);
        }
        boolean audio = video.get("video_file").endsWith(".mp3");
        File media = new File(ftpRoot, MEDIA_PATH + (audio ? "/audios/" : "/") + video.get("video_file"));
        File thumbnail = new File(ftpRoot, IMAGE_PATH + (audio ? "/audios/" : "/videos/")
                + video.get("target_thumbnail"));
        return map("status", "success", "message", "", "video_file", video.get("video_file"), "video_exists",
                media.isFile(), "video_size", media.length(), "thumbnail_file", video.get("target_thumbnail"),
                "thumbnail_exists", thumbnail.isFile(), "thumbnail_size", thumbnail.length(), "local_thumbnail",
                video.get("local_thumbnail"), "metadata_exists", Boolean.parseBoolean(video.get("metadata_exists")),
                "step", Integer.parseInt(video.get("step")), "title", video.get("title"), "description",
                video.get("description"));
    }

    private Map<String, Object> endPoint(String path) {
        return map("FTP_HOST", "localhost", "FTP_USER", FTP_USER, "FTP_PASS", FTP_PASSWORD, "FTP_UPLOAD_PATH", path);
    }

    private static int sequence(Map<String, String> form) {
        try {
            return Integer.parseInt(form.getOrDefault("video_sequence", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
