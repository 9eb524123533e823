/*
 * Pool ball sprite that adds velocity and spin fields and helper sprites, and that fades out in
 * tick once isAvailable is false.
 */
package com.brirenix.pool.engine;

import com.privalor.basket.particle.StaticImageParticle;
import com.privalor.basket.resources.Texture;

public class PoolBall extends BallSprite{

	public float vx, vy, rvx, rvy, w;
	public StaticImageParticle.ParticleSprite shadow, aimtarget0, aimtarget1, highlight;
	public PoolHole inHole;
	boolean scale_to_zero=false;
	public PoolBall(Texture texture) {
		super(texture);
	}
	
	public static final long DISAPPEAR_TIME = 500;
	long disappearTime;

	/**
	 * A visible ball that is no longer available either loses 0.05 alpha per tick or fades
	 * linearly over DISAPPEAR_TIME, so 250 ms left gives 0.5. prepareDisappear must run first,
	 * because with disappearTime at 0 the next tick hides the ball.
	 */
	@Override
	public void tick(long elapsedMillis) {
		if (!isAvailable && this.isVisible()){
			if (scale_to_zero){
				if (alpha-0.05f<0){
					this.setVisible(false);
				}
				alpha-=0.05f;
			}else{
				disappearTime -= elapsedMillis;
				if (disappearTime < 0){
					this.setVisible(false);
				}else{
					red = green = blue = alpha = disappearTime / (float)DISAPPEAR_TIME;
				}
			}
		}
		if (aimtarget0 != null && aimtarget1 != null){
			aimtarget0.x = aimtarget1.x = x;
			aimtarget0.y = aimtarget1.y = y;
			aimtarget1.alpha = 0f;
			// aimtarget0 shrinks while it brightens until its radius reaches scale*2, then fades
			// until alpha is negative, then shrinks to zero, and then restarts at scale*4.
			if (aimtarget0.alpha < 0f){
				if (aimtarget0.radiusx > 0f){
					aimtarget0.radiusx = aimtarget0.radiusy = aimtarget0.radiusx - elapsedMillis * 0.06f;
				}else{
					aimtarget0.radiusx = aimtarget0.radiusy = scale * 4;
					aimtarget0.alpha = 0f;
				}
			}else if (aimtarget0.radiusx <= scale * 2f){
				aimtarget0.alpha -= 0.013f;
			}else{
				aimtarget0.radiusx = aimtarget0.radiusy = aimtarget0.radiusx - 0.13f * elapsedMillis;
				aimtarget0.alpha += 0.0008f * elapsedMillis; 
			}
		}
	}
	
	public boolean isAvailable = true;
	
	/**
	 * Leaves isAvailable, visibility and disappearTime unchanged.
	 */
	public void reset(){
		vx = vy = rvx = rvy = w = 0f;
		red = green = blue = alpha = 1f;
		scale_to_zero = false;
		inHole = null;
	}
	
	public void scaleToZero() {
		scale_to_zero = true;
	}
	
	public void prepareDisappear(){
		disappearTime = DISAPPEAR_TIME;
	}
}
