/*
 * Runs a real PoolTable with the 8-ball rule through a soft fouled break and checks that placing
 * the ball in hand ends the break. The check is that state goes from 3 to 1 and campstate goes
 * from 0 to 1.
 */
package com.brirenix.pool.engine;

import static org.junit.Assert.assertEquals;

import com.brirenix.pool.rules.Vsai8Ball;
import com.brirenix.pool.rules.VsaiRuleBase;
import com.privalor.basket.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoolTableTest {

    @Test
    public void placingTheBallInHandAfterAFouledBreakEndsTheBreak() {
        Util.context = RuntimeEnvironment.getApplication();
        // Both statics are set before the rule is built, since the rule and table read them.
        VsaiRuleBase.not_ai_player_count = 2;
        Vsai8Ball rule = new Vsai8Ball();
        PoolTable table = new PoolTable(null, null);
        table.setRule(rule);
        table.reset();
        Vsai8Ball.GameRoundState rs = (Vsai8Ball.GameRoundState) table.roundstate;

        // a soft break away from the rack: one cushion, nothing potted, a foul
        table.click(600, 0, 0, 180);
        // Ticks in 16 ms steps while the balls move, capped at 5000 ticks (80 s simulated). A shot
        // that never settles then fails the assertion below instead of hanging.
        for (int i = 0; i < 5000 && rs.state == 2; i++) {
            table.tick(16);
        }
        // State 3 is ball in hand after the foul, while campstate is still 0.
        assertEquals(3, rs.state);
        assertEquals(0, rs.campstate);

        table.putFreeball();
        assertEquals(1, rs.state);
        assertEquals(1, rs.campstate);
    }
}
