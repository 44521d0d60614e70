/*
 * Creates a GestureDetector on the first touch from the view's context and passes it every event.
 * Its fling handler picks a single direction: horizontal when the horizontal travel is larger than
 * the vertical and passes both thresholds, otherwise vertical if that passes them. Subclasses
 * override the four empty callbacks to act on a swipe.
 */
package com.Garmeto.Life;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into onSwipeLeft/Right/Top/Bottom. A clickable view (a text with links)
 * still gets every touch itself, so its links keep working.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	/**
	 * The distance is in pixels and the velocity in pixels per second. Both are compared with a
	 * strict greater-than, so a fling of exactly 100 does not count.
	 */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private GestureDetector detector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (detector == null) {
			detector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true from onDown is needed for the detector to go on and report
					// the fling.
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
					// Example: dx -150, dy 40 and velocityX -300 gives onSwipeLeft. dx 90 with dy
					// 120 fails the horizontal test and falls through to the vertical one.
					if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
						if (dx > 0)
							onSwipeRight();
						else
							onSwipeLeft();
					} else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
						if (dy > 0)
							onSwipeBottom();
						else
							onSwipeTop();
					} else
						return false;
					return true;
				}
			});
		}
		// The detector sees every event, but a clickable view always gets false back, so its own
		// touch handling, such as links, still runs.
		return detector.onTouchEvent(event) && !v.isClickable();
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}
}
