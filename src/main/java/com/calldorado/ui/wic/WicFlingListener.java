/*
 * Turns horizontal flings on a container into a slide-out dismissal: onFling checks each fling
 * against screen-scaled limits, has WicScreenAnimator slide the container left or right, and
 * passes the end of the animation on to the optional WicDismissListener.
 */
package com.calldorado.ui.wic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.ads.AppLog;

import com.calldorado.util.CustomizationUtil;

public class WicFlingListener extends GestureDetector.SimpleOnGestureListener {

	private static final String TAG = WicFlingListener.class.getSimpleName();

	private ViewGroup container;
	private WicDismissListener listener;

	private int maxVerticalDistance;
	private int minHorizontalDistance;
	private int minVelocity;

	public interface WicDismissListener {
		void onDismissed();
	}

	public WicFlingListener(Context context, ViewGroup container,
							WicDismissListener listener) {
		this.container = container;
		this.listener = listener;
		// Limits are set in dp and converted to pixels for this context, so they can be compared
		// with MotionEvent coordinates and the fling velocity.
		maxVerticalDistance = CustomizationUtil.convertDpToPixel(250, context);
		minHorizontalDistance = CustomizationUtil.convertDpToPixel(120, context);
		minVelocity = CustomizationUtil.convertDpToPixel(150, context);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// A fling that drifts too far vertically is rejected before either horizontal test
			// runs.
			if (Math.abs(e1.getY() - e2.getY()) > maxVerticalDistance) {
				return false;
			}
			// A left fling needs start X minus end X above the minimum, so 400 to 200 gives 200,
			// and a speed above minVelocity in either sign.
			if ((e1.getX() - e2.getX()) > minHorizontalDistance
					&& Math.abs(velocityX) > minVelocity) {
				AppLog.debug(TAG, "WIC SCREEN fling left");
				WicScreenAnimator.slide(container, true, new WicScreenAnimator.SlideEndListener() {
					@Override
					public void onDismissed() {
						if (listener != null) {
							listener.onDismissed();
						}
					}
				});
				return true;
			}else if ((e2.getX() - e1.getX()) > minHorizontalDistance
					&& Math.abs(velocityX) > minVelocity) {
				AppLog.debug(TAG, "WIC SCREEN fling right");
				WicScreenAnimator.slide(container, false, new WicScreenAnimator.SlideEndListener() {
					@Override
					public void onDismissed() {
						if (listener != null) {
							listener.onDismissed();
						}
					}
				});
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
