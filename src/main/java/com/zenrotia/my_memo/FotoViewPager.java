/*
 * A ViewPager that never claims touch gestures while PhotoThumbnails.busy is set, and drops a
 * gesture whose base interception throws IllegalArgumentException, logging it and reporting the
 * event as not intercepted.
 */
package com.zenrotia.my_memo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import app.ui.AppState;
import app.ui.PhotoThumbnails;

import androidx.viewpager.widget.ViewPager;

public class FotoViewPager extends ViewPager {


    public FotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false leaves the event to the child views, so the pager does not swipe
            // while busy.
            if (PhotoThumbnails.busy)
                return false;
         return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // errore del gesto intercettato: l'evento viene ignorato
            AppState.addLog("MMM_FotoViewPager onInterceptTouchEvent, ERRORE IllegalArgumentException");
            Log.e("MMM_FotoViewPager", "onInterceptTouchEvent, ERRORE IllegalArgumentException");
        }
        return false;
    }
}
