/*
 * Builds one TLS SSLContext whose only key manager is a SmartSecureKeyManager over the given
 * store. Each server socket it creates is wrapped in a SmartSecureServerSocket that keeps a
 * reference back to this factory. Through the package-private getters, that server socket reads
 * the key manager, the shared secret, the challenge flag and the backwards-compatible flag. The
 * context is set up once, in the constructor, with null trust managers and a null random, so the
 * JSSE defaults apply; a GeneralSecurityException there becomes an SSLException.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

/**
 * Makes SmartSecure server sockets from a JKS key store that holds the secure key and,
 * optionally, the backwards compatible key. A null backwards compatible alias turns backwards
 * compatible connections off.
 */
public class SmartSecureServerSocketFactory {
    /**
     * Held so that server sockets can reach it through getKM, as well as being the key manager of
     * the context.
     */
    private SmartSecureKeyManager theKM;
    private SSLContext theContext;
    private String theSS;
    private boolean theChallengeFlag;
    private boolean theBackwardsCompatibleFlag;

    public SmartSecureServerSocketFactory(String keyStoreFile, String keyStorePassword,
                                          String secureKeyAlias, String backwardsCompatibleKeyAlias,
                                          String sharedSecret, boolean challenge) throws SSLException {
        try {
            // Tracing depends on a static flag; the finally block logs the exit even when the
            // constructor throws.
            if (M11Debug.Invocations) M11Debug.enter(this);
            theKM = new SmartSecureKeyManager(keyStoreFile, keyStorePassword, secureKeyAlias, backwardsCompatibleKeyAlias);
            theSS = sharedSecret;
            theChallengeFlag = challenge;
            theBackwardsCompatibleFlag = (backwardsCompatibleKeyAlias != null);
            try {
                theContext = SSLContext.getInstance("TLS");
                theContext.init(new KeyManager[] { theKM }, null, null);
            } catch (GeneralSecurityException e) {
                // The original exception is kept as the cause, so the reason the context failed is
                // not lost.
                throw new SSLException("Unable to initialize the SSL context", e);
            }
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * The SSLServerSocket is created and bound to port right away, so port 0 gets a free ephemeral
     * port.
     */
    public SmartSecureServerSocket createServerSocket(int port) throws IOException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return new SmartSecureServerSocket(this,
                (SSLServerSocket) theContext.getServerSocketFactory().createServerSocket(port));
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    SmartSecureKeyManager getKM() {
        return theKM;
    }

    String getSS() {
        return theSS;
    }

    /**
     * When true, a SmartSecure client must answer a challenge with the shared secret before its
     * socket is accepted.
     */
    boolean challenge() {
        return theChallengeFlag;
    }

    /**
     * False exactly when no backwards compatible alias was given.
     */
    boolean allowBackwardsCompatible() {
        return theBackwardsCompatibleFlag;
    }
}
