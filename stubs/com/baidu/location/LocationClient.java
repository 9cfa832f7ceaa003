// Stand-in for Baidu's location SDK (GPS and Baidu's location server, which no registry here
// serves): start() takes one fix from Android's GPS provider and hands it to the registered
// listeners; the address, when the option asks for it, comes from android.location.Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started = false;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A stopped client hands on no fix, as the SDK's own.
            if (!started) {
                return;
            }
            // Stopping first means a listener must call start() again for a further fix; the SDK,
            // given a scan span, keeps sending fixes without that.
            stop();
            BDLocation fix = toBDLocation(location);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener,
                Looper.getMainLooper());
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(gpsListener);
    }

    private BDLocation toBDLocation(Location location) {
        String address = null;
        int where = 0;
        if (option != null && option.isNeedAddress) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    // Baidu's addresses hold no comma, and the loss history is comma-separated.
                    address = found.get(0).getAddressLine(0).replaceAll(",\\s*", " ");
                    where = "CN".equals(found.get(0).getCountryCode()) ? 1 : 0;
                }
            } catch (java.io.IOException e) {
                // No address: the fix is handed on without it.
            }
        }
        return new BDLocation(location.getLatitude(), location.getLongitude(), address, where);
    }
}
