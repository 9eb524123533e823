/*
 * Exercises LevelRule directly, without a table. setUp installs a listener that records each
 * round-over result and reward in events and counts hole resets. start parses a level line and
 * builds the balls and holes in the order a table would. shot simulates one stroke by marking
 * balls potted and calling onPotBall, then onRoundOver. The tests check four things: that every
 * shipped level of stages 0 to 6 loads with legal ball spots, that malformed lines are refused,
 * that misses and scratches spend cues until the level is lost while a continue restores them, and
 * that pots score with combos and hole effects.
 */
package com.brirenix.pool.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brirenix.pool.LevelManager;
import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;
import com.privalor.basket.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelRuleTest {
    private LevelRule rule;
    private PoolBall[] balls;
    private PoolHole[] holes;
    private PoolRule.RoundState rs;
    /**
     * Each entry is {result, reward} from onRoundOver, appended in call order; lastEvent reads the
     * newest.
     */
    private final List<int[]> events = new ArrayList<>();
    private int holeResets;

    @Before
    public void setUp() {
        Util.context = RuntimeEnvironment.getApplication();
        rule = new LevelRule();
        rule.setEventListener(new LevelRule.EventListener() {
            public void onRoundOver(int result, int reward) { events.add(new int[]{result, reward}); }
            public void setTurn(int player) { }
            public void roundOverAndMyTurn() { }
            public void resetHoles(PoolHole[] h) { holeResets++; }
        });
    }

    private void start(String line) {
        // Asserting here makes a refused line fail at the parse rather than later on an empty
        // rack.
        assertTrue(rule.init(0, 1, line));
        balls = new PoolBall[rule.getBallCount()];
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new PoolBall(rule.getBallTexture(i));
            balls[i].id = i;
            balls[i].scale = rule.getBallRadius();
        }
        holes = new PoolHole[rule.getHoleCount()];
        for (int i = 0; i < holes.length; i++) {
            holes[i] = new PoolHole(null);
        }
        // Holes are reset before balls because resetBalls is handed the hole array.
        rule.resetHoles(holes);
        rule.resetBalls(balls, holes);
        rs = rule.createRoundState();
        rule.resetRoundState(rs);
    }

    /** One shot: the listed balls drop into the listed holes (pairs ball, hole), then the balls stop. */
    private void shot(int... potted) {
        rule.onClick(rs, balls);
        // onClick moves the round into state 2, the moving state that onRoundOver then settles.
        assertEquals(2, rs.state);
        for (int i = 0; i < potted.length; i += 2) {
            // Each potted ball is marked unavailable and hidden before onPotBall, as the table
            // does, so the rule sees it gone. The second number of each pair indexes holes; for
            // example, shot(1, 3, 2, 3) drops balls 1 and 2 into hole 3.
            balls[potted[i]].isAvailable = false;
            balls[potted[i]].setVisible(false);
            rule.onPotBall(rs, potted[i], balls, holes[potted[i + 1]]);
        }
        rule.onRoundOver(rs, balls, holes);
    }

    private int[] lastEvent() {
        return events.get(events.size() - 1);
    }

    @Test
    public void shippedLevelsLoadAndBadLinesAreRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int stage = 0; stage <= 6; stage++) {
            for (int level = 1; level <= 30; level++) {
                String where = "stage " + stage + " level " + level;
                // Each ball is checked with canPut at the spot its level line gives it, so a level
                // that places a ball on an illegal spot fails.
                assertTrue(where, rule.init(stage, level, LevelManager.getInstance().loadData(activity, level, stage)));
                start(LevelManager.getInstance().loadData(activity, level, stage));
                for (int i = 0; i < balls.length; i++) {
                    assertTrue(where, rule.canPut(balls, i, balls[i].x, balls[i].y));
                }
            }
            // No stage has a level 31, so loadData returns null, and init refuses a null line.
            assertNull(LevelManager.getInstance().loadData(activity, 31, stage));
        }
        assertFalse(rule.init(0, 31, null));
        // Each line differs from a good one by a single break: empty text, no fields, too few or
        // too many entries, a value out of range, or a non-number. init must refuse every one.
        String[] bad = {"", "garbage", "0,-705,0;-1,-1,-1,-1,-1,-1", "0,-705,0;3,100,0;-1,-1,-1,-1,-1",
                "0,-705,0;16,100,0;-1,-1,-1,-1,-1,-1", "3,-705,0;0,100,0;-1,-1,-1,-1,-1,-1",
                "0,-705,0;3,1500,0;-1,-1,-1,-1,-1,-1", "0,-705,0;3,100;-1,-1,-1,-1,-1,-1",
                "0,-705,0;3,a,0;-1,-1,-1,-1,-1,-1", "0,-705,0;3,100,0;2,-1,-1,-1,-1,-1"};
        for (String line : bad) {
            assertFalse(line, rule.init(0, 1, line));
        }
    }

    @Test
    public void missesAndScratchesSpendCuesUntilTheLevelIsLostAndContinueRestores() {
        start("0,-705,0;3,300,0;5,500,200;-1,-1,-1,-1,-1,-1");
        // counttime is false and restTime is 6, so this level is limited to six cues rather than a
        // clock.
        assertFalse(rs.counttime);
        assertEquals(6, rs.restTime);
        // A miss costs one cue (6 to 5), returns to state 1 and reports result 5 with reward 0.
        shot();
        assertEquals(5, rs.restTime);
        assertEquals(1, rs.state);
        assertEquals(5, lastEvent()[0]);
        assertEquals(0, lastEvent()[1]);
        // Potting the cue ball costs two cues (5 to 3) and puts it back at its start, x -705.
        shot(0, 3);
        assertEquals(3, rs.restTime);
        assertEquals(1, lastEvent()[1]);
        assertTrue(balls[0].isAvailable && balls[0].isVisible());
        assertEquals(-705f, balls[0].x, 0.01f);
        shot();
        shot();
        // Two misses bring the count to 1, and this scratch costs more than remains. restTime
        // stops at 0 and the level ends in state 4 with a winner set.
        shot(0, 0);
        assertEquals(0, rs.restTime);
        assertEquals(4, rs.state);
        assertTrue(rs.winner != 0);

        // continue as GameScene does it: reset, one shotless round over, reset again
        rule.resetRoundStateData(rs);
        // Setting state 2 makes onRoundOver process this round as if a stroke had just ended.
        rs.state = 2;
        rule.onRoundOver(rs, balls, holes);
        rule.resetRoundStateData(rs);
        // After the continue, the cues, the state, the winner and the potted balls are all back to
        // their starting values.
        assertEquals(6, rs.restTime);
        assertEquals(1, rs.state);
        assertEquals(-1, rs.winner);
        assertTrue(balls[1].isAvailable && balls[2].isAvailable);
        shot();
        assertEquals(5, rs.restTime);
    }

    @Test
    public void potsScoreCombosAndHoleEffectsApply() {
        // The six trailing fields go to the six holes in order. 5 and 4 become effect types, a 1
        // on the third hole hides it, and a -1 leaves the fourth visible.
        start("0,-705,0;3,300,0;5,500,200;7,500,-200;9,700,0;1,900,0;5,4,1,-1,-1,-1");
        assertEquals(1, holeResets);
        assertEquals(5, holes[0].effect_type);
        assertEquals(4, holes[1].effect_type);
        assertFalse(holes[2].isVisible());
        assertTrue(holes[3].isVisible());

        // Two balls in one stroke score 1000 and then 2000. A potting stroke spends no cue, so
        // restTime stays 6.
        shot(1, 3, 2, 3);
        assertEquals(1000 + 2000, rs.playerScore[0]);
        assertEquals(6, rs.restTime);
        assertEquals(2, lastEvent()[1]);

        // Ball 3 scores 3000 as the third pot in a row, and hole 0's effect 5 raises restTime from
        // 6 to 7.
        shot(3, 0);
        assertEquals(7, rs.restTime);
        assertEquals(3000 + 3000, rs.playerScore[0]);

        // The miss spends a cue (7 to 6) and adds no score.
        shot();
        assertEquals(6, rs.restTime);
        // After the miss the next pot scores 1000 again (6000 to 7000). Hole 1's effect 4 also
        // takes ball 5 off the table.
        shot(4, 1);
        assertEquals(7000, rs.playerScore[0]);
        assertFalse(balls[5].isAvailable);
        assertEquals(4, events.get(events.size() - 2)[1]);
        assertEquals(1, rs.state);
        assertEquals(-1, rs.winner);
    }
}
