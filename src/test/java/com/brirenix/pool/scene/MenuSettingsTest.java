/*
 * Drives Main through MainDriver taps, drags and back presses in menu coordinates. It checks that
 * choices made on the settings screen survive finishing and restarting Main, and that a corner
 * drag opens the VS screen with VsaiRuleBase.not_ai_player_count at 1 for the game it starts. It
 * also checks how the back key steps back through menu states, the in-game guide and pause, and
 * finally finishes the activity from scene 0.
 */
package com.brirenix.pool.scene;

import static org.junit.Assert.*;

import com.brirenix.pool.MainDriver;
import com.brirenix.pool.rules.VsaiRuleBase;
import com.privalor.basket.audio.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen and the back key in the menu and in a game. */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
	@Test
	public void settingsPersistAcrossARestart() {
		MainDriver d = OfflineGamesTest.menu();
		MenuScene m = d.main.menu_scene;
		d.tap(-330, 200);
		assertEquals(MenuScene.STATE_SETTING, m.state);
		d.tap(72, 50); // music on
		d.tap(187, 0); // sound off
		d.tap(187, -47); // difficulty 2
		d.tap(-185, 156); // table choice
		d.tap(65, 20); // third table
		d.back();
		d.tap(193, 156); // cue choice
		d.tap(-85, 56); // fourth cue
		d.back();
		// The previous back only closed the cue chooser, so the settings screen is still up; the
		// next back returns to the main menu.
		assertEquals(MenuScene.STATE_SETTING, m.state);
		d.back();
		assertEquals(MenuScene.STATE_MAINMENU, m.state);
		d.finish();

		// A fresh start of Main can only show these values if they were saved.
		d = OfflineGamesTest.menu();
		m = d.main.menu_scene;
		assertTrue(SoundManager.isMusicOn());
		assertFalse(SoundManager.isSoundOn());
		assertEquals(2, m.difficulty);
		assertEquals(65, m.pitchon_on_table.getX(), 0.01);
		// Cue markers sit 52 apart from -106, so the fourth cue (index 3) puts it at 50.
		assertEquals(-106 + 3 * 52, m.pitchon_on_stick.getY(), 0.01);
		d.tap(-284, 47);
		d.tap(113, -25);
		// A game started from the VS screen carries the chosen difficulty into its rule.
		assertEquals(2, ((com.brirenix.pool.rules.RuleImplBase) d.main.game_scene.rule).difficulty);
		d.finish();
	}

	@Test
	public void cornerDragShowsTheVsScreenWithoutAiForThatVisitOnly() {
		MainDriver d = OfflineGamesTest.menu();
		MenuScene m = d.main.menu_scene;
		d.drag(-229, -147, 159, -143);
		assertEquals(MenuScene.STATE_VSAI_MODE, m.state);
		assertTrue(m.vsai_mode.isVisible());
		d.back();
		d.tap(-284, 47);
		d.tap(113, -25);
		assertEquals(1, VsaiRuleBase.not_ai_player_count);
		d.finish();
	}

	@Test
	public void backKeyInMenuAndGame() {
		MainDriver d = OfflineGamesTest.menu();
		MenuScene m = d.main.menu_scene;
		GameScene g = d.main.game_scene;
		d.tap(-284, 47);
		d.tap(321.5f, 24);
		d.waitMs(800);
		assertEquals(MenuScene.STATE_SINGLE_MODE, m.state);
		d.back();
		assertEquals(MenuScene.STATE_VSAI_MODE, m.state);
		d.back();
		assertEquals(MenuScene.STATE_MAINMENU, m.state);
		d.tap(-284, 47);
		d.tap(113, -25);
		assertEquals(3, d.main.getCurrentSceneId());
		d.tap(332, -212); // the guide button
		assertTrue(g.guideback.isVisible());
		d.back();
		assertFalse(g.guideback.isVisible());
		// The first back only closed the guide; the next two backs toggle pause on and off.
		assertFalse(g.paused());
		d.back();
		assertTrue(g.paused());
		d.back();
		assertFalse(g.paused());
		d.main.postRunnable(() -> d.main.gotoScene(0));
		d.waitMs(300);
		// Back on scene 0, the activity is not yet finishing, and one more back finishes it.
		assertFalse(d.main.isFinishing());
		d.back();
		assertTrue(d.main.isFinishing());
		d.finish();
	}
}
