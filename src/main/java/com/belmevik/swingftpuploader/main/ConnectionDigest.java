package com.belmevik.swingftpuploader.main;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Digest sent to the web API in place of a password: the same name and secret always give the
 * same hex string.
 */
public abstract class ConnectionDigest {

    public static String makeHash(String name, String secret) {
        return DigestUtils.sha256Hex(name + ":" + secret);
    }
}
