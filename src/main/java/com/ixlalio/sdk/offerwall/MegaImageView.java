package com.ixlalio.sdk.offerwall;

import android.content.Context;
import android.widget.ImageView;

import com.ixlalio.util.Logger;

/**
 * Logs an error together with the current stack trace whenever it is instantiated.
 */
public class MegaImageView extends ImageView {
    public MegaImageView(Context context) {
        super(context);
        Logger.e("What the fuck???");
        // Creating a Throwable only to print it records where this view was constructed.
        new Throwable().printStackTrace();
    }
}
