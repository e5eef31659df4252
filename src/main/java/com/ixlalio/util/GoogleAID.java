package com.ixlalio.util;

/**
 * Holds an id and a flag; with no setters, both stay fixed.
 */
public class GoogleAID {
    private String mId;
    private boolean mIsLatEnabled;

    public GoogleAID(String id, boolean isLastEnabled) {
        mId = id;
        mIsLatEnabled = isLastEnabled;
    }

    public String getId() {
        return mId;
    }

    public boolean isLatEnabled() {
        return mIsLatEnabled;
    }
}
