package com.ixlalio.sdk.offerwall;

/**
 * The listener of the offerwall data request.
 */
public interface OfferWallRequestListener {
    /**
     * Is called in case the offerwall data is retrieved successfully and in the proper to be shown state.
     *
     * @param data The data to be displayed in offer wall.
     */
    public void onSuccess(String data);

    /**
     * Is called in case of an error.
     */
    public void onError();

    /**
     * is called in case there is no any offer.
     */
    public void onEmpty();
}
