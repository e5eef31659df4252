/*
 * Generic callback that receives one result when an asynchronous operation completes.
 */
package com.ixlalio.util;

public interface ResultListener<T> {
    void onResult(T result);
}
