/*
 * Acts as the X509 key manager for the server's TLS sockets and chooses per socket between two
 * keystore aliases. The constructor loads a JKS keystore from a file path and checks that theSKA,
 * and theBCKA if given, are key entries. It then keeps the first X509 key manager produced by the
 * platform's default factory for that store. chooseServerAlias returns theSKA for sockets
 * registered through useSecureCert, or for every socket when theBCKA is null, and theBCKA
 * otherwise. Every other key-manager call is passed straight to the kept manager.
 * sendCertAndRenegotiate registers a socket before waiting for renegotiation, so the second
 * handshake presents the theSKA certificate.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509KeyManager;

public class SmartSecureKeyManager implements X509KeyManager, Cloneable {
    private String theKF;
    private KeyStore theKS;
    private String theKSP;
    private String theSKA;
    private String theBCKA;
    /**
     * Holds the sockets marked by useSecureCert; only the keys matter and the values are null.
     * Weak keys let sockets that are no longer referenced drop out without explicit removal, and
     * the synchronized wrapper gives callers on several threads one consistent map.
     */
    private Map theSecureKeySockets = Collections.synchronizedMap(new WeakHashMap());
    private String theCurrentAlias;
    private KeyManagerFactory theKMF;
    
    /**
     * Stays null until the constructor finds an X509KeyManager; any instance that finishes
     * construction has it set.
     */
    private X509KeyManager theUKM = null;
    
    public SmartSecureKeyManager(String ks, String ksp, String ska, String bcka) throws SSLException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            theKF = ks;
            theKSP = ksp;
            theSKA = ska;
            theBCKA = bcka;
            
            try {
            	theKS = KeyStore.getInstance("JKS");
                try (FileInputStream kfis = new FileInputStream(theKF)) {
                    // The store is loaded with a null password; theKSP is used only later, to
                    // recover keys when the factory is initialized.
                    theKS.load(kfis, null);
                }
                
                if (!theKS.isKeyEntry(theSKA)) {
                	if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,theSKA,"Could not find secure key in keystore");
                    throw new SSLException("Secure Key "+theSKA+" does not exist.");
                }
                // A null theBCKA is allowed and turns off the alternate certificate; a non-null
                // one must name a key entry, or construction fails.
                if (theBCKA != null) {
                    if (!theKS.isKeyEntry(theBCKA)) {
                    	if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,theBCKA,"Could not find backwards compatability key in keystore");
                        throw new SSLException("Backwards Compatible Key "+theBCKA+" does not exist.");
                    }
                }
                else {
                	if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose,"Backwards compatible SmartSecure connections disabled");
                }  
                theKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());		
                // A null theKSP throws NullPointerException here, which the generic catch below
                // rewraps as an SSLException.
                theKMF.init(theKS, theKSP.toCharArray());
                
                // find our X509KeyManager - save it for later
                KeyManager[] keyManagers = theKMF.getKeyManagers();
                // Takes the first manager that casts to X509KeyManager: a failed cast skips to the
                // next entry and a successful one leaves the loop.
                for(int i = 0; i < keyManagers.length; i++) {
                        try {
                                theUKM = (X509KeyManager)keyManagers[i];
                        } catch (ClassCastException e) {
                                continue;
                        } 
                        break;
                }
                if (theUKM == null) {
                	if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,"Implementation does not provide an X509 Key Manager");
                	throw new SSLException("Implmentation does not provide an X509 Key Manager");
                }
            } catch (SSLException e) {
            	if (M11Debug.IO) {
            		M11Debug.log(M11Debug.kSeverityIO,e);
            		M11Debug.log(M11Debug.kSeverityIO,"Exception trying to initialize SmartSecureKeyManager");
            	}
                throw e;
            } catch (Exception e) {
                if (M11Debug.IO) {
                	M11Debug.log(M11Debug.kSeverityIO,e);
                	M11Debug.log(M11Debug.kSeverityIO,"Exception trying to initialize SmartSecureKeyManager");
                }
                throw new SSLException("Unable to initiaize SmartSecureKeyManager");

            }
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
   
/**
 * Select the server alias (certificate), using the secure certificate
 * for sockets marked through useSecureCert or when backwards
 * compatibility is disabled.  The backwards compatible certificate otherwise.
 */
    public String chooseServerAlias(String keyType, Principal[] issuers,
                                 Socket socket) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // keyType and issuers are ignored, so the chosen alias must hold a key that suits
            // whatever suite is negotiated. A socket not yet registered gets theBCKA on its first
            // handshake.
            if ((theBCKA == null) || (theSecureKeySockets.containsKey(socket))) {
            	return(theSKA);
            } else {
            	return(theBCKA);
            }
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    public void useSecureCert(Socket socket) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // Must come before the handshake that should present theSKA, because chooseServerAlias
            // reads the map during that handshake.
            theSecureKeySockets.put(socket,null);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    /**
     * Its encoded form is what sendCertAndRenegotiate sends and hashes.
     */
    Certificate getSecureCert() throws KeyStoreException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return(theKS.getCertificate(theSKA));
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    Certificate getBackwardsCompatibleCert() throws KeyStoreException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // Returns null when the alternate certificate is disabled, so callers must handle a
            // missing certificate.
            if (theBCKA == null) { 
            	return null;
            } 
            return(theKS.getCertificate(theBCKA));
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    public String chooseClientAlias(String[] keyType,
                                    Principal[] issuers,
                                    Socket socket) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // Client-side alias choice is left entirely to the kept manager; the two-alias logic
            // applies only to server alias choice.
            return theUKM.chooseClientAlias(keyType,issuers,socket);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public X509Certificate[] getCertificateChain(String alias) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theUKM.getCertificateChain(alias);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public PrivateKey getPrivateKey(String alias) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theUKM.getPrivateKey(alias);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public String [] getClientAliases(String keyType,Principal [] issuers) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theUKM.getClientAliases(keyType,issuers);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public String [] getServerAliases(String keyType,Principal [] issuers) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theUKM.getServerAliases(keyType,issuers);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
}
