// Stand-in for the Play services app's advertising-ID service (bound with action
// "com.google.android.gms.ads.identifier.service.START", package "com.google.android.gms"), which
// AdvertisingIdClient calls through its binder. It answers the two calls the client makes: the
// advertising id, a random UUID made once and kept for the device, and the limit-ad-tracking flag,
// which is off.
package com.google.android.gms.ads.identifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Service {

    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    static final int GET_ID = 1;
    static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;

    /** The device's advertising id, made on first use. */
    public static synchronized String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("advertising-id-service", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != GET_ID && code != IS_LIMIT_AD_TRACKING_ENABLED) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                if (code == GET_ID) {
                    reply.writeString(id(AdvertisingIdService.this));
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
    }
}
