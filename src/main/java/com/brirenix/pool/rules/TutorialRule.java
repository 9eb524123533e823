/*
 * Runs a two-ball practice table. Only the cue ball and one object ball are placed; object-ball
 * pots score with a growing combo. After each shot, balls that left the table are removed, and the
 * game ends once no object ball remains. A lost cue ball is respotted and reported to the optional
 * listener.
 */
package com.brirenix.pool.rules;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.resources.Texture;

import java.util.Arrays;

public class TutorialRule extends RuleImplBase {
    
    /**
     * Copied into restTime by resetRoundState and newMatch; nothing else here reads it.
     */
    public static final int INIT_STAR_COUNT = 6;
    
    /**
     * May stay null; onRoundOver checks it before calling.
     */
    private LevelRule.EventListener event_listener;
    
    // 0: cue ball, 1: black ball.
    private int[] texture_id = {0, 8};
    
    //除了白球和黑8，其他球均隐藏在桌外
    private float[] ballsPos = {-705.0f, 0.0f,
            1149.0f, -532.0f};
    
    @Override
    public int getPlayerCount() {
        return 4;
    }
    
    public void setEventListener(LevelRule.EventListener listener) {
        event_listener = listener;
    }
    
    @Override
    public int getPlayerType(int player) {
        return 0;
    }
    
    @Override
    public float getDefaultAimAngle() {
        return 0.0f;
    }
    
    @Override
    public Texture getBallTexture(int number) {
        // Ball numbers map through texture_id, so ball 1 draws texture 8; any number other than 0
        // or 1 is outside the array and throws.
        return super.getBallTexture(texture_id[number]);
    }
    
    @Override
    public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
        // Every ball is hidden and made unavailable first, so balls beyond the placed pairs stay
        // out of play.
        for (int i = 0; i < balls.length; i++) {
            balls[i].reset();
            balls[i].isAvailable = false;
            balls[i].setVisible(false);
        }
        
        // ballsPos holds an (x, y) pair per ball
        for (int i = 0; i < balls.length && i * 2 + 1 < ballsPos.length; i++) {
            // Only complete pairs pass the bound: with four floats, ball 0 goes to (-705, 0), ball
            // 1 to (1149, -532), and i = 2 stops because 5 is not below 4.
            balls[i].x	= ballsPos[i * 2];
            balls[i].y	= ballsPos[i * 2 + 1];
            balls[i].isAvailable = true;
            balls[i].setVisible(true);
        }
    }
    
    @Override
    public int getBallCount() {
        return 2;
    }
    
    @Override
    public boolean isAvailableTarget(RoundState rs, PoolBall[] balls,
                                     int target) {
        return target != 0;
    }
    
    @Override
    public boolean showTargetSign(RoundState rs) {
        return true;
    }
    
    @Override
    public RoundState createRoundState() {
        RoundState rs = new RoundState();
        rs.playerScore = new int[getPlayerCount()];
        return rs;
    }
    
    @Override
    public void resetRoundState(RoundState rs) {
        rs.state = STATE_WAITING;
        rs.roundCount = 0;
        rs.currentPlayer = 0;
        rs.winner = -1;
        Arrays.fill(rs.playerScore, 0);
        rs.counttime = false;
        rs.totalGameTime = 0;
        rs.roundTime = 0;
        rs.combo = 0;
        rs.potInOneBreak = 0;
        rs.matchCount = 0;
        rs.restTime = INIT_STAR_COUNT;
    }
    
    @Override
    public void onClick(RoundState rs, PoolBall[] balls) {
        rs.state = STATE_RUNNING;
    }
    
    @Override
    public void onRoundOver(RoundState rs, PoolBall[] balls, PoolHole[] holes) {
        // Anything outside x -1225..1217 or y -605..625 counts as off the table and is removed
        // before counting; index 0 is the cue ball and is left out of ball_count.
        int ball_count = 0;
        for (int i = 0; i < balls.length; i++) {
            if (balls[i].x < -1225.0f || balls[i].x > 1217.0f
                    || balls[i].y < -605.0f
                    || balls[i].y > 625.0f) {
                balls[i].isAvailable = false;
                balls[i].setVisible(false);
            }
            
            /* count object balls still on the table */
            if (i > 0) {
                if (balls[i].isAvailable) {
                    ball_count++;
                }
                
            }
            
        }
        
        rs.state = STATE_WAITING;
        
            /* did all object balls potted? */
        if (ball_count == 0) {
            rs.state = STATE_END;
        }
        
        /* have player scratched (fall pocket)? if so, have to rack the cue */
        if (!balls[0].isAvailable) {
            // The respot passes the inherited isPractice flag, and the listener receives (-2, 0).
            putBall(rs, balls, 0, -705.0f, 0, isPractice);
            
            if (event_listener != null) {
                event_listener.onRoundOver(-2, 0);
            }
        }
    }
    
    @Override
    public boolean onPotBall(RoundState rs, int ball, PoolBall[] balls,
                             PoolHole hole) {
        if (ball != 0) {
            rs.combo++;
            rs.potInOneBreak++;
            // Combo is reset only on a cue-ball pot or in resetRoundState, so two object pots in a
            // row add 1000 then 2000, 3000 in all; only player 0 is scored.
            rs.playerScore[0] += rs.combo * 1000;
        } else {
            rs.combo = 0;
        }
        
        return false;
    }
    
    @Override
    public void newMatch(RoundState rs, PoolBall[] balls, PoolHole[] holes) {
        rs.restTime = INIT_STAR_COUNT;
        rs.matchCount++;
    }
    
    @Override
    public void onHitBall(RoundState rs, int ball1, int ball2, PoolBall[] balls) {
    
    }
    
    @Override
    public void checkFreeballArea(RoundState rs, PoolBall ball) {
        // Clamps a placed ball into the same rectangle onRoundOver uses, so a placed ball is never
        // judged off the table.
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
