/*
 * Checks, under Robolectric, how the background service reacts to proximity readings. A fake
 * proximity sensor is added before each service is created, and readings are pushed straight to
 * the registered listeners, so a near-then-far pair acts as a wave. The tests then read the wake
 * lock, the toast and the keyguard to see what the wave did, given the screen state and admin
 * rights.
 */
package com.cysatro.wavetounlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = context.getSystemService(SensorManager.class);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private ServiceController<BackgroundService> service;

    @Before
    public void createService() {
        // The sensor is added before create so that it exists when the service registers its
        // listener, which listensToProximityUntilDestroyed then checks.
        shadowOf(sensorManager).addSensor(proximity);
        service = Robolectric.buildService(BackgroundService.class).create();
    }

    /**
     * Sends each distance as its own event, in order, to every listener; read(0, 5) is a near
     * reading followed by a far one, which is a wave.
     */
    private void read(float... distances) {
        for (float distance : distances)
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
    }

    private void setScreenOn(boolean on) {
        shadowOf(context.getSystemService(PowerManager.class)).setIsScreenOn(on);
    }

    @Test
    public void listensToProximityUntilDestroyed() {
        assertTrue(shadowOf(sensorManager).hasListener(service.get(), proximity));
        service.destroy();
        assertFalse(shadowOf(sensorManager).hasListener(service.get(), proximity));
    }

    @Test
    public void waveWithScreenOffWakesIt() {
        setScreenOn(false);
        read(0, 5);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // One acquire and no longer held means the screen was woken briefly and the lock was
        // released again.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void waveWithScreenOnLocksOnlyWithAdmin() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        setScreenOn(true);
        read(0, 5);
        assertEquals("Admin access is not enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(keyguard.isKeyguardLocked());

        // Granting admin to the Admin receiver is what lets the same wave lock the keyguard
        // instead of showing the toast.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, Admin.class));
        read(0, 5);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void farThenNearOrASlowWaveDoesNothing() throws InterruptedException {
        setScreenOn(false);
        read(5, 0);
        // The 1100 ms pause between the near reading and the final far one makes this wave too
        // slow, so no wake lock is ever created.
        Thread.sleep(1100);
        read(5);
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
