package com.privalor.basket.interfaces;

/**
 * Receives one pointer's motion; coordinates are relative to the layer's centre, y down.
 */
public interface Motionable {
	boolean isInside(float x, float y);

	/**
	 * id is the pointer id. Later move, over or cancel calls for this pointer carry the same id.
	 */
	void onMotionBegin(int id, float x, float y);

	void onMotionMove(int id, float x, float y);

	void onMotionOver(int id, float x, float y);

	void onMotionCancel(int id);
}
