/*
 * Groups child sprites and routes touch input to them. onMotionBegin converts the point into the
 * container's local coordinates and hands the touch to the first visible Motionable child that
 * contains it. Later move and over events go to that same child until a new touch begins.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.SimpleContainer;
import com.privalor.basket.interfaces.Motionable;

public class ItemSprite extends SimpleContainer implements Motionable{

	private Motionable last_motion_target = null;
	protected float width;
	protected float height;
	
	public ItemSprite(int max, final float width, final float height) {
		super(max);
		this.width = width;
		this.height = height;
	}
	
	public float getWidth(){
		return width;
	}

	public float getHeight(){
		return height;
	}
	
	@Override
	public void onMotionBegin(int id, float x, float y) {
		// A new touch first cancels any child still holding the previous one.
		if (last_motion_target != null){
			last_motion_target.onMotionCancel(id);
			last_motion_target = null;
		}
		
		final float rel_x = x - this.x;
		final float rel_y = y - this.y;
		
		for (int i=0; i < arrUsed; i++){
			if (children[i] == null || children[i].isVisible() == false || children[i] instanceof Motionable == false){
				continue;
			}
			
			final Motionable mitem = (Motionable) children[i];
			if (mitem.isInside(rel_x, rel_y)){
				mitem.onMotionBegin(id, rel_x, rel_y);
				last_motion_target = mitem;
				return ;
			}
		}
	}

	@Override
	public void onMotionMove(int id, float x, float y) {
		if (last_motion_target != null){
			last_motion_target.onMotionMove(id, x - this.x, y - this.y);
		}
	}

	@Override
	public void onMotionOver(int id, float x, float y) {
		if (last_motion_target != null){
			last_motion_target.onMotionOver(id, x - this.x, y - this.y);
		}
	}

	@Override
	public void onMotionCancel(int id) {
		// The target is kept after a cancel; it is only replaced at the next onMotionBegin.
		if (last_motion_target != null){
			last_motion_target.onMotionCancel(id);
		}
	}

	@Override
	public boolean isInside(float x, float y) {
		if (this.isVisible() == false)
			return false;
		final float rel_x = x - this.x;
		final float rel_y = y - this.y;
		// x and y are the centre, so a width of 100 accepts points less than 50 to either side.
		return (Math.abs(rel_x) < width / 2f) && (Math.abs(rel_y) < height / 2f);
	}
	
}
