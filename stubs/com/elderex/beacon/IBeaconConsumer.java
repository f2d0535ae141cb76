/*
 * Stand-in for the Elderex beacon library (com.elderex.beacon), which no registry
 * serves: written from the calls that the mesh SDK makes, with only those members.
 */
package com.elderex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * An object that binds to the beacon service through the {@link IBeaconManager}
 */
public interface IBeaconConsumer {

    /** Called once the beacon service is connected and ranging can start */
    void onIBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
