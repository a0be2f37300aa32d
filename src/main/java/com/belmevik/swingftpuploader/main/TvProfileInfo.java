package com.belmevik.swingftpuploader.main;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TvProfileInfo {

    //
    //  This is POJO to store the response to the profile call.
    //

    @JsonProperty("conversion_id")
    private String conversionId;

    @JsonProperty("conversion_id")
    public String getConversionId() {
        return conversionId;
    }

    @JsonProperty("conversion_id")
    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }
}
