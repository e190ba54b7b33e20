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

/**
 * This class is an impelementation of the KeyManager interface.
 * It is used by a Smart Secure connection to communicate and authenticate
 * with one or more remote hosts.  
 */
public class 
SmartSecureKeyManager
	implements	X509KeyManager, Cloneable
{
	private String theKF, theKSP, theSKA, theBCKA;
	private KeyStore theKS;
	private Map theSecureKeySockets;
	private String theCurrentAlias;

	private KeyManagerFactory theKMF;
	private X509KeyManager theUKM = null;
	

	/** Constructor */
	public 
	SmartSecureKeyManager( String aKF, String aKSP, String aSKA, String aBCKA ) throws SSLException
	{
		theSecureKeySockets = Collections.synchronizedMap( new WeakHashMap() );

		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			theKF = aKF;
			theKSP = aKSP;
			theSKA = aSKA;
			theBCKA = aBCKA;

			try {
				theKS = KeyStore.getInstance( "JKS" );

				try( FileInputStream theStream = new FileInputStream( theKF ) ) {
					theKS.load( theStream, null );
				}

				/*
				 * Sanity check that the keystore contains the keys 
				 * we expect.
				 */
				if( ! theKS.isKeyEntry( theSKA ) ) {
					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, theSKA, 
										"Could not find secure key in keystore" );

					throw new SSLException( "Secure Key " + theSKA + " does not exist." );
				}

				if( theBCKA != null ) {
					if( ! theKS.isKeyEntry( theBCKA ) ) {
						if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, theBCKA,
										"Could not find backwards compatability key in keystore" );
				
						throw new SSLException( "Backwards Compatible Key " 
												+ theBCKA + " does not exist." );
					}
				}
				else {
					if( M11Debug.Verbose ) M11Debug.log( M11Debug.kSeverityVerbose,
								"Backwards compatible SmartSecure connections disabled" );
				}

				theKMF = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
				theKMF.init( theKS, theKSP.toCharArray() );

				KeyManager[] theKM = theKMF.getKeyManagers();

				/*
				 * We want the X509 implementation class so we can just answer back
				 * calls to the correct methods
				 */
				for( int i = 0; i < theKM.length; i++ ) {
					try {
						theUKM = (X509KeyManager) theKM[ i ];
					} catch( ClassCastException e ) {
						continue;
					}
	
					break;
				}	

				if( theUKM == null ) {
					if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
										"Implementation does not provide an X509 Key Manager" );

					throw new SSLException( "Implmentation does not provide an X509 Key Manager" );
				}
			}
			catch( SSLException e ) {
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, e );
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									"Exception trying to initialize SmartSecureKeyManager" );

				throw e;
			}
			catch( Exception e ) {
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, e );
				if( M11Debug.IO ) M11Debug.log( M11Debug.kSeverityIO, 
									"Exception trying to initialize SmartSecureKeyManager" );

				throw new SSLException( "Unable to initiaize SmartSecureKeyManager" );
			}
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}


	/**
	 * Overridden from the X509KeyManager class.  This function is used only in the
	 * case of 'Backwards Compatibility' connections
	 * to check to see if this should be the 'real' secure connection or the connection
	 * that has 'no behavior security'.
	 */
	public String
	chooseServerAlias( String keyType, Principal[] issuers, Socket socket )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			/*
			 * If no backwards compatible key is set then just send the 
			 * 'real' secure connection 
			 */
			if( theBCKA == null ) {
				return theSKA;
			}

			if( theSecureKeySockets.containsKey( socket ) ) {
				return theSKA;
			}

			return theBCKA;
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Used only in the case of 'Backwards Compatibility' connections
	 * sets the socket connected to this instance to be known
	 * attempting to establish a secure connection. 
	 */
	public void
	useSecureCert( Socket socket )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			theSecureKeySockets.put( socket, null );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Retrieve the certificate to be used as the client/server certificate
	 * when establishing a SmartSecure connection.
	 */
	Certificate
	getSecureCert() throws KeyStoreException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theKS.getCertificate( theSKA );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * Retrieve the certificate to be used as the client/server certificate
	 * when establishing a Backwards Compatible connection.
	 */
	Certificate
	getBackwardsCompatibleCert() throws KeyStoreException
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			if( theBCKA == null ) {
				return null;
			}
	
			return theKS.getCertificate( theBCKA );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	/**
	 * For all remaining SSL related methods we must simply
	 * pass the call on to the user Key Manager instance.
	 */
	public
	String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket)
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theUKM.chooseClientAlias( keyType, issuers, socket );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	public X509Certificate[]
	getCertificateChain( String alias )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theUKM.getCertificateChain( alias );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	public PrivateKey
	getPrivateKey( String alias )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theUKM.getPrivateKey( alias );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	public String[] 
	getClientAliases( String keyType, Principal[] issuers )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theUKM.getClientAliases( keyType, issuers );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

	public String[]
	getServerAliases( String keyType, Principal[] issuers )
	{
		try {
			if( M11Debug.Invocations ) M11Debug.enter( this );

			return theUKM.getServerAliases( keyType, issuers );
		} finally {
			if( M11Debug.Invocations ) M11Debug.exit( this );
		}
	}

}
