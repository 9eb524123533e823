/*
 * Applies nine-ball rules, where the lowest-numbered ball left is the only legal first contact and
 * potting the 9 ends the game. onHitBall, onPotBall and onHitBlocker record each shot in
 * GameRoundState. onRoundOver judges that record, decides win, loss, foul or turn change, then
 * clears it. campstate leaves break-off after the first judged shot and limits ball-in-hand
 * placement on the break.
 */
package com.brirenix.pool.rules;

import android.util.Log;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolBlocker;
import com.brirenix.pool.engine.PoolHole;

import java.util.Arrays;

public class Vsai9Ball extends VsaiRuleBase {

	private static final int CAMP_STATE_BREAKOFF = 0;
	private static final int CAMP_STATE_NORMAL = 1;

	/**
	 * Holds per-shot fields cleared by onRoundOver, plus break state and foul counts that last
	 * across shots; createRoundState sizes foulCount by getPlayerCount.
	 */
	public class GameRoundState extends RoundState {
		
		/**
		 * A mark for a foul in this round.
		 */
		public boolean fouled;
		
		/**
		 * The first hit ball of this round, -1 if nothing hit.
		 */
		public int firsthit;

		/**
		 * The count of balls potted in this round.
		 */
		public int potcount;

		/**
		 * The count of blockers hit.
		 */
		public int blockcount;
		
		/**
		 * The 9 ball is potted.
		 */
		public boolean pooledball9;
		
		/**
		 * Break-off or normal play.
		 */
		public int campstate;
		
		/**
		 * Consecutive foul count of each player.
		 */
		public int foulCount[];

	}

	@Override
	public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
		Time9Ball1P.reset9BallBalls(balls);
	}

	@Override
	public int getBallCount() {
		return 10;
	}

	@Override
	public boolean isAvailableTarget(RoundState rs, PoolBall[] balls, int target) {
		if (target == 0) {
			return false;
		}

		// A target is legal only if every lower-numbered ball is gone: with 1 and 2 potted, target
		// 3 passes but target 5 fails while 3 remains; the cue ball never qualifies.
		for (int i = 1; i < target; i++) {
			if (balls[i].isAvailable) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean showTargetSign(RoundState rs) {
		return true;
	}

	@Override
	public RoundState createRoundState() {
		GameRoundState rs = new GameRoundState();
		rs.playerScore = new int[getPlayerCount()];
		rs.foulCount = new int[getPlayerCount()];
		return rs;
	}

	@Override
	protected boolean isUnderlineFreeball(RoundState _rs) {
		GameRoundState rs = (GameRoundState) _rs;
		return rs.campstate == CAMP_STATE_BREAKOFF;
	}

	@Override
	public void resetRoundState(RoundState _rs) {
		// The game begins with ball in hand; with exactly one non-AI player, the starting player
		// is drawn from 0 and 1.
		_rs.state = STATE_FREEBALL;
		_rs.roundCount = 0;
		_rs.currentPlayer = not_ai_player_count == 1 ? rand.nextInt(2) : 0;
		_rs.winner = -1;
		_rs.combo = 0;
		Arrays.fill(_rs.playerScore, 0);
		_rs.counttime = false;
		_rs.totalGameTime = 0;
		_rs.roundTime = 0;
		_rs.combo = 0;
		_rs.potInOneBreak = 0;
		_rs.matchCount = 0;
		_rs.lastFouledPlayer = -1;

		GameRoundState rs = (GameRoundState) _rs;
		rs.fouled = false;
		rs.firsthit = -1;
		rs.potcount = 0;
		rs.blockcount = 0;
		rs.pooledball9 = false;
		rs.campstate = CAMP_STATE_BREAKOFF;
		Arrays.fill(rs.foulCount, 0);
	}

	@Override
	public void onRoundOver(RoundState _rs, PoolBall[] balls, PoolHole[] holes) {
		for (int i = 0; i < balls.length; i++) {
			if (balls[i].x < -1225.0f || balls[i].x > 1217.0f || balls[i].y < -605.0f
					|| balls[i].y > 625.0f) {
				balls[i].isAvailable = false;
				balls[i].setVisible(false);
			}
		}

		_rs.state = STATE_WAITING;
		GameRoundState rs = (GameRoundState) _rs;

		if (rs.campstate == CAMP_STATE_BREAKOFF) {
			// On the break a foul needs both nothing potted and fewer than three blocker hits;
			// campstate leaves break-off even after a foul.
			if (rs.potcount == 0 && rs.blockcount < 3) {
				rs.fouled = true;
			}

			rs.campstate = CAMP_STATE_NORMAL;
		}

		// player pooled 9 ball
		if (rs.pooledball9) {
			// The early return skips the flag clearing at the end.
			if (rs.fouled) {
				_rs.lastFouledPlayer = _rs.currentPlayer;
				setLose(rs);
			} else {
				setWin(rs);
			}

			return;
		}

		// 9 ball left the table without being potted, put it back on table
		if (!balls[9].isAvailable) {
			// The 9 is respotted at x 590.1303; the shot is then judged as any other.
			putBall(_rs, balls, 9, 590.1303f, 0, false);
		}

		// no balls potted and no blocker hit
		if (rs.potcount == 0 && rs.blockcount == 0) {
			rs.fouled = true;
		}

		// no ball hit (firsthit == -1)
		if (rs.firsthit == -1) {
			rs.fouled = true;
		}

		// cueball potted, put it back on table.
		if (!balls[0].isAvailable) {
			rs.fouled = true;
			putBall(_rs, balls, 0, -705.0f, 0, true);
		}

		// A clean shot resets the shooter's count to zero, so foulCount holds consecutive fouls.
		if (rs.fouled) {
			_rs.lastFouledPlayer = _rs.currentPlayer;
			rs.foulCount[rs.currentPlayer]++;
		} else {
			rs.foulCount[rs.currentPlayer] = 0;
		}

		// A foul gives ball in hand to the opponent, and a clean shot without a pot passes the
		// turn. A clean shot that potted keeps the same player.
		if (rs.fouled) {
			Log.d("Pool", "Player fouled!");
			_rs.state = STATE_FREEBALL;
			switchPlayer(balls, rs);
		} else if (rs.potcount == 0) {
			switchPlayer(balls, rs);
		}

		// clear status
		rs.fouled = false;
		rs.firsthit = -1;
		rs.potcount = 0;
		rs.blockcount = 0;
		rs.pooledball9 = false;

	}

	@Override
	public boolean onPotBall(RoundState _rs, int ball, PoolBall[] balls,
                             PoolHole hole) {
		GameRoundState rs = (GameRoundState) _rs;

		// $ball was potted by player
		if (ball != 0) {
			if (ball == 9) {
				rs.pooledball9 = true;
			}

			// Every object ball counts toward potcount, the 9 included, whether or not it was the
			// legal target.
			rs.potcount++;
			return true;
		}

		// potting cue gonna cause foul
		rs.fouled = true;
		return false;
	}

	@Override
	public void newMatch(RoundState _rs, PoolBall[] balls, PoolHole[] holes) {
		GameRoundState rs = (GameRoundState) _rs;

		// clear status for a new match
		rs.campstate = CAMP_STATE_BREAKOFF;
		rs.fouled = false;
		rs.firsthit = -1;
		rs.potcount = 0;
		rs.blockcount = 0;
		rs.pooledball9 = false;
		Arrays.fill(rs.foulCount, 0);
	}

	@Override
	public void onHitBall(RoundState _rs, int ball1, int ball2, PoolBall[] balls) {
		// Only contacts involving the cue ball matter; ball1 is then set to the other ball.
		if (ball1 != 0 && ball2 != 0) {
			return;
		}

		GameRoundState rs = (GameRoundState) _rs;
		if (ball1 == 0) {
			ball1 = ball2;
		}

		// firsthit starts at -1, so only the first cue contact is recorded; it fouls if it was not
		// the lowest ball left.
		if (rs.firsthit <= 0) {
			rs.firsthit = ball1;

			if (!isAvailableTarget(_rs, balls, ball1)) {
				rs.fouled = true;
			}
		}
	}

	@Override
	public void onHitBlocker(RoundState _rs, int ball, int blocker,
			PoolBall[] balls, PoolBlocker[] blockers) {
		GameRoundState rs = (GameRoundState) _rs;
		// Feeds both the break rule and the no-pot foul check in onRoundOver.
		rs.blockcount++;
	}

	@Override
	public void checkFreeballArea(RoundState _rs, PoolBall ball) {
		// During break-off a placed ball is limited to x from -1225 to -612.5; afterwards it may
		// go anywhere in the table rectangle.
		if (((GameRoundState) _rs).campstate == CAMP_STATE_BREAKOFF) {
			if (ball.x < -1225.0f) {
				ball.x = -1225.0f;
			}

			if (ball.x > -612.5f) {
				ball.x = -612.5f;
			}

			if (ball.y < -605.0f) {
				ball.y = -605.0f;
			}

			if (ball.y > 625.0f) {
				ball.y = 625.0f;
			}
		} else {
			if (ball.x < -1225.0f) {
				ball.x = -1225.0f;
			}

			if (ball.x > 1217.0f) {
				ball.x = 1217.0f;
			}

			if (ball.y < -605.0f) {
				ball.y = -605.0f;
			}

			if (ball.y > 625.0f) {
				ball.y = 625.0f;
			}
		}
	}
}
