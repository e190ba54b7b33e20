package com.meldevo.util.SmartSecureSockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * A socket over an accepted SSLSocket: streams, timeout, close and addresses are those of the
 * SSLSocket. isSecure tells a SmartSecure connection from a backwards compatible one.
 */
public class
SmartSecureSocket
	extends Socket
{
	private SSLSocket theSocket;
	private boolean theSecureFlag = false;

	public
	SmartSecureSocket( SSLSocket aSocket )
	{
		theSocket = aSocket;
	}

	public void
	setSecure( boolean aSecureFlag )
	{
		theSecureFlag = aSecureFlag;
	}

	public boolean
	isSecure()
	{
		return theSecureFlag;
	}

	public InputStream
	getInputStream()
		throws IOException
	{
		return theSocket.getInputStream();
	}

	public OutputStream
	getOutputStream()
		throws IOException
	{
		return theSocket.getOutputStream();
	}

	public void
	setSoTimeout( int aTimeout )
		throws SocketException
	{
		theSocket.setSoTimeout( aTimeout );
	}

	public int
	getSoTimeout()
		throws SocketException
	{
		return theSocket.getSoTimeout();
	}

	public void
	close()
		throws IOException
	{
		theSocket.close();
		super.close();
	}

	public InetAddress
	getInetAddress()
	{
		return theSocket.getInetAddress();
	}

	public int
	getPort()
	{
		return theSocket.getPort();
	}
}
