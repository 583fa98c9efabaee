/*
 * Drives the main screen under Robolectric and checks what it does on opening, on the result of
 * the admin request, on the start/stop icon and on the uninstall text. Each test reads the next
 * started or stopped intent from the activity's shadow, so intents are consumed in order. A test
 * that needs a later intent must first take the admin request that opening the screen sends.
 */
package com.cysatro.wavetounlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WaveToUnlockTest {

    /**
     * This is the component the screen must name in its admin request, and the one the deactivate
     * test marks as active.
     */
    private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), Admin.class);

    @Test
    public void opensStoppedWithHelpAndAsksForAdmin() {
        WaveToUnlock screen = Robolectric.buildActivity(WaveToUnlock.class).setup().get();
        TextView status = screen.findViewById(R.id.txtStatus);
        assertEquals("Service is Stopped", status.getText().toString());
        assertEquals(Color.rgb(250, 88, 88), status.getCurrentTextColor());
        assertTrue(((TextView) screen.findViewById(R.id.txtHelp)).getText().toString().contains("proximity sensor"));
        // Opening the screen with no active admin at once asks the system to add this app's Admin
        // receiver.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void adminRefusedClosesTheScreenAndGrantedKeepsIt() {
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            WaveToUnlock screen = Robolectric.buildActivity(WaveToUnlock.class).setup().get();
            // Hands the admin request's own intent back with each result; only RESULT_OK leaves
            // the screen open.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), result, null);
            assertEquals(result != Activity.RESULT_OK, screen.isFinishing());
        }
    }

    @Test
    public void iconStartsAndStopsTheService() {
        WaveToUnlock screen = Robolectric.buildActivity(WaveToUnlock.class).setup().get();
        ImageView icon = screen.findViewById(R.id.imgstartstop);
        TextView status = screen.findViewById(R.id.txtStatus);

        icon.performClick();
        ComponentName started = shadowOf(screen).getNextStartedService().getComponent();
        assertEquals(BackgroundService.class.getName(), started.getClassName());
        assertEquals("Service is Running", status.getText().toString());
        assertEquals(R.drawable.ic_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The screen decides whether the service is running by looking it up among the activity
        // manager's running services, so the second click stops it only once this entry is there.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started;
        shadowOf(screen.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        icon.performClick();
        assertEquals(started, shadowOf(screen).getNextStoppedService().getComponent());
        assertEquals("Service is Stopped", status.getText().toString());
        assertEquals(R.drawable.ic_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deactivateRemovesAdminOpensUninstallAndCloses() {
        ActivityController<WaveToUnlock> controller = Robolectric.buildActivity(WaveToUnlock.class).setup();
        WaveToUnlock screen = controller.get();
        // Takes the admin request off the queue, so the next started activity read below is the
        // uninstall prompt.
        shadowOf(screen).getNextStartedActivity();
        DevicePolicyManager policy = screen.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(admin);

        screen.findViewById(R.id.txtUninstall).performClick();
        assertFalse(policy.isAdminActive(admin));

        // What the system sends the Admin receiver once admin is removed.
        screen.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        // Runs the queued broadcast so that Admin receives it and relays the local broadcast that
        // makes the screen open the uninstall prompt.
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.cysatro.wavetounlock", uninstall.getDataString());

        // Coming back to the screen after the uninstall prompt is what finishes it.
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }
}
