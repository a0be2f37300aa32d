/*
 * Video encoding settings bound by Spring from properties under the "video" prefix: codec,
 * container format, frame rate, GOP size, quality, pixel format, plus free-form options and
 * metadata maps. Callers read them through the getters when setting up video output.
 */
package com.belmevik.swingftpuploader.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("video")
@EnableConfigurationProperties
public class VideoConfig {

    /**
     * Primitive fields default to false and 0 when the property is missing.
     */
    private boolean interleaved;
    private int codec;
    private String format;
    /**
     * The boxed fields stay null until a property sets them, so callers can tell "not configured"
     * from a zero value.
     */
    private Double frameRate;
    private Integer gopSize;
    private Double quality;
    private Integer pixelFormat;
    /**
     * There are no setters for the maps, so binding fills these instances through the getters;
     * LinkedHashMap keeps entries in the order they were bound.
     */
    private Map<String,String> options = new LinkedHashMap<>();
    private Map<String,String> metadata = new LinkedHashMap<>();

    public boolean isInterleaved() {
        return interleaved;
    }

    public void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }

    public int getCodec() {
        return codec;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Double getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public Integer getGopSize() {
        return gopSize;
    }

    public void setGopSize(int gopSize) {
        this.gopSize = gopSize;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Double getQuality() {
        return quality;
    }

    public void setQuality(double quality) {
        this.quality = quality;
    }

    public Integer getPixelFormat() {
        return pixelFormat;
    }

    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }
}
