/*
 * Obtains one-shot location fixes from the location SDK and posts the results to the
 * BackgroundService event bus. There are two paths. startWhenLost asks for a single fix that is
 * reported as a lost-device update. repeat starts a timer that fires 200 ms after it starts and
 * then every 2000 ms, and each tick asks for a fix unless one is still in flight; that fix is
 * posted as DoneRepeatLocation. The shared flags isRepeating and isLostDevice connect the two
 * paths: a loss that happens while a repeat fix is in flight is reported from that fix instead of
 * starting a second client.
 */
package com.belmetra.apps.NeverLost.service.bg;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;
import com.belmetra.apps.NeverLost.core.HistoryItem;
import com.belmetra.apps.NeverLost.service.BackgroundService;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class LocationManager {
    /**
     * Built once and shared by every client this class starts.
     */
    private LocationClientOption option = buildOption();
    private final Map<BDAbstractLocationListener, LocationClient> locationClients = new ConcurrentHashMap<>();
    private Timer timer;
    private long repeatPeriod = 2000; //ms
    /**
     * True from the moment a timer tick starts a repeat fix until that fix arrives or stopRepeat
     * runs; it is the gate that allows only one repeat fix at a time.
     */
    private boolean isRepeating = false;
    /**
     * Set only when a loss happens during an in-flight repeat fix, and cleared once that fix
     * reports the loss.
     */
    private boolean isLostDevice = false;

    private LocationManager() {
    }

    private static class SingletonFactory {
        private static LocationManager instance = new LocationManager();
    }

    public static LocationManager getInstance() {
        return SingletonFactory.instance;
    }

    public void startWhenLost(Context context) {
        // While a repeat fix is pending, the loss is only flagged; the repeat listener then posts
        // the lost-device message using its own result.
        if (isRepeating) {
            isLostDevice = true;
        } else {
            start(context, locationListener);
        }
    }

    /**
     * Each call makes a new client, kept under its listener, so that a lost fix and a repeat fix
     * in flight together each stop their own client.
     */
    public void start(Context context, BDAbstractLocationListener listener) {
        LocationClient locationClient = new LocationClient(context);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(listener);
        locationClients.put(listener, locationClient);
        locationClient.start();
    }

    public void stop(BDAbstractLocationListener listener) {
        // Removing first means a second stop for the same listener, or a stop before any start,
        // returns without touching a client.
        LocationClient locationClient = locationClients.remove(listener);
        if (locationClient == null) return;
        locationClient.stop();
        locationClient.unRegisterLocationListener(listener);
        locationClient.setLocOption(null);
    }

    public void repeat(final Context context) {
        // Only one timer exists at a time; calls made while it runs have no effect until
        // stopRepeat clears it.
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick that fires while the previous fix has not arrived is skipped, so slow
                // fixes never stack up clients.
                if (isRepeating) return;
                isRepeating = true;
                LocationManager.getInstance().start(context, repeatLocationListener);
            }
        }, 200, repeatPeriod);
    }

    public void stopRepeat() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Clearing the flag lets the next repeat() start a fix on its first tick even if an old
        // fix never arrived.
        isRepeating = false;
    }

    private final BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // The client is stopped before the result is checked, so an unusable fix still ends
            // the request.
            LocationManager.this.stop(locationListener);
            if (isLocationAvailable(location)) {
                BackgroundService.getEventBus().post(EventMessage.toFlutterMessage(
                        EventMessageType.LostDeviceAndUpdateLocation, toHistoryItem(location)
                ));
            }
        }
    };

    private BDAbstractLocationListener repeatLocationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            LocationManager.this.stop(repeatLocationListener);
            if (isLocationAvailable(location)) {
                HistoryItem history = toHistoryItem(location);
                BackgroundService.getEventBus().post(
                        new EventMessage(EventMessageType.DoneRepeatLocation, history, null)
                );

                if (isLostDevice) {
                    // Reported once for each loss; the next loss sets the flag again.
                    isLostDevice = false;
                    BackgroundService.getEventBus().post(EventMessage.toFlutterMessage(
                            EventMessageType.LostDeviceAndUpdateLocation, history
                    ));
                }
            }
            // Reset whether or not the fix was usable, so the next timer tick can try again.
            isRepeating = false;
        }
    };

    private boolean isLocationAvailable(BDLocation location) {
        // A fix counts as usable unless either coordinate equals Double.MIN_VALUE.
        if (location.getLongitude() != Double.MIN_VALUE
                && location.getLatitude() != Double.MIN_VALUE) {
            return true;
        }
        return false;
    }

    private LocationClientOption buildOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // Together with the stop in each listener, this makes every client deliver a single fix
        // rather than run a periodic scan.
        option.setScanSpan(0);
        option.setOpenGps(true);
        option.setLocationNotify(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        // 300000 ms is five minutes.
        option.setWifiCacheTimeOut(300000);
        option.setEnableSimulateGps(false);
        option.setNeedNewVersionRgc(true);

        // The address is requested because toHistoryItem stores getAddrStr in the history item.
        option.setIsNeedAddress(true);
        option.setNeedNewVersionRgc(true);
        return option;
    }

    /**
     * The last argument is true for any nonzero getLocationWhere value and false for zero.
     */
    public static HistoryItem toHistoryItem(BDLocation location) {
        return new HistoryItem(
                location.getAddrStr(),
                location.getLatitude(),
                location.getLongitude(),
                location.getLocationWhere() != 0
        );
    }
}
