/*
 * Simulates and draws a pool table whose layout, physics constants and scoring come from the
 * current PoolRule. setRule drops the old objects, and reset rebuilds the balls, blockers and
 * holes and adds them as children between two objects that switch GL lighting on and off. tick
 * advances a fixed 16 ms step: while the round is running, processRunning moves the balls from one
 * predicted contact to the next, and updateRunning then applies friction and spin decay and ends
 * the round through the rule once nothing moves. Contact predictions pass through static fields,
 * so each getNextHitTime call must come before the processHit that uses it. tickAI steps a
 * computer player through thinking, aiming, powering or free-ball placing, and ends in click.
 */
package com.brirenix.pool.engine;

import android.opengl.GLES10;
import com.brirenix.pool.Main;
import com.brirenix.pool.rules.LevelRule;
import com.brirenix.pool.rules.PVP8Ball;
import com.brirenix.pool.rules.PoolRule;
import com.brirenix.pool.rules.PoolRule.RoundState;
import com.brirenix.pool.scene.GameScene;
import com.privalor.basket.DrawableObject;
import com.privalor.basket.Layer;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.audio.SoundManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.math.Quaternion;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.particle.StaticImageParticle;
import com.privalor.basket.resources.Texture;
import com.zentelio.proto.PoolProto.CCBall;

import java.util.List;

public class PoolTable extends WindowContainer {
	/**
	 * Share of a ball's velocity kept after it bounces off a blocker, so 0.8 keeps 80 percent.
	 */
	public static final float BLOCK_HIT_LOST = 0.8f;
	/**
	 * Serves as "no contact" in every prediction: 3600 seconds, far beyond any 16 ms step, so a
	 * pair holding it is never picked.
	 */
	public static final float MAX_TIME = 60 * 60.0f;
	/**
	 * Multiplied by rule.getForce() to give how much spin w loses per second in updateRunning.
	 */
	public static final float ROLLW_FORCE_K = 0.15f;
	/**
	 * Multiplies the friction applied to rvx/rvy in updateRunning and the spin change at blockers
	 * in doHit.
	 */
	public static final float ROLL_K = 1.5811388f;
	Texture holeTexture = null;
	private PoolRule rule = null;
	public PoolBall[] balls;
	public PoolBlocker[] blockers;
	public PoolHole[] holes;
	public StaticImageParticle shadows;
	public StaticImageParticle highlights;
	public StaticImageParticle targets;
	/**
	 * Created by the rule in reset; while it is null, tick only ticks the children.
	 */
	public RoundState roundstate = null;
	/**
	 * Marker visibility last applied by updateTargetSign, which does work only when this flips.
	 */
	boolean targetVisible = false;
	/**
	 * While true, workout ignores contacts less than 0.001 s ahead. It starts false for LevelRule
	 * and true otherwise, and updateRunning clears it when the first round stops.
	 */
	private boolean isFirstShoot = false;
	private boolean forceAll = true;
	/**
	 * Scratch quaternion for composing ball rotations; it is static, so every table shares it.
	 */
	private static Quaternion tempQuat = new Quaternion();
	private GameScene mGameScene;
	public PoolTable(GameScene gameScene, Layer layer) {
		super(100, layer);
		mGameScene = gameScene;
	}
	
	public RoundState getRoundState() {
		return roundstate;
	}
	
	/**
	 * Overwrites ball states from a list of CCBall messages. Every ball is first marked
	 * unavailable, so a ball missing from the list stays out of play. Entries whose id matches no
	 * ball are ignored, and for duplicate ids the last entry wins. Needs the rule set, since it
	 * fetches each ball's texture from it.
	 */
	public void setBallPos(List<CCBall> list) {
		if (list == null || balls == null) {
			return;
		}
		for (int i=0; i<balls.length; i++) {
			balls[i].isAvailable = false;
		}
		for (int i=0; i<list.size(); i++) {
			CCBall ball = list.get(i);
			int ballId = ball.getBallId();
			for (int j=0; j<balls.length; j++) {
				if (balls[j].id == ballId) {
					balls[j].x = ball.getPosX();
					balls[j].y = ball.getPosY();
					balls[j].reset();
					balls[j].setTexture(rule.getBallTexture(ballId));
					balls[j].setVisible(ball.getIsVisible());
					balls[j].isAvailable = ball.getIsAvailable();
					balls[j].setNeedRecommit();
				}	
			}
		}
		// The scene's potted-ball list is rebuilt from the new availability flags.
		if (mGameScene != null) {
			mGameScene.resetPotBallList(balls);
		}
	}
	
	/**
	 * Counts balls still in play; returns 0 before reset has built the array.
	 */
	public int getAvailableBallCount() {
		if (balls == null) {
			return 0;
		}
		int nCount = 0;
		for (int i=0; i<balls.length; i++) {
			if (balls[i] != null) {
				if (balls[i].isAvailable) {
					nCount++;
				}
			}
		}
		return nCount;
	}
	
	/**
	 * clear drops every object sized for the old rule, so the next reset allocates arrays that
	 * match the new one.
	 */
	public void setRule(PoolRule rule) {
		this.rule = rule;
		clear();
		resetScale();
	}
	@Override
	public void clear() {
		balls = null;
		roundstate = null;
		blockers = null;
		holes = null;
		shadows = null;
		highlights = null;
		targets = null;
		super.clear();
	}
	
	/**
	 * Shows two aim markers on each ball the rule lets the player target, only while aiming or
	 * placing a free ball.
	 */
	private void updateTargetSign() {
		boolean v = rule.showTargetSign(roundstate);
		// state 1: aiming, state 3: putting the free ball
		v = v && ((roundstate.state == PoolRule.STATE_WAITING) ||
				(roundstate.state == PoolRule.STATE_FREEBALL));
		// Runs only when visibility flips. The markers come from the targets pool, which reset
		// sizes at 60, two for each of up to 30 balls.
		if (v != targetVisible) {
			targetVisible = v;
			for (int i=0; i<balls.length; i++) {
				boolean enable = false;
				if (v ) {
					if (balls[i].isAvailable) {
						enable = rule.isAvailableTarget(roundstate, balls, i);
					}
				}
				PoolBall ball = balls[i];
				// Hidden markers go back to the pool by their particle id, and the ball's
				// references are cleared so they are not deleted twice.
				if (enable == false) {
					if (ball.aimtarget0 != null) {
						targets.deleteAt(ball.aimtarget0.id);
						ball.aimtarget0 = null;
					}
					if (ball.aimtarget1 != null) {
						targets.deleteAt(ball.aimtarget1.id);
						ball.aimtarget1 = null;
					}					
				} else {
					if (ball.aimtarget0 == null) {
						ball.aimtarget0 = targets.alloc();
					}
					if (ball.aimtarget1 == null) {
						ball.aimtarget1 = targets.alloc();
					}
					// The outer ring is 4 ball radii and the inner one 2.05. Both start at alpha
					// 0.
					ball.aimtarget0.radiusx = ball.aimtarget0.radiusy = ball.scale*4.0f;
					ball.aimtarget1.radiusx = ball.aimtarget1.radiusy = ball.scale*2.05f;
					ball.aimtarget0.alpha = ball.aimtarget1.alpha = 0.0f;
				}
			}
		}
	}
	
	/**
	 * Ignores timeMillis and always advances by a fixed 16 ms, so simulation speed follows the
	 * tick rate, not wall time.
	 */
	@Override
	public void tick(long timeMillis) {
		if (isVisible() && roundstate != null) {
			// state 2: balls are running
			if (roundstate.state != PoolRule.STATE_RUNNING) {
				updateShadow();
			} else {
				// While the balls are running, updateRunning also refreshes the shadows itself.
				updateRunning(16);
			}
			if (roundstate.counttime) {
				roundstate.totalGameTime += 16;
				roundstate.roundTime += 16;
				roundstate.restTime -= 16;
				// The overshoot is taken back off both counters. For example, with restTime 10,
				// the step leaves it at -6, so roundTime gains 16 - 6 = 10. restTime is then
				// clamped to 0 and the rule is told time ran out.
				if (roundstate.restTime < 0) {
					roundstate.roundTime += roundstate.restTime;
					roundstate.totalGameTime += roundstate.restTime;
					roundstate.restTime = 0;
					rule.onTimeOver(roundstate, balls);
				}
			}
			updateTargetSign();
		}
		super.tick(16);		
	}
	/**
	 * Keeps one shadow and one highlight on each visible ball in play, allocating them lazily from
	 * the pools and returning them when the ball leaves play. Needs reset to have built the balls
	 * and pools.
	 */
	private void updateShadow() {
		for (int i=0; i<balls.length; i++) {
			PoolBall ball = balls[i];
			if (ball.isVisible() && ball.isAvailable) {
				if (ball.shadow == null) {
					ball.shadow = shadows.alloc();
					ball.shadow.radiusx = ball.shadow.radiusy = ball.scale * 1.25f;
				}
				if (ball.highlight == null) {
					ball.highlight = highlights.alloc();
					ball.highlight.radiusx = ball.highlight.radiusy = ball.scale;
					ball.highlight.alpha = 0.8f;
				}
				// The shadow is 1.25 radii wide and is offset by 0.2 and 0.25 radii.
				ball.shadow.x = ball.x+ball.scale*0.2f;
				ball.shadow.y = ball.y+ball.scale*0.25f;
				ball.highlight.x = ball.x;
				ball.highlight.y = ball.y;
			} else {
				if (ball.shadow != null) {
					shadows.deleteAt(ball.shadow.id);
					ball.shadow = null;
				}
				if (ball.highlight != null) {
					highlights.deleteAt(ball.highlight.id);
					ball.highlight = null;
				}
			}
		}
	}
	/**
	 * The smaller ratio keeps the aspect ratio. For example, a 1000x400 window with a 200x100
	 * table gives min(5, 4) = 4, so the height fits and the width leaves room.
	 */
	public void resetScale() {
		scalex = scaley = Math.min(windoww/rule.getTableWidth(), windowh/rule.getTableHeight());
	}
	/**
	 * Existing arrays and pools are reused and only reset, so arrays sized for another rule
	 * persist unless setRule or clear ran first. With no rule, everything is cleared.
	 */
	public void reset()  {
		if (rule == null) {
			clear();
		} else {
			if (shadows == null) {
				// Capacity 30 gives one shadow per ball for up to 30 balls, matching the 30x30
				// nextHitTime table.
				shadows = new StaticImageParticle(30, rule.getShadowTexture());	
				addChild(shadows);
			} else {
				shadows.clearAll();
			}
			
			if (blockers == null) {
				blockers = new PoolBlocker[rule.getBlockerCount()];
				for (int i=0; i<blockers.length; i++) {
					blockers[i] = new PoolBlocker();			
				}
			}
			rule.resetBlockers(blockers);
			if (holes == null) {
				holes = new PoolHole[rule.getHoleCount()];
				for (int i=0; i<holes.length; i++) {
					holes[i] = new PoolHole(holeTexture);			
				}
			}
			rule.resetHoles(holes);
			// The balls are added between enableLight and disableLight, the objects that turn GL
			// lighting on and off.
			addChild(enableLight);
			if (balls == null) {
				balls = new PoolBall[rule.getBallCount()];
				for (int i=0; i<balls.length; i++) {
					balls[i] = new PoolBall(rule.getBallTexture(i));			
					balls[i].id = i;
					balls[i].scale = rule.getBallRadius();
				}
				for (int i=0; i<balls.length; i++) {
					addChild(balls[i]);
				}
			}
			addChild(disableLight);
			rule.resetBalls(balls, holes);
			// LevelRule tables start with isFirstShoot false; all other rules start with it true.
			if (rule instanceof LevelRule) {
				isFirstShoot = false;
			} else {
				isFirstShoot = true;
			}
			if (highlights == null) {
				highlights = new StaticImageParticle(30, rule.getHighlightTexture());
				addChild(highlights);
			} else {
				highlights.clearAll();
			}
			if (targets == null) {
				targets = new StaticImageParticle(60, rule.getTargetTexture());
				addChild(targets);
			} else {
				targets.clearAll();
			}
			
			// Round state and shadows are rebuilt last, after the balls are placed by resetBalls.
			roundstate = rule.createRoundState();
			rule.resetRoundState(roundstate);
			updateShadow();
			targetVisible = false;
		}
		// Dropping the AI makes the next tickAI call think afresh.
		bAIActived = false;
		ai = null;
		if (mGameScene != null) {
			mGameScene.resetPotBallList(balls);
		}
		
	}
	/**
	 * Shoots the rule's click target, but only while aiming; other states ignore the call.
	 */
	public void click(float force, float sp, float mf, float ang) {
		// shots are only taken while aiming (state 1)
		if (roundstate.state != PoolRule.STATE_WAITING) {
			return;
		}
		PoolBall ball = balls[rule.getClickTarget(roundstate)];
		float cosa = MathUtil.cos(ang);
		float sina = MathUtil.sin(ang);
		// Linear velocity is force along the angle, and rvx/rvy carry mf times force in the same
		// direction.
		ball.vx = force*cosa;
		ball.vy = force*sina;
		ball.rvx = cosa*(mf*force);
		ball.rvy = (mf*force)*sina;
		// The sign of sp turns into side spin about the vertical axis, scaled down by the ball
		// radius.
		ball.w = -force*sp/rule.getBallRadius();
		rule.onClick(roundstate, balls);
		// Volume grows with force. For example, force 500 gives 0.5, and anything from 1000 up
		// plays at full volume.
		SoundManager.getInstance().playSound(Main.SOUND_ID_HIT, Math.min(1.0f, force*0.001f));
	}
	
	/**
	 * Moves the balls through one step, then applies friction. The round ends only when no ball
	 * moved, spun, sat in a hole or was still disappearing.
	 */
	private void updateRunning(long timeMillis) {
		// 16 ms becomes 0.016 s.
		float time = timeMillis*0.001f;
		processRunning(time);
		
		boolean moving = false;
		for (int i=0; i<balls.length; i++) {
			PoolBall ball = balls[i];
			if (ball.isVisible() && ball.isAvailable) {
				if (ball.inHole != null) {
					moving = true;
				}
				// Rolls the orientation about the horizontal axis perpendicular to rvx/rvy, then
				// about the vertical axis by w. Rolling speeds of 1 or below are skipped.
				float rv = MathUtil.sqrt(ball.rvx*ball.rvx+ball.rvy*ball.rvy);
				if (rv > 1) {

					tempQuat.loadWith(rv*time, ball.rvy, -ball.rvx, 0);
					tempQuat.mulWith(ball.quat);
					ball.quat.copyFrom(tempQuat);
				}
				tempQuat.loadWith(ball.w*time, 0, 0, 1);
				tempQuat.mulWith(ball.quat);
				ball.quat.copyFrom(tempQuat);
				
				// Positions outside the half-extents wrap to the opposite side of the table.
				if (ball.x < -rule.getTableWidth()*0.5) {
					ball.x += rule.getTableWidth();
				}
				if (ball.y < -rule.getTableHeight()*0.5) {
					ball.y += rule.getTableHeight();
				}
				if (ball.x > rule.getTableWidth()*0.5) {
					ball.x -= rule.getTableWidth();
				}
				if (ball.y > rule.getTableHeight()*0.5) {
					ball.y -= rule.getTableHeight();
				}
				
				// Friction acts on the sum of rv and v. Above the threshold, v loses getForce per
				// second along that sum and rv loses ROLL_K times as much. Otherwise rv is set to
				// -v, making the sum zero.
				float rvUndoX = ball.rvx+ball.vx;
				float rvUndoY = ball.rvy+ball.vy;
				float rvUndo = MathUtil.sqrt(rvUndoX*rvUndoX+rvUndoY*rvUndoY);
				if (rvUndo > rule.getForce()*ROLL_K*time) {
					float k = rule.getForce()/rvUndo;
					ball.vx -= rvUndoX*k*time;
					ball.vy -= rvUndoY*k*time;
					ball.rvx -= rvUndoX*k*time*ROLL_K;
					ball.rvy -= rvUndoY*k*time*ROLL_K;
					moving = true;
				} else {
					ball.rvx = -ball.vx;
					ball.rvy = -ball.vy;	
				}
				
				// Spin moves toward zero at getForce times 0.15 per second, and is zeroed once one
				// step would pass zero.
				if (Math.abs(ball.w) > rule.getForce()*ROLLW_FORCE_K*time) {
					float decay = rule.getForce()*ROLLW_FORCE_K;
					if (ball.w < 0) {
						ball.w+=decay*time;
					} else {
						ball.w-=decay*time;
					}
					moving = true;
				} else {
					ball.w = 0;
				}
				
				// Rolling resistance moves speed out of v and into rv at getRollForce per second,
				// so rv plus v stays the same. Once a step would stop the ball, all remaining v
				// goes to rv.
				float v = MathUtil.sqrt(ball.vx*ball.vx+ball.vy*ball.vy);
				if (v > rule.getRollForce()*time) {
					float k = rule.getRollForce()/v;
					float dvx = ball.vx*k*time;
					float dvy = ball.vy*k*time;
					
					ball.vx -= dvx;
					ball.vy -= dvy;
					ball.rvx += dvx;
					ball.rvy += dvy;

					moving = true;
				} else {
					ball.rvx += ball.vx;
					ball.rvy += ball.vy;					
					ball.vx = 0;
					ball.vy = 0;
				}
				
				ball.quat.normalize();
			} else if (ball.isVisible() && !ball.isAvailable) {
				moving = true;
			}
		}
		if (!moving) {
			isFirstShoot = false;
			rule.onRoundOver(roundstate, balls, holes);	
			if (mGameScene != null) {
				mGameScene.resetPotBallList(balls);
			}
		}
		updateShadow();
	}
	/**
	 * Same steps as processRunning.
	 */
	@Deprecated
	public void processRunningX(float time) {
		hittype = -1;
		for (forceAll=true ;; forceAll=false) {
			float t0 = getNextHitTime(forceAll, time);
			if (t0 >= time) {
				break;
			}
			int n0 = (int)(t0*100000.0f);
			t0 = n0/100000.0f;
			if (t0 < 0.00001) {
				processHit();
				continue;
			}
			time -= t0;	
			doRunning(t0);
			processHit();
		}
		doRunning(time);
	}
	
	/**
	 * Event-driven stepping. The first pass predicts with forceAll true and later passes with
	 * false. Each pass finds the earliest contact; if it falls within the remaining time, all
	 * balls move up to it, the contact is resolved and the search repeats. Otherwise the balls
	 * move the rest of the step.
	 */
	private void processRunning(float time) {
		hittype = -1;
		for (forceAll=true ;; forceAll=false) {
			float t0 = getNextHitTime(forceAll, time);
			if (t0 >= time) {
				break;
			}
			// Floors the contact time to 0.00001 s, so 0.0123456 becomes 0.01234 and balls stop
			// just short of it.
			int n0 = (int)(t0*100000.0f);
			t0 = n0/100000.0f;
			// A contact due now is resolved without moving anything.
			if (t0 < 0.00001) {
				processHit();
				continue;
			}
			time -= t0;	
			doRunning(t0);
			processHit();
		}
		doRunning(time);
	}
	

	/**
	 * Moves each visible ball in play by its velocity for t0 seconds. A ball already in a hole is
	 * first steered toward the hole centre.
	 */
	private void doRunning(float t0) {
		for (int i=0; i<balls.length; i++) {
			PoolBall ball = balls[i];
			if (!ball.isVisible()) {
				continue;
			}
			if (ball.isAvailable) {
				if (ball.inHole != null) {
					PoolHole hole = ball.inHole;
					float tx = hole.getX();
					float ty = hole.getY();
					float vx = tx-ball.x;
					float vy = ty-ball.y;
					float d2 = vx*vx+vy*vy;
					float d = MathUtil.sqrt(d2);
					float g = 0.5f*t0*rule.getHoleGravity();
					vx /= d;
					vy/=d;
					// A negative vA means the ball is heading away from the centre, so that part
					// of the velocity is removed.
					float vA = ball.vx*vx+ball.vy*vy;
					if (vA < 0) {
						ball.vx -=vx*vA;
						ball.vy -=vy*vA;
					}		
					// Damping: for t0 = 0.016, 1 - 0.08 keeps 92 percent of the speed.
					float Vt = 1-5.0f*t0;
					ball.vx*=Vt;
					ball.vy*=Vt;
					ball.vx+=vx*g;
					ball.vy+=vy*g;			
					// If the step's squared length exceeds d², scaling by d²/vA leaves a length²
					// of d²·d²/vA, which is below d², so the ball cannot pass the centre.
					vA = (ball.vx*ball.vx+ball.vy*ball.vy)*t0*t0;
					if (vA>d2) {
						float nk = d2/vA;
						ball.vx*=nk;
						ball.vy*=nk;
					}
				}
				ball.x+=ball.vx*t0;
				ball.y+=ball.vy*t0;
			}
		}
	}

	/**
	 * Contact point found by the last ball-blocker prediction.
	 */
	static float hitx0, hity0,hitx1, hity1;
	static float hitx, hity;
	/**
	 * Picked contact: type 0 is ball-ball, 1 ball-blocker, 2 ball-hole and 3 ball-own hole; -1
	 * means none yet. hita is the ball index and hitb the other object's index.
	 */
	static int hittype;
	static int hita;
	static int hitb;
	// [0] ball-ball, [1] ball-blocker, [2] ball-hole, [3] ball-own hole times; [4]/[5] blocker hit point x/y
	public static float nextHitTime[][][];
	static {
		// Static and shared by all tables; each dimension holds up to 30 balls, blockers or holes.
		nextHitTime = new float[6][30][30];
	}
	/**
	 * Fills the table and returns the earliest contact time, setting hittype, hita, hitb and, for
	 * blockers, hitx/hity. Returns MAX_TIME, leaving hittype unchanged, when nothing will touch.
	 */
	private float getNextHitTime(boolean checkAll, float max) {
		float minTime = MAX_TIME;
		for (int i=0; i<balls.length; i++) {
			// Balls out of play get MAX_TIME in every row so they are never picked.
			if (!balls[i].isVisible() || !balls[i].isAvailable) {
				for (int ii=0; ii<i; ii++) {
					nextHitTime[0][i][ii] = nextHitTime[0][ii][i] = MAX_TIME;
				}
				for (int ii=0; ii<blockers.length; ii++) {
					nextHitTime[1][i][ii] = MAX_TIME;
				}		
				for (int ii=0; ii<holes.length; ii++) {
					nextHitTime[2][i][ii] = MAX_TIME;
				}
				nextHitTime[3][i][0] = MAX_TIME;
				continue;
			}
			for (int ii=0; ii<i; ii++) {
				if (balls[ii].isVisible() && balls[ii].isAvailable) {
					nextHitTime[0][i][ii] = nextHitTime[0][ii][i] = getNextHitTime(balls[i], balls[ii]);
				} else {
					nextHitTime[0][i][ii] = nextHitTime[0][ii][i] = MAX_TIME;
				}
			}
			for (int ii=0; ii<blockers.length; ii++) {
				if (!blockers[ii].isVisible()) {
					nextHitTime[1][i][ii] = MAX_TIME;
					continue;
				}
				// The contact point is cached beside the time, because hitx0/hity0 are overwritten
				// by the next blocker.
				nextHitTime[1][i][ii] = getNextHitTime(balls[i], blockers[ii]);
				nextHitTime[4][i][ii] = hitx0;
				nextHitTime[5][i][ii] = hity0;
			}		

			// A ball already in a hole is tested only against that hole.
			if (balls[i].inHole != null) {
				nextHitTime[3][i][0] = getNextHitTime(balls[i], balls[i].inHole);
			} else {
				for (int ii=0; ii<holes.length; ii++) {
					if (!holes[ii].isVisible()) {
						nextHitTime[2][i][ii] = MAX_TIME;
					} else {
						nextHitTime[2][i][ii] = getNextHitTime(balls[i], holes[ii]);				
					}
				}			
			}
		}
		// Strict less-than means ties go to the first found: lower ball index first, and ball-ball
		// before blocker before hole.
		for (int i=0; i<balls.length; i++) {
			for (int ii=0; ii<i; ii++) {
				if (nextHitTime[0][i][ii] < minTime) {

					minTime = nextHitTime[0][i][ii];
					hittype = 0;
					hita = i;
					hitb = ii;
				}
			}
			for (int ii=0; ii<blockers.length; ii++) {
				if (nextHitTime[1][i][ii] < minTime) {
					minTime = nextHitTime[1][i][ii];
					hittype = 1;
					hita = i;
					hitb = ii;
					
					hitx = nextHitTime[4][i][ii];
					hity = nextHitTime[5][i][ii];
				}
			}
			
			if (balls[i].inHole != null) {
				if (nextHitTime[3][i][0] < minTime) {
					minTime = nextHitTime[3][i][0];
					hittype = 3;
					hita = i;
					hitb = 0;
				}
			} else {
				for (int ii=0; ii<holes.length; ii++) {
					if (nextHitTime[2][i][ii] < minTime) {
						minTime = nextHitTime[2][i][ii];
						hittype = 2;
						hita = i;
						hitb = ii;
					}
				}
			}
		}
		return minTime;
	}
	
	/**
	 * Time until the ball's centre enters the hole circle.
	 */
	private float getNextHitTime(PoolBall dancer, PoolHole goal) {
		float vx = dancer.x - goal.getX();
		float vy = dancer.y - goal.getY();
		float vvx = dancer.vx;
		float vvy = dancer.vy;
		float radius = goal.getWidth()*0.5f;
		// Inside its own hole, the target shrinks to 2 percent of the radius, and 0.0004 is 0.02
		// squared. For radius 50, a centre within 1 unit returns 0 and is potted at once.
		if (goal == dancer.inHole) {
			if (vx*vx+vy*vy <= radius*radius*0.0004f) {
				return 0;
			}
			return workout(vx, vy, vvx, vvy, radius*0.02f);
		}
		return workout(vx, vy, vvx, vvy, radius);
	}
	/**
	 * Treats the blocker as a segment. The result is the earliest of the ball touching either
	 * endpoint or its leading edge crossing the segment, with hitx0/hity0 left at that contact
	 * point.
	 */
	private float getNextHitTime(PoolBall dancer, PoolBlocker goal) {
		float ax = goal.getX0();
		float ay = goal.getY0();
		float bx = goal.getX1();
		float by = goal.getY1();
		float ta;
		float t1;
		t1 = workout(dancer.x-ax, dancer.y-ay, dancer.vx, dancer.vy, dancer.scale);
		hitx0 = ax;
		hity0 = ay;
		ta = workout(dancer.x-bx, dancer.y-by, dancer.vx, dancer.vy, dancer.scale);

		if (ta < t1) {
			hitx0 = bx;
			hity0 = by;
			t1 = ta;
		}
		
		float ux, uy, u2, ut0;
		ux = bx-ax;
		uy = by-ay;

		u2 = ux*ux+uy*uy;
		ut0 = MathUtil.sqrt(u2);
		ux = ux/ut0;
		uy = uy/ut0;
		float dvx, dvy;
		// Perpendicular to the segment, one radius long.
		dvx =  dancer.scale*uy;
		dvy = -ux*dancer.scale;
		// offset the ball edge towards the side it is moving to
		float uv = dvx*dancer.vx+dvy*dancer.vy; 
		if (uv < 0) {
			dvx = -dvx;
			dvy = -dvy;
		}
		float s0x, s0y;
		s0x = dancer.x+dvx;
		s0y = dancer.y+dvy;
		// Casts the offset edge point along the velocity against the segment.
		ta = workout(ax-s0x, ay-s0y, ux, uy, dancer.vx, dancer.vy, ut0);
		if (ta < t1) {
			hitx0 = s0x+dancer.vx*ta;
			hity0 = s0y+dancer.vy*ta;
		} else {
			ta = t1;
		}
		return ta;
	}
	/**
	 * Solves the crossing of ray s0 + v·t with segment a + u·s for positive t, where (ux,uy) is a
	 * - s0. It also requires s, the distance along the unit segment direction, to lie between 0
	 * and the length vv.
	 */
	private float workout(float ux, float uy, float us, float uu, float vx, float vy, float vv) {
		float vac = uu*vx-us*vy;
		float wn = ux*uu-uy*us;
		// Near-parallel motion never crosses.
		if (Math.abs(vac) < 0.001) {
			return MAX_TIME;
		}
		float vt = wn/vac;
		if (vt > 0) {
			wn = (-ux+vx*vt)*us+(-uy+vy*vt)*uu;
			if (wn >= 0 && wn <= vv) {
				return vt;
			}
		}
		return MAX_TIME;
	}
	
	/**
	 * Solves |a + v·t| = radius, with a the relative position. For example, a = (10,0), v = (-5,0)
	 * and radius 2 give coefficients 25, -100 and 96 and a discriminant of 400, so t0 = (100 -
	 * 20)/50 = 1.6, when the gap is exactly 2.
	 */
	private float workout(float ax, float ay, float vx, float vy, float radius) {
		float a = vx*vx+vy*vy;
		float b = 2*(vx*ax+vy*ay);
		float c = ax*ax+ay*ay-radius*radius;
		// With no relative motion there is no contact.
		if (a < 0.0001f) {
			return MAX_TIME;
		}
		float delta2 = b*b-4*a*c;
		// A zero or tiny discriminant counts as a miss or a graze.
		if (delta2 <= 0.001f) {
			return MAX_TIME;
		} else if (c <= 0.001f && b < 0) {
			// already touching and still approaching
			return 0;
		}
		// The earlier root is the moment of first touch.
		float t0 = (-b-MathUtil.sqrt(delta2))/(2*a);
		if (isFirstShoot) {
			if (t0 <= 0.001f) {
				return MAX_TIME;
			}
		} else if (t0 < 0.0000001) {
			return MAX_TIME;
		}
		return t0;
	}
	
	/**
	 * Two balls meet when the distance between centres equals the sum of their radii.
	 */
	private float getNextHitTime(PoolBall u, PoolBall v) {
		return workout(u.x-v.x, u.y-v.y, u.vx-v.vx, u.vy-v.vy, u.scale+v.scale);
	}
	
	/**
	 * Acts on the contact picked by the latest getNextHitTime.
	 */
	private void processHit() {
		if (hittype == 0) {
			doHit(balls[hita], balls[hitb]);
			rule.onHitBall(roundstate, hita, hitb, balls);

		} else if (hittype == 1) {
			doHit(balls[hita], blockers[hitb]);
			rule.onHitBlocker(roundstate, hita, hitb, balls, blockers);
		} else if (hittype == 2) {
			// Entering a hole only marks the ball, so later predictions aim it at that hole's
			// centre.
			doHit(balls[hita], holes[hitb]);
		} else if (hittype == 3) {
			onPotBall(balls[hita], balls[hita].inHole);
		}
	}
	private void doHit(PoolBall ball, PoolHole hole) {
		ball.inHole = hole;
	}

	/**
	 * Snaps the ball into the hole and takes it out of play. While it stays visible, updateRunning
	 * keeps counting it as moving.
	 */
	private void onPotBall(PoolBall ball, PoolHole hole)  {
		ball.x = hole.getX();
		ball.y = hole.getY();
		ball.isAvailable = false;
		ball.reset();
		ball.prepareDisappear();
		SoundManager.getInstance().playSound(Main.SOUND_ID_POT);
		// The scene is told about a score only when the rule accepts the pot.
		if (rule.onPotBall(roundstate, ball.id, balls, hole)) {
			if (mGameScene != null) {
				mGameScene.onPotBall(roundstate.currentPlayer, ball);
			}
		}
		if (mGameScene != null) {
			mGameScene.resetPotBallList(balls);
			// Ball id 0 gets no into-hole effect.
			if (ball.id != 0) {
				mGameScene.onBallIntoHole(roundstate.combo, ball.x, ball.y);
			}
		}
	}
	
	/**
	 * Bounces a ball off the cached contact point hitx/hity. A ball already moving away is left
	 * unchanged.
	 */
	private void doHit(PoolBall u, PoolBlocker v) {

		float ux = u.x-hitx;
		float uy = u.y-hity;
		
		float d = MathUtil.sqrt(ux*ux+uy*uy);
		ux/=d;uy/=d;
		
		// A negative vAux is the speed into the blocker along the normal.
		float vAux = u.vx*ux+u.vy*uy;
		if (vAux < 0) {
			
			float volume = Math.min(-0.0001f*vAux, 1.0f);
			SoundManager.getInstance().playSound(Main.SOUND_ID_COLLIDEEDGE, volume);
			// Mirrors the normal component. Volume is 0.0001 times the impact speed, so 5000 gives
			// 0.5.
			u.vx += -2*vAux*ux;
			u.vy += -2*vAux*uy;
					
			// When spin torque reaches the blocker's force, a sideways kick of that size is added
			// and spin is reduced to match.
			float tao = u.w*rule.getBallRadius();
			if (Math.abs(tao) >= v.force) {
				if (tao > 0) {
					vAux = v.force;
				} else {
					vAux = -v.force;
				}
				u.vx += uy*-vAux;
				u.vy += ux*vAux;
				u.w -= vAux*ROLL_K/rule.getBallRadius();
			}
			
			// Energy loss: 80 percent of the speed is kept, spin is halved, and rv is set to half
			// of rv minus v.
			u.vx *= BLOCK_HIT_LOST;
			u.vy *= BLOCK_HIT_LOST;
			
			u.w/=2;
			u.rvx = (u.rvx-u.vx)/2;
			u.rvy = (u.rvy-u.vy)/2;
		}		
		
	}
	
	/**
	 * Exchanges the normal part of the relative velocity between the two balls, as in an
	 * equal-mass elastic hit. Tangential parts are kept.
	 */
	private void doHit(PoolBall u, PoolBall v) {
		float ux = v.x-u.x;
		float uy = v.y-u.y;		
		float d = ux*ux+uy*uy;
		// sin and cos of atan2(vx, vy) are vx/|v| and vy/|v|, so u is pushed back along its own
		// direction of travel.
		float a = (float)Math.atan2(u.vx, u.vy);
		float sina = (float)Math.sin(a);
		float cosa = (float)Math.cos(a);
		// push the balls apart if they overlap
		float overlap = u.scale*2.0f-(float)Math.sqrt(d);
		// The overlap is measured with u's radius used for both balls.
		if (overlap > 0) {
			u.x-=sina*overlap;
			u.y-=cosa*overlap;
			ux = v.x-u.x;
			uy = v.y-u.y;
			
			d = ux*ux+uy*uy;
		}
		
		float udis = MathUtil.sqrt(d);
		
		ux/=udis;
		uy/=udis;
		
		// Relative speed along the line of centres; u loses it and v gains it.
		float vAux = u.vx*ux+u.vy*uy;
		vAux -= (v.vx*ux+v.vy*uy);
		float volume = Math.min(0.001f*vAux, 1.0f);
		SoundManager.getInstance().playSound(Main.SOUND_ID_COLLIDE, volume);
		ux*=vAux;
		uy*=vAux;
		
		u.vx = u.vx - ux;
		u.vy = u.vy - uy;
		v.vx = v.vx + ux;
		v.vy = v.vy + uy;
	}
	public int getLastAimBallIndex() {
		return lastAimBallIndex;
	}
	/**
	 * Ball index the last aim line stops at, or -1 for a blocker or no obstacle.
	 */
	private int lastAimBallIndex = 0;
	/**
	 * Returns how far the cue ball can travel along the angle before touching something. It starts
	 * capped at table height plus width, and results below 1 are ignored.
	 */
	public float calcAimTarget(float angle) {
		int clickTarget = rule.getClickTarget(roundstate);
		PoolBall u = balls[clickTarget];
		float h = rule.getTableHeight()+rule.getTableWidth();
		float cosa = MathUtil.cos(angle);
		float sina = MathUtil.sin(angle);
		lastAimBallIndex = -1;
		for (int i=0; i<blockers.length; i++) {
			PoolBlocker block = blockers[i];
			if (!block.isVisible()) {
				continue;
			}
			float tmph = calcAimTargetWith(u, block, angle, cosa, sina);
			if (tmph < h && tmph >= 1) {
				h = tmph;
				lastAimBallIndex = -1;
			}
		}
		// The cue ball and balls out of play are skipped.
		for (int i=0; i<balls.length; i++) {
			if (i == clickTarget || !balls[i].isAvailable) {
				continue;
			}
			float tmph = calcAimTargetWith(u, balls[i], angle, cosa, sina);
			if (tmph < h && tmph >= 1) {
				h = tmph;
				lastAimBallIndex = i;
			}
		}					
		return h;
	}
	private float calcAimTargetWith(PoolBall a, PoolBall b, float angle, float cosa, float sina) {
		float ab_x = b.x-a.x;
		float ab_y = b.y-a.y;
		float rv = a.scale+b.scale;
		
		return calcAimTargetWith(cosa, sina, ab_x, ab_y, rv);
	}
	
	/**
	 * Smallest t with |t·dir - ab| = rv. For ab = (10,0), dir = (1,0) and rv = 4, h2 = 400 - 336 =
	 * 64 and t = (20 - 8)/2 = 6. It returns 0 when the target is behind or missed.
	 */
	private float calcAimTargetWith(float cosa, float sina, float ab_x, float ab_y, float rv) {
		float abcos = ab_x*cosa+ab_y*sina;
		if (abcos < 0) {
			return 0;
		}
		float h2 = 4*abcos*abcos-4*(cosa*cosa+sina*sina)*(ab_x*ab_x+ab_y*ab_y- rv*rv);
		if (h2 < 0) {
			return 0;
		}
		return (2*abcos-MathUtil.sqrt(h2))/(cosa*cosa+sina*sina)/2;
	}
	
	/**
	 * Checks both endpoints, then two lines parallel to the aim, offset by one radius on each
	 * side, against the segment. Segments shorter than 1 unit skip that edge test.
	 */
	private float calcAimTargetWith(PoolBall a, PoolBlocker b, float angle, float cosa, float sina) {
		float bx0 = b.getX0(), by0=b.getY0(), bx1 = b.getX1(), by1=b.getY1();
		float h = rule.getTableHeight()+rule.getTableWidth();
		float tmph;
		tmph = calcAimTargetWith(cosa, sina, bx0-a.x, by0-a.y, a.scale);
		if (tmph >= 1) {
			h = Math.min(h, tmph);
		}
		tmph = calcAimTargetWith(cosa, sina, bx1-a.x, by1-a.y, a.scale);
		if (tmph >= 1) {
			h = Math.min(h, tmph);
		}
		float ux = bx1-bx0, uy = by1-by0;
		float ul = MathUtil.sqrt(ux*ux+uy*uy);
		if (ul < 1.0f) {
			return tmph;
		}
		ux/=ul;
		uy/=ul;
		float vx = a.scale*uy, vy=-ux*a.scale;
		float b0x = a.x-vx, b0y = a.y-vy;
		float b1x = a.x+vx, b1y = a.y+vy;
		tmph = calcAimTargetWith(bx0-b0x, by0-b0y, ux, uy, cosa, sina, ul);
		float tmph1 = calcAimTargetWith(bx0-b1x, by0-b1y, ux, uy, cosa, sina, ul);
		
		if (tmph >= 1) {
			h = Math.min(h, tmph);
		}
		if (tmph1 >= 1) {
			h = Math.min(h, tmph1);
		}
				
		return h;
	}
	/**
	 * Line-segment crossing, as in the 7-argument workout. It returns 0 for parallel lines or a
	 * crossing outside the segment, and callers drop anything below 1.
	 */
	private float calcAimTargetWith(float ab_x, float ab_y, float uux, float uuy, float vux, float vuy, float ul) {
		float vac = uuy*vux-uux*vuy;
		float wn = ab_x*uuy-ab_y*uux;
		if (Math.abs(vac) < 0.001) {
			return 0;
		}
		float vt = wn/vac;
		if (vt > 0) {
			wn = (-ab_x+vt*vux)*uux+(-ab_y+vt*vuy)*uuy;
			if (wn < 0 || wn > ul) {
				return 0;
			}
		}
		return vt;
	}
	/**
	 * Re-racks the balls on the existing objects, without rebuilding arrays, and restores the
	 * isFirstShoot start value.
	 */
	public void newMatch() {
		if (rule instanceof LevelRule) {
			isFirstShoot = false;
		} else {
			isFirstShoot = true;
		}
		rule.resetBalls(balls, holes);
		rule.newMatch(roundstate, balls, holes);
		updateShadow();
		
		bAIActived = false;
	}
	
	public boolean bAIActived = false;
	private int ai_state;
	/**
	 * Milliseconds left in the current wait.
	 */
	long ai_restTime;
	private PoolAI ai;
	private static final int AI_STATE_THINKING = 0;
	private static final int AI_STATE_AIMING = 1;
	private static final int AI_STATE_POWERING = 2;
	private static final int AI_STATE_PUTTING = 3;
	/**
	 * Aim angle and strength the AI has reached so far, moved gradually toward the AI's targets.
	 */
	public float aiangle = 0;
	public float aistrength = 0;
	public float aipx = 0;
	public float aipy = 0;	
	/**
	 * The first call after deactivation only starts the AI; later calls advance one state. After a
	 * shot the AI is dropped, so the next call thinks again.
	 */
	public void tickAI(long timeMillis) {
		if (!bAIActived) {
			startAI();
			return;
		}
		final float time = timeMillis*0.001f;
		switch (ai_state) {
		case AI_STATE_THINKING:
			// Waits 2000 ms for PVP8Ball and 500 ms otherwise.
			ai_restTime -= timeMillis;
			if (ai_restTime < 0) {
				// round state 3: free ball has to be placed first
				if (roundstate.state == PoolRule.STATE_FREEBALL) {
					ai_state = AI_STATE_PUTTING;
				} else {
					ai_state = AI_STATE_AIMING;
				}
			}
			break;
		case AI_STATE_AIMING:
			float dangle = getAngleDiff(ai.getAngle(), aiangle);
			float adangle = Math.abs(dangle);
			// Far off, in degrees by getAngleDiff's 360 wrap, it turns at 150 per second, jumping
			// to 10 short once the remainder fits in this tick. For a 40 gap at 0.016 s, (40 -
			// 10)/150 = 0.2 is more than 0.016, so it moves 2.4.
			if (adangle > 11) {
				if ((adangle-10.0f)/150.0f < time) {
					aiangle = ai.getAngle()-dangle/adangle*10;
				} else {
					aiangle+=dangle/adangle*150.0f*time;
				}
			} else if (adangle > 1) {
				// Between 1 and 11, each tick closes a share 2·t of the gap, with t capped at
				// 0.25; at 0.016 s that is 3.2 percent.
				float t2 = time;
				if (t2 > 0.25f) {
					t2 = 0.25f;
				}
				aiangle = ai.getAngle()-dangle*(1.0f-2*t2);
			} else if (adangle > 0.1f) {
				aiangle = dangle < 0 ? aiangle-0.02f : aiangle+0.02f;
			} else {
				// ai_restTime is already negative from thinking, so the first tick within 0.1
				// moves on to powering.
				ai_restTime -= timeMillis;
				if (ai_restTime < 0) {
					aiangle = ai.getAngle();
					ai_state = AI_STATE_POWERING;
				} else {
					aiangle = ai.getAngle();
				}
			}
			break;
		case AI_STATE_POWERING:
			// Strength rises by the rule's maximum per second, then the shot is taken with no
			// spin.
			if (aistrength < ai.getStrength()) {
				aistrength+=rule.getMaxStrength()*time;
			} else {
				click(aistrength, 0, 0, aiangle);
				//force, sp, mf, ang
				bAIActived = false;
				ai = null;
			}
			break;
		case AI_STATE_PUTTING:
			float putx = ai.getTarX();
			float puty = ai.getTarY();
			// Slides ball 0 toward the AI's spot at 1 unit per millisecond and places the free
			// ball once it is within one step.
			PoolBall ball = balls[0];
			float dx = putx-ball.x;
			float dy = puty-ball.y;
			float absd = MathUtil.sqrt(dx*dx+dy*dy);
			float putspeed = 1.0f;
			float delta = putspeed*timeMillis;
			if (absd < delta) {
				// back to aiming (round state 1)
				putFreeball();
				ai_state = AI_STATE_AIMING;
				ball.x = putx;
				ball.y = puty;
			} else {
				dx*=delta/absd;
				dy*=delta/absd;
				ball.x+=dx;
				ball.y+=dy;
			}
			
			if (ball.shadow == null) {
				ball.shadow = shadows.alloc();
				ball.shadow.radiusx = ball.shadow.radiusy = ball.scale * 1.25f;
			}
			if (ball.highlight == null) {
				ball.highlight = highlights.alloc();
				ball.highlight.radiusx = ball.highlight.radiusy = ball.scale;
				ball.highlight.alpha = 0.8f;
			}
			ball.shadow.x = ball.x+ball.scale*0.2f;
			ball.shadow.y = ball.y+ball.scale*0.25f;
			ball.highlight.x = ball.x;
			ball.highlight.y = ball.y;	

			break;
		}
	}
	/**
	 * Asks the rule for an AI, has it plan a placement or a shot for the current state, and starts
	 * the thinking wait.
	 */
	private void startAI() {
		bAIActived = true;
		ai = rule.getAI();
		if (roundstate.state == PoolRule.STATE_FREEBALL) {
			ai.thinkFreeball(roundstate, balls);
		} else {
			ai.think(roundstate, balls);
		}
		
		
		
		ai_state =  AI_STATE_THINKING;
		if (rule instanceof PVP8Ball) {
			ai_restTime = 2000;
		} else {
			ai_restTime = 500;
		}
		
		aistrength = 0;
	}
	
	/**
	 * Returns to aiming before the rule is told where the free ball went.
	 */
	public void putFreeball() {
		roundstate.state = PoolRule.STATE_WAITING;
		rule.onPutFreeball(roundstate, balls, rule.getClickTarget(roundstate));
	}
	
	/**
	 * Wraps the difference into the range -180 to 180. For example, target 350 and current 10
	 * gives 340, which becomes -20.
	 */
	private static float getAngleDiff(float target, float current) {
		float d = target-current;
		if (d < -180) {
			d+=360;
		}
		if (d > 180) {
			d-=360;
		}
		return d;
	}
	
	/**
	 * Sets up the GL10 state the balls are drawn with: front-face culling with clockwise front
	 * faces, one light with 0.5 ambient and full diffuse, and the BallSprite buffers. The vertex
	 * buffer also serves as the normal array.
	 */
	private DrawableObject enableLight = new DrawableObject() {
		@Override
		public void commit(Engine engine, RenderQueueManager manager) {
			manager.add(this, null);
		}

		@Override
		public void render(GL10 g, Object data) {
			
			g.glEnable(GL10.GL_CULL_FACE);
			g.glCullFace(GL10.GL_FRONT);
			g.glFrontFace(GL10.GL_CW);
			
			g.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
			g.glEnable(GL10.GL_TEXTURE_2D);
			g.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			g.glEnable(GL10.GL_LIGHTING);
			g.glEnable(GL10.GL_LIGHT0);
			
			g.glLightf4(GL10.GL_LIGHT0, GL10.GL_AMBIENT, 0.5f, 0.5f, 0.5f, 1.0f);
			g.glLightf4(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, 1.0f, 1.0f, 1.0f, 1.0f);
			
			g.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
			g.glDisableClientState(GL10.GL_COLOR_ARRAY);
			
			g.glTexCoordPointer(2, GL10.GL_FLOAT, 0, BallSprite.texcoordBuffer);
			g.glNormalPointer(GL10.GL_FLOAT, 0, BallSprite.vertexBuffer);
			g.glVertexPointer(3, GL10.GL_FLOAT, 0, BallSprite.vertexBuffer);
		}

		@Override
		public void render(GL20 g, Object data) { }

		@Override
		public void releaseData(Object data)  { }

		@Override
		public void tick(long timeMillis) { }
	};
	/**
	 * Turns off the normals, lighting and culling set by enableLight. Texture and vertex arrays
	 * stay enabled.
	 */
	private DrawableObject disableLight = new DrawableObject() {
		@Override
		public void commit(Engine engine, RenderQueueManager manager) {
			manager.add(this, null);
		}

		@Override
		public void render(GL10 g, Object data) {
			
			g.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
			
			
			g.glDisable(GL10.GL_LIGHTING);
			
			g.glDisable(GL10.GL_CULL_FACE);
		}

		@Override
		public void render(GL20 g, Object data) { }

		@Override
		public void releaseData(Object data)  {}

		@Override
		public void tick(long timeMillis) { }
	};
}
