package com.ixlalio.volley;

import com.android.volley.VolleyError;

/**
 * Encapsulates a parsed response for delivery.
 * 
 * @param <T>
 *            Parsed type of this response
 */
public class Response<T>
{

	/** Callback interface for delivering parsed responses. */
	public interface Listener<T>
	{
		/** Called when a response is received. */
		public void onResponse(T response);
	}

	/** Callback interface for delivering error responses. */
	public interface ErrorListener
	{
		/**
		 * Callback method that an error has occurred.
		 */
		public void onErrorResponse(VolleyError error);
	}

	/** Returns a successful response containing the parsed result. */
	public static <T> Response<T> success(T result, Cache.Entry cacheEntry)
	{
		return new Response<T>(result, cacheEntry);
	}

	/**
	 * Returns a failed response containing the given error.
	 */
	public static <T> Response<T> error(VolleyError error)
	{
		// A null error here yields a response that isSuccess reports as successful.
		return new Response<T>(error);
	}

	/** Parsed response, or null in the case of error. */
	public final T				result;

	/** Cache metadata for this response, or null in the case of error. */
	public final Cache.Entry	cacheEntry;

	/** Detailed error information, or null on success. */
	public final VolleyError	error;

	/** True if this response was a soft-expired one and a second one MAY be coming. */
	public boolean				intermediate	= false;

	/**
	 * Returns whether this response is considered successful.
	 */
	public boolean isSuccess()
	{
		// Only the error field decides, so a success built with a null result still counts as
		// successful.
		return error == null;
	}

	/**
	 * Each response is built by exactly one of these constructors, so cacheEntry is always null
	 * when error was set.
	 */
	private Response(T result, Cache.Entry cacheEntry)
	{
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = null;
	}

	private Response(VolleyError error)
	{
		this.result = null;
		this.cacheEntry = null;
		this.error = error;
	}
}
