package com.ixlalio.sdk.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixlalio.util.Logger;

/**
 * Shows the {@link OfferWallView}.
 * <p/>
 * It is used as wrapper to have exact control of the offerwall behaviour.
 */
public class OfferWallActivity extends Activity implements OfferWallViewStatusListener {
    /**
     * If is TRUE then offerwall can be shown. <br>
     * It is set to FALSE again when the offerwall is closed.
     */
    private static boolean mAttached = false;
    /**
     * Html that will be shown inside of the offerwall.
     */
    private static String mHtml = null;
    /**
     * Offer url will be loaded and shown.
     */
    private static String mOfferUrl = null;
    /**
     * Main activity layout.
     */
    private ViewGroup mLayout;
    /**
     * Is set to TRUE after it was closed to avoid multiple attempts to close the activity.
     */
    private boolean mClosed = false;
    /**
     * Is used to avoid multiple instances of the offerwall.
     */
    private static OfferWallActivity mInstance = null;
    /**
     * Main offerwall indicator.
     */
    private View mProgressBar;
    /**
     * Offerwall itself.
     */
    private OfferWallView mOfferWall;
    /**
     * Is used to track statuses of offers.
     */
    private static OfferWallStatusReporter mStatusReporter;
    /**
     * Is used to listen the state of the offerwall.
     */
    private static OnOfferWallClosedListener mListener;
    /**
     * The request code that is used to start OfferWall activity from the outside context.
     */
    private static final int REQUEST_CODE = 2718;


    /**
     * Shows the OfferWall activity.
     *
     * @param context        Context where to start activity from.
     * @param statusReporter Reporter of the offer statuses.
     */
    public static void show(Context context, OfferWallStatusReporter statusReporter, OnOfferWallClosedListener listener) {
        // mInstance is set only between onResume and onPause or close, so this check rejects a
        // second show only while a wall is resumed.
        if (mInstance != null) {
            throw new IllegalStateException("View is in showing state already.");
        }
        // onCreate finishes the activity unless this flag is set, so it must be set before the
        // intent is sent.
        mAttached = true;
        // Reporter and listener reach the new activity through these statics, because the intent
        // carries no extras; close clears the reporter but keeps the listener.
        OfferWallActivity.mStatusReporter = statusReporter;
        OfferWallActivity.mListener = listener;
        Intent intent = new Intent(context, OfferWallActivity.class);
        // startActivityForResult exists only on Activity, so any other context starts it in a new
        // task, which a start from outside an activity requires.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * @return The instance of OfferWallActivity if it is shown and NULL if it is not showing now.
     */
    public static OfferWallActivity getInstance() {
        return mInstance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("Create OfferWall Activity");
        if (!mAttached) {
            Logger.e("Ixlalio is not attached. Finishing offerwall.");
            // Marked closed, so onDestroy does not report this empty activity to a listener
            // of an earlier wall.
            mClosed = true;
            finish();
            return;
        }
        // requestWindowFeature must run before setContentView, which would otherwise make it
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout activityLayout = new RelativeLayout(this);
        activityLayout.setBackgroundColor(Color.WHITE);
        setContentView(activityLayout);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The inner mLayout holds the wall, progress overlay and error view, and the close button
        // sits on the outer layout. onOfferError can then clear mLayout and the close button
        // stays.
        mLayout = new RelativeLayout(this);
        activityLayout.addView(mLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mOfferWall = new OfferWallView(this, mStatusReporter);
        mOfferWall.setOfferWallViewStatusListener(this);
        mOfferWall.setCloseListener(new OnOfferWallClosedListener() {

            @Override
            public void onClose() {
                // close runs before the listener, so the statics are already reset and a listener
                // that calls show again does not hit the already-showing check.
                close();
                if (mListener != null) {
                    mListener.onClose();
                }
            }

            @Override
            public void onError() {
                // An error first shows the error view; onOfferError closes the activity two
                // seconds later.
                OfferWallActivity.this.onOfferError();
            }

            @Override
            public void onEmpty() {
                // As in onClose, state is reset before the listener hears of it.
                close();
                if (mListener != null) {
                    mListener.onEmpty();
                }
            }
        });
        mLayout.addView(mOfferWall, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        // Added after the wall, so the overlay is drawn on top of it.
        addProgressBar();

        MarginLayoutParams closeParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        closeParams.leftMargin = 10;
        closeParams.topMargin = 10;
        ImageView closeButton = new ImageView(this);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
                if (mListener != null) {
                    mListener.onClose();
                }
            }
        });
        // Added last to the outer layout, so the button is drawn above everything in mLayout.
        activityLayout.addView(closeButton, closeParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resumed activity receives setHtml and startOffer directly. Content stored while
        // it was not resumed is applied here, and html takes priority over an offer URL.
        mInstance = this;
        if (mHtml != null) {
            loadHtml();
        } else if (mOfferUrl != null) {
            startOffer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so the static setters only store values until the next resume.
        mInstance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This covers a finish that did not go through close, such as back. mClosed keeps the
        // listener from hearing twice, and isFinishing is false on a configuration-change destroy,
        // so the statics survive for the recreated activity.
        if (!mClosed && isFinishing()) {
            close();
            if (mListener != null) {
                mListener.onClose();
            }
        }
    }

    /**
     * Adds progress bar when required.
     */
    private void addProgressBar() {

        // The overlay is a full-size white layer that hides the wall while content loads.
        RelativeLayout layout = new RelativeLayout(this);
        mProgressBar = layout;
        mProgressBar.setBackgroundColor(Color.WHITE);

        // getIdentifier returns 0 when the host app has no such drawable, and then a stock
        // indeterminate spinner is used instead.
        final int logoResId = getResources().getIdentifier("ixlalio_icon_logo_small", "drawable", getPackageName());

        final View progressView;
        if (logoResId == 0) {
            progressView = new ProgressBar(this);
            ((ProgressBar) progressView).setIndeterminate(true);
        } else {
            progressView = new ImageView(this);
            ((ImageView) progressView).setImageResource(logoResId);

            // Scales from 0 to 1 around the view centre. With one repeat in reverse mode it grows
            // for 300 ms and then shrinks for 300 ms, 600 ms per pulse.
            final Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            anim.setDuration(300);
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The pulse restarts until html or an offer URL has been set, and then removes
                    // the overlay itself.
                    if (mHtml == null && mOfferUrl == null) {
                        progressView.startAnimation(anim);
                    } else {
                        removeProgressBar();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            progressView.startAnimation(anim);

        }

        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressView, progressParams);


        mLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes progressbar.
     */
    private void removeProgressBar() {
        // Called from several paths, possibly more than once per load, and also before mLayout
        // exists.
        if (mProgressBar != null && mLayout != null) {
            mLayout.removeView(mProgressBar);
        }
    }

    /**
     * Adds error view to offerwall.
     */
    private void addErrorView() {
        // The large logo is optional; when the identifier is 0 only the text is shown.
        int logoResId = getResources().getIdentifier("ixlalio_icon_logo_large", "drawable", getPackageName());
        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);

        TextView errorView = new TextView(this);
        errorView.setText("Sorry this offer is not available now.\nPlease, try again later");
        errorView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams errorlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorlp.gravity = Gravity.CENTER_HORIZONTAL;
        errorLayout.addView(errorView, errorlp);

        if (logoResId != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logoResId);
            // The logo is 100 dp square with a 10 dp top margin, e.g. 200 px and 20 px at a
            // density of 2.0.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
            lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            errorLayout.addView(logoView, lp);
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLayout.addView(errorLayout, params);
    }

    /**
     * Loads html data into the offerwall.
     *
     * @param html The body of html file.
     */
    public static void setHtml(String html) {
        // Stored statically, so html set before the activity is resumed is loaded by onResume.
        mHtml = html;
        if (mInstance != null) {
            mInstance.loadHtml();
        }
    }

    /**
     * Loads html from mHtml field.
     */
    private void loadHtml() {
        removeProgressBar();
        // The view loads at once only if attached to a window; otherwise it keeps the body until
        // attach.
        mOfferWall.loadHtml(mHtml);
    }

    /**
     * Starts new offer with given url;
     *
     * @param url Url of the offer.
     */
    public static void startOffer(String url) {
        // Stored statically, so a URL set before the activity is resumed is started by onResume.
        mOfferUrl = url;
        if (mInstance != null) {
            mInstance.startOffer();
        }
    }

    /**
     * Starts new offer with the url from mOfferUrl field.
     */
    private void startOffer() {
        removeProgressBar();
        mOfferWall.reportOffer(mOfferUrl);
    }

    /**
     * The callback that is invoked when the offer is finished with {@link OfferWallItemStatusType#Error} status.
     */
    public void onOfferError() {
        // Removes the wall and any progress overlay, while the close button outside mLayout stays.
        mLayout.removeAllViews();
        addErrorView();
        // After 2000 ms the activity is closed and the error reported on the UI thread, unless it
        // was closed meanwhile.
        mLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (this != null && !isClosed()) {
                    close();
                    if (mListener != null) {
                        mListener.onError();
                    }
                }
            }
        }, 2000);
    }

    /**
     * Closes the offerwall and finishes the activity.
     */
    public void close() {
        // Resets every static except the listener, so show can be called again.
        mInstance = null;
        mHtml = null;
        mOfferUrl = null;
        mStatusReporter = null;
        mAttached = false;
        // finish is called at most once; mClosed also stops onDestroy and the error timer from
        // closing again.
        if (!mClosed) {
            finish();
        }
        mClosed = true;
    }

    /**
     * @return True if offerwall is closed and ready to be shut down.
     */
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public void onOfferStarted() {
        // Each new offer load covers the wall again, and the overlay is removed when html or a URL
        // is next loaded.
        addProgressBar();
    }
}
