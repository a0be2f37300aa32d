/*
 * Jackson fills the three string fields from the reply keys status, message and code named in
 * @JsonProperty; a key missing from the reply leaves its field null, and the accessors only store
 * and return.
 */
package com.belmevik.swingftpuploader.main;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LostPasswordInfo {

    //
    //  This is POJO to store the response to the lost password call.
    //

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("code")
    private String code;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
