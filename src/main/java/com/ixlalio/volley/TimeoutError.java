/*
 * VolleyError subclass with no fields of its own; its type alone marks the failure.
 */
package com.ixlalio.volley;

import com.android.volley.VolleyError;

@SuppressWarnings("serial")
public class TimeoutError extends VolleyError
{

}
