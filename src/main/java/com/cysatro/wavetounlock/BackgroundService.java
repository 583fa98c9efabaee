/*
 * Watches the proximity sensor in a service and turns a quick cover-then-uncover of the sensor
 * into a screen action: waking the screen when it is off, and locking the device when it is on.
 * The listener lives from onCreate to onDestroy, and each reading is compared with the previous
 * one, which is kept in two fields.
 */
package com.cysatro.wavetounlock;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

public class BackgroundService extends Service implements SensorEventListener {


    /**
     * These start as 0 and null, so the first reading can never trigger an action.
     */
    long previousTime = 0;
    SensorState previousState;

    private SensorManager sensorManager;
    private Sensor proximitySensor;



    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        SensorState currState;

        // Only an exact reading of 0 counts as CLOSE; any other distance is FAR.
        if(distance==0)
            currState = SensorState.CLOSE;
        else
            currState = SensorState.FAR;

        long currTime = System.currentTimeMillis();

        // Needs CLOSE then FAR less than a second apart: CLOSE at 5000 ms and FAR at 5600 ms gives
        // 600 < 1000 and triggers, while FAR at 6200 ms would not.
        if(currTime-previousTime < 1000 && SensorState.CLOSE.equals(previousState) && SensorState.FAR.equals(currState))
        {
            PowerManager pmObj = (PowerManager)getSystemService(POWER_SERVICE);
            //if screen is Off, turn it on
            if(!pmObj.isScreenOn()) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
                // ON_AFTER_RELEASE keeps it lit a little after the immediate release.
                PowerManager.WakeLock wlObj = pmObj.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WaveUnlock");
                wlObj.acquire();
                wlObj.release();
            }
            else
            {
                DevicePolicyManager policyObj = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                // Locking needs the app's device admin to be active; otherwise only a toast is
                // shown.
                if(policyObj.isAdminActive(new ComponentName(this, Admin.class)))
                    policyObj.lockNow();
                else
                    Toast.makeText(this,"Admin access is not enabled",Toast.LENGTH_LONG).show();
            }
        }

        // Stored for every reading, whether or not it triggered, so the next one is always
        // measured against the reading just before it.
        previousTime = currTime;
        previousState = currState;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this, proximitySensor);
    }

}
