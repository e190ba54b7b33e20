package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocket;

/**
 * SmartSecureSocketVerifier
 *
 * This class executes asynchronously, verifying a newly accepted
 * SmartSecureSocket. The object notifies the ISocketVerifier
 * when the connection has been verified.
 *
 */

public class SmartSecureSocketVerifier implements Runnable {
    /**
     * Held by run() for the whole verification.
     */
    private Object theSynchronizeObject;
    private boolean theVerifiedFlag;
    /**
     * Set, under this verifier's lock, by whichever of run() and the timer reports first. The
     * other one then reports nothing.
     */
    private boolean theVerificationFinishedFlag;
    private SSLSocket theUnderlyingSocket;
    private SmartSecureSocket theSocket;
    private SmartSecureServerSocket theSSServerSocket;
    private ISocketVerifier theVerifyNotifyObject;
    /**
     * Captured up front so it can still be reported after theUnderlyingSocket has been set to null
     * on failure.
     */
    private InetAddress theRemoteIPAddress;

    // Maximum time allowed for verification, in milliseconds
    private static final long kMaxVerificationTimeout = 60000; // 1 minute
    
    /**
     * underlyingSocket must not be null, because its address is read here.
     */
    public SmartSecureSocketVerifier(SmartSecureServerSocket ssServerSocket, SSLSocket underlyingSocket, ISocketVerifier verifyNotifyObject) {
	if(M11Debug.Invocations) M11Debug.enter(this);

	theSynchronizeObject = new Object();

	theSSServerSocket = ssServerSocket;
	theUnderlyingSocket = underlyingSocket;
	theVerifyNotifyObject = verifyNotifyObject;
	theRemoteIPAddress = underlyingSocket.getInetAddress();

	if(M11Debug.Invocations) M11Debug.exit(this);
    }
    
    public void run() {
	if(M11Debug.Invocations) M11Debug.enter(this);

	// Make sure we don't hang around too long waiting for the verification process
	// to complete.  The threads and sockets should clean up right away
	Timer timer = new Timer();
	timer.schedule(new VerificationTimer(this), kMaxVerificationTimeout);
	
	synchronized(theSynchronizeObject) {
	    try {
		
		if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, 
					     "accepted connection attempt");

		// Get the cipher suite that has been negotiated
		String cipherSuite = theUnderlyingSocket.getSession().getCipherSuite();

		// The negotiated cipher decides the outcome. The unauthenticated cipher gets a certificate
		// and renegotiation and is marked secure. A null cipher is always rejected. Any other
		// cipher is accepted as non-secure only when the factory allows backwards compatibility.
		if(cipherSuite.equals(theSSServerSocket.getUnauthenticatedCipher())) {
		    // Send the certificate to the client so they know we want a smart connection
		    if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "SmartSecure certificate requested");

		    // Set up a handshake listener to respond
		    theUnderlyingSocket.addHandshakeCompletedListener(theSSServerSocket);

		    if(!theSSServerSocket.sendCertAndRenegotiate(theUnderlyingSocket)) {
			if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "Unable to negotiate Smart connection");
			theUnderlyingSocket = null;
			theSocket = null;
			theVerifiedFlag = false;
		    } else {
			theSocket = new SmartSecureSocket(theUnderlyingSocket);
			theSocket.setSecure(true);
			// Should we authenticate them?
			if(theSSServerSocket.getFactory().challenge()) {
			    // Runs only when the factory asks for a challenge. Failing it closes the
			    // connection.
			    if(!theSSServerSocket.sendChallenge(theSocket)) {
				if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "Remote server failed challenge");
				theUnderlyingSocket.close();
				theUnderlyingSocket = null;
				theSocket = null;
				theVerifiedFlag = false;
			    } else {
				theVerifiedFlag = true;
			    }
			} else {
			    // No challenge required - accept this connection
			    theVerifiedFlag = true;
			}

			// Did we establish a connection?
			if(theUnderlyingSocket != null)
			    if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theUnderlyingSocket, "Smart connection established");
		    }
		} else if(theSSServerSocket.isNullCipher(cipherSuite)) {
		    
		    // If they're trying to establish us as no-encryption, then it's not secure
		    // at all.  We don't bother to authenticate, and we do not allow the
		    // connection on.
		    if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Connection failed to negotiote cipher - closing");
		    if(theUnderlyingSocket != null) {
			theUnderlyingSocket.close();
			theUnderlyingSocket = null;
		    }
		    theSocket = null;
		    theVerifiedFlag = false;
		} else if(theSSServerSocket.getFactory().allowBackwardsCompatible()) {
		    // If we've got this far, then we've successfully established an encrypted
		    // compatible connection
		    theSocket = new SmartSecureSocket(theUnderlyingSocket);
		    theSocket.setSecure(false);
		    if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, theSocket, "Established backwards compatability connection");
		    theVerifiedFlag = true;
		} else {
		    // Establishment of a non-Smart connection not allowed
		    if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Backwards compatible connection disabled - closing");
		    theUnderlyingSocket.close();
		    theUnderlyingSocket = null;
		    theSocket = null;
		    theVerifiedFlag = false;
		}
	    } catch (Exception e) {
		// Any exception, including one from a close() above, ends as a failure with the socket
		// closed.
		if(M11Debug.Development) M11Debug.log("Exception : " + e);
		
		try {
		    if(theUnderlyingSocket != null)
			theUnderlyingSocket.close();
		} catch(Exception silentFail) {
		}
		theUnderlyingSocket = null;
		theSocket = null;
		theVerifiedFlag = false;
	    } finally {
		// Reports once, whatever the path, unless the timer has reported already. theSocket is
		// null whenever the flag is false.
		timer.cancel();
		synchronized(this) {
		    if(!theVerificationFinishedFlag) {
			theVerificationFinishedFlag = true;
			theVerifyNotifyObject.socketVerified(theVerifiedFlag,
							     theSocket,
							     theRemoteIPAddress);
		    }
		}
		if(M11Debug.Invocations) M11Debug.exit(this);
	    }
	}
    }

    /**
     * Runs on the timer thread, under this verifier's lock, while run() has not reported. It
     * reports failure with a null socket, and run() then reports nothing.
     */
    private void terminateConnection() {
	if(M11Debug.Invocations) M11Debug.enter(this);
       	
	theVerificationFinishedFlag = true;
	if(theUnderlyingSocket != null) {
	    try {
		theUnderlyingSocket.close();
	    } catch (Exception e) {
	    }
	    theUnderlyingSocket = null;
	}
	if(theSocket != null) {
	    try {
		theSocket.close();
	    } catch(Exception e) {
	    }
	    theSocket = null;
	}
	theVerifiedFlag = false;
	theVerifyNotifyObject.socketVerified(theVerifiedFlag,
					     theSocket,
					     theRemoteIPAddress);
	    
	if(M11Debug.Invocations) M11Debug.exit(this);
    }
	
    
    /**
     * Holds the verifier through an explicit reference and runs once, when the verification
     * timeout expires.
     */
    private static class VerificationTimer extends TimerTask {
	private final SmartSecureSocketVerifier theVerifier;

	private VerificationTimer(SmartSecureSocketVerifier verifier) {
	    theVerifier = verifier;
	}

	public void run() {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    
	    synchronized(theVerifier) {
		if(!theVerifier.theVerificationFinishedFlag) {
		    theVerifier.terminateConnection();
		}
	    }
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
}// SmartSecureSocketVerifier
