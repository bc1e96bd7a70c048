/*
 * Transition.TransitionListener in which all five callbacks do nothing; because it is abstract, it
 * can only be used through a subclass that overrides the events it needs.
 */
package com.cyvonia.blld.android.company.video.listener;

import android.transition.Transition;

/**
 * Transition listener with empty bodies; override what is needed.
 */
public abstract class OnTransitionListener implements Transition.TransitionListener {
	@Override
	public void onTransitionStart(Transition transition) {
	}

	@Override
	public void onTransitionEnd(Transition transition) {
	}

	@Override
	public void onTransitionCancel(Transition transition) {
	}

	@Override
	public void onTransitionPause(Transition transition) {
	}

	@Override
	public void onTransitionResume(Transition transition) {
	}
}
