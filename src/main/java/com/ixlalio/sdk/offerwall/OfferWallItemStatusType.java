package com.ixlalio.sdk.offerwall;

/**
 * Status of the state of the offer
 */
public enum OfferWallItemStatusType {

    /**
     * The offer is started and offerwall is shown.
     */
    Started("start"),
    /**
     * Indicates that offer was closed by the user.
     */
    Stopped("stop"),
    /**
     * Indicates that the user reached its goal and completed the offer.
     */
    Completed("complete"),
    /**
     * Indicates that offer was finished with error.
     */
    Error("error"),

    /**
     * Indicates a strike on the offerwall.
     */
    Strike("strike");


    /**
     * Value of the state as a string.
     */
    private String mValue;


    /**
     * Private constructor.
     *
     * @param state String with the value of the state.
     */
    private OfferWallItemStatusType(String state) {
        // mValue is the string written by toString and matched by parse.
        mValue = state;
    }


    /**
     * Parses the state string and returns it instance.
     *
     * @param value The state value.
     * @return The status instance, or {@link #Error} if the value is unknown.
     */
    public static OfferWallItemStatusType parse(String value) {
        // The match is exact and case-sensitive, and equals on mValue means a null value yields
        // Error rather than throwing.
        for (OfferWallItemStatusType status : OfferWallItemStatusType.values()){
            if(status.mValue.equals(value)){
                return status;
            }
        }
        // Unknown strings map to Error, so an unrecognised stored status reads as an error.
        return Error;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
