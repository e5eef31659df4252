/*
 * Wraps one Volley request queue for the SDK and adds savable GET requests: a URL is removed from
 * IxlalioStorage when its request succeeds and saved there when it fails. resendFailed queues
 * every saved URL again, so a report is retried at later session starts until it succeeds. The
 * queue is also handed out for non-savable requests.
 */
package com.ixlalio.sdk;

import android.content.Context;
import android.net.Uri;

import com.ixlalio.util.IxlalioStorage;
import com.ixlalio.util.Logger;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

class IxlalioRequestManager {
    private final RequestQueue mRequestQueue;
    private final Context mContext;

    public IxlalioRequestManager(Context context) {
        this.mContext = context.getApplicationContext();
        this.mRequestQueue = Volley.newRequestQueue(mContext);

    }

    public void makeSavableRequest(final Uri uri) {
        // Converts once to a string; that full URL string is the key for both save and remove in
        // storage.
        makeSavableRequest(uri.toString());
    }

    private void makeSavableRequest(final String url) {
        Logger.e("Made savable request: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Logger.d("Request was sent");
                IxlalioStorage.getInstance(mContext).remove(url);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(error, error.getMessage());
                IxlalioStorage.getInstance(mContext).save(url);
            }
        }) {

            @Override
            public Priority getPriority() {
                return Request.Priority.LOW;
            }
        };
        request.setShouldCache(false);
        // 3-second timeout and up to 10 retries; the multiplier of 1.0 keeps each attempt at 3
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 10, 1.0f));
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() { return mRequestQueue; }

    public void resendFailed() {
        // take() may return null when nothing is stored; each URL is queued again and saved again
        // if it fails.
        String[] lst = IxlalioStorage.getInstance(mContext).take();
        if (lst != null)
            for (String s : lst) {
                makeSavableRequest(s);
            }
    }
}
