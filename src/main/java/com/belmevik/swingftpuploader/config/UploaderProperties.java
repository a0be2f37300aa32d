/*
 * Spring component that gathers the uploader's configuration objects in one place: the FTP and TV
 * profile API settings and the video, audio and conversion settings. Each is injected by the
 * container, and the setters let property binding or callers swap them.
 */
package com.belmevik.swingftpuploader.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties
@EnableConfigurationProperties
public class UploaderProperties {

    /**
     * ftp and tvProfile share the type ApiConfig; when several such beans exist, Spring uses the
     * field name to choose between them.
     */
    @Autowired
    private ApiConfig ftp;

    @Autowired
    private ApiConfig tvProfile;

    @Autowired
    private VideoConfig video;

    @Autowired
    private AudioConfig audio;
    @Autowired
    private ConversionConfig conversionConfig;

    public ApiConfig getFtp() {
        return ftp;
    }

    public void setFtp(ApiConfig ftp) {
        this.ftp = ftp;
    }

    public VideoConfig getVideo() {
        return video;
    }

    public void setVideo(VideoConfig video) {
        this.video = video;
    }

    public AudioConfig getAudio() {
        return audio;
    }

    public void setAudio(AudioConfig audio) {
        this.audio = audio;
    }

    public ConversionConfig getConversionConfig() {
        return conversionConfig;
    }

    public void setConversionConfig(ConversionConfig conversionConfig) {
        this.conversionConfig = conversionConfig;
    }

    public ApiConfig getTvProfile() {
        return tvProfile;
    }

    public void setTvProfile(ApiConfig tvProfile) {
        this.tvProfile = tvProfile;
    }
}
