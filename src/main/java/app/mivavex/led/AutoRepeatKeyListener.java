package app.mivavex.led;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.util.AutoRepeatButton;

/*
    Key listener that implements the auto-repeat function for the D-pad center key.
 */

public class AutoRepeatKeyListener implements View.OnKeyListener{

    public final AutoRepeatButton button;

    public AutoRepeatKeyListener(AutoRepeatButton button) {
        this.button = button;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        int action = event.getAction();
        // Only the D-pad center key is handled. Other keys return false and keep their default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    // The system's own repeats of a held key are left to the button's repeater.
                    if (event.getRepeatCount() > 0) return true;
                    // click once and start auto-repeat after the initial delay
                    button.removeCallbacks(button.repeater);
                    button.performClick();
                    // The first click fires at once. Repeats start after initialDelay, with
                    // currentDelay reset here to repeatDelay.
                    button.currentDelay = button.repeatDelay;
                    button.postDelayed(button.repeater, button.initialDelay);
                    return true;
                case KeyEvent.ACTION_UP:
                    // stop auto-repeat when the user releases the key
                    button.removeCallbacks(button.repeater);
                    // The broadcast goes out once per key release, not on each repeat, and only
                    // for the listed strip layout buttons.
                    if (view.getId() == R.id.leds_h_plus ||
                            view.getId() == R.id.leds_h_minus ||
                            view.getId() == R.id.leds_v_plus ||
                            view.getId() == R.id.leds_v_minus ||
                            view.getId() == R.id.leds_b_gap_plus ||
                            view.getId() == R.id.leds_b_gap_minus ||
                            view.getId() == R.id.leds_offset_plus ||
                            view.getId() == R.id.leds_offset_minus ||
                            view.getId() == R.id.leds_direction_plus ||
                            view.getId() == R.id.leds_direction_minus) {
                        final Intent settingsChangedIntent = new Intent("com.example.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED");
                        //Send a broadcast
                        button.context.sendBroadcast(settingsChangedIntent);
                    }
                    // Returning true consumes the key event, so the click comes only from
                    // performClick on ACTION_DOWN.
                    return true;
            }
        }
        return false;
    }

}
