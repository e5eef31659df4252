package com.ixlalio.volley;

/**
 * Declares nothing of its own; only the type tells it apart.
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError
{

}
