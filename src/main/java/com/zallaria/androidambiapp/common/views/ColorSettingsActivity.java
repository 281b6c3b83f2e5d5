/*
 * Builds a settings screen where each row pairs with a seek bar or a minus/plus selector, and
 * every change is written both to storage through LedSettings.saveString or saveInt and to the
 * matching static LedSettings field. onCreate fills each seek bar from the LedSettings fields in a
 * posted runnable, so it runs after layout. It also finds each selector's index by matching the
 * stored name against its array. onClicked handles every tap: tapping a row passes focus into its
 * seek bar, tapping the seek bar returns focus to the row, and minus/plus step through a name
 * array with wrap-around. The AmbiAppService is started if needed and bound in onResume and
 * unbound in onPause. ambiService is only non-null while connected, so callers into it check for
 * null first. applyThumb tints the thumb green when a value sits exactly on its comparison point
 * and red otherwise.
 */
package com.zallaria.androidambiapp.common.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.mivavex.led.GammaLookup;

import app.mivavex.led.LedSettings;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.AmbiAppService;

public class ColorSettingsActivity extends Activity {

    /**
     * The saved effect is the name string itself, not its index. onCreate maps it back by exact
     * string match, so a saved name that matches no entry leaves effectIndex at 0 while the label
     * still shows the saved text. Array order sets the order minus/plus step through.
     */
    public static final String[] EFFECT_NAMES = new String[] { "Rainbow swirl CW", "Rainbow swirl CCW", "RGB swirl CW", "RGB swirl CCW", "Twinkle random", "Running lights", "Slow colors", "Fast colors" };
    /**
     * Holds 26 entries, indices 0 to 25, and each index i selects a background in
     * updateBackground: 0 is the normal settings background and i from 1 to 25 is drawable ct_i.
     * Adding an entry needs a matching switch case, or selecting it leaves the background
     * unchanged.
     */
    public static final String[] COLOR_TEST_NAMES = new String[] { "No Color Test", "Color Test 1", "Color Test 2", "Color Test 3", "Color Test 4", "Color Test 5", "Color Test 6", "Color Test 7", "Color Test 8", "Color Test 9",
    																"Color Test 10", "Color Test 11", "Color Test 12", "Color Test 13", "Color Test 14", "Color Test 15", "Color Test 16",
    																"Color Test 17", "Color Test 18", "Color Test 19", "Color Test 20", "Color Test 21", "Color Test 22", "Color Test 23",
    																"Color Test 24", "Color Test 25" };
    /**
     * Holds eight entries. Each selection is saved by name and followed by
     * AmbiAppService.borderDetector.loadBlackLevel().
     */
    public static final String[] BLACK_BORDER_LEVELS = new String[] { "DISABLED", "Black Level 3", "Black Level 5", "Black Level 7", "Black Level 9", "Black Level 11", "Black Level 13", "Black Level 15" };
    /**
     * Holds six entries, saved by name, and each change is followed by
     * AmbiAppService.loadSmoothingLevel().
     */
    public static final String[] SMOOTHING_LEVELS = new String[] { "DISABLED", "LOWEST", "LOW", "NORMAL", "HIGH", "HIGHEST" };

    /**
     * Focus targets for key or D-pad navigation. onCreate makes each row focusable, and onClicked
     * sets a row activated while its seek bar holds focus.
     */
    public LinearLayout singleColorRow;
    public LinearLayout singleColorLightnessRow;
    public LinearLayout saturationRow;
    public LinearLayout brightnessRow;
    public LinearLayout gammaRow;
    public LinearLayout blackThresholdRow;
    public LinearLayout redBalanceRow;
    public LinearLayout greenBalanceRow;
    public LinearLayout blueBalanceRow;
    public LinearLayout redGammaRow;
    public LinearLayout greenGammaRow;
    public LinearLayout blueGammaRow;

    /**
     * onCreate makes these non-focusable, so D-pad focus moves between rows. onClicked makes a
     * seek bar focusable only while its row is being edited.
     */
    public SeekBar singleColorSeek;
    public SeekBar singleColorLightnessSeek;
    public SeekBar saturationSeek;
    public SeekBar brightnessSeek;
    public SeekBar blackThresholdSeek;
    public SeekBar redBalanceSeek;
    public SeekBar greenBalanceSeek;
    public SeekBar blueBalanceSeek;
    public SeekBar redGammaSeek;
    public SeekBar greenGammaSeek;
    public SeekBar blueGammaSeek;
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. It is null before the first
     * connection, so every use in this class tests it first.
     */
    public AmbiAppService ambiService;
    
	/**
	 * effectIndex tracks the position of effectName in EFFECT_NAMES, and effectValueView shows the
	 * name. The three selector groups below use the same pattern.
	 */
	public String effectName;
    public int effectIndex = 0;
	public TextView effectValueView;

	public String colorTestName;
    public int colorTestIndex = 0;
	public TextView colorTestValueView;
	
	public String blackBorderName;
    public int blackBorderIndex = 0;
	public TextView blackBorderValueView;
	
	public String smoothingName;
    public int smoothingIndex = 0;
	public TextView smoothingValueView;

    /**
     * Assigned to this in onCreate. updateBackground and applyThumb load drawables through it, so
     * they must not run before that assignment.
     */
    public Context context;

    public RelativeLayout rootLayout;
    
    /**
     * The theme has to be set before super.onCreate and setContentView, or the inflated views
     * would not use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//tv theme
    	int theme = R.style.AppTheme_Fullscreen_NoAnimation;
        // A device reporting either the television or the leanback feature gets the TV theme. Any
        // other device keeps the fullscreen no-animation theme.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))
        	theme = R.style.AppTheme_Tv;
        setTheme(theme);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_settings);
        context = this;

        // rootLayout must be found before updateBackground is called later in this method, because
        // that method sets its background.
        rootLayout = findViewById(R.id.main);
        
        singleColorRow = findViewById(R.id.single_color);
        singleColorRow.setFocusable(true);
        // The focus request is posted so it runs once the view is attached and laid out, which
        // gives the first row the initial focus.
        singleColorRow.post(new Runnable() {
            @Override
            public void run() {
            	singleColorRow.requestFocus();
            }
        });
        singleColorLightnessRow = findViewById(R.id.single_color_lightness);
        singleColorLightnessRow.setFocusable(true);
        saturationRow = findViewById(R.id.color_saturation);
        saturationRow.setFocusable(true);
        brightnessRow = findViewById(R.id.color_brightness);
        brightnessRow.setFocusable(true);
        gammaRow = findViewById(R.id.color_gamma);
        gammaRow.setFocusable(true);
        blackThresholdRow = findViewById(R.id.color_black_threshold);
        blackThresholdRow.setFocusable(true);
        redBalanceRow = findViewById(R.id.color_red_balance);
        redBalanceRow.setFocusable(true);
        greenBalanceRow = findViewById(R.id.color_green_balance);
        greenBalanceRow.setFocusable(true);
        blueBalanceRow = findViewById(R.id.color_blue_balance);
        blueBalanceRow.setFocusable(true);
        redGammaRow = findViewById(R.id.color_red_gamma);
        redGammaRow.setFocusable(true);
        greenGammaRow = findViewById(R.id.color_green_gamma);
        greenGammaRow.setFocusable(true);
        blueGammaRow = findViewById(R.id.color_blue_gamma);
        blueGammaRow.setFocusable(true);

        // The seek bar is set up the same way for every slider: not focusable, filled in a posted
        // runnable, and then given a listener that saves each change.
        singleColorSeek = findViewById(R.id.single_color_seek_color);
        singleColorSeek.setFocusable(false);
        // The listener below is registered before this posted runnable runs. So setProgress here
        // calls onProgressChanged when the value differs, which saves the same value again and, if
        // the service is bound, calls applyStaticColor.
        singleColorSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefSeekColor = LedSettings.staticColorSeek;
                LedSettings.saveString("static_color_seek_position", prefSeekColor, LedSettings.context);
                LedSettings.staticColorSeek = prefSeekColor;
            	// LedSettings.staticColorSeek must hold a decimal integer string. Any other text
            	// makes Integer.parseInt throw NumberFormatException inside this runnable.
            	singleColorSeek.setProgress(Integer.parseInt(prefSeekColor));
            }
        });
        singleColorSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	String value = Integer.toString(progress);
                LedSettings.saveString("static_color_seek_position", value, LedSettings.context);
                LedSettings.staticColorSeek = value;
                // If the service is not bound yet, the new value is only stored and
                // applyStaticColor is not called.
                if (ambiService != null) {
                	ambiService.applyStaticColor();
                }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        singleColorLightnessSeek = findViewById(R.id.single_color_seek_lightness);
        singleColorLightnessSeek.setFocusable(false);
        singleColorLightnessSeek.post(new Runnable() {
            @Override
            public void run() {
            	// Same flow as the colour slider, except that this field also feeds the lightness
            	// thumb colouring.
            	String prefSingleColorLightnessSeek = LedSettings.staticColorLightnessSeek;
                LedSettings.saveString("static_color_lightness_seek_position", prefSingleColorLightnessSeek, LedSettings.context);
                LedSettings.staticColorLightnessSeek = prefSingleColorLightnessSeek;
                singleColorLightnessSeek.setProgress(Integer.parseInt(prefSingleColorLightnessSeek));
                // This call runs after setProgress, so it replaces the red or green thumb the
                // listener may have just set with the plain thumb. The slider therefore looks
                // neutral until its row is opened.
                applyThumb(singleColorLightnessSeek, 0);
            }
        });
        singleColorLightnessSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	String value = Integer.toString(progress);
                LedSettings.saveString("static_color_lightness_seek_position", value, LedSettings.context);
                LedSettings.staticColorLightnessSeek = value;
				// The comparison point is 50. For example, progress 50 gives thumb code 2 (green),
				// while 49 or 51 gives code 1 (red).
				applyThumb(seekBar, (progress < 50 || progress > 50) ? 1 : 2);
                if (ambiService != null) {
                	ambiService.applyStaticColor();
                }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});


        saturationSeek = findViewById(R.id.saturation_seek);
        saturationSeek.setFocusable(false);
        saturationSeek.post(new Runnable() {
            @Override
            public void run() {
            	// The value goes from int to string and back to int, so the stored saturation is
            	// unchanged. The same round trip appears in each numeric slider's runnable below.
            	String prefSaturationSeek = Integer.toString(LedSettings.saturation);
                LedSettings.saveInt("color_correction_saturation_int", Integer.parseInt(prefSaturationSeek), LedSettings.context);
            	LedSettings.saturation = Integer.parseInt(prefSaturationSeek);
                saturationSeek.setProgress(Integer.parseInt(prefSaturationSeek));
                applyThumb(saturationSeek, 0);
            }
        });
        // Unlike the static colour sliders, saturation and brightness only store the value. This
        // listener makes no service or GammaLookup call.
        saturationSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_saturation_int", progress, LedSettings.context);
            	LedSettings.saturation = progress;
				applyThumb(seekBar, (progress < 50 || progress > 50) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        brightnessSeek = findViewById(R.id.brightness_seek);
        brightnessSeek.setFocusable(false);
        brightnessSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefBrightnessSeek = Integer.toString(LedSettings.brightness);
                LedSettings.saveInt("color_correction_brightness_int", Integer.parseInt(prefBrightnessSeek), LedSettings.context);
            	LedSettings.brightness = Integer.parseInt(prefBrightnessSeek);
                brightnessSeek.setProgress(Integer.parseInt(prefBrightnessSeek));
                applyThumb(brightnessSeek, 0);
            }
        });
        brightnessSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_brightness_int", progress, LedSettings.context);
            	LedSettings.brightness = progress;
				applyThumb(seekBar, (progress < 50 || progress > 50) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        blackThresholdSeek = findViewById(R.id.black_threshold_seek);
        blackThresholdSeek.setFocusable(false);
        // The black threshold slider uses the same flow with a comparison point of 0.
        blackThresholdSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefBlackThresholdSeek = Integer.toString(LedSettings.blackThreshold);
                LedSettings.saveInt("color_correction_black_threshold_int", Integer.parseInt(prefBlackThresholdSeek), LedSettings.context);
            	LedSettings.blackThreshold = Integer.parseInt(prefBlackThresholdSeek);
                blackThresholdSeek.setProgress(Integer.parseInt(prefBlackThresholdSeek));
                applyThumb(blackThresholdSeek, 0);
            }
        });
        blackThresholdSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_black_threshold_int", progress, LedSettings.context);
            	LedSettings.blackThreshold = progress;
				// Only progress 0 gives a green thumb. Any other value, such as 1, gives red.
				applyThumb(seekBar, (progress < 0 || progress > 0) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        redBalanceSeek = findViewById(R.id.red_balance_seek);
        redBalanceSeek.setFocusable(false);
        redBalanceSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefRedBalanceSeek = Integer.toString(LedSettings.redBalance);
                LedSettings.saveInt("color_correction_red_balance_int", Integer.parseInt(prefRedBalanceSeek), LedSettings.context);
            	LedSettings.redBalance = Integer.parseInt(prefRedBalanceSeek);
                redBalanceSeek.setProgress(Integer.parseInt(prefRedBalanceSeek));
                applyThumb(redBalanceSeek, 0);
            }
        });
        // Each colour balance listener assigns its LedSettings field before calling
        // GammaLookup.computeColorShift(), so any read of that field during the call sees the new
        // value.
        redBalanceSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_red_balance_int", progress, LedSettings.context);
            	LedSettings.redBalance = progress;
            	GammaLookup.computeColorShift();
				// The balance and gamma sliders all use 64 as the comparison point. Progress 64
				// gives green, and 63 or 65 gives red.
				applyThumb(seekBar, (progress < 64 || progress > 64) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        greenBalanceSeek = findViewById(R.id.green_balance_seek);
        greenBalanceSeek.setFocusable(false);
        greenBalanceSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefGreenBalanceSeek = Integer.toString(LedSettings.greenBalance);
                LedSettings.saveInt("color_correction_green_balance_int", Integer.parseInt(prefGreenBalanceSeek), LedSettings.context);
            	LedSettings.greenBalance = Integer.parseInt(prefGreenBalanceSeek);
                greenBalanceSeek.setProgress(Integer.parseInt(prefGreenBalanceSeek));
                applyThumb(greenBalanceSeek, 0);
            }
        });
        greenBalanceSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_green_balance_int", progress, LedSettings.context);
            	LedSettings.greenBalance = progress;
            	GammaLookup.computeColorShift();
				applyThumb(seekBar, (progress < 64 || progress > 64) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        blueBalanceSeek = findViewById(R.id.blue_balance_seek);
        blueBalanceSeek.setFocusable(false);
        blueBalanceSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefBlueBalanceSeek = Integer.toString(LedSettings.blueBalance);
                LedSettings.saveInt("color_correction_blue_balance_int", Integer.parseInt(prefBlueBalanceSeek), LedSettings.context);
            	LedSettings.blueBalance = Integer.parseInt(prefBlueBalanceSeek);
                blueBalanceSeek.setProgress(Integer.parseInt(prefBlueBalanceSeek));
                applyThumb(blueBalanceSeek, 0);
            }
        });
        blueBalanceSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_blue_balance_int", progress, LedSettings.context);
            	LedSettings.blueBalance = progress;
            	GammaLookup.computeColorShift();
				applyThumb(seekBar, (progress < 64 || progress > 64) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        redGammaSeek = findViewById(R.id.red_gamma_seek);
        redGammaSeek.setFocusable(false);
        redGammaSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefRedGammaSeek = Integer.toString(LedSettings.redGamma);
                LedSettings.saveInt("color_correction_red_gamma_int", Integer.parseInt(prefRedGammaSeek), LedSettings.context);
            	LedSettings.redGamma = Integer.parseInt(prefRedGammaSeek);
                redGammaSeek.setProgress(Integer.parseInt(prefRedGammaSeek));
                applyThumb(redGammaSeek, 0);
            }
        });
        // The gamma sliders call GammaLookup.computeGammaTables() instead of computeColorShift().
        // As with balance, the call comes after the field is updated.
        redGammaSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_red_gamma_int", progress, LedSettings.context);
            	LedSettings.redGamma = progress;
            	GammaLookup.computeGammaTables();
				applyThumb(seekBar, (progress < 64 || progress > 64) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        greenGammaSeek = findViewById(R.id.green_gamma_seek);
        greenGammaSeek.setFocusable(false);
        greenGammaSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefGreenGammaSeek = Integer.toString(LedSettings.greenGamma);
                LedSettings.saveInt("color_correction_green_gamma_int", Integer.parseInt(prefGreenGammaSeek), LedSettings.context);
            	LedSettings.greenGamma = Integer.parseInt(prefGreenGammaSeek);
                greenGammaSeek.setProgress(Integer.parseInt(prefGreenGammaSeek));
                applyThumb(greenGammaSeek, 0);
            }
        });
        greenGammaSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_green_gamma_int", progress, LedSettings.context);
            	LedSettings.greenGamma = progress;
            	GammaLookup.computeGammaTables();
				applyThumb(seekBar, (progress < 64 || progress > 64) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        blueGammaSeek = findViewById(R.id.blue_gamma_seek);
        blueGammaSeek.setFocusable(false);
        blueGammaSeek.post(new Runnable() {
            @Override
            public void run() {
            	String prefBlueGammaSeek = Integer.toString(LedSettings.blueGamma);
                LedSettings.saveInt("color_correction_blue_gamma_int", Integer.parseInt(prefBlueGammaSeek), LedSettings.context);
            	LedSettings.blueGamma = Integer.parseInt(prefBlueGammaSeek);
                blueGammaSeek.setProgress(Integer.parseInt(prefBlueGammaSeek));
                applyThumb(blueGammaSeek, 0);
            }
        });
        blueGammaSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LedSettings.saveInt("color_correction_blue_gamma_int", progress, LedSettings.context);
            	LedSettings.blueGamma = progress;
            	GammaLookup.computeGammaTables();
				applyThumb(seekBar, (progress < 64 || progress > 64) ? 1 : 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
        // The loop does not break, so if names were repeated the last match would win. effectName
        // comes straight from LedSettings.effectSelected, and equals is called on it, so that
        // field must not be null here.
        effectName = LedSettings.effectSelected;
        for (int i=0; i < EFFECT_NAMES.length; ++i) {
        	if (effectName.equals(EFFECT_NAMES[i])) {
        		effectIndex = i;
        	}
        }
        effectValueView = findViewById(R.id.effect_select_value);
        effectValueView.setText(effectName);
        // The colour test selection is resolved the same way, from LedSettings.colorTestSelected.
        colorTestName = LedSettings.colorTestSelected;
        for (int i=0; i < COLOR_TEST_NAMES.length; ++i) {
        	if (colorTestName.equals(COLOR_TEST_NAMES[i])) {
        		colorTestIndex = i;
        	}
        }
        colorTestValueView = findViewById(R.id.color_test_select_value);
        colorTestValueView.setText(colorTestName);
        // updateBackground switches on colorTestIndex, so it must run after the loop above has set
        // that index.
        updateBackground();
        // The border level is resolved from LedSettings.borderDetectionSelected by the same string
        // match.
        blackBorderName = LedSettings.borderDetectionSelected;
        for (int i=0; i < BLACK_BORDER_LEVELS.length; ++i) {
        	if (blackBorderName.equals(BLACK_BORDER_LEVELS[i])) {
        		blackBorderIndex = i;
        	}
        }
        blackBorderValueView = findViewById(R.id.black_border_detect_value);
        blackBorderValueView.setText(blackBorderName);
        // The smoothing level is resolved from LedSettings.colorSmoothLevel by the same string
        // match.
        smoothingName = LedSettings.colorSmoothLevel;
        for (int i=0; i < SMOOTHING_LEVELS.length; ++i) {
        	if (smoothingName.equals(SMOOTHING_LEVELS[i])) {
        		smoothingIndex = i;
        	}
        }
        smoothingValueView = findViewById(R.id.color_smoothing_value);
        smoothingValueView.setText(smoothingName);
    }

	/**
	 * Back always closes the activity with finish(). Settings need no extra save step here because
	 * every change was written when it was made.
	 */
	@Override
	public void onBackPressed() {
        finish();
    }
    
    /**
     * Loads a fresh drawable on each call. For example, colorTestIndex 7 sets ct_7, and 0 restores
     * bottom_settings_bg. An index outside 0 to 25 matches no case and leaves the current
     * background in place.
     */
    public final void updateBackground() {
		switch (colorTestIndex) {
			case 0:
		        rootLayout.setBackground(context.getDrawable(R.drawable.bottom_settings_bg));
				break;
			case 1:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_1));
				break;
			case 2:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_2));
				break;
			case 3:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_3));
				break;
			case 4:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_4));
				break;
			case 5:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_5));
				break;
			case 6:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_6));
				break;
			case 7:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_7));
				break;
			case 8:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_8));
				break;
			case 9:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_9));
				break;
			case 10:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_10));
				break;
			case 11:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_11));
				break;
			case 12:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_12));
				break;
			case 13:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_13));
				break;
			case 14:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_14));
				break;
			case 15:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_15));
				break;
			case 16:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_16));
				break;
			case 17:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_17));
				break;
			case 18:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_18));
				break;
			case 19:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_19));
				break;
			case 20:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_20));
				break;
			case 21:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_21));
				break;
			case 22:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_22));
				break;
			case 23:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_23));
				break;
			case 24:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_24));
				break;
			case 25:
		        rootLayout.setBackground(context.getDrawable(R.drawable.ct_25));
				break;
		}
	}

	/**
	 * Dispatches on the clicked view's id. Row ids and seek bar ids come in pairs: the row id
	 * opens editing, and the seek bar id closes it. An id that matches nothing is ignored.
	 */
	public void onClicked(View view) {
		// Opening a row marks it activated, makes its seek bar focusable and moves focus there.
		// The colour slider always shows the green thumb while it is being edited.
		if (view.getId() == R.id.single_color) {
			singleColorRow.setActivated(true);
			singleColorSeek.setFocusable(true);
			singleColorSeek.requestFocus();
			applyThumb(singleColorSeek, 2);
		} else if (view.getId() == R.id.single_color_seek_color) {
			singleColorRow.setActivated(false);
			singleColorRow.requestFocus();
			singleColorSeek.setFocusable(false);
			applyThumb(singleColorSeek, 0);
		} else if (view.getId() == R.id.single_color_lightness) {
			singleColorLightnessRow.setActivated(true);
			singleColorLightnessSeek.setFocusable(true);
			singleColorLightnessSeek.requestFocus();
			applyThumb(singleColorLightnessSeek, 2);
		} else if (view.getId() == R.id.single_color_seek_lightness) {
			singleColorLightnessRow.setActivated(false);
			singleColorLightnessRow.requestFocus();
			singleColorLightnessSeek.setFocusable(false);
			applyThumb(singleColorLightnessSeek, 0);
		} else if (view.getId() == R.id.color_saturation) {
			saturationRow.setActivated(true);
			saturationSeek.setFocusable(true);
			saturationSeek.requestFocus();
            int saturationValue = saturationSeek.getProgress();
			applyThumb(saturationSeek, (saturationValue < 50 || saturationValue > 50) ? 1 : 2);
		} else if (view.getId() == R.id.saturation_seek) {
			saturationRow.setActivated(false);
			saturationRow.requestFocus();
			saturationSeek.setFocusable(false);
			applyThumb(saturationSeek, 0);
		} else if (view.getId() == R.id.color_brightness) {
			brightnessRow.setActivated(true);
			brightnessSeek.setFocusable(true);
			brightnessSeek.requestFocus();
            int brightnessValue = brightnessSeek.getProgress();
			applyThumb(brightnessSeek, (brightnessValue < 50 || brightnessValue > 50) ? 1 : 2);
		} else if (view.getId() == R.id.brightness_seek) {
			brightnessRow.setActivated(false);
			brightnessRow.requestFocus();
			brightnessSeek.setFocusable(false);
			applyThumb(brightnessSeek, 0);
		} else if (view.getId() == R.id.color_black_threshold) {
			blackThresholdRow.setActivated(true);
			blackThresholdSeek.setFocusable(true);
			blackThresholdSeek.requestFocus();
            int blackThresholdValue = blackThresholdSeek.getProgress();
			applyThumb(blackThresholdSeek, (blackThresholdValue < 0 || blackThresholdValue > 0) ? 1 : 2);
		} else if (view.getId() == R.id.black_threshold_seek) {
			blackThresholdRow.setActivated(false);
			blackThresholdRow.requestFocus();
			blackThresholdSeek.setFocusable(false);
			applyThumb(blackThresholdSeek, 0);
		} else if (view.getId() == R.id.color_red_balance) {
			redBalanceRow.setActivated(true);
			redBalanceSeek.setFocusable(true);
			redBalanceSeek.requestFocus();
            int redBalanceValue = redBalanceSeek.getProgress();
			applyThumb(redBalanceSeek, (redBalanceValue < 64 || redBalanceValue > 64) ? 1 : 2);
		} else if (view.getId() == R.id.red_balance_seek) {
			redBalanceRow.setActivated(false);
			redBalanceRow.requestFocus();
			redBalanceSeek.setFocusable(false);
			applyThumb(redBalanceSeek, 0);
		} else if (view.getId() == R.id.color_green_balance) {
			greenBalanceRow.setActivated(true);
			greenBalanceSeek.setFocusable(true);
			greenBalanceSeek.requestFocus();
            int greenBalanceValue = greenBalanceSeek.getProgress();
			applyThumb(greenBalanceSeek, (greenBalanceValue < 64 || greenBalanceValue > 64) ? 1 : 2);
		} else if (view.getId() == R.id.green_balance_seek) {
			greenBalanceRow.setActivated(false);
			greenBalanceRow.requestFocus();
			greenBalanceSeek.setFocusable(false);
			applyThumb(greenBalanceSeek, 0);
		} else if (view.getId() == R.id.color_blue_balance) {
			blueBalanceRow.setActivated(true);
			blueBalanceSeek.setFocusable(true);
			blueBalanceSeek.requestFocus();
            int blueBalanceValue = blueBalanceSeek.getProgress();
			applyThumb(blueBalanceSeek, (blueBalanceValue < 64 || blueBalanceValue > 64) ? 1 : 2);
		} else if (view.getId() == R.id.blue_balance_seek) {
			blueBalanceRow.setActivated(false);
			blueBalanceRow.requestFocus();
			blueBalanceSeek.setFocusable(false);
			applyThumb(blueBalanceSeek, 0);
		} else if (view.getId() == R.id.color_red_gamma) {
			redGammaRow.setActivated(true);
			redGammaSeek.setFocusable(true);
			redGammaSeek.requestFocus();
            int redGammaValue = redGammaSeek.getProgress();
			applyThumb(redGammaSeek, (redGammaValue < 64 || redGammaValue > 64) ? 1 : 2);
		} else if (view.getId() == R.id.red_gamma_seek) {
			redGammaRow.setActivated(false);
			redGammaRow.requestFocus();
			redGammaSeek.setFocusable(false);
			applyThumb(redGammaSeek, 0);
		} else if (view.getId() == R.id.color_green_gamma) {
			greenGammaRow.setActivated(true);
			greenGammaSeek.setFocusable(true);
			greenGammaSeek.requestFocus();
            int greenGammaValue = greenGammaSeek.getProgress();
			applyThumb(greenGammaSeek, (greenGammaValue < 64 || greenGammaValue > 64) ? 1 : 2);
		} else if (view.getId() == R.id.green_gamma_seek) {
			greenGammaRow.setActivated(false);
			greenGammaRow.requestFocus();
			greenGammaSeek.setFocusable(false);
			applyThumb(greenGammaSeek, 0);
		} else if (view.getId() == R.id.color_blue_gamma) {
			blueGammaRow.setActivated(true);
			blueGammaSeek.setFocusable(true);
			blueGammaSeek.requestFocus();
            int blueGammaValue = blueGammaSeek.getProgress();
			applyThumb(blueGammaSeek, (blueGammaValue < 64 || blueGammaValue > 64) ? 1 : 2);
		} else if (view.getId() == R.id.blue_gamma_seek) {
			blueGammaRow.setActivated(false);
			blueGammaRow.requestFocus();
			blueGammaSeek.setFocusable(false);
			applyThumb(blueGammaSeek, 0);
		} else if (view.getId() == R.id.effect_select_minus) {
			if (effectIndex > 0) {
				effectIndex--;
			} else {
				effectIndex = EFFECT_NAMES.length-1;
			}
			String effect = EFFECT_NAMES[effectIndex];
            LedSettings.saveString("effect_selected", effect, LedSettings.context);
        	LedSettings.effectSelected = effect;
			effectValueView.setText(EFFECT_NAMES[effectIndex]);
			// The effect is restarted only when the service is bound and reports an active effect.
			// Otherwise the choice is just stored for later.
			if (ambiService == null || !ambiService.isEffectActive())
				return;
			ambiService.startEffect();
		} else if (view.getId() == R.id.effect_select_plus) {
			// Stepping up wraps from the last index, 7, back to 0.
			if (effectIndex < EFFECT_NAMES.length-1) {
				effectIndex++;
			} else {
				effectIndex = 0;
			}
			String effect = EFFECT_NAMES[effectIndex];
            LedSettings.saveString("effect_selected", effect, LedSettings.context);
        	LedSettings.effectSelected = effect;
			effectValueView.setText(EFFECT_NAMES[effectIndex]);
			if (ambiService == null || !ambiService.isEffectActive())
				return;
			ambiService.startEffect();
		} else if (view.getId() == R.id.color_test_select_minus) {
			// Wraps from 0 to 25. The background is updated at once through updateBackground.
			if (colorTestIndex > 0) {
				colorTestIndex--;
			} else {
				colorTestIndex = COLOR_TEST_NAMES.length-1;
			}
			String colorTest = COLOR_TEST_NAMES[colorTestIndex];
            LedSettings.saveString("color_test_selected", colorTest, LedSettings.context);
        	LedSettings.colorTestSelected = colorTest;
			colorTestValueView.setText(COLOR_TEST_NAMES[colorTestIndex]);
			updateBackground();
		} else if (view.getId() == R.id.color_test_select_plus) {
			if (colorTestIndex < COLOR_TEST_NAMES.length-1) {
				colorTestIndex++;
			} else {
				colorTestIndex = 0;
			}
			String colorTest = COLOR_TEST_NAMES[colorTestIndex];
            LedSettings.saveString("color_test_selected", colorTest, LedSettings.context);
        	LedSettings.colorTestSelected = colorTest;
			colorTestValueView.setText(COLOR_TEST_NAMES[colorTestIndex]);
			updateBackground();
		} else if (view.getId() == R.id.black_border_detect_minus) {
			// This wraps a different way from the other selectors: the index is set to the array
			// length, and the decrement below then makes it the last index. For example, 0 becomes
			// 8 and then 7, while 3 becomes 2.
			if (blackBorderIndex <= 0) {
				blackBorderIndex = BLACK_BORDER_LEVELS.length;
			}
			blackBorderIndex--;
			String blackBorder = BLACK_BORDER_LEVELS[blackBorderIndex];
            // The key string must match exactly wherever this preference is read back.
            LedSettings.saveString("bkack_border_detection_selected", blackBorder, LedSettings.context);
            LedSettings.borderDetectionSelected = blackBorder;
			blackBorderValueView.setText(BLACK_BORDER_LEVELS[blackBorderIndex]);
			// This goes through the static borderDetector rather than the bound ambiService, so it
			// runs whether or not the service is bound yet.
			AmbiAppService.borderDetector.loadBlackLevel();
		} else if (view.getId() == R.id.black_border_detect_plus) {
			// Wraps from the last index, 7, back to 0.
			if (blackBorderIndex < BLACK_BORDER_LEVELS.length-1) {
				blackBorderIndex++;
			} else {
				blackBorderIndex = 0;
			}
			String blackBorder = BLACK_BORDER_LEVELS[blackBorderIndex];
            LedSettings.saveString("bkack_border_detection_selected", blackBorder, LedSettings.context);
            LedSettings.borderDetectionSelected = blackBorder;
			blackBorderValueView.setText(BLACK_BORDER_LEVELS[blackBorderIndex]);
			AmbiAppService.borderDetector.loadBlackLevel();
		} else if (view.getId() == R.id.color_smoothing_minus) {
			// Uses the same length-then-decrement wrap as the border selector. For example, 0
			// becomes 6 and then 5, which is "HIGHEST".
			if (smoothingIndex <= 0) {
				smoothingIndex = SMOOTHING_LEVELS.length;
			}
			smoothingIndex--;
			String smoothing = SMOOTHING_LEVELS[smoothingIndex];
            LedSettings.saveString("color_smooth_level_selected", smoothing, LedSettings.context);
            LedSettings.colorSmoothLevel = smoothing;
			smoothingValueView.setText(SMOOTHING_LEVELS[smoothingIndex]);
			// The new smoothing level is applied through the static
			// AmbiAppService.loadSmoothingLevel, without waiting for the binding.
			AmbiAppService.loadSmoothingLevel();
		} else if (view.getId() == R.id.color_smoothing_plus) {
			// Wraps from the last index, 5, back to 0, which is "DISABLED".
			if (smoothingIndex < SMOOTHING_LEVELS.length-1) {
				smoothingIndex++;
			} else {
				smoothingIndex = 0;
			}
			String smoothing = SMOOTHING_LEVELS[smoothingIndex];
            LedSettings.saveString("color_smooth_level_selected", smoothing, LedSettings.context);
            LedSettings.colorSmoothLevel = smoothing;
			smoothingValueView.setText(SMOOTHING_LEVELS[smoothingIndex]);
			AmbiAppService.loadSmoothingLevel();
		}
	}

	/**
	 * The service is started before it is bound. A started service keeps running after the
	 * activity unbinds in onPause, while a service created only by BIND_AUTO_CREATE would end with
	 * its last binding.
	 */
	@Override
	public void onResume() {
		super.onResume();
        // AmbiAppService.running decides whether a start is needed. The bind call always follows,
        // on every resume.
        if (!AmbiAppService.running) {
        	Intent serviceIntent = new Intent(this, AmbiAppService.class);
            startService(serviceIntent);
        }
        // The bind completes asynchronously. ambiService stays as it was until onServiceConnected
        // runs.
        Intent intent = new Intent(this, AmbiAppService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
	}

	/**
	 * A single instance is used for both bindService and unbindService. Android matches the unbind
	 * to the bind by this connection object.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The cast only works when the service runs in the same process and returns its
            // LocalBinder. A binder of any other type would throw ClassCastException.
            AmbiAppService.LocalBinder binder = (AmbiAppService.LocalBinder) service;
        	ambiService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Android calls this when the connection to the service is lost. Nulling the field
        	// sends later calls into their not-bound branches.
        	ambiService = null;
        }
    };    
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	/**
	 * Maps a thumb code to a drawable: 1 is red, 2 is green, 3 is blue, and any other value,
	 * including 0, is the plain thumb. The code is only a switch key and not a colour value.
	 */
	public final void applyThumb(SeekBar seekBar, int thumbColor) {
		int thumbRef = 0;
		if (thumbColor == 1) {
			thumbRef = R.drawable.color_seeker_thumb_red;
		} else if (thumbColor == 2) {
			thumbRef = R.drawable.color_seeker_thumb_green;
		} else if (thumbColor == 3) {
			thumbRef = R.drawable.color_seeker_thumb_blue;
		} else {
			thumbRef = R.drawable.color_seeker_thumb;
		}
		
		// A new drawable is loaded from context on every call and set on the given seek bar, so
		// this must run after onCreate has assigned context.
		seekBar.setThumb(context.getDrawable(thumbRef));
	}
}
