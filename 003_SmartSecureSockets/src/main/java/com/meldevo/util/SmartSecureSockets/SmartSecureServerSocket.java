/*
 * Wraps an SSLServerSocket whose peers can first connect over an added anonymous cipher suite.
 * accept starts a SmartSecureSocketAcceptor on a new thread and blocks on
 * theAcceptSynchronizedObject until acceptVerified hands back a socket or close wakes it. The
 * package-local helpers work in one of two ways. sendChallenge sends a random challenge and
 * compares the peer's reply with an MD5 over the challenge and getSS(). sendCertAndRenegotiate
 * sends the secure certificate with an MD5 proof, waits for a new handshake, and checks that a
 * non-anonymous suite is in use. A socket that fails either step is closed, and the helper returns
 * false.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.MD5;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class SmartSecureServerSocket implements HandshakeCompletedListener {
    
    private SSLServerSocket theServerSocket;
    private SmartSecureServerSocketFactory theFactory;
    final static private String kNullCipher = "SSL_NULL_WITH_NULL_NULL";
    
    final static private String kUnauthenticatedCipher = 
        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5";
    
    /**
     * Fixed prefix written before the random bytes of every challenge.
     */
    private final static byte [] kChallengeMagicSequence = { 34, 59, -62, 100, 13, -88,
                                                             -41, 29};
    private final static byte kDummyByte = 37;
    /**
     * Milliseconds allowed for the challenge reply, applied as SO_TIMEOUT for that one read only.
     */
    private final static int kMaxChallengeWait = 5000;
    /**
     * Milliseconds that waitForHandshakeComplete waits for the session suite to move off
     * kUnauthenticatedCipher.
     */
    private final static int kHandshakeTimeout = 4000;
    
    private boolean theAcceptVerifiedFlag;
    private boolean theAcceptQuitFlag;
    /**
     * Package-visible hand-off slot; accept's finally clears it, so each accept call starts with
     * no stored socket.
     */
    SmartSecureSocket theVerifiedSocket;
    Thread theAcceptThread;
    
    Object theAcceptSynchronizedObject = new Object();
    
    public Socket accept() throws IOException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            SmartSecureSocketAcceptor ssa = new  SmartSecureSocketAcceptor(this);
            theAcceptThread = new Thread(ssa);
            try {    
                synchronized (theAcceptSynchronizedObject) {         
                    // If theAcceptVerifiedFlag is already true, the acceptor thread is not started
                    // and the call goes straight to the stored socket.
                    if (!theAcceptVerifiedFlag) {
                        theAcceptThread.start();
                        // Releases the monitor while blocked. acceptVerified or close must notify
                        // it; any exception from the wait is swallowed, which leaves the null
                        // check below to decide the outcome.
                        theAcceptSynchronizedObject.wait(); 
                    }
                }
            } catch (Exception e) {} 
            if (theVerifiedSocket == null) {
                throw new IOException("PCBE Error: Error accepting socket connection");
            } else {
                // The return value is taken before the finally block clears theVerifiedSocket, so
                // the caller still receives the socket.
                return theVerifiedSocket;
            }
        } finally {
            theAcceptVerifiedFlag = false; 
            theVerifiedSocket = null;
            Thread acceptThread = theAcceptThread;
            if (acceptThread != null) {
                // The acceptor thread is signalled and dropped, not reused; the next accept
                // creates a new one.
                acceptThread.interrupt();
                theAcceptThread = null;
            }
            if (M11Debug.Invocations) M11Debug.exit(this);  
        }
    }
    
    boolean isNullCipher(String cipherName) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // Both an exact match of the null suite and any name containing Unknown count as
            // unencrypted; a null name throws NullPointerException.
            if (cipherName.equals(kNullCipher)) return(true);   
            if (cipherName.indexOf("Unknown") != -1) return(true);
            return(false);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    protected SmartSecureServerSocket(SmartSecureServerSocketFactory factory,
                                      SSLServerSocket serverSocket) 
        throws java.io.IOException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            theFactory = factory;
            theServerSocket = serverSocket;
            // Runs before any accept can be made, so the anonymous suite is already enabled for
            // incoming handshakes.
            setCiphers();
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    private void setCiphers() {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            String [] ciphers = theServerSocket.getEnabledCipherSuites();
            // Copies the enabled list into an array one longer and puts the anonymous suite last,
            // so with three enabled suites it lands at index 3; nothing checks whether it is
            // already present.
            String [] tmp = new String[ciphers.length + 1];
            for (int i = 0; i < ciphers.length; i++) {
                tmp[i] = ciphers[i];
            }
            tmp[ciphers.length] = kUnauthenticatedCipher;
            theServerSocket.setEnabledCipherSuites(tmp);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            OutputStream os = null;
            try {
                os = event.getSocket().getOutputStream();
                // One dummy byte is written so that a peer blocked on a read, as
                // waitForHandshakeComplete is, gets released.
                os.write(kDummyByte);
                SSLSocket eventSocket = event.getSocket();
                synchronized(eventSocket) {
                	// Wakes any thread waiting on this socket's monitor, such as
                	// waitForHandshakeComplete, once the new session is in place.
                	eventSocket.notify();
                }
                os.flush();
            } catch (IOException e) {
            	if (M11Debug.IO) {
            		M11Debug.log(M11Debug.kSeverityIO,e);
            		M11Debug.log(M11Debug.kSeverityIO,"Exception trying to complete handshake");
            	} 
                // A socket whose notification byte cannot be sent is closed, and a failure of that
                // close is ignored.
                try {
                    event.getSocket().close();
                } catch (IOException closeException) {
                }
            }
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    private void waitForHandshakeComplete(SSLSocket s) throws IOException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            //client should write one byte so that we don't wind up waiting
            InputStream is = s.getInputStream();
            // Blocks until the peer sends one byte; the value read, including -1 at end of stream,
            // is not checked.
            is.read();
            synchronized(s) {
                try {
                    // The listener may notify before this wait starts, so the renegotiated cipher
                    // ends the wait as well.
                    long remaining = kHandshakeTimeout;
                    long deadline = System.currentTimeMillis() + remaining;
                    // Worked example: deadline is now plus 4000 ms. A wake-up at 1500 ms with the
                    // suite still anonymous gives remaining = 2500, so the loop waits again. A
                    // notify that came before this loop is covered, because the changed suite ends
                    // the loop at once. On timeout the method just returns and leaves the suite
                    // check to the caller.
                    while (remaining > 0 && kUnauthenticatedCipher.equals(s.getSession().getCipherSuite())) {
                        s.wait(remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                } catch (java.lang.InterruptedException e) {
                	// An interrupt, unlike a timeout, closes the socket here and returns without
                	// throwing.
                	if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,"Handshake did not complete within timeout");     
                     try {
                         s.close();
                     } catch (IOException closeException) {
                     }
                }
            }
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    boolean sendCertAndRenegotiate(SSLSocket s) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            try {
                boolean encrypted = false;
                // Registration comes first so that the new handshake on this socket picks theSKA
                // in chooseServerAlias.
                theFactory.getKM().useSecureCert(s); 
                byte[] cert = theFactory.getKM().getSecureCert().getEncoded();
                String password = getSS();
                MD5 MD5proof = new MD5();
                MD5proof.Update(cert);
                MD5proof.Update(password);
                DataOutputStream dos =
                    new DataOutputStream(s.getOutputStream());
                // Message layout: a four-byte big-endian length, the encoded certificate, then the
                // MD5 over the certificate and getSS().
                dos.writeInt(cert.length);
                dos.write(cert);
                dos.write(MD5proof.Final());
                waitForHandshakeComplete(s);
                // After the wait, the session suite shows whether the peer renegotiated; the
                // anonymous or null suite means it did not, and the socket is closed.
                String cipherName = s.getSession().getCipherSuite();
                if(cipherName.equals(kUnauthenticatedCipher) || cipherName.equals(kNullCipher)) {
                	if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,"Remote host did not switch to a secure cipher");
                    try { 
                        s.close();
                    } catch (Exception e) {
                    }
                    encrypted=false;
                } else {
                    encrypted=true;
                }
                
                return(encrypted);
      
            } catch (Exception e) {
            	if (M11Debug.IO) {
            		M11Debug.log(M11Debug.kSeverityIO,e);
            		M11Debug.log(M11Debug.kSeverityIO,"Exception trying to negotiate smart connection");
            	} 
                try {
                    s.close();
                } catch (Exception ce) {
                } 
                return(false);
            }
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    boolean sendChallenge(SmartSecureSocket s) {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            boolean authenticated = true;
            try {
                OutputStream os = s.getOutputStream();
                // The peer receives the fixed prefix and then 16 random bytes; the expected reply
                // is the MD5 of those 16 bytes followed by getSS().
                os.write(kChallengeMagicSequence);
                MD5 md5 = new MD5();
                SecureRandom rand = new SecureRandom();
                byte[] challenge = new byte[16];
                rand.nextBytes(challenge);
                os.write(challenge);
                md5.Update(challenge);
                os.flush();
                md5.Update(getSS());
                InputStream is = s.getInputStream();
                byte [] response = new byte[16];
                boolean timeout = false;
                // The caller's timeout is saved and restored, so only this one read uses
                // kMaxChallengeWait.
                int timeoutVal = s.getSoTimeout();
                s.setSoTimeout(kMaxChallengeWait);
                try {
                    // readNBytes returns early at end of stream and leaves trailing zeros, which
                    // fail the comparison. SocketTimeoutException is an InterruptedIOException, so
                    // a slow peer sets timeout.
                    is.readNBytes(response, 0, response.length);
                } catch (InterruptedIOException ie) {
                    timeout = true;    
                }
                s.setSoTimeout(timeoutVal);
                byte[] correctResponse = md5.Final();
                // Arrays.equals also fails when correctResponse is not 16 bytes long.
                if (timeout || !Arrays.equals(response,correctResponse)) {
                	if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,"Remote host failed client authentication challenge");      
                     // An IOException from this close is caught below, which closes the socket
                     // again and still returns false.
                     s.close();
                     authenticated= false;
                }
            } catch (IOException e) {
            	if (M11Debug.IO) {
            		M11Debug.log(M11Debug.kSeverityIO,e);
            		M11Debug.log(M11Debug.kSeverityIO,"exception while attempting to send challenge");
            	} 
                try {
                    s.close();
                } catch (Exception ce) {
                } 
                authenticated=false;
            } 
            return(authenticated);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }
    
    // ServerSocket methods

    /**
     * Get the InetAddress of the underlying SSLServerSocket.
     */
    public InetAddress getInetAddress() {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theServerSocket.getInetAddress();
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * Get the local port of the underlying SSLServerSocket.
     */
    public int getLocalPort() {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theServerSocket.getLocalPort();
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * closes the underlying SSLServerSocket and wakes a pending accept
     */
    public void close() throws java.io.IOException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // Closing the listening socket first makes any pending accept on it throw.
            theServerSocket.close();
            Thread acceptThread = theAcceptThread;
            if (acceptThread != null) {
                acceptThread.interrupt();
                theAcceptThread = null;
            }
            theAcceptQuitFlag = true;
            synchronized (theAcceptSynchronizedObject) {
                // Wakes a caller blocked in accept, which then finds no verified socket and throws
                // IOException.
                theAcceptSynchronizedObject.notify();
            }   
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * Set the SO_TIMEOUT of the underlying SSLServerSocket
     */
    public void setSoTimeout(int i) throws SocketException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            theServerSocket.setSoTimeout(i);
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * Gets the SO_TIMEOUT of the underlying SSLServerSocket
     */
    public int getSoTimeout() throws java.io.IOException {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            return theServerSocket.getSoTimeout();
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public String toString() {
        try {
            if (M11Debug.Invocations) M11Debug.enter();
            return "[SmartSecureServerSocket]" + theServerSocket.toString();
        } finally {
            if (M11Debug.Invocations) M11Debug.exit();
        }
    }

    private String getSS() {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // Fetched from the factory on every call; sendChallenge and sendCertAndRenegotiate
            // both mix it into their MD5.
            return theFactory.getSS();
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    /**
     * Package-local method to give the acceptor access to the
     * encapsulated SSLServerSocket.
     */
    SSLServerSocket getSSLServerSocket() {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Invocations) M11Debug.exit(this);
        return theServerSocket;
    }

    /**
     * Package-local method to give the acceptor access to the Factory.
     */
    SmartSecureServerSocketFactory getFactory() {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Invocations) M11Debug.exit(this);
        return theFactory;
    }
    
    /**
     * Gives access to the unauthenticated cipher specification.
     */
    String getUnauthenticatedCipher() {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Invocations) M11Debug.exit(this);
        return kUnauthenticatedCipher;
    }
    
    void acceptVerified(Socket s) {  
        if (M11Debug.Invocations) M11Debug.enter(this);
        theAcceptVerifiedFlag = true;
        // The socket must be a SmartSecureSocket, or the cast throws ClassCastException before any
        // waiter is notified.
        theVerifiedSocket = (SmartSecureSocket) s;
        // Flag and socket are stored before the notify, so accept finds them once it wakes.
        synchronized (theAcceptSynchronizedObject) {
            theAcceptSynchronizedObject.notify();
        }
        if (M11Debug.Invocations) M11Debug.exit(this);      
    }
}
