package com.ixlalio.sdk.offerwall;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Is responsible to launch and control offerwall.
 */
public class OfferWallView extends WebView {
    /**
     * Listener that is notified when offerwall is closed.
     */
    private OnOfferWallClosedListener mCloseListener;


    /**
     * Listener that is notified when offerwall starts downloading its content.
     */
    private OfferWallViewStatusListener mViewStatusListener;

    /**
     * Is used to track redirects.
     */
    private OfferWallWebViewClient mWebViewClient;

    /**
     * Is used to optimize the work of {@link OfferWallView} to avoid additional load and show method calls.
     */
    boolean mIsAttached = false;

    /**
     * Url of the offer to be loaded.
     */
    private String mOfferUrl;

    /**
     * Is used to store the html body of offerwall.
     */
    private String mBody;

    /**
     * Creates new offerwall view.
     *
     * @param activity Activity to be used.
     */
    public OfferWallView(final Activity activity, final OfferWallStatusReporter statusReporter) {
        // Built on the application context; the activity itself is handed only to the web view
        // client.
        super(activity.getApplicationContext());

        // Nothing is cached. The cache is cleared here and again before each html load.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setAppCacheEnabled(false);
        // setLayerType exists only from API 11, so older devices skip software rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        clearCache(true);

        init(activity, statusReporter);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onAttachedToWindow() {
        // Loads requested before attach were only stored, and are run now.
        mIsAttached = true;
        if (mBody != null || mOfferUrl != null) {
            load();
        }
        super.onAttachedToWindow();
    }

    private void load() {
        // Posted to the view's message queue, so the load runs after the current call returns.
        post(new Runnable() {
            @Override
            public void run() {
                // Html wins when both a body and an offer URL are set.
                if (mBody != null) {
                    clearCache(true);
                    clearView();
                    clearHistory();
                    loadDataWithBaseURL("", mBody, "text/html", "utf-8", null);
                } else if (mOfferUrl != null) {
                    // The status record is created before the URL loads, so the first page is
                    // tracked too.
                    mWebViewClient.createOfferStatusFromUrl(mOfferUrl);
                    loadUrl(mOfferUrl);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The client is unlinked on detach, as on error and close.
        mWebViewClient.unlink();
        super.onDetachedFromWindow();
    }

    /**
     * Init common stuff
     */
    private void init(Activity activity, OfferWallStatusReporter statusReporter) {
        mWebViewClient = new OfferWallWebViewClient(this, activity, statusReporter);
        // The super call installs the tracking client. The override below passes later clients to
        // it instead of replacing it.
        super.setWebViewClient(mWebViewClient);
        getSettings().setJavaScriptEnabled(true);
    }


    /**
     * Sets the listener of the close event.
     *
     * @param closeListener The listener of offerwall close event.
     */
    public void setCloseListener(OnOfferWallClosedListener closeListener) {
        this.mCloseListener = closeListener;
    }

    /**
     * Sets the listener of the open event.
     *
     * @param listener The listener of offerwall open event.
     */
    public void setOfferWallViewStatusListener(OfferWallViewStatusListener listener) {
        mViewStatusListener = listener;
    }

    /**
     * The callback that is called in case an error is returned by the server.
     */
    void error() {
        if (this.mCloseListener != null) {
            this.mCloseListener.onError();
        }
        mWebViewClient.unlink();
    }

    /**
     * The callback that closes the offerwall.
     */
    void close() {
        if (this.mCloseListener != null) {
            this.mCloseListener.onClose();
        }
        mWebViewClient.unlink();
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Outside clients are handed to the tracking client, which stays installed.
        mWebViewClient.setUserClient(client);
    }

    /**
     * Is used to report specified offer.
     *
     * @param url Url of the offer.
     */
    public void reportOffer(final String url) {
        // Stored first; it loads now if attached, otherwise in onAttachedToWindow.
        mOfferUrl = url;

        if (mIsAttached) {
            load();
        }
    }

    /**
     * Loads and shows the given html body in the offerwall.
     *
     * @param body The html body.
     */
    public void loadHtml(final String body) {
        mBody = body;
        if (mIsAttached) {
            load();
        }
    }

    public void onOfferStarted() {
        if (mViewStatusListener != null) {
            mViewStatusListener.onOfferStarted();
        }
    }
}
