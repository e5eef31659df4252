/*
 * Callback that receives the outcome of a PermissionManager request.
 */
package com.ixlalio.util;

public interface PermissionRequestListener {
    void onResult(RequestResult result);
}
