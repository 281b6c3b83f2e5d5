/*
 * Drives an LED strip from one of three sources: a static color, a color effect, or a
 * MediaProjection screen capture. applyWorkMode calls stopAll and then starts the source chosen by
 * LedSettings.lastWorkMode. Each start path needs deviceConnected, which statusReceiver sets from
 * serial-acknowledgement and UDP broadcasts. A running source starts a Timer whose LedFrameTask
 * smooths the pixel colors, encodes a frame, and writes it to the serial driver and/or sends it
 * over UDP. State lives in static fields shared with LedFrameEncoder and LedSettings, and each
 * state change is broadcast to statusReceiver, which re-broadcasts a started or stopped action.
 */
package com.zallaria.androidambiapp.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import app.mivavex.capture.core.ImageListener;
import app.mivavex.Effect;
import app.mivavex.EffectManager;
import app.mivavex.led.BorderDetector;
import app.mivavex.led.GammaLookup;
import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import app.mivavex.led.UdpDiscovery;
import app.mivavex.led.UdpSender;
import app.mivavex.led.UsbDeviceManager;

import support.core.graphics.ColorMath;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AmbiAppService extends Service {

	/**
	 * Assigned in onCreate and handed to every helper built in onStartCommand.
	 */
	public static Context appContext;
	public static Notification notification;
	/**
	 * Bound clients call getService on this to reach the running instance.
	 */
	public IBinder binder = new AmbiAppService.LocalBinder();
	
	public static PowerManager powerManager;
	/**
	 * Created only when null, so a repeated start command reuses the same lock; it is acquired in
	 * onStartCommand and released in onDestroy.
	 */
	public static PowerManager.WakeLock wakeLock;
		
	public static boolean running = false;
	/**
	 * Gates every start path; a source is only started while this is true.
	 */
	public static boolean deviceConnected = false;
	public static boolean projectionActive = false;
	public static boolean colorActive = false;
	/**
	 * Set by the SETTINGS_CHANGED broadcast and cleared on each start command.
	 */
	public static boolean settingsChanged = false;
	public static boolean dimmingEnabled = false;
	/**
	 * Written only by loadSmoothingLevel; 1 is the value used when smoothing is DISABLED.
	 */
	public static float smoothing = 1;

	public static MediaProjection mediaProjection;
	public static MediaProjectionManager projectionManager;
	public static VirtualDisplay virtualDisplay;
	public static ImageReader imageReader;
	/**
	 * Holds the capture-permission result; while it is null, the screen-capture mode opens
	 * ProjectionHelperActivity instead of starting a projection. It is reset on every start
	 * command.
	 */
	public static Intent projectionIntent;
	public static Effect currentEffect;
	/**
	 * Non-null only between startFrameTimer and stopFrameTimer, tracked by
	 * LedFrameEncoder.enabled.
	 */
	public static Timer frameTimer;
	
	public static LedSettings settings;
	public static LedFrameEncoder frameEncoder;
	public static BorderDetector borderDetector;
	public static GammaLookup gammaLookup;
	public static UsbDeviceManager serialManager;
	public static UdpDiscovery udpClient;
	
	// Maps the configured smoothing level to the blend factor used per frame.
	public static void loadSmoothingLevel(){
		// A level matching no case leaves both fields as they were. Higher levels give smaller
		// factors, from 0.75 at LOWEST down to 0.05 at HIGHEST.
		switch (LedSettings.colorSmoothLevel) {
			case "DISABLED":
				dimmingEnabled = false;
				smoothing = 1;
			break;
			case "LOWEST":
				dimmingEnabled = true;
				smoothing = 0.75f;
			break;
			case "LOW":
				dimmingEnabled = true;
				smoothing = 0.55f;
			break;
			case "NORMAL":
				dimmingEnabled = true;
				smoothing = 0.35f;
			break;
			case "HIGH":
				dimmingEnabled = true;
				smoothing = 0.15f;
			break;
			case "HIGHEST":
				dimmingEnabled = true;
				smoothing = 0.05f;
			break;
		}
	}
	
	/**
	 * The first six branches pick an outgoing action in i and fall through to the single
	 * sendBroadcast at the end. The screen, settings and unknown branches return without
	 * broadcasting.
	 */
	public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i;
			if(intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.ARDUINO_ACK_RECEIVED")){
				deviceConnected = true;
				
				// Now that a transport is up, the last work mode is started again.
				applyWorkMode();
				i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
			} else if(intent.getAction().equals("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED")) {
				// A UDP failure is ignored while the serial link has acknowledged, so
				// deviceConnected stays true as long as one transport works.
				if(serialManager.ackReceived) return;
				
				deviceConnected = false;
				i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
			} else if(intent.getAction().equals("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED")) {
				deviceConnected = true;
				
				applyWorkMode();
				i = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_CONNECTED");
			} else if(intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS")){
				// The service sends the status actions after changing its flags, so the flags read
				// here already hold the new state.
				if(projectionActive){
					i = new Intent("com.zallaria.androidambiapp.PROJECTION_STARTED");
				} else {
					i = new Intent("com.zallaria.androidambiapp.PROJECTION_STOPED");
				}
			} else if(intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS")){
				if(isEffectActive()){
					i = new Intent("com.zallaria.androidambiapp.EFFECT_STARTED");
				} else {
					i = new Intent("com.zallaria.androidambiapp.EFFECT_STOPED");
				}
			} else if(intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS")){
				if(colorActive){
					i = new Intent("com.zallaria.androidambiapp.COLOR_STARTED");
				} else {
					i = new Intent("com.zallaria.androidambiapp.COLOR_STOPED");
				}
			} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				// Only "STOP ALL" closes the transports; a screen-off action matching no case leaves
				// everything running.
				switch (LedSettings.screenOffAction) {
					case "STOP ALL":
						stopAll();
						
						serialManager.disconnect();
						udpClient.running = false;
					break;
					case "COLOR EFFECT":
						stopAll();
						
						startEffect();
					break;
					case "SINGLE COLOR":
						stopAll();
						
						startStaticColor();
					break;
				}
				return;
			} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				// Only a missing serial driver triggers a reconnect; in both cases the last work
				// mode is restarted afterwards.
				if(UsbDeviceManager.serialDriver != null){
					Toast.makeText(getApplicationContext(), "SERIAL PORT CONNECTED", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "SERIAL PORT NOT CONNECTED", Toast.LENGTH_SHORT).show();
					reconnectDevices();
				}
				
				applyWorkMode();
				return;
			} else if(intent.getAction().equals("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED")){
				settingsChanged = true;
				return;
			} else {
				return;
			}
			
			context.sendBroadcast(i);
		}
	};
	
	public class LocalBinder extends Binder {
		public AmbiAppService getService() {
			return AmbiAppService.this;
		}
	}

	// Smooths the captured colors and sends each frame to the serial port and/or UDP.
	public class LedFrameTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread once per period set in startFrameTimer, so it reads the
			// shared color arrays while other code may write them.
			try {
				if(!isEffectActive() || !colorActive || !dimmingEnabled){
					// The last output is saved as previousColors before sourceColors is
					// overwritten, so each blend mixes the previous frame with the new pixel
					// colors.
					System.arraycopy(LedFrameEncoder.sourceColors, 0, LedFrameEncoder.previousColors, 0, LedFrameEncoder.sourceColors.length);

					// The arrays hold three entries per LED (red, green, blue), so c advances by
					// 3; LED 2, for example, uses indices 6, 7 and 8.
					for (int i = 0, c = 0; i < LedSettings.ledCount; i++, c += 3) {
						int previousColor = Color.argb(255, LedFrameEncoder.previousColors[c], LedFrameEncoder.previousColors[c + 1], LedFrameEncoder.previousColors[c + 2]);
						int currentColor = Color.argb(255, LedFrameEncoder.pixelColors[c], LedFrameEncoder.pixelColors[c + 1], LedFrameEncoder.pixelColors[c + 2]);
						int smoothedColor = ColorMath.multiply(ColorMath.blend(previousColor, currentColor, smoothing), Color.WHITE);
						
						LedFrameEncoder.sourceColors[c] =  Color.red(smoothedColor);
						LedFrameEncoder.sourceColors[c + 1] =  Color.green(smoothedColor);
						LedFrameEncoder.sourceColors[c + 2] =  Color.blue(smoothedColor);
					}
				} else {
					// Takes the pixel colors as they are, with no blending.
					System.arraycopy(LedFrameEncoder.pixelColors, 0, LedFrameEncoder.sourceColors, 0, LedFrameEncoder.pixelColors.length);
				}

				try{
					byte[] buffer = LedFrameEncoder.encodeFrame();
					
					// A null frame means nothing is sent this tick.
					if(buffer == null){
						return;
					} else {
						// Serial output is written only after the device acknowledged, and a
						// failed write is caught here so the UDP send below still runs.
						if(serialManager.ackReceived){
							try {
								if(UsbDeviceManager.serialDriver != null){
									UsbDeviceManager.serialDriver.l(buffer, 0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if(udpClient.connected){
							// A new sender is made for each frame and run on the AsyncTask pool,
							// so network I/O stays off the timer thread; UdpDiscovery.sendTask
							// keeps only the newest one.
							UdpDiscovery.sendTask = new UdpSender(udpClient, buffer);
							UdpDiscovery.sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void reconnectDevices() {
		// Both transports are closed before the settings reload, so the reconnect uses the fresh
		// values.
		serialManager.disconnect();
		udpClient.running = false;
		
		LedSettings.loadSettings();
		
		serialManager.reconnect();
		udpClient.startListening();
	}

	public void applyStaticColor() {
		try {
			// Does nothing unless colorActive is set, which startStaticColor does before calling
			// this.
			if (colorActive) {
				// Both seek values are stored as strings; a non-numeric one throws
				// NumberFormatException, which is caught below and leaves the colors unchanged.
				int colorSeek = Integer.parseInt(LedSettings.staticColorSeek);
				int lightnessSeek = Integer.parseInt(LedSettings.staticColorLightnessSeek);
				// The hue in degrees is colorSeek times 3.15, so a seek of 50 gives 157.5; full
				// saturation and value give the pure hue.
				int hueColor = Color.HSVToColor(new float[] { colorSeek * 3.15f, 1, 1 });
				float[] hls = new float[3];
				
				ColorMath.RGBToHSL(Color.red(hueColor), Color.green(hueColor), Color.blue(hueColor), hls);
				
				// The lightness is replaced with lightnessSeek times 0.02, so a seek of 25 gives
				// 0.5.
				hls[2] = lightnessSeek * 0.02f;
				
				LedFrameEncoder.fillColors(ColorMath.multiply(ColorMath.HSLToColor(hls), Color.WHITE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public final void startScreenCapture() {
		try {
			// The reader receives sampleWidth by sampleHeight RGBA_8888 frames and holds up to 6
			// images at once.
			imageReader = ImageReader.newInstance(LedSettings.sampleWidth, LedSettings.sampleHeight, PixelFormat.RGBA_8888, 6);
			if(imageReader != null){
				// The handler is bound to the calling thread's looper, and the projection callback
				// and ImageListener both run on it.
				Handler handler = new Handler();
				// Android 14 and later refuse a capture without a registered callback.
				mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
				// The virtual display renders into the reader's surface, so every captured frame
				// reaches ImageListener.
				virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", LedSettings.sampleWidth, LedSettings.sampleHeight, LedSettings.density, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, handler);
				imageReader.setOnImageAvailableListener(new ImageListener(), handler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isEffectActive() {
		// Throws until onStartCommand has set currentEffect.
		return ((EffectManager) currentEffect).active;
	}

	public void startProjection() {
		try {
			if(projectionManager != null){
				// The stored intent is cloned, so projectionIntent stays unchanged for later
				// restarts.
				mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) projectionIntent.clone());
				if(mediaProjection != null){
					// The projection is marked active only once a projection object was actually
					// returned.
					projectionActive = true;
					
					startScreenCapture();
					startFrameTimer();
					sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startEffect() {
		try {
			// CLOSE_HELPER is sent when no device is connected or when the effect fails to start.
			Intent i = new Intent("com.zallaria.androidambiapp.CLOSE_HELPER");
			if(deviceConnected){
				boolean started;
				if(!isEffectActive()){
					started = ((EffectManager) currentEffect).start(getApplicationContext());
				} else {
					// a running effect is stopped and started again
					started = ((EffectManager) currentEffect).stop() && ((EffectManager) currentEffect).start(getApplicationContext());
				}
				if(!started) {
					sendBroadcast(i);
					return;
				} else {
					sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS"));
				}
				// The frame timer starts only after the effect started.
				startFrameTimer();
			} else {
				sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startFrameTimer() {
		try {
			// The enabled flag stops a second timer from being made when several start paths run.
			if (!LedFrameEncoder.enabled) {
				frameTimer = new Timer();
				// The period uses integer division, so 30 fps gives 33 ms. An fps of 0 throws
				// ArithmeticException, which is caught below.
				frameTimer.schedule(new LedFrameTask(), 0, 1000 / LedFrameEncoder.fps);
				LedFrameEncoder.enabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startStaticColor() {
		try {
			Intent i = new Intent("com.zallaria.androidambiapp.CLOSE_HELPER");
			if(deviceConnected){
				// This must be set before applyStaticColor, which does nothing otherwise.
				colorActive = true;

				applyStaticColor();
				sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS"));
				startFrameTimer();
			} else {
				sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Work modes: 0 = static color, 1 = color effect, 2 = screen capture.
	public void applyWorkMode() {
		int workMode = LedSettings.lastWorkMode;
		
		// Whatever was running is stopped first, so only one source feeds the frame timer; a mode
		// outside 0 to 2 just leaves everything stopped.
		stopAll();
		
		if (workMode == 1) {
			startEffect();
		} else if (workMode == 0) {
			startStaticColor();
		} else if (workMode == 2) {
			try {
				Intent i = new Intent("com.zallaria.androidambiapp.CLOSE_HELPER");
				if(deviceConnected){
					if(!projectionActive){
						if (projectionIntent == null) {
							try {
								// Without a permission result, the helper activity is opened and
								// the mode returns; a service context needs FLAG_ACTIVITY_NEW_TASK
								// to start an activity.
								Intent helperIntent = new Intent(this, ProjectionHelperActivity.class);
								helperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								helperIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(helperIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
						// Does nothing while a projection is already active.
						startProjection();
					}
					return;
				} else {
					sendBroadcast(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopAll() {
		try {
			// Each source is stopped in its own try block, so a failure in one still lets the
			// others stop.
			if (projectionActive) {
				mediaProjection.stop();
				
				virtualDisplay.release();
				// The listener is detached before the references are cleared so no further images
				// are delivered, and the reader is closed to free its buffers.
				imageReader.setOnImageAvailableListener(null, null);
				imageReader.close();
				
				mediaProjection = null;
				virtualDisplay = null;
				imageReader = null;
				
				projectionActive = false;
				
				// Only the first stopFrameTimer call cancels the timer; later calls in this method
				// only blank the LEDs and sleep.
				stopFrameTimer();
				sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(isEffectActive()){
				if(((EffectManager) currentEffect).stop()){
					sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS"));
					stopFrameTimer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(colorActive){
				colorActive = false;
				
				sendBroadcast(new Intent("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS"));
				stopFrameTimer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Blanks the LEDs, then stops the frame timer.
	public void stopFrameTimer() {
		try {
			// The LEDs are set to black and the thread sleeps 500 ms while the timer is still
			// running, so the task can send a black frame before it is cancelled. Every call
			// blocks the caller for this time.
			LedFrameEncoder.fillColors(Color.BLACK);
			SystemClock.sleep(500);
			
			if (LedFrameEncoder.enabled) {
				frameTimer.cancel();
				// purge drops the cancelled task from the timer's queue.
				frameTimer.purge();
				
				frameTimer = null;
				LedFrameEncoder.enabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Toast.makeText(getApplicationContext(), "Ambient Light Service Started", Toast.LENGTH_SHORT).show();
		
		return binder;
	}

	@Override
	public void onCreate() {
		// appContext is set before anything else can use it.
		appContext = this;
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null && intent.getAction() != null) {
			intent.getAction();
		}
		
		// The helpers are rebuilt on every start command, replacing those from any earlier one.
		settings = new LedSettings(appContext);
		frameEncoder = new LedFrameEncoder(appContext);
		gammaLookup = new GammaLookup(appContext);
		borderDetector = new BorderDetector(appContext);
		serialManager = new UsbDeviceManager(appContext);
		loadSmoothingLevel();
		// What the last start command left running is stopped before its flags and effect are reset.
		if (currentEffect != null) stopAll();
		currentEffect = new EffectManager();
		projectionIntent = null;
		projectionActive = false;
		colorActive = false;
		settingsChanged = false;
		projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so frames keep being
		// sent.
		if (wakeLock == null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "com.zallaria.androidambiapp:wakelockTag");
		IntentFilter f = new IntentFilter();
		f.addAction("com.zallaria.androidambiapp.ambiappservice.ARDUINO_ACK_RECEIVED");
		f.addAction("com.zallaria.androidambiapp.ambiappservice.PROJECTION_STATUS");
		f.addAction("com.zallaria.androidambiapp.ambiappservice.EFFECT_STATUS");
		f.addAction("com.zallaria.androidambiapp.ambiappservice.COLOR_STATUS");
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
		f.addAction("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED");
		f.addAction("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED");
		f.addAction("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED");
		// RECEIVER_NOT_EXPORTED, available from Android 13, keeps other apps' broadcasts out of
		// statusReceiver; older versions register without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, f);
		}
		// The listener starts once statusReceiver is registered, so a strip found at once is not missed.
		udpClient = new UdpDiscovery(appContext);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_action_select_all)
				.build();	
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel("com.zallaria.androidambiapp.service", "Ambient Light Service", NotificationManager.IMPORTANCE_DEFAULT);

			notificationManager.createNotificationChannel(notificationChannel);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notification = new Notification.Builder(this, "com.zallaria.androidambiapp.service")
				.setContentTitle("Ambient Light Service")
				.setContentText("Service started")
	            .setSmallIcon(R.drawable.ic_action_select_all)
	            .setShowWhen(true)
	            .build();
			} else {
				notification = new Notification.Builder(this)
				.setContentTitle("Ambient Light Service")
				.setContentText("Service started")
	            .setSmallIcon(R.drawable.ic_action_select_all)
	            .setShowWhen(true)
	            .build();
			}
		}
		// Runs the service in the foreground with notification id 1.
		startForeground(1, notification);
		
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		
		running = true;
		
		// START_STICKY lets the system recreate the service after it is killed, redelivering a
		// null intent.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		try {
			// The wake lock is released first, then every source is stopped, then both transports
			// are closed.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			stopAll();
			
			serialManager.disconnect();
			udpClient.running = false;
			
			BroadcastReceiver usbReceiver = serialManager.usbReceiver;
			if (usbReceiver != null) {
				// The USB receiver is unregistered on serialManager's own context, not on this
				// service.
				serialManager.context.unregisterReceiver(usbReceiver);
			}
			
			if (statusReceiver != null) {
				unregisterReceiver(statusReceiver);
			}
			
			Toast.makeText(getApplicationContext(), "Ambient Light Service Terminated", Toast.LENGTH_SHORT).show();
			
			running = false;
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
