/*
 * Checks X.509 certificate chains against a JKS key store. The store is loaded from a file path,
 * or starts empty when the path is null or the file does not exist. The constructor builds a
 * trust-manager factory of the platform default algorithm over that store and keeps the managers
 * it produces. Both check methods try those managers in turn and accept on the first that does not
 * throw. installCertificate adds a certificate to the in-memory store and rebuilds the managers;
 * nothing here writes the store back to the file.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SmartSecureTrustManager implements X509TrustManager {

    /**
     * The path the store was loaded from; it is read only by the constructor.
     */
    private String theTrustFile;
    private KeyStore theTrustStore;
    private TrustManagerFactory theTrustManagerFactory;
    /**
     * installCertificate replaces this whole array, and the check methods read the field afresh on
     * each call.
     */
    private TrustManager[] theCurrentTrustManagers;

    public SmartSecureTrustManager(String trustFile) throws SSLException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    theTrustFile = trustFile;

	    try {
		theTrustStore = KeyStore.getInstance("JKS");

		// A null path, or a file that does not exist yet, starts from an empty store.
		// Certificates can be added to it later through installCertificate.
		if(trustFile == null) {
		    // Loading with null arguments creates an empty store. It must be loaded before size()
		    // or setCertificateEntry are called, or those throw KeyStoreException.
		    theTrustStore.load(null, null);
		} else {
		    File file = new File(theTrustFile);
		    
		    if(file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
			    // With a null password, the store's contents are read but its integrity is not
			    // checked.
			    theTrustStore.load(in, null );
			}
		    } else {
			theTrustStore.load(null, null);
		    }
		}
		
		theTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		theTrustManagerFactory.init(theTrustStore);
		theCurrentTrustManagers = theTrustManagerFactory.getTrustManagers();
	    } catch (Exception e) {
		if(M11Debug.IO) {
		    M11Debug.log(M11Debug.kSeverityIO, e);
		    M11Debug.log(M11Debug.kSeverityIO, "Unable to initialize SmartSecureTrustManager");
		}
		throw new SSLException("Unable to initiaize SmartSecureTrustManager");
	    }
	}finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }

    public void checkClientTrusted(X509Certificate[] certArray, String authType) 
	throws CertificateException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Any exception from a manager, including a ClassCastException for a non-X509 one, is
	    // logged and the next manager is tried. With an empty array, the loop is skipped and the
	    // chain is rejected.
	    for(int i = 0; i< theCurrentTrustManagers.length; i++) {
		try {
		    ((X509TrustManager)theCurrentTrustManagers[i]).
			checkClientTrusted(certArray, authType);
		    return;
		} catch (Exception e) {
		    if(M11Debug.IO) {
			M11Debug.log(M11Debug.kSeverityIO, e);
			M11Debug.log(M11Debug.kSeverityIO, "TrustManager does not trust cert.  Try next TrustManager");
		    }
		}
	    }
	    if(M11Debug.IO) {
		M11Debug.log(M11Debug.kSeverityIO, "No Trust managers trust cert.");
	    }
	    throw new CertificateException("No trust manager trusts client");
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }

    public void checkServerTrusted(X509Certificate[] certArray, String authType)
	throws CertificateException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Uses the same first-acceptance rule as checkClientTrusted, applied to server chains.
	    for(int i = 0; i< theCurrentTrustManagers.length; i++) {
		try {
		    ((X509TrustManager)theCurrentTrustManagers[i]).
			checkServerTrusted(certArray, authType);
		    // If we got here, then we accepted this trust manager
		    return;
		} catch(Exception e) {
		    if(M11Debug.IO) {
			M11Debug.log(M11Debug.kSeverityIO, e);
			M11Debug.log(M11Debug.kSeverityIO, "TrustManager does not trust cert.  Try next TrustManager");
		    }
		}
	    }
	    if(M11Debug.IO)
		M11Debug.log(M11Debug.kSeverityIO, "No Trust managers trust cert.");
	    throw new CertificateException("No trust manager trusts server");
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }

    public X509Certificate[] getAcceptedIssuers() {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    ArrayList<X509Certificate> list = new ArrayList<>();

	    for(int i = 0; i< theCurrentTrustManagers.length; i++) {
		try {
		    // Issuers from all X509 managers are concatenated without removing duplicates.
		    list.addAll(Arrays.asList(((X509TrustManager)theCurrentTrustManagers[i]).getAcceptedIssuers()));
		} catch (ClassCastException e) {
		    // We are only interested in X509TrustManagers.
		    // Skip any other type of trust manager
		    if(M11Debug.IO) {
			M11Debug.log(M11Debug.kSeverityIO, e);
			M11Debug.log(M11Debug.kSeverityIO, "TrustManager was not X509.  Ignoring.");
		    }
		}
	    }

	    // Returns an empty array when no manager supplies an issuer.
	    return list.toArray(new X509Certificate[0]);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }

    synchronized void installCertificate(X509Certificate cert) 
	throws SSLException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);

	    try {
		// The alias is the entry count plus one, so a store holding 3 entries gets the new
		// certificate under "4".
		String certName = Integer.toString(theTrustStore.size() + 1);
		theTrustStore.setCertificateEntry(certName, cert);
		// Re-initializing the factory and fetching fresh managers is what makes the new
		// certificate count in later checks.
		theTrustManagerFactory.init(theTrustStore);
		theCurrentTrustManagers = theTrustManagerFactory.getTrustManagers();
	    } catch (KeyStoreException e) {
		    if(M11Debug.IO) {
			M11Debug.log(M11Debug.kSeverityIO, e);
			M11Debug.log(M11Debug.kSeverityIO, "KeyStore exception attempting to install certificate.");
		    }
		    
		    // The KeyStoreException is logged and replaced by an SSLException, so callers only see
		    // SSLException.
		    throw new SSLException("Unable to install server certificate in trust store");
	    }

	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
}
