package com.ixlalio.sdk.offerwall;

/**
 * Listener of the offerwall status reporting requests.
 */
@Deprecated
public interface OfferWallItemStatusListener {
    /**
     * Is called when the {@link OfferWallItemStatus} is reported to the Ixlalio backend.
     *
     * @param status The status that has been reported.
     */
    public void reported(OfferWallItemStatus status);
}
