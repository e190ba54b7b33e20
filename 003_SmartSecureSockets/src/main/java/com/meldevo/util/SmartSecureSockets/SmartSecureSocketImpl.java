/*
 * Wraps an already-connected SSLSocket as a SocketImpl. Streams, close, socket options and the
 * remote address and port are all passed through to that socket. connect, bind, create and
 * sendUrgentData only trace, and accept and listen always throw IOException. Input goes through
 * one PushbackInputStream, created on the first call to available() or getInputStream(). Both
 * methods then share it, so bytes a caller pushes back are seen by later reads and counted by
 * available(). Every method except getInetAddress and getPort wraps its work in M11Debug
 * enter/exit tracing, with the exit in a finally block.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

import javax.net.ssl.SSLSocket;

/**
 * SmartSecureSocketImpl.java
 *
 * Socket implementation that delegates to an underlying SSLSocket.
 **/


public class SmartSecureSocketImpl extends SocketImpl {
    /**
     * The SSL socket every forwarding method uses; it is set only in the constructor.
     */
    SSLSocket theUnderlyingSocket;
    /**
     * Sets the pushback capacity: a caller can unread at most 16 bytes before the next read, and
     * unreading more throws IOException.
     */
    private static final int kPushbackBufferSize = 16;
    
    /**
     * Stays null until first use. After that, available() and getInputStream() return or query
     * this same instance, so pushed-back bytes are never split across two wrappers.
     */
    PushbackInputStream thePushbackInputStream = null;

    public SmartSecureSocketImpl(SSLSocket sock) {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    theUnderlyingSocket = sock;
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}

    }
    
    public void accept(SocketImpl s) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // An accept on this implementation always fails with an IOException that has no message.
	    throw new IOException();
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public int available() throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Querying the pushback stream rather than the raw SSL stream makes the count include
	    // pushed-back bytes as well as what the socket has buffered.
	    if(thePushbackInputStream == null)
		thePushbackInputStream = 
		    new PushbackInputStream(theUnderlyingSocket.getInputStream(),
					    kPushbackBufferSize);
	    return thePushbackInputStream.available();
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void bind(InetAddress host, int port) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void close() throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Closing the SSL socket also closes its input and output streams, including the one
	    // wrapped by the pushback stream.
	    theUnderlyingSocket.close();
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void connect(String host, int port) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void connect(InetAddress address, int port) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void connect(SocketAddress address, int timeout) 
	throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void create(boolean stream) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public InputStream getInputStream() throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    if(thePushbackInputStream == null)
		thePushbackInputStream = 
		    new PushbackInputStream(theUnderlyingSocket.getInputStream(),
					    kPushbackBufferSize);
	    return thePushbackInputStream;
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public OutputStream getOutputStream() throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Output is not wrapped, so writes go straight to the SSL socket's own stream.
	    return theUnderlyingSocket.getOutputStream();
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void listen(int backlog) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Listening is refused the same way as accept.
	    throw new IOException();
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public boolean supportsUrgentData() {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Reporting false tells callers that urgent data is not supported, which matches
	    // sendUrgentData doing nothing.
	    return false;
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void sendUrgentData(int data) throws IOException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public void setOption(int optID, Object value) throws SocketException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    // Only these six option IDs are mapped, and any other ID throws SocketException. The value
	    // must be a Boolean for TCP_NODELAY and SO_KEEPALIVE and an Integer for the rest, or the
	    // cast throws ClassCastException.
	    switch(optID) {
	    case TCP_NODELAY:
		theUnderlyingSocket.setTcpNoDelay(((Boolean)value).booleanValue());
		break;
	    case SO_LINGER:
		// A positive value turns lingering on for that many seconds: 5 becomes setSoLinger(true,
		// 5). Zero or a negative value turns it off, and the number passed along is then ignored.
		if(((Integer)value).intValue() > 0)
		    theUnderlyingSocket.setSoLinger(true, ((Integer)value).intValue());
		else
		    theUnderlyingSocket.setSoLinger(false, ((Integer)value).intValue());
		break;
	    case SO_TIMEOUT:
		theUnderlyingSocket.setSoTimeout(((Integer)value).intValue());
		break;
	    case SO_SNDBUF:
		theUnderlyingSocket.setSendBufferSize(((Integer)value).intValue());
		break;
	    case SO_RCVBUF:
		theUnderlyingSocket.setReceiveBufferSize(((Integer)value).intValue());
		break;
	    case SO_KEEPALIVE:
		theUnderlyingSocket.setKeepAlive(((Boolean)value).booleanValue());
		break;
	    default:
		throw new SocketException();
	    }
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }
    
    public Object getOption(int optID) throws SocketException {
	try {
	    if(M11Debug.Invocations) M11Debug.enter(this);
	    switch(optID) {
	    case TCP_NODELAY:
		// Primitive results are boxed to fit the Object return type. For SO_LINGER, the socket
		// reports -1 when lingering is off.
		return new Boolean(theUnderlyingSocket.getTcpNoDelay());
	    case SO_LINGER:
		return new Integer(theUnderlyingSocket.getSoLinger());
	    case SO_TIMEOUT:
		return new Integer(theUnderlyingSocket.getSoTimeout());
	    case SO_SNDBUF:
		return new Integer(theUnderlyingSocket.getSendBufferSize());
	    case SO_RCVBUF:
		return new Integer(theUnderlyingSocket.getReceiveBufferSize());
	    case SO_KEEPALIVE:
		return new Boolean(theUnderlyingSocket.getKeepAlive());
	    default:
		throw new SocketException();
	    }
	} finally {
	    if(M11Debug.Invocations) M11Debug.exit(this);
	}
    }

    /**
     * The address comes from the SSL socket, not from SocketImpl's own address field, which this
     * class never sets; getPort does the same.
     */
    protected InetAddress getInetAddress() {
	return theUnderlyingSocket.getInetAddress();
    }

    protected int getPort() {
	return theUnderlyingSocket.getPort();
    }
   
}// SmartSecureSocketImpl
