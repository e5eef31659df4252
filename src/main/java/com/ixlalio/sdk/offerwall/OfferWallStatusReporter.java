package com.ixlalio.sdk.offerwall;

/**
 * Something that know how to report statuses to the Ixlalio backend.
 */
public interface OfferWallStatusReporter {

    /**
     * Reports current status of the offerwall to the Ixlalio backend.
     */
    void reportOfferWallStatus(OfferWallItemStatus status);

    /**
     * Reports all the pending statuses of the offerwalls.
     */
    void reportCompletedStatuses();

    public String getUserId();

    String getIxlalioAuthority();
}
