/*
 * Takes MotionEvents, reports whether a scale is in progress, and passes recognised gestures to an
 * OnGestureListener.
 */
package com.cyvonia.blld.android.company.picture.photoview.gestures;

import android.view.MotionEvent;

/**
 * @Description: 手势监听器接口
 * 
 */
public interface GestureDetector
{

	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	void setOnGestureListener(OnGestureListener listener);

}
