/*
 * Checks the shared Config singleton against the files it really uses. History rows are appended
 * and read back, the media folder is cleaned, and settings are saved and then read straight from
 * the properties file through saved(). The options test sets passive, single and Turbo back before
 * it ends, and the ftpMode check in the password test relies on that when it runs later.
 */
package com.belmevik.swingftpuploader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmevik.swingftpuploader.model.HistoryData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The history file, the media folder cleanup and the saved settings.
 */
public class ConfigTest {

    /**
     * One instance serves all tests, so a changed setting stays changed unless a test sets it
     * back.
     */
    private final Config config = Config.instance();

    @Test
    public void historyRowsReadBackAsWritten() {
        // The count before the append is the baseline, so rows left by earlier runs do not matter.
        List<HistoryData> before = config.loadHistory();
        // Commas, quotes, a hash, HTML and newlines must all survive the history format's quoting.
        HistoryData row = new HistoryData("/media/a, \"b\".mp4", "MP4 File", 1234L, "Title, with \"quotes\" # and more",
                "Saved.", "Thu Dec 17 10:00:00 UTC 2026");
        row.setDescription("<html>line 1<br>line 2</html>");
        row.setUuid("uuid-1");
        row.setSource("/src/a.mp4");
        row.setThumbnail("/media/t.jpg");
        row.setThumbnailName("t_640.jpg");
        row.setFileType("video");
        row.setProperties("Format: mp4\nResolution: 640x360\n");
        row.setDuration("00:00:04");
        config.appendToHistory(row);

        List<HistoryData> after = config.loadHistory();
        assertEquals(before.size() + 1, after.size());
        HistoryData read = after.get(after.size() - 1);
        // Fields are compared through their getters, one for each name in HistoryData.attrs().
        for (String attribute : HistoryData.attrs()) {
            assertEquals(attribute, field(row, attribute), field(read, attribute));
        }
        assertEquals(1234L, read.field(2));
    }

    @Test
    public void cleanupRemovesTemporaryAndStatisticsFiles() throws Exception {
        File media = new File(Config.getMediaFolder());
        File sub = new File(media, "sub");
        // The .temp file sits in a subfolder, so its removal shows that cleanup descends into
        // subfolders.
        sub.mkdirs();
        File temp = new File(sub, "x.temp");
        File mbtree = new File(media, "pass.log.mbtree");
        File kept = new File(media, "keep.mp4");
        for (File f : new File[] { temp, mbtree, kept }) {
            f.createNewFile();
        }
        // keep.mp4 shows that an ordinary media file is left in place.
        assertEquals(0, config.cleanMediaFolder());
        assertFalse(temp.exists());
        assertFalse(mbtree.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void optionsAreSavedToTheUserConfig() throws Exception {
        config.setFtpMode("active");
        config.setBitPass("two");
        config.setRunModeText("Safe");
        config.saveConf();
        // Reads the file itself, so the test sees what a fresh start would load.
        Properties saved = saved();
        assertEquals("active", saved.getProperty("ftpMode"));
        assertEquals("two", saved.getProperty("bitPass"));
        assertEquals(2, config.getBitPassCount());
        assertEquals(Config.RUNMODE_SAFE, config.getRunMode());
        config.setFtpMode("passive");
        config.setBitPass("single");
        config.setRunModeText("Turbo");
        config.saveConf();
    }

    @Test
    public void passwordAndMissingProfileAreSavedAndBadNumbersReadAsDefaults() throws Exception {
        config.setPassword("secret");
        config.setSavePassword(true);
        config.saveConf();
        assertEquals("secret", saved().getProperty("password"));
        config.setSavePassword(false);
        config.saveConf();
        assertNull(saved().getProperty("password"));

        // Properties refuses null values, so saving with no conversion profile checks that
        // saveConf copes with the null.
        String profile = config.getConversionProfileId();
        config.setConversionProfileId(null);
        config.saveConf();
        config.setConversionProfileId(profile);
        Properties saved = saved();
        assertEquals("passive", saved.getProperty("ftpMode"));

        saved.setProperty("ftpKeepAlive", "often");
        try (FileOutputStream out = new FileOutputStream(configFile())) {
            saved.store(out, "");
        }
        // A fresh Config from the private constructor reloads the file, and 30 is what the
        // unparseable keep-alive must fall back to.
        Constructor<Config> constructor = Config.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        assertEquals(30, constructor.newInstance().ftpKA());
        // Saving from the singleton overwrites the hand-edited value.
        config.saveConf();
    }

    @Test
    public void countersRunBeforeTheStatusBarExists() throws Exception {
        Field updater = Config.class.getDeclaredField("statusUpdater");
        updater.setAccessible(true);
        Object installed = updater.get(config);
        // Clearing statusUpdater mimics the time before the status bar exists; one add and one
        // done must then leave the count unchanged.
        updater.set(config, null);
        try {
            int pending = Config.uploadsPending();
            Config.uploadAdded();
            Config.uploadDone();
            assertEquals(pending, Config.uploadsPending());
        } finally {
            updater.set(config, installed);
        }
    }

    private static File configFile() {
        return new File(System.getProperty("user.home"), ".tvstartupuploader/swingftpuploader.conf");
    }

    private static Properties saved() throws Exception {
        Properties saved = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(configFile())) {
            saved.load(in);
        }
        return saved;
    }

    private static Object field(HistoryData data, String attribute) {
        try {
            // Bean getter name: fileType becomes getFileType.
            String getter = "get" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
            return HistoryData.class.getMethod(getter).invoke(data);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
