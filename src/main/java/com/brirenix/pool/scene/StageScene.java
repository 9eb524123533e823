/*
 * Builds the stage-selection layer: a background, three stage buttons with prize and entry-fee
 * labels, a coin counter, shop, free-video and timed collect buttons, and a player profile strip.
 * The constructor creates and adds every sprite once and registers the layer with ItemManager as a
 * change listener. show() then places the edge-anchored sprites from hwidth and hheight and
 * enables the stage and profile buttons only when there is network access. Touches and the back
 * key meet in onButtonClick, and tick() runs each frame to animate the free-video pulse, the coin
 * count and the collect countdown. addCoin, addExp, setUserName and setIconIndex push outside
 * changes into the sprites.
 */
package com.brirenix.pool.scene;

import android.view.KeyEvent;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.BitmapFont;
import com.brirenix.pool.sprite.BitmapFontSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.ProgressSprite;
import com.privalor.basket.Layer;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.actions.ColorAction;
import com.zentelio.actions.Sequence;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetManager;
import com.zentelio.utils.Utils;

public class StageScene extends Layer implements ButtonSprite.Handler, ItemManager.ChangeListener {
	private static final int BT_ID_BACK = 1;
	private static final int BT_ID_COIN = 2;
	private static final int BT_ID_SHOP = 3;
	private static final int BT_ID_PROFILE = 4;
	private static final int BT_ID_FREE_COIN = 5;
	private static final int BT_ID_FreeVideo = 8;
	/**
	 * Stage buttons get ids BT_STAGE_BASE plus their index (100, 101, 102), so onButtonClick
	 * treats any id of 100 or more as a stage choice.
	 */
	private static final int BT_STAGE_BASE = 100;

	private ButtonSprite button_back;
	private ButtonSprite button_coin;
	private ButtonSprite button_shop;
	private ButtonSprite button_free_coin;

	private ButtonSprite[] buttons = new ButtonSprite[3];
	private BitmapFontSprite[] text_prize = new BitmapFontSprite[3];
	private BitmapFontSprite[] text_fee = new BitmapFontSprite[3];

	private ImageSprite player_head;
	private ImageSprite player_level_bg;
	private ButtonSprite button_profile;
	private BitmapFontSprite player_name;
	private BitmapFontSprite player_level;
	private ProgressSprite player_level_progress;

	private BitmapFontSprite text_coin;
	private BitmapFontSprite text_free_coin;
	private ButtonSprite buttonFreeVideo;
	private TextureRegion freeVideoAdsReady;
	private TextureRegion freeVideoAdsReadyNo;

	/**
	 * freeVideoScale swings between 0.95 and 1.05 by freeVideoScaleAccel per tick, and the step's
	 * sign flips at each bound.
	 */
	private float freeVideoScale = 1.0f;
	private float freeVideoScaleAccel = 0.005f;

	/**
	 * A target_coin of -1 means no balance has arrived yet, and addCoin then snaps the display
	 * instead of animating it; current_coin is the value text_coin shows while tick walks it
	 * toward target_coin.
	 */
	private long target_coin = -1;
	private long current_coin = 0;

	public StageScene() {
		super(30);

		ImageSprite imgTemp = new ImageSprite(
				PoolHelper.loadTexture(R.drawable.bg_carpet));
		addChild(imgTemp);

		TextureAtlas atlas = PoolHelper.loadTextureAtlas("matching.pack");
		imgTemp = new ImageSprite(atlas.findRegion("ttstage"));
		imgTemp.setPosition(0, -130);
		addChild(imgTemp);

		button_back = Utils.bt(atlas.findRegion("btback"), BT_ID_BACK, 0.66f,
				1.4f, 2f, this);
		button_back.setPosition(-325, 206);
		addChild(button_back);

		button_coin = Utils.bt(atlas.findRegion("btcoin"), 0, 1f, 1.2f, 1.2f,
				this);
		button_coin.id = BT_ID_COIN;
		addChild(button_coin);

		button_shop = Utils.bt(atlas.findRegion("btshop"), 0, 1f, 1.2f, 1.2f,
				this);
		button_shop.id = BT_ID_SHOP;

		addChild(button_shop);
		
		freeVideoAdsReady = atlas.findRegion("freevideo00");
		freeVideoAdsReadyNo = atlas.findRegion("freevideo01");
		buttonFreeVideo = Utils.bt(freeVideoAdsReady, 0, 1f, 1.2f, 1.2f,
				this);
		buttonFreeVideo.id = BT_ID_FreeVideo;
		addChild(buttonFreeVideo);

		button_free_coin = Utils.bt(atlas.findRegion("btcollect"), 0, 1.4f,
				1.1f, 1.2f, this);
		button_free_coin.setTouchable(true, 1.2f);
		button_free_coin.id = BT_ID_FREE_COIN;

		addChild(button_free_coin);

		// The buttons are laid out at x = -230, 0 and 230, all at y = 16.
		for (int i = 0; i < 3; i++) {
			buttons[i] = Utils.bt(atlas.findRegion("bts" + i), 0, 1.4f, 1f, 1f,
					this);
			buttons[i].setPosition(-230 + 230 * i, 16);
			buttons[i].id = BT_STAGE_BASE + i;
			addChild(buttons[i]);
		}

		BitmapFont bmFont;
		BitmapFont bmFont22 = PoolHelper.loadBitmapFont("mistral22.fnt",
				atlas.findRegion("mistral22"));

		// Each prize label sits at its button's x, and each fee label sits 20 to the right at y =
		// 60.
		for (int i = 0; i < 3; i++) {
			bmFont = bmFont22;
			text_prize[i] = new BitmapFontSprite(bmFont);
			text_prize[i].anchor = 5;
			text_prize[i].setPosition(-230 + 230 * i, 21 );
			text_fee[i] = new BitmapFontSprite(bmFont);
			text_fee[i].anchor = 5;
			text_fee[i].setPosition(-230 + 230 * i + 20, 60 );

			addChild(text_prize[i]);
			addChild(text_fee[i]);
		}
		text_prize[0].setText("180");
		text_prize[1].setText("1800");
		text_prize[2].setText("9000");

		// These fee texts repeat the fees hard-coded in onButtonClick, so changing one without the
		// other makes the label disagree with the balance check.
		text_fee[0].setText("100");
		text_fee[1].setText("1000");
		text_fee[2].setText("5000");

		BitmapFont bmFontCoin = PoolHelper.loadBitmapFont("mistral22.fnt",
				atlas.findRegion("mistral22"));
		text_coin = new BitmapFontSprite(bmFontCoin);
		text_coin.anchor = 5;
		text_coin.setText("1234");
		addChild(text_coin);

		bmFont = PoolHelper.loadBitmapFont("franklin22.fnt",
				atlas.findRegion("franklin22"));
		text_free_coin = new BitmapFontSprite(bmFont);
		text_free_coin.anchor = 5;
		text_free_coin.setText("COLLECT");
		addChild(text_free_coin);

		TextureAtlas iconAtlas = PoolHelper.loadTextureAtlas("roleicons.pack");
		// The head starts on icon0 until setIconIndex swaps it.
		player_head = new ImageSprite(iconAtlas.findRegion("icon" + 0));
		player_head.setSize(36, 36);

		player_level_bg = new ImageSprite(atlas.findRegion("star"));
		button_profile = Utils.bt(atlas.findRegion("btprofile"), 0, 1.4f, 1f,
				2f, this);
		button_profile.id = BT_ID_PROFILE;

		player_name = new BitmapFontSprite(bmFont22);
		player_name.anchor = 5;
		player_name.setText("text_name");

		bmFont = PoolHelper.loadBitmapFont("mistral14.fnt",
				atlas.findRegion("mistral14"));

		player_level = new BitmapFontSprite(bmFont);
		player_level.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		player_level.anchor = 5;
		player_level.setText("30");

		player_level_progress = new ProgressSprite(atlas.findRegion("pro"));
		player_level_progress.setProgress(1.0f);

		addChild(player_head);
		addChild(button_profile);
		addChild(player_level_progress);
		addChild(player_level_bg);
		addChild(player_name);
		addChild(player_level);

		ItemManager.getInstance().registerChangeListener(this);
	}

	public void show() {

		// The coin button sits at x = hwidth - 100, y = -hheight + 50, with its count text offset
		// by (+10, -3).
		button_coin.setPosition(hwidth-100, -hheight + 50);
		text_coin.setPosition(hwidth-100+10, -hheight + 50-3);

		buttonFreeVideo.setVisible(true);
		buttonFreeVideo.setPosition(hwidth-100, -hheight +100+10);
		button_shop.setPosition(hwidth -260, -hheight + 50);

		// The profile group hangs off one anchor point (x, y), so moving x or y moves the head,
		// name, level badge and progress bar together.
		float x = -hwidth + 140;
		float y = -hheight + 50;

		button_profile.setPosition(x, y);
		player_head.setPosition(x - 70, y - 2);
		player_name.setPosition(x + 15, y + 5);
		player_level_bg.setPosition(x - 38, y - 9);
		player_level.setPosition(x - 38, y - 9);
		player_level_progress.setPosition(x - 37, y - 14);

		button_free_coin.setPosition(hwidth - 90, hheight - 40);
		text_free_coin.setPosition(hwidth - 90 + 16, hheight - 40 - 8);
		// Stage and profile buttons are made untouchable when Main.app reports no network access.
		if (!Main.app.isNetworkAccess()) {
			button_profile.setTouchable(false, 1.1f);
			for (int i = 0; i < 3; i++) {
				buttons[i].setTouchable(false, 1.4f);
			}
		} else {
			button_profile.setTouchable(true, 1.2f);
			for (int i = 0; i < 3; i++) {
				buttons[i].setTouchable(true, 1.4f);
			}
		}
		Main.app.showFeatureGame();
	}

	/**
	 * Back is mapped to the back button, and true is returned for every key.
	 */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			onButtonClick(BT_ID_BACK);
			break;
		}
		}

		return true;
	}

	public void onButtonClick(int buttonId) {
		if (buttonId >= BT_STAGE_BASE) {
			String uniqueId = ItemManager.getInstance().getUniqueId();
			// With no NetManager connection, or a unique id that Utils.isNull flags, it asks
			// Main.app to connect, shows toast 9 and stays on this screen.
			if (!NetManager.getInstance().getStatus() || Utils.isNull(uniqueId)) {
				Main.app.connect(true);
				Main.app.showToast(9, null);
				return;
			}
			// For example, button id 101 gives stage 2 and a fee of 1000; a stage outside 1 to 3
			// leaves the fee at 0.
			int stage = buttonId - BT_STAGE_BASE + 1;
			int fee = 0;
			switch (stage) {
			case 1:
				fee = 100;
				break;
			case 2:
				fee = 1000;
				break;
			case 3:
				fee = 5000;
				break;
			}

			// If the balance covers the fee, it records the stage as contest_type, sets the
			// matching scene state and moves to scene 2; otherwise it opens the same dialog 4 as
			// the coin button.
			if (ItemManager.getInstance().getCoin() >= fee) {
				Main.app.flurryLogEvent(stage);
				MatchingScene.scene_current = MatchingScene.SCENE_MATCHING;
				Main.app.contest_type = stage;
				Main.app.hideFeatureGame();
				Main.app.gotoScene(2);
			} else {
				Main.app.showDialogX(4, true);
			}
			return;
		}
		switch (buttonId) {
		case BT_ID_BACK:
			Main.app.hideFeatureGame();
			Main.app.gotoScene(0);
			break;
		case BT_ID_COIN:
			Main.app.showDialogX(4, true);
			break;
		case BT_ID_SHOP:
			Main.app.hideFeatureGame();
			Main.app.showDialogX(6, true);
			break;
		case BT_ID_PROFILE:
			((DialogProfile) (Main.app.getDialog(3)))
					.init(ItemManager.getInstance().getSelf(), true);
			Main.app.showDialogX(3, true);
			break;
		case BT_ID_FreeVideo: {
			// The finish callback is set before the video starts, so a completed video collects
			// 100 through NetManager.
			Main.app.SetUnityAdsPlayFinishCallBack(new Main.UnityAdsPlayFinishCallBack(){
				@Override
				public void OnUnityAdsFinish() {
					NetManager.getInstance().collectFreeMoney(100);
				}
			});
			Main.app.ShowRewardVideoUnityAds();
			break;
		}
		case BT_ID_FREE_COIN:
			int ticks = ItemManager.getInstance().getCollectTimeElapsed();
			// Collecting needs at least 7200 elapsed from getCollectTimeElapsed; earlier presses
			// only show toast 14.
			if (ticks >= 7200) {
				Main.app.flurryLogEvent(6);
				NetManager.getInstance().collectFreeMoney();
			} else {
				Main.app.showToast(14, null);
			}
			break;
		}
	}

	public void tick(long dt) {
		super.tick(dt);

		if(Main.app.isRewardVideoReady())
		{
			buttonFreeVideo.setTextureRegion(freeVideoAdsReady);
			buttonFreeVideo.setTouchable(true);
			freeVideoScale += freeVideoScaleAccel;
			// Starting from 1.0 and rising 0.005 per tick, the scale passes 1.05 after 11 ticks,
			// is clamped to 1.05 and turns downward.
			if(freeVideoScale>1.05f && freeVideoScaleAccel>0)
			{
				freeVideoScale = 1.05f;
				// This assigns -0.005, reversing the pulse.
				freeVideoScaleAccel =- 0.005f;
			}
			else if(freeVideoScale <0.95f && freeVideoScaleAccel<0)
			{
				freeVideoScale = 0.95f;
				freeVideoScaleAccel = 0.005f;
			}
			buttonFreeVideo.SetScale(freeVideoScale);
		}
		else
		{
			buttonFreeVideo.setTextureRegion(freeVideoAdsReadyNo);
			buttonFreeVideo.setTouchable(false);
			buttonFreeVideo.SetScale(1);
		}
		
		
		if (current_coin != target_coin) {
			long delta = target_coin - current_coin;
			// Gaps over 100 are halved each tick, then the count moves by 1. From 0 to 1000 it
			// shows 500, 750, 875, 937 (125/2 = 62 by integer division), then 63 single steps.
			if (Math.abs(delta) > 100) {
				delta /= 2;
			} else {
				delta = (delta > 0) ? 1 : -1;
			}
			current_coin += delta;
			text_coin.setText("" + current_coin);
		}

		int ticks = ItemManager.getInstance().getCollectTimeElapsed();
		// A negative elapsed value is clamped to 0, so the countdown never shows more than 7200.
		if (ticks < 0) {
			ticks = 0;
		}
		if (ticks >= 7200) {
			text_free_coin.setText("COLLECT");
			// The pulse starts only when no actions are running, so it is not restarted every
			// frame; the countdown branch clears it.
			if (!button_free_coin.hasActions()) {
				button_free_coin
						.action(Sequence
								.$(ColorAction.$(1, 1, 1, 1, 1, 1, 1, 1.5f,
										0.5f),
										ColorAction.$(1, 1, 1, 1.5f, 1, 1, 1,
												1.0f, 0.5f)));
				text_free_coin
						.action(Sequence
								.$(ColorAction.$(1, 1, 1, 1, 1, 1, 1, 1.5f,
										0.5f),
										ColorAction.$(1, 1, 1, 1.5f, 1, 1, 1,
												1.0f, 0.5f)));
			}
		} else {
			button_free_coin.clearActions();
			text_free_coin.clearActions();
			// The remaining wait, 7200 - ticks, is formatted by Utils.formatTimeInHour.
			text_free_coin.setText(Utils.formatTimeInHour(7200 - ticks));
		}
	}

	public void addCoin(long coin) {
		// It snaps straight to the new value when there is no earlier balance (-1 or 0) or the
		// current scene id is not 4; otherwise only target_coin changes and tick animates toward
		// it.
		if (target_coin == -1 || target_coin == 0
				|| Main.app.getCurrentSceneId() != 4) {
			current_coin = coin;
			target_coin = coin;
			if (text_coin != null) {
				text_coin.setText("" + coin);
			}
		} else {
			target_coin = coin;
		}
	}

	// 刷新级别显示
	public void addExp(int level, long exp, long nextLevelExp, float pro) {
		// Only level and pro reach the sprites; pro goes to the bar as-is.
		if (player_level != null) {
			player_level.setText("" + level);
		}
		if (player_level_progress != null) {
			player_level_progress.setProgress(pro);
		}
	}

	// 刷新名字显示
	public void setUserName(String uname) {
		if (player_name != null) {
			player_name.setText(uname);
		}
	}

	public void setIconIndex(int index) {
		// Indices outside 0 to 10 fall back to 0, so 11 shows icon0.
		if (index >= 11 || index < 0) {
			index = 0;
		}
		TextureAtlas atlas = PoolHelper.loadTextureAtlas("roleicons.pack");
		if (player_head != null) {
			player_head.setTextureRegion(atlas.findRegion("icon" + index));
			// The size is reset to 36 by 36 after each region swap, as in the constructor.
			player_head.setSize(36, 36);
		}
	}
}
