package com.meldevo.util.configservice;

/**
 * Raised when an INI value cannot be converted to the type asked for.
 */
public class ConversionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConversionException ()
	{
	}

	public ConversionException (Throwable cause)
	{
		super (cause);
	}
}
