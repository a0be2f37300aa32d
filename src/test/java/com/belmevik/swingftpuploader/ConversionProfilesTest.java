/*
 * Checks the conversion profiles that a Spring context built from ConversionConfig binds for the
 * id hd720, first from application.properties alone and then with dual conversion on and a second
 * entry given on the command line. Each call to profiles starts its own non-web context and closes
 * it, so settings passed to one call never reach another.
 */
package com.belmevik.swingftpuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmevik.swingftpuploader.config.ConversionConfig;
import com.belmevik.swingftpuploader.config.ProfileData;

import java.util.List;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The conversion profiles bound from application.properties, with dual conversion off and on.
 */
public class ConversionProfilesTest {

    /**
     * @param properties command-line style settings, e.g. "--conversion.dual=true"
     */
    private static List<ProfileData> profiles(String... properties) {
        // The context lives only while the list is read, so each call binds the properties afresh
        // from its own arguments.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(ConversionConfig.class)
                .web(false).run(properties)) {
            return ctx.getBean(ConversionConfig.class).getConversionProfiles("hd720");
        }
    }

    @Test
    public void singleProfileFromApplicationProperties() {
        List<ProfileData> list = profiles();
        assertEquals(1, list.size());
        ProfileData hd720 = list.get(0);
        assertEquals(1280, hd720.getWidth());
        assertEquals(720, hd720.getHeight());
        assertEquals(2500, hd720.getBitRate());
        // The text form of a profile is expected to end with a newline.
        assertTrue(hd720.toString().endsWith("\n"));
    }

    @Test
    public void dualReturnsEveryEntryAndUnknownIdNone() {
        // Adds a second entry at index 1 beside the one from application.properties, so with dual
        // on the hd720 list holds two profiles, the added 640 by 360 one second.
        String[] dual = { "--conversion.dual=true", "--conversion.profiles.hd720.list[1].name=360p",
                "--conversion.profiles.hd720.list[1].width=640", "--conversion.profiles.hd720.list[1].height=360",
                "--conversion.profiles.hd720.list[1].bit-rate=800" };
        List<ProfileData> list = profiles(dual);
        assertEquals(2, list.size());
        assertEquals(640, list.get(1).getWidth());
        // A context started with no arguments is asked for an id that has no entry; the result
        // must be an empty list, since isEmpty would throw on null.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(ConversionConfig.class)
                .web(false).run()) {
            assertTrue(ctx.getBean(ConversionConfig.class).getConversionProfiles("hd1080").isEmpty());
        }
    }
}
