/*
 * Main screen that asks for device admin rights on start and closes if they are refused, then lets
 * the user start or stop BackgroundService and shows whether it is running. Running status is read
 * from the system's list of running services each time rather than kept in a field. A link removes
 * admin rights, and the next onResume closes the screen once admin is confirmed gone. A local
 * broadcast with RECEIVE_DISABLE_ACTION opens the system uninstall prompt; its receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.cysatro.wavetounlock;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

public class WaveToUnlock extends AppCompatActivity {

    private Intent bgService;
    private ImageView imgStartStop;
    private TextView txtStatus;
    private Animation anim;
    final static public String RECEIVE_DISABLE_ACTION = "com.cysatro.wavetounlock.RECEIVE_DISABLE_ACTION";
    /**
     * Set when the user taps the deactivate link, so onResume knows to check whether admin rights
     * are actually gone.
     */
    private boolean deactivationFlag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wave_to_unlock);
        bgService = new Intent(this, BackgroundService.class);
        imgStartStop = findViewById(R.id.imgstartstop);
        txtStatus= findViewById(R.id.txtStatus);

        ((TextView)findViewById(R.id.txtHelp)).setText(Html.fromHtml(getString(R.string.points)));

        // Must run after txtStatus is looked up, since it animates that view.
        animateStatusText();

        // Opens the system prompt to grant device admin; its result arrives in onActivityResult
        // under request code 1.
        enableAdminIntent();

        //update image view depending upon current status of service
        if(isMyServiceRunning(BackgroundService.class)) {
            imgStartStop.setImageResource(R.drawable.ic_on);
            txtStatus.setText("Service is Running");
            txtStatus.setTextColor(Color.rgb(1, 223, 116));
        }
        else {
            imgStartStop.setImageResource(R.drawable.ic_off);
            txtStatus.setText("Service is Stopped");
            txtStatus.setTextColor(Color.rgb(250, 88, 88));
        }


        final TextView textUninstall = findViewById(R.id.txtUninstall);
        final SpannableString content = new SpannableString("Deactivate and Uninstall");

        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textUninstall.setText(content);

        textUninstall.setTextColor(getResources().getColor(R.color.blue));

        textUninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevicePolicyManager policyObj = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                ComponentName cName = new ComponentName(getApplicationContext(), Admin.class);
                policyObj.removeActiveAdmin(cName);
                deactivationFlag = true;
            }
        });

        registerReceiver();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared first so the check runs once per tap; the screen closes only if
        // admin is no longer active, and otherwise it stays open.
        if(deactivationFlag) {
            deactivationFlag = false;
            DevicePolicyManager policyObj = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName cName = new ComponentName(getApplicationContext(), Admin.class);
            if (!policyObj.isAdminActive(cName))
                finish();
        }

    }


    private BroadcastReceiver bReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(RECEIVE_DISABLE_ACTION)) {
                Intent uIntent = new Intent(Intent.ACTION_DELETE);
                // ACTION_DELETE with a package URI asks the system to show the uninstall prompt
                // for this app.
                uIntent.setData(Uri.parse("package:com.cysatro.wavetounlock"));
                startActivity(uIntent);
            }
        }
    };


    private void registerReceiver() {

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_DISABLE_ACTION);
        bManager.registerReceiver(bReceiver,intentFilter);
    }

    private void enableAdminIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, Admin.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin access is needed");
        startActivityForResult(intent, 1);
    }

    private void animateStatusText() {
        Animation anim = new AlphaAnimation(0.4f,1.0f);
        // Fades between 40% and full opacity over 1000 ms each way; REVERSE with INFINITE repeats
        // gives a continuous blink with a 2 s full cycle.
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        txtStatus.startAnimation(anim);
    }

    public void onOff(View v) {
       // Decides from the live service list, not from the icon shown, then sets the icon and text
       // to the new state.
       if(isMyServiceRunning(BackgroundService.class)) {
            stopService(bgService);
            imgStartStop.setImageResource(R.drawable.ic_off);
            txtStatus.setText("Service is Stopped");
            txtStatus.setTextColor(Color.rgb(250, 88, 88));
        }
        else {
            startService(bgService);
            imgStartStop.setImageResource(R.drawable.ic_on);
            txtStatus.setText("Service is Running");
            txtStatus.setTextColor(Color.rgb(1, 223, 116));
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name across running services; Integer.MAX_VALUE puts no
        // cap on how many are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Any result other than RESULT_OK, including the user backing out of the prompt,
                // closes the activity, so the screen is not used without admin rights.
                if(resultCode!=RESULT_OK)
                    finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        // Balances the registration made in onCreate through the same LocalBroadcastManager.
        bManager.unregisterReceiver(bReceiver);
    }
}
