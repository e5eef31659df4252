/*
 * Holds the permissions left ungranted; Granted() is true when that list is null or empty.
 */
package com.ixlalio.util;

public class RequestResult {
    public boolean Granted() {
        return mUngranted == null || mUngranted.length < 1;
    }

    private String[] mUngranted = new String[] {};

    public RequestResult() { }

    public RequestResult(String[] ungranted) {
        mUngranted = ungranted;
    }
}
