package com.ixlalio.sdk.offerwall;

import org.json.JSONObject;

/**
 * The listener of the JSON requests.
 */
public interface OfferWallJsonRequestListener {
    /**
     * Is called in case the request finished successfully.
     *
     * @param json The response.
     */
    public void onSuccess(JSONObject json);

    /**
     * Is called in case the request fails.
     */
    public void onError();
}
