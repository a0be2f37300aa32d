package com.belmevik.swingftpuploader;

import com.belmevik.swingftpuploader.config.ApiConfig;
import com.belmevik.swingftpuploader.ftp.FtpInfo;
import com.belmevik.swingftpuploader.io.LoginController;
import com.belmevik.swingftpuploader.main.Config;
import com.belmevik.swingftpuploader.main.ConnectionDigest;
import com.belmevik.swingftpuploader.main.RestClient;
import com.belmevik.swingftpuploader.stubs.StandInServers;

import java.io.File;

import org.springframework.boot.web.client.RestTemplateBuilder;

/**
 * Starts the stand-in web API and FTP server once for all tests, on ports of their own, and points
 * the program (api.url, and the proxy of its connection check) at them.
 */
public class StandIn {

    public static final int HTTP_PORT = 18090;
    public static final int FTP_PORT = 12121;
    public static final File FTP_ROOT = new File("target/test-ftp");
    public static final String HASH = ConnectionDigest.makeHash(StandInServers.DEMO_USER, StandInServers.DEMO_PASSWORD);

    private static StandInServers servers;

    public static synchronized void start() throws Exception {
        if (servers == null) {
            // UploaderUI hooks the status bar to these; the tests have none.
            Config config = Config.instance();
            config.setStatusUpdater(text -> { });
            config.setClockUpdater(text -> { });
            config.setMemoryUpdater(text -> { });
            String url = "http://localhost:" + HTTP_PORT;
            System.setProperty("api.url", url);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(HTTP_PORT));
            servers = new StandInServers(FTP_ROOT, url);
            servers.start(FTP_PORT);
        }
    }

    public static RestClient restClient() {
        return new RestClient(new RestTemplateBuilder());
    }

    /**
     * Logs the demo user in as ConnectionUI does and returns the FTP endpoints.
     */
    public static FtpInfo login() throws Exception {
        start();
        RestClient restClient = restClient();
        LoginController reply = restClient.fetchLoginControllerUrl(StandInServers.DEMO_USER, HASH);
        reply.setUser(StandInServers.DEMO_USER);
        reply.setPass(HASH);
        LoginController.getInstance().setInstance(reply);
        return restClient.fetchFtpUrl(LoginController.getInstance().getApi1(), StandInServers.DEMO_USER, HASH);
    }

    public static ApiConfig apiConfig() {
        ApiConfig api = new ApiConfig();
        api.setPort(FTP_PORT);
        return api;
    }
}
