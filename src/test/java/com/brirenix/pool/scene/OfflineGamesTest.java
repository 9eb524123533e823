package com.brirenix.pool.scene;

import static org.junit.Assert.*;

import com.brirenix.pool.MainDriver;
import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.rules.PoolRule;
import com.brirenix.pool.rules.TutorialRule;
import com.brirenix.pool.rules.Vsai8Ball;
import com.brirenix.pool.rules.Vsai9Ball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline games started from the menu's VS and single screens, played through Main. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGamesTest {
	/** Starts Main and lets the menu finish entering its first state, so taps reach its buttons. */
	static MainDriver menu() {
		MainDriver d = MainDriver.start();
		// Without this wait, taps can arrive before the menu's buttons take input.
		d.waitMs(300);
		return d;
	}

	/** Drags the power bar down from its top to y and waits for the balls to stop. */
	static void shoot(MainDriver d, float y) {
		PoolRule.RoundState rs = d.main.game_scene.table.roundstate;
		// The drag runs from the bar's top at -110. A longer drag makes a stronger shot: to -40 is
		// 70 units, to -92 only 18.
		d.drag(335.5f, -110, 335.5f, y);
		// The timeout result is ignored; callers assert on the state afterwards.
		d.waitUntil(() -> rs.state != 2, 30000);
	}

	/** Lays ball slot in line under the top middle pocket, aims up and shoots it in. */
	static void pot(MainDriver d, int slot) {
		GameScene g = d.main.game_scene;
		// Runs on Main's thread, so positions are not changed in the middle of a tick. Balls near
		// x = 0 are moved to -900 to clear the line, and -90 aims at negative y, toward the
		// pocket.
		d.main.postRunnable(() -> {
			for (PoolBall b : g.table.balls)
				if (b.id != 0 && b.id != slot && Math.abs(b.x) < 200)
					b.x = -900;
			g.table.balls[slot].x = 0;
			g.table.balls[slot].y = -400;
			g.table.balls[0].x = 0;
			g.table.balls[0].y = 0;
			g.setAimAngle(-90);
		});
		// Lets the posted runnable run before the drag.
		d.waitMs(100);
		shoot(d, -40);
	}

	/** A human's weak shot that pots nothing, placing the cue ball first when it is in hand. */
	static void weakShot(MainDriver d) {
		GameScene g = d.main.game_scene;
		if (g.table.roundstate.state == 3) {
			PoolBall c = g.table.balls[0];
			// Table to screen coordinates. A tap on the cue ball places it where it already lies.
			d.tap(g.table.x + c.x * g.table.scalex, g.table.y + c.y * g.table.scaley);
		}
		assertEquals(1, g.table.roundstate.state);
		shoot(d, -92);
	}

	@Test
	public void timedRoundsScoreAPot() {
		MainDriver d = menu();
		GameScene g = d.main.game_scene;
		// The first tap starts 8-ball and the second 9-ball, as the x sign check below relies on.
		float[][] modes = {{-126, 115}, {113, 115}};
		for (float[] mode : modes) {
			d.tap(-284, 47);
			d.tap(321.5f, 24);
			d.waitMs(800);
			d.tap(mode[0], mode[1]);
			assertEquals(3, d.main.getCurrentSceneId());
			assertSame(mode[0] < 0 ? d.main.rule8 : d.main.rule9, g.rule);
			assertEquals(0, g.score.getValue());
			pot(d, 1);
			d.waitMs(1000);
			assertFalse(g.table.balls[1].isAvailable);
			assertTrue(g.score.getValue() >= 100);
			d.main.postRunnable(() -> d.main.gotoScene(0));
			d.waitMs(300);
		}
		d.finish();
	}

	@Test
	public void computerTakesItsShot() {
		MainDriver d = menu();
		GameScene g = d.main.game_scene;
		d.tap(-284, 47);
		d.tap(113, -25);
		assertTrue(g.rule instanceof Vsai9Ball);
		assertEquals(1, g.rule.getPlayerType(1));
		PoolRule.RoundState rs = g.table.roundstate;
		// If the human starts, a weak shot hands the turn to the computer, which must then start a
		// shot of its own.
		if (rs.currentPlayer == 0)
			weakShot(d);
		assertTrue(d.waitUntil(() -> rs.currentPlayer == 1 && rs.state == 2, 20000));
		d.finish();
	}

	@Test
	public void twoPlayersTakeTurns() {
		MainDriver d = menu();
		GameScene g = d.main.game_scene;
		d.tap(-284, 47);
		d.tap(-126, 115);
		assertTrue(g.rule instanceof Vsai8Ball);
		PoolRule.RoundState rs = g.table.roundstate;
		int first = rs.currentPlayer;
		weakShot(d);
		// A shot that pots nothing passes the turn, and the second player is also human (type 0).
		assertEquals(1 - first, rs.currentPlayer);
		assertEquals(0, g.rule.getPlayerType(rs.currentPlayer));
		weakShot(d);
		assertEquals(first, rs.currentPlayer);
		d.finish();
	}

	@Test
	public void tutorialRunsUntilTheGuideIsShown() {
		MainDriver d = menu();
		GameScene g = d.main.game_scene;
		assertFalse(d.main.guideShowed);
		d.tap(-284, 47);
		d.tap(-126, -25);
		assertTrue(g.rule instanceof TutorialRule);
		d.back();
		// Back in the tutorial does not pause.
		assertFalse(g.paused());
		// a touch on the bar too weak to shoot stops the cue's swing, then the ball is potted
		d.drag(335.5f, -110, 335.5f, -105);
		pot(d, 1);
		// Potting in the tutorial switches the game to 8-ball and stores "Guided".
		assertTrue(d.waitUntil(() -> g.rule instanceof Vsai8Ball, 5000));
		assertTrue(d.main.guideShowed);
		assertTrue(d.main.getSharedPreferences("Setting", 0).getBoolean("Guided", false));
		d.finish();
	}
}
