/*
 * Applies an arcade level's rules through RuleImplBase's hooks. init validates a level line, and
 * resetBalls and resetHoles then place the balls and set hole effects from it. onClick marks a
 * shot and onPotBall scores each object-ball pot and applies its hole's effect. onRoundOver then
 * settles the shot: it charges cues, picks a reward code and ends the level when cues run out with
 * balls left. The shot flag links onClick to onRoundOver, so settling without a shot charges
 * nothing.
 */
package com.brirenix.pool.rules;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.resources.Texture;

import java.util.Arrays;

/**
 * Arcade level: pot every object ball with the cues left in restTime. A shot that pots nothing
 * costs one cue, a potted cue ball two; a pot into an "add cue" hole gives one back and a pot into
 * a "minus ball" hole takes one more object ball off the table.
 * <p>
 * A level is one line of data/level_stage_&lt;stage&gt;.txt: groups split by ';', first the
 * balls as "number,x,y" (the first is the cue ball, number 0; the others 1..15), last the six
 * hole effects "e0,e1,e2,e3,e4,e5" (-1 none, 1 closed, 4 minus ball, 5 add cue).
 */
public class LevelRule extends RuleImplBase {
    
    public static final int INIT_CUE_COUNT = 6;
    
    public static final int EFFECT_HOLE_CLOSED = 1;
    public static final int EFFECT_MINUS_BALL = 4;
    public static final int EFFECT_ADD_CUE = 5;
    
    public interface EventListener {
        void onRoundOver(int result, int reward);
        
        void setTurn(int player);
        
        void roundOverAndMyTurn();
        
        void resetHoles(PoolHole[] holes);
    }
    
    private EventListener event_listener;
    
    /**
     * Default level: only the cue ball at (-705, 0) and no hole effects, kept until an init
     * succeeds.
     */
    private int[] numbers = {0};
    private float[] positions = {-705.0f, 0.0f};
    private int[] effects = {-1, -1, -1, -1, -1, -1};
    /**
     * Set by onClick and cleared when the shot is settled or the round data is reset.
     */
    private boolean shot = false;
    
    public void setEventListener(EventListener listener) {
        event_listener = listener;
    }
    
    /**
     * Reads one data line; false (and the previous level kept) when it is missing or malformed.
     */
    public boolean init(int stage, int level, String data) {
        if (data == null) {
            return false;
        }
        String[] groups = data.trim().split(";");
        // The last group holds the hole effects, so count is the number of balls. Example:
        // "0,-705,0;1,0,0;-1,-1,-1,-1,-1,-1" has 3 groups and 2 balls.
        int count = groups.length - 1;
        if (count < 2 || count > 30) {
            return false;
        }
        int[] n = new int[count];
        float[] pos = new float[count * 2];
        int[] e = new int[6];
        try {
            for (int i = 0; i < count; i++) {
                String[] f = groups[i].split(",");
                if (f.length != 3) {
                    return false;
                }
                n[i] = Integer.parseInt(f[0].trim());
                pos[i * 2] = Float.parseFloat(f[1].trim());
                pos[i * 2 + 1] = Float.parseFloat(f[2].trim());
                // The first ball must be number 0 and only the first. Numbers may repeat. Writing
                // the bounds as !(a && b) also rejects NaN positions.
                if ((i == 0) != (n[i] == 0) || n[i] < 0 || n[i] > 15
                        || !(pos[i * 2] >= -1177.85f && pos[i * 2] <= 1169.85f)
                        || !(pos[i * 2 + 1] >= -557.85f && pos[i * 2 + 1] <= 577.85f)) {
                    return false;
                }
            }
            String[] f = groups[count].split(",");
            if (f.length != 6) {
                return false;
            }
            for (int i = 0; i < 6; i++) {
                e[i] = Integer.parseInt(f[i].trim());
                if (e[i] != -1 && e[i] != EFFECT_HOLE_CLOSED && e[i] != EFFECT_MINUS_BALL && e[i] != EFFECT_ADD_CUE) {
                    return false;
                }
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        // The fields are replaced only after the whole line passes, so a failed parse leaves the
        // previous level intact.
        numbers = n;
        positions = pos;
        effects = e;
        return true;
    }
    
    @Override
    public int getBallCount() {
        return numbers.length;
    }
    
    @Override
    public int getPlayerCount() {
        return 3;
    }
    
    @Override
    public Texture getBallTexture(int slot) {
        // Maps a slot to its ball number, so repeated numbers share a texture.
        return super.getBallTexture(numbers[slot]);
    }
    
    @Override
    public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
        // balls.length must not exceed getBallCount, since positions holds two floats per parsed
        // ball.
        for (int i = 0; i < balls.length; i++) {
            balls[i].reset();
            balls[i].x = positions[i * 2];
            balls[i].y = positions[i * 2 + 1];
            balls[i].isAvailable = true;
            balls[i].setVisible(true);
        }
    }
    
    @Override
    public void resetHoles(PoolHole[] holes) {
        super.resetHoles(holes);
        // Only six effects exist, so at most six holes can be set.
        for (int i = 0; i < holes.length; i++) {
            holes[i].effect_type = effects[i];
            // a closed hole captures nothing
            holes[i].setVisible(effects[i] != EFFECT_HOLE_CLOSED);
        }
        if (event_listener != null) {
            event_listener.resetHoles(holes);
        }
    }
    
    @Override
    public boolean showTargetSign(RoundState rs) {
        return true;
    }
    
    @Override
    public RoundState createRoundState() {
        RoundState rs = new RoundState();
        // One score slot, matching the single index onPotBall adds to.
        rs.playerScore = new int[1];
        return rs;
    }
    
    @Override
    public void resetRoundState(RoundState rs) {
        Arrays.fill(rs.playerScore, 0);
        rs.roundCount = 0;
        rs.totalGameTime = 0;
        rs.roundTime = 0;
        rs.matchCount = 0;
        rs.potInOneBreak = 0;
        resetRoundStateData(rs);
    }
    
    @Override
    public void resetRoundStateData(RoundState rs) {
        rs.state = STATE_WAITING;
        rs.currentPlayer = 0;
        rs.winner = -1;
        rs.combo = 0;
        rs.counttime = false;
        rs.restTime = INIT_CUE_COUNT;
        shot = false;
    }
    
    @Override
    public void onClick(RoundState rs, PoolBall[] balls) {
        rs.state = STATE_RUNNING;
        rs.potInOneBreak = 0;
        rs.roundCount++;
        shot = true;
    }
    
    @Override
    public boolean onPotBall(RoundState rs, int ball, PoolBall[] balls, PoolHole hole) {
        // Potting the cue ball scores nothing here. Its penalty is applied in onRoundOver through
        // the cue ball's availability.
        if (ball == 0) {
            return false;
        }
        rs.combo++;
        rs.potInOneBreak++;
        // combo carries over between shots until a shot pots nothing. Example: pots scoring 1000,
        // 2000 and 3000 in a row total 6000.
        rs.playerScore[0] += rs.combo * 1000;
        if (hole.effect_type == EFFECT_ADD_CUE) {
            rs.restTime++;
            if (event_listener != null) {
                // Uses the round-over callback to report the new cue count with reward code 5.
                event_listener.onRoundOver(rs.restTime, EFFECT_ADD_CUE);
            }
        } else if (hole.effect_type == EFFECT_MINUS_BALL) {
            // Removes the highest-index object ball still in play and not in a hole. The loop
            // stops before index 0, so the cue ball is never removed. If no such ball remains,
            // nothing is removed.
            for (int i = balls.length - 1; i > 0; i--) {
                if (balls[i].isAvailable && balls[i].inHole == null) {
                    balls[i].prepareDisappear();
                    balls[i].isAvailable = false;
                    break;
                }
            }
            if (event_listener != null) {
                event_listener.onRoundOver(-1, EFFECT_MINUS_BALL);
            }
        }
        // no pot icon: GameScene keeps at most 20 of them and a level may hold 29 balls
        return false;
    }
    
    @Override
    public void onRoundOver(RoundState rs, PoolBall[] balls, PoolHole[] holes) {
        int left = 0;
        for (int i = 0; i < balls.length; i++) {
            // This box is 47.15 wider on each side than the bounds init accepts. Balls outside it
            // are taken out of play.
            if (balls[i].x < -1225.0f || balls[i].x > 1217.0f
                    || balls[i].y < -605.0f || balls[i].y > 625.0f) {
                balls[i].isAvailable = false;
                balls[i].setVisible(false);
            }
            if (i > 0 && balls[i].isAvailable) {
                left++;
            }
        }
        // Reward codes: 6 when no shot was made or exactly one ball was potted, 1 for a cue-ball
        // scratch, 0 for a shot that pots nothing, 2 for two pots and 3 for three or more.
        int reward = 6;
        if (!balls[0].isAvailable) {
            // The cue ball is put back even without a shot, but the two-cue charge applies only to
            // a real shot.
            putBall(rs, balls, 0, -705.0f, 0, false);
            if (shot) {
                rs.restTime -= 2;
                reward = 1;
            }
        } else if (shot && rs.potInOneBreak == 0) {
            rs.restTime--;
            reward = 0;
        } else if (shot && rs.potInOneBreak >= 2) {
            reward = rs.potInOneBreak >= 3 ? 3 : 2;
        }
        // A scratch that also potted balls keeps the combo. Only a shot with no pots resets it.
        if (shot && rs.potInOneBreak == 0) {
            rs.combo = 0;
        }
        shot = false;
        // Prevents a negative count. Example: 1 cue left and a scratch gives -1, which becomes 0.
        rs.restTime = Math.max(rs.restTime, 0);
        rs.state = STATE_WAITING;
        // With no object balls left, this method sets no winner and leaves the state waiting.
        if (left > 0 && rs.restTime == 0) {
            // out of cues with balls left: the level is lost
            rs.winner = 1;
            rs.state = STATE_END;
        }
        if (event_listener != null) {
            event_listener.onRoundOver(rs.restTime, reward);
        }
    }
    
    @Override
    public void checkFreeballArea(RoundState rs, PoolBall ball) {
        // Clamps placement to the same box onRoundOver uses, so a freshly placed ball is never
        // dropped at the next settle.
        ball.x = Math.max(-1225.0f, Math.min(1217.0f, ball.x));
        ball.y = Math.max(-605.0f, Math.min(625.0f, ball.y));
    }
}
