/*
 * Groups drawables into one node. Children are kept in a fixed-size array, with arrUsed counting
 * the filled prefix, and an optional background is ticked, tinted and committed alongside them.
 * Commit order is the background, then the container's own doCommit, then the children in
 * insertion order, so later children are queued after earlier ones.
 */
package com.privalor.basket;

import android.util.Log;

import com.privalor.basket.interfaces.Engine;

public class ContainerBase extends DrawableObject {
	protected DrawableObject background;
	protected DrawableObject[] children;
	protected int arrUsed;
	
	/**
	 * arrSize fixes the capacity and the array never grows, so the caller must not add more than
	 * arrSize children.
	 */
	public ContainerBase(int arrSize) {
		children = new DrawableObject[arrSize];
		arrUsed = 0;
	}
	
	/**
	 * Nulls only the used slots, so the array no longer references the removed children.
	 */
	public void clear() {
		for(int i = 0; i < arrUsed; i++) {
			children[i] = null;
		}
		arrUsed = 0;
	}

	/**
	 * Propagates the recommit flag to every current child; the background is not flagged.
	 */
	public void setNeedRecommit() {
		super.setNeedRecommit();
		for(int i = 0; i < arrUsed; i++) {
			children[i].setNeedRecommit();
		}
	}
	
	public void setBackground(DrawableObject bg) {
		this.background = bg;
	}
	
	/**
	 * Null is ignored. The same child may be added twice and then occupies two slots.
	 */
	public void addChild(DrawableObject child) {
		if (child == null) return;
		children[arrUsed++] = child;
	}
	
	/**
	 * Removes only the first slot holding this exact reference and shifts later children left to
	 * keep their order. For example, removing index 1 of [A,B,C] gives [A,C] with arrUsed 2. A
	 * child that is not found is logged with a stack trace, and nothing changes.
	 */
	public void removeChild(DrawableObject child) {
		if (child == null) return;
		int i = 0;
		while(i < arrUsed && children[i] != child) {
			i++;
		}
		
		if (i == arrUsed) {
			Log.e("Basket", "Try to remove child that not exist.");
			new Exception().printStackTrace();
			return;
		}

		arrUsed--;
		while(i < arrUsed) {
			children[i] = children[i+1];
			i++;
		}
	}
	
	/**
	 * A hidden container skips all ticking, including its own actions and those of its children
	 * and background.
	 */
	public void tick(long elapsedTime) {
		if (!visible) return;
		super.tick(elapsedTime);
		
		for(int i = 0; i < arrUsed; i++) {
			children[i].tick(elapsedTime);
		}
		if (background != null) {
			background.tick(elapsedTime);
		}
	}
	
	/**
	 * Children and background receive the same absolute color; it is not multiplied by the
	 * container's color.
	 */
	public void setColor(float r, float g, float b, float a) {
		for(int i = 0; i < arrUsed; i++) {
			children[i].setColor(r, g, b, a);
		}
		if (background != null) {
			background.setColor(r, g, b, a);
		}
		
		red = r;
		green = g;
		blue = b;
		alpha = a;
		setNeedRecommit();
	}
	
	public void setAlpha(float a) {
		for(int i = 0; i < arrUsed; i++) {
			children[i].setAlpha(a);
		}
		if (background != null) {
			background.setAlpha(a);
		}
		alpha = a;
		setNeedRecommit();
	}
	
	/**
	 * Zero alpha also skips the whole subtree, whereas DrawableObject.commit checks only
	 * visibility.
	 */
	public void commit(Engine engine, RenderQueueManager rqm) {
		if (!visible || alpha == 0.0f) return;
		
		precommit(engine, rqm);
		if (background != null) {
			background.commit(engine, rqm);
		}
		doCommit(engine, rqm);
		
		for(int i = 0; i < arrUsed; i++) {
			children[i].commit(engine, rqm);
		}
		
		postcommit(engine, rqm);
	}
	
	public int getCount() {
		return arrUsed;
	}
	
	public DrawableObject getChild(int i) {
		return children[i];
	}
}
