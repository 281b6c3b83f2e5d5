package com.zallaria.androidambiapp.common.util;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.Button;

import app.mivavex.led.AutoRepeatKeyListener;
import app.mivavex.led.AutoRepeatTouchListener;

/**
 * A button with an auto repeat functionality.
 * While the repeater runs it keeps calling performClick,
 * shortening the delay each time down to minDelay.
 */
public class AutoRepeatButton  extends Button {
    public AutoRepeatButton(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setOnTouchListener(new AutoRepeatTouchListener(this));
        this.setOnKeyListener(new AutoRepeatKeyListener(this) );
    }
    
    public  Context context = getContext();
    
     public  long initialDelay = 500, repeatDelay = 200;
     /**
      * Field initializers run in textual order, so this starts at 200 because repeatDelay is
      * already set.
      */
     public   long currentDelay = repeatDelay;
      public  long delayStep = 1, minDelay = 100;

     /**
      * Each tick clicks, then shortens the next delay by delayStep until it reaches minDelay.
      * Delays go 199, 198 and on down to 100, then stay at 100. It reposts itself unconditionally,
      * so it stops only when removed from the view's queue.
      */
     public  Runnable repeater = new Runnable() {
      @Override
      public void run() {
        performClick();
        currentDelay = (currentDelay > minDelay) ? currentDelay - delayStep : currentDelay;
        postDelayed(repeater, currentDelay);
      }
    };

}
