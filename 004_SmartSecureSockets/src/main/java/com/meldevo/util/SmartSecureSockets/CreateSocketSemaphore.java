package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class used to keep track of creating the
 * client and server secure socket objects.
 */
public
class CreateSocketSemaphore {


	private long theClientStartTime = 0;
	private long theServerStartTime = 0;

	private boolean theClientLocked;
	private boolean theServerLocked;

	/**
	 * The amount of time to allow and create the 
	 * server and client socket objects before it is considered
	 * dead.
	 */
	final static long kLockTimeoutMillSec = (10 * 1000);

	public final static int kClientSocket = 0;
	public final static int kServerSocket = 1;

	private static CreateSocketSemaphore theInstance = null;

	/**
	 * Implementation of Singleton design pattern.
	 * Responsible for controlling and locking client/server socket objects.
	 */
	public static synchronized
	CreateSocketSemaphore Instance()
	{
		if( M11Debug.Invocations ) M11Debug.enter();

		if( theInstance == null ) {
			if( M11Debug.IO ) M11Debug.log( "theInstance of Semaphore created" );

			theInstance = new CreateSocketSemaphore();
		}
		if( M11Debug.Invocations ) M11Debug.exit();

		return theInstance;
	}


	/**
	 * Initializes Semaphore to a known state.
	 */

	protected 
	CreateSocketSemaphore()
	{
		if( M11Debug.Invocations ) M11Debug.enter( this );

		theClientStartTime = theServerStartTime = (new GregorianCalendar()).getTimeInMillis();

		theClientLocked = false;
		theServerLocked = false; 


		if( M11Debug.Invocations ) M11Debug.exit( this );
	}

	/**
	 * Locks a client or server socket object into the internal structure.
	 *
	 * @param aSocket An integer representing the type of socket 
	 *                being created.
	 *
	 */ 

	public synchronized void
	Lock( int aSocket )
	{
		if( M11Debug.Invocations ) M11Debug.enter( this );

		if( aSocket == kClientSocket ) {
			theClientLocked = true;
			/* The lock timeout counts from the moment the lock was taken */
			theClientStartTime = (new GregorianCalendar()).getTimeInMillis();
		}
		else if( aSocket == kServerSocket ) {
			theServerLocked = true;
			theServerStartTime = (new GregorianCalendar()).getTimeInMillis();
		}	

		if( M11Debug.Invocations ) M11Debug.exit( this );
	}

	/**
	 * Releases a client or server socket object from the internal structure.
	 *
	 * @param aSocket An integer representing the type of socket 
	 *                being created.
	 *
	 */ 

	public synchronized void
	Release( int aSocket )
	{
		if( M11Debug.Invocations ) M11Debug.enter( this );

		if( aSocket == kClientSocket ) {
			theClientLocked = false;
		}
		else if( aSocket == kServerSocket ) {
			theServerLocked = false;
		}	

		if( M11Debug.Invocations ) M11Debug.exit( this );
	}

	/**
	 *
	 * @param aSocketType An integer representing the type of socket
	 *                    being created.
	 *
	 * @return returns the state of the lock.
	 *				   
	 */
	public synchronized boolean
	IsLocked( int aSocketType )
	{
		boolean theReturnValue = false;

		Calendar theCalNow = new GregorianCalendar();

		if( aSocketType == kClientSocket ) {
			if( (theCalNow.getTimeInMillis() - theClientStartTime) > kLockTimeoutMillSec  ) {
				Release( kClientSocket );
			}
			theReturnValue = theClientLocked;
		}
		else if( aSocketType == kServerSocket ) {
			if( (theCalNow.getTimeInMillis() - theServerStartTime) > kLockTimeoutMillSec  ) {
				Release( kServerSocket );
			}
			theReturnValue = theServerLocked;
		}

		return theReturnValue;
	}

}
