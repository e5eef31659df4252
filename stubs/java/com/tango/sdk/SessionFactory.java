// Stand-in for the Tango SDK's session factory (com.tango.sdk.SessionFactory): one session per process.
package com.tango.sdk;

public class SessionFactory {

    private static final Session sSession = new Session();

    public static Session getSession() {
        return sSession;
    }
}
