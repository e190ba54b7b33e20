package com.meldevo.util.configservice;

/**
 * Raised when an INI entry holds a value that is not valid for it.
 */
public class InvalidIniEntryException extends Exception
{
	private static final long serialVersionUID = 1L;
}
