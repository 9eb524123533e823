package com.brirenix.pool.rules;

import android.util.Log;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolBlocker;
import com.brirenix.pool.engine.PoolHole;

import java.util.Arrays;

public class Vsai8Ball extends VsaiRuleBase {
    public class GameRoundState extends RoundState {
        
        public boolean fouled;
              /* For store the first hit ball of the current step */
        
        public int firsthit;
              /* For store the first pot ball of the current step */
        
        public int firstpot;
              /* For store the count of balls poted in the current step */
        
        public int potcount;
              /* whether the '8' ball was potted in the current step */
        
        public boolean pooledball8;
              /* the count of blockers hit in the current step */
        public int blockcount;
              /* the camp of each player.
                 0: breaking
                 1: unknown
                 2: player 0 pots [1-7], player 1 pots [9-15]
                 3: player 1 pots [1-7], player 0 pots [9-15]
               */
        
        public int campstate;
              /* consecutive foul count of each player */
        
        public int[] foulCount;
        
    }
    
    /**
     * Cue ball 0 plus object balls 1 to 15; index 8 is the black.
     */
    public int getBallCount() {
        return 16;
    }
    
    public boolean showTargetSign(RoundState _rs) {
        GameRoundState rs = (GameRoundState)_rs;
        // No target sign is shown until the groups are decided (campstate 2 or 3).
        return !(rs.campstate == CAMP_STATE_BREAKOFF || rs.campstate == CAMP_STATE_OPEN);
    }
    
    public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
        Time8Ball1P.reset8BallBalls(balls);
    }
    
    public boolean isAvailableTarget(RoundState _rs, PoolBall[] balls,
                                     int target) {
        GameRoundState rs = (GameRoundState)_rs;
        /* first ball of the current player's group: 1 or 9 */
        int value = 9;
        
        switch (rs.campstate) {
        case CAMP_STATE_BREAKOFF://breaking
            return target != 0;
            
        case CAMP_STATE_OPEN://groups not decided yet
                //if there is only 8 ball left
            if (target == 8) {
                for (int i = 1; i <= 15; i++) {
                    if (i == 8) {
                        continue;
                    }
                    
                    if (balls[i].isAvailable) {
                        return false;
                    }
                }
                
                return true;
            }
            
            return target != 0;
            
        case CAMP_STATE_PLAYER1_COLOR://player 0 owns [1-7]
            if (rs.currentPlayer == 0) {
                value = 1;
            }
            
            break;
            
        case CAMP_STATE_PLAYER2_COLOR://player 1 owns [1-7]
            if (rs.currentPlayer == 1) {
                value = 1;
            }
            
            break;
            
        default:
            break;
        }
        
        // The black is a target only when all seven balls value..value+6 are off the table; with
        // value 9 that is balls 9 to 15.
        if (target == 8) {
            for (int i = 0; i < 7; i++) {
                if (balls[value + i].isAvailable) {
                    return false;
                }
            }
            
            return true;
        }
        
        // With value 9 this accepts 9..15; with value 1 it accepts 1..7, which leaves out 8.
        return target > value - 1 && target < value + 7;
    }
    
    public RoundState createRoundState() {
        GameRoundState rs = new GameRoundState();
        rs.playerScore = new int[getPlayerCount()];
        rs.foulCount = new int[getPlayerCount()];
        return rs;
    }
    
    protected boolean isUnderlineFreeball(RoundState _rs) {
        GameRoundState rs = (GameRoundState)_rs;
        return rs.campstate == CAMP_STATE_BREAKOFF;
    }
    
    public void resetRoundState(RoundState _rs) {
        _rs.state = STATE_WAITING;
        _rs.roundCount = 0;
        // With one human player the opening shooter is chosen at random; otherwise player 0
        // starts.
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
        
        GameRoundState rs = (GameRoundState)_rs;
        rs.campstate = CAMP_STATE_BREAKOFF;
        rs.fouled = false;
        rs.firsthit = -1;
        rs.firstpot = -1;
        rs.potcount = 0;
        rs.blockcount = 0;
        rs.pooledball8 = false;
        Arrays.fill(rs.foulCount, 0);
    }
    
    public void onRoundOver(RoundState _rs, PoolBall[] balls, PoolHole[] holes) {
        // Balls outside the rail box are taken out before any rule below reads isAvailable.
        for (int i = 0; i < balls.length; i++) {
            if (balls[i].x < -1225.0f || balls[i].x > 1217.0f
                    || balls[i].y < -605.0f
                    || balls[i].y > 625.0f) {
                balls[i].isAvailable = false;
                balls[i].setVisible(false);
            }
        }
        
        _rs.state = STATE_WAITING;
        GameRoundState rs = (GameRoundState)_rs;
        
        boolean camp_changed = false;
        
        /* first shot? */
        if (rs.campstate == CAMP_STATE_BREAKOFF) {
                /* in breaking state player failed to hit balls, it is a foul */
            if (rs.potcount == 0
                    && rs.blockcount
                    < 3) {
                rs.fouled = true;
            }
            
                /* 8 ball left the table on the break, rack the balls again */
            if (!balls[8].isAvailable) {
                Log.d("Pool", "Ball8 not available, reset balls.");
                resetBalls(balls, null);
                    /* reset flags */
                rs.fouled = false;
                rs.firsthit = -1;
                rs.firstpot = -1;
                rs.potcount = 0;
                rs.blockcount = 0;
                rs.pooledball8 = false;
                return;
            }
            
            // A fouled break leaves campstate 0 until the ball in hand is placed (onPutFreeball).
            if (!rs.fouled) {
                rs.campstate = CAMP_STATE_OPEN;
            }
            
            // Set even after a fouled break, so a ball potted on the break never decides the
            // groups.
            camp_changed = true;
        }
        
            /* did player pot the '8' ball? */
        if (rs.pooledball8) {
            // The black wins only when it is the sole valid pot of the shot and nothing was
            // fouled.
            if (rs.potcount > 1 || rs.fouled) {
                _rs.lastFouledPlayer = _rs.currentPlayer;
                setLose(rs);
            } else {
                setWin(rs);
            }
            
            return;
        }
        
            /* the '8' ball left the table without being potted */
        if (!balls[8].isAvailable) {
            _rs.lastFouledPlayer = _rs.currentPlayer;
            setLose(rs);
            return;
        }
        
            /* groups not decided yet and player potted a ball cleanly */
        if (!camp_changed && rs.campstate == CAMP_STATE_OPEN && rs.potcount
                > 0 && !rs.fouled) {
            int new_camp;
            
            if (rs.currentPlayer == 0) {
                new_camp = CAMP_STATE_PLAYER1_COLOR;
            } else {
                new_camp = CAMP_STATE_PLAYER2_COLOR;
            }
            
            Log.d("Pool", "rs.currentPlayer=" + rs.currentPlayer
                    + ", rs.firstpot="
                    + rs.firstpot);
            
                /* the first potted ball decides the new camp */
            if (rs.firstpot > 8) {
                new_camp = 5 - new_camp;
            }
            
            Log.d("Pool",
                    "Camp decided, " + (new_camp == CAMP_STATE_PLAYER1_COLOR ? "player"
                            : "ai")
                            + " pot color balls");
            rs.campstate = new_camp;
        }
        
            /* no balls potted and no blocker hit */
        if (rs.potcount == 0 && rs.blockcount == 0) {
            rs.fouled = true;
        }
        
            /* has player hit balls? (first hit ball == -1) */
        if (rs.firsthit == -1) {
            rs.fouled = true;
        }
        
        // Consecutive fouls are counted before the cue-ball check below, so a cue-ball pot not
        // already flagged elsewhere does not add to foulCount.
        if (rs.fouled) {
            _rs.lastFouledPlayer = _rs.currentPlayer;
            rs.foulCount[rs.currentPlayer]++;
        } else {
            rs.foulCount[rs.currentPlayer] = 0;
        }
        
            /* The cue ball is potted, put it back; this is a foul. */
        if (!balls[0].isAvailable) {
            // Respots the cue ball at x -705 on the centre line.
            putBall(_rs, balls, 0, -705.0f, 0, true);
            rs.fouled = true;
        }
        
        // Only a foul sets state 3; a clean shot without a pot just passes the turn.
        if (rs.fouled) {
            Log.d("Pool", "Player fouled!");
            _rs.state = STATE_FREEBALL;
            switchPlayer(balls, rs);
        } else if (rs.potcount == 0) {
            switchPlayer(balls, rs);
        }
        
            /* clear status */
        rs.fouled = false;
        rs.firsthit = -1;
        rs.firstpot = -1;
        rs.potcount = 0;
        rs.blockcount = 0;
        rs.pooledball8 = false;
    }
    
    public void onPutFreeball(RoundState _rs, PoolBall[] balls, int number) {
        GameRoundState rs = (GameRoundState)_rs;
        
        // Placing a free ball on the break ends the break phase.
        if (rs.campstate == CAMP_STATE_BREAKOFF) {
            rs.campstate = CAMP_STATE_OPEN;
        }
    }
    
    public void checkFreeballArea(RoundState _rs, PoolBall ball) {
        
        // During the break the free ball is kept behind x -612.5, the left quarter of the table
        // width.
        if (((GameRoundState)_rs).campstate == CAMP_STATE_BREAKOFF) {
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
    
    public boolean onPotBall(RoundState _rs, int ball, PoolBall[] balls,
                             PoolHole hole) {
        GameRoundState rs = (GameRoundState)_rs;
        boolean retval = false;
        
        if (ball != 0) {
                /* firstpot: for record the first pot ball of current step */
            if (rs.firstpot < 0) {
                rs.firstpot = ball;
            }
            
                /* potted a valid target ball */
            if (isAvailableTarget(_rs, balls, ball)) {
                rs.potcount++;
                
                retval = true;
            }
            
            if (ball == 8) {
                    /* potting the '8' ball while it is not a valid target is a foul */
                if (!isAvailableTarget(_rs, balls, 8)) {
                    rs.fouled = true;
                }
                
                rs.pooledball8 = true;
            }
        } else /* foul by potting cue ball */ {
            rs.fouled = true;
        }
        
        return retval;
    }
    
    public void newMatch(RoundState _rs, PoolBall[] balls, PoolHole[] holes) {
        GameRoundState rs = (GameRoundState)_rs;
        /* clear status */
        rs.campstate = CAMP_STATE_BREAKOFF;
        rs.fouled = false;
        rs.firsthit = -1;
        rs.firstpot = -1;
        rs.potcount = 0;
        rs.blockcount = 0;
        rs.pooledball8 = false;
        Arrays.fill(rs.foulCount, 0);
    }
    
    public void onHitBall(RoundState _rs, int ball1, int ball2,
                          PoolBall[] balls) {
        // Only contacts involving the cue ball matter; object-on-object hits are ignored.
        if (ball1 != 0 && ball2 != 0) {
            return;
        }
        
        GameRoundState rs = (GameRoundState)_rs;
        
        if (ball1 == 0) {
            ball1 = ball2;
        }
        
            /* only the first ball hit by the cue ball counts */
        if (rs.firsthit <= 0) {
            rs.firsthit = ball1;
            
                /* the first hit could hit an invalid ball which leads
                 to a foul */
            if (!isAvailableTarget(_rs, balls, ball1)) {
                rs.fouled = true;
            }
        }
    }
    
    public void onHitBlocker(RoundState _rs, int ball, int blocker,
                             PoolBall[] balls, PoolBlocker[] blockers) {
        GameRoundState rs = (GameRoundState)_rs;
        // Blocker hits count for the break rule and against the no-contact foul.
        rs.blockcount++;
    }
}
