/*
 * Implements a horizontally paged container. Dragging moves its x offset, and on release it picks
 * a resting page from ideal_pos and eases x toward it on each tick. A touch first goes to the
 * first Motionable child under the point. The touch is cancelled on that child and scrolls the
 * container once a single move event shifts more than 4 units on either axis, or the point leaves
 * the child. Only one motion id is followed at a time, and every page choice is reported to the
 * listener.
 */
package com.brirenix.pool.scene;

import com.privalor.basket.SimpleContainer;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.sprites.ImageSprite;

public class ScrollHContainer extends SimpleContainer implements Motionable {
	/**
	 * Last pointer position seen; base_x is the pointer x at which the container was last shifted.
	 */
	private float down_x;
	private float down_y;
	private float base_x;
	private long lastTimeStamp; // 时间缓存
	private float last_rx; // 上次相对位移
	private float last_vx; // 上次X速度
	/**
	 * True while tick eases x toward target_pos.
	 */
	private boolean double_running = false;
	private Motionable last_motion_target;
	private int page_index = 0;
	/**
	 * -1 means no motion is being followed; otherwise only this id's move and release events are
	 * accepted.
	 */
	private int current_motion_id = -1;

	/**
	 * Inclusive hit rectangle for isInside, in the coordinates the caller passes in.
	 */
	private float bound_x1;
	private float bound_y1;
	private float bound_x2;
	private float bound_y2;

	/**
	 * Page i rests when x equals -ideal_pos[i]; must be set before init, paging or any release,
	 * since those index it.
	 */
	private float[] ideal_pos;
	private float target_pos;

	public interface PageIndexChangeListener {
		void pageIndexChange(ScrollHContainer scroll, int index);
	}

	private PageIndexChangeListener page_index_change_listener;

	public ScrollHContainer(int arrSize) {
		super(arrSize);
	}

	public void setIdealPos(float[] ideal_pos) {
		this.ideal_pos = ideal_pos;
	}

	public void setBound(float x1, float y1, float x2, float y2) {
		this.bound_x1 = x1;
		this.bound_y1 = y1;
		this.bound_x2 = x2;
		this.bound_y2 = y2;
	}

	@Override
	public void tick(long timegap) {
		super.tick(timegap);
		if (double_running) {
			// Removes a tenth of the remaining distance per tick, whatever timegap is: x=0, target
			// -300 gives -30, then -57; it stops within 1 unit without snapping exactly.
			x -= (x - target_pos) / 10;
			if (Math.abs(x - target_pos) < 1) {
				double_running = false;
			}
			// Children only redraw at the new x once recommitted.
			setNeedRecommit();
		}
	}

	public void init() {
		init(0);
	}

	/**
	 * Jumps straight to the page with no easing; index must be valid in ideal_pos.
	 */
	public void init(int index) {
		page_index = index;
		this.x = -this.ideal_pos[index];
		this.target_pos = -this.ideal_pos[index];
		this.double_running = false;
		setNeedRecommit();
		if (this.page_index_change_listener != null) {
			this.page_index_change_listener.pageIndexChange(this, page_index);
		}
	}

	/**
	 * Walks the whole children array; null slots fail instanceof and are skipped.
	 */
	public void setNeedRecommit() {
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof ImageSprite) {
				((ImageSprite) children[i]).setNeedRecommit();
			}
		}
	}

	@Override
	public boolean isInside(float x, float y) {
		if (x < this.bound_x1) {
			return false;
		}
		if (x > this.bound_x2) {
			return false;
		}
		if (y < this.bound_y1) {
			return false;
		}
		if (y > this.bound_y2) {
			return false;
		}
		return true;
	}

	/**
	 * At the last page it returns false but still starts easing and notifies with the unchanged
	 * index.
	 */
	public boolean gotoNextPage() {
		boolean ret = true;
		this.double_running = true;
		this.page_index++;
		if (this.page_index >= this.ideal_pos.length) {
			this.page_index = this.ideal_pos.length - 1;
			ret = false;
		}
		this.target_pos = -this.ideal_pos[this.page_index];
		if (this.page_index_change_listener != null) {
			this.page_index_change_listener.pageIndexChange(this, page_index);
		}
		return ret;
	}

	public int getPageIndex() {
		return this.page_index;
	}

	/**
	 * At page 0 it returns false, yet still eases and notifies.
	 */
	public boolean gotoPrePage() {
		boolean ret = true;
		this.double_running = true;
		this.page_index--;
		if (this.page_index < 0) {
			this.page_index = 0;
			ret = false;
		}
		this.target_pos = -this.ideal_pos[this.page_index];
		if (this.page_index_change_listener != null) {
			this.page_index_change_listener.pageIndexChange(this, page_index);
		}
		return ret;
	}

	/**
	 * Reports the current index immediately so the listener starts in sync.
	 */
	public void setPageIndexChangeListener(PageIndexChangeListener listener) {
		this.page_index_change_listener = listener;
		if (this.page_index_change_listener != null) {
			this.page_index_change_listener.pageIndexChange(this, page_index);
		}
	}

	/**
	 * With leftward velocity it picks the nearest rest position left of x, with rightward the
	 * nearest to the right, else the nearest overall. With ideal_pos {0,300,600}, x=-120 and
	 * last_vx<0, it picks page 1 (-300) though page 0 is closer.
	 */
	private void getNearestTarget() {
		int count = ideal_pos.length;
		float min_dist = 1000000.0f;
		float target_pos = 0;
		int target_index = 0;

		float min_vdist = 10000000;
		for (int i = 0; i < count; i++) {
			float dist = Math.abs(ideal_pos[i] + x);
			if (dist < min_dist) {
				min_dist = dist;
				target_pos = -ideal_pos[i];
				target_index = i;

			}

			if (last_vx < 0) {
				if (-ideal_pos[i] < x) {
					dist = ideal_pos[i] + x;
					if (dist < min_vdist) {
						min_vdist = dist;
						this.page_index = i;
						this.target_pos = -ideal_pos[i];
					}
				}
			} else if (last_vx > 0) {
				if (-ideal_pos[i] > x) {
					dist = -ideal_pos[i] - x;
					if (dist < min_vdist) {
						min_vdist = dist;
						this.page_index = i;
						this.target_pos = -ideal_pos[i];
					}
				}
			}
		}

		// min_vdist keeps its start value when velocity is zero or no page lies in the move
		// direction.
		if (min_vdist > 1000000) {
			this.target_pos = target_pos;
			this.page_index = target_index;
		}
		if (this.page_index_change_listener != null) {
			this.page_index_change_listener.pageIndexChange(this, page_index);
		}
	}

	@Override
	public void onMotionBegin(int motionID, float pos_x, float pos_y) {
		// A second pointer is ignored while one is followed.
		if (current_motion_id != -1) {
			return;
		}
		current_motion_id = motionID;
		if (last_motion_target != null) {
			last_motion_target.onMotionCancel(motionID);
			last_motion_target = null;
		}
		this.double_running = false;
		base_x = pos_x;
		this.down_x = pos_x;
		this.down_y = pos_y;
		last_vx = 0;
		last_rx = this.x;
		// Converts the pointer into child coordinates by removing the container offset.
		float real_pos_x = down_x - this.x;
		float real_pos_y = down_y - this.y;

		for (int i = 0; i < this.children.length; i++) {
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

	@Override
	public void onMotionMove(int motionID, float pos_x, float pos_y) {
		if (motionID != current_motion_id) {
			return;
		}
		float gap_x = pos_x - down_x;
		float gap_y = pos_y - down_y;
		this.down_x = pos_x;
		this.down_y = pos_y;
		float real_pos_x = down_x - this.x;
		float real_pos_y = down_y - this.y;
		if (this.last_motion_target != null) {
			// down_x is updated on each move, so the 4-unit limit applies per event, not since
			// touch-down.
			if (!this.last_motion_target.isInside(real_pos_x, real_pos_y) ||
					Math.abs(gap_y) > 4 || Math.abs(gap_x) > 4) {
				this.last_motion_target.onMotionCancel(motionID);
				this.last_motion_target = null;
			}
		}

		if (this.last_motion_target == null) {
			this.x += down_x - base_x;
			base_x = down_x;

			long timeGap = System.currentTimeMillis() - lastTimeStamp;
			if (timeGap != 0) { // 速度
				// Smoothed velocity in units per ms, 60% old and 40% new: from 0, moving -20 in 10
				// ms gives -0.8.
				last_vx = last_vx * 0.6f + (this.x - last_rx) / timeGap * 0.4f;
			}

			last_rx = this.x;
			lastTimeStamp += timeGap;
			setNeedRecommit();
		} else {
			this.last_motion_target.onMotionMove(motionID, real_pos_x, real_pos_y);
		}
	}

	@Override
	public void onMotionOver(int motionID, float pos_x, float pos_y) {
		if (motionID != current_motion_id) {
			return;
		}
		this.current_motion_id = -1;
		this.double_running = true;
		// Runs after clearing the id so the final velocity direction picks the page.
		this.getNearestTarget();
		if (this.last_motion_target != null) {
			this.last_motion_target.onMotionOver(motionID, pos_x - x, pos_y - y);
			this.last_motion_target = null;
		}
	}

	@Override
	public void onMotionCancel(int motionID) {
		// Handled like a release for any id.
		this.current_motion_id = -1;
		this.double_running = true;
		this.getNearestTarget();
		if (this.last_motion_target != null) {
			this.last_motion_target.onMotionCancel(motionID);
			this.last_motion_target = null;
		}
	}

}
