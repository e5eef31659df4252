/*
 * Runs an offer-wall WebView: it passes WebViewClient callbacks on to an optional user client,
 * takes over navigation, and tracks one OfferWallItemStatus for the current offer. The first
 * navigation to the reporter's authority creates the status from its transaction_id and reports
 * it; later in-page navigations call jump(). Store links open the store app, or an http details
 * page when that fails, then mark the status Strike and close the view. A load or SSL error, or a
 * page that finishes while the status is Started and does not navigate within four seconds,
 * reports Error and blocks all later navigation. onPageFinished and shouldOverrideUrlLoading share
 * mIsRedirect and the delayed monitor, and unlink() cancels the pending monitor.
 */
package com.ixlalio.sdk.offerwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlalio.util.IxlalioStorage;
import com.ixlalio.util.HWUtils;
import com.ixlalio.util.Logger;

public class OfferWallWebViewClient extends WebViewClient {
    /**
     * Dialog message used when a store link can't be opened and has no id for the http fallback.
     */
    private static final String MARKET_STRING = "Can not open Offer";
    private static final String ERROR_STRING = "Error";
    /**
     * Delay in milliseconds before a finished Started page counts as failed.
     */
    private static final long WAIT_FOR_REDIRECT_TIMEOUT = 4000; // 4 secs

    private final OfferWallView myOfferWallView;
    private OfferWallStatusReporter mStatusReporter;

    /**
     * Optional client that gets copies of the callbacks; null means nothing is forwarded.
     */
    private WebViewClient mUserClient;

    private Activity mActivity;
    /**
     * Stays null until createOfferStatusFromUrl sees a URL on the reporter's authority.
     */
    private OfferWallItemStatus mStatus = null;

    /**
     * Set when shouldOverrideUrlLoading takes a URL and cleared on each page start and finish, so
     * a finish that follows a taken navigation with no new start is not watched.
     */
    private boolean mIsRedirect = false;
    /**
     * Nothing in this class clears it once onError sets it, so from then on every override request
     * is swallowed.
     */
    private boolean mIsError = false;

    /**
     * Monitor from the latest qualifying onPageFinished; shouldOverrideUrlLoading flags it and
     * unlink() removes it from the view's queue.
     */
    private FinalPageErrorMonitor mFinalPageErrorMonitor;

    public OfferWallWebViewClient(OfferWallView offerWallView, Activity activity,
                                  OfferWallStatusReporter reporter) {
        myOfferWallView = offerWallView;
        mActivity = activity;
        mStatusReporter = reporter;
    }

    public void setUserClient(WebViewClient client) {
        mUserClient = client;
    }

    public void unlink() {
        // Stops a pending monitor from calling onError once the view is no longer used.
        myOfferWallView.removeCallbacks(mFinalPageErrorMonitor);
    }

    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        // The view is shown once any page completes.
        myOfferWallView.setVisibility(View.VISIBLE);

        if (mUserClient != null) {
            mUserClient.onPageFinished(view, url);
        }

        if (!mIsRedirect) {
            Logger.e("Page finished for url " + url);

            if (mStatus != null) {
                // Only a status still in Started is watched; the monitor reports Error after 4000
                // ms unless a navigation request flags it first.
                if (OfferWallItemStatusType.Started.equals(mStatus.getStatus())) {
                    // report an error unless the page redirects within the timeout
                    mFinalPageErrorMonitor = new FinalPageErrorMonitor();
                    myOfferWallView.postDelayed(mFinalPageErrorMonitor, WAIT_FOR_REDIRECT_TIMEOUT);
                }
            }
        }

        // Reset so the next finished page is judged afresh.
        mIsRedirect = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any navigation request, even one swallowed below, disarms the pending monitor so its
        // run() does nothing.
        if (mFinalPageErrorMonitor != null) {
            mFinalPageErrorMonitor.redirectedByJS();
        }

        Logger.e("Url: " + url);

        // After an error, returning true stops the WebView from loading the URL, so the page stays
        // put.
        if (mIsError) {
            return true;
        }

        mIsRedirect = true;

        if (url != null && view != null) {
            if (url.startsWith("ixlalio://")) {
                // Process quit
                String rpcString = url.substring(url.lastIndexOf("://") + 3, url.length());
                if(rpcString.equals("close")) {
                    myOfferWallView.close();
                }
            } else if (url.startsWith("market://") || url.startsWith("https://play.google")) {
                String id = null;

                try {
                    // Tries the store app package first; startActivity throws when no activity can
                    // handle the intent, which sends control to the catch.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.vending");

                    Logger.e("WentTo " + url);
                    mActivity.startActivity(intent);

                    // The id is read only after the launch succeeds, so a failed launch leaves it
                    // null here.
                    id = Uri.parse(url).getQueryParameter("id");
                } catch (Exception e) {
                    // some market app is not installed;

                    String httpURL = getHttpUrl(url); // lets try http version
                    Logger.e("HttpUrl: "+ httpURL);

                    if (httpURL != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpURL));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);

                        // The id comes from the original store URL, not the rebuilt http one.
                        id = Uri.parse(url).getQueryParameter("id");
                    } else {
                        // we haven't id to open http version
                        showErrorDialog(ERROR_STRING, MARKET_STRING);
                    }
                }

                // The status is saved only when an id was found; saveStatus then replaces any
                // saved status with the same store id.
                if (mStatus != null && id != null) {
                    mStatus.setStoreId(id);

                    // force complete all previous statuses
                    mStatusReporter.reportCompletedStatuses();

                    IxlalioStorage.getInstance(mActivity).saveStatus(mStatus);
                }

                // Strike is reported even without an id, including after the error dialog was
                // shown.
                if (mStatus != null) {
                    mStatus.setStatus(OfferWallItemStatusType.Strike);
                    mStatusReporter.reportOfferWallStatus(mStatus);
                }

                // Every store-link branch ends by closing the view.
                myOfferWallView.close();
            } else {
                // Non-store URLs create the status on first sight, which succeeds only on the
                // reporter's authority, and afterwards count a jump.
                if (mStatus == null) {
                    createOfferStatusFromUrl(url);
                } else {
                    mStatus.jump();
                }

                if (mUserClient != null) {
                    // The user client is told about the URL, but its return value is ignored.
                    mUserClient.shouldOverrideUrlLoading(view, url);
                }

                // The view loads the URL itself, and the true returned below keeps the WebView
                // from loading it a second time.
                myOfferWallView.loadUrl(url);
            }

            return true;
        }

        // With a null url or view the view is closed and false lets the WebView handle the
        // request.
        if (myOfferWallView != null) {
            myOfferWallView.close();
        }

        return false;
    }

    public void createOfferStatusFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (mStatusReporter.getIxlalioAuthority().equals(uri.getAuthority())) {
            mStatus = new OfferWallItemStatus(
                    uri.getQueryParameter("transaction_id"), mStatusReporter.getUserId());
            mStatusReporter.reportOfferWallStatus(mStatus);

            // A non-matching URL leaves mStatus null, so the next navigation tries again.
            myOfferWallView.onOfferStarted();
        }
    }

    // open market with http url
    //  https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox
    public static String getHttpUrl(String marketUrl) {
        // A URL without an id parameter gives null, which makes the caller show the error dialog.
        Uri oldUri = Uri.parse(marketUrl);

        Logger.e("uri 0: " + oldUri);

        String id = oldUri.getQueryParameter("id");

        Logger.e("id: "+ id);

        if (id != null) {

            Uri.Builder newUri = new Uri.Builder()
                    .scheme("http")
                    .authority("play.google.com")
                    .appendEncodedPath("store/apps/details");

            Logger.e("uri 1: "+ newUri);

            for (String key : HWUtils.getQueryParameterNames(oldUri)) {
                // appendQueryParameter encodes each value again as it copies it.
                newUri.appendQueryParameter(key, oldUri.getQueryParameter(key));
                Logger.e("uri 2: "+ newUri);
            }

            Logger.e("uri 3: "+ newUri);

            return newUri.build().toString();
        }

        return null;
    }

    public void showErrorDialog(String title, String message) {
        // The dialog is attached to mActivity, and its single OK button only dismisses it.
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
        if (mUserClient != null) {
            mUserClient.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mUserClient != null) {
            mUserClient.onPageStarted(view, url, favicon);
        }

        // A new page start re-arms the watch on the next finished page.
        mIsRedirect = false;
    }

    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (mUserClient != null) {
            mUserClient.onLoadResource(view, url);
        }
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (mUserClient != null) {
            // The user client's response, or null, which leaves the request to the WebView's
            // normal loading.
            return mUserClient.shouldInterceptRequest(view, url);
        }
        return null;
    }

    public void onTooManyRedirects(WebView view, final Message cancelMsg,
                                               final Message continueMsg) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
        if (mUserClient != null) {
            mUserClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // Any load error is forwarded first and then turned into an offer Error.
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (mUserClient != null) {
            mUserClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        onError();
    }

    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
        if (mUserClient != null) {
            mUserClient.onFormResubmission(view, dontResend, resend);
        }
    }

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (mUserClient != null) {
            mUserClient.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default handling cancels the load; onError then runs whatever the user client does
        // with the handler.
        super.onReceivedSslError(view, handler, error);
        if (mUserClient != null) {
            mUserClient.onReceivedSslError(view, handler, error);
        }

        onError();
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                          String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
        if (mUserClient != null) {
            mUserClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (mUserClient != null) {
            // The user client decides; false lets the WebView handle the key itself.
            return mUserClient.shouldOverrideKeyEvent(view, event);
        }
        return false;
    }

    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        super.onUnhandledKeyEvent(view, event);
        if (mUserClient != null) {
            mUserClient.onUnhandledKeyEvent(view, event);
        }
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        if (mUserClient != null) {
            mUserClient.onScaleChanged(view, oldScale, newScale);
        }
    }

    private void onError() {
        // Blocks every later navigation in shouldOverrideUrlLoading.
        mIsError = true;

        if (mStatus != null) {
            mStatus.setStatus(OfferWallItemStatusType.Error);
            mStatusReporter.reportOfferWallStatus(mStatus);
        }

        // The view is told of the error even when no status exists yet.
        myOfferWallView.error();
    }

    /**
     * Posted on the view by onPageFinished, so run() executes on the view's thread after the
     * timeout.
     */
    private class FinalPageErrorMonitor implements Runnable {
        private boolean mRedirectedByJS = false;

        public void run() {
            if (!mRedirectedByJS) {
                onError();
            }
        }

        public void redirectedByJS() {
            mRedirectedByJS = true;
        }
    }
}
