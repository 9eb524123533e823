/*
 * Adds timed single-player scoring to the base rules: a two-minute clock, combo scoring for potted
 * balls, and time bonuses that shrink as matches and difficulty rise. onClick moves a round from
 * waiting to running, and onRoundOver moves it back. onRoundOver also removes balls that left the
 * table, respots the cue ball and ends the game once time runs out. In practice mode the clock is
 * stopped.
 */
package com.brirenix.pool.rules;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;

public class TimeRuleBase extends RuleImplBase {
	/**
	 * Seconds of bonus per full rack; the row is the difficulty and the column is the match count,
	 * so difficulty must be 0 to 2.
	 */
	public static int addTime[][] =
	{
		{ 480, 180, 120, 90, 60, 30 },
		{ 240, 180, 120, 90, 60, 30 },
		{ 180, 90,  60,  45, 30, 15 },
	};
	
	public int getHonorType(RoundState rs)
	{
		int type = 0;
		// Above 300000 gives type 2, above 180000 gives type 1, otherwise 0; the round time is
		// cleared as a side effect.
		if(rs.roundTime > 300000)
		{
			type = 2;
		}
		else if(rs.roundTime > 180000)
		{
			type = 1;
		}
		
		rs.roundTime = 0;
		return type;
	}
	
	public void addHonorScore(RoundState rs, int type)
	{
		int score = 0;
		switch(type)
		{
			case 0:
				score = 2000;
				break;
			case 1:
				score = 1000;
				break;
			case 2:
				score = 500;
				break;
		}
		
		// Shifted by match count, then by difficulty: type 0 at match 2 and difficulty 1 adds
		// 2000<<3 = 16000. Any type outside 0 to 2 adds 0.
		rs.playerScore[0] += score<<rs.matchCount<<difficulty;
	}
	@Override
	public RoundState createRoundState() 
	{
		RoundState rs = new RoundState();
		// One score slot, since getPlayerCount returns 1.
		rs.playerScore = new int[getPlayerCount()];
		
		return rs;
	}
	
	@Override
	public void resetRoundState(RoundState rs) 
	{
		rs.state = STATE_WAITING;

		rs.roundCount = 0;
		rs.currentPlayer = 0;
		rs.winner = -1;
		rs.combo = 0;
		rs.playerScore = new int[]{0};
		
		rs.counttime = isPractice ? false : true;
		// In milliseconds, which is why onPotBall multiplies its bonus seconds by 1000.
		rs.restTime = 1000*60*2;	// 2 minutes
		rs.totalGameTime = 0;
		rs.roundTime = 0;
		rs.combo = 0;
		rs.potInOneBreak = 0;
		rs.matchCount = 0;
	}
	public void onClick(RoundState rs, PoolBall[] balls) {
		// take shot.
		rs.state = STATE_RUNNING;
		rs.counttime = isPractice ? false : true;
		//started.
	}
	
	public void onRoundOver(RoundState rs, PoolBall[] balls, PoolHole[] holes) {
		for (int i = 0; i < balls.length; ++i)
		{
			// Balls whose centre left the playing area are taken out of play.
			if (balls[i].x < -1225.0f 
					|| balls[i].x > 1217.0f 
					|| balls[i].y < -605.0f
					|| balls[i].y > 625.0f) 
			{
				balls[i].isAvailable = false;
				balls[i].setVisible(false);
			}
		}
		
		rs.state = STATE_WAITING;
		// put freeball
		if(balls[0].isAvailable == false)
		{
			// In practice the player places the cue ball by hand; otherwise putBall moves it to
			// the nearest clear spot along the row.
			if(isPractice)
				rs.state = STATE_FREEBALL;
			putBall(rs, balls, 0, -705.0f,
					0.0f, isPractice);
		}
		
		//time over.
		if(rs.restTime <= 0)
		{
			// Checked after the respot, so running out of time overrides the free-ball state.
			rs.state = STATE_END;
		}
		
		rs.counttime = isPractice ? false : true;
		
		//clear combo
		if(rs.potInOneBreak == 0)
			rs.combo = 0;
		// The combo survives only if this shot potted at least one ball.
		rs.potInOneBreak = 0;
	}

	public void onTimeOver(RoundState rs, PoolBall[] balls) {
		// A shot in progress is left to finish; onRoundOver then ends the game because restTime is
		// no longer positive.
		if(rs.state != STATE_RUNNING)
			rs.state = STATE_END;
		rs.counttime = false;
	}

	//This func will be called when ball hit the holes.
	public boolean onPotBall(RoundState rs, int ballID, PoolBall[] balls, PoolHole hole) 
	{
		// Potting the cue ball scores nothing. Any other pot scores (combo*30+100)<<difficulty, so
		// combo 2 at difficulty 1 gives 160<<1 = 320.
		if(ballID ==0)
		{
			return false;
		}

		//get score
		rs.playerScore[0] += (rs.combo * 30 + 100)<<difficulty;
		rs.combo++;
		rs.potInOneBreak++;
		
		// Spreads a rack's bonus over its object balls: an 8-ball rack at difficulty 0, match 0,
		// adds 480*1000/15 = 32000 ms per pot. From matchCount 6 on, no time is added.
		if(rs.matchCount < addTime[difficulty].length)
			rs.restTime += addTime[difficulty][rs.matchCount]*1000/(balls.length-1);
		
		return false;
	}
	
	public void newMatch(RoundState rs, PoolBall[] balls, PoolHole[] holes)
	{
		rs.matchCount++;
	}

	//User put a freeball in the table if the point can put is true. 
	public void checkFreeballArea(RoundState rs, PoolBall freeball)
	{
		// Clamps the free ball's centre to the same box that onRoundOver uses.
		if(freeball.x < -1225.0f)
			freeball.x = -1225.0f;
		if(freeball.x > 1217.0f)
			freeball.x = 1217.0f;
		
		if(freeball.y < -605.0f)
			freeball.y = -605.0f;
		if(freeball.y > 625.0f)
			freeball.y = 625.0f;
	}
	
	public int getPlayerType(int index)
	{
		return 0;
	}
	public int getPlayerCount() 
	{
		return 1;
	}
}
