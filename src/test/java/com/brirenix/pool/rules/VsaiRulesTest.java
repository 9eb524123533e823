/*
 * Tests the 8-ball and 9-ball rules and their AI without a table. balls builds bare balls of the
 * rule's radius, and rack has the 8-ball rule lay out sixteen. The rule tests feed the hit,
 * cushion, pot and round-over callbacks in the order a table would, then check the state, the
 * current player and the winner. Further tests check the AI's aim and ball-in-hand placement
 * geometrically, and that its placement search ends on a full table. The last checks that the PVP
 * rule's open table refuses the 8 while ball 15 is untouched.
 */
package com.brirenix.pool.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenix.pool.engine.PoolAI;
import com.brirenix.pool.engine.PoolBall;
import com.privalor.basket.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VsaiRulesTest {
    private Vsai8Ball rule;
    private Vsai8Ball.GameRoundState rs;

    @Before
    public void setUp() {
        Util.context = RuntimeEnvironment.getApplication();
        // The static count is set before the rule is constructed, for every test.
        VsaiRuleBase.not_ai_player_count = 2;
        rule = new Vsai8Ball();
        rs = (Vsai8Ball.GameRoundState) rule.createRoundState();
        rule.resetRoundState(rs);
    }

    private static PoolBall[] balls(int n) {
        PoolBall[] balls = new PoolBall[n];
        for (int i = 0; i < n; i++) {
            balls[i] = new PoolBall(null);
            balls[i].id = i;
            balls[i].scale = RuleImplBase.BALL_RADIUS;
        }
        return balls;
    }

    private PoolBall[] rack() {
        PoolBall[] balls = balls(16);
        rule.resetBalls(balls, null);
        return balls;
    }

    @Test
    public void foulsPassTheTurnWithBallInHandAndLegalPotsKeepIt() {
        PoolBall[] balls = rack();
        // break touching one cushion and potting nothing: a foul
        rule.onClick(rs, balls);
        // The cue ball first touches ball 1, then ball 1 meets cushion 0. With nothing potted, the
        // rule rates the break a foul.
        rule.onHitBall(rs, 0, 1, balls);
        rule.onHitBlocker(rs, 1, 0, balls, null);
        rule.onRoundOver(rs, balls, null);
        assertEquals(3, rs.state);
        assertEquals(1, rs.currentPlayer);

        // player 1 owns 1..7 and hits the 9 first: a foul
        rs.campstate = 3;
        // State is set back to 1 by hand because the test skips placing the cue ball.
        rs.state = 1;
        rule.onHitBall(rs, 0, 9, balls);
        rule.onHitBlocker(rs, 9, 0, balls, null);
        rule.onRoundOver(rs, balls, null);
        assertEquals(3, rs.state);
        assertEquals(0, rs.currentPlayer);

        // player 0 owns 9..15: a clean pot of the 9 keeps the turn
        rs.state = 1;
        rule.onHitBall(rs, 0, 9, balls);
        // The ball is marked gone before onPotBall, as the table does; a legal pot returns true.
        balls[9].isAvailable = false;
        assertTrue(rule.onPotBall(rs, 9, balls, null));
        rule.onRoundOver(rs, balls, null);
        assertEquals(1, rs.state);
        assertEquals(0, rs.currentPlayer);

        // a clean miss passes the turn without ball in hand
        rule.onHitBall(rs, 0, 10, balls);
        rule.onHitBlocker(rs, 10, 0, balls, null);
        rule.onRoundOver(rs, balls, null);
        assertEquals(1, rs.state);
        assertEquals(1, rs.currentPlayer);

        // the 8 potted before its group is cleared loses the game
        rule.onHitBall(rs, 0, 1, balls);
        // Player 1 holds the low group and pots the 8 early, so state becomes 4 and player 0 wins.
        balls[8].isAvailable = false;
        rule.onPotBall(rs, 8, balls, null);
        rule.onRoundOver(rs, balls, null);
        assertEquals(4, rs.state);
        assertEquals(0, rs.winner);
    }

    @Test
    public void aiPotsAStraightShot() {
        PoolBall[] balls = balls(16);
        for (PoolBall b : balls) {
            b.isAvailable = false;
        }
        balls[0].isAvailable = balls[1].isAvailable = true;
        // The cue ball, ball 1 and the pocket at (1217, -605) lie on one line. The steps are 1200
        // by -600, then 400 by -200, so the aim direction's atan2 is -26.565 degrees.
        balls[0].x = -383; balls[0].y = 195;
        balls[1].x = 817; balls[1].y = -405;  // in line with the cue ball and the hole at (1217, -605)
        rule.difficulty = 2;
        rs.campstate = 1;
        PoolAI ai = rule.getAI();
        ai.think(rs, balls);
        // Java's % keeps the sign, so adding 360 and taking % again maps any angle into [0, 360).
        // Here -26.565 becomes 333.435.
        float angle = (ai.getAngle() % 360 + 360) % 360;
        assertEquals(360 - 26.565f, angle, 0.5f);
    }

    @Test
    public void aiBallInHandKeepsBehindTheLineElsePlacesForAPot() {
        PoolBall[] balls = balls(16);
        for (PoolBall b : balls) {
            b.isAvailable = false;
        }
        balls[0].isAvailable = balls[1].isAvailable = true;
        balls[0].x = -705;
        balls[1].x = 817; balls[1].y = -405;
        // State 3 puts the cue ball in hand. With campstate as resetRoundState left it, the
        // placement must stay behind the line at x <= -612.5.
        rs.state = 3;
        PoolAI ai = rule.getAI();
        ai.thinkFreeball(rs, balls);
        assertTrue(ai.getTarX() <= -612.5f);

        // anywhere on the table: straight behind ball 1, on its line to a pocket
        rs.campstate = 1;
        ai.thinkFreeball(rs, balls);
        float dx = balls[1].x - ai.getTarX(), dy = balls[1].y - ai.getTarY();
        boolean onPocketLine = false;
        for (int j = 0; j < VsaiRuleBase.quickholesPosition.length / 2; j++) {
            float hx = VsaiRuleBase.quickholesPosition[j * 2] - balls[1].x;
            float hy = VsaiRuleBase.quickholesPosition[j * 2 + 1] - balls[1].y;
            // quickholesPosition holds x,y pairs. A near-zero cross product, within 1e-3 of the
            // two lengths' product, means the placement-to-ball and ball-to-pocket directions are
            // parallel. A positive dot product means the pocket lies beyond the ball rather than
            // behind the placement.
            onPocketLine |= Math.abs(dx * hy - dy * hx) < 1e-3 * Math.hypot(dx, dy) * Math.hypot(hx, hy) && dx * hx + dy * hy > 0;
        }
        assertTrue(onPocketLine);
    }

    @Test
    public void nineOffTheTableIsRespottedAndTheShotStillJudged() {
        Vsai9Ball nine = new Vsai9Ball();
        Vsai9Ball.GameRoundState s = (Vsai9Ball.GameRoundState) nine.createRoundState();
        nine.resetRoundState(s);
        PoolBall[] balls = balls(10);
        nine.resetBalls(balls, null);
        s.campstate = 1;
        // the 1 is hit, the 9 jumps off the table and the cue ball drops
        nine.onHitBall(s, 0, 1, balls);
        // x 1500 is off the table, so onRoundOver must respot the 9.
        balls[9].x = 1500;
        balls[0].isAvailable = false;
        // The cue ball going down is a scratch, which onPotBall reports as false.
        assertFalse(nine.onPotBall(s, 0, balls, null));
        nine.onRoundOver(s, balls, null);
        assertTrue(balls[9].isAvailable);
        assertTrue(balls[0].isAvailable);
        // The foul gives player 1 ball in hand, and firsthit is cleared to -1 for the next stroke.
        assertEquals(3, s.state);
        assertEquals(1, s.currentPlayer);
        assertEquals(-1, s.firsthit);

        // a new match breaks again, with ball in hand behind the line
        nine.newMatch(s, balls, null);
        assertTrue(nine.isUnderlineFreeball(s));
    }

    @Test
    public void ballInHandIsRefusedOverAPocketMouth() {
        PoolBall[] balls = rack();
        // The cue ball's rack spot is accepted; the other two points lie over pocket mouths and
        // are refused.
        assertTrue(rule.canPut(balls, 0, -705, 0));
        assertFalse(rule.canPut(balls, 0, -1170, -550));
        assertFalse(rule.canPut(balls, 0, 0, -550));
    }

    @Test
    public void aiGivesUpPlacingTheCueBallWhenNoSpotIsFree() throws InterruptedException {
        // the whole table covered, 130 apart: no legal spot anywhere
        final PoolBall[] balls = balls(1 + 19 * 10);
        // 190 balls on a 19 by 10 grid, 130 apart, span x from -1170 to 1170 and y from -550 to
        // 620, leaving no free spot for the cue ball.
        for (int i = 1; i < balls.length; i++) {
            balls[i].x = -1170 + 130 * ((i - 1) % 19);
            balls[i].y = -550 + 130 * ((i - 1) / 19);
        }
        rs.campstate = 2;
        rs.state = 3;
        // The search runs on a daemon thread joined for at most 10 s. A search that never ends
        // fails the assertion instead of hanging the run, and the daemon flag lets the JVM exit
        // anyway.
        Thread think = new Thread(new Runnable() {
            public void run() {
                rule.getAI().thinkFreeball(rs, balls);
            }
        });
        think.setDaemon(true);
        think.start();
        think.join(10000);
        assertFalse("thinkFreeball still running", think.isAlive());
    }

    @Test
    public void pvpOpenTableKeepsTheEightBehindBallFifteen() {
        PVP8Ball pvp = new PVP8Ball();
        PVP8Ball.GameRoundState s = (PVP8Ball.GameRoundState) pvp.createRoundState();
        s.campstate = PoolRule.CAMP_STATE_OPEN;
        PoolBall[] balls = balls(16);
        for (int i = 1; i < 15; i++) {
            // Of balls 1 to 14 only the 8 stays available; ball 15 is left as built.
            balls[i].isAvailable = i == 8;
        }
        assertFalse(pvp.isAvailableTarget(s, balls, 8));
    }
}
