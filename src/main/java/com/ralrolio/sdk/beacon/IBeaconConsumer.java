/*
 * Contract for a client of the beacon service: it is told when the service connects, and it
 * performs binding and unbinding through its own context.
 */
package com.ralrolio.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    public void onIBeaconServiceConnect();

    public Context getApplicationContext();

    public void unbindService(ServiceConnection connection);

    public boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
