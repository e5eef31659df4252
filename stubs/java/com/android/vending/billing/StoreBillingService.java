// Stand-in for the Play Store's billing service (bound with action
// "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"). It answers
// unpaid: product details come from the catalogue resource /billing-catalogue.json, the buy flow
// never pays, nothing is owned and nothing can be consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StoreBillingService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TYPE_INAPP = "inapp";
    private static final String CATALOGUE = "/billing-catalogue.json";

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the "inapp" type is accepted here and in getBuyIntent, whereas the store's
            // service also takes "subs" where subscriptions are available. The API version and
            // package name are ignored in every call, whereas the store's service answers an
            // unsupported version with RESULT_BILLING_UNAVAILABLE.
            return TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids == null) {
                return response(RESULT_DEVELOPER_ERROR);
            }
            JSONArray catalogue;
            try {
                catalogue = readCatalogue();
            } catch (IOException | JSONException e) {
                return response(RESULT_ERROR);
            }
            ArrayList<String> details = new ArrayList<String>();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject item = catalogue.optJSONObject(i);
                if (ids.contains(item.optString("productId")) && item.optString("type").equals(type)) {
                    details.add(item.toString());
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!TYPE_INAPP.equals(type)) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }
            // The flow's intent names the store's purchase screen, which is not there: no purchase
            // ever comes back from it.
            Intent flow = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("ITEM_ID", sku);
            Bundle result = response(RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, flow,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // No purchase token is ever issued, so none is owned.
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONArray readCatalogue() throws IOException, JSONException {
        InputStream in = StoreBillingService.class.getResourceAsStream(CATALOGUE);
        if (in == null) {
            throw new IOException("no " + CATALOGUE);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8")).getJSONArray("products");
        } finally {
            in.close();
        }
    }
}
