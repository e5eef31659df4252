package com.ixlalio.sdk;

/**
 * Calls must be paired. In Ixlalio only the outermost pair does any work.
 */
public interface IxlalioAdvertizer {
    void startSession();
    void stopSession();
}
