/*
 * Starts and binds the app's background service when the start-on-boot setting contains "ON", then
 * closes itself once the binding connects or drops. With the setting off it closes at once.
 * onPause repeats the same setting check, so binding and unbinding stay paired.
 */
package com.zallaria.androidambiapp.common.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import app.mivavex.led.LedSettings;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

/**
 * An activity started by {@link com.zallaria.androidambiapp.common.util.BootUpReceiver}.
 * If start on boot is switched on, it starts and binds the {@link AmbiAppService}
 * and then finishes.
 */
public class BootHelperActivity extends Activity {
  public AmbiAppService service;
  public Context context;
  
    public LedSettings settings;

    /**
     * Both callbacks finish the helper, and onPause then releases the binding.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      AmbiAppService.LocalBinder binder = (AmbiAppService.LocalBinder) iBinder;
      service = binder.getService();
      finish();
    }
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      service = null;
      finish();
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    
    if (LedSettings.startOnBoot.contains("ON")) {
      if (!AmbiAppService.running) {
        Intent intent = new Intent(this, AmbiAppService.class);
        // From API 26 a service started this way must be requested as a foreground service;
        // context is set in onCreate, which runs before onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
      }
      // Binds even when the service was already running, so the helper stays open until the
      // connection callback arrives.
      bindService(new Intent(this, AmbiAppService.class), serviceConnection, BIND_AUTO_CREATE);
    } else {
      finish();
    }
  }

  @Override public void onBackPressed() {
    finish();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_boot_helper);
    context = this;
    settings = new LedSettings(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onPause() {
    super.onPause();
    try {
      // Unbinds whenever onResume bound, also before the connection came or after it was lost.
      if (LedSettings.startOnBoot.contains("ON")) unbindService(serviceConnection);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
