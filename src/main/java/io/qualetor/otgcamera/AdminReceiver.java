/*
 * Reacts to device admin lifecycle events. When the admin is enabled, it reapplies the kiosk level
 * saved in preferences through KioskMode. When profile provisioning completes, it only logs
 * whether the app became device owner.
 */
package io.qualetor.otgcamera;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdminReceiver extends DeviceAdminReceiver {
    private final String TAG = this.getClass().getName();

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        KioskMode kioskMode = new KioskMode(context);
        // setKioskLevel makes no change here unless the cached level is above none, which happens
        // only when the app is device owner.
        kioskMode.setKioskLevel(kioskMode.readKioskLevelFromPreferences());
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        super.onProfileProvisioningComplete(context, intent);

        Log.d(TAG, "in onProfileProvisioningComplete()");

        KioskMode kioskMode = new KioskMode(context);
        if( kioskMode.isDeviceOwner() ) {
            Log.i(TAG, "Set up as device owner");
        }
    }
}
