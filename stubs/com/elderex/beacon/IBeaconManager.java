/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.service.ElderexBeaconService;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds consumers to the {@link ElderexBeaconService} and starts and stops ranging in it
 */
public class IBeaconManager {

    private static IBeaconManager instance;

    private final Map<IBeaconConsumer, ServiceConnection> consumers = new HashMap<IBeaconConsumer, ServiceConnection>();
    private ElderexBeaconService service;
    private BeaconRangeNotifier rangeNotifier;
    private long rangingScanPeriod = 1100;
    private long rangingBetweenScanPeriod = 0;
    private long monitoringScanPeriod = 1100;
    private long monitoringBetweenScanPeriod = 0;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        return instance;
    }

    /** Binds the beacon service; the consumer hears onIBeaconServiceConnect() once it is connected */
    public void bind(final IBeaconConsumer consumer) {
        if (consumers.containsKey(consumer)) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ElderexBeaconService.LocalBinder) binder).getService();
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        consumers.put(consumer, connection);
        consumer.bindService(new Intent(consumer.getApplicationContext(), ElderexBeaconService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBound(IBeaconConsumer consumer) {
        return consumers.containsKey(consumer) && service != null;
    }

    public void unBind(IBeaconConsumer consumer) {
        ServiceConnection connection = consumers.remove(consumer);
        if (connection != null) {
            consumer.unbindService(connection);
        }
        if (consumers.isEmpty()) {
            service = null;
        }
    }

    public void setRangeNotifier(BeaconRangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    /** Ranges the region with the ranging scan periods set now */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        service.startRanging(region, rangingScanPeriod, rangingBetweenScanPeriod, rangeNotifier);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        service.stopRanging(region);
    }

    private void checkBound() throws RemoteException {
        if (service == null) {
            throw new RemoteException("The IBeaconManager is not bound to the service.");
        }
    }

    /** Sets the active scan time taken the next time ranging starts (the foreground one: nothing here runs in the background) */
    public void setRangingScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds) {
        rangingScanPeriod = inForegroundMilliseconds;
    }

    public void setRangingBetweenScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds) {
        rangingBetweenScanPeriod = inForegroundMilliseconds;
    }

    /** Kept for monitoring; nothing here starts monitoring */
    public void setMonitoringScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds) {
        monitoringScanPeriod = inForegroundMilliseconds;
    }

    public void setMonitoringBetweenScanPeriods(long inForegroundMilliseconds, long inBackgroundMilliseconds) {
        monitoringBetweenScanPeriod = inForegroundMilliseconds;
    }
}
