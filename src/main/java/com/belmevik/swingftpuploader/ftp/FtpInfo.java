/*
 * Maps a JSON reply with Jackson: a boolean "status" and a "data" object whose "IMAGE_SERVER"
 * member holds an EndPoint.
 */
package com.belmevik.swingftpuploader.ftp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belmevik.swingftpuploader.config.EndPoint;

public class FtpInfo {

    /**
     * This no-argument constructor lets Jackson create the object and then fill it through the
     * annotated setters.
     */
    public FtpInfo() {

    }

    /**
     * Because it extends EndPoint, the "data" object takes EndPoint's own properties as well as
     * the nested IMAGE_SERVER endpoint.
     */
    public class EndPoints extends EndPoint {

        public EndPoints() {

        }

        @JsonProperty("IMAGE_SERVER")
        private EndPoint image;

        @JsonProperty("IMAGE_SERVER")
        public EndPoint getImage() {
            return image;
        }

        @JsonProperty("IMAGE_SERVER")
        public void setImage(EndPoint image) {
            this.image = image;
        }

    }

    @JsonProperty("data")
    private EndPoints data;
    @JsonProperty("status")
    private boolean status;

    @JsonProperty("data")
    public EndPoints getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(EndPoints data) {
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
