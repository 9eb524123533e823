package com.brirenix.pool.scene;

import static org.junit.Assert.*;

import com.brirenix.pool.MainDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Arcade: the level select, a level loaded from its data line, its stars, and a refused line. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeTest {
	@Test
	public void levelPlaysAndSavesItsStars() {
		MainDriver d = OfflineGamesTest.menu();
		GameScene g = d.main.game_scene;
		// The first tap opens scene 1. The next two pick stage 0, level 1 and start it in scene 3.
		d.tap(92, 54);
		assertEquals(1, d.main.getCurrentSceneId());
		d.tap(0, 23);
		d.tap(-200, -70);
		assertEquals(3, d.main.getCurrentSceneId());
		assertSame(d.main.level_rule, g.rule);
		// stage 0, level 1: "0,-705,0;3,764,279;6,-10,-42;..." is the cue ball and two balls
		assertEquals(3, g.table.balls.length);
		assertEquals(764, g.table.balls[1].x, 0.01);
		assertEquals(-42, g.table.balls[2].y, 0.01);
		OfflineGamesTest.pot(d, 1);
		OfflineGamesTest.pot(d, 2);
		assertTrue(d.waitUntil(() -> g.gameEndMenu.isVisible(), 10000));
		// -1 when nothing was saved, which fails the points check.
		int saved = d.main.getSharedPreferences("LEVEL_DATA", 0).getInt("SCORE_0", -1);
		// The save packs stars * 100000000 + points. For example, 300052000 is 3 stars and 52000
		// points.
		int points = saved % 100000000;
		assertTrue(points > 0);
		// Stars: under 25000 points is 1, under 50000 is 2, otherwise 3.
		assertEquals(points < 25000 ? 1 : points < 50000 ? 2 : 3, saved / 100000000);
		// back: the rating dialog of the first game end closes, then the end menu goes to the
		// level panel, the panel to the table pager and the pager to the menu
		d.back();
		// Leaves time for the rating dialog to close.
		d.waitMs(1000);
		assertEquals(3, d.main.getCurrentSceneId());
		d.back();
		assertEquals(1, d.main.getCurrentSceneId());
		d.back();
		assertEquals(1, d.main.getCurrentSceneId());
		d.back();
		assertEquals(0, d.main.getCurrentSceneId());
		d.finish();
	}

	@Test
	public void missingLineIsRefused() {
		MainDriver d = OfflineGamesTest.menu();
		// Posted to Main's thread. Level 31 has no line, so a toast shows and the menu stays.
		d.main.postRunnable(() -> d.main.startGameInArcadeMode(0, 31));
		d.waitMs(200);
		assertEquals("load data error..", ShadowToast.getTextOfLatestToast());
		assertEquals(0, d.main.getCurrentSceneId());
		d.finish();
	}
}
