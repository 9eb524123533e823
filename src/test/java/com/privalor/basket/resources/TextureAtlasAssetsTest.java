/*
 * Opens each shipped atlas pack from the app's own assets and checks that every listed region name
 * is found, has a positive source width, and has texture coordinates no greater than 1. Names are
 * passed as one whitespace-separated string, and seq appends numbered runs. check returns the
 * atlas so a test can go on to inspect nine-patch splits, create patches or compare region sizes.
 */
package com.privalor.basket.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privalor.basket.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every region name the scenes and dialogs look up is in the atlas they open. */
@RunWith(RobolectricTestRunner.class)
public class TextureAtlasAssetsTest {

	@Before
	public void setUp() {
		// Points Util.context back at the application, so packs come from the real assets and not
		// from files that TestAssets installed in another test.
		Util.context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Each name gets a leading space so the result can be appended straight after another list:
	 * seq("bts", 3) gives " bts0 bts1 bts2", and a count of 0 gives "".
	 */
	private static String seq(String prefix, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) b.append(' ').append(prefix).append(i);
		return b.toString();
	}

	private static TextureAtlas check(String pack, String names) {
		TextureAtlas atlas = new TextureAtlas(new AssetsLocation(pack));
		// trim removes the outer spaces that seq adds, so split never yields an empty first name.
		for (String name : names.trim().split("\\s+")) {
			TextureAtlas.AtlasRegion r = atlas.findRegion(name);
			// The pack and the name together form the failure message, which identifies the
			// failing region.
			assertNotNull(pack + ": " + name, r);
			// A width above 0 rules out an empty region, and U2 and V2 of at most 1 keep the
			// region inside its texture.
			assertTrue(pack + ": " + name, r.getRegionSrcWidth() > 0 && r.getU2() <= 1 && r.getV2() <= 1);
		}
		return atlas;
	}

	@Test
	public void menuButtonPack() {
		check("menu_button.pack", "title btsingle btvs btarcade btsetting btgame btgoogle titlesingle btpre"
				+ " button_xmode8ball button_xmode9ball btnext pitchon titletable titlestick pitch_background btreset"
				+ " button_back stage_title_level stage_title_stage tablebx star_b select_lock select_bg star_a"
				+ " titlearcade btratetitle starx btratelater btrateok" + seq("table", 4) + seq("tableb", 4)
				+ seq("stagetitle", 8));
	}

	@Test
	public void matchingPack() {
		check("matching.pack", "arrow mistral22 mistral32 mistral14 franklin22 iconbgx iconbg star bgrect0"
				+ " iconcoinb winner btregame btaccept btreject textmatch textreject btcoin btshop btprofile pro"
				+ " freevideo10 freevideo11 vs ttstage btback freevideo00 freevideo01 btcollect ttcash btclose bgcoin"
				+ " ttadfree ttrank ttwins ttcoins pb pa btconfirm btedit btll btrr honor_gold star_big freevideo20"
				+ " freevideo21 pouler2 pouler1 finger text1 text2 text3 guideback" + seq("bts", 3));
	}

	@Test
	public void gameEndButtonPackWithChatNinePatches() {
		// This list also includes single characters as region names: digits and both parentheses.
		TextureAtlas atlas = check("gameendbutton.pack", "bgstrength btaimleft btaimright btpball rdfoulpre"
				+ " rdcuepre rdnice rdgreat rdexcellent rdcombopre rdballpre result_youlose rdsolid rdstripe"
				+ " board_bg_scores board_bg_timeleft board_bg_cue_left yahei22 board_bg_player_right"
				+ " board_bg_player_left player1 player2 player0 btchat iconbg1 iconbg2 brightly_player_left"
				+ " brightly_player_right bgchat textcon bgrect0 iconcoinb pause2 effect_hole_not_available"
				+ " effect_minus_ball effect_add_cue stickshadow brokenlineball freeball fobbidden contactpoint_small"
				+ " whitepool contactpoint_big result_youwin test bgchatitem pause button_end_continue"
				+ " button_end_backtomenu button_end_playagain result_timesup result_player1_win result_player2_win"
				+ " result_level_completed result_level_failed result_bg_score result_newbest button_end_continuex"
				+ " button_end_replay ( ) 0 1 2 3 4 5 6 7 8 9 bg pc p1 p4 p9 title ttadfree button_guide btstick0"
				+ " btstick1 titlestick btback bgitem btbuy btuse btlock pa pb btnext btcoin"
				+ seq("stickx", 5) + seq("s", 6) + seq("icon", 11) + seq("stick", 35));
		// bgchat is first drawn 100x40 (GameScene.java:571), test 252x304
		TextureAtlas.AtlasRegion chat = atlas.findRegion("bgchat");
		// The splits run left, right, top, bottom, the same order TextureAtlasTest's atlas uses.
		// Left plus right must fit in the 100 width and top plus bottom in the 40 height.
		assertTrue(chat.splits[0] + chat.splits[1] <= 100 && chat.splits[2] + chat.splits[3] <= 40);
		assertNotNull(atlas.createPatch("bgchat"));
		assertNotNull(atlas.createPatch("test"));
	}

	@Test
	public void roleIconsShareTheWheelCardSize() {
		// Covers icon0 through icon10. Each later icon is compared with icon0, so any one
		// differing size fails.
		TextureAtlas atlas = check("roleicons.pack", seq("icon", 11));
		TextureAtlas.AtlasRegion first = atlas.findRegion("icon0");
		for (int i = 1; i < 11; i++) {
			assertEquals(first.getRegionSrcWidth(), atlas.findRegion("icon" + i).getRegionSrcWidth());
			assertEquals(first.getRegionSrcHeight(), atlas.findRegion("icon" + i).getRegionSrcHeight());
		}
	}
}
