/*
 * Relays the system's notice that device admin was switched off as an in-app broadcast, so only
 * receivers registered in this process, such as the app's screen, hear it.
 */
package com.cysatro.wavetounlock;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The device-admin receiver. When admin is disabled, it tells WaveToUnlock, which then opens the
 * uninstall prompt.
 */
public class Admin extends DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(WaveToUnlock.RECEIVE_DISABLE_ACTION));
    }
}
