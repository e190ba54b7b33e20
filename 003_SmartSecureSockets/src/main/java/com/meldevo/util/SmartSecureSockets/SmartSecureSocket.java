/*
 * Passes the stream, address, port and close calls of a plain Socket to a SmartSecureSocketImpl
 * built around an accepted SSLSocket, and holds a flag that marks a SmartSecure connection.
 */
package com.meldevo.util.SmartSecureSockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * A socket over an accepted SSLSocket, reached through SmartSecureSocketImpl. isSecure tells a
 * SmartSecure connection from a backwards compatible one.
 */
public class SmartSecureSocket extends Socket {
    private final SmartSecureSocketImpl theImpl;
    /**
     * Starts false; only setSecure changes it.
     */
    private boolean theSecureFlag = false;

    public SmartSecureSocket(SSLSocket sock) throws SocketException {
        // The impl is made before super runs, so the private constructor can pass the same object
        // to Socket(SocketImpl) and keep it in theImpl.
        this(new SmartSecureSocketImpl(sock));
    }

    private SmartSecureSocket(SmartSecureSocketImpl impl) throws SocketException {
        super(impl);
        theImpl = impl;
    }

    public void setSecure(boolean secure) {
        theSecureFlag = secure;
    }

    public boolean isSecure() {
        return theSecureFlag;
    }

    public InputStream getInputStream() throws IOException {
        return theImpl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return theImpl.getOutputStream();
    }

    public synchronized void close() throws IOException {
        // The impl is closed first, then Socket marks itself closed.
        theImpl.close();
        super.close();
    }

    public InetAddress getInetAddress() {
        return theImpl.getInetAddress();
    }

    /**
     * The remote port of the SSLSocket, which equals the client's local port.
     */
    public int getPort() {
        return theImpl.getPort();
    }
}
