/*
 * Declares what a pool rule set must supply: constants for player types, group states and round
 * phases, the mutable RoundState handed to every callback, and methods for table geometry,
 * textures, ball setup and shot events. Those events cover hits, pots, free-ball placement and the
 * end of a shot, and implementations update RoundState fields in place rather than returning new
 * state.
 */
package com.brirenix.pool.rules;

import com.brirenix.pool.engine.PoolAI;
import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolBlocker;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.resources.Texture;

public interface PoolRule {
    
    /**
     * Values returned by getPlayerType; PVP8Ball also compares the 0 with player indices.
     */
    public static final int PLAYER_TYPE_PLAYER = 0;
    public static final int PLAYER_TYPE_AI = 1;
    public static final int PLAYER_TYPE_OPPO = 2;
    
    /**
     * Group states: PLAYER1_COLOR and PLAYER2_COLOR sum to 5, which PVP8Ball uses to swap one for
     * the other.
     */
    public static final int CAMP_STATE_BREAKOFF = 0;
    public static final int CAMP_STATE_OPEN = 1;
    public static final int CAMP_STATE_PLAYER1_COLOR = 2;
    public static final int CAMP_STATE_PLAYER2_COLOR = 3;
    
    /**
     * Phases stored in RoundState.state.
     */
    public static final int STATE_WAITING = 1; // 玩家等待
    public static final int STATE_RUNNING = 2;
    public static final int STATE_FREEBALL = 3; // 自由球阶段
    public static final int STATE_END = 4;
    
    public boolean isPVPMode();
    
    /**
     * Per-game data shared by every callback. playerScore and any subclass arrays are sized in
     * createRoundState, and currentPlayer is the index into them.
     */
    class RoundState {
        public int         combo;
        public int         winner;
        public int[]            playerScore;
        public boolean          counttime;
        public int         totalGameTime;
        public int         roundTime;
        public int         state;
        public int         roundCount;
        public int         currentPlayer;
        public int         potInOneBreak;
        public int         matchCount;
        public int         restTime;
        public int lastFouledPlayer = -1; // -1:no foul, 0 or 1: foulplayer
        public int lastFouledReason = -1; // -1: do not foul,1:cue ball potted，2 :no hit. 3:no potball
    }
    
    public int getBallCount();
    
    public int getPlayerCount();
    
    public int getAimTarget(RoundState gameState);
    
    public int getClickTarget(RoundState gameState);
    
    public void setWin(RoundState roundState);
    
    public void setLose(RoundState roundState);
    
    public void resetBalls(PoolBall[] balls, PoolHole[] holes);
    
    public void resetBlockers(PoolBlocker[] blockers);
    
    public void resetHoles(PoolHole[] holes);
    
    public int getHoleCount();
    
    public int getBlockerCount();
    
    public void setCurrentPlayer(RoundState state, int player);

    public void onTimeOver(RoundState roundState, PoolBall[] balls);
    
    public void onHitBall(RoundState roundState, int ball1, int ball2, PoolBall[] balls);
    
    public void onHitBlocker(RoundState roundState, int blockerid, int ballid, PoolBall[] balls, PoolBlocker[] blockers);
    
    public void onRoundOver(RoundState roundState, PoolBall[] balls, PoolHole[] hole);
    
    public void onClick(RoundState roundState, PoolBall[] balls);
    
    public void onPutFreeball(RoundState roundState, PoolBall[] balls, int ballid); // 放置完自由球之后的互动
    
    public void checkFreeballArea(RoundState roundState, PoolBall ball);
    
    /**
     * The return value tells whether the pot earns a point; in PVP8Ball only legal targets do.
     */
    public boolean onPotBall(RoundState roundState, int pottedball, PoolBall[] balls, PoolHole hole);
   
    public void newMatch(RoundState roundState, PoolBall[] balls, PoolHole[] holes);
    
    public Texture getTargetTexture();
    
    public Texture getShadowTexture();
    
    public Texture getHighlightTexture();
    
    public float getTableHeight();
    
    public float getTableWidth();
    
    public float getHoleGravity();
    
    public float getDefaultAimAngle();
    
    public float getForce();
    
    public float getBallRadius();
    
    public float getMinStrength();
    
    public float getMaxStrength();
    
    public float getRollForce();
    
    /**
     * PVP8Ball casts the state to its own subclass here, so it must come from the same rule's
     * createRoundState.
     */
    public void resetRoundState(RoundState state);
    
    /**
     * 重置轮次数据
     * 
     * @param state
     */
    public void resetRoundStateData(RoundState state);
    
    /**
     * index is a ball id, and in PVP8Ball 0 is the cue ball.
     */
    public boolean isAvailableTarget(RoundState gameState, PoolBall[] balls, int index);
    
    public RoundState createRoundState();
    
    public PoolAI getAI();
    
    public boolean showTargetSign(RoundState state);
    
    public Texture getBallTexture(int i);

    public boolean canPut(PoolBall[] balls, int ballID, float x, float y);
    
    /**
     * In PVP8Ball, 0 maps to the local player and 1 to the AI or a remote opponent.
     */
    public int getPlayerType(int i);
    
}
