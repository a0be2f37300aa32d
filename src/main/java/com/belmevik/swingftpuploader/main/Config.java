/*
 * Holds the process-wide settings in a single instance, built on the first call to instance() or
 * getInstance() through a holder class. Building it reads a properties file from an application
 * folder under the user's home, or sets defaults and writes a new file when none exists; saveConf
 * writes the fields back. The class also keeps atomic counters of pending and finished conversions
 * and uploads, and each change to them sends a fresh HTML status text to a consumer the UI
 * registers. Separate consumers receive clock and memory text. It also reads and appends upload
 * history as CSV in the same folder, deletes leftover work files from a media folder and creates
 * FTP workers.
 */
package com.belmevik.swingftpuploader.main;

import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.belmevik.swingftpuploader.config.UploadConfig;
import com.belmevik.swingftpuploader.ftp.ApacheWorker;
import com.belmevik.swingftpuploader.ftp.FtpWorker;
import com.belmevik.swingftpuploader.memory.GlobalDataKeeper;
import com.belmevik.swingftpuploader.model.HistoryData;
import com.belmevik.swingftpuploader.model.HistoryTableModel;
import com.belmevik.swingftpuploader.model.QueueTableModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config
{
    /**
     * Key of the system property whose value both the application folder and the media folder are
     * resolved against.
     */
    private static final String USER_HOME = "user.home";
    private static final String APP_MEDIA = "tvstartupmedia";
    private static final String APP_HOME = ".tvstartupuploader";
    private static final String NO_APP_DIR = "Cannot create application directory, current folder will be used";
    private static final String NO_MEDIA_DIR = "Cannot create media directory, current folder will be used";
    private static final String CFG_FILE = "swingftpuploader.conf";
    private static final String HISTORY_FILE = "history.csv";

    public static final int RUNMODE_SAFE = 0;
    public static final int RUNMODE_NORMAL = 1;
    public static final int RUNMODE_FAST = 2;
    public static final int RUNMODE_TURBO = 3;

    // Properties
    private Properties prop = new Properties();
    /**
     * Fixed at construction: either the folder under the user's home or the relative "./" when
     * that folder cannot be used; the config and history files are placed here.
     */
    private final File home;
    private final File history;

    // ============= Special Debug/Trace Controls ============
    private static boolean fDebug = false;
    /**
     * These flags are static, so loading a configuration sets them for the whole process; a loaded
     * file without a trace key turns trace off even though the initializer says true.
     */
    private static boolean fTrace = true;
    private static boolean fTrack = false;

    // =================== UI Settings ===================
    private String defaultFolder = System.getProperty(USER_HOME);
    private String defaultLogin = "";

    // ================== FTP Settings ===================
    private String password = null;
    /**
     * Only when true does saveConf write the password; when false, saveConf removes any stored
     * password key.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean savePassword = false;
    private String ftpMode = "passive";
    /**
     * The constructor forces this to "1" whatever the file holds, and saveConf writes it back.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String ftpLib = "1";
    /**
     * Text form kept for saving, next to ftpKA, its parsed integer; setFtpKeepAlive does not
     * change ftpKA, so both setters are needed to change both.
     */
    private String ftpKeepAlive = "30";
    @SuppressWarnings("FieldCanBeLocal")
    private int ftpTimeout = 30000; // 30 seconds timeout;
    private int ftpKA = 30;

    // ==== CONVERSIONS ====
    private String conversionProfileId;

    // ================== Status Bar UI Controls ===================
    private volatile Consumer<String> statusUpdater;
    /**
     * Volatile so that a consumer registered on the UI thread is seen by worker threads calling
     * the static update methods.
     */
    private volatile Consumer<String> clockUpdater;
    private volatile Consumer<String> memoryUpdater;

    // ================= Operational Controls =====================
    private String bitPass = "single";
    /**
     * The text is what gets saved; runMode is derived from it by exact, case-sensitive matches on
     * Safe, Normal, Fast or Turbo.
     */
    private String runModeText = "Turbo";
    private int runMode = RUNMODE_TURBO;

    // ================== Working Tracks ===================
    private final AtomicInteger conversionsPending = new AtomicInteger(0);
    /**
     * Atomic so that conversion and upload threads can update them concurrently; pending rises on
     * add and falls on done, while done only rises. Two uploadAdded calls then one uploadDone give
     * pending 1, done 1.
     */
    private final AtomicInteger conversionsDone = new AtomicInteger(0);
    private final AtomicInteger uploadsPending = new AtomicInteger(0);
    private final AtomicInteger uploadsDone = new AtomicInteger(0);
    /**
     * Set only while a status consumer is registered.
     */
    private volatile String statusMessage = "";

    // ================== Archival Controls =====================
    private static String archiveType = "all";
    /**
     * Static, so the constructor's load and the setters change the same values every caller sees.
     */
    private static String archivePath = "";
    private static int archiveTimeframes = 1;

    // ================== Parameter Accessors ==================

    public static void setArchiveTimeframes(int timeframes) {
        archiveTimeframes = timeframes;
    }

    public static int getArchiveTimeframes() {
        return archiveTimeframes;
    }

    public static void setArchiveType(String type) {
        archiveType = type;
    }

    public static String getArchiveType() {
        return archiveType;
    }

    public static void setArchivePath(String path) {
        archivePath = path;
    }

    public static String getArchivePath() {
        return archivePath;
    }

    public static void setTrack(boolean track) {
        fTrack = track;
    }

    public static boolean isTrack() {
        return fTrack;
    }

    public static void setDebug(boolean debug) {
        fDebug = debug;
    }

    public static boolean isDebug() {
        return fDebug;
    }

    public static void setTrace(boolean trace) {
        fTrace = trace;
    }

    public static boolean isTrace() {
        return fTrace;
    }

    // ================ UI Status Bar Updaters =================
    public void setStatusUpdater(Consumer<String> status) {
        // Registering does not redraw; the next counter change or message shows the text.
        statusUpdater = status;
    }

    public void setClockUpdater(Consumer<String> clock) {
        clockUpdater = clock;
    }

    public void setMemoryUpdater(Consumer<String> memory) {
        memoryUpdater = memory;
    }

    public static void updateStatusLine(String s) {
        // Text posted before a consumer is registered is dropped, not kept for later.
        if (instance().statusUpdater != null) {
            instance().statusMessage = s;
            updateStatusLine();
        }
    }

    public static void updateClockLine(String s) {
        if (instance().clockUpdater != null) {
            // Stored under the same key that getClockString reads, so updateClockLine sends this
            // text.
            setClockString(s);
            updateClockLine();
        }
    }

    public static void updateMemoryLine(String s) {
        // The argument is not used; the text comes from a new reading in getMemoryStatistics.
        if (instance().memoryUpdater != null) {
            updateMemoryLine();
        }
    }

    public static void updateStatusLine(Throwable t) {
        // Throwable.getMessage may return null for exceptions built without a message.
        updateStatusLine(t.getMessage());
    }

    private String status() {
        // Counters print through AtomicInteger.toString, pending before done; the br tag puts
        // message and counts on two lines where HTML is rendered. Message "Ready", 1 pending and 3
        // done conversions, no uploads gives "Ready" then "Conversions: 1/3; Uploads: 0/0".
        return String.format("<html>%s<br>Conversions: %s/%s; Uploads: %s/%s</html>",
                statusMessage, conversionsPending, conversionsDone, uploadsPending, uploadsDone);
    }

    private static String clock() {
        return getClockString();
    }

    public static void setClockString(String clockString) {
        GlobalDataKeeper.putObject("clock.string", clockString);
    }

    public static String getClockString() {
        // The cast relies on setClockString having stored a String under this key.
        String clockString = (String) GlobalDataKeeper.getObject("clock.string");
        return clockString;
    }

    public static String memory() {
        return getMemoryStatistics();
    }

    /**
     * The percentage is taken against the maximum heap, not the currently allocated heap. With max
     * 1024 MB, total 512 MB and free 256 MB: used = 256, percentFree = 75, percentUsed = 25,
     * giving "256.00 MB of 1024.00 MB (25.0%) used".
     */
    public static String getMemoryStatistics() {
        Runtime s_runtime = Runtime.getRuntime();
        double free, max, total;
        double used, percentFree;
        // Dividing by 1048576 turns bytes into megabytes; the int product is widened to double
        // before the division.
        free = (double) s_runtime.freeMemory() / (double) (1024 * 1024);
        max = (double) s_runtime.maxMemory() / (double) (1024 * 1024);
        total = (double) s_runtime.totalMemory() / (double) (1024 * 1024);
        used = total - free;
        percentFree = ((max - used) / max) * 100.0D;
        double percentUsed = 100.0D - percentFree;
        DecimalFormat m_format = new DecimalFormat("#0.00");
        DecimalFormat percent_format = new DecimalFormat("#0.0");
        return m_format.format(used) +
                " MB of " +
                m_format.format(max) +
                " MB (" +
                percent_format.format(percentUsed) +
                "%) used";
    }

    /**
     * Builds the same text as reportMemoryUsage, but sends it to the status line instead of
     * returning it; MemoryUsage.toString lists init, used, committed and max.
     */
    public static void memoryWatcher() {
        //Get the MemoryMXBean
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        //Get the Heap Memory Usage - this returns the MemoryUsage object
        //Here we can invoke toString method to return a string representation of MemoryUsage object.
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        String sHeapUsage = heapUsage.toString();

        //Get the NonHeap Memory Usage
        //Here we can invoke toString method to return a string representation of MemoryUsage object.
        String sNonHeapUsage = memoryBean.getNonHeapMemoryUsage().toString();

        String memMsg = "Memory Usage- Heap: " + sHeapUsage + "; Nonheap: " + sNonHeapUsage;
        // Goes through the checked path, so nothing is shown while no status consumer is
        // registered.
        updateStatusLine(memMsg);
    }

    public static String reportMemoryUsage() {
        //Get the MemoryMXBean
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        //Get the Heap Memory Usage - this returns the MemoryUsage object
        //Here we can invoke toString method to return a string representation of MemoryUsage object.
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        String sHeapUsage = heapUsage.toString();

        //Get the NonHeap Memory Usage
        //Here we can invoke toString method to return a string representation of MemoryUsage object.
        String sNonHeapUsage = memoryBean.getNonHeapMemoryUsage().toString();

        String memMsg = "Memory Usage- Heap: " + sHeapUsage + "; Nonheap: " + sNonHeapUsage;
        return memMsg;
    }

    /**
     * Does nothing until statusUpdater is set, so counters may change before the window exists.
     */
    private static void updateStatusLine() {
        // Reading the volatile field once into a local makes the null test and the call use the
        // same consumer even if another thread replaces it in between.
        Consumer<String> updater = instance().statusUpdater;
        if (updater != null) {
            updater.accept(instance().status());
        }
    }

    public static void updateClockLine() {
        // Calls the consumer directly, so a clock consumer must be registered;
        // updateClockLine(String) tests for one before calling here.
        instance().clockUpdater.accept(clock());
    }

    public static void updateMemoryLine() {
        // Needs a registered memory consumer, as with the clock line; updateMemoryLine(String)
        // tests for one first.
        instance().memoryUpdater.accept(memory());
    }

    // ================= Processing Counters =====================
    public static void conversionAdded() {
        // Each counter change redraws the status line at once.
        instance().conversionsPending.incrementAndGet();
        updateStatusLine();
    }

    public static int conversionsPending() {
        return instance().conversionsPending.get();
    }

    public static int uploadsPending() {
        return instance().uploadsPending.get();
    }

    public static void conversionDone() {
        // Two separate atomic steps; a reader between them sees the item in neither count.
        instance().conversionsPending.decrementAndGet();
        instance().conversionsDone.incrementAndGet();
        updateStatusLine();
    }

    public static void uploadAdded() {
        instance().uploadsPending.incrementAndGet();
        updateStatusLine();
    }

    public static void uploadDone() {
        instance().uploadsPending.decrementAndGet();
        instance().uploadsDone.incrementAndGet();
        updateStatusLine();
    }

    // ================= Logging ...
    private static final Logger logger = LoggerFactory.getLogger(Config.class);


    // ========= Instantiation ...
    private Config() {

        // Determine application home folder, should be in User Profile Directory /.tvstartupuploader
        // History and configuration are stored under this home directory;
        // media goes to the tvstartupmedia directory.

        home = getAppHome();
        // Built from home, so when the application folder could not be used the history file also
        // lands in the current directory.
        history = new File(home, HISTORY_FILE);

        // Now load configuration
        logger.info("Load configuration ... ");
        // An IOException while reading jumps to the catch, which saves whatever values the fields
        // hold at that point.
        try {
            File fileConfig = new File(home, CFG_FILE);
            // A missing file leads to defaults, which are written at once so the next start finds
            // the file.
            boolean configPresent = fileConfig.exists();
            if (configPresent) {
                try (FileInputStream streamConfig = new FileInputStream(fileConfig)) {
                    // prop keeps every loaded key, including ones this class never reads, and
                    // saveConf writes into the same object, so such keys survive a save.
                    prop.load(streamConfig);
                }

                // Missing keys fall back to the defaults given here; a key present with an empty
                // value stays empty.
                defaultFolder = prop.getProperty("defaultVideoFolder", System.getProperty(USER_HOME));
                defaultLogin = prop.getProperty("defaultLogin", "");
                ftpMode = prop.getProperty("ftpMode", "passive");
                ftpLib = "1";
                // Kept as read even when unparseable: "abc" stays "abc" for saving while ftpKA
                // below falls back to 30.
                ftpKeepAlive = prop.getProperty("ftpKeepAlive", "30");
                // A non-numeric value keeps the default of 30.
                ftpKA = NumberUtils.toInt(ftpKeepAlive, 30);
                bitPass = prop.getProperty("bitPass", "single");
                runModeText = prop.getProperty("runMode", "Turbo");  // vs Normal
                // Null when the key is absent, whereas the branch for a missing file sets "".
                password = prop.getProperty("password");
                // Null when absent; the branch for a missing file uses "hd720".
                conversionProfileId = prop.getProperty("conversionProfile");
                // Boolean.parseBoolean gives true only for "true" ignoring case; anything else,
                // including "yes", gives false.
                savePassword = Boolean.parseBoolean(prop.getProperty("savePassword", "false"));

                // Archive support
                archiveType = prop.getProperty("archiveType", "all");
                archivePath = prop.getProperty("archivePath", "");
                // Same parsing rule as ftpKeepAlive: a non-numeric value keeps the default.
                archiveTimeframes = NumberUtils.toInt(prop.getProperty("archiveTimeframes", "1"), 1);

                // After this, runModeText is mapped by four independent exact tests; text matching
                // none, such as "turbo", leaves runMode at its initial RUNMODE_TURBO, whereas
                // updateRunMode gives -1 for the same text.
                logger.info("Configuration loaded successfully.");

                // Set Actual RunMode value
                // Validate and correct value = runModeText as required
                if (runModeText.equals("Safe")) {
                    runMode = RUNMODE_SAFE;
                }
                if (runModeText.equals("Normal")) {
                    runMode = RUNMODE_NORMAL;
                }
                if (runModeText.equals("Fast")) {
                    runMode = RUNMODE_FAST;
                }
                if (runModeText.equals("Turbo")) {
                    runMode = RUNMODE_TURBO;
                }

                // Supports of special flags
                fDebug = Boolean.parseBoolean(prop.getProperty("debug", "false"));
                // These are read last and overwrite any value set earlier through setDebug or
                // setTrace.
                fTrace = Boolean.parseBoolean(prop.getProperty("trace", "false"));
            } else {
                // Config file not found, known defaults
                defaultFolder = System.getProperty(USER_HOME);
                defaultLogin = "";
                ftpMode = "passive";
                ftpLib = "1";
                ftpKeepAlive = "30";
                // Parses the literal "30", keeping the same text and number pair as the loading
                // branch.
                ftpKA = Integer.parseInt(ftpKeepAlive);
                bitPass = "single";
                runModeText = "Turbo";
                // Empty rather than null here, unlike the loading branch when the key is absent.
                password = "";
                conversionProfileId = "hd720";
                savePassword = false;

                // Set Actual value
                runMode = RUNMODE_TURBO;

                // Archive defaults
                archiveType = "all";
                archivePath = "";
                archiveTimeframes = 1;

                // Special runtime execution flags
                fDebug = false;
                fTrace = false;

                logger.info("Configuration initialized successfully.");
                // A failing save is only logged by saveConf; construction still completes with
                // these defaults.
                saveConf();

                logger.info("Configuration created successfully.");
            }
        } catch (IOException ex) {
            // Fail
            logger.warn("Fail! Use default values.");
            // Fields keep what was assigned before the failure; when prop.load itself throws, that
            // is only the initializers, and those values overwrite the keys in the file.
            saveConf();
        }

    }

    // ================ Application Home Folder =====================

    private File getAppHome() {
        // "./" is relative, so the fallback depends on the process's working directory.
        File current = new File("./");
        File userHome = new File(System.getProperty(USER_HOME));
        File appDir = new File(userHome, APP_HOME);
        if (!appDir.exists()) {
            // mkdirs also creates missing parent folders; failure, or a plain file with this name,
            // falls back to the current directory.
            if (!appDir.mkdirs()) {
                logger.error(NO_APP_DIR);
                return current;
            }
        } else {
            if (!appDir.isDirectory()) {
                logger.error(NO_APP_DIR);
                return current;
            }
        }
        return appDir;
    }

    /**
     * Same rule as getAppHome for the media folder, but static and checked again on each call, so
     * the first call may create the folder.
     */
    public static File getAppMedia() {
        File current = new File("./");
        File userHome = new File(System.getProperty(USER_HOME));
        File mediaDir = new File(userHome, APP_MEDIA);
        if (!mediaDir.exists()) {
            if (!mediaDir.mkdirs()) {
                logger.error(NO_MEDIA_DIR);
                return current;
            }
        } else {
            if (!mediaDir.isDirectory()) {
                logger.error(NO_MEDIA_DIR);
                return current;
            }
        }
        return mediaDir;
    }

    public static String getUserHome() {
        return System.getProperty(USER_HOME);
    }

    public static String getMediaFolder() {
        File mediaDir = getAppMedia();
        return mediaDir.getAbsolutePath();
    }

    // ================ Application Utilities ===============
    public int cleanMediaFolder() {

        // Return =0 if everything ok
        // Return =-1 if error during cleanup

        // Step 1: remove temporary files
        String mediaFolder = getMediaFolder();
        // When the media folder could not be used, this is the current directory and both walks
        // run there.
        Path mediaPath = Paths.get(mediaFolder);
        String tempPattern = "*.temp";
        ArrayList<Path> tempFiles = new ArrayList<>();
        Finder tempFinder = new Finder(tempPattern, tempFiles);
        String ioex = "IOException during cleanMediaFolder.";
        try {
            // A failed walk here is logged and this step goes on with the paths collected so far;
            // the same failure in step 2 returns -1.
            Files.walkFileTree(mediaPath, tempFinder);
        } catch (IOException ioe) {
            logger.error(ioex, ioe);
        }
        int i, nf;
        nf = tempFiles.size();
        // Stops at the first file that cannot be deleted and returns -1, leaving the remaining
        // files, including all .mbtree files, in place.
        for (i = 0; i < nf; i++) {
            Path file = tempFiles.get(i);
            try {
                Files.delete(file);
            } catch (IOException ioe) {
                logger.error(ioex, ioe);
                return -1;
            } catch (SecurityException se) {
                logger.error("SecurityException during cleanMediaFolder.", se);
                return -1;
            }
        }

        // Step 2: clean X264 pass statistics
        String mbtreePattern = "*.mbtree";
        ArrayList<Path> mbtreeFiles = new ArrayList<>();
        Finder mbtreeFinder = new Finder(mbtreePattern, mbtreeFiles);
        try {
            Files.walkFileTree(mediaPath, mbtreeFinder);
        } catch (IOException ioe) {
            logger.error(ioex, ioe);
            return -1;
        }
        nf = mbtreeFiles.size();
        for (i = 0; i < nf; i++) {
            Path file = mbtreeFiles.get(i);
            try {
                Files.delete(file);
            } catch (IOException ioe) {
                logger.error(ioex, ioe);
                return -1;
            } catch (SecurityException se) {
                logger.error("SecurityException during cleanMediaFolder.", se);
                return -1;
            }
        }

        // Well!? Say that everything is fine
        return 0;
    }

    // ================ History Support =====================

    public List<HistoryData> loadHistory() {
        // Collections.emptyList is immutable, so callers must not add to the result.
        if (!history.exists()) {
            return Collections.emptyList();
        }
        logger.info("Loading history ... ");
        ColumnPositionMappingStrategy<HistoryData> strategy = new ColumnPositionMappingStrategy<>();
        // Columns are bound by position to the names from HistoryData.attrs, and appendToHistory
        // uses the same mapping, so file column order must match that list.
        strategy.setColumnMapping(HistoryData.attrs());
        strategy.setType(HistoryData.class);
        try (FileReader reader = new FileReader(history)) {
            // '#' is the escape character on both read and write, so reading and appending agree
            // on escaping.
            CsvToBean<HistoryData> csvToBean = new CsvToBeanBuilder(reader)
                    .withEscapeChar('#')
                    .withMappingStrategy(strategy).build();
            List<HistoryData> list = csvToBean.parse();
            logger.info("History loaded successfully. Length: {}", list.size());

            return list;
        } catch (Exception e) {
            // Any exception, including parse errors, is shown on the status line and logged, and
            // the caller gets no history at all rather than a partial list.
            updateStatusLine(e);
            logger.error("Failed to load history", e);
            return Collections.emptyList();
        }
    }

    /**
     * Opens the file in append mode on every call and closes it after one row, so loadHistory
     * reads rows in the order they were added.
     */
    public void appendToHistory(HistoryData data) {
        ColumnPositionMappingStrategy<HistoryData> strategy = new ColumnPositionMappingStrategy<>();
        strategy.setColumnMapping(HistoryData.attrs());
        strategy.setType(HistoryData.class);
        try (Writer writer = new FileWriter(history, true)) {
            StatefulBeanToCsv<HistoryData> beanToCsv = new StatefulBeanToCsvBuilder<HistoryData>(writer)
                    .withEscapechar('#')
                    .withMappingStrategy(strategy)
                    .build();
            // Failures are reported as in loadHistory, and the row is not written.
            beanToCsv.write(data);
        } catch (Exception e) {
            updateStatusLine(e);
            logger.error("Failed to update history", e);
        }
    }

    /**
     * Copies the fields into the shared prop and then stores all of prop, so keys loaded from the
     * file but not set here are written back as they were.
     */
    public void saveConf() {
        try (FileOutputStream fos = new FileOutputStream(new File(home, CFG_FILE))) {
            prop.put("defaultVideoFolder", defaultFolder);
            prop.put("defaultLogin", defaultLogin);
            prop.put("ftpMode", ftpMode);
            prop.put("ftpLib", ftpLib);
            prop.put("ftpKeepAlive", ftpKeepAlive);
            prop.put("bitPass", bitPass);
            prop.put("runMode", runModeText);

            // Archive settings
            prop.put("archiveType", archiveType);
            prop.put("archivePath", archivePath);
            prop.put("archiveTimeframes", String.valueOf(archiveTimeframes));

            prop.put("savePassword", String.valueOf(savePassword));
            // Properties rejects null values, so a null profile is skipped and any earlier key for
            // it stays.
            if (conversionProfileId != null) {
                prop.put("conversionProfile", conversionProfileId);
            }

            // Support of special flags
            prop.put("debug", String.valueOf(fDebug));
            prop.put("trace", String.valueOf(fTrace));

            // The password is written to the configuration file only
            // when saving it is permitted
            if (savePassword && password != null) {
                prop.put("password", password);
            } else if (!savePassword) {
                prop.remove("password");
            }
            prop.store(fos, "");
            fos.flush();
        } catch (IOException ex) {
            logger.error("Save config failed", ex);
        }
    }

    /**
     * Returns an ApacheWorker whatever ftpLib holds.
     */
    public FtpWorker create(QueueTableModel queue, HistoryTableModel done, UploadConfig uploadSettings, File file,
                            BiConsumer<String, UploadConfig> report) {
        return new ApacheWorker(queue, done, uploadSettings, file, report);
    }

    /**
     * Both accessors return the same object; the first call runs the constructor and so loads or
     * creates the configuration file.
     */
    public static Config instance() {
        return ConfigHolder.INSTANCE;
    }

    public static Config getInstance() {
        return ConfigHolder.INSTANCE;
    }

    /**
     * Returns the live object, so changes made through it are included in the next saveConf.
     */
    public Properties getProp() {
        return prop;
    }

    public String defaultFolder() {
        return defaultFolder;
    }

    /**
     * Empty when no folder is set or the path is no longer an existing directory, so callers can
     * fall back to another start folder.
     */
    public Optional<File> initialFolder() {
        if (defaultFolder == null) {
            return Optional.empty();
        }
        File f = new File(defaultFolder);
        return f.exists() && f.isDirectory() ? Optional.of(f) : Optional.empty();
    }

    public void setDefaultFolder(String defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    public String defaultLogin() {
        return defaultLogin;
    }
    public String getDefaultLogin() {
        return defaultLogin;
    }

    public void setDefaultLogin(String defaultLogin) {
        this.defaultLogin = defaultLogin;
    }

    public String ftpMode() {
        return ftpMode;
    }

    public void setFtpMode(String ftpMode) {
        this.ftpMode = ftpMode;
    }

    public String ftpLib() {
        return ftpLib;
    }

    public void setFtpLib(String ftpLib) {
        this.ftpLib = ftpLib;
    }

    public String ftpKeepAlive() {
        return ftpKeepAlive;
    }

    public void setFtpKeepAlive(String ftpKeepAlive) {
        this.ftpKeepAlive = ftpKeepAlive;
    }

    public int ftpKA() {
        return ftpKA;
    }

    public void setFtpKA(int ftpKA) {
        this.ftpKA = ftpKA;
    }

    public int getFtpTimeout() {
        return ftpTimeout;
    }

    public String getBitPass() {
        return bitPass;
    }

    public void setBitPass(String bitPass) {
        this.bitPass = bitPass;
    }

    /**
     * Any text other than exactly "single" counts as two passes: "double" and "Single" both give
     * 2.
     */
    public int getBitPassCount() {
        return bitPass.equals("single") ? 1 : 2;
    }

    // ==== Console Run Mode (Execution Speed Control)

    public String getRunModeText() {
        return runModeText;
    }

    public void setRunModeText(String runModeText) {
        this.runModeText = runModeText;
        // Recomputed immediately so getRunMode and the stored text stay in step.
        updateRunMode();
    }

    public int getRunMode() {
        // Recomputed on each read, so the result always follows runModeText.
        updateRunMode();
        return runMode;
    }

    private void updateRunMode() {
        // -1 marks text matching none of the four names, such as "turbo" in lower case.
        runMode = -1;
        if (runModeText.equals("Safe")) {
            runMode = RUNMODE_SAFE;
        }
        if (runModeText.equals("Normal")) {
            runMode = RUNMODE_NORMAL;
        }
        if (runModeText.equals("Fast")) {
            runMode = RUNMODE_FAST;
        }
        if (runModeText.equals("Turbo")) {
            runMode = RUNMODE_TURBO;
        }
    }

    public String getPassword() {
        return password;
    }

    /**
     * Kept in memory; saveConf writes it to the file only when savePassword is true.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getConversionProfileId() {
        return conversionProfileId;
    }

    public void setConversionProfileId(String conversionProfileId) {
        this.conversionProfileId = conversionProfileId;
    }

    /**
     * The JVM initializes this class on first access to INSTANCE, giving lazy construction that
     * runs once without explicit locking.
     */
    private static class ConfigHolder {
        private static final Config INSTANCE = new Config();
    }
}
