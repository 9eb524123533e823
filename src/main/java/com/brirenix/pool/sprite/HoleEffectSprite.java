/*
 * Drives a hole effect image that grows in when shown and shrinks away when dismissed, while its
 * alpha pulses and, for effect type 5, it spins. setEffect picks the region and starts the effect,
 * and tick runs the animation on each frame.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;

public class HoleEffectSprite extends ImageSprite {

	private float scale = 1.0f;
	private int effect_type;
	
	private boolean showing = false;
	private float scale_width;
	
	private float alpha_accel = 0.01f;

	public HoleEffectSprite(TextureRegion region) {
		super(region);
	}
	
	/**
	 * Gives each effect a random starting angle and sizes it from the region's source width.
	 */
	public void setEffect(final int _type, final TextureRegion _region){
		setTextureRegion(_region);
		effect_type = _type;
		angle = (float)Math.random() * 360f;
		if (_region != null){
			scale_width = _region.getRegionSrcWidth();
		}
		show();
	}
	
	public int getEffectType(){
		return effect_type;
	}
	
	public void dismiss(){
		showing = false;
	}
	
	/**
	 * Scale restarts from 0 only when the sprite was hidden, so calling it again while shown does
	 * not restart the grow.
	 */
	public void show(){
		if (showing)
			return ;
		
		scale = 0.0f;
		showing = true;
		
		setVisible(true);
	}

	public void tick(long tick_elapsed){
		super.tick(tick_elapsed);
		
		if (showing){
			// At 0.1 per tick, growing or shrinking takes 10 ticks, and the sprite is hidden once
			// it reaches 0.
			scale += 0.1f;
			if (scale > 1.0f){
				scale = 1.0f;
			}
		}
		else{
			scale -= 0.1f;
			if (scale < 0f){
				scale = 0f;
				setVisible(false);
			}
		}
		
		setSize(scale_width * scale, scale_width * scale);
		
		// Alpha bounces between about 0.8 and 1.3 in steps of 0.01.
		alpha += alpha_accel;
		if (alpha_accel > 0f && alpha > 1.3f){
			alpha_accel = -0.01f;
		}
		else if (alpha_accel < 0f && alpha < 0.8f){
			alpha_accel = +0.01f;
		}
		
		// effect type 5 also spins
		if (effect_type == 5){
			angle += 0.5f;
		}
		
		setNeedRecommit();
	}
}
