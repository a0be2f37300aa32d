/*
 * Runs the program's -test command line in a JVM of its own and checks its exit code and the
 * output it prints. A known profile id exits 0, while an unknown id or too few arguments exits 1
 * with a message naming the problem.
 */
package com.belmevik.swingftpuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * "-test FROM TO PROFILEID N" in a JVM of its own, as a user starts it.
 */
public class TestModeTest {

    private static String[] run(String... args) throws Exception {
        // The child uses the same java binary, class path and user home as the running tests, so
        // it finds the same classes and settings, and runs headless.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                Uploader.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so one read captures every message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the child cannot block on a full pipe;
        // the read returns once the child closes its output.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The test fails if the child has not exited within 60 seconds; only then is exitValue
        // read.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String[] { String.valueOf(process.exitValue()), output };
    }

    @Test
    public void knownProfileExitsZero() throws Exception {
        assertEquals("0", run("-test", "in.mp4", "out", "hd720", "0")[0]);
    }

    @Test
    public void unknownProfileAndWrongArgumentCountAreReported() throws Exception {
        String[] unknown = run("-test", "in.mp4", "out", "sd480", "0");
        assertEquals("1", unknown[0]);
        assertTrue(unknown[1].contains("Unknown profile id: sd480"));
        String[] usage = run("-test", "in.mp4");
        assertEquals("1", usage[0]);
        assertTrue(usage[1].contains("Usage: <uploader> -test"));
    }
}
