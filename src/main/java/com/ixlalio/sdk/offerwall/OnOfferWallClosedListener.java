/*
 * Callback contract with three no-argument notifications: close, empty and error.
 */
package com.ixlalio.sdk.offerwall;

public interface OnOfferWallClosedListener {
	public void onClose ();
	public void onEmpty ();

	public void onError ();
}
