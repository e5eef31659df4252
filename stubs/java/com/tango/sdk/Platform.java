// Stand-in for the Tango SDK's recipient platforms (com.tango.sdk.Platform).
package com.tango.sdk;

public enum Platform {
    PlatformAny
}
