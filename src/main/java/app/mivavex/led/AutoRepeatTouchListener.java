/*
 * Turns a press on an AutoRepeatButton into one immediate click plus a delayed repeat loop run by
 * the button's repeater, and stops that loop on release or cancel. Releasing one of the LED layout
 * adjust buttons also broadcasts a settings-changed intent.
 */
package app.mivavex.led;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.zallaria.androidambiapp.R;
import com.zallaria.androidambiapp.common.util.AutoRepeatButton;

/*
OnTouchListener that implements the auto-repeat function.
 */

public class AutoRepeatTouchListener implements View.OnTouchListener {

    public final AutoRepeatButton button;

    public AutoRepeatTouchListener(AutoRepeatButton button) {
        this.button = button;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            // Any pending repeater is removed before a new one is posted, so a second press cannot
            // leave two repeat loops queued. The first repeat waits initialDelay, and currentDelay
            // is reset to repeatDelay for the new press.
            case MotionEvent.ACTION_DOWN:
                //Click once and start auto-repeat after the initial delay
                button.removeCallbacks(button.repeater);
                button.performClick();
                button.currentDelay = button.repeatDelay;
                button.postDelayed(button.repeater, button.initialDelay);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Stop auto-repeat when the user releases the button or the gesture is cancelled
                button.removeCallbacks(button.repeater);
                // The broadcast goes out once per release, not once per repeated click, and only
                // for these ten LED layout buttons.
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
                break;
        }
        // Every event is consumed, including ones this switch ignores such as moves, so the view's
        // own touch handling never runs and clicks come only from performClick.
        return true;
    }

}
