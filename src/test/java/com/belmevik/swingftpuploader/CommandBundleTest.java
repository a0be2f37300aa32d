/*
 * Three tests of CommandBundle: how flags parse, how the bundle shared through Uploader carries
 * rebuilt arguments, and how listVideos filters a folder by extension. The last test makes a
 * temporary folder under ./target, which must exist in the working directory.
 */
package com.belmevik.swingftpuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * The command line (-batch, -type, -linear/-parallel) as Uploader.main and the batch dialog use it.
 */
public class CommandBundleTest {

    @Test
    public void argumentsRoundTrip() {
        CommandBundle parsed = new CommandBundle();
        // Both threading flags are given and the bundle ends up parallel.
        parsed.setArgs(new String[] { "-linear", "-type", "mkv", "-parallel", "-batch", "/videos" });
        assertTrue(parsed.isBatchMode());
        assertEquals(CommandBundle.THREADING_PARALLEL, parsed.getThreading());
        assertEquals("mkv", parsed.getFileType());
        assertEquals("/videos" + File.separator + "a.mp4", parsed.getMediaPath("a.mp4"));

        Uploader.setCommandBundle(parsed);
        CommandBundle shared = Uploader.getCommandBundle();
        // The shared bundle's args come back in a fixed order, threading, type, batch, with the
        // overridden -linear gone.
        assertArrayEquals(new String[] { "-parallel", "-type", "mkv", "-batch", "/videos" }, shared.args);
        CommandBundle again = new CommandBundle();
        again.setArgs(shared.args);
        // Parsing the rebuilt args gives the same bundle text.
        assertEquals(shared.toString(), again.toString());
    }

    @Test
    public void withoutBatchNoArgumentsAreMade() {
        CommandBundle bundle = new CommandBundle();
        bundle.setArgs(new String[] { "-unknown" });
        assertFalse(bundle.isBatchMode());
        bundle.makeArguments();
        assertEquals(0, bundle.args.length);
    }

    @Test
    public void listsFilesOfTheTypeIgnoringCase() throws Exception {
        File folder = Files.createTempDirectory(new File("target").toPath(), "batch").toFile();
        // B.MP4 checks case, c.mp3 another type, and d.xmp4 that the whole extension must match.
        for (String name : new String[] { "a.mp4", "B.MP4", "c.mp3", "d.xmp4" }) {
            new File(folder, name).createNewFile();
        }
        CommandBundle bundle = new CommandBundle();
        bundle.setArgs(new String[] { "-type", "MP4", "-batch", folder.getPath() });
        ArrayList<String> videos = bundle.listVideos();
        Collections.sort(videos);
        // Sorted text puts "B" (66) before "a" (97).
        assertEquals(java.util.Arrays.asList("B.MP4", "a.mp4"), videos);

        bundle.setBatchPath(new File(folder, "missing").getPath());
        // A missing folder gives an empty list, not an error.
        assertTrue(bundle.listVideos().isEmpty());
    }
}
