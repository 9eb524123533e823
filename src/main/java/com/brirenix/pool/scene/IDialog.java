/*
 * Shows a modal panel whose animations run on tick(): show() fades a backdrop sprite in and grows
 * the panel from 0.9 to full scale, and dismiss() shrinks and fades it out. When it becomes fully
 * opaque it calls the init() hook once. When it finishes closing it hides itself and reports its
 * id to the dismiss listener through Main.app.postRunnable. Pointer 0 is hit-tested against the
 * children from the last one back, and the child it hits keeps getting the gesture. The back key
 * dismisses the dialog when it is cancelable.
 */
package com.brirenix.pool.scene;

import android.view.KeyEvent;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.SimpleContainer;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.actions.interpolator.DecelerateInterpolator;

public class IDialog extends SimpleContainer implements Motionable {
	public interface IDialogDismissListener {
		void dismiss(int dialog_id);
	}
	/**
	 * When false, key and motion handlers ignore input, yet onKeyEvent still reports the key as
	 * consumed so it does not reach anything else.
	 */
	public boolean touchable = true;
	protected float width;
	protected float height;
	private int unique_id;
	protected boolean is_cancelable = true;
	/**
	 * The backdrop fades toward target_alpha, while panel_alpha is pushed to every child on each
	 * tick in which it is below 1.
	 */
	protected float background_alpha;
	protected float panel_alpha;
	private float target_alpha = 1;
	private IDialogDismissListener dialog_dismiss_listener;
	/**
	 * Milliseconds elapsed in the current show or dismiss animation; both show() and dismiss()
	 * reset it to 0.
	 */
	protected float time_line ;
	protected boolean is_dismissing = false;
	protected ImageSprite background_sprite;
	
	private DecelerateInterpolator scale_decelerate_interpolator = DecelerateInterpolator.$(2.5f);
	private DecelerateInterpolator alpha_decelerate_interpolator = DecelerateInterpolator.$(1.5f);
	/**
	 * Set once the children have been forced to alpha 1, so that pass and init() run once per time
	 * the panel reaches full alpha.
	 */
	private boolean is_alpha_one_setted = false;
	/**
	 * The child that took the last pointer-0 press; move, over and cancel events go only to it
	 * until another press replaces it.
	 */
	private Motionable last_motion_target;
	
	public IDialog(int maxSprites) {
		super(maxSprites);
		background_sprite = new ImageSprite(PoolHelper.loadTexture(R.drawable.heidi)); 
	}
	
	public void setSize(float w, float h){
		width = w;
		height = h;
		if(background_sprite != null)
			background_sprite.setSize(width, height);
	}
	
	public void setDialogId(int id){
		unique_id = id;
	}
	
	public int getDialogId(){
		return unique_id;
	}
	
	public void setIDialogDismissListener(IDialogDismissListener l) {
		dialog_dismiss_listener = l;
	}
	
	

	public void show(){
		// Calling show() again while the dialog is open does nothing, but during a dismiss it
		// restarts the open animation.
		if(visible && !is_dismissing) return;
		background_alpha = 0; 
		if(background_sprite != null)
			background_sprite.setAlpha(background_alpha);
		
		is_dismissing = false;
		time_line = 0;
		visible = true;
		// Scale 0 lasts only until the next tick, which sets it between 0.9 and 1.
		scaley = scalex = 0;
		
	}
	
	public void dismiss(){
		if(is_dismissing) return;
		is_dismissing = true;
		
		time_line = 0;
	}
	
	public boolean isDismissing(){
		return is_dismissing;
	}

	

	public boolean isCancelable() {
		return is_cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.is_cancelable = cancelable;
	}

	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if(!touchable) return true;
		if(visible && !is_dismissing){
			if(is_cancelable)
				dismiss();
			return true;
		}
		return false;
	}

	
	
	
	

	public void init(){
		//override
	}
	public void onMotionBegin(int id, float x, float y) {
		if(!touchable) return;
		// Only the first pointer is handled, so extra fingers cannot start a second gesture.
		if(id != 0) return;
		
		// A new press cancels the gesture still held by the previous child before a new target is
		// chosen.
		if(last_motion_target != null){
			last_motion_target.onMotionCancel(id);
			last_motion_target = null;
		}
		
		// Converts the point into the dialog's local space, which is the space children are tested
		// and positioned in.
		x = x - this.x;
		y = y - this.y;
		
		// Scanning from the last child back means the most recently added visible Motionable that
		// contains the point wins, and the loop stops at the first hit.
		for(int i = this.arrUsed -1; i >= 0; i--) {			
			if(children[i] != null && children[i].isVisible()){
				
				if(children[i] instanceof Motionable ){
					
					Motionable mt = (Motionable)children[i];
					if(mt.isInside(x , y )){
						mt.onMotionBegin(id , x, y);
						last_motion_target = mt;
						break;
					}
				}
			}
		}
		
		
	}

	public void onMotionMove(int id, float x, float y) {
		if(!touchable) return;
		if(id != 0) return;
		
		x = x - this.x;
		y = y - this.y;
		
		if(last_motion_target != null){
			last_motion_target.onMotionMove(id , x, y);
		}
	}

	public void onMotionOver(int id, float x, float y) {
		if(!touchable) return;
		if(id != 0) return;
		
		x = x - this.x;
		y = y - this.y;
		
		if(last_motion_target != null){
			last_motion_target.onMotionOver(id , x, y);
		}
	}

	
	
	
	public void onMotionCancel(int id) {
		if(!touchable) return;
		
		if(id != 0) return;
		
		if(last_motion_target != null){
			last_motion_target.onMotionCancel(id);
		}
	}

	public void tick(long deltaTime) {
		if(!visible) return;
		
		if(is_dismissing){
			// Uses the time before this tick's delta is added; with target 1 and time_line 75 the
			// backdrop alpha is 0.5, and it is 0 from 150 ms on.
			background_alpha = target_alpha - (time_line / 150) * target_alpha ;
			if(background_alpha < 0) background_alpha = 0;
			time_line += deltaTime;
			float scale_time_ratio = time_line / 220;
			float alpha_time_ratio = time_line / 150;
			if(scale_time_ratio > 1)
				scale_time_ratio = 1;
			
			if(alpha_time_ratio > 1)
				alpha_time_ratio = 1;
			
			// Scale falls from 1 to 0.9 over 220 ms while panel alpha falls from 1 to 0 over 150
			// ms, both eased by the decelerate curves.
			scalex = scaley = 1 - scale_decelerate_interpolator.getInterpolation(scale_time_ratio) * 0.1f;
			panel_alpha = 1 - alpha_decelerate_interpolator.getInterpolation(alpha_time_ratio) ;
			
			// After 200 ms the dialog hides and posts the listener call instead of making it
			// inside tick; the listener must be set by then. The return skips the backdrop update
			// and super.tick for this final frame.
			if(time_line > 200) {
				visible = false;
				Main.app.postRunnable(new Runnable(){
					public void run() {
						dialog_dismiss_listener.dismiss(unique_id);						
					}					
				});
				return;
			}
			
		}else {
			// The backdrop rises by a fixed 0.015 per tick whatever deltaTime is, so reaching
			// alpha 1 takes about 67 ticks.
			background_alpha += 0.015f;
			if(background_alpha > target_alpha) background_alpha = target_alpha;
			time_line += deltaTime; 
			float scale_time_ratio = time_line / 300;
			float alpha_time_ratio = time_line / 204;
			
			if(scale_time_ratio > 1)
				scale_time_ratio = 1;
			
			if(alpha_time_ratio > 1)
				alpha_time_ratio = 1;
			
			// Scale grows from 0.9 to 1 over 300 ms and panel alpha rises over 204 ms; with
			// deltaTime 16 the first alpha ratio is 16/204, about 0.078, before easing.
			scalex = scaley = scale_decelerate_interpolator.getInterpolation(scale_time_ratio) * 0.1f + 0.9f;
			panel_alpha = alpha_decelerate_interpolator.getInterpolation(alpha_time_ratio) ;
			
		}
		if(panel_alpha != 1){
			is_alpha_one_setted = false;
			for(int i = 0; i < arrUsed; i++){
				if(children[i] != null)
					children[i].setAlpha(panel_alpha);
			}
		}
		else if(!is_alpha_one_setted){
			is_alpha_one_setted = true;
			for(int i = 0; i < arrUsed; i++){
				if(children[i] != null)
					children[i].setAlpha(1);
			}
			
			// The init() hook runs once each time the panel first reaches full alpha.
			init();
		}
		if(background_sprite != null)
			background_sprite.setAlpha(background_alpha);
		super.tick(deltaTime);
	}
	
	public void setAlphaTarget(float alpha ){
		target_alpha = alpha; 		
	}
	
	/**
	 * Accepts every point, so a dialog that receives the touch captures it wherever the finger
	 * lands.
	 */
	public boolean isInside(float x, float y) {
		return true;
	}

	

	public void commit(Engine engine, RenderQueueManager renderQueueManager) {
		if(!visible || alpha == 0) return;
		// The backdrop is committed before the container's own precommit, so it draws behind the
		// panel and its children.
		if(background_sprite != null)
			background_sprite.commit(engine, renderQueueManager);
		
		precommit(engine, renderQueueManager);
		doCommit(engine, renderQueueManager);
		for (int i = 0; i < arrUsed; i++) {
			children[i].commit(engine, renderQueueManager);
		}
		postcommit(engine, renderQueueManager);

	}

}
