/*
 * Prints the three texts the first screen shows, so this is a way to see what the app looks like
 * on start rather than a check that passes or fails.
 */
package com.cysatro.wavetounlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start. Robolectric stands in for the device: this resolves the launcher intent from
 * the manifest, opens that activity as a launcher would, and prints what the screen shows.
 * Not one of the tests: run it with mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity, and then the next line
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screenClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume with the launch intent, the same steps a real launch
        // goes through.
        Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
        for (int id : new int[] {R.id.txtStatus, R.id.txtHelp, R.id.txtUninstall})
            System.out.println(((TextView) screen.findViewById(id)).getText());
    }
}
