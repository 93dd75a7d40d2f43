/*
 * Touch listener that forwards every touch event to a GestureDetector. Its inner listener
 * classifies each fling as a left or right swipe and calls the overridable onSwipeLeft or
 * onSwipeRight hook with the stored URL. The stored URL starts as the value of
 * CommonUtilities.getServiceAddr, and set_url replaces it.
 */
package com.rennemex.mncviewer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/*
 * 터치 이벤트 처리 클래스
 * 설    명 : Moving Event
 *            (swiping left and right)  
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

    private String current_url = CommonUtilities.getServiceAddr();
	private SherlockActionBar actionbar;
	

    /**
     * Empty hooks meant to be overridden. They receive the URL stored at the time of the fling.
     */
    public void onSwipeLeft(String current_url) {
    }

    public void onSwipeRight(String current_url) {
    }


    
    public void set_url(String url){
    	this.current_url = url;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
  		// The detector's return value decides whether the view keeps receiving the rest of the
  		// gesture.
  		return gestureDetector.onTouchEvent(event);

       
    }
   


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum horizontal travel in pixels and minimum horizontal speed in pixels per second
         * for a fling to count as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 200;
        private static final int SWIPE_VELOCITY_THRESHOLD = 250;
        
        @Override
		public boolean onDown(MotionEvent e) {
            // Returning true on down claims the gesture; otherwise no further events arrive and
            // onFling never fires.
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Mostly-horizontal flings only. For diffX = -250, diffY = 40 and velocityX =
                // -300, both thresholds pass and onSwipeLeft runs.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                             onSwipeRight(current_url);
                        } else {
                            onSwipeLeft(current_url);
                        }
                    }
                }
                
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Always false, even after a swipe has been handled.
            return false;
        }
    }

}
