/*
 * VolleyError subclass, built with or without the failed NetworkResponse, so handlers can read its
 * status code and data.
 */
package com.ixlalio.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

@SuppressWarnings("serial")
public class ServerError extends VolleyError
{
	public ServerError(NetworkResponse response)
	{
		super(response);
	}

	public ServerError()
	{
		super();
	}
}
