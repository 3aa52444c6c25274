package com.eltelor.cardock;

/**
 * Callback for Tween animations.
 */

interface TweenCallback {
	/**
	 * Called when the value of tweened view has changed.
	 */
	void onTweenValueChanged(float newVal, float deltaVal);

	/**
	 * Called when a Tween animation starts.
	 */
	void onTweenStarted();

	/**
	 * Called when a Tween animation ends.
	 */
	void onTweenFinished();
}
