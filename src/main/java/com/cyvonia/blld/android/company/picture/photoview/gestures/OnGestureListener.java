/*
 * Receives recognised gestures: drag deltas, a fling's start point and velocity, and a scale
 * factor around a focus point.
 */
package com.cyvonia.blld.android.company.picture.photoview.gestures;

/**
 * @Description: 各种手势监听
 * 
 */
public interface OnGestureListener
{
	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX,
			float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);

}
