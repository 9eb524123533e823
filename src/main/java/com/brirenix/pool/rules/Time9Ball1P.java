/*
 * Builds the nine-ball diamond rack for a one-player timed game and copies it onto the balls,
 * shuffling the middle balls on each reset. The static block lays out balls 1 to 9 in columns of
 * 1, 2, 3, 2 and 1 to the right of the cue ball at (-705, 0), then moves ball 9 to the centre.
 * Swaps persist in the shared table from one reset to the next.
 */
package com.brirenix.pool.rules;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.resources.Texture;

import java.util.Random;

public class Time9Ball1P extends TimeRuleBase {
	
	private static float[] ballsPos = {
		//first 10 balls for position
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
	};
	
	static
	{
		//make sure the position are in the right place.
		ballsPos[0] = -705.0f;
		ballsPos[1] = 0.0f;
		
		int index = 2;
		float tan30 = -MathUtil.sin(30.0f)*49.15f*2.0f;
		float cos30 = MathUtil.cos(30.0f)*49.15f*2.0f;
		for(int col=0; col<5; ++col)
		{
			for(int row=0; row<=col; ++row)
			{
				// Column 3 drops its two outer rows and column 4 keeps only its middle row,
				// turning the triangle into a diamond.
				if(col == 3)
				{
					if(row == 0 || row == col)
						continue;
				}
				if(col == 4 && row != 2)
					continue;
				
				ballsPos[index++] = 505.0f + cos30 * col; // x
				ballsPos[index++] = tan30 * col + row * 98.3f; // y
			}
		}
		
		// Ball 5 sat in the centre of column 2; after the swap, ball 9 is there and ball 5 is at
		// the back tip.
		swapPos(5, 9);
	}
	
	/**
	 * Hides the inherited rand for this class's static methods.
	 */
	static Random rand = new Random();
	
	public Texture getBallTexture(int ballID)
    {
    	if(ballID == 0)
			return ballWhite;
		return balls[ballID-1];
    }
	
	private static void swapPos(int i, int j)
	{
		float x = ballsPos[i*2];
		ballsPos[i*2] = ballsPos[j*2];
		ballsPos[j*2] = x;
		
		float y = ballsPos[i*2+1];
		ballsPos[i*2+1] = ballsPos[j*2+1];
		ballsPos[j*2+1] = y;
	}
	
	private static void resetBallsPos()
	{
		for(int i=2; i<=8; ++i)
		{
			// next falls in 2..i, so balls 2 to 8 are shuffled while ball 1 at the front and ball
			// 9 in the centre keep their places.
			int next = rand.nextInt(i-1)+2;
			if(i != next)
				swapPos(i, next);
		}
	}
	
	public static void reset9BallBalls(PoolBall[] balls)
	{
		resetBallsPos();
		
		for (int i = 0; i < balls.length && i<ballsPos.length; ++i)
		{
			balls[i].x = ballsPos[i * 2];
			balls[i].y = ballsPos[i * 2 + 1];

			balls[i].reset();
			balls[i].isAvailable = true;
			balls[i].setVisible(true);
		}
	}
	
	public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
		reset9BallBalls(balls);
	}
	
	public int getBallCount()
	{
		return 10;
	}
}
