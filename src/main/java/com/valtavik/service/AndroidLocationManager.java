/*
 * Gives a Unity caller one lazily created tracker that asks for coarse location permission, then
 * listens to every location provider and keeps the latest fix for polling. start() moves the
 * status from Stopped to Initializing and switches to the UI thread. There, the permission answer
 * decides whether a LocationManager is fetched and providers are registered, and onLocationChanged
 * then stores each new fix and sets Running. The status, latest location and manager are shared
 * fields: the permission callback and the listener callbacks write them, and the getters read
 * them. stop() unregisters and returns everything to Stopped, and start() only acts from Stopped,
 * so after Running or Failed stop() must come first.
 */
package com.valtavik.service;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.valtavik.activities.MainActivity;
import com.valtavik.utils.Log;
import com.valtavik.utils.PermissionManager;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * The instance registers itself as the listener with each provider, so the single
 * removeUpdates(this) in stopListening undoes every registration at once.
 */
public class AndroidLocationManager implements LocationListener
{
    // ==================================================================================================
    // B Members

    private enum LocationServiceStatus
    {
        /**
         * These int codes are what getStatus() hands to the caller, so renumbering them changes
         * the values the caller sees.
         */
        Stopped(0),
        Initializing(1),
        Running(2),
        Failed(3);

        private final int value;

        private LocationServiceStatus(int value)
        {
            this.value = value;
        }

        public int toInt()
        {
            return this.value;
        }
    }

    /**
     * Created by getInstance() on first use and never cleared by this class, so the same object
     * and its state are reused across start/stop cycles.
     */
    private static AndroidLocationManager instance = null;
    private LocationManager locationManager;
    /**
     * Latest fix. It is null until a cached or live fix arrives and is reset by stop(), and while
     * it is null the coordinate getters return 0.
     */
    private Location location = null;
    private LocationServiceStatus status = LocationServiceStatus.Stopped;

    // ==================================================================================================
    // B Create

    public static AndroidLocationManager getInstance()
    {
        if (instance == null) instance = new AndroidLocationManager();

        return instance;
    }

    // ==================================================================================================
    // B Interface implementation

    public void start()
    {
        // Only a Stopped manager can start; Initializing, Running and Failed all log an error and
        // leave the state unchanged.
        if (status != LocationServiceStatus.Stopped)
        {
            Log.e("Location manager already started");
        }
        else
        {
            // Set before the asynchronous permission request so the callback can tell whether
            // stop() ran while the answer was pending.
            status = LocationServiceStatus.Initializing;
            Log("Initializing");

            // The request goes through MainActivity's PermissionManager on the UI thread; the cast
            // requires the current Unity activity to be a MainActivity.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((MainActivity) UnityPlayer.currentActivity).getPermissionManager().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionManager.PermissionResult()
                    {
                        @Override
                        public void onResult(String[] notGrantedPermissions)
                        {
                            // A stop() before the answer came leaves status Stopped; nothing is
                            // registered then.
                            if (status != LocationServiceStatus.Initializing) return;

                            // A null or empty list of refused permissions counts as granted; any
                            // refusal leaves locationManager null, which leads to the Failed
                            // branch below.
                            if (notGrantedPermissions == null || notGrantedPermissions.length < 1)
                            {
                                locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
                            }
                            else
                            {
                                locationManager = null;
                            }

                            if (locationManager != null)
                            {
                                int providersCount = 0;

                                // Every provider is tried with zero minimum time and distance. A
                                // provider that throws is logged and skipped, and providersCount
                                // counts only the registrations that succeeded.
                                for (String provider : locationManager.getAllProviders())
                                {
                                    try
                                    {
                                        locationManager.requestLocationUpdates(provider, 0, 0, AndroidLocationManager.this);
                                        Log("Request location update for " + provider);
                                        providersCount += 1;
                                    }
                                    catch (Exception e)
                                    {
                                        Log("Cant request location updates for " + provider + ". " + e);
                                    }
                                }

                                // Seeds location with the best cached fix so coordinates can be
                                // read before the first live update; status stays Initializing
                                // until onLocationChanged runs.
                                location = getBestLocation();

                                if (location == null)
                                {
                                    // Failed needs both no cached fix and no registered provider;
                                    // with a cached fix but no providers, status stays
                                    // Initializing while hasLocation() is true.
                                    if (providersCount == 0)
                                    {
                                        status = LocationServiceStatus.Failed;
                                        stopListening();
                                    }
                                }
                            }
                            else
                            {
                                Log.e("Can't get location manager");
                                status = LocationServiceStatus.Failed;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Works from any status: stopListening skips removeUpdates when there is no manager, and
     * resetting status to Stopped makes a pending permission callback return early.
     */
    public void stop()
    {
        stopListening();
        locationManager = null;
        location = null;
        status = LocationServiceStatus.Stopped;
    }

    public double getLatitude()
    {
        // Both getters return 0 when there is no fix, so callers must check hasLocation() to tell
        // a real 0,0 position apart from no data.
        return (location != null) ? location.getLatitude() : 0d;
    }

    public double getLongitude()
    {
        return (location != null) ? location.getLongitude() : 0d;
    }

    private void stopListening()
    {
        Log("Stop listening");

        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Returns the enum's int code: 0 Stopped, 1 Initializing, 2 Running, 3 Failed.
     */
    public int getStatus()
    {
        return status.toInt();
    }

    public boolean hasLocation()
    {
        return location != null;
    }

    // ==================================================================================================
    // B Interface implementation

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.e("Location of " + provider + " status changed to " + status + ". Disabling.");
    }

    public void onProviderEnabled(String provider)
    {
        Log("Provider " + provider + " available now");
    }

    public void onProviderDisabled(String provider)
    {
        Log.e("Location provider " + provider + " disabled");
    }

    /**
     * Each update replaces the stored fix whatever its provider or accuracy, so the provider that
     * reported last wins; this is also the only place status becomes Running.
     */
    public void onLocationChanged(Location newLocation)
    {
        Log("Changed new location");

        location = newLocation;
        status = LocationServiceStatus.Running;
    }

    // ==================================================================================================
    // B Support

    private Location getBestLocation()
    {
        if (status == LocationServiceStatus.Initializing)
        {
        }

        // Among the cached last-known fixes, picks the one with the smallest accuracy radius;
        // because of <= a tie goes to the later provider. For example, fixes of 50 m then 20 m
        // give the 20 m one. Providers that throw or have no fix are skipped, and null comes back
        // when none has one.
        List<String> providers = locationManager.getAllProviders();
        if (providers == null || providers.size() == 0)
        {
            return null;
        }

        Location res = null;
        for (String p : providers)
        {
            Location l = null;

            try
            {
                l = locationManager.getLastKnownLocation(p);
                Log("Got last known location for " + p + "? " + (l != null));
            }
            catch (Exception e)
            {
                Log("Exception in " + p + " on last known location: " + e);
            }

            if (l != null && (res == null || l.getAccuracy() <= res.getAccuracy()))
            {
                res = l;
            }
        }

        return res;
    }

    /**
     * Adds the [Location] prefix to debug messages. It shares its name with the imported Log
     * class: Log.d and Log.e still reach that class, while a bare Log(...) reaches this method.
     */
    private static void Log(String message)
    {
        Log.d("[Location] " + message);
    }

    // ==================================================================================================
}
