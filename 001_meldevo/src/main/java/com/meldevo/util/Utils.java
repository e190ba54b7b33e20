package com.meldevo.util;

import java.security.SecureRandom;

/**
 * Small helpers shared by the application's tools.
 */
public class Utils {

    /**
     * @return a DRBG secure random where the platform has one, else the default one
     */
    public static SecureRandom getSecureRandom() {
        return SecurityProvider.getSecureRandom();
    }
}
