package com.meldevo.m11.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest in the Update/Final style: feed bytes and strings, then take the 16-byte digest.
 */
public class MD5 {
    private final MessageDigest theDigest;

    public MD5() {
        try {
            theDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void Update(byte[] aBuffer) {
        theDigest.update(aBuffer);
    }

    /**
     * Strings are digested as their UTF-8 bytes.
     */
    public void Update(String aString) {
        Update(aString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the 16-byte digest; the digest starts over afterwards
     */
    public byte[] Final() {
        return theDigest.digest();
    }
}
