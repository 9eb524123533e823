/*
 * Runs the screen shown before and after a two-player game. In matching mode it spins the
 * opponent's icon wheel while a match request is pending; in result mode it shows the winner and
 * offers a rematch. The static scene_current picks the mode, and show() resets the widgets and
 * then branches to startMatching() or showResult(). socketCallBack caches a match response, and
 * tick() then carries it through prepareGame, startShowMoney, startVSShaker and finally startGame
 * once the shake settles. ItemManager callbacks keep the coin counter, level, name and avatar
 * current.
 */
package com.brirenix.pool.scene;

import android.util.Log;
import android.view.KeyEvent;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.BitmapFont;
import com.brirenix.pool.sprite.BitmapFontSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.ProgressSprite;
import com.brirenix.pool.sprite.Wheel;
import com.privalor.basket.Layer;
import com.privalor.basket.SimpleContainer;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.audio.SoundManager;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.particle.StaticImageParticle;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.actions.AnimationAction;
import com.zentelio.actions.Delay;
import com.zentelio.actions.FadeIn;
import com.zentelio.actions.FadeOut;
import com.zentelio.actions.MoveBy;
import com.zentelio.actions.MoveTo;
import com.zentelio.actions.Parallel;
import com.zentelio.actions.RunnableAction;
import com.zentelio.actions.Sequence;
import com.zentelio.actions.interpolator.BackInterpolator;
import com.zentelio.actions.interpolator.BounceInterpolator;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetConnect;
import com.zentelio.net.NetManager;
import com.zentelio.proto.PoolProto;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;
import com.zentelio.utils.Var;

import java.util.Random;

/**
 * Acts as its own button handler, network listener and item-change listener; all three are
 * registered in the constructor, so every button and message route back into this one instance.
 */
public class MatchingScene extends Layer implements ButtonSprite.Handler , NetConnect.SocketCallBack , ItemManager.ChangeListener {

	/**
	 * Static, so other code can set the mode before calling show(); it starts at 1, which is
	 * SCENE_GAMERESULT.
	 */
	public static int scene_current = 1;
	public static final int SCENE_MATCHING = 0;
	public static final int SCENE_GAMERESULT = 1;
	
	/**
	 * Layout constants shared by the matching slide-in and the result layout, so both screens put
	 * the avatars at the same height.
	 */
	private static final float info_offset_y = 0;
	private static final float head_offset_x = -4;
	private static final float base_y = -19;
	
	/**
	 * IDs that onButtonClick switches on; each button gets its ID either through Utils.bt or by
	 * assigning the id field afterwards.
	 */
	private static final int BUTTON_ID_REGAME = 2;
	private static final int BUTTON_ID_ACCEPT = 3;
	private static final int BUTTON_ID_REJECT = 4;
	private static final int BUTTON_ID_COIN = 5;
	private static final int BUTTON_ID_SHOP = 6;
	private static final int BUTTON_ID_BACK = 1;
	private static final int BUTTON_ID_PROFILE = 7;
	private static final int BUTTON_ID_FreeVideo = 8;

	/**
	 * Y_COIN is the row for the coin boxes and the countdown; X_ICON is the horizontal distance of
	 * each player's column from the centre, mirrored left and right.
	 */
	private static final float Y_COIN = 165;
	private static final float X_ICON = 170;
	private Main main;
	
	private ImageSprite winner_bg;
	private SimpleContainer info_left , info_right;
	private Wheel icon_oppo;
	private ImageSprite icon_mine;
	private ImageSprite image_level_bg_mine;
	private BitmapFontSprite text_level_mine;
	private BitmapFontSprite text_name_mine;

	private ImageSprite image_level_bg_oppo;
	private BitmapFontSprite text_level_oppo;
	private BitmapFontSprite text_name_oppo;
	
	private SimpleContainer container_left;
	private SimpleContainer container_right;
	private SimpleContainer container_center;
	
	private BitmapFontSprite text_coin_left;
	private BitmapFontSprite text_coin_right;
	
	private ImageSprite coin_center_bg;
	private ImageSprite coin_center;
	private BitmapFontSprite text_coin_center;
	
	private BitmapFontSprite text_time_counting;
	private BitmapFontSprite text_expr;
	private ImageSprite winner_text;
	
	private ButtonSprite button_regame;
	private ButtonSprite button_accept;
	private ButtonSprite button_reject;
	
	private ImageSprite text_rematch;
	private ImageSprite text_reject;
	
	private ButtonSprite button_coin;
	private ButtonSprite button_shop;
	private ButtonSprite button_back;
	private BitmapFontSprite text_coin;
	
	private ImageSprite player_head;
	private ImageSprite player_level_bg;
	private ButtonSprite button_profile;
	private BitmapFontSprite player_name;
	private BitmapFontSprite player_level;
	private ProgressSprite player_level_progress;
	
	private TextureRegion freeVideoAdsReady;
	private TextureRegion freeVideoAdsReadyNo;
	private ButtonSprite buttonFreeVideo;
	
	/**
	 * time_delay holds back the final slide in prepareGame, and time_bounce is the length of the
	 * bounce-in slide in startMatching.
	 */
	private float time_delay = 0.4f;
	private float time_bounce = 1.5f;
	/**
	 * Stake and payout for the current contest type, filled in by show(); for example, type 2
	 * gives 1000 and 1800.
	 */
	private int contest_money_reward = 0;
	private int contest_money = 0;
	
	/**
	 * Milliseconds since matching began; tick() adds to it only while the countdown text is
	 * visible.
	 */
	private int time_eclipsed = 0;
	private Random random = new Random();
	/**
	 * Cleared when a match response arrives so that taps are swallowed during the intro animation;
	 * show() turns it back on.
	 */
	private boolean touchable = true;
	private ImageSprite vs_shaker;
	private float vs_shaker_width , vs_shaker_height;
	StaticImageParticle particle;
	/**
	 * Matching timeout in milliseconds; startMatching loads it into time_matching, and tick()
	 * counts it down.
	 */
	public static final long TIME_MAX_MATCHING = 58000;
	private long time_matching = 0;
	private float shakeTime = 0;
	private float shakeStrength = 5;
	/**
	 * True while waiting for the wheel to finish after a match; tick() clears it once prepareGame
	 * has started, which also stops the timeout from firing later.
	 */
	private boolean is_matched = true;
	/**
	 * Current pulse scale of the free-video button and the amount it changes per tick; tick()
	 * bounces it between 0.95 and 1.05.
	 */
	private float freeVideoScale=1.0f;
	private float freeVideoScaleAccel=0.005f;
	/**
	 * -1 means no coin value has been received yet, so the first addCoin snaps the counter instead
	 * of animating it.
	 */
	private long target_coin = -1;
	private long current_coin = 0;
	/**
	 * Match reply held until the intro animation ends; startGame uses it and then nulls it, so the
	 * game starts only once.
	 */
	private PoolProto.CCMatchResponse match_response;

	public MatchingScene(Main main) {
		// The scene builds its whole widget tree up front, and show() later only repositions
		// widgets and toggles their visibility.
		super(30);
		this.main = main;
		
		addChild(new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_carpet)));
		
		TextureAtlas atlas_main = PoolHelper.loadTextureAtlas("matching.pack");
		TextureAtlas tatlas_head = PoolHelper.loadTextureAtlas("roleicons.pack");
		
		BitmapFont font_mistral22 = PoolHelper.loadBitmapFont("mistral22.fnt", atlas_main.findRegion("mistral22"));
		BitmapFont font_mistral32 = PoolHelper.loadBitmapFont("mistral32.fnt", atlas_main.findRegion("mistral32"));
		BitmapFont font_mid_num = PoolHelper.loadBitmapFont("mistral14.fnt", atlas_main.findRegion("mistral14"));
		
		winner_bg = new ImageSprite(atlas_main.findRegion("iconbgx"));
		addChild(winner_bg);
		info_left = new SimpleContainer(5);
		info_right = new SimpleContainer(5);
		info_left.y = info_offset_y;
		info_right.y = info_offset_y;
		
		TextureRegion[] list_icons = new TextureRegion[11];
		TextureRegion temp;
		// Loads the 11 avatar regions icon0 to icon10; setIconIndex relies on the same range when
		// it clamps.
		for(int i = 0 ; i < 11 ; i++){
			list_icons [i] = tatlas_head.findRegion("icon" + i);
		}
		temp = list_icons[0];
		// The wheel's step and loop lengths in Var come from the first icon's height, for example
		// a 64-pixel icon gives a loop length of 640.
		Var.CARD_LENGTH = temp.getRegionSrcHeight();
		Var.WHEEL_LENGTH = temp.getRegionSrcHeight() * 10;
		
		icon_oppo = new Wheel(11, this, list_icons);
		icon_oppo.windoww = temp.getRegionSrcWidth();
		icon_oppo.windowh = temp.getRegionSrcHeight();
		// Offsets the wheel by one icon height plus 19 (base_y is -19), so its window lines up
		// with the avatar frame.
		icon_oppo.relative_y = icon_oppo.windowh - base_y;
		
		
		addChild(icon_oppo);
		
		
		addChild(info_left);
		addChild(info_right);
		
		ImageSprite image_bg = new ImageSprite(atlas_main.findRegion("iconbg"));
		icon_mine = new ImageSprite(tatlas_head.findRegion("icon0"));
		// Only the local player's avatar sits in info_left; the opponent's avatar is the wheel,
		// which is positioned on its own rather than as part of info_right.
		icon_mine.setPosition(head_offset_x, base_y);
		
		image_level_bg_mine = new ImageSprite(atlas_main.findRegion("star"));
		text_level_mine = new BitmapFontSprite(font_mid_num);
		text_level_mine.setColor(0, 0, 0, 1);
		text_level_mine.anchor = 5;
		// The texts set here are placeholders until show(), showResult or the ItemManager
		// callbacks replace them.
		text_level_mine.setText("30");
		
		text_name_mine = new BitmapFontSprite(font_mistral32);
		text_name_mine.anchor = 5;
		text_name_mine.setText("player0");
		text_name_mine.setPosition(-5, 60);
		
		image_level_bg_mine.setPosition(-62, -72);
		text_level_mine.setPosition(-62, -72);
		
		info_left.addChild(icon_mine);
		info_left.addChild(image_bg);
		info_left.addChild(image_level_bg_mine);
		
		info_left.addChild(text_name_mine);
		info_left.addChild(text_level_mine);
		
		
		ImageSprite image_bg_oppo = new ImageSprite(atlas_main.findRegion("iconbg"));
		image_level_bg_oppo = new ImageSprite(atlas_main.findRegion("star"));
		text_level_oppo = new BitmapFontSprite(font_mid_num);
		text_level_oppo.setColor(0, 0, 0, 1);
		text_level_oppo.anchor = 5;
		text_level_oppo.setText("30");
		
		text_name_oppo = new BitmapFontSprite(font_mistral22);
		text_name_oppo.anchor = 5;
		text_name_oppo.setText("player1");
		text_name_oppo.setPosition(-5, 60);
		
		image_level_bg_oppo.setPosition(-62, -72);
		text_level_oppo.setPosition(-62, -72);
		
		info_right.addChild(image_bg_oppo);
		info_right.addChild(image_level_bg_oppo);
		info_right.addChild(text_name_oppo);
		info_right.addChild(text_level_oppo);
		
		container_left = new SimpleContainer(4);
		container_right = new SimpleContainer(3);
		container_center = new SimpleContainer(3);
		
		addChild(container_left);
		addChild(container_right);
		addChild(container_center);
		
		// Left and right hold each player's stake and centre holds the payout; startShowMoney
		// slides the side boxes into the centre box.
		container_left.setPosition(-X_ICON, 145);
		container_right.setPosition(X_ICON, 145);
		container_center.setPosition(0, 30);
		
		
		ImageSprite rect_bg_left = new ImageSprite(atlas_main.findRegion("bgrect0"));
		ImageSprite rect_coin_left = new ImageSprite(atlas_main.findRegion("iconcoinb"));
		text_coin_left = new BitmapFontSprite(font_mistral22);
		text_coin_left.anchor = 5;
		text_coin_left.setText("100");
		text_coin_left.setPosition(0, 27);
		rect_coin_left.setPosition(0, -8);
		container_left.addChild(rect_bg_left);
		container_left.addChild(rect_coin_left);
		container_left.addChild(text_coin_left);
		
		
		ImageSprite rect_bg_right = new ImageSprite(atlas_main.findRegion("bgrect0"));
		ImageSprite rect_coin_right = new ImageSprite(atlas_main.findRegion("iconcoinb"));
		text_coin_right = new BitmapFontSprite(font_mistral22);
		text_coin_right.anchor = 5;
		text_coin_right.setText("100");
		text_coin_right.setPosition(0, 27);
		rect_coin_right.setPosition(0, -8);
		container_right.addChild(rect_bg_right);
		container_right.addChild(rect_coin_right);
		container_right.addChild(text_coin_right);
		
		
		coin_center_bg = new ImageSprite(atlas_main.findRegion("bgrect0"));
		coin_center = new ImageSprite(atlas_main.findRegion("iconcoinb"));
		text_coin_center = new BitmapFontSprite(font_mistral22);
		text_coin_center.anchor = 5;
		text_coin_center.setText("200");
		text_coin_center.setPosition(0, 27);
		coin_center.setPosition(0, -8);
		container_center.addChild(coin_center_bg);
		container_center.addChild(coin_center);
		container_center.addChild(text_coin_center);

		text_time_counting = new BitmapFontSprite(font_mistral32);
		text_time_counting.anchor = 5;
		text_time_counting.setText("");
		text_time_counting.setPosition(0, 165);
		addChild(text_time_counting);
		
		text_expr = new BitmapFontSprite(font_mistral32);
		text_expr.anchor = 5;
		text_expr.setText("+10XP");
		text_expr.setPosition(-320, 100);
		addChild(text_expr);
		
		winner_text = new ImageSprite(atlas_main.findRegion("winner"));
		addChild(winner_text);

		// The last argument registers this scene as handler, so clicks come back to onButtonClick
		// with the given ID.
		button_regame = Utils.bt(atlas_main.findRegion("btregame"), BUTTON_ID_REGAME, 2.0f, this);
		button_regame.insideScale = 1.2f;
		addChild(button_regame);
		
		button_accept = Utils.bt(atlas_main.findRegion("btaccept"), BUTTON_ID_ACCEPT, 1.5f, this);
		button_accept.insideScale = 1.2f;
		addChild(button_accept);
		
		button_reject = Utils.bt(atlas_main.findRegion("btreject"), BUTTON_ID_REJECT, 1.5f, this);
		button_reject.insideScale = 1.2f;
		addChild(button_reject);
		
		text_rematch = new ImageSprite(atlas_main.findRegion("textmatch"));
		text_rematch.setPosition(200, 100);
		addChild(text_rematch);
		
		text_reject = new ImageSprite(atlas_main.findRegion("textreject"));
		text_reject.setPosition(200, 100);
		addChild(text_reject);
		// These buttons are created with ID 0, and the real ID is assigned on the next line.
		button_coin = Utils.bt(atlas_main.findRegion("btcoin"), 0, 1.0f,1.2f, 1.2f, this);
		button_coin.id = BUTTON_ID_COIN;
		addChild(button_coin);
		
		button_shop = Utils.bt(atlas_main.findRegion("btshop"), 0, 1.0f,1.2f, 1.2f, this);
		button_shop.id = BUTTON_ID_SHOP;
		addChild(button_shop);
		
		TextureAtlas atlas_button = PoolHelper.loadTextureAtlas("menu_button.pack");
		// Built with ID -1 and renumbered to BUTTON_ID_BACK just after, so the same button also
		// serves the hardware back key through onKeyEvent.
		button_back = Utils.bt(atlas_button.findRegion("button_back"), -1, 2.0f, this);
		addChild(button_back);		
		button_back.id = BUTTON_ID_BACK;
		button_back.setPosition(-325, 206);
		button_back.insideScale = 1.2f;
		text_coin = new BitmapFontSprite(font_mistral22);
		text_coin.anchor = 5;
		text_coin.setText("1234123");
		addChild(text_coin);
		
		player_head = new ImageSprite(tatlas_head.findRegion("icon0"));
		// Forced to 36 by 36 here and again in setIconIndex, because replacing the texture region
		// would otherwise change its size.
		player_head.setSize(36, 36);
		player_level_bg = new ImageSprite(atlas_main.findRegion("star"));
		
		button_profile = Utils.bt(atlas_main.findRegion("btprofile"), 0, 1.4f,1.0f, 2.0f, this);
		button_profile.id = BUTTON_ID_PROFILE;
		
		player_name = new BitmapFontSprite(font_mistral22);
		player_name.anchor = 5;
		player_name.setText("text_name");
		
		player_level = new BitmapFontSprite(font_mid_num);
		player_level.setColor(0, 0, 0, 1);
		player_level.anchor = 5;
		player_level.setText("30");
		
		
		player_level_progress = new ProgressSprite(atlas_main.findRegion("pro"));
		// Starts full until addExp delivers the real progress fraction.
		player_level_progress.setProgress(1.0f);
		
		addChild(player_head);
		addChild(button_profile);
		addChild(player_level_progress);
		addChild(player_level_bg);
		addChild(player_name);
		addChild(player_level);
		
		//free video 
		freeVideoAdsReady = atlas_main.findRegion("freevideo10");
		freeVideoAdsReadyNo = atlas_main.findRegion("freevideo11");
		// Starts with the not-ready texture; tick() swaps between the two regions depending on
		// whether the reward video is loaded.
		buttonFreeVideo = Utils.bt(freeVideoAdsReadyNo, 0, 1.0f, 1.2f, 1.2f, this);
		buttonFreeVideo.id = BUTTON_ID_FreeVideo;
		addChild(buttonFreeVideo);
		
			
		TextureRegion temp_vs = atlas_main.findRegion("vs");
		vs_shaker = new ImageSprite(temp_vs);
		// The base size is kept so that tick() can scale the badge as base divided by alpha: four
		// times the size at alpha 0.25, and its normal size at alpha 1.
		vs_shaker_width = temp_vs.getRegionSrcWidth();
		vs_shaker_height = temp_vs.getRegionSrcHeight();
		addChild(vs_shaker);
		
		// A pool of 50 particles; showParticles draws up to 30 at a time, so two bursts that
		// overlap can drain the pool.
		particle = new StaticImageParticle(50, PoolHelper.loadTexture(R.drawable.spark));
		particle.update = true;
		addChild(particle);
		
		// Registration happens once, in the constructor, so this instance keeps receiving coin,
		// level and network updates even while another scene is showing.
		ItemManager.getInstance().registerChangeListener(this);
		NetManager.getInstance().addRecvMsgListener(this);
	}

	@Override
	public void socketCallBack(NetConnect.RequestMessage request, NetConnect.ResponseMessage ret) throws Exception {
		// Handles only the APIs that accept() lets through: 102, 107 and 108.
		switch(ret.api){
		case 102:
			PoolProto.CCMatchResponse msg = PoolProto.CCMatchResponse.parseFrom(ret.content);
		    PoolProto.CCStatus status = msg.getStatus();
            // A status of 0 means the request failed; the response is not cached and no game
            // starts.
            if (status.getStatus() == 0) {
                LogUtils.out("===matching scene get match response error!" + status.getErrorReason());
                return;
            }
			/** cache the response and start game. */
			Main.app.contest_type = msg.getContestType();
		    if (msg.hasSelfInfo()) {
		        // The -1 arguments are passed through unchanged to updatePlayerInfo together with
		        // the self info.
		        ItemManager.getInstance().updatePlayerInfo(-1, msg.getSelfInfo(), -1L);
		    }
		    if (msg.hasOpponentInfo()) {
		        // A fresh opponent is present, so the left flag is cleared; showResult and the
		        // rematch button both check it.
		        ItemManager.is_oppo_left = false;
		        ItemManager.getInstance().setOppoInfo(msg.getOpponentInfo());
		        // On the matching screen the response is only stored and the wheel is told which
		        // icon to stop on. tick() starts prepareGame once the wheel reaches STATE_DONE. On
		        // the result screen the game starts at once. In any other scene except 3 the game
		        // starts directly from the message.
		        if (main.getCurrentSceneId() == 2) {
		            if (scene_current == SCENE_MATCHING) {
		                button_back.setVisible(false);
		                touchable = false;
		                match_response = msg;
		                icon_oppo.setResult(msg.getOpponentInfo().getIconIndex());
		            } else { //game result
		                touchable = false;
		                match_response = msg;
                        startGame();
		            }
		        } else if (main.getCurrentSceneId() != 3){
		            main.startPVPGame(msg.getIsFirst(), msg.getBallPosList(), msg.getInitState(), msg.getInitCamp());
		        }
		    } else {
		        LogUtils.out("no oppo found!");
		    }
		    break;
		case 107:
            PoolProto.CCReMatchResponse rematch_response = PoolProto.CCReMatchResponse.parseFrom(ret.content);
            // The status variable declared in the 102 branch is reused here because both cases
            // share the switch's scope.
            status = rematch_response.getStatus();
            LogUtils.out("receive rematch request: " + status.getStatus() + "  " + MatchingScene.scene_current);
            // A failed rematch reply shows the rejection text and brings back the back button so
            // the player can leave.
            if (status.getStatus() == 0) {
                LogUtils.out("===matching scene get rematch error!" + status.getErrorReason());
                text_reject.setVisible(true);
                button_back.setVisible(true);
                return;
            }
            // An offer can only be answered on the result screen of scene id 2; anywhere else it
            // is declined at once.
            if (main.getCurrentSceneId() == 2 && MatchingScene.scene_current == MatchingScene.SCENE_GAMERESULT) {
                showButton(BUTTON_ID_ACCEPT);
            } else {
                NetManager.getInstance().acceptChallenge(false);
            }
		    break;
		case 108:
            // Shows the rejection text and the back button, the same as a failed rematch reply.
            text_reject.setVisible(true);
            button_back.setVisible(true);
		    break;
		}
	}

	public void show(boolean win) {
		// The sequence here is: reset the HUD, hide the transient widgets, clear any cached match,
		// derive the stake from contest_type, then branch on scene_current.
		Log.w("tag", "matching scene: " + String.valueOf(win));
		touchable = true;
		particle.clearAll();
		text_time_counting.setVisible(false);
		text_expr.setVisible(false);
		// HUD positions come from the current width and height, so they are recomputed every time
		// the scene is shown.
		button_coin.setPosition(width / 2 - 100, -height / 2 + 50);
		text_coin.setPosition(width / 2 - 90, -height / 2 + 47);
		button_shop.setPosition(width / 2 - 260, -height / 2 + 50);

		buttonFreeVideo.setVisible(false);
		
		// The profile cluster is anchored at 140 pixels right of and 50 pixels above the
		// bottom-left corner; the head, name and level are placed relative to that point.
		float temp_x = -hwidth + 50 + 90;
		float temp_y = -hheight + 50;
		button_profile.setPosition(temp_x, temp_y);
		player_head.setPosition(temp_x - 70, temp_y - 2);
		player_name.setPosition(temp_x + 15, temp_y + 5);
		player_level_bg.setPosition(temp_x - 28 - 10, temp_y - 10);
		player_level.setPosition(temp_x - 28 - 10, temp_y - 10);
		
		player_level_progress.setPosition(temp_x - 27 - 10 , temp_y - 14);
		button_back.setVisible(true);
		button_regame.setVisible(false);
		button_reject.setVisible(false);
		button_accept.setVisible(false);
		text_rematch.setVisible(false);;
		text_reject.setVisible(false);
		container_center.setVisible(false);
		container_left.setVisible(false);
		container_right.setVisible(false);
        // Drops any match left over from an earlier visit, so tick() cannot start a game until a
        // new response arrives.
        match_response = null;
        
        // The stake and payout for each contest type are fixed here; the payout is always 1.8
        // times the stake, for example 5000 becomes 9000. Any other type shows 0.
        if (Main.app.contest_type == 1) {
            contest_money = 100;
            contest_money_reward = 180;
        } else if (Main.app.contest_type == 2) {
            contest_money = 1000;
            contest_money_reward = 1800;
        } else if (Main.app.contest_type == 3) {
            contest_money = 5000;
            contest_money_reward = 9000;
        } else {
            contest_money = 0;
            contest_money_reward = 0;
        }
		// startMatching sends the match request, so the request goes out only in matching mode.
		if(scene_current == SCENE_MATCHING){
			is_matched = true;
			startMatching();
		}
		else
			showResult(win);
	}

	private void showResult(final boolean win) {
        
		// Resets the wheel to a still image of the opponent's avatar and stops any leftover slide,
		// so the result layout starts from fixed positions.
		icon_oppo.init();
		icon_oppo.setCurrentShowIcon(ItemManager.getInstance().getIconIndex(1));
		icon_oppo.clearActions();
		info_left.clearActions();
		info_right.clearActions();
		
		icon_oppo.setPosition(X_ICON - 4, base_y);
		info_right.setX(X_ICON);
		info_left.setX(-X_ICON);
		container_left.setVisible(false);
		container_right.setVisible(false);
		// Only the payout box is shown, starting centred at Y_COIN; the animation below flies it
		// to the winner's side.
		container_center.setVisible(true);
		container_center.clearActions();
		container_center.setAlpha(1.0f);
		container_center.setPosition(0, Y_COIN);
		
		text_name_mine.setText(ItemManager.getInstance().getUserName());
		text_name_oppo.setText(ItemManager.getInstance().getOppoUserName());
		text_level_oppo.setText("" + ItemManager.getInstance().getOppoLevel());
		text_level_mine.setText("" + ItemManager.getInstance().getLevel());

		text_coin_center.setText("" + contest_money_reward);
		
		vs_shaker.setVisible(true);
		winner_bg.setVisible(true);
		winner_text.setVisible(true);
		winner_text.clearActions();
		 
		AnimationAction temp;
		// The winner highlight and the winner label go under the local player when win is true and
		// under the opponent otherwise. The label starts at y = -height and drops with a
		// back-overshoot to y = -135.
		if(win){
			winner_bg.setPosition(-X_ICON - 3, 0);
			winner_text.setPosition(-X_ICON, -height);
			temp = MoveTo.$(-X_ICON, -135, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f));
		}else {
			winner_bg.setPosition(X_ICON - 3, 0);
			winner_text.setPosition(X_ICON, -height);
			temp = MoveTo.$(X_ICON, -135, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f));
		}
		 Log.w("tag", "game result = " + win);
		winner_text.action(
			Sequence.$(temp, 
				RunnableAction.$(new Runnable(){
					@Override
					public void run() {
						if(win){
							container_center.action(
								Sequence.$(
									MoveTo.$(-X_ICON, Y_COIN, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f)),
									RunnableAction.$(new Runnable(){
										@Override
										public void run() {
											// The burst is placed where the payout box stops, so
											// the sparks appear on the winner's coins.
											showParticles(-X_ICON, Y_COIN);
										}
									})
								)
							);
						}else{
							container_center.action(
								Sequence.$(
									MoveTo.$(X_ICON, Y_COIN, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f)),
									RunnableAction.$(new Runnable(){
										@Override
										public void run() {
											showParticles(X_ICON, Y_COIN);
											Log.w("tag", "1231234: " + String.valueOf(buttonFreeVideo));
											// On a loss the free-video button appears in the local
											// player's coin slot, but only once per day; tick()
											// then keeps its texture and pulse up to date.
											if (!Main.app.IsTodayFreeVideoCollected())
											{
												buttonFreeVideo.setPosition(-X_ICON, Y_COIN);
												buttonFreeVideo.setVisible(true);
											}
										}
									})
								)
							);
						}
				
						text_expr.setText("+" + ItemManager.getInstance().getRewardExp() + "XP");
						text_expr.setVisible(true);
						text_expr.setAlpha(0);
						text_expr.setPosition(-330, 100);
						// The XP text waits 0.5 s, fades in over 0.3 s, then drifts 250 pixels
						// while it fades out over 3 s.
						text_expr.action(
								Sequence.$(
									Delay.$(0.5f),
									FadeIn.$(0.3f),
									Parallel.$(
										MoveBy.$(0, -250, 3.0f),
										FadeOut.$(3.0f)
									)
								)
						);

						// The rematch button is skipped if the opponent has left, or if an
						// incoming rematch offer already shows accept and reject.
						if (!ItemManager.is_oppo_left && !button_accept.isVisible() && !button_regame.isVisible()) {
							showButton(BUTTON_ID_REGAME);
						}
					}
				})
			)
		);

		//判断是否需要弹出Rate popup
		LogUtils.out("====rated " + Main.rated);
		// Once rated, every second result calls showFeatureScreen; subtracting 2 instead of
		// resetting keeps any extra count.
		if (Main.rated)
		{
			Main.gameTimes++;
			if (Main.gameTimes >= 2) {
				Main.gameTimes -=2;
				Main.app.showFeatureScreen(1000);
			}
		}
		
		// The first result ever sets rated and saves it before showing dialog 7, so that dialog
		// appears only once, and that first result is not counted in gameTimes.
		if (!Main.rated) {
			Main.rated  = true;
			Main.app.savePreference();
			Main.app.showDialogX(7 , true);
		}
	
		
		
	}

	private void showParticles(float ox , float oy){
		// Allocation stops early when the pool is empty, so a burst may have fewer than 30
		// particles.
		for(int i = 0 ; i < 30 ; i++){
			StaticImageParticle.ParticleSprite temp = particle.alloc();
			if(temp == null)
				break;
			temp.x = ox;
			temp.y = oy;
			// Each spark gets a velocity in [-1.5, 1.5) on each axis, a radius of 15 to 20, a
			// dismiss value of 0.2 to 0.8, and colour channels of 0.4 to 1.2.
			temp.vx = (random.nextFloat() - 0.5f) * 3;
			temp.vy = (random.nextFloat() - 0.5f) * 3;
			temp.angle = random.nextFloat() * 360;
			temp.radiusy = temp.radiusx = random.nextFloat() * 5 + 15;
			temp.dismiss = random.nextFloat() * 0.6f + 0.2f;
			temp.alpha = 1;
			temp.red = random.nextFloat() * 0.8f + 0.4f;
			temp.blue = random.nextFloat() * 0.8f + 0.4f;
			temp.green = random.nextFloat() * 0.8f + 0.4f;
		}
	}
	
	private void showButton(int budton_id){
		// The rematch button starts at y = height, outside the half-height bounds of the visible
		// area, and slides to y = 150 after 0.2 s.
		if(budton_id == BUTTON_ID_REGAME){
			button_regame.setVisible(true);
			button_regame.setPosition(0, height);
			button_regame.action(
				Sequence.$(
					Delay.$(0.2f),
					MoveTo.$(0, 150, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f))
				)		
			);
		}else if(budton_id == BUTTON_ID_ACCEPT){
			// Accepting an offer replaces the payout box and the rematch button with the accept
			// and reject pair, which slide up from y = height to x 120 and 220.
			container_center.action(
				FadeOut.$(0.2f)
			);
			button_regame.setVisible(false);
			button_accept.setVisible(true);
			button_reject.setVisible(true);
			button_accept.setPosition(100, height);
			button_reject.setPosition(200, height);
			text_rematch.setVisible(true);
			button_accept.action(
				MoveTo.$(120, 150, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f))
			);
			button_reject.action(
				MoveTo.$(220, 150, 0.5f).setInterpolator(BackInterpolator.$(1, 1.0f))
			);
		}
	}
	
	private void startMatching(){
	    // Resets the timer, hides the result widgets and slides both info panels and the wheel in
	    // from off-screen with a bounce, then starts the wheel and sends the match request.
	    is_matched = true;
		time_eclipsed = 0;
		text_time_counting.clearActions();
		text_time_counting.setText("00:00");
		text_time_counting.setVisible(true);
		text_time_counting.setAlpha(1.0f);
		vs_shaker.setVisible(false);
		winner_text.setVisible(false);
		winner_bg.setVisible(false);
		container_center.setVisible(false);
		container_left.setVisible(false);
		container_right.setVisible(false);
		
		// The wheel and the opponent panel start 100 pixels past the right edge, and the player's
		// panel starts 100 pixels past the left edge.
		icon_oppo.x = width / 2 + 100 + head_offset_x;
		icon_oppo.clearActions();
		icon_oppo.action(
			MoveTo.$(96, base_y, time_bounce).setInterpolator(BounceInterpolator.$(1))
		);
		
		info_right.x = width / 2 + 100;
		info_right.clearActions();
		info_right.action(
			MoveTo.$(100, 0, time_bounce).setInterpolator(BounceInterpolator.$(1))
		);
		info_left.x = - width / 2 - 100;
		info_left.clearActions();
		info_left.action(
			MoveTo.$(-100, 0, time_bounce).setInterpolator(BounceInterpolator.$(1))
		);
		
		text_name_mine.setText(ItemManager.getInstance().getUserName());
		// The opponent is unknown until a match arrives, so the name is cleared and the level
		// badge hidden; prepareGame fills them in.
		text_name_oppo.setText(null);
		text_level_oppo.setVisible(false);
		image_level_bg_oppo.setVisible(false);
		
		// Arms the timeout; tick() subtracts each frame's milliseconds and leaves the scene when
		// it goes below zero without a match.
		time_matching = TIME_MAX_MATCHING;
		
		icon_oppo.init();
		icon_oppo.start(Var.CARD_LENGTH * 1000000, 2 , 2);
		// The request goes out last, after the wheel has started, so a fast reply still finds the
		// wheel running when setResult is called.
		NetManager.getInstance().match(Main.app.contest_type);
	}
	
	/**
	 * Called once from tick() after the wheel has settled on the opponent's icon; it fills in the
	 * opponent's details and moves everything to the final layout.
	 */
	private void prepareGame(){
		
		text_name_oppo.setText(ItemManager.getInstance().getOppoUserName());
		text_level_oppo.setText("" + ItemManager.getInstance().getOppoLevel());
		image_level_bg_oppo.setVisible(true);
		text_level_oppo.setVisible(true);
		
		text_time_counting.clearActions();
		// The countdown fades out while the panels move; the last step of info_left hides it for
		// good.
		text_time_counting.action(FadeOut.$(0.5f));
		
		icon_oppo.clearActions();
		icon_oppo.action(
			Sequence.$(
				Delay.$(time_delay),
				MoveTo.$(X_ICON - 4, base_y, 0.5f)
			)		
		);
		
		info_right.clearActions();
		info_right.action(
			Sequence.$(
				Delay.$(time_delay),
				MoveTo.$(X_ICON, info_offset_y, 0.5f)
			)		
		);
		
		info_left.clearActions();
		// All three moves share the same delay and duration, so hanging the follow-up on
		// info_left's sequence starts the coin animation when all three have arrived.
		info_left.action(
			Sequence.$(
				Delay.$(time_delay),
				MoveTo.$(-X_ICON, info_offset_y, 0.5f),
				RunnableAction.$(new Runnable(){
					@Override
					public void run() {
						text_time_counting.setVisible(false);
						startShowMoney();
					}
				})
			)		
		);
	}

	/**
	 * The stake boxes take 1.5 s in total: fade in, slide to the centre, fade out. The payout box
	 * starts fading in at 1.0 s, as the stakes reach it, so the two stakes seem to merge into the
	 * payout.
	 */
	private void startShowMoney(){
		container_center.setVisible(true);
		container_left.setVisible(true);
		container_right.setVisible(true);
		container_center.clearActions();
		container_left.clearActions();
		container_right.clearActions();
		container_center.setPosition(0, Y_COIN);
		container_left.setPosition(-X_ICON, Y_COIN);
		container_right.setPosition(X_ICON, Y_COIN);
		container_center.setAlpha(0);
		container_left.setAlpha(0);
		container_right.setAlpha(0);
		
		text_coin_left.setText("" + contest_money);
		text_coin_right.setText("" + contest_money);
		text_coin_center.setText("" + contest_money_reward);
		
		container_left.action(
			Sequence.$(
				FadeIn.$(0.5f),
				MoveTo.$(0, Y_COIN, 0.5f),
				FadeOut.$(0.5f)
			)
		);
		container_right.action(
			Sequence.$(
				FadeIn.$(0.5f),
				MoveTo.$(0, Y_COIN, 0.5f),
				FadeOut.$(0.5f)
			)
		);
		container_center.action(
			Sequence.$(
				Delay.$(1.0f),
				FadeIn.$(0.5f),
				RunnableAction.$(new Runnable() {
					
					@Override
					public void run() {
						// This hands over to tick(), which drives the badge's zoom, the shake and
						// the start of the game.
						startVSShaker();
					}
				})
			)
		);
	}

	private void startVSShaker(){
		// The guard keeps a second call from restarting the zoom while it is already running.
		if(vs_shaker.isVisible()) return;
		vs_shaker.setVisible(true);
		// Starts the badge at four times its size and 25% opacity; tick() grows the alpha and sets
		// size as base divided by alpha, so it shrinks to normal as it turns opaque.
		vs_shaker.setWidth(vs_shaker_width * 4);
		vs_shaker.setHeight(vs_shaker_height * 4);
		vs_shaker.setAlpha(0.25f);
	}
	
	private void startGame(){
        // Returns at once when no match is cached, so the repeated calls from tick() after the
        // first one do nothing.
        if (match_response == null) return;
        main.startPVPGame(match_response.getIsFirst(), match_response.getBallPosList(), 
                match_response.getInitState(), match_response.getInitCamp());
        match_response = null;
	}
	
	@Override
	public void tick(long ms) {
		super.tick(ms);
		
		// While the reward video is ready, the button gets the ready texture, is made touchable
		// and pulses by 0.005 per tick, reversing past 1.05 or 0.95 (about 20 ticks each way).
		// Otherwise it is reset to scale 1 and made untouchable.
		if (buttonFreeVideo.isVisible()){
			if (Main.app.isRewardVideoReady()) {
				buttonFreeVideo.setTextureRegion(freeVideoAdsReady);
				buttonFreeVideo.setTouchable(true);
				freeVideoScale += freeVideoScaleAccel;
				if (freeVideoScale > 1.05f && freeVideoScaleAccel > 0.0f) {
					freeVideoScale = 1.05f;
					freeVideoScaleAccel = -0.005f;
				} else if (freeVideoScale < 0.95f && freeVideoScaleAccel < 0.0f) {
					freeVideoScale = 0.95f;
					freeVideoScaleAccel = 0.005f;
				}
				buttonFreeVideo.SetScale(freeVideoScale);
			}
			else {
				buttonFreeVideo.setTextureRegion(freeVideoAdsReadyNo);
				buttonFreeVideo.setTouchable(false);
				buttonFreeVideo.SetScale(1.0f);
			}
		}
		
		particle.tick(ms);
		// The coin counter eases toward target_coin: large gaps are halved and the last 100 move
		// one coin per tick. For example, going from 0 to 1000 shows 500, 750, 875, 937, then 938
		// and up by one.
		if(current_coin != target_coin){
		    long total = target_coin - current_coin;
		    
		    if (Math.abs(total) > 100) {
		        total = total / 2;
		    } else if (total > 0) {
		        total = 1;
		    } else {
		        total = -1;
		    }
		    
			current_coin += total;
			text_coin.setText("" + current_coin);
		}
		if(scene_current == SCENE_MATCHING){
			time_matching -= ms;
			// Leaves only if the timeout has passed, the wheel has not been handed off yet, and no
			// response is cached. A match that arrives just before the deadline still wins.
			if(time_matching < 0 && is_matched && match_response == null){
			    //限时到，但是还没有匹配到
				//返回
				main.showToast(2, null);//匹配不到人。
				main.gotoScene(4);
				return;
			}
			if(text_time_counting.isVisible()){
				time_eclipsed += ms;
				text_time_counting.setText(Utils.formatTime(time_eclipsed / 1000));
			}
			
            // Waits for both the cached response and the wheel reaching STATE_DONE, then clears
            // is_matched so prepareGame runs only once.
            if (icon_oppo.getState() == Wheel.STATE_DONE && is_matched && match_response != null) {
                is_matched = false;
                //匹配到人了
                prepareGame();
            }

			if(vs_shaker.isVisible()){
				float alpha = vs_shaker.getAlpha();
				// Zoom phase: alpha rises by 0.002 per millisecond, so at 16 ms a tick it goes
				// from 0.25 to 0.95 in about 22 ticks. Reaching 0.95 snaps it to 1, plays the
				// shake sound, fires a burst and arms the shake at strength 8.
				if(alpha < 1){
					alpha += 0.002f * ms;
					if(alpha >= 0.95f){
						SoundManager.getInstance().playSound(Main.SOUND_ID_SHAKE);
						showParticles(0, 0);
						alpha = 1;
					}
					vs_shaker.setAlpha(alpha);
					vs_shaker.setWidth(vs_shaker_width / alpha);
					vs_shaker.setHeight(vs_shaker_height / alpha);
					shakeTime = 0;
					shakeStrength = 8;
				}else{
					// Shake phase: the layer's centre swings on two sine waves, with x at about
					// pi/2 times the rate of y. The strength falls by 0.02 per millisecond, so it
					// reaches 0 after 400 ms, and shakeTime has grown by 1000 by then.
					if(shakeStrength > 0){
						shakeTime += 2.5f * ms;
						centerx = MathUtil.sin(shakeTime * 1.5707964f) * shakeStrength;
						
						centery = MathUtil.sin(shakeTime) * shakeStrength;
						
						shakeStrength -= 0.02f * ms;
						SpriteBase.forceNeedRecommit = true;
					}else{
						// Rest phase: shakeTime keeps counting from the shake, so with the 1000
						// already used, the game starts after about 1500 ms more.
						shakeTime += ms;
						centery = 0;
						centerx = 0;
						if(shakeTime > 2500){
						    startGame();
						}
					}
				}
			}
			
		}
				
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Routes the hardware back key through the same guarded path as the on-screen back button,
		// and consumes every key by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onButtonClick(BUTTON_ID_BACK);
		}
		return true;
	}

	@Override
	public void onButtonClick(int buttonID) {
		switch(buttonID){
		case BUTTON_ID_BACK:

			// Leaving is only allowed while the back button is shown and no match is pending.
			// SCENE_GAMERESULT leaves the room. Otherwise the search is cancelled.
			if (button_back != null && button_back.isVisible()) 
				{
					// With a cached match the game is about to start, so back does nothing. On the
					// result screen, back leaves with code 2; while matching, it quits the match
					// queue for the current contest type.
					if (match_response == null) {
					    if (scene_current == SCENE_GAMERESULT) {
	                        NetManager.getInstance().leave(2);
	                    }else{
	                        NetManager.getInstance().matchQuit(Main.app.contest_type);
	                    }
					    main.gotoScene(4);
					}
					
				}
			break;
		case BUTTON_ID_REGAME:
		    // A rematch is refused with a toast once the opponent has left the room.
		    if (ItemManager.is_oppo_left) {
		        Main.app.showToast(10, null);
		        break;
		    }
		    int money = 0;
            // Rematch and accept both require at least the contest stake (100, 1000 or 5000, or 0
            // for other types); with too few coins, dialog 4 is opened instead.
            if(Main.app.contest_type == 1 ){
                money = 100;
            }else if(Main.app.contest_type == 2){
                money = 1000;
            }else if(Main.app.contest_type == 3){
                money = 5000;
            }
			if(ItemManager.getInstance().getCoin() >= money){
				button_regame.setVisible(false);
				NetManager.getInstance().rematch();
			}else{
				Main.app.showDialogX(4, true);
			}
			break;
		case BUTTON_ID_ACCEPT:
            money = 0;
            if(Main.app.contest_type == 1 ){
                money = 100;
            }else if(Main.app.contest_type == 2){
                money = 1000;
            }else if(Main.app.contest_type == 3){
                money = 5000;
            }
			if(ItemManager.getInstance().getCoin() >= money){
			    button_accept.setVisible(false);
                button_reject.setVisible(false);
                NetManager.getInstance().acceptChallenge(true);
            }else{
                Main.app.showDialogX(4, true);
            }
			break;
		case BUTTON_ID_REJECT:
		    // Declines the offer on the server before leaving to scene id 0.
		    button_accept.setVisible(false);
		    button_reject.setVisible(false);
		    NetManager.getInstance().acceptChallenge(false);
		    main.gotoScene(0);
		    break;
		case BUTTON_ID_PROFILE:
			// The profile dialog is filled with the local player's data before it is shown.
			DialogProfile temp = (DialogProfile)Main.app.getDialog(3);
			temp.init(ItemManager.getInstance().getSelf() , true);
			Main.app.showDialogX(3, true);
			break;
		case BUTTON_ID_SHOP:
		    Main.app.showDialogX(6, true);
            break;
		case BUTTON_ID_COIN:
		    Main.app.showDialogX(4, true);
			break;
		case BUTTON_ID_FreeVideo:
			// The callback is installed before the video plays and removed inside itself, so each
			// viewing pays out once. The amount follows the contest stake and is 100 for unknown
			// types.
			Main.app.SetUnityAdsPlayFinishCallBack(new Main.UnityAdsPlayFinishCallBack() {
				@Override
				public void OnUnityAdsFinish() {
					if(Main.app.contest_type == 1 ){
						NetManager.getInstance().collectFreeMoney(100);							
					}else if(Main.app.contest_type == 2){
						NetManager.getInstance().collectFreeMoney(1000);							
					}else if(Main.app.contest_type == 3){
						NetManager.getInstance().collectFreeMoney(5000);							
					}else{
						NetManager.getInstance().collectFreeMoney(100);							
					}
					Main.app.SetTodayFreeVideoCollected();
					buttonFreeVideo.setVisible(false);
					Main.app.SetUnityAdsPlayFinishCallBack(null);
				}
			});
			Main.app.ShowRewardVideoUnityAds();
			break;
		}
	}
	
	@Override
	public boolean onTouchDown(int contact) {
		// While touchable is false, touches are reported as handled but never reach the buttons.
		if(!touchable) return true;
		return super.onTouchDown(contact);
	}

	@Override
	public boolean accept(int api) {
		// The network filter for this listener: only APIs 102, 107 and 108 reach socketCallBack.
		if(api == 102 
		        || api == 108
		        || api == 107)
			return true;
		return false;
	}

	@Override
	public void addCoin(long num) {
		// Animates the counter only when a real balance is already shown and the current scene id
		// is 2. Otherwise, for example on the first update while target_coin is -1, it snaps
		// straight to the new value.
		if(target_coin != -1 && target_coin != 0&& Main.app.getCurrentSceneId() == 2){
			target_coin = num;
		}else{
			current_coin = num;
			target_coin = num;
			if(text_coin != null)
				text_coin.setText("" + current_coin);
		}
	}

	@Override
	public void addExp(int level, long exp, long next, float progress) {
		// The null checks cover calls that arrive before the constructor has created these
		// widgets, since the listener is registered during construction.
		if(player_level != null)
			player_level.setText("" + level);
		if(text_level_mine != null)
			text_level_mine.setText("" + level);
		if(player_level_progress != null)
			player_level_progress.setProgress(progress);
	}

	@Override
	public void setUserName(String name) {
		if(player_name != null)
			player_name.setText(name);
	}
	
	@Override
	public void setIconIndex(int index) {
		// Out-of-range indices fall back to icon 0; for example 11 or -1 both become 0, matching
		// the 11 regions loaded in the constructor.
		if(index >= 11 || index < 0){
			index = 0;
		}
		// The atlas is loaded again by name, so it is fetched through PoolHelper on each call.
		TextureAtlas tatlas_head = PoolHelper.loadTextureAtlas("roleicons.pack");
		if(player_head != null){
			player_head.setTextureRegion(tatlas_head.findRegion("icon" + index));
			player_head.setSize(36, 36);
		}
		if(icon_mine != null){
			icon_mine.setTextureRegion(tatlas_head.findRegion("icon" + index));
		}
	}

}
