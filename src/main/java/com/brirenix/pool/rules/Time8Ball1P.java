/*
 * Builds and shuffles the fifteen-ball triangular rack for a one-player timed game and copies it
 * onto the balls. A static block fills a shared position table once, with ball 0 at (-705, 0) and
 * balls 1 to 15 in five columns to its right. Each reset then mirrors and shuffles that same table
 * in place, so each layout builds on the previous one.
 */
package com.brirenix.pool.rules;

import android.util.Log;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.math.MathUtil;

public class Time8Ball1P extends TimeRuleBase {

	public static float[] ballsPos = {
		//first 16 balls for position
		0.0f, 0.0f, 
		-200.0f, 0.0f,
		0.0f, 200.0f,
		200.0f, 0.0f,
		0.0f, -200.0f,
		-350.0f, 0.0f,
		350.0f, 0.0f,
		-500.0f, 0.0f,
		500.0f, 0.0f,
		-650.0f, 0.0f,
		650.0f, 0.0f,
		-800.0f, 0.0f,
		800.0f, 0.0f,
		
		-950.0f, 0.0f,
		950.0f, 0.0f, 
		-1100.0f, 0.0f,
		1100.0f, 0.0f
	};
	
	static
	{
		// make sure the position are in the right place.
		ballsPos[0] = -705.0f;
		ballsPos[1] = 0.0f;

		int index = 2;
		// Row spacing 98.3 is twice 49.15; these two values set each column's x step and starting
		// y.
		float tan30 = -MathUtil.sin(30.0f) * 49.15f * 2.0f;
		float cos30 = MathUtil.cos(30.0f) * 49.15f * 2.0f;
		float randomNum = 1.0f;
		for (int col = 0; col < 5; ++col) {
			for (int row = 0; row <= col; ++row) {
				
				float odd = 0.0f;
				if(col%2 == 0)
				{
					// In even columns, balls further from the middle row are pulled back one unit
					// per row of distance.
					odd = -Math.abs(row-col/2)*1.0f;
				}
				// Each coordinate gets jitter in [-0.5, 0.5) scaled by randomNum.
				ballsPos[index++] = 505.0f + cos30 * col + odd + rand.nextFloat()*randomNum-0.5f*randomNum; // x
				ballsPos[index++] = tan30 * col + row * 98.3f + rand.nextFloat()*randomNum-0.5f*randomNum; // y
			}
		}

		// Each call swaps the x,y pairs of two ball IDs.
		swapPos(5, 8);
		swapPos(2, 10);
		swapPos(6, 11);
		swapPos(7, 14);
	}

	public static void swapPos(int i, int j) {
		float x = ballsPos[i * 2];
		ballsPos[i * 2] = ballsPos[j * 2];
		ballsPos[j * 2] = x;

		float y = ballsPos[i * 2 + 1];
		ballsPos[i * 2 + 1] = ballsPos[j * 2 + 1];
		ballsPos[j * 2 + 1] = y;
	}

	private static void resetBallsPos() {
		
		// Mirrors every rack ball in y on each call, so successive resets alternate sides.
		for(int i=1; i<=15; ++i)
			ballsPos[i*2+1] = -ballsPos[i*2+1];
		
		//swap balls 1-7 with 9-15
		if(rand.nextBoolean())
			for (int i = 1; i <= 7; ++i) {
				swapPos(i, i + 8);
			}
		
		// Shuffles balls 1 to 7 and balls 9 to 15 within their groups, swapping each with a random
		// earlier slot; ball 8 and the cue ball never move.
		for (int i = 1; i <= 7; ++i) {
			int next = rand.nextInt(i) + 1;
			if (i != next)
				swapPos(i, next);
			
			next = rand.nextInt(i)+1;
			if(i != next)
				swapPos(i+8, next+8);
		}
	}

	public static float[] generateBallPos()
	{
		resetBallsPos();
		// Returns the shared table itself, which the next reset overwrites.
		return ballsPos;
	}
	
	public static void reset8BallBalls(PoolBall[] balls)
	{
		resetBallsPos();
		
		// One coin flip mirrors all balls; the cue ball at y 0 stays where it is.
		boolean flip = rand.nextBoolean();
		
		for (int i = 0; i < balls.length && i<ballsPos.length; ++i)
		{
			balls[i].x = ballsPos[i * 2];
			balls[i].y = ballsPos[i * 2 + 1];
			
			if(flip)
			{
				balls[i].y = -balls[i].y;
			}

			balls[i].reset();
			balls[i].isAvailable = true;
			balls[i].setVisible(true);
			
			Log.w("dis", "pos: "+balls[i].x+"  "+balls[i].y);
		}
	}
	
	public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
		reset8BallBalls(balls);
	}
	
	public int getBallCount()
	{
		return 16;
	}
}
