package com.ixlalio.sdk;

import android.content.Context;

import com.ixlalio.sdk.offerwall.OfferWallRequestListener;
import com.ixlalio.sdk.offerwall.OnOfferWallClosedListener;

/**
 * Publisher API. It extends the advertiser session calls, so a publisher must also start and stop
 * sessions.
 */
public interface IxlalioPublisher extends IxlalioAdvertizer {
    /**
     * Show offer wall dialog
     */
    void showOfferWall(Context context, OnOfferWallClosedListener listener, String ... locations);

    /**
     * Performs fetch-request for the offer wall
     * @param callback - callback
     * @param locations - location names
     */
    void requestOfferWall(OfferWallRequestListener callback, String ... locations);

    /**
     * Performs fetch-request for the offer wall
     * @param callback - callback
     * @param locations - location names
     * @param limit - max rows in response
     */
    void requestOfferWall(OfferWallRequestListener callback, int limit, String ... locations);

    /**
     * Starts the given offer and shows the offer wall
     * @param context - activity context
     * @param offer - offer hash
     * @param listener  - callback for close event
     */
    void reportOffer(Context context, String offer, OnOfferWallClosedListener listener);
}
