/*
 * Drives RestClient and UploadTracker through login, lost-password and tracker calls against
 * StandInServers, whose in-memory account, codes and video table answer them. Expected values come
 * from that server: /api1 gives the /media and /images upload paths and /api3 gives hd720. The
 * tracker tests use the sequence the server hands back rather than fixed numbers.
 */
package com.belmevik.swingftpuploader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmevik.swingftpuploader.StandIn;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.ftp.FtpInfo;
import com.belmevik.swingftpuploader.io.CallAPIFactory;
import com.belmevik.swingftpuploader.io.LoginController;
import com.belmevik.swingftpuploader.io.UploadTracker;
import com.belmevik.swingftpuploader.stubs.StandInServers;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, lost password and the upload tracker against the stand-in web API, through RestClient
 * and UploadTracker as the dialogs and workers call them.
 */
public class WebApiTest {

    private static final String USER = StandInServers.DEMO_USER;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test, since every test here needs the web API answering.
        StandIn.start();
    }

    @Test
    public void loginFetchesEndpointsAndProfile() throws Exception {
        FtpInfo ftpInfo = StandIn.login();
        LoginController login = LoginController.getInstance();
        assertEquals("success", login.getStatus());
        assertEquals("localhost", login.getAppDomain());
        assertEquals(USER, login.getUser());
        assertTrue(ftpInfo.isStatus());
        assertEquals("/media", ftpInfo.getData().getUploadPath());
        assertEquals("/images", ftpInfo.getData().getImage().getUploadPath());
        // Fetched with the api3 URL from the login; the server answers hd720 as conversion_id.
        TvProfileInfo profile = StandIn.restClient().fetchTvProfileUrl(login.getApi3(), USER, StandIn.HASH);
        assertEquals("hd720", profile.getConversionId());
    }

    @Test
    public void wrongPasswordAnswersFailure() {
        // A hash of the wrong password differs from the account's hash, so /login answers failure
        // in an ordinary reply rather than a refused one.
        LoginController reply = StandIn.restClient().fetchLoginControllerUrl(USER,
                ConnectionDigest.makeHash(USER, "wrong"));
        assertEquals("failure", reply.getStatus());
    }

    @Test
    public void lostPasswordReturnsCodeThenPasswordOnce() {
        RestClient restClient = StandIn.restClient();
        String email = StandInServers.DEMO_EMAIL;
        String apiHash = ConnectionDigest.makeHash(email, email + ":" + Constants.LPAPIKEY);
        LostPasswordInfo lost = restClient.fetchLostPasswordUrl(CallAPIFactory.getLostPasswordUrl(), USER, email, apiHash);
        assertEquals("success", lost.getStatus());
        // The server formats the code as six zero-padded digits, so 42 comes back as 000042.
        assertEquals(6, lost.getCode().length());
        ValidateCodeInfo valid = restClient.fetchValidateCodeUrl(CallAPIFactory.getCodeVerifyUrl(), USER, email, apiHash);
        // Validation hands back the account password and removes the stored code.
        assertEquals(StandInServers.DEMO_PASSWORD, valid.getPassword());
        // The code is spent: without a new one the password is refused.
        assertEquals("failure",
                restClient.fetchValidateCodeUrl(CallAPIFactory.getCodeVerifyUrl(), USER, email, apiHash).getStatus());
        assertEquals("failure", restClient
                .fetchLostPasswordUrl(CallAPIFactory.getLostPasswordUrl(), USER, "other@localhost", apiHash).getStatus());
    }

    @Test
    public void trackerStepsAreListedForRecovery() throws Exception {
        UploadTracker tracker = new UploadTracker(USER, StandInServers.DEMO_PASSWORD);
        tracker.setLocalThumbnail("thumb.jpg");
        tracker.setTitle("Title, with \"quotes\"");
        assertTrue(tracker.queueVideo());
        int sequence = tracker.getVideoSequence();
        // The server numbers each video as its count plus one, so a valid sequence is positive.
        assertTrue(sequence > 0);
        tracker.setVideoFile("demo_clip.mp4");
        assertTrue(tracker.trackVideo(UploadTracker.STEP_ENCODING));
        assertTrue(tracker.encodedVideo());
        // queryVideos lists the open videos, those a save has not yet moved to step 8, so this one
        // must appear.
        assertTrue(new UploadTracker(USER, StandInServers.DEMO_PASSWORD).queryVideos().toString()
                .contains(String.valueOf(sequence)));

        TvVideoInfo info = StandIn.restClient().fetchTvVideoUrl(CallAPIFactory.getListMediaUrl(), USER, StandIn.HASH,
                sequence);
        assertEquals(UploadTracker.STEP_ENCODED, info.getStep());
        assertEquals("demo_clip.mp4", info.getVideoFile());
        assertEquals("Title, with \"quotes\"", info.getTitle());

        assertTrue(tracker.saveVideo());
        // saveVideo makes the server set step 8 and metadata_exists, and the tracker moves to
        // STEP_UPDATED_CMS.
        assertEquals(UploadTracker.STEP_UPDATED_CMS, tracker.getStep());
        assertTrue(StandIn.restClient().fetchTvVideoUrl(CallAPIFactory.getListMediaUrl(), USER, StandIn.HASH, sequence)
                .doesMetadataExist());
        assertNotNull(new UploadTracker(USER, StandInServers.DEMO_PASSWORD).queryVideos());
        assertEquals(2, new TvQueueInfo("[2, 3]").size());
    }

    @Test
    public void thumbnailNameIsAskedWithTheUploadCredentials() throws Exception {
        UploadTracker queued = new UploadTracker(USER, StandInServers.DEMO_PASSWORD);
        queued.setLocalThumbnail("thumb.jpg");
        assertTrue(queued.queueVideo());
        // This tracker holds a wrong password, so success shows that generateNewThumbnailName
        // signs in with the UploadConfig credentials.
        UploadTracker tracker = new UploadTracker(USER, "stale");
        UploadConfig settings = new UploadConfig(StandIn.apiConfig(), null, USER, StandInServers.DEMO_PASSWORD);
        assertTrue(tracker.generateNewThumbnailName(settings));
        // The last sequence must be the one queued just above; the server numbers videos in order,
        // so a video queued in between would break this.
        assertEquals(queued.getVideoSequence(), tracker.getLastVideoSequence());
    }

    @Test
    public void trackerWithoutSequenceIsRefusedBeforeAnyCall() {
        UploadTracker tracker = new UploadTracker(USER, StandInServers.DEMO_PASSWORD);
        try {
            // With no sequence, trackVideo throws before any request and leaves the step at
            // STEP_CREATE; the return in the catch skips the failure below.
            tracker.trackVideo(UploadTracker.STEP_UPLOADING_VIDEO);
        } catch (java.io.IOException expected) {
            assertEquals(UploadTracker.STEP_CREATE, tracker.getStep());
            return;
        }
        throw new AssertionError("trackVideo without a sequence must throw");
    }
}
