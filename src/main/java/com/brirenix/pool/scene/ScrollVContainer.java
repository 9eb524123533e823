/*
 * Implements a vertical list that scrolls by dragging, keeps flick momentum and springs back when
 * pulled past its ends. Each child's position is stored when added. Every tick redraws the child
 * at that position shifted up by relative_y and hides it once it leaves the window band. Only
 * motion id 0 is handled. A touch goes first to the visible Motionable child under it, and turns
 * into a scroll once it moves past a small threshold or leaves that child.
 */
package com.brirenix.pool.scene;

import com.brirenix.pool.engine.WindowContainer;
import com.privalor.basket.DrawableObject;
import com.privalor.basket.Layer;
import com.privalor.basket.interfaces.Motionable;

import java.util.HashMap;

public class ScrollVContainer extends WindowContainer implements Motionable {
	protected float last_vy; // 上次Y速度
	private Motionable last_motion_target;
	private float down_y;
	private float down_x;
	/**
	 * Largest resting scroll offset; grows in addChild and is reset only by clear.
	 */
	private float max_scrolly;
	/**
	 * running is the momentum phase; double_running is the spring-back phase that follows it.
	 */
	private boolean running = false;
	private boolean double_running = false;

	private float base_y;
	private long lastTimeStamp; // 时间缓存
	protected float last_ry; // 上次相对位移
	
	/**
	 * Scroll offset; children are placed at their stored y minus this value.
	 */
	private float relative_y = 0.0f;
	
	/**
	 * Every child in the used range needs entries here, or unboxing the null lookup in tick
	 * throws.
	 */
	private HashMap<DrawableObject, Float> childrenInitX = new HashMap<DrawableObject, Float>();
	private HashMap<DrawableObject, Float> childrenInitY = new HashMap<DrawableObject, Float>();
	
	/**
	 * Last item_h passed in, used as the visibility margin for every child.
	 */
	private float item_height = 0;

	public ScrollVContainer(int arrSize, Layer layer) {
		super(arrSize, layer);
	}

	public void clear() {
		super.clear();
		running = false;
		double_running = false;
		max_scrolly = 0;
		relative_y = 0;
		last_motion_target = null;
		childrenInitX.clear();
		childrenInitY.clear();
	}

	public void addChild(DrawableObject sp, float item_h) {
		if (sp == null) {
			return;
		}
		super.addChild(sp);
		item_height = item_h;	
		childrenInitX.put(sp, sp.x);
		childrenInitY.put(sp, sp.y);
		// With windowh 800, an item at y=1000 and item_h 100: 1000-400+50=650, so at full scroll
		// its far edge sits at 400, the window edge.
		this.max_scrolly = Math.max(this.max_scrolly, sp.y - this.windowh / 2.0f + item_h / 2);
	}
	
	public void removeChild(DrawableObject sp) {
		if (sp == null) {
			return;
		}
		super.removeChild(sp);
		childrenInitX.remove(sp);
		childrenInitY.remove(sp);
	}

	/**
	 * Clamps relative_y to [-windowh, windowh+max_scrolly]. Outside [0, max_scrolly] it sets a
	 * tiny velocity toward the range, so the next running tick flips sign and hands over to
	 * spring-back: -0.01 with timegap 16 gives cvy 0.006.
	 */
	protected void forceScrollBound() {
		if (relative_y > windowh + max_scrolly) {
			relative_y = windowh + max_scrolly;
		}

		if (relative_y < -windowh) {
			relative_y = -windowh;
		}

		if (relative_y > max_scrolly) {
			last_vy = -0.01f;
		} else if (relative_y < 0) {
			last_vy = 0.01f;
		}
	}

	/**
	 * Starts momentum at 0.5 units per ms without any drag.
	 */
	public void scrollDown() {
		running = true;
		last_vy = 0.5f;
	}

	@Override
	public void tick(long timegap) {
		if (running) {
			// Slows by 0.001 units/ms per ms, applied against the current direction.
			float d2s = timegap * 0.0010f;

			if (last_vy < 0f) {
				d2s = -d2s;
			}

			float cvy = last_vy - d2s;
			relative_y += (float) timegap * cvy;

			// A sign change or zero ends momentum after this step is applied: 0.5 with timegap 16
			// gives cvy 0.484 and moves 7.744.
			if (last_vy * cvy <= 0) {
				running = false;
				if (relative_y < 0 || relative_y > this.max_scrolly) {
					double_running = true;
				}
			} else {
				last_vy = cvy;
			}
		}

		if (double_running) {
			if (relative_y < 0) {
				// Removes a fifth of the overshoot each tick.
				relative_y -= this.relative_y / 5;
			} else if (relative_y > max_scrolly) {
				relative_y -= (relative_y - max_scrolly) / 5;

			} else {
				this.double_running = false;
			}
		}

		forceScrollBound();
		for (int i = 0; i < this.arrUsed; i++) {
			float init_x = this.childrenInitX.get(this.children[i]);
			float init_y = this.childrenInitY.get(this.children[i]);
			this.children[i].setPosition(init_x, init_y - relative_y);
			// Hidden once the child's band, widened by item_height, lies fully beyond half the
			// window.
			if ((init_y - relative_y + this.item_height) < -this.windowh / 2.0f) {
				this.children[i].setVisible(false);
			} else if ((init_y - relative_y - this.item_height) > this.windowh / 2.0f) {
				this.children[i].setVisible(false);
			} else {
				this.children[i].setVisible(true);
			}
		}
	}

	
	public float getRelativeY() {
		return relative_y;
	}
	
	public void setRelativeY(float y) {
		this.relative_y = y;
	}
	
	@Override
	public void onMotionBegin(int motionID, float pos_x, float pos_y) {
		if (motionID != 0) {
			return;
		}
	
		if (last_motion_target != null) {
			last_motion_target.onMotionCancel(motionID);
			last_motion_target = null;
		}

		this.down_x = pos_x;
		this.down_y = pos_y;

		float real_pos_x = down_x - this.x;
		float real_pos_y = down_y - this.y;

		// Only visible children in the used range are tested; the first hit wins.
		for (int i = 0; i < this.arrUsed; i++) {			
			if (this.children[i] != null && this.children[i].isVisible()) {
				if (this.children[i] instanceof Motionable) {
					Motionable motionable = (Motionable) this.children[i];
					if (motionable.isInside(real_pos_x, real_pos_y)) {
						motionable.onMotionBegin(motionID, real_pos_x, real_pos_y);
						this.last_motion_target = motionable;
						break;
					}
				}
			}			
		}

		// No child took the touch, so the drag baseline starts here.
		if (this.last_motion_target == null) {
			this.lastTimeStamp = System.currentTimeMillis();
			this.base_y = pos_y;
			last_vy = 0;
			last_ry = relative_y;
			running = false;
			double_running = false;
		}
	}

	@Override
	public void onMotionMove(int motionID, float pos_x, float pos_y) {
		if (motionID != 0) {
			return;
		}
		float gap_x = pos_x - this.down_x;
		float gap_y = pos_y - this.down_y;
		float real_pos_x = pos_x - this.x;
		float real_pos_y = pos_y - this.y;

		if (this.last_motion_target != null) {
			if (!this.last_motion_target.isInside(real_pos_x, real_pos_y)
					|| Math.abs(gap_y) > 6 || Math.abs(gap_x) > 8) {
				this.last_motion_target.onMotionCancel(motionID);
				this.last_motion_target = null;

				// Rebases the drag on the current point so the scroll starts without a jump.
				this.lastTimeStamp = System.currentTimeMillis();
				this.base_y = pos_y;
				last_vy = 0;
				last_ry = relative_y;
				running = false;
				double_running = false;
			}
		}

		if (this.last_motion_target == null) {
			updateDrag(pos_y, System.currentTimeMillis());
		} else {
			this.last_motion_target.onMotionMove(motionID, real_pos_x, real_pos_y);
		}
	}

	@Override
	public void onMotionOver(int motionID, float pos_x, float pos_y) {
		if (motionID != 0) {
			return;
		}

		if (this.last_motion_target != null) {
			this.last_motion_target.onMotionOver(motionID, pos_x - this.x, pos_y - this.y);
		} else {
			// Takes a last velocity sample before momentum starts.
			updateDrag(pos_y, System.currentTimeMillis());
			running = true;
		}
	}

	@Override
	public void onMotionCancel(int motionID) {
		if (motionID != 0) {
			return;
		}	
		
		if (this.last_motion_target != null) {
			this.last_motion_target.onMotionCancel(motionID);
		} else {
			running = true;
		}
	}

	public void updateDrag(float y, long now) {
		// Moving the pointer down lowers relative_y, so content follows the finger.
		this.relative_y -= y - this.base_y;
		this.base_y = y;
		long gap = now - lastTimeStamp;

		if (gap != 0) {
			// Blends 60% old and 40% new velocity: from 0, a rise of 30 in 15 ms gives 0.8.
			last_vy = last_vy * 0.6f + (this.relative_y - last_ry) / gap * 0.4f;
		}

		last_ry = this.relative_y;
		// Leaves lastTimeStamp equal to now.
		lastTimeStamp += gap;
	}

}
