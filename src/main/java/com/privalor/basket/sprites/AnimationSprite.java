/*
 * Draws a shared Animation as a sprite while keeping its own playback state object. setAnimation
 * makes that state on first use and restarts it on later calls, tick advances it unless paused,
 * and commitTo pushes the sprite's position, rotation and size onto the matrix stack before asking
 * the animation to fill the snapshot, then adds the sprite's colour.
 */
package com.privalor.basket.sprites;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Animation;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.util.MatrixStack;

public class AnimationSprite extends SpriteBase {
	protected Object state = null;
	protected Animation animation = null;
	public int color = 0;
	protected boolean paused = false;

	public float angle = 0;
	public float width, height;

	public AnimationSprite() {
	}

	public AnimationSprite(Animation animation) {
		setAnimation(animation);
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
		if (animation != null) {
			// The state object is kept across animation changes; TileAnimation.restart casts it to
			// its own State type, so it must come from an animation of that kind.
			if (state == null) {
				state = animation.createState();
			} else {
				animation.restart(state);
			}
		}
	}
	
	public void setPause(boolean pause)
	{
		this.paused = pause;
	}

	@Override
	public void tick(long timePassed) {
		if (!paused) {
			animation.tickState(state, timePassed);
		}
	}

	@Override
	protected boolean commitTo(Engine engine, Object out) {
		MatrixStack matrix_stack = engine.getMatrixStack();		
		if(animation == null || !isOnScreen() || alpha <= 0) return false;

		// The push and pop bracket this sprite's transform so it is off the shared stack when the
		// next sprite commits.
		matrix_stack.push();
		matrix_stack.top().pushTranslate2D(x, y);
		matrix_stack.top().pushRotation2D(angle);
		matrix_stack.top().pushScale2D(width, height);
		boolean ret = animation.commitWith(engine, state, out);
		matrix_stack.pop();

		// Colour is copied after commitWith and whatever it returned.
		SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot) out;
		snapshot.red = this.red;
		snapshot.green = this.green;
		snapshot.blue = this.blue;
		snapshot.alpha = this.alpha;		
		return ret;
	}
}
