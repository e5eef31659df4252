// Stand-in for the Tango SDK's call result (com.tango.sdk.Response): error code 0 with a JSON
// result, or a non-zero code with its text.
package com.tango.sdk;

public class Response {

    private final int mErrorCode;
    private final String mErrorText;
    private final Object mResult;

    Response(int errorCode, String errorText, Object result) {
        mErrorCode = errorCode;
        mErrorText = errorText;
        mResult = result;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorText() {
        return mErrorText;
    }

    public Object getResult() {
        return mResult;
    }
}
