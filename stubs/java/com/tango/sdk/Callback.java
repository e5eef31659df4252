// Stand-in for the Tango SDK's result callback (com.tango.sdk.Callback).
package com.tango.sdk;

public interface Callback {

    void process(Response response);
}
