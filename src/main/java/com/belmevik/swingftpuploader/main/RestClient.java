/*
 * Posts form-encoded requests to the web API with Spring's RestTemplate, binds the JSON replies to
 * response classes, and shows a Swing error dialog when a call is rejected. Each public method
 * builds the same headers, fills a form map in insertion order, and issues postForEntity.
 * fetchFtpUrl and postFileMetadata try up to three times on RestClientException; the other methods
 * make a single attempt. One RestTemplate, built in the constructor, serves every call, and the
 * static debug flag is shared by all instances. Every fetch method returns null on a rejected
 * status, while postFileMetadata throws IllegalStateException.
 */
package com.belmevik.swingftpuploader.main;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belmevik.swingftpuploader.ftp.FtpInfo;
import com.belmevik.swingftpuploader.io.CallAPI;
import com.belmevik.swingftpuploader.io.LoginController;

import java.util.Arrays;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class RestClient {

    private static Logger logger = LoggerFactory.getLogger(RestClient.class);

    private final transient Config config = Config.instance();
    /**
     * Static, so every instance sees the same value. fetchFtpUrl re-reads it from Config on each
     * call, so a change in the setting takes effect there.
     */
    protected static boolean fDebug = Config.isDebug();
    /**
     * Read once when the class is initialized and never refreshed in this class.
     */
    protected static boolean fTrace = Config.isTrace();
	private final RestTemplate restTemplate;

	/**
	 * Spring injects the Boot-configured builder. Building once here gives every method one shared
	 * RestTemplate, whose message converters write the form bodies and decode the JSON replies.
	 */
	@Autowired
    public RestClient(RestTemplateBuilder restTemplateBuilder) {
		this.restTemplate = restTemplateBuilder.build();
	}

    /**
     * Posts password as the "pass" field and makes up to three attempts. It returns null after
     * three failures, and returns the body after any non-200 status.
     */
    public FtpInfo fetchFtpUrl(String url, String email, String password) {
        fDebug = Config.isDebug();

        HttpHeaders headers = new HttpHeaders();
        // JSON is requested so the reply can be bound to FtpInfo. The body itself goes out
        // form-encoded, which RestTemplate produces from a MultiValueMap.
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // LinkedMultiValueMap keeps insertion order, so the body reads user=...&pass=... with the
        // password as given.
        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("user", email);
        map.add("pass", password);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        ResponseEntity<FtpInfo> rsp = null;
        boolean gotResponse = false;
        String rceMsg = "";
        String specificMsg = "";
        int retryCount = 0;
        // A success sets gotResponse and breaks out. Each RestClientException records the deepest
        // cause's message and calls CallAPI.wait(500) before the next try. Under RestTemplate's
        // default error handling this includes 4xx and 5xx replies as well as connection failures.
        // Only the last failure's message survives for the dialog.
        while (retryCount < 3) {
            try {
                rsp = restTemplate.postForEntity(url, request, FtpInfo.class);
                gotResponse = true;
                logger.info("BelmeVik web API server ready");
                break;
            } catch(RestClientException rce) {
                logger.info("Encountered an issue while trying to access the FTP URL API.");
                rceMsg = rce.getMessage();
                logger.info(rceMsg);
                // getMostSpecificCause falls back to the exception itself when there is no nested
                // cause, so cause is not null, though its message may be.
                Throwable cause = rce.getMostSpecificCause();
                specificMsg = cause.getMessage();
                logger.info("Most specific cause:");
                logger.info(specificMsg);
                CallAPI.wait(500);
                ++retryCount;
            }
        }

        // After three failed attempts the user sees the last root-cause message and the caller
        // receives null, so callers must check the result.
        if(!gotResponse) {
            logger.info("No response.");
            String msgTitle = "Unreachable FTP UTL API";
            JOptionPane.showMessageDialog(null, specificMsg, msgTitle, JOptionPane.ERROR_MESSAGE);
            return null;
        }

        if(fDebug) {
            logger.info("Server API returned status code: " + rsp.getStatusCode());
        }

        // Only exactly 200 counts as success here. A 201 or 204 reply that did not throw goes to
        // the else branch.
        if(rsp.getStatusCode() == HttpStatus.OK) {
            if(fDebug) {
                logger.info("OK: Returning response");
            }
            if(fDebug) {
                logger.info("Response: " + rsp.getBody());
            }

            // The host from the nested data object is read only for the log line; the same body
            // object is returned.
            FtpInfo ftpInfo = rsp.getBody();
            FtpInfo.EndPoints endPoints = ftpInfo.getData();

            logger.info("Video Storage: " + endPoints.getHost());
            return rsp.getBody();

        } else {
            // A non-200 status that reached this point ends with the invalid-credentials dialog
            // and a null result.
            logger.info("Status: " + rsp.getStatusCode());
            logger.info("Response: " + rsp.getBody());
            JOptionPane.showMessageDialog(null, Constants.INVALID_USER_OR_PASS, "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }


    /**
     * Makes one attempt with no retry, so a RestClientException from the exchange reaches the
     * caller uncaught. apipass goes into the pass field unchanged, and only status 200 returns the
     * body; anything else shows the dialog and returns null.
     */
    public TvProfileInfo fetchTvProfileUrl(String url, String username, String apipass) {

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("user", username);
        map.add("pass", apipass);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
        ResponseEntity<TvProfileInfo> rsp = restTemplate.postForEntity(url, request, TvProfileInfo.class);

        if(rsp.getStatusCode() == HttpStatus.OK) {
            return rsp.getBody();
        } else {
            JOptionPane.showMessageDialog(null, Constants.INVALID_USER_OR_PASS, "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }


    //
    //  Get the given video metadata.
    //
    public TvVideoInfo fetchTvVideoUrl(String url,
                                       String username,
                                       String apipass,
                                       int videoSequence) {
        // Read on every call, so toggling tracking in Config affects the next request. When it is
        // set, the request is logged as a query string.
        boolean fTrack = Config.isTrack();
        // Decimal text of the sequence, for example 42 becomes "42". The same string is logged and
        // posted as video_sequence.
        String sVideoSequence = new Integer(videoSequence).toString();
        if(fTrack) {
            // log the URL and post data, with the password masked
            logger.info(url
                        + "?"
                        + "user=" + username
                        + "&"
                        + "pass=" + "****"
                        + "&"
                        + "video_sequence=" + sVideoSequence
                        );
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("user", username);
        map.add("pass", apipass);
        map.add("video_sequence", sVideoSequence);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        ResponseEntity<TvVideoInfo> rsp = restTemplate.postForEntity(url, request, TvVideoInfo.class);

        HttpStatus httpStatusCode = rsp.getStatusCode();
        // Accepts any 2xx status, unlike the exact 200 test in the other methods, so a 201 reply
        // returns its body here.
        if(httpStatusCode.is2xxSuccessful()) {
            return rsp.getBody();
        } else {
            JOptionPane.showMessageDialog(null, Constants.INVALID_USER_OR_PASS, "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }


    //
    //  Post the video's file metadata.
    //
    public void postFileMetadata(String url, String email, String password,
                                 String title, String description,
                                 String fileName, String length) {

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        // The plain password is never sent. The "pass" field carries the value derived from email
        // and password.
        String hash = ConnectionDigest.makeHash(email, password);

        // The form carries six fields in this order. title, description, length and file_name are
        // passed through as given.
        map.add("user", email);
        map.add("pass", hash);
        map.add("title", title);
        map.add("description", description);
        map.add("length", length);
        map.add("file_name", fileName);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
        ResponseEntity<RegistrationResponse> rsp = null;

        boolean gotResponse = false;
        String rceMsg = "";
        String specificMsg = "";
        int retryCount = 0;
        // Three attempts run back to back with no pause between them. As in fetchFtpUrl, only the
        // last root-cause message is kept.
        while (retryCount < 3) {
            try {
                rsp = restTemplate.postForEntity(url, request, RegistrationResponse.class);
                gotResponse = true;
                break;
            } catch(RestClientException rce) {
                logger.info("Unreachable Video CMS API.");
                rceMsg = rce.getMessage();
                logger.info(rceMsg);
                Throwable cause = rce.getMostSpecificCause();
                specificMsg = cause.getMessage();
                logger.info("Most specific cause:");
                logger.info(specificMsg);
                ++retryCount;
            }
        }

        // The user sees the last root-cause message, then IllegalStateException carries the same
        // text to the caller; nothing is returned.
        if(!gotResponse) {
            String msgTitle = "Unreachable Video CMS API";
            JOptionPane.showMessageDialog(null, specificMsg, msgTitle, JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException("Unreachable Video CMS API: " + specificMsg);
        }

        // Only 201 Created counts as success, so even 200 throws, with a message such as "Server
        // responded:200 OK".
        if(rsp.getStatusCode() != HttpStatus.CREATED) {

            throw new IllegalStateException("Server responded:" + rsp.getStatusCode());
        }

        // Start checking the body of the message for interesting stuff.
        RegistrationResponse rr = rsp.getBody();
        // A false status in the body only produces an error log; the method still returns
        // normally.
        boolean status = rr.isStatus();
        if(status) {
            logger.info("CMS API call status: [Ok: {}]", rr.getData().getMsg());
        } else {
            logger.error("CMS API call status: [Error: {}]", rr.getData().getMsg());
        }

    }

    /**
     * Jackson target for the CMS reply, shaped like {"status":true,"data":{"msg":"..."}}. Both
     * field and accessors carry the JSON names.
     */
    private static class RegistrationResponse {

        @JsonProperty("data")
        private ResponseMessage data;
        @JsonProperty("status")
        private boolean status;

        @JsonProperty("data")
        public ResponseMessage getData() {
            return data;
        }

        @JsonProperty("data")
        public void setData(ResponseMessage data) {
            this.data = data;
        }

        @JsonProperty("status")
        public boolean isStatus() {
            return status;
        }

        @JsonProperty("status")
        public void setStatus(boolean status) {
            this.status = status;
        }

    }

    /**
     * Inner data object of the CMS reply; postFileMetadata only logs msg, for both success and
     * error.
     */
    private static class ResponseMessage {
        @JsonProperty("msg")
        private String msg;

        @JsonProperty("msg")
        public String getMsg() {
            return msg;
        }

        @JsonProperty("msg")
        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Authenticates with an api_hash field instead of pass. It makes one attempt, treats only
     * status 200 as success, and otherwise shows its own dialog text and returns null.
     */
    public LostPasswordInfo fetchLostPasswordUrl(String url, String username, String email, String apiHash) {


        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("user", username);
        map.add("email", email);
        map.add("api_hash", apiHash);
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        ResponseEntity<LostPasswordInfo> rsp = restTemplate.postForEntity(url, request, LostPasswordInfo.class);

        if(rsp.getStatusCode() == HttpStatus.OK) {
            return rsp.getBody();
        } else {
            JOptionPane.showMessageDialog(null, "Invalid email or flawed", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }

    /**
     * Sends the same form as fetchLostPasswordUrl and differs only in binding the reply to
     * ValidateCodeInfo.
     */
    public ValidateCodeInfo fetchValidateCodeUrl(String url, String username, String email, String apiHash) {


        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("user", username);
        map.add("email", email);
        map.add("api_hash", apiHash);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

        ResponseEntity<ValidateCodeInfo> rsp = restTemplate.postForEntity(url, request, ValidateCodeInfo.class);

        if(rsp.getStatusCode() == HttpStatus.OK) {
            return rsp.getBody();
        } else {
            JOptionPane.showMessageDialog(null, "Invalid email or flawed", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }


    /**
     * Endpoint and API key come from LoginController's static accessors, not from parameters. The
     * form holds api_key, user and pass in that order, and the reply is bound into a new
     * LoginController. Status 200 returns it; anything else shows the dialog and returns null.
     */
    public LoginController fetchLoginControllerUrl(String username,
                                                   String apipass) {

        String url = LoginController.getUrl();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        String apiKey = LoginController.getApiKey();
        map.add("api_key", apiKey);
        map.add("user", username);
        map.add("pass", apipass);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);
        ResponseEntity<LoginController> rsp = restTemplate.postForEntity(url, request, LoginController.class);

        if (rsp.getStatusCode() == HttpStatus.OK) {
            return rsp.getBody();
        } else {
            JOptionPane.showMessageDialog(null, Constants.INVALID_USER_OR_PASS, "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }

}
