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

public class
SmartSecureServerSocket 
	implements HandshakeCompletedListener
{
	/* The Null Cipher */
	private static final String kNullCipher = "SSL_NULL_WITH_NULL_NULL"; 
	/* The Cipher used for a SmartSecure 'negotiation' */
	private static final String kUnauthenticatedCipher = "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5";

	/* Magic sequence - used to send a challenge over an established 'unauthenticated'
	 *  	connection
	 */
	private static final byte[] kChallengeMagicSequence = { 0x22, 0x3b, (byte) 0xc2, 0x64, 0x0d, (byte) 0xa8,
														    (byte) 0xd7, 0x1d };

	private static final byte kDummyByte = 0x25;
	private static final int kMaxChallengeWait = (5 * 1000); /* 5 Seconds */
	private static final int kHandshakeTimeout = 4000; /* 4 seconds */
	
	private SSLServerSocket theServerSocket;
	private SmartSecureServerSocketFactory theFactory;
	private boolean theHandshakeCompleted;

	/**
	 * Listens for a connection to be made to the server socket.  If a connection
	 * is made, attempt to do a smart negotiation with the remote host; if not,
	 * fall back to a backwards compatible connection when that is allowed.
	 */
	public Socket
	accept()
		throws IOException
	{

		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			SSLSocket theSocket = null;
			SmartSecureSocket theSmartSecureSocket = null;

			while( theSocket == null ) {
				theSocket = (SSLSocket) theServerSocket.accept();

				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, theSocket, "accepted connection attempt" );

				String theCipherSuite = theSocket.getSession().getCipherSuite();

				if( theCipherSuite.equals( kUnauthenticatedCipher ) ) {

					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, theSocket, "SmartSecure certificate requested" );

					/*
					 * Add a HandshakeCompletedListener just to get an event for when a FINISHED
					 * message has been sent.
					 */
					theSocket.addHandshakeCompletedListener( this );

					/*
					 * Send a certificate to the client
					 */
					if( ! sendCertAndRenegotiate( theSocket ) ) {

						if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
											theSocket, "Unable to negotiate Smart connection" );
						theSocket = null;
						continue;
					}

					theSmartSecureSocket = new SmartSecureSocket( theSocket );
					theSmartSecureSocket.setSecure( true );
					
					if( theFactory.challenge() ) {
	
						if( ! sendChallenge( theSmartSecureSocket ) ) {
	
							if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, theSocket, 
												"Remote server failed challenge" );

							theSocket = null;
						}
					}

					if( theSocket == null ) {
						continue;
					}

					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, theSocket, "Smart connection established" );
				}
				else if( isNullCipher( theCipherSuite ) ) {
					/* 
					 * It must be an unsecure cipher that was chosen by the client.
					 */
					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
										"Connection failed to negotiote cipher - closing" );

					theSocket.close();

					theSocket = null;
				}
				else {
					if( theFactory.allowBackwardsCompatible() ) {
						theSmartSecureSocket = new SmartSecureSocket( theSocket );
						theSmartSecureSocket.setSecure( false );

						if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									theSmartSecureSocket, "Established backwards compatability connection" );
					}
					else {
						/* 
						 * The code actually gets here because the backwards compatible
						 * switch was not set.  
						 */
						if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
										"Backwards compatible connection disabled - closing" );

						theSocket.close();

						theSocket = null;
					}
				}
			}

		return theSmartSecureSocket;
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}
	
	/**
	 * Helper method of accept( ) - determines if the chosen ciphersuite
	 * is the Null cipher (meaning the client did not agree to smart/backwards
	 * compatible connection).
	 */
	private boolean
	isNullCipher( String aSuite )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return kNullCipher.equals( aSuite ) || (aSuite.indexOf( "Unknown" ) != -1);
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Constructor for a SmartSecureServer Socket
	 * 
	 * @param aFactory the factory instance that created this instance
	 * @param aServerSocket the SSLServerSocket instance that this class 'wraps ' 
	 */
	protected
	SmartSecureServerSocket( SmartSecureServerSocketFactory aFactory, SSLServerSocket aServerSocket )
			throws IOException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			theFactory = aFactory;
			theServerSocket = aServerSocket;

			setCiphers(); 
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}


	/**
	 * Adds a cipher ( the 'unauthenticated' cipher used for establishing a smart
	 * connection ) to the list of enabled cipher suites.
	 */
	private void
	setCiphers()
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			String[] theCipherSuites = theServerSocket.getEnabledCipherSuites();
	
			String[] theNewList = new String[ theCipherSuites.length + 1 ];
	
			for( int i = 0; i < theCipherSuites.length; i++ )
				theNewList[ i ] = theCipherSuites[ i ];
	
			theNewList[ theCipherSuites.length ] = kUnauthenticatedCipher;
	
			theServerSocket.setEnabledCipherSuites( theNewList );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Callback from a SSLSocket, so that we can find out
	 * when sending a FINISH has been done.
	 */
	public void
	handshakeCompleted( HandshakeCompletedEvent aEvent )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			try {
				OutputStream theOutputStream = aEvent.getSocket().getOutputStream();

				theOutputStream.write( kDummyByte );

				SSLSocket theSocket = aEvent.getSocket();

				/*
				 * Notify any sleeping thread that we have signalled that
				 * we have handshaken.
				 */
				synchronized( theSocket ) {
					/*
					 * Let everybody know that the handshake has completed.
					 */
					theHandshakeCompleted = true;

					theSocket.notify();
				}

				theOutputStream.flush();
			} catch( IOException e ) {
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, e );
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, "Exception trying to complete handshake" );

				try {
					aEvent.getSocket().close();
				} catch( IOException f ) { }
			}
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}


	/**
	 * Reads a byte from the remote host and then waits, up to the handshake
	 * timeout, for the handshake to be signalled as completed.
	 */
	private void
	waitForHandshakeComplete( SSLSocket aSocket )
		throws IOException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			InputStream theInputStream = aSocket.getInputStream();

			/*
			 * The read too is bounded by the handshake timeout, so that a client that
			 * sends nothing cannot hold up accept.
			 */
			int theCurrentTimeout = aSocket.getSoTimeout();
			aSocket.setSoTimeout( kHandshakeTimeout );
			theHandshakeCompleted = false;

			theInputStream.read();

			aSocket.setSoTimeout( theCurrentTimeout );

			synchronized( aSocket ) {
				try {
					/*
					 * The listener may notify before this wait starts; the flag tells.
					 */
					long theRemaining = kHandshakeTimeout;
					long theDeadline = System.currentTimeMillis() + theRemaining;

					while( ! theHandshakeCompleted && theRemaining > 0 ) {
						aSocket.wait( theRemaining );
						theRemaining = theDeadline - System.currentTimeMillis();
					}
				}
				catch( InterruptedException e ) {
					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, "Handshake did not complete within timeout" );
	
					try {
						aSocket.close();
					} catch( IOException f ) { }
				}
			}
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Helper method to renegotiate the connection of a SSLSocket from the 'unauthenticated'
	 * Ciphersuite to a 'secure' Ciphersuite.
	 */
	private boolean
	sendCertAndRenegotiate( SSLSocket aSocket )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			boolean theReturnValue = false;

			try {
				byte[] theCert;

				/*
				 * Ask the KeyManager to remember this socket so that on the first 
				 * 'chooseServerAlias' call it will respond with the 'real' certificate.
				 */
				theFactory.getKM().useSecureCert( aSocket );

				/* 
				 * Now get the (public) certificate that we will send.
				 */
				theCert = theFactory.getKM().getSecureCert().getEncoded();


				/*
				 * The hash covers the certificate and the shared secret.
				 */
				String theSS = getSS(); 

				MD5 theMD5 = new MD5();
				theMD5.Update( theCert );
				theMD5.Update( theSS );

				DataOutputStream theStream = new DataOutputStream( aSocket.getOutputStream() ); 

				/*
				 * Send the length first so that the client can read the certificate
				 */
				theStream.writeInt( theCert.length );
				
				theStream.write( theCert );

				/*
				 *  And now the hash
				 */
				theStream.write( theMD5.Final() );

				/*
				 * Wait for the client to acknowledge the finished message and then continue
				 */ 
				waitForHandshakeComplete( aSocket );

				/*
				 * If the cipher has not been renegotiated the client has rejected our connection.
				 */
				String theCipherSuite = aSocket.getSession().getCipherSuite();

				if( theCipherSuite.equals( kUnauthenticatedCipher ) ||
					theCipherSuite.equals( kNullCipher ) 
				) {
					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									"Remote host did not switch to a secure cipher" );

					try {
						aSocket.close();
					} catch( Exception e ) { }

					theReturnValue = false;
				}
				else {
					theReturnValue = true;
				}
			} catch( Exception e ) {
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, e );
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									"Exception trying to negotiate smart connection" );

				try {
					aSocket.close();
				} catch( Exception f ) { }

				theReturnValue = false;
				
			} 

			return theReturnValue;
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}


	/**
	 * Helper method to send a challenge down a SmartSecureSockets connection.
	 */
	private boolean
	sendChallenge( SmartSecureSocket aSocket )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			boolean theReturnValue = true;

			try {
				OutputStream theOutputStream = aSocket.getOutputStream();

				/*
				 * Send the magic challenge sequence
				 */
				theOutputStream.write( kChallengeMagicSequence );

				MD5 theMD5 = new MD5();

				SecureRandom theRandom = new SecureRandom();

				/* The challenge is 128 bits (16 bytes), the size of an MD5 hash */
				byte[] theChallenge = new byte[16];
			
				/*
				 * Create a randomized 128-bit number (challenge)
				 */
				theRandom.nextBytes( theChallenge );

				/*
				 * Now write the challenge down the line
				 */
				theOutputStream.write( theChallenge );
				theMD5.Update( theChallenge );
				
				theOutputStream.flush();

				/*
				 * Tack on the SS to the end of the checksum.
				 */
				theMD5.Update( getSS() );

				InputStream theInputStream = aSocket.getInputStream();

				/*
				 * We expect an answer from the client within some time frame, or 
				 * close the socket.
				 *
				 * If the client rejects the challenge, close the socket as well.
				 */
				byte[] theBuffer = new byte[16];
				boolean theReadResponse = false;

				/*
				 * Temporarily set a timeout on the underlying socket.
				 */
				int theCurrentTimeout = aSocket.getSoTimeout();
				aSocket.setSoTimeout( kMaxChallengeWait );

				try {
					theInputStream.readNBytes( theBuffer, 0, theBuffer.length );

					theReadResponse = true;
				}
				catch( InterruptedIOException e ) { }

				/*
				 * Reset the timeout
				 */
				aSocket.setSoTimeout( theCurrentTimeout );

				/*
				 * Validate
				 */
				byte[] theChecksum = theMD5.Final();

				if( (! theReadResponse )	||
						( ! Arrays.equals( theBuffer, theChecksum ) )
				) {
					/*
					 * If the client did not respond or the data did not match
					 * we will have a problem establishing connection
					 */
					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									"Remote host failed client authentication challenge" );
					aSocket.close();

					theReturnValue = false;
				}

			} catch( IOException e ) {
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, e );
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									"exception while attempting to send challenge" );
				try {
					aSocket.close();
				} catch( Exception f ) { }
				
				theReturnValue = false;
			}

			return theReturnValue;
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}


	/* 
	 * ###########
	 * ###########
	 * ########### 	Standard ServerSocket pass-thru functionality
	 * ###########
	 * ###########
	 * ###########
	 */

	/**
	 * Returns the local address of this server socket.
	 */
	public InetAddress
	getInetAddress( )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theServerSocket.getInetAddress();
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Returns the port on which this socket is listening.
	 */
	public int
	getLocalPort( )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theServerSocket.getLocalPort();
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}


	/**
	 * Closes this socket.
	 */
	public void
	close()
		throws IOException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			theServerSocket.close();
		} 
		finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}
	
	/**
	 * Set the timeout 
	 */
	public void
	setSoTimeout( int aTimeout )
		throws SocketException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			theServerSocket.setSoTimeout( aTimeout ); 
		} 
		finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}
	
	/** 
	 * Get current timeout on socket 
	 */
	public int
	getSoTimeout()
		throws IOException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theServerSocket.getSoTimeout();
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Pass-thru for serverSocket 
	 */
	public String
	toString()
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter();

			return "[SmartSecureServerSocket]" + theServerSocket.toString();
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit();
		}
	}

	private String
	getSS()
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theFactory.getSS();
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

}
