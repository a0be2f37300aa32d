package com.belmevik.swingftpuploader.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under the "audio" prefix. Audio is passed through unconverted, so no
 * audio property is read yet.
 */
@Component
@ConfigurationProperties("audio")
@EnableConfigurationProperties
public class AudioConfig {
}
