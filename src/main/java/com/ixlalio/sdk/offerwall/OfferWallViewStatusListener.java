package com.ixlalio.sdk.offerwall;

/**
 * The listener of loading offers status.
 */
public interface OfferWallViewStatusListener {
    /**
     * Is called when offer loading is started.
     */
    public void onOfferStarted();
}
