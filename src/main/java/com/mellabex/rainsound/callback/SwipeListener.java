/*
 * Detects swipes on a view and calls one of four overridable hooks, which by default only log.
 * Each touch event's position is compared with the point recorded at the last ACTION_DOWN.
 * Horizontal movement is checked first, so a diagonal drag past the threshold on both axes reports
 * left or right.
 */
package com.mellabex.rainsound.callback;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {

   private float startX = 0;
   private float startY = 0;
   private float endX = 0;
   private float endY = 0;
   public final String TAG = "ListenToSwipe";

   private Activity activity;

   public SwipeListener(Activity activity)
   {
      super();
      this.activity = activity;
   }

   public void onRightToLeftSwipe()
   {
      // to override
      Log.i(TAG, "RightToLeftSwipe!");
   }

   public void onLeftToRightSwipe()
   {
      // to override
      Log.i(TAG, "LeftToRightSwipe!");
   }

   public void onTopToBottomSwipe()
   {
      // to override
      Log.i(TAG, "onTopToBottomSwipe!");
   }

   public void onBottomToTopSwipe()
   {
      // to override
      Log.i(TAG, "onBottomToTopSwipe!");
   }


   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Only ACTION_DOWN records the origin. Every other action, moves included, is measured
      // against that origin, so a single drag can fire a hook on many move events while the finger
      // travels.
      switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN: {
            startX = event.getX();
            startY = event.getY();
            break;
         }
      }
      endX = event.getX();
      endY = event.getY();
      // A positive distance means the finger moved left or up. For example, a start x of 300 and a
      // current x of 200 gives distX 100, which is above 50, so onRightToLeftSwipe fires.
      float distX = startX - endX;
      float distY = startY - endY;
      // check X first and then Y, favouring left and right swipes
      if (Math.abs(distX) > 50) {
         if (distX < 0) {
            onLeftToRightSwipe();
            return true;
         } else if (distX > 0) {
            onRightToLeftSwipe();
            return true;
         }
      } else {
         Log.i(TAG, "Swipe was only " + Math.abs(distX) + " long, need at least 50");
      }
      if (Math.abs(distY) > 50) {
         if (distY < 0) {
            onTopToBottomSwipe();
            return true;
         } else if (distY > 0) {
            onBottomToTopSwipe();
            return true;
         }
      } else {
         Log.i(TAG, "Swipe was only " + Math.abs(distY) + " long, need at least 50");
      }
      // Returning false for short movements leaves the event unconsumed.
      return false;
   }

}
