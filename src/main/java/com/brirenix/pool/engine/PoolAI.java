/*
 * Contract for a computer player: two think methods take the round state and the balls, and four
 * getters return floats.
 */
package com.brirenix.pool.engine;

import com.brirenix.pool.rules.PoolRule;

public interface PoolAI {

	void think(PoolRule.RoundState state, PoolBall[] balls);
	void thinkFreeball(PoolRule.RoundState state, PoolBall[] balls);
	
	float getAngle();
	float getStrength();
	float getTarX();
	float getTarY();
}
