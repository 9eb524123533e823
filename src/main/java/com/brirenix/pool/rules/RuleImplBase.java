/*
 * Supplies the shared table geometry, pocket and cushion layouts, ball textures and a default set
 * of rule callbacks, most of them empty, that subclasses override. Coordinates are centred on the
 * table, and resetBlockers and resetHoles read the cushion segments and pocket circles from flat
 * float arrays. Ball placement goes through two methods: canPut only tests a spot, while putBall
 * moves a ball there. If the spot overlaps another ball, putBall slides it sideways along the same
 * row to the nearest clear gap. The static isPractice flag and the shared Random are read by the
 * timed subclasses.
 */
package com.brirenix.pool.rules;

import android.util.Log;

import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.engine.PoolAI;
import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolBlocker;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.resources.Texture;

import java.util.Random;

public class RuleImplBase implements PoolRule {
	
	public static boolean isPractice = false;
	/**
	 * Every table size is a multiple of this, so BALL_RADIUS is 47.15 and MAX_STRENGTH is 4000.
	 */
	final static float UNIT = 100.0f;//define the standard unit
	final public static float BALL_RADIUS = UNIT * 0.4715f;
	final public static float TABLE_WIDTH = UNIT * 28.10f; 
	final public static float TABLE_HEIGHT = UNIT * 15.30f;
	final public static float MAX_STRENGTH = UNIT * 40.0f; 
	//line segments: x1, y1, x2, y2
	final static float[] blockersPosition = {
		-1305.0f,	-665.0f,
		1305.0f,	-665.0f,
		-1305.0f,	-665.0f,
		-1305.0f,	665.0f,
		1305.0f,	-665.0f,
		1305.0f,	665.0f,
		-1305.0f,	665.0f,
		1305.0f,	665.0f,
		
		-1225.0f,	520.0f,
		-1225.0f,	-490.0f,
		-1120.0f,	-605.0f,
		-100.0f,	-605.0f,
		
		100.0f,		-605.0f,
		1120.0f,	-605.0f,
		1217.0f,	520.0f,
		1217.0f,	-500.0f,
		
		-1120.0f,	625.0f,
		-100.0f,	625.0f,
		100.0f,		625.0f,
		1120.0f,	625.0f
	};
	
	//x, y, radius of each hole
	final static float[] holePosition = 
	{
		0.0f,    	-628.0f, 	80.0f,
		-1220.0f,  	-600.0f, 	70.0f,
		1220.0f,   	-600.0f, 	70.0f, 
		0.0f,    	650.0f, 	80.0f,

		-1230.0f, 	630.0f,  	70.0f,
		1220.0f,  	630.0f,  	70.0f
	};
	/**
	 * Cue ball texture, returned for ball ID 0.
	 */
	Texture ballWhite;
	/**
	 * Textures for the numbered balls, where index 0 holds ball 1.
	 */
	Texture[] balls;
	Texture ballShadow;
	Texture ballHighlight;
	Texture circle;
	public int difficulty = 0;

	public RuleImplBase() 
	{
		//load textures
		ballWhite = PoolHelper.loadTexture(R.drawable.ballwhite);
		
		// Resources are in numeric order because getBallTexture maps ball ID n to index n-1.
		final int ID[] = { R.drawable.ball1, R.drawable.ball2, R.drawable.ball3,
				R.drawable.ball4,R.drawable.ball5, R.drawable.ball6, R.drawable.ball7,
				R.drawable.ball8, R.drawable.ball9,R.drawable.ball10, R.drawable.ball11,
				R.drawable.ball12, R.drawable.ball13,R.drawable.ball14, R.drawable.ball15 };

		balls = new Texture[ID.length];
		for(int i=0; i<balls.length; ++i)
			balls[i] = PoolHelper.loadTexture(ID[i]);

		ballShadow = PoolHelper.loadTexture(R.drawable.shadow);
		ballHighlight = PoolHelper.loadTexture(R.drawable.highlight);
		
		circle = PoolHelper.loadTexture(R.drawable.circle);
	}
		
	public float getBallRadius() {
		return RuleImplBase.BALL_RADIUS;
	}

	public float getTableWidth() {
		return RuleImplBase.TABLE_WIDTH;
	}

	public float getTableHeight() {
		return RuleImplBase.TABLE_HEIGHT;
	}

	public float getMaxStrength() {
		return RuleImplBase.MAX_STRENGTH;
	}

	public float getMinStrength() {
		// One twentieth of the maximum: 4000 / 20 = 200.
		return RuleImplBase.MAX_STRENGTH/20.0f;
	}

	public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
		
	}
	/**
	 * Shared by every rule instance and by the static rack shufflers of subclasses that do not
	 * declare their own.
	 */
	static Random rand = new Random();

	@Override
	public void newMatch(RoundState rs, PoolBall[] balls, PoolHole[] holes) {
		
	}

	@Override
	public int getBallCount() {
		return 0;
	}

	public Texture getBallTexture(int ballID)
	{
		// IDs 1 to 15 map to balls[0..14]; an ID above 15 or below 0 throws
		// ArrayIndexOutOfBoundsException.
		if(ballID == 0)
		{
			return ballWhite;
		}
		return balls[ballID-1];
	}
	
	public Texture getShadowTexture() {
		return ballShadow;
	}

	public Texture getHighlightTexture() {
		return ballHighlight;
	}

	public Texture getTargetTexture() {
		return circle;
	}

	public int getPlayerCount() {
		return 0;
	}

	public int getPlayerType(int index) {
		return 0;
	}

	public boolean isPVPMode() {
		return false;
	}

	public float getDefaultAimAngle() {
		return 0;
	}

	public float getForce() {
		return 1500.0f;
	}

	public float getRollForce() {
		return 100.0f;
	}

	public float getHoleGravity() {
		return 2000.0f;
	}

	public boolean isAvailableTarget(RoundState rs, PoolBall[] balls, int ballID) {
		return ballID != 0;
	}

	public void onHitBall(RoundState rs, int srcBallID, int destBallID,
			PoolBall[] balls) {

	}

	//On hit and bounce of the walls
    public void onHitBlocker(RoundState rs, int srcBallID, int blockerID, PoolBall[] balls, PoolBlocker[] blockers) {
    }
	public boolean onPotBall(RoundState rs, int ballID, PoolBall[] balls, PoolHole hole) {
		return false;
	}

	public void onPutFreeball(RoundState rs, PoolBall[] balls, int destBallID) {

	}

	public void onRoundOver(RoundState rs, PoolBall[] balls, PoolHole[] holes) {
		
	}

	public boolean canPut(PoolBall[] balls, int ballID, float x, float y) {
		// Keeps the whole ball inside the cushion lines at x -1225 and 1217, so the centre must
		// lie between -1177.85 and 1169.85.
		if (x - BALL_RADIUS < -1225.0f || x + BALL_RADIUS > 1217.0f)
			return false;

		if (y - BALL_RADIUS < -605.0f || BALL_RADIUS + y > 625.0f)
			return false;

		for (int i = 0; i < balls.length; ++i) {
			// skip itself
			if (i == ballID || balls[i].isAvailable == false)
				continue;

			float dx = balls[i].x - x;
			float dy = balls[i].y - y;
			// 8892.49 is 94.3 squared, twice BALL_RADIUS, so any overlap with an available ball
			// rejects the spot.
			if (dx * dx + dy * dy < 8892.49f)
				return false;
		}

		// Refuses the spot if its centre is closer to a pocket centre than the ball's scale field
		// plus that pocket's radius.
		for(int i=0; i<RuleImplBase.holePosition.length/3; ++i)
		{
			float dx = x-RuleImplBase.holePosition[i*3];
			float dy = y-RuleImplBase.holePosition[i*3+1];
			if(MathUtil.sqrt(dx*dx + dy*dy) < balls[ballID].scale + RuleImplBase.holePosition[i*3+2])
				return false;
		}

		return true;
	}
		
	public void putBall(RoundState rs, PoolBall[] balls, int ballID, float x,
			float y, boolean force) {

		// The ball is revived even if it was potted, so later placements count it in their overlap
		// checks.
		balls[ballID].reset();
		balls[ballID].setVisible(true);
		balls[ballID].isAvailable = true;
		//put the ball directly.
		if(force)
		{
			balls[ballID].x = x;
			balls[ballID].y = y;
			return;
		}
		
		int i;
		float dx, dy;
		for (i = 0; i < balls.length; ++i) {
			// skip itself
			if (i == ballID || balls[i].isAvailable == false)
				continue;

			dx = balls[i].x - x;
			dy = balls[i].y - y;
			// 9082.091 is 95.3 squared, slightly more than the 94.3 diameter that canPut uses, so
			// placed balls keep a small gap.
			if (dx * dx + dy * dy < 9082.091f)
				break;
		}

		// The loop ran to the end without a break, so the requested spot is clear and used
		// unchanged.
		if (i >= balls.length) {
			balls[ballID].x = x;
			balls[ballID].y = y;
			return;
		}
		
		// the spot is taken: find the nearest free place beside another ball on the same line
		float xPos = x, yPos = y;
		// xPos and yPos start at the request, so if no clear candidate is found the ball is left
		// at the overlapping spot.
		float dis = 0.0f;
		boolean found = false;
		// For each other ball j, tries the two points on row y that lie exactly 95.3 from j.
		// Example: j at (0,0) and a request at (10,0) give half = 95.3, so the candidates are 95.3
		// (85.3 away) and -95.3 (105.3 away), and 95.3 wins if it is clear.
		for (int j = 0; j < balls.length; ++j)
		{
			if (j == ballID || balls[j].isAvailable == false)
				continue;

			dy = balls[j].y - y;
			// Negative when j is more than 95.3 above or below the row, so no point on the row
			// touches it.
			float half = 9082.091f - dy*dy;
			if(half < 0.0f)
				continue;
			half = MathUtil.sqrt(half);
			// balls[ballID].x holds the candidate only temporarily; the final position is written
			// after the loop.
			balls[ballID].x = balls[j].x + half;
			balls[ballID].y = y;
			
			float newDis = Math.abs(balls[ballID].x - x);
			// Uses the same x limits as canPut; neither y nor the pockets are checked here.
			if(balls[ballID].x <= 1169.85f && balls[ballID].x >= -1177.85f
					&& (!found || newDis < dis))
			{
				// Ball j is left out because the candidate sits exactly on its spacing limit, and
				// rounding could count that as a hit.
				for (i = 0; i < balls.length; ++i) 
				{
					// skip itself
					if (i == ballID || i==j || balls[i].isAvailable == false)
						continue;
	
					dx = balls[i].x - balls[ballID].x;
					dy = balls[i].y - balls[ballID].y;
					if (dx * dx + dy * dy < 9082.091f)
						break;
				}
				// A candidate is kept only if it clears every other available ball.
				if(i >= balls.length)
				{
					xPos = balls[ballID].x;
					yPos = balls[ballID].y;
					dis = newDis;
					found = true;
					Log.d("Pool", "I'm here! ddr = "+newDis);
				}
			}
			
			// Second candidate, on the other side of ball j.
			balls[ballID].x = balls[j].x - half;
			newDis = Math.abs(balls[ballID].x - x);
			if(balls[ballID].x <= 1169.85f && balls[ballID].x >= -1177.85f
					&& (!found || newDis < dis))
			{
				for (i = 0; i < balls.length; ++i) 
				{
					// skip itself
					if (i == ballID || i==j || balls[i].isAvailable == false)
						continue;
	
					dx = balls[i].x - balls[ballID].x;
					dy = balls[i].y - balls[ballID].y;
					if (dx * dx + dy * dy < 9082.091f)
						break;
				}
				if(i >= balls.length)
				{
					xPos = balls[ballID].x;
					yPos = balls[ballID].y;
					dis = newDis;
					found = true;
					Log.d("Pool", "I'm here! ddr = "+newDis);
				}
			}
		}
		//done
		balls[ballID].x = xPos;
		balls[ballID].y = yPos;
		
	}
	
	//User put a freeball in the table if the point can put is true. 
	public void checkFreeballArea(RoundState rs, PoolBall freeball)
	{
		
	}

	public void onTimeOver(RoundState rs, PoolBall[] balls) {

	}

	public boolean showTargetSign(RoundState rs) {
		return false;
	}

	public void setWin(RoundState rs) {

	}

	public void setLose(RoundState rs) {

	}

	public int getClickTarget(RoundState rs) {
		return 0;
	}

	public int getAimTarget(RoundState rs) {
		// -1 means there is no aim target.
		return -1;
	}

	public int getHoleCount() {
		// 18 floats at three per pocket give 6.
		return RuleImplBase.holePosition.length / 3;
	}

	/**
	 * Reads pocket i from the table, so holes must hold at most getHoleCount entries or the index
	 * runs past the array.
	 */
	public void resetHoles(PoolHole[] holes) {
		for (int i = 0; i < holes.length; i++) {
			holes[i].setPosition(RuleImplBase.holePosition[i * 3],
					RuleImplBase.holePosition[i * 3 + 1]);
			// setSize takes a diameter, twice the stored radius.
			float d = 2.0f * RuleImplBase.holePosition[i * 3 + 2];
			holes[i].setSize(d, d);
			holes[i].effect_type = -1;
		}

	}
	
	/**
	 * Each blocker i takes the i-th four-float segment: the first four outline the outer rectangle
	 * and the next six are the inner cushion lines.
	 */
	public void resetBlockers(PoolBlocker[] blockers) {
		for (int i = 0; i < blockers.length; i++) 
		{
			blockers[i].setLinePosition (RuleImplBase.blockersPosition[i * 4],
					RuleImplBase.blockersPosition[i * 4 + 1], RuleImplBase.blockersPosition[i * 4 + 2],
					RuleImplBase.blockersPosition[i * 4 + 3]);
			
			blockers[i].force = 1200.0f;
		}
	}
	
	public int getBlockerCount()
	{
		// 40 floats at four per segment give 10.
		return blockersPosition.length/4;
	}

	public PoolAI getAI() 
	{
		return null;
	}

	public RoundState createRoundState() {
		return new RoundState();
	}

	public void setCurrentPlayer(RoundState rs, int i) {

	}

	public void resetRoundStateData(RoundState rs) {
		
	}

	public void resetRoundState(RoundState rs) {

	}

	public void onClick(RoundState rs, PoolBall[] balls) {

	}
}
