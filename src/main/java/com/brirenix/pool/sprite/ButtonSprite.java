/*
 * A touchable image button driven by motion callbacks: it captures one motion id when a touch
 * begins, tracks whether that touch stays within its hit area, and on release inside calls the
 * handler with its id. While pressed it uses the inside tint, alpha and scale, and otherwise the
 * normal ones; a second motion beginning during a capture is cancelled.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.MotionService;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;

public class ButtonSprite extends ImageSprite implements Motionable {
	protected boolean touchable = true;
	protected float touch_rgb = 1.0f;
	/**
	 * -1 means no motion is captured.
	 */
	int currentMotionId = -1;
	protected boolean isInside = false;
	public int id;
	public Handler handler;
	public float insideScale = 1.0f;
	public float insideAlpha = 1.0f;
	public float normalScale = 1.0f; 
	public float normalAlpha = 1.0f;
	public float captureScale = 1.0f; 
	
	public interface Handler {
		public void onButtonClick(int id); 
	}

	public ButtonSprite(Texture texture) {
		super(texture);
	}

	public ButtonSprite(TextureRegion region) {
		super(region);
	}
	
	/**
	 * Disabling greys the button to rgb; enabling restores the stored colour.
	 */
	public void setTouchable(boolean touchable, float rgb) {
		this.touchable = touchable;
		touch_rgb = rgb;
		if (!touchable) {
			setColor(rgb, rgb, rgb, alpha);
		} else 
			setColor(red, green, blue, alpha);
	}
	
	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}
	
	@Override
	public boolean isInside(float x, float y) {
		if (!isVisible() || !touchable)
			return false;
		x -= getX();
		y -= getY();
		// The hit area is centred on the sprite: width 100 with captureScale 1.2 accepts |dx| <
		// 60.
		return Math.abs(x) < getWidth() / 2*captureScale && Math.abs(y) < getHeight() / 2*captureScale;
	}
	
	@Override
	public void onMotionBegin(int id, float x, float y) {
		
		// Only one touch may drive the button, so a new one is cancelled.
		if (currentMotionId != -1) {
			MotionService.cancelMotion(id);
			return;
		}
		currentMotionId = id;
		setInside(true);
	}
	@Override
	public void setAlpha(float alpha) {
		if(isInside){
			super.setAlpha(alpha * insideAlpha);
		}else{
			super.setAlpha(alpha * normalAlpha);
		}
	}
	public void setInside(boolean isInside) {
		if (texture_region == null)
			return;
		// Also reapplies when alpha differs from insideAlpha, even if the state is unchanged.
		if (isInside != this.isInside || alpha!= insideAlpha) {
			this.isInside = isInside;
			if (isInside) {
				setColor(touch_rgb, touch_rgb, touch_rgb, insideAlpha);
				setSize(texture_region.getRegionSrcWidth() * insideScale, texture_region.getRegionSrcHeight() * insideScale);
			} else {
				setColor(red, green, blue, normalAlpha);
				setSize(texture_region.getRegionSrcWidth() * normalScale, texture_region.getRegionSrcHeight() * normalScale);
			}
			
		}
	}
	
	@Override
	public void onMotionOver(int id, float x, float y) {
		if (currentMotionId != id)
			return;
		// Capture ends before the check, and a click fires only if release happens inside.
		currentMotionId = -1;
		setInside(false);
		if (isInside(x, y) && handler != null) 
			handler.onButtonClick(this.id);
	}
	@Override
	public void onMotionMove(int id, float x, float y) {
		if (currentMotionId != id)
			return;
		// Leaving the area keeps the capture, so moving back in restores the pressed look.
		if (isInside(x, y)) {
			setInside(true);
		} else 
			setInside(false);
	}
	
	@Override
	public void onMotionCancel(int id) {
		if (currentMotionId != id)
			return;
		currentMotionId = -1;
		setInside(false);
	}
}
