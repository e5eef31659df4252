/*
 * Session start, session stop and single category/action events sent to analytics.
 */
package com.ixlalio.sdk;

public interface GoogleAnalyticsClient {
    void sendStartSession();
    void sendEvent(String category, String action);
    void sendStopSession();
}
