/*
 * Applies eight-ball rules to a two-player match by reacting to shot events and rewriting the
 * shared round state. initBallPos loads ball positions from protocol records, and resetBalls later
 * applies them. onClick clears the per-shot tallies and marks the shot running; onHitBall,
 * onPotBall and onHitBlocker then record the first ball touched, the first ball potted, the legal
 * pots and the blocker touches. onRoundOver judges those tallies in a fixed order (break, 8-ball
 * outcome, group assignment, fouls, turn change) and then clears them. Turn changes and results go
 * to the event listener and, depending on ItemManager.is_oppo_robot, to NetManager.
 */
package com.brirenix.pool.rules;

import android.annotation.SuppressLint;
import android.util.Log;

import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolBlocker;
import com.brirenix.pool.engine.PoolHole;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetManager;
import com.zentelio.proto.PoolProto;
import com.zentelio.utils.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PVP8Ball extends VsaiRuleBase {
    
    /**
     * Protocol ball records from the last initBallPos; once set, its size is what getBallCount
     * reports.
     */
    private List<PoolProto.CCBall> ballList;
    /**
     * Receives turn, result and group notifications; every call site checks it for null, so
     * leaving it unset only silences those notifications.
     */
    private LevelRule.EventListener event_listener;
    
    public void setEventListener(LevelRule.EventListener listener) {
        event_listener = listener;
    }
    
    @Override
    public boolean showTargetSign(PoolRule.RoundState state) {
        GameRoundState gameState = (GameRoundState) state;
        // The target marker shows only once groups are assigned and only on player 0's turn;
        // currentPlayer is compared with PLAYER_TYPE_PLAYER (0), the index getPlayerType maps to
        // the local player.
        return gameState.campstate != CAMP_STATE_BREAKOFF && gameState.campstate != CAMP_STATE_OPEN && gameState.currentPlayer == PLAYER_TYPE_PLAYER;
    }
    
    private float strength = 4000.0f;
    
    public void setMaxStrength(float s) {
        strength = s;
    }
    
    @Override
    public float getMaxStrength() {
        return strength;
    }
    
    /**
     * Preset winner index; when it is not -1, setWin and setLose report it instead of deriving a
     * winner from currentPlayer. initBallPos and resetRoundState set it back to -1.
     */
    public int winner = -1;
    
    @Override
    public void switchPlayer(PoolBall[] balls, RoundState roundState) {
        new RuntimeException("switchplayer!!!!").printStackTrace();
    
        // Player indices are 0 and 1, so subtracting from 1 flips between them.
        roundState.currentPlayer = 1 - roundState.currentPlayer;
        // Against a robot only the listener hears of the new turn; against a remote opponent,
        // handing the turn to player 1 also sends the balls through NetManager, while getting it
        // back only triggers roundOverAndMyTurn.
        if (ItemManager.is_oppo_robot) {
            if (event_listener != null) {
                event_listener.setTurn(roundState.currentPlayer);
            }
        } else {
            if (roundState.currentPlayer == 1) {
            	
                if (event_listener != null) {
                	event_listener.setTurn(1);
                    // The ball layout is sent only when a listener is set, since this call sits
                    // inside the null check.
                    NetManager.getInstance().exchangeTurn(true, balls);
                }
            } else {
            	
                if (event_listener != null) {
                    event_listener.roundOverAndMyTurn();
                }
            }
        }
    }
    
    private boolean isFirst = false;
    
    /**
     * Maps each ball id to its protocol record, keyed by getBallId rather than list position, so
     * resetBalls can look up ball i directly.
     */
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer, PoolProto.CCBall> ballPos = new HashMap<Integer, PoolProto.CCBall>();
    
    /**
     * Rebuilds the id lookup, keeps the list for getBallCount, records whether player 0 breaks
     * (read by resetRoundState) and clears any preset winner; a duplicate id keeps the later
     * record.
     */
    public void initBallPos(List<PoolProto.CCBall> balls, boolean isFirst) {
        ballPos.clear();
        for (int i = 0; i < balls.size(); i++) {
            PoolProto.CCBall b = balls.get(i);
            ballPos.put(b.getBallId(), b);
        }
        this.ballList = balls;
        this.isFirst = isFirst;
        winner = -1;
    }
    
    public boolean isFirst() {
        return this.isFirst;
    }
    
    @Override
    public int getBallCount() {
        // Before any initBallPos the count falls back to 16.
        if (ballList == null) {
            return 16;
        } else {
        	
            return ballList.size();
        }
    }
    
    @Override
    public void resetBalls(PoolBall[] balls, PoolHole[] holes) {
        for (int i = 0; i < balls.length; i++) {
            // The array index is used as the ball id, so any ball without a record is taken off
            // the table and hidden: a list lacking id 5 leaves ball 5 unavailable.
            PoolProto.CCBall newpos = ballPos.get(i);
            if (newpos == null) {
                balls[i].isAvailable = false;
                balls[i].setVisible(false);
            } else {
                balls[i].x = newpos.getPosX();
                balls[i].y = newpos.getPosY();
                balls[i].isAvailable = newpos.getIsAvailable();
                balls[i].setVisible(newpos.getIsVisible());
                balls[i].reset();
            }
        }
    }
    
    @Override
    public boolean isAvailableTarget(RoundState state, PoolBall[] balls, int b) {
        GameRoundState gameState = (GameRoundState) state;
        switch (gameState.campstate) {
            case CAMP_STATE_BREAKOFF: {
                // During the break any object ball is a legal target; only the cue ball, id 0, is
                // excluded.
                return b != 0;
            }
            case CAMP_STATE_OPEN: {
                if (b == 8) {
                    // On an open table, the 8 becomes a target only when balls 1 to 15, other than
                    // 8, are all gone.
                    for (int i = 1; i <= 15; i++) {
                        if (i == 8) {
                            continue;
                        }
                        if (balls[i].isAvailable) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return b != 0;
                }
            }
            case CAMP_STATE_PLAYER1_COLOR: {
                // In this state player 0 owns balls 1 to 7 and player 1 owns 9 to 15, so havecolor
                // means the shooter holds the low group.
                boolean havecolor = gameState.currentPlayer == 0;
                if (b == 8) {
                    // The loop runs from start to start + 6, checking balls 1 to 7 or 9 to 15; the
                    // 8 becomes legal only once all seven of the shooter's balls are unavailable.
                    int start = havecolor ? 1 : 9;
                    int end = start + 7;
                    for (int i = start; i < end; i++) {
                        if (balls[i].isAvailable) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    if (havecolor) {
                        return 1 <= b && b <= 7;
                    } else {
                        return 9 <= b && b <= 15;
                    }
                }
            }
            case CAMP_STATE_PLAYER2_COLOR: {
                // Mirror of the previous case: here player 1 holds the low group.
                boolean havecolor = gameState.currentPlayer == 1;
                if (b == 8) {
                    int start = havecolor ? 1 : 9;
                    int end = start + 7;
                    for (int i = start; i < end; i++) {
                        if (balls[i].isAvailable) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    if (havecolor) {
                        return 1 <= b && b <= 7;
                    } else {
                        return 9 <= b && b <= 15;
                    }
                }
            }
        }
        // Any other camp state is treated like a player without the low color
        if (b == 8) {
            for (int i = 9; i < 16; i++) {
                if (balls[i].isAvailable) {
                    return false;
                }
            }
            return true;
        }
        return 9 <= b && b <= 15;
    }
    
    @Override
    public int getPlayerType(int identify) {
        // Index 0 always maps to the local player; index 1 maps to the AI or to a remote opponent,
        // depending on ItemManager.is_oppo_robot.
        if (identify == 0) {
            return PLAYER_TYPE_PLAYER;
        } else {
        	
            if (ItemManager.is_oppo_robot) {
                return PLAYER_TYPE_AI;
            } else {
            	
                return PLAYER_TYPE_OPPO;
            }
        }
    }
    
    /**
     * Adds the per-shot tallies onRoundOver judges. firsthit and firstpot are ball ids or -1,
     * potcount counts only legal pots, blockcount counts blocker touches and pooledball8 marks the
     * 8 going down this shot. campstate keeps one of the CAMP_STATE values across shots.
     */
    public class GameRoundState extends RoundState {
        
        /**
         * Per-player count of fouled shots in a row; onRoundOver adds one on a foul and zeroes the
         * shooter's entry after a clean shot.
         */
        public int[] foulCount;
        
        public int   campstate;
        public boolean  fouled;
        public int   firsthit;
        public int   firstpot;
        public int   potcount;
        public int   blockcount;
        public boolean  pooledball8;
    }
    
    @Override
    public RoundState createRoundState() {
        GameRoundState ret = new GameRoundState();
        // Both arrays are sized by getPlayerCount so that currentPlayer can index them directly.
        ret.playerScore = new int[getPlayerCount()];
        ret.foulCount = new int[getPlayerCount()];
        return ret;
    }
    
    /**
     * Starting phase and group state copied into the round by resetRoundState.
     */
    public int init_state = STATE_FREEBALL;
    public int init_camp = CAMP_STATE_BREAKOFF;
    
    @Override
    public void resetRoundState(RoundState state) {
        state.state = init_state;
    
        state.roundCount = 0;
        // isFirst from initBallPos picks the breaker: player 0 when true, otherwise player 1.
        state.currentPlayer = isFirst ? 0 : 1;
        state.winner = -1;
        state.combo = 0;
        Arrays.fill(state.playerScore, 0);
    
        state.counttime = false;
        state.totalGameTime = 0;
        state.roundTime = 0;
        state.combo = 0;
        state.potInOneBreak = 0;
        state.matchCount = 0;
        state.lastFouledPlayer = -1;
        GameRoundState gameState = (GameRoundState) state;
        gameState.campstate = init_camp;
        gameState.fouled = false;
        gameState.firsthit = -1;
        gameState.firstpot = -1;
        gameState.potcount = 0;
        gameState.blockcount = 0;
        gameState.pooledball8 = false;
        winner = -1;
        Arrays.fill(gameState.foulCount, 0);
    }
    
    @Override
    public void setLose(RoundState state) {
        new RuntimeException().printStackTrace();
        Log.d("Pool", "Player " + state.currentPlayer + " losed.");
        state.state = STATE_END;
        // A preset winner takes precedence; otherwise the shooter's opponent wins.
        if (-1 != winner) {
            state.winner = winner;
        } else {
        	
            state.winner = 1 - state.currentPlayer;
        }
        
        if (event_listener != null) {
        	event_listener.onRoundOver(state.winner, 7);
        }
        // The result goes to NetManager only when the winner index is 0 or the opponent is a
        // robot.
        if (state.winner == PLAYER_TYPE_PLAYER || ItemManager.is_oppo_robot) {
            NetManager.getInstance().win(state.winner);
        }
    }
    
    @Override
    public void setWin(RoundState state) {
        Log.d("Pool", "Player " + state.currentPlayer + " win.");
        state.state = STATE_END;
        if (winner != -1) {
            state.winner = winner;
        } else {
        	
            // Without a preset winner, the shooter wins.
            state.winner = state.currentPlayer;
        }
        if (event_listener != null) {
        	event_listener.onRoundOver(state.winner, 7);
        }
        if (state.winner == PLAYER_TYPE_PLAYER || ItemManager.is_oppo_robot) {
            NetManager.getInstance().win(state.winner);
        }
    }
    
    @Override
    public void onRoundOver(RoundState roundState, PoolBall[] balls, PoolHole[] holes) {
        if (event_listener != null) {
        	event_listener.onRoundOver(-1, -1);
        }
        for (int i = 0; i < balls.length; i++) {
            // Balls outside the rectangle that checkFreeballArea clamps to count as off the table
            // and are removed.
            if (balls[i].x < -1225 || balls[i].x > 1217 || balls[i].y < -605 || balls[i].y > 625) {
                balls[i].isAvailable = false;
                balls[i].setVisible(false);
            }
        }
        roundState.state = STATE_WAITING;
        GameRoundState state = (GameRoundState) roundState;
        // Records whether this shot was the break, so groups are not assigned from the break even
        // after campstate is set to open below.
        boolean needcheckcamp = state.campstate == CAMP_STATE_BREAKOFF;
        if (state.campstate == CAMP_STATE_BREAKOFF) {
            // A break that pots nothing and touches blockers fewer than three times is a foul.
            if (state.potcount == 0 && state.blockcount < 3) {
                state.fouled = true;
            }
            // Losing the 8 on the break re-racks from the stored positions, clears the tallies and
            // returns with the same shooter.
            if (!balls[8].isAvailable) {
                Log.d("Pool", "Ball8 not available, reset balls.");
                resetBalls(balls, null);
                state.fouled = false;
                state.firsthit = -1;
                state.firstpot = -1;
                state.potcount = 0;
                state.blockcount=0;
                state.pooledball8 = false;
                return;
            } else {
            	// A clean break opens the table; a fouled break stays in the break state until
            	// onPutFreeball opens it.
            	if(!state.fouled){
            		state.campstate = CAMP_STATE_OPEN;
            	}
            }
        }
        // pooledball8 is set by onPotBall. Potting the 8 ends the game: the shooter loses if
        // another ball also counted as a pot this shot or the shot fouled, and wins otherwise.
        if (state.pooledball8) {
            // 8球落袋，首先判断要不要犯规
            if (state.potcount > 1 || state.fouled) {
                state.lastFouledPlayer = roundState.currentPlayer;
                setLose(state);
                return;
            } else {
                // 正常获胜
                setWin(state);
                return;
            }
        }
        // With pooledball8 false, a missing 8 means the bounds check above removed it, and the
        // shooter loses.
        if (!balls[8].isAvailable) {
            state.lastFouledPlayer = roundState.currentPlayer;
            setLose(state);
            return;
        }
        // 判断是否要设置阵营（允许首先落袋阵营）
        if (!needcheckcamp && state.campstate == CAMP_STATE_OPEN && state.potcount > 0 && !state.fouled) {
            // The first legal pot on an open table after the break assigns groups; by default the
            // shooter gets the low group.
            int newcamp = -1;
            if (state.currentPlayer == 0) {
                newcamp = CAMP_STATE_PLAYER1_COLOR;
            } else {
            	
                newcamp = CAMP_STATE_PLAYER2_COLOR;
            }
            // 5 - newcamp swaps the two group states (5 - 2 = 3, 5 - 3 = 2), so potting a high
            // ball first gives the shooter the high group. For example, player 0 potting 12 yields
            // PLAYER2_COLOR, under which player 1 holds the low balls.
            if (state.firstpot > 8) {
                newcamp = 5 - newcamp;
            }
            state.campstate = newcamp;
            // 设置阵营

            if (event_listener != null) {
                if ((state.currentPlayer == 0 && newcamp == CAMP_STATE_PLAYER1_COLOR) || (state.currentPlayer == 1 && newcamp == CAMP_STATE_PLAYER1_COLOR)) {
                	event_listener.onRoundOver(CAMP_STATE_PLAYER1_COLOR, 8);
                } else {
                	event_listener.onRoundOver(CAMP_STATE_PLAYER1_COLOR, 9);
                }
            }
            // Only player 0 reports the new group through NetManager.
            if (state.currentPlayer == 0) {
                NetManager.getInstance().camp(newcamp);
            }
        }
        // 进洞犯规判定
        if (state.potcount == 0 && state.blockcount==0) {
            state.fouled = true;
            // Reason codes follow RoundState.lastFouledReason: 3 for no pot, 2 for no hit, 1 for a
            // potted cue ball. A later check overwrites an earlier reason.
            state.lastFouledReason = 3;
        }
        // 碰球犯规判定
        if (state.firsthit == -1) {
            state.fouled = true;
            state.lastFouledReason = 2;
        }
        if (!balls[0].isAvailable) {
            // A pocketed cue ball is put back at (-705, 0) before the foul is recorded.
            int putx = -705;
            int puty = 0;
            putBall(roundState, balls, 0, putx, puty, true);
            // 白球落袋犯规判定
            state.fouled = true;
            state.lastFouledReason = 1;
        }
        if (state.fouled) {
            state.lastFouledPlayer = roundState.currentPlayer;
            state.foulCount[state.currentPlayer]++;
        } else {
            state.foulCount[state.currentPlayer]=0;
        }
        LogUtils.out("pvp8rule on round over:" + state.fouled + "  " + state.potcount);
        // A foul hands the opponent the turn in the free-ball phase, and a clean shot with no
        // legal pot passes the turn in the waiting phase. A legal pot keeps the same shooter.
        if (state.fouled) {
            Log.d("Pool", "Player fouled!");
            roundState.state = STATE_FREEBALL;
            switchPlayer(balls, state);
        } else if (state.potcount == 0) {
            switchPlayer(balls, state);
        }
        // The tallies are cleared here, matching what onClick sets, so nothing carries into the
        // next shot.
        state.fouled = false;
        state.firsthit = -1;
        state.firstpot = -1;
        state.potcount = 0;
        state.blockcount=0;
        state.pooledball8 = false;
    }
    
    @Override
    public void onClick(RoundState roundState, PoolBall[] balls) {
        // Clearing the tallies before the shot means only events from this shot are judged.
        GameRoundState state = (GameRoundState) roundState;
        state.fouled = false;
        state.firsthit = -1;
        state.firstpot = -1;
        state.potcount = 0;
        state.blockcount=0;
        state.pooledball8 = false;
        roundState.state = STATE_RUNNING;
    }
    
    @Override
    public void onPutFreeball(RoundState roundState, PoolBall[] balls, int ballid) {
        // 在自由球阶段结束后，更新阵营状态
        GameRoundState state = (GameRoundState) roundState;
        // Placing the free ball after a fouled break opens the table.
        if (state.campstate == CAMP_STATE_BREAKOFF) {
            state.campstate = CAMP_STATE_OPEN;
        }
    }
    
    @Override
    public void checkFreeballArea(RoundState state, PoolBall b) {
        // During the break, x is clamped between -1225 and -612.5, which is half of -1225.
        // Otherwise the ball may go anywhere in the rectangle also used by onRoundOver.
        boolean isbreakoff = ((GameRoundState) state).campstate == CAMP_STATE_BREAKOFF;
        if (isbreakoff) {
            if (b.x < -1225) {
                b.x = -1225;
            }
            if (b.x > -612.5f) {
                b.x = -612.5f;
            }
            if (b.y < -605) {
                b.y = -605;
            }
            if (b.y > 625) {
                b.y = 625;
            }
        } else {
            if (b.x < -1225) {
                b.x = -1225;
            }
            if (b.x > 1217) {
                b.x = 1217;
            }
            if (b.y < -605) {
                b.y = -605;
            }
            if (b.y > 625) {
                b.y = 625;
            }
        }
    }
    
    @Override
    public boolean onPotBall(RoundState state, int pottedball, PoolBall[] balls, PoolHole hole) {
        GameRoundState gameState = (GameRoundState) state;
        boolean addpoint = false;
        // firstpot records the first object ball down, legal or not; only a ball that is a legal
        // target at this moment raises potcount and earns a point.
        if (pottedball != 0) {
            if (gameState.firstpot <0){
            	gameState.firstpot = pottedball;
            	
            }
            if (isAvailableTarget(gameState, balls, pottedball)) {
                gameState.potcount++;
                addpoint = true;
            }
            if (pottedball == 8) {
                
                // Potting the 8 before it is a legal target is a foul. pooledball8 is set either
                // way, so onRoundOver ends the game.
                if (!isAvailableTarget(gameState, balls, 8)) {
                    gameState.fouled = true;
                }
                gameState.pooledball8 = true;
            }
        } else {
            // 进白球
            gameState.fouled = true;
        }
        return addpoint;
    }
    
    @Override
    public void newMatch(RoundState state, PoolBall[] balls, PoolHole[] holes) {
        GameRoundState gameState = (GameRoundState) state;
        // Starts a new rack from the break with cleared tallies and foul streaks; the shooter and
        // the phase are left as they are.
        gameState.campstate = CAMP_STATE_BREAKOFF;
        gameState.fouled = false;
        gameState.firsthit = -1;
        gameState.firstpot = -1;
        gameState.potcount = 0;
        gameState.blockcount=0;
        gameState.pooledball8 = false;
        Arrays.fill(gameState.foulCount, 0);
    }
    
    @Override
    public void onHitBall(RoundState state, int ball1, int ball2, PoolBall[] balls) {
        // Only contacts involving the cue ball count.
        if (!(ball1 == 0 || ball2 == 0)) {
            return; // 没有碰到白球不计入碰球统计
        }
        GameRoundState gameState = (GameRoundState) state;
        int b = ball1 == 0 ? ball2 : ball1;
        // A firsthit of -1 means no contact yet; the first ball the cue touches decides whether
        // the shot is a wrong-ball foul.
        if (gameState.firsthit <= 0) {
            gameState.firsthit = b;
            if (!isAvailableTarget(gameState, balls, b)) {
                gameState.fouled = true;
            }
        }
    }
    
    @Override
    public void onHitBlocker(RoundState roundState, int blockerid, int ballid, PoolBall[] balls,
            PoolBlocker[] blockers) {
        GameRoundState gameState = (GameRoundState) roundState;
        // Blocker touches feed the break rule and the no-pot rule in onRoundOver.
        gameState.blockcount++;

    }
    
    @Override
    protected boolean isUnderlineFreeball(RoundState state) {
        // The underline free ball applies only in the break state.
        return ((GameRoundState) state).campstate == CAMP_STATE_BREAKOFF;
    }

    @Override
    public boolean isPVPMode() {
        return true;
    }
}
