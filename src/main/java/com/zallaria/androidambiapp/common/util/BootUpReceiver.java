/*
 * Opens BootHelperActivity in a new task for every broadcast this receiver gets. The branches for
 * the boot, unlock, quick-boot and USB-attach actions are empty, so all actions take the same
 * path.
 */
package com.zallaria.androidambiapp.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallaria.androidambiapp.common.views.BootHelperActivity;

public class BootUpReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
        }
        else if (action.equals("android.intent.action.USER_PRESENT")) {
        }
        else if (action.equals("android.intent.action.QUICKBOOT_POWERON")) {
        }
        else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
        }  
        
        Intent launchIntent = new Intent(context.getApplicationContext(), BootHelperActivity.class);
        // Required because the activity is started from the application Context of a receiver, not
        // from an Activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(launchIntent);
    }
}
