/*
 * Value holder pairing an ID string with a boolean flag, both set once in the constructor and read
 * through getters.
 */
package com.ixlalio.util;

public class GoogleAID {
    private String mId;
    private boolean mIsLatEnabled;

    public GoogleAID(String id, boolean isLatEnabled) {
        mId = id;
        mIsLatEnabled = isLatEnabled;
    }

    public String getId() {
        return mId;
    }

    public boolean isLatEnabled() {
        return mIsLatEnabled;
    }
}
