/*
 * Jackson fills the three string fields from the reply keys status, message and password named in
 * @JsonProperty; a key missing from the reply leaves its field null, and the accessors only store
 * and return.
 */
package com.belmevik.swingftpuploader.main;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidateCodeInfo {

    //
    //  This is POJO to store the response to the code verification call.
    //

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("password")
    private String password;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
