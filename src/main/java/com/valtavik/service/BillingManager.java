/*
 * Bridges the in-app billing service to Unity. It binds to the store's billing service, checks
 * support on connection, and offers purchase, product lookup, purchase listing and consumption.
 * Each outcome is reported through HWUtils.UnitySendMessage with Payment as the target.
 * initialize() must run first: it records the package name and binds. onServiceConnected then
 * fills m_BillingService and m_BillingSupported, which each public request checks before it does
 * anything. Product and purchase queries run in AsyncTasks created on the UI thread, purchases are
 * handed to BillingActivity, which reports back through the static sinks here, and a lost
 * connection is rebound while initialized.
 */
package com.valtavik.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance itself is the ServiceConnection, so both bindService and unbindService pass this.
 */
public class BillingManager implements ServiceConnection
{
    // ==================================================================================================

    public static final int BILLING_REQUEST_CODE = 1188679;

    /**
     * Action for the bind intent; bindToService also pins that intent to the store's package.
     */
    private static final String BILLING_SERVICE = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Bundle and intent extra key that getResponseCode reads.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    // ==================================================================================================

    private String m_PackageName = "";
    /**
     * Null until onServiceConnected and set back to null on disconnect; a null value makes each
     * public request fail at once.
     */
    private IInAppBillingService m_BillingService = null;
    /**
     * True only after a connection where isBillingSupported returned 0. unitialize clears it, but
     * a disconnect does not; there the null service alone blocks requests.
     */
    private boolean m_BillingSupported = false;
    /**
     * Tells onServiceDisconnected whether to rebind; unitialize clears it so no rebind follows.
     */
    private boolean isInitialized = false;

    // ==================================================================================================

    public void initialize()
    {
        isInitialized = true;
        // The package name must be set before binding, because checkBillingSupported in
        // onServiceConnected passes it to the service.
        m_PackageName = UnityPlayer.currentActivity.getPackageName();
        reconnect();
    }

    public void unitialize()
    {
        isInitialized = false;
        // Unbinds only when a service object is present. m_BillingService itself is left as it is,
        // so later requests are blocked by m_BillingSupported being false.
        if (m_BillingService != null)
        {
            UnityPlayer.currentActivity.unbindService(this);
        }

        m_BillingSupported = false;
    }

    private void reconnect()
    {
        // A true result only means the bind was accepted; the service object arrives later in
        // onServiceConnected.
        boolean isBoundToService = bindToService(UnityPlayer.currentActivity);

        if (isBoundToService)
        {
            Log.d("Service bind successful.");
        }
        else
        {
            EventSink_billingNotSupported("Could not bind to the InAppBillingService.");
        }
    }
    // ==================================================================================================

    public void purchaseProduct(String productID, String developerPayload)
    {
        // Each failure in this method sends OnPurchaseProductFailed right away; once
        // BillingActivity is started, that activity reports the outcome instead.
        if (m_BillingService != null && m_BillingSupported)
        {
            try
            {
                // The developer payload goes to the store along with the product id; a 0 code
                // means the bundle should hold a BUY_INTENT PendingIntent.
                Bundle bundle = m_BillingService.getBuyIntent(3, m_PackageName, productID, ITEM_TYPE_INAPP, developerPayload);
                int responseCode = getResponseCode(bundle);
                if (responseCode == 0)
                {
                    PendingIntent pendingIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null)
                    {
                        Bundle params = new Bundle();

                        // These keys must match PARAM_PRODUCT_ID and PARAM_PENDING_INTENT in
                        // BillingActivity, which reads them in onCreate.
                        params.putString("productID", productID);
                        params.putParcelable("pendingIntent", pendingIntent);

                        Intent buyActivityIntent = new Intent(UnityPlayer.currentActivity, BillingActivity.class);
                        buyActivityIntent.putExtras(params);

                        UnityPlayer.currentActivity.startActivity(buyActivityIntent);
                    }
                    else
                    {
                        EventSink_purchaseProductFailed(productID, "Cant buy product");
                    }
                }
                else
                {
                    EventSink_purchaseProductFailed(productID, "Unable to buy item. Response Code:" + responseCode);
                }
            }
            catch (RemoteException e)
            {
                EventSink_purchaseProductFailed(productID, e.toString());
            }
        }
        else
        {
            EventSink_purchaseProductFailed(productID, "Billing service is not initialized");
        }
    }

    /**
     * requestID is echoed in every success and failure message, so Unity can match replies to
     * requests.
     */
    public void requestProducts(final int requestID, final String[] productIDs)
    {
        if (m_BillingService != null && m_BillingSupported)
        {
            // The AsyncTask is created and executed on the UI thread. doInBackground makes the
            // remote call off that thread, and onPostExecute runs back on it to send the result.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AsyncTask<Void, Void, ArrayList<JSONObject>> runnable = new AsyncTask<Void, Void, ArrayList<JSONObject>>()
                    {
                        @Override
                        protected ArrayList<JSONObject> doInBackground(Void... params)
                        {
                            ArrayList<JSONObject> result = null;

                            try
                            {
                                // A thrown exception and a non-zero response code both leave
                                // result null, and onPostExecute reports that as the generic
                                // failure.
                                result = requestProducts(productIDs, m_BillingService, m_PackageName);
                            }
                            catch (Exception e)
                            {
                                result = null;
                                Log.d(e.toString());
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<JSONObject> arrayList)
                        {
                            if (arrayList == null)
                            {
                                EventSink_requestProductsFailed(requestID, "Cant get products");
                            }
                            else
                            {
                                try
                                {
                                    EventSink_requestProductsSuccess(requestID, arrayList);
                                }
                                catch (Exception e)
                                {
                                    EventSink_requestProductsFailed(requestID, e.toString());
                                }
                            }
                        }
                    };

                    runnable.execute();
                }
            });
        }
        else
        {
            EventSink_requestProductsFailed(requestID, "Billing service is not initialized");
        }
    }

    /**
     * Sends all ids in one getSkuDetails query and parses each DETAILS_LIST entry into a JSON
     * object. A non-zero code returns null; a 0 code with no DETAILS_LIST returns an empty list; a
     * malformed entry throws JSONException.
     */
    private static ArrayList<JSONObject> requestProducts(String[] productIDs, IInAppBillingService billingService, String packageName) throws RemoteException, JSONException
    {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productIDs)));
        Bundle skuDetails = billingService.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, querySkus);

        int response = getResponseCode(skuDetails);
        ArrayList<JSONObject> result = null;

        if (response != 0)
        {
            result = null;
        }
        else
        {
            result = new ArrayList<>();
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            if (responseList != null)
            {
                int count = responseList.size();
                for (int i = 0; i < count; ++i)
                {
                    String thisResponse = responseList.get(i);
                    JSONObject object = new JSONObject(thisResponse);
                    result.add(object);
                }
            }
        }

        return result;
    }

    // ==================================================================================================

    public void consumePurchase(final String purchaseToken)
    {
        if (m_BillingService != null && m_BillingSupported)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AsyncTask<Void, Void, Void> runnable = new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            consumePurchase(purchaseToken, m_BillingService, m_PackageName);

                            return null;
                        }
                    };

                    runnable.execute();
                }
            });
        }
    }

    private void consumePurchase(String purchaseToken, IInAppBillingService billingService, String packageName)
    {
        try
        {
            // Code 0 means the token was consumed; the token itself is included in both log lines.
            int response = billingService.consumePurchase(3, packageName, purchaseToken);

            if (response == 0)
            {
                Log.d("Successfully consumed purchase with token: " + purchaseToken);
            }
            else
            {
                Log.d("Error consuming consuming purchase with token: " + purchaseToken + ". Response Code: " + response);
            }
        }
        catch (RemoteException e)
        {
            Log.d(e.toString());
        }
    }

    // ==================================================================================================

    public void requestPurchases()
    {
        // Replies with OnRequestPurchasesSuccess or OnRequestPurchasesFailed, following the same
        // UI-thread and AsyncTask path as requestProducts.
        if (m_BillingService != null && m_BillingSupported)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AsyncTask<Void, Void, ArrayList<JSONObject>> runnable = new AsyncTask<Void, Void, ArrayList<JSONObject>>()
                    {
                        @Override
                        protected ArrayList<JSONObject> doInBackground(Void... params)
                        {
                            ArrayList<JSONObject> result = null;

                            try
                            {
                                result = requestPurchases(m_BillingService, m_PackageName);
                            }
                            catch (Exception e)
                            {
                                result = null;
                                Log.d(e.toString());
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<JSONObject> arrayList)
                        {
                            if (arrayList == null)
                            {
                                EventSink_requestPurchasesFailed("Cant get purchases");
                            }
                            else
                            {
                                try
                                {
                                    // Wraps the list as an object with a single purchases array
                                    // before sending it.
                                    JSONObject result = new JSONObject();
                                    result.put("purchases", new JSONArray(arrayList));

                                    EventSink_requestPurchasesSuccess(result.toString());
                                }
                                catch (Exception e)
                                {
                                    EventSink_requestPurchasesFailed(e.toString());
                                }
                            }
                        }
                    };

                    runnable.execute();
                }
            });
        }
        else
        {
            EventSink_requestPurchasesFailed("Billing service is not initialized");
        }
    }

    /**
     * Pages through owned items. Each getPurchases call passes the continuation token from the
     * previous page, starting with null, and the loop ends once the token is null or empty. For
     * example, pages of 3 and then 2 items give 5 objects. A non-zero code on any page discards
     * what was gathered and returns null.
     */
    private static ArrayList<JSONObject> requestPurchases(IInAppBillingService billingService, String packageName) throws RemoteException, JSONException
    {
        ArrayList<JSONObject> result = new ArrayList<>();
        String continueToken = null;

        do
        {
            Bundle ownedItems = billingService.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);

            int response = getResponseCode(ownedItems);
            if (response != 0)
            {
                result = null;
                break;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature entries are paired by index, so the signature list must be at
            // least as long as the data list.
            if (purchaseDataList != null && signatureList != null)
            {
                int count = purchaseDataList.size();
                for (int i = 0; i < count; ++i)
                {
                    JSONObject json = new JSONObject(purchaseDataList.get(i));
                    // Adds the signature and the unchanged original text, the same fields
                    // BillingActivity adds to a new purchase.
                    json.put("signature", signatureList.get(i));
                    json.put("originalJson", purchaseDataList.get(i));

                    result.add(json);
                }
            }

            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (!TextUtils.isEmpty(continueToken));

        return result;
    }

    // ==================================================================================================

    private boolean bindToService(Context context)
    {
        boolean result = false;

        try
        {
            Intent serviceIntent = new Intent(BILLING_SERVICE);
            // Restricts the bind to the store's package, so only that app's billing service can
            // answer it.
            serviceIntent.setPackage("com.android.vending");

            // BIND_AUTO_CREATE starts the service if it is not already running; any exception is
            // treated as a failed bind.
            result = context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            result = false;
            Log.d("Can't bind to store service");
            Log.d(e.toString());
        }

        return result;
    }

    /**
     * A non-zero code or an exception sends OnBillingNotSupported here with the details.
     * onServiceConnected then sends its own OnBillingNotSupported as well, so Unity gets two such
     * messages.
     */
    private boolean checkBillingSupported(IInAppBillingService billingService)
    {
        try
        {
            int response = billingService.isBillingSupported(3, m_PackageName, ITEM_TYPE_INAPP);

            if (response == 0)
            {
                return true;
            }

            EventSink_billingNotSupported("Billing not supported. Response Code:" + response);
        }
        catch (Exception e)
        {
            EventSink_billingNotSupported(e.toString());
        }

        return false;
    }

    // ==================================================================================================

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d("Store service connected");

        // asInterface turns the raw binder into the AIDL proxy that the billing calls go through.
        m_BillingService = (IInAppBillingService) IInAppBillingService.Stub.asInterface(service);
        m_BillingSupported = checkBillingSupported(m_BillingService);

        // ServiceConnected is sent before the support result, on every connection, including
        // rebinds.
        EventSink_ServiceConnected();

        if (m_BillingSupported)
        {
            EventSink_billingSupported();
        }
        else
        {
            EventSink_billingNotSupported("Billing not supported for this app");
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d("Store service disconnected");
        // Until a rebind completes, requests fail with "Billing service is not initialized".
        m_BillingService = null;

        EventSink_ServiceDisconnected();
        Log.d("Dervice must be initialized? " + isInitialized);
        // Rebinds only while initialized; each rebind runs the support check and sends its events
        // again in onServiceConnected.
        if(isInitialized) {
            reconnect();
        }
    }

    // ==================================================================================================

    public static int getResponseCode(Bundle b)
    {
        // A missing code is read as 0 (success). Integer and Long values are accepted, with a Long
        // narrowed to int, and any other type throws RuntimeException. In the AsyncTask paths that
        // exception is caught and reported as a failure.
        Object code = b.get(RESPONSE_CODE);
        if (code == null)
        {
            Log.d("Bundle with null response code, assuming OK (known issue)");
            return 0;
        }
        else if (code instanceof Integer)
        {
            return ((Integer) code).intValue();
        }
        else if (code instanceof Long)
        {
            return (int) ((Long) code).longValue();
        }
        else
        {
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    public static int getResponseCode(Intent i)
    {
        // Same rules as the Bundle form, reading from the result intent's extras; BillingActivity
        // calls it only for RESULT_OK.
        Object code = i.getExtras().get(RESPONSE_CODE);
        if (code == null)
        {
            Log.d("Intent with no response code, assuming OK (known issue)");
            return 0;
        }
        else if (code instanceof Integer)
        {
            return ((Integer) code).intValue();
        }
        else if (code instanceof Long)
        {
            return (int) ((Long) code).longValue();
        }
        else
        {
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
    }

    // ==================================================================================================
    // ///////////////////EVENTS///////////////////
    // ==================================================================================================

    private static void sendMessage(String method, String parameter)
    {
        // Every event goes through here with Payment as the target and the event name as the
        // method; a null parameter becomes an empty string.
        HWUtils.UnitySendMessage("Payment", method, parameter == null ? "" : parameter);
    }

    // ==================================================================================================

    public static void EventSink_billingSupported()
    {
        sendMessage("OnBillingSupported", "");
    }

    public static void EventSink_billingNotSupported(String error)
    {
        Log.d(error);
        sendMessage("OnBillingNotSupported", error == null ? "" : error);
    }

    // ==================================================================================================

    public static void EventSink_requestPurchasesSuccess(String purchases)
    {
        sendMessage("OnRequestPurchasesSuccess", purchases == null ? "" : purchases);
    }

    public static void EventSink_requestPurchasesFailed(String error)
    {
        Log.d(error);
        sendMessage("OnRequestPurchasesFailed", error == null ? "" : error);
    }

    // ==================================================================================================

    public static void EventSink_requestProductsSuccess(int requestID, ArrayList<JSONObject> products)
    {
        // Sends an object with requestID and a products array. A JSONException is only logged, so
        // in that case Unity gets no reply for the request.
        try
        {
            JSONObject result = new JSONObject();
            result.put("requestID", requestID);
            result.put("products", new JSONArray(products));

            sendMessage("OnRequestProductsSuccess", (result != null && result.toString() != null) ? result.toString() : "");
        }
        catch (JSONException ex)
        {
            Log.e("Can't create JSON: " + ex.getMessage());
        }
    }

    public static void EventSink_requestProductsFailed(int requestID, String error)
    {
        Log.d(error);

        try
        {
            JSONObject result = new JSONObject();
            result.put("requestID", requestID);
            // The error text goes inside the JSON next to requestID, unlike the plain-string
            // errors of the purchase-list events.
            result.put("error", error);

            sendMessage("OnRequestProductsFailed", (result != null && result.toString() != null) ? result.toString() : "");
        }
        catch (JSONException ex)
        {
            Log.e("Can't create JSON: " + ex.getMessage());
        }
    }

    // ==================================================================================================

    public static void EventSink_purchaseProductSuccess(String purchase)
    {
        sendMessage("OnPurchaseProductSuccess", purchase == null ? "" : purchase);
    }

    public static void EventSink_purchaseProductFailed(String productID, String error)
    {
        // Failure is sent as JSON with product and error fields. Errors from put are ignored, so
        // the message is still sent with whatever fields were set.
        JSONObject json = new JSONObject();

        try
        {
            json.put("product", productID);
            json.put("error", error);
        }
        catch (Exception e)
        {
        }

        Log.d(error);
        sendMessage("OnPurchaseProductFailed", json != null && json.toString() != null ? json.toString() : "");
    }

    // ==================================================================================================

    public static void EventSink_ServiceConnected()
    {
        // Sent on each connection before the support result; it carries no parameter.
        sendMessage("ServiceConnected", "");
    }

    public static void EventSink_ServiceDisconnected()
    {
        // Sent on each disconnect before any rebind; it carries no parameter.
        sendMessage("ServiceDisconnected", "");
    }

    // ==================================================================================================
}
