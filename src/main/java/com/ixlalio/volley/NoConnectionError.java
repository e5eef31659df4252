package com.ixlalio.volley;

/**
 * Subtype of NetworkError; the second constructor keeps the underlying cause.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError
{
	public NoConnectionError()
	{
		super();
	}

	public NoConnectionError(Throwable cause)
	{
		super(cause);
	}
}
