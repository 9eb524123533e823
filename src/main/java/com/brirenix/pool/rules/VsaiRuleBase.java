/*
 * Implements a two-player pool rule set with a computer opponent that picks a shot by trying kinds
 * of shot in a fixed order of preference, from a direct pot down to a random angle. The check*
 * helpers compute one candidate shot and write its angle, strength, cosda, placement point and
 * blocking ball into the outer fields. The AI's think copies those outer fields into its own
 * fields whenever the candidate beats the best so far. thinkFreeball places the cue ball either
 * behind a pottable ball or by sampling random positions and re-running think at each one; it
 * moves balls[0] while doing so and puts it back afterwards. All the geometry uses fixed table
 * coordinates for six pockets and four cushion segments.
 */
package com.brirenix.pool.rules;

import android.util.Log;

import com.brirenix.pool.engine.PoolAI;
import com.brirenix.pool.engine.PoolBall;
import com.privalor.basket.math.MathUtil;

public class VsaiRuleBase extends RuleImplBase {
	/**
	 * Static, so every instance shares it: players with an index below this count are reported as
	 * type 0 by getPlayerType, and the rest as type 1.
	 */
	static public int not_ai_player_count = 2;
	/**
	 * Scratch outputs of the check* helpers: each call overwrites them, so a caller must read them
	 * right after the call that set them.
	 */
	float angle;
	/**
	 * Set by checkRoad to the first ball found in the path; checkStraightShot reads it right after
	 * a failed checkRoad to choose which way to turn.
	 */
	int blocker;
	float cosda;
	float strength;
	float tarx;
	float tary;
	/**
	 * The AI's fields shadow the outer ones, so this.x is the best choice so far and
	 * VsaiRuleBase.this.x is the last helper result.
	 */
	PoolAI ai = new PoolAI() {
		int target;
		float angle;
		float strength;
		float cosda;
		float tarx;
		float tary;
		float score;
		// 3 : Pot direct
		// 2 : Pot by block
		// 1 : Hit direct or by block
		// 0 : Hit ignoring blockers
		// -1 : Nothing found
		int level;
		// Best level already found during freeball sampling; think gives up (level -1) once it
		// cannot beat it. Outside sampling it is -1 or the default 0, so every level is searched.
		int maxlevel;
		// Set during freeball sampling to silence the per-candidate logs that think would write
		// for each trial position.
		boolean ignoreLog = false;
		
		@Override
		public float getAngle() {
			return angle;
		}

		@Override
		public float getStrength() {
			return strength;
		}

		@Override
		public void think(PoolRule.RoundState state, PoolBall []balls) {
			Log.d("Basket", "Thinking for shoot");
			// Level 1 and level 0 never overwrite strength, so those shots keep the maximum
			// strength.
			strength = getMaxStrength();
			boolean first = true;
			int target = 0, hole = 0;
			float resultscore = 0.0f;
			// Level 3
			for (int i=1; i<balls.length; i++) {
				// Balls from index 1 up are candidate targets; index 0 is the cue ball.
				if (!balls[i].isAvailable || !isAvailableTarget(state, balls, i))
					continue;
				for (int j=0; j<quickholesPosition.length/2; j++) {
					float score = checkStraightPot(balls, i, j);
					if (score<0) 
						continue;
					// Keeps the candidate with the larger cosine, which is the thinner cut; a
					// cosda of 0.9 replaces 0.6. The returned length is stored but plays no part
					// in this choice.
					if (first || VsaiRuleBase.this.cosda>this.cosda) {
						resultscore = score;
						this.strength = VsaiRuleBase.this.strength;
						this.angle = VsaiRuleBase.this.angle;
						this.cosda = VsaiRuleBase.this.cosda;
						target = i;
						hole = j;
						first = false;
					}
				}
			}
			if (!first) {
				level = 3;
				this.target = target;
				if (!ignoreLog)
					Log.d("Pool", "Try potting ball " + target + "into hole" + hole);
				if (difficulty < 2)
					adjustDifficulty();
				return;
			}
			// This is only true during freeball sampling once a placement with a direct pot has
			// been found; a lower level could not replace it.
			if (maxlevel >= 3) {
				level = -1;
				return;
			}
			// Level 2
			if (difficulty >= 2) {
				// Cushion pots are only searched at difficulty 2 and above.
				for (int i=1; i<balls.length; i++) {
					if (!balls[i].isAvailable || !isAvailableTarget(state, balls, i))
						continue;
					for (int j=0; j<quickholesPosition.length/2; j++) {
						float score = checkPotByBlocker(balls, i, j);
						if (score<0) 
							continue;
						if (first || VsaiRuleBase.this.cosda>this.cosda) {
							resultscore = score;
							this.strength = VsaiRuleBase.this.strength;
							this.angle = VsaiRuleBase.this.angle;
							this.cosda = VsaiRuleBase.this.cosda;
							target = i;
							hole = j;
							first = false;
						}
					}
				}
				if (!first) {
					level = 2;
					if (difficulty < 2)
						adjustDifficulty();
					this.target = target;
					if (!ignoreLog)
						Log.d("Pool", "Try potting ball " + target + "into hole" + hole + " by hit block once.");
					return;
				}
			}

			if (maxlevel >= 2) {
				level = -1;
				return;
			}
			// Level 1
			for (int i=1; i<balls.length; i++) {
				// Picks the available target whose reported distance is smallest;
				// checkStraightShot may rotate the aim around a blocking ball.
				if (!balls[i].isAvailable || !isAvailableTarget(state, balls, i))
					continue;
				float score = checkStraightShot(balls, i, true);
				if (score<=0) 
					continue;
				if (first || score<resultscore) {
					resultscore = score;
					this.angle = VsaiRuleBase.this.angle;
					target = i;
					first = false;
				}
			}
			if (!first) {
				level = 1;
				// Kept so that thinkFreeball can compare level 1 placements by distance.
				score = resultscore;
				this.target = target;
		
				if (difficulty < 2)
					adjustDifficulty();
				if (!ignoreLog)
					Log.d("Pool", "Try hitting ball " + target +" directly");
				return;
			}
			if (difficulty >= 2) {
				// Cushion hits are only tried at difficulty 2 and above, after no direct hit was
				// found.
				for (int i=1; i<balls.length; i++) {
					if (!balls[i].isAvailable || !isAvailableTarget(state, balls, i))
						continue;
					float score = checkShotByBlocker(balls, i);
					if (score<=0) 
						continue;
					if (first || score<resultscore) {
						resultscore = score;
						this.angle = VsaiRuleBase.this.angle;
						target = i;
						first = false;
					}
				}
				if (!first) {
					level = 1;
					score = resultscore;
					this.target = target;
			
					if (difficulty < 2)
						adjustDifficulty();
					if (!ignoreLog)
						Log.d("Pool", "Try hitting ball " + target +" by hit block once.");
						
					return;
				}
			}
			if (maxlevel >= 1) {
				level = -1;
				return;
			}
			
			// Level 0
			level = 0;
			// Level 0 aims straight at the nearest target and ignores any blocking balls. It
			// neither changes strength nor adds random error.
			for (int i=1; i<balls.length; i++) {
				if (!balls[i].isAvailable || !isAvailableTarget(state, balls, i))
					continue;
				float score = checkStraightShot(balls, i, false);
				if (score<=0) 
					continue;
				if (first || score<resultscore) {
					resultscore = score;
					this.angle = VsaiRuleBase.this.angle;
					target = i;
					first = false;
				}
			}
			if (!first) {
				Log.d("Pool", "Try hitting ball " + target);
				return;
			}
			level = -1;
			// No target at all: the angle is a random value in [0, 360).
			this.angle = 360.0f * rand.nextFloat();
			Log.d("Pool", "No available target, Random click");
		}
		
		// Adds aiming error of up to ±0.5 at difficulty 0 and ±0.2 otherwise, then raises strength
		// by 40% up to 4000. For example, 3000 becomes 4200, which is then capped to 4000.
		private void adjustDifficulty() {
			if (difficulty == 0) {
				this.angle += rand.nextFloat() * 1.0f - (float) 0.5;
			}
			else {
				this.angle += rand.nextFloat() * 0.4 - 0.2f;
			}
			this.strength *= 1.4f;
			if (this.strength>4000)
				this.strength = 4000;
		}

		@Override
		public float getTarX() {
			return tarx;
		}

		@Override
		public float getTarY() {
			return tary;
		}
		
		// Unless isUnderlineFreeball holds, it first tries placements directly behind a pottable
		// ball and keeps the one with the shortest ball-to-pocket distance. Otherwise it samples
		// random legal placements and scores each one with think.
		@Override
		public void thinkFreeball(PoolRule.RoundState state, PoolBall []balls) {
			Log.d("Basket", "Thinking for freeball");
			this.strength = getMaxStrength();
			// We only consider pot
			float resultscore = 0.0f;
			int target = 0;
			boolean first = true;
			if (!isUnderlineFreeball(state)) {
				first = true;
				for (int i=1; i<balls.length; i++) {
					if (!balls[i].isAvailable || !isAvailableTarget(state, balls, i))
						continue;
					for (int j=0; j<quickholesPosition.length/2; j++) {
						float score = checkFreeballPot(balls, i, j);
						// The placement point comes from the helper's tarx and tary, and canPut
						// must accept it for the cue ball.
						if (score<0 || !canPut(balls, 0, VsaiRuleBase.this.tarx, VsaiRuleBase.this.tary)) 
							continue;
						if (first || score<resultscore) {
							resultscore = score;
							this.strength = VsaiRuleBase.this.strength;
							this.angle = VsaiRuleBase.this.angle;
							this.tarx = VsaiRuleBase.this.tarx;
							this.tary = VsaiRuleBase.this.tary;
							target = i;
							first = false;
						}
					}
				}
				if (!first) {
					Log.d("Pool", "Try potting ball " + target);
					return;
				}
			}
			// We consider put the ball into best place.
			maxlevel = -1;
			// Saved so the cue ball can be put back once sampling ends, because each sample moves
			// it.
			float oldx = balls[0].x, oldy = balls[0].y;
			// Samples x in [-1170, 1162) and y in [-550, 570). For an underline freeball, x is
			// limited to [-1170, -625).
			float xrange = 2332, yrange = 1120;
			if (isUnderlineFreeball(state)) {
				xrange = 545;
			}
			int i = 0;
			float bestcosda = 0;
			float beststrength = 0;
			float bestangle = 0;
			ignoreLog = true;
			// i counts failed samples in a row and is reset to 0 on every improvement, so the
			// search ends only after 30 misses in a row.
			while (i<30) {
				float x = rand.nextFloat() * xrange - (float) 1170;
				float y = rand.nextFloat() * yrange - (float) 550;
				if (!canPut(balls, 0, x, y)) {
					i ++;
					continue;
				}
				balls[0].x = x;
				balls[0].y = y;
				// think reads maxlevel and returns level -1 at once for any position that cannot
				// reach the current best level.
				think(state, balls);
				if (first) {
					// A sample is accepted if its level is higher than the best so far, or if it
					// ties at level 2 with a larger cosda, or ties at level 1 with a smaller
					// score. Because maxlevel starts at -1, the first sample that reaches level 0
					// or above is accepted.
					if (!( level > maxlevel || 
					    level == maxlevel && level == 2 && cosda > bestcosda || 
					    level == maxlevel && level == 1 && score < resultscore)) {
						i ++;
						continue;
					}
				}
				first = true;
				maxlevel = level;
				
				bestcosda = cosda;
				resultscore = score;
				beststrength = this.strength;
				bestangle = this.angle;
				target = this.target;
				this.tarx = x;
				this.tary = y;
				Log.d("Pool", "angle=" + this.angle);
				i = 0;
			}
			// If no sample was ever accepted, strength and angle both end at 0.
			this.strength = beststrength * (float) 1.25;
			this.angle = bestangle;
			ignoreLog = false;
			balls[0].x = oldx;balls[0].y = oldy;
			Log.d("Pool", "Freeball got level " + maxlevel);
			if (maxlevel == 1) {
				Log.d("Pool", "Try hitting ball " + target);
			}
			if (maxlevel >= 2) {
				Log.d("Pool", "Try potting ball " + target);
			}
			// Reset so that later normal think calls search every level again.
			maxlevel = -1;
		}
	};

	@Override
	public void onClick(PoolRule.RoundState state, PoolBall []balls) {
		state.state = STATE_RUNNING;
	}

	@Override
	public int getPlayerType(int playerIndex) {
		if (playerIndex < not_ai_player_count)
			return 0;
		return 1;
	}

	@Override
	public void setLose(PoolRule.RoundState state) {
		Log.d("Pool", "Player " + state.currentPlayer + " losed.");
		state.state = STATE_END;
		// Assumes exactly two players with indices 0 and 1, so the other player wins.
		state.winner = 1-state.currentPlayer;
	}

	public void switchPlayer(PoolBall balls[], PoolRule.RoundState state) {
		// Toggles between players 0 and 1; the balls are not used.
		state.currentPlayer = 1-state.currentPlayer;
	}

	@Override
	public void setWin(PoolRule.RoundState state) {
		Log.d("Pool", "Player " + state.currentPlayer + " win.");
		state.state = STATE_END;
		state.winner = state.currentPlayer;
	}
	
	@Override
	public int getPlayerCount() {
		return 2;
	}

	@Override
	public void setCurrentPlayer(PoolRule.RoundState state, int playerIndex) {
		state.currentPlayer = playerIndex;
	}
	
	@Override
	public PoolAI getAI() {
		return ai;
	}
	
	/**
	 * Subclasses return true to skip the pot placements and to limit random placement to the left
	 * part of the table.
	 */
	protected boolean isUnderlineFreeball(PoolRule.RoundState state) {
		return false;
	}
	
	/**
	 * Pocket centres stored as (x, y) pairs: the four corners and the middle of each long side.
	 */
	static final float[] quickholesPosition = { 
		-1225, -605,
		-1225, 625,
		0, -605,
		0, 625,
		1217, -605,
		1217, 625
	};
	
	/**
	 * Cushion segments stored as (ax, ay, bx, by): left, top, right and bottom.
	 */
	static final float[] quickblockersPosition = { 
		-1225, -605, -1225, 625,
		-1225, -605, 1217, -605,
		1217, -605, 1217, 625,
		-1225, 625, 1217, 625,
	};

	/**
	 * Returns the ball-to-pocket distance, or -1 if the ball's path to the pocket is blocked or
	 * there is less than two radii of room behind it. On success it sets tarx and tary to the cue
	 * placement, plus the angle and strength of the shot.
	 */
	protected float checkFreeballPot(PoolBall []balls, int ball, int hole) {
		PoolBall thisball = balls[ball];
		float tx = quickholesPosition[hole*2];
		float ty = quickholesPosition[hole*2+1];
		float dx = tx - thisball.x;
		float dy = ty - thisball.y;
		float lenv = MathUtil.sqrt(dx*dx+dy*dy);
		if (!checkRoad1(balls, tx, ty, ball, lenv)) {
			return -1;
		}
		// Unit vector from the pocket back through the ball, pointing to the side where the cue
		// ball will be placed.
		float vx = -dx/lenv;
		float vy = -dy/lenv;
		float r = balls[0].scale*2;
		float roadlen = -1;
		// Finds the nearest other ball that lies within two radii of that line behind the ball.
		for (int i=1; i<balls.length; i++) {
			if (i == ball || !balls[i].isAvailable)
				continue;
			float len = calcAimTargetWith(vx, vy, balls[i].x - balls[ball].x, balls[i].y - balls[ball].y, r);
			if (len>0 && (roadlen<0 || len<roadlen))
				roadlen = len;
		}
		float scale = balls[0].scale;
		// Check block.
		for (int i=0; i<quickblockersPosition.length/4; i++) {
			// Each segment is axis-aligned and runs in the positive direction, so the sum of its
			// components equals its length; for the left cushion this is 0 + 1230.
			float ax = quickblockersPosition[i*4];
			float ay = quickblockersPosition[i*4+1];
			float bx = quickblockersPosition[i*4+2];
			float by = quickblockersPosition[i*4+3];
			float babx = (bx - ax);
			float baby = (by - ay);
			float bablen = babx+baby;
			babx=babx/bablen;
			baby=baby/bablen;
			// Offset by the ball radius on the side facing the shot direction.
			float rl = baby*scale;
			float rt = -babx*scale;
			if (rl*vx + rt*vy < 0) {
				rl=-rl;rt=-rt;
			}
			float wax = ax - (thisball.x + rl);
			float way = ay - (thisball.y + rt);
			float len = workout(wax, way, babx, baby, vx, vy, bablen);
			if (len>0 && (roadlen<0 || len<roadlen))
				roadlen = len;
		}
		if (roadlen < scale*2)
			return -1;
		// The cue ball goes half of the free distance behind the ball, clamped to [2, 10] radii.
		// With roadlen 100 and scale 20, e is 50, which already lies inside [40, 200].
		float e = roadlen * 0.5f;
		float maxe = scale * 10.0f;
		if (e>maxe)
			e = maxe;
		float mine = scale * 2.0f;
		if (e<mine)
			e = mine;
		tarx = balls[ball].x + e*vx;
		tary = balls[ball].y + e*vy;
		// Aims from the placed cue ball towards the target ball, which is the reverse of v.
		this.angle = MathUtil.atan2(-vy, -vx);
		this.strength = MathUtil.sqrt((e+lenv) * getRollForce() * 20);

		if (this.strength > getMaxStrength())
			this.strength = getMaxStrength();

		return lenv;
	}
	
	/**
	 * Without a blocker check it only aims at the ball and returns the distance. With the check, a
	 * clear path returns the distance. A blocked path makes the aim turn in 0.1 steps away from
	 * the blocker until the target is still hit before any other ball, giving the distance to
	 * contact, or -1 once the target is no longer hit.
	 */
	protected float checkStraightShot(PoolBall []balls, int ball, boolean checkblocker) {
		float vx = balls[ball].x - balls[0].x;
		float vy = balls[ball].y - balls[0].y;
		float lenv = MathUtil.sqrt(vx*vx+vy*vy);
		if (checkblocker) {
			angle = MathUtil.atan2(vy, vx);
			if (checkRoad(balls, balls[ball].x, balls[ball].y, ball, lenv)) {
				return lenv;
			}
			// The sign of the cross product shows which side of the aim line the blocker is on;
			// the aim then turns the other way.
			float turndirect = 
					vx*(balls[blocker].y-balls[0].y)-
					vy*(balls[blocker].x-balls[0].x)>0?-0.1f:0.1f;
			int i;
			float r = balls[0].scale*2;
			float roadlen = 0;
			for (;;) {
				angle += turndirect;
				float vx1 = MathUtil.cos(angle);
				float vy1 = MathUtil.sin(angle);
				roadlen = calcAimTargetWith(vx1, vy1, balls[ball].x - balls[0].x, balls[ball].y - balls[0].y, r);
				if (roadlen<=0)
					return -1;
				for (i=1; i<balls.length; i++) {
					if (i == ball || !balls[i].isAvailable)
						continue;
					float len = calcAimTargetWith(vx1, vy1, balls[i].x - balls[0].x, balls[i].y - balls[0].y, r);
					if (len>=0 && len<roadlen)
						break;
				}
				if (i == balls.length)
					break;
			}
			return roadlen;
		} else {
			angle = MathUtil.atan2(vy, vx);
			return lenv;
		}
	}

	/**
	 * Tries a one-cushion hit on each of the four cushions by mirroring the cue ball across it.
	 * Returns the shortest mirrored distance and sets angle, or returns -1 if no cushion works.
	 */
	protected float checkShotByBlocker(PoolBall []balls, int ball) {
		boolean hit = false;
		float score = 0;
		for (int i=0; i<4; i++) {
			float fakemx = 0, fakemy = 0;
			float oldx = balls[0].x, oldy = balls[0].y;
			float mx = balls[0].x, my = balls[0].y;
			// Mirror the cue ball across a cushion.
			switch (i) {
			case 0: // Left cushion.
				// For example, a cue ball at x = -1000 mirrors to -1355.7, so the bounce x
				// computed below is (-1355.7 - 1000) / 2 = -1177.85.
				mx = -2355.7f - mx;
				break;
			case 1: // Top cushion.
				my = -1115.7f - my;
				break;
			case 2: // Right cushion.
				mx = 2339.7f - mx;
				break;
			case 3: // Bottom cushion.
				my = 1155.7f - my;
				break;
			}
			float dx = balls[ball].x - mx;
			float dy = balls[ball].y - my;
			switch (i) {
			case 0: // Left cushion.
			case 2: // Right cushion.
				// The bounce point is where the line from the mirror image to the target crosses
				// the middle between the real and mirrored coordinates.
				fakemx = (mx + balls[0].x)/2;
				fakemy = dy/dx * (fakemx -mx) + my;
				break;
			case 1: // Top cushion.
			case 3: // Bottom cushion.
				fakemy = (my + balls[0].y)/2;
				fakemx = dx/dy * (fakemy -my) + mx;
				break;
			}
			// Check if got pot hole.
			int j;
			for (j=0;j<6;j++) {
				float holex = quickholesPosition[j*2];
				float holey = quickholesPosition[j*2+1];
				float dx1 = holex - fakemx;
				float dy1 = holey - fakemy;
				// Compares squared distances, so bounce points this close to any pocket are
				// rejected.
				if (dx1*dx1+dy1*dy1<16167.123f)
					break;
			}
			if (j>=6) {
				float shotlen = MathUtil.sqrt(dx*dx+dy*dy);
				// Index -1 excludes no ball. Both path checks use the full mirrored distance as
				// the path length.
				if (!checkRoad(balls, fakemx, fakemy, -1, shotlen))
					continue;
				// Moves the cue ball to its mirror image so that checkRoad tests the path after
				// the bounce; it is restored on both branches.
				balls[0].x = mx;
				balls[0].y = my;
				if (!checkRoad(balls, balls[ball].x, balls[ball].y, ball, shotlen)) {
					balls[0].x = oldx;
					balls[0].y = oldy;
					continue;
				}
				balls[0].x = oldx;
				balls[0].y = oldy;
				switch (i) {
				case 0: // Left cushion.
				case 2: // Right cushion.
					// Flipping the mirrored component turns the aim at the mirror image into the
					// aim from the real cue ball towards the bounce point.
					dx = -dx;
					break;
				case 1: // Top cushion.
				case 3: // Bottom cushion.
					dy = -dy;
					break;
				}
				float newangle = MathUtil.atan2(dy, dx);
				if (hit && shotlen>=score)
					continue;
				angle = newangle;
				score = shotlen;
				hit = true;
			}
		}
		if (!hit)
			return -1;
		return score;
	}

	/**
	 * Ghost-ball pot: the contact point lies r (the sum of both radii) behind the ball on the
	 * pocket line. Returns the total travel length and sets angle, cosda and strength, or returns
	 * -1 if the cut is too thin, a path is blocked or the needed strength is above the maximum.
	 */
	protected float checkStraightPot(PoolBall []balls, int ball, int hole) {
		PoolBall thisball = balls[ball];
		float tx = quickholesPosition[hole*2];
		float ty = quickholesPosition[hole*2+1];
		float dx = tx - thisball.x;
		float dy = ty - thisball.y;
		float lenv = MathUtil.sqrt(dx*dx+dy*dy);
		if (!checkRoad1(balls, tx, ty, ball, lenv)) {
			return -1;
		}
		float r = balls[ball].scale + balls[0].scale;
		float hitx = thisball.x - dx/lenv * r;
		float hity = thisball.y - dy/lenv * r;
		
		float sdx = hitx - balls[0].x;
		float sdy = hity - balls[0].y;
		float sdlen = MathUtil.sqrt(sdx*sdx+sdy*sdy);
		float cosda = (dx*sdx+dy*sdy)/lenv/sdlen;
		// The direction is nearly 90 degrees off, ignore it
		if (cosda<0.1)
			return -1;
		
		if (!checkRoad(balls, hitx, hity, ball, sdlen))
			return -1;
		float len = lenv + sdlen;
		angle = MathUtil.atan2(sdy, sdx);
		this.cosda = cosda;
		// Dividing by cosda raises strength for thinner cuts; a cosda of 0.5 doubles the value
		// under the square root compared with a straight shot.
		this.strength = MathUtil.sqrt(getRollForce() * len * 20 / cosda);
		if (this.strength > getMaxStrength())
			return -1;
		return len;
	}
		
	/**
	 * Same contact point as checkStraightPot, but reached off one cushion through the mirrored cue
	 * ball. It keeps the cushion with the shortest total length and uses a factor of 30 instead of
	 * 20 for strength.
	 */
	protected float checkPotByBlocker(PoolBall []balls, int ball, int hole) {
		PoolBall thisball = balls[ball];
		float tx = quickholesPosition[hole*2];
		float ty = quickholesPosition[hole*2+1];
		float dx = tx - thisball.x;
		float dy = ty - thisball.y;
		float lenv = MathUtil.sqrt(dx*dx+dy*dy);
		if (!checkRoad1(balls, tx, ty, ball, lenv)) {
			return -1;
		}
		float r = balls[ball].scale + balls[0].scale;
		float hitx = thisball.x - dx/lenv * r;
		float hity = thisball.y - dy/lenv * r;
		
		// Ok, we can pot by mirror position
		float mindesit = 0;
		boolean found = false;
		for (int i=0; i<4; i++) {
			float fakemx = 0, fakemy = 0;
			float oldx = balls[0].x, oldy = balls[0].y;
			float mx = balls[0].x, my = balls[0].y;
			switch (i) {
			case 0: // Left cushion.
				mx = -2355.7f - mx;
				break;
			case 1: // Top cushion.
				my = -1115.7f - my;
				break;
			case 2: // Right cushion.
				mx = 2339.7f - mx;
				break;
			case 3: // Bottom cushion.
				my = 1155.7f - my;
				break;
			}

			float sdx = hitx - mx;
			float sdy = hity - my;
			float sdlen = MathUtil.sqrt(sdx*sdx+sdy*sdy);
			float cosda = (dx*sdx+dy*sdy)/lenv/sdlen;
			// The direction is nearly 90 degrees off, ignore it
			if (cosda<0.1)
				continue;
					
			switch (i) {
			case 0: // Left cushion.
			case 2: // Right cushion.
				fakemx = (mx + balls[0].x)/2;
				fakemy = sdy/sdx * (fakemx -mx) + my;
				break;
			case 1: // Top cushion.
			case 3: // Bottom cushion.
				fakemy = (my + balls[0].y)/2;
				fakemx = sdx/sdy * (fakemy -my) + mx;
				break;
			}
			// Check if got pot hole.
			int j;
			for (j=0;j<6;j++) {
				float holex = quickholesPosition[j*2];
				float holey = quickholesPosition[j*2+1];
				float dx1 = holex - fakemx;
				float dy1 = holey - fakemy;
				if (dx1*dx1+dy1*dy1<16167.123f)
					break;
			}
			// Skips this cushion when its bounce point lies near a pocket.
			if (j < 6)
				continue;
			
			if (!checkRoad(balls, fakemx, fakemy, -1, sdlen))
				continue;
			balls[0].x = mx;
			balls[0].y = my;
			if (!checkRoad(balls, hitx, hity, ball, sdlen)) {
				balls[0].x = oldx;
				balls[0].y = oldy;
				continue;
			}
			balls[0].x = oldx;
			balls[0].y = oldy;
			float len = lenv + sdlen;
			switch (i) {
			case 0: // Left cushion.
			case 2: // Right cushion.
				sdx = -sdx;
				break;
			case 1: // Top cushion.
			case 3: // Bottom cushion.
				sdy = -sdy;
				break;
			}
			float newangle = MathUtil.atan2(sdy, sdx);
			float newstrength = MathUtil.sqrt(getRollForce() * len * 30 / cosda);
			if (newstrength > getMaxStrength())
				continue;
			if (found && len>=mindesit)
				continue;
			angle = newangle;
			strength = newstrength;
			this.cosda = cosda;
			mindesit = len;
			found = true;
		}
		if (!found)
			return -1;

		return mindesit;
	}
	
	/**
	 * Reports whether the object ball can travel towards the point without passing within two
	 * cue-ball radii of another ball. It starts at index 1, so the cue ball never blocks, and
	 * violen must be the vector's length so that (vrn, vrm) is a unit vector.
	 */
	protected boolean checkRoad1(PoolBall []balls, float targetx, float targety, int target, float violen) {
		float vx = targetx - balls[target].x;
		float vy = targety - balls[target].y;
		float vrn = vx / violen;
		float vrm = vy / violen;
		float r = balls[0].scale*2;
		for (int i=1; i<balls.length; i++) {
			if (i == target || !balls[i].isAvailable)
				continue;
			float len = calcAimTargetWith(vrn, vrm, balls[i].x - balls[target].x, balls[i].y - balls[target].y, r);
			if (len>0 && len<violen)
				return false;
		}
		return true;
	}
	
	/**
	 * Like checkRoad1 but measured from the cue ball. It also rejects target points closer than
	 * one radius to the table bounds, and it records the first blocking ball found in blocker.
	 */
	protected boolean checkRoad(PoolBall []balls, float targetx, float targety, int target, float violen) {
		float vx = targetx - balls[0].x;
		float vy = targety - balls[0].y;
		float vrn = vx / violen;
		float vrm = vy / violen;
		float scale = balls[0].scale;
		if (targetx - scale < -1225 || targetx + scale > 1217 ||
		    targety - scale < -605 || targety + scale > 625)
			return false;
		float r = 2*scale;
		for (int i=1; i<balls.length; i++) {
			if (i == target || !balls[i].isAvailable)
				continue;
			float len = calcAimTargetWith(vrn, vrm, balls[i].x - balls[0].x, balls[i].y - balls[0].y, r);
			if (len>0 && len<violen) {
				blocker = i;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Solves |s·v - t| = r for the smaller s along the ray. For v = (1, 0), t = (100, 0) and r =
	 * 40: delta = 6400, so it returns (200 - 80) / 2 = 60. It returns -1 when the circle lies
	 * behind the ray or is missed, and a negative value when the origin is inside the circle,
	 * which callers filter out with len > 0.
	 */
	protected float calcAimTargetWith(float vx, float vy, float tx, float ty, float r) {
		float dot = vx*tx+vy*ty;
		if (dot < 0)
			return -1;
		float a = vx*vx+vy*vy;
		float b = 2 * dot;
		float c = tx*tx+ty*ty;
		float delta = b*b-4*a*(c-r*r);
		if (delta<0.0f)
			return -1;
		float deltasq = MathUtil.sqrt(delta);
		return (b-deltasq) / (2*a);
	}
	
	// Distance along (dirx, diry) to where the ray crosses the segment starting at offset (px, py)
	// with unit direction (vlx, vly) and the given length, or -1 if it misses.
	private static float workout(float px, float py, float vlx, float vly, float dirx, float diry, float vlength) {
		// Crossing both sides of s·dir = p + u·vl with vl gives s = k / m.
		float m = vly*dirx-vlx*diry;
		float k = px*vly-py*vlx;
		
		// The ray is nearly parallel to the segment, so no crossing is reported.
		if (Math.abs(m)<0.001)
			return -1;
		float lendir = k/m;
		if (lendir > 0) {
			// u, the position along the segment, must lie within [0, vlength] for the crossing to
			// count.
			float dot = (-px+dirx*lendir)*vlx+(-py+diry*lendir)*vly;
			if (0<=dot && dot<=vlength) 
				return lendir;
		}
		return -1;
	}
}
