/*
 * NetworkError subclass, created empty or around a cause, so handlers can tell it apart by type.
 */
package com.ixlalio.volley;

import com.android.volley.NetworkError;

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
