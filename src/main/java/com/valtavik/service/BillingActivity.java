/*
 * Hosts the store's purchase screen for BillingManager. It is started with a product id and the
 * buy PendingIntent, launches that intent for a result, and reports the outcome through
 * BillingManager's static event sinks. On a successful result, the purchase JSON gets its
 * signature and raw text added and is sent as a success. Any other way the activity finishes
 * leaves the success flag unset, and onDestroy then reports a failure. The product id survives
 * recreation through the saved state.
 */
package com.valtavik.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.valtavik.utils.Log;

import org.json.JSONObject;

public class BillingActivity extends Activity
{
    private static final String PARAM_PRODUCT_ID = "productID";
    private static final String PARAM_PENDING_INTENT = "pendingIntent";

    private String m_ProductID = null;
    /**
     * Set only after the success event has been sent; onDestroy reads it to decide whether to
     * report failure.
     */
    private boolean m_Success = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Launches only on first creation. After recreation the store flow is already under way
        // and its answer comes through onActivityResult, so the intent is not sent a second time.
        if (savedInstanceState == null)
        {
            Bundle params = getIntent().getExtras();

            m_ProductID = params.getString(PARAM_PRODUCT_ID);
            PendingIntent pendingIntent = (PendingIntent) params.getParcelable(PARAM_PENDING_INTENT);

            Log.d("Buy product: " + m_ProductID);

            try
            {
                startIntentSenderForResult(pendingIntent.getIntentSender(), BillingManager.BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
            }
            catch (IntentSender.SendIntentException e)
            {
                Log.e("Buy " + e.getMessage());
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the product id so a failure reported after recreation still names the product.
        outState.putString(PARAM_PRODUCT_ID, m_ProductID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        m_ProductID = savedInstanceState.getString(PARAM_PRODUCT_ID);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.e("Buy onDestroy " + isFinishing() + " with " + m_Success);

        // isFinishing() separates a real close from a configuration change, so a rotation reports
        // nothing. A cancel, an error code, bad JSON or a send failure all end here as a failure.
        if (isFinishing() && !m_Success)
        {
            BillingManager.EventSink_purchaseProductFailed(m_ProductID, "Unable to buy item.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BillingManager.BILLING_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            int responseCode = BillingManager.getResponseCode(data);
            // Only code 0 counts as success; any other code falls through to finish() and so to
            // the failure report in onDestroy.
            if (responseCode == 0)
            {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try
                {
                    // Builds the same shape as BillingManager.requestPurchases: the store's
                    // purchase fields plus signature and the unchanged originalJson text.
                    JSONObject json = new JSONObject(purchaseData);
                    json.put("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    json.put("originalJson", purchaseData);

                    BillingManager.EventSink_purchaseProductSuccess(json.toString());
                    m_Success = true;
                }
                catch (Exception e)
                {
                }
            }
        }

        Log.e("Buy onActivityResult " + requestCode + " with result " + resultCode);
        finish();
    }
}
