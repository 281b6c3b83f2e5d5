/*
 * Main screen for the LED service: it binds the app's background service on resume, turns button
 * presses into work-mode changes or service calls, and redraws the button highlights and the strip
 * status icon from the service's static flags. Broadcasts from the service and the USB layer reach
 * it through usbReceiver only between onResume and onPause, and most of them just trigger
 * updateUi. updateUi also carries out a pending settings reload, and toggleMode stores the last
 * work mode before asking the service to apply it.
 */
package com.zallaria.androidambiapp.common.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.mivavex.led.GammaLookup;
import app.mivavex.led.LedSettings;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

public class MainActivity extends Activity {
    
	public Context context;
    public static final int defaultValue = 0;
    /**
     * Counts SERIAL_PORT_NOT_CONNECTED broadcasts that are ignored: the first ten are ignored and
     * the eleventh refreshes the UI, shows a toast and resets the count, so one in eleven is
     * reported.
     */
    public int errorCount = 0;
    /**
     * Does nothing until the service is bound. Exceptions are printed rather than thrown, so a
     * failed refresh leaves the previous look on screen.
     */
    public final void updateUi() {
    try {
        if (this.service != null) {
        if (AmbiAppService.deviceConnected) {
            ledStatusIcon.setImageDrawable(getDrawable(R.drawable.led_strip_connected));
        } else {
            ledStatusIcon.setImageDrawable(getDrawable(R.drawable.led_strip_not_connected));
            // A disconnected strip also stops all output, so with a bound service each refresh
            // without a device acts as a stop.
            this.service.stopAll();
        }

        if (AmbiAppService.colorActive) {
            singleColorButton.setBackgroundResource(R.drawable.buttonshape_red_active_selector);
            singleColorButton.requestFocus();
        } else {
            singleColorButton.setBackgroundResource(R.drawable.buttonshape_red_default_selector);
        }
        
        // Unlike the other two modes, effect state comes from a method on the bound instance
        // rather than from a static flag.
        if (this.service.isEffectActive()) {
            colorEffectButton.setBackgroundResource(R.drawable.buttonshape_orange_active_selector);
            colorEffectButton.requestFocus();
        }
       		else colorEffectButton.setBackgroundResource(R.drawable.buttonshape_orange_default_selector);
      
          
		// Focus is requested in the order color, effect, projection, so the last active one wins;
		// with color and projection both active, focus ends on screenCaptureButton.
		if (AmbiAppService.projectionActive) {
            screenCaptureButton.setBackgroundResource(R.drawable.buttonshape_blue_active_selector);
            screenCaptureButton.requestFocus();
        } else {
            screenCaptureButton.setBackgroundResource(R.drawable.buttonshape_blue_default_selector);
        }
        // The reload runs 500 ms later on this thread's looper, and settingsChanged stays true
        // until then, so each updateUi call in that window posts one more reload.
        if (AmbiAppService.settingsChanged) {
            (new Handler()).postDelayed(new Runnable() {
                           public void run() {
               // Settings are loaded first, then buffers, gamma tables, the border detector, the UDP
               // listener and the serial device list are rebuilt. The flag is cleared only
               // afterwards. The current mode is then reapplied if a device is connected;
               // otherwise the devices are reconnected.
                LedSettings.loadSettings();
                AmbiAppService.frameEncoder.loadSettings();
                GammaLookup.computeGammaTables();
                GammaLookup.computeColorShift();
                AmbiAppService.borderDetector.loadBlackLevel();
                AmbiAppService.udpClient.startListening();
                AmbiAppService.serialManager.reconnect();
                AmbiAppService.settingsChanged = false;
              if (AmbiAppService.deviceConnected) {
                service.applyWorkMode();
                return;
              }
              service.reconnectDevices();
            }}, 500L);
      }
        }
    } catch(Exception e){
        e.printStackTrace();
    }
  }

  /**
   * Mode codes: 0 single color, 1 effect, 2 screen capture, -1 off. Pressing the button of the
   * mode that is already active stores -1, so each button toggles. With the effect running,
   * toggleMode(a, 1) stores -1 and applyWorkMode switches it off; with the effect stopped, it
   * stores 1. Any other code stores nothing and only reapplies the current mode.
   */
  public static void toggleMode(MainActivity activity,int mode) {
   try {
        if (activity.service != null) {
            if (mode == 1) {
                if (activity.service.isEffectActive() ) LedSettings.setLastWorkMode(-1);
                else  LedSettings.setLastWorkMode( 1);
            }
            if (mode == 2) {
                if (AmbiAppService.projectionActive) LedSettings.setLastWorkMode(-1);
                else LedSettings.setLastWorkMode( 2);
            }
            if (mode == 0) {
                if (AmbiAppService.colorActive) LedSettings.setLastWorkMode(-1);
                else LedSettings.setLastWorkMode( 0);
            }
            if (mode == -1) {
             
                LedSettings.setLastWorkMode(-1);
            }
            activity.service.applyWorkMode();
        }
        // Runs even without a bound service, in which case updateUi returns without changes.
        activity.updateUi();
    }catch(Exception e){e.printStackTrace();}
  }

  public final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      AmbiAppService.LocalBinder binder = (AmbiAppService.LocalBinder) iBinder;
      // Keeps the bound instance for updateUi, toggleMode and the buttons. Only
      // onServiceDisconnected sets it back to null; the unbind in onPause does not.
      service = binder.getService();
      // The UI is refreshed on connect only when the service reports itself running.
      if (AmbiAppService.running) updateUi();
    }
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      service = null;
    }
  };
  
  
  public AmbiAppService service;
  /**
   * Every action handled here must also be added in registerUsbReceiver, or it never arrives. Mode
   * start/stop and driver-state actions only redraw the buttons.
   */
  public final BroadcastReceiver usbReceiver = new BroadcastReceiver()
   {
    @Override
    public void onReceive(Context mcontext, Intent intent) {
      String action = intent.getAction();

      switch (action) {
                  case "com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED":
            Toast.makeText(mcontext, "USB Serial connected", Toast.LENGTH_SHORT).show();
            break;
                  case "com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED":
            if (errorCount < 10) {
                errorCount++;
                return;
            }
            updateUi();
            errorCount = 0;
            Toast.makeText(mcontext, "USB Serial not connected", Toast.LENGTH_SHORT).show();
            break;
                  case "com.zallaria.androidambiapp.NO_USB":
            updateUi();
            Toast.makeText(mcontext, "No USB connected", Toast.LENGTH_SHORT).show();
            break;
                  case "com.zallaria.androidambiapp.USB_DISCONNECTED":
            updateUi();
            Toast.makeText(mcontext, "USB disconnected", Toast.LENGTH_SHORT).show();
            break;
                  case "com.zallaria.androidambiapp.USB_CONNECTED":
            updateUi();
            Toast.makeText(mcontext, "USB connected", Toast.LENGTH_SHORT).show();
            break;
                case "com.zallaria.androidambiapp.ACTION_CDC_DRIVER_NOT_WORKING":
            updateUi();
            Toast.makeText(mcontext, "USB CDC driver not working", Toast.LENGTH_SHORT).show();
            break;
          case "com.zallaria.androidambiapp.ACTION_USB_DEVICE_NOT_WORKING":
            updateUi();
            Toast.makeText(mcontext, "USB device not working", Toast.LENGTH_SHORT).show();
            break;
          case "com.zallaria.androidambiapp.USB_NOT_SUPPORTED":
            updateUi();
            Toast.makeText(mcontext, "USB device not supported", Toast.LENGTH_SHORT).show();
            break;
          case "com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED":
            updateUi();
            Toast.makeText(mcontext, "USB Permission not granted", Toast.LENGTH_SHORT).show();
            break;
          case "com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED":
         case"com.zallaria.androidambiapp.PROJECTION_STARTED":
        case "com.zallaria.androidambiapp.EFFECT_STARTED":
        case "com.zallaria.androidambiapp.COLOR_STARTED":
        case "com.zallaria.androidambiapp.CLOSE_HELPER":
        case "com.zallaria.androidambiapp.PROJECTION_STOPED":
        case "com.zallaria.androidambiapp.EFFECT_STOPED":
        case "com.zallaria.androidambiapp.COLOR_STOPED":
         case "com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED":
            updateUi();
            break;
      }
    }
  };
  
  public  Button powerButton,connectButton,settingsButton,colorsButton,helpButton,singleColorButton,screenCaptureButton,colorEffectButton,wifiListenButton,wifiStopButton;
  public ImageView ledStatusIcon;
 
  /**
   * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
   * hidden are not received; the binding made on resume refreshes the UI on connect instead.
   */
  public final void registerUsbReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED");
    intentFilter.addAction("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
    intentFilter.addAction("com.zallaria.androidambiapp.NO_USB");
    intentFilter.addAction("com.zallaria.androidambiapp.USB_DISCONNECTED");
    intentFilter.addAction("com.zallaria.androidambiapp.USB_CONNECTED");
    intentFilter.addAction("com.zallaria.androidambiapp.USB_NOT_SUPPORTED");
    intentFilter.addAction("com.zallaria.androidambiapp.ACTION_CDC_DRIVER_NOT_WORKING");
    intentFilter.addAction("com.zallaria.androidambiapp.ACTION_USB_DEVICE_NOT_WORKING");
    intentFilter.addAction("com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED");
    intentFilter.addAction("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
    intentFilter.addAction("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
    intentFilter.addAction("com.zallaria.androidambiapp.PROJECTION_STARTED");
    intentFilter.addAction("com.zallaria.androidambiapp.PROJECTION_STOPED");
    intentFilter.addAction("com.zallaria.androidambiapp.EFFECT_STARTED");
    intentFilter.addAction("com.zallaria.androidambiapp.EFFECT_STOPED");
    intentFilter.addAction("com.zallaria.androidambiapp.COLOR_STARTED");
    intentFilter.addAction("com.zallaria.androidambiapp.COLOR_STOPED");
    intentFilter.addAction("com.zallaria.androidambiapp.CLOSE_HELPER");
    registerReceiver(this.usbReceiver, intentFilter);
  }

  /**
   * Starts the service only when AmbiAppService.running is false, then binds in both cases. It
   * uses the context field, so onCreate must have run first. On API 26 and up the start goes
   * through startForegroundService.
   */
  public final void startAndBind(Class<?> mclass, ServiceConnection mConnection, Bundle extras) {
   try {
        if (!AmbiAppService.running){
        Intent intent = new Intent(this, mclass);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
         }
        bindService(new Intent(this, mclass), mConnection, BIND_AUTO_CREATE);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }
  
  /**
   * setTheme comes before super.onCreate and setContentView so that the theme applies to the views
   * inflated there. Devices with the television or leanback feature get the TV theme.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
   try {
        boolean isTV = (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
      
        if (isTV) {
            setTheme(R.style.AppTheme_Tv);
            
        } else {
            setTheme(R.style.AppTheme_Fullscreen_NoAnimation);
           
        }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    context = this;
            singleColorButton = findViewById(R.id.single_color_mode);
            
            colorEffectButton = findViewById(R.id.color_effect_mode);
            
            screenCaptureButton = findViewById(R.id.screen_capture_mode);
            
            ledStatusIcon = findViewById(R.id.led_stripe_connection);
            
            powerButton = findViewById(R.id.power_button);
            connectButton = findViewById(R.id.connect_button);
            settingsButton = findViewById(R.id.settings_button);
            
            colorsButton = findViewById(R.id.bottom_button);
            helpButton = findViewById(R.id.help_button);
            wifiListenButton = findViewById(R.id.deviceList);
            wifiStopButton = findViewById(R.id.BTsend);
            // Stops output and the service, then removes the task even when no service is bound.
            powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
              public void onClick(View v) {
               try {
                 if (service != null) {
                    service.stopAll();
                    service.stopSelf();
                  } 
                }catch(Exception e){
                    e.printStackTrace();
                }
                  finishAndRemoveTask();
            }});

            connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
              public  void onClick(View view) {
                // Ignored until the service is bound.
                if (service != null) service.reconnectDevices();
              }});
            settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                  Intent i = new Intent(MainActivity.this, LedSettingsActivity.class);
                  // REORDER_TO_FRONT brings an existing settings screen forward instead of
                  // stacking a second copy.
                  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  startActivity(i);
                }});
           
            colorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
              public void onClick(View v) {
                  Intent i = new Intent(MainActivity.this, ColorSettingsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                       startActivity(i);
                }});
            helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                  Intent i = new Intent(MainActivity.this, WebActivity.class);
                  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  startActivity(i);
                }});
           
            wifiListenButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               // Has no effect while the listener loop is flagged running; after a stop it starts
               // a new loop.
               AmbiAppService.udpClient.startListening();
               }});
            wifiStopButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               // Only clears the flag. The loop exits after its current receive, and its
               // onPostExecute then reports not connected.
               AmbiAppService.udpClient.running = false;
               }});
            
            singleColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(MainActivity.this,0);
              }});

           colorEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(MainActivity.this,1);
              }});

            screenCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(MainActivity.this,2);
              }});
                            
   }catch(Exception e){
    e.printStackTrace();
   }
   
  }

  /**
   * Both calls share one try, so if unregisterReceiver throws, unbindService is skipped for that
   * pause.
   */
  @Override public void onPause() {
    super.onPause();
    try {
        unregisterReceiver(usbReceiver);
        unbindService(serviceConnection);
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * Runs on every return to the screen and pairs with onPause, so the receiver and the binding
   * exist only while the activity is resumed.
   */
  @Override public void onResume() {
    super.onResume();
   try {
      registerUsbReceiver();
      startAndBind(AmbiAppService.class, serviceConnection, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
