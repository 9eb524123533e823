/*
 * Runs one pool match on screen: the constructor builds every board, menu, aim sprite and the
 * PoolTable, and registers the scene as a network listener. setRule picks a display mode from the
 * rule's class and resets the aim state, and start clears the per-game UI, so setRule has to be
 * called before start. Each tick advances the table, the aim visuals, the reward queue and the
 * honor and star animations; once the round state is STATE_END and no reward sprite is left, it
 * also drives the end-of-game screen. onTouchDown hands a touch to the first layer that claims it
 * and starts a MotionService motion on the stick, the strength bar or one of three Motionable
 * handlers. Those handlers share aimAngle, aimStrength and the spin point aimPx/aimPy with
 * calcAimTarget and shoot. In PVP mode, local aim changes are sent through NetManager.pvp, a shot
 * is held on last_shoot_request_id until its response arrives, and socketCallBack copies the
 * opponent's actions and turn changes into the same fields.
 */
package com.brirenix.pool.scene;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.opengl.GLES10;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.ResourceFileManager;
import com.brirenix.pool.engine.BallSprite;
import com.brirenix.pool.engine.PoolBall;
import com.brirenix.pool.engine.PoolHole;
import com.brirenix.pool.engine.PoolTable;
import com.brirenix.pool.rules.LevelRule;
import com.brirenix.pool.rules.PVP8Ball;
import com.brirenix.pool.rules.PoolRule;
import com.brirenix.pool.rules.RuleImplBase;
import com.brirenix.pool.rules.TimeRuleBase;
import com.brirenix.pool.rules.TutorialRule;
import com.brirenix.pool.rules.Vsai8Ball;
import com.brirenix.pool.rules.VsaiRuleBase;
import com.brirenix.pool.sprite.AimLine;
import com.brirenix.pool.sprite.BitmapFont;
import com.brirenix.pool.sprite.BitmapFontSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.HoleEffectSprite;
import com.brirenix.pool.sprite.IntegerSprite;
import com.brirenix.pool.sprite.NinePatchSprite;
import com.brirenix.pool.sprite.PoolStick;
import com.brirenix.pool.sprite.ProgressCircleSprite;
import com.brirenix.pool.sprite.SaleButton;
import com.brirenix.pool.sprite.StrengthBar;
import com.brirenix.pool.sprite.TextRegionFontSprite;
import com.brirenix.pool.sprite.TextSprite;
import com.brirenix.pool.sprite.TileTextureFont;
import com.privalor.basket.DrawableObject;
import com.privalor.basket.Layer;
import com.privalor.basket.MotionService;
import com.privalor.basket.RenderQueueManager;
import com.privalor.basket.SimpleContainer;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.audio.SoundManager;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.particle.StaticImageParticle;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.actions.Delay;
import com.zentelio.actions.FadeIn;
import com.zentelio.actions.FadeOut;
import com.zentelio.actions.RunnableAction;
import com.zentelio.actions.Sequence;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetConnect;
import com.zentelio.net.NetManager;
import com.zentelio.proto.PoolProto;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;
import com.zentelio.utils.Var;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own button handler, rule event listener and socket listener, so onButtonClick, the
 * rule callbacks (onRoundOver, setTurn, roundOverAndMyTurn, resetHoles) and socketCallBack all run
 * against the fields below.
 */
public class GameScene extends Layer implements ButtonSprite.Handler, LevelRule.EventListener, NetConnect.SocketCallBack {

	/**
	 * Button ids are routed through onButtonClick. BUTTON_ID_REPLAY is shared by the pause menu's
	 * play-again button and by two of the game-end buttons, so all three take the same path.
	 */
	private static final int BUTTON_ID_PAUSE = 1;
	private static final int BUTTON_ID_CONTINUE = 2;
	private static final int BUTTON_ID_BACKTOMENU = 3;
	private static final int BUTTON_ID_REPLAY = 4;
	private static final int BUTTON_ID_BACKTOMENU1 = 5;
	private static final int BUTTON_ID_GUIDE = 6;
	private static final int BUTTON_ID_NO = 12;
	private static final int BUTTON_ID_YES = 11;
	private static final int BUTTON_ID_CHATGAME=15;
	private static final int BUTTON_ID_ICON_LEFT = 13;
	private static final int BUTTON_ID_ICON_RIGHT = 14;

	private static final int BUTTON_ID_FreeVideo = 9;

	/**
	 * Sale ids run from 100 to 105. onButtonClick turns an id into a shop item as buttonId - 100 +
	 * 100001, so BUTTON_SALE_2 (102) buys item 100003.
	 */
	private static final int BUTTON_SALE_0 = 100;
	private static final int BUTTON_SALE_1 =  BUTTON_SALE_0+1;
	private static final int BUTTON_SALE_2 =  BUTTON_SALE_0+2;
	private static final int BUTTON_SALE_3 =  BUTTON_SALE_0+3;
	private static final int BUTTON_SALE_4 =  BUTTON_SALE_0+4;
	private static final int BUTTON_SALE_5 =  BUTTON_SALE_0+5;

	/**
	 * Chat list buttons get ids 500 + index. onButtonClick tests buttonId >= BUTTON_ID_CHAT before
	 * its switch, so any new id must stay below 500 or it will be read as a chat message.
	 */
	private static final int BUTTON_ID_CHAT = 500;

	private static final int DIALOG_LEAVE_GAME = 0;
	private static final int BUTTON_ID_END_CONTINUE = 8;
	
	/**
	 * Set by setRule from the rule's class. tick, pause and showGameEnd branch on this value.
	 */
	public static final int MODE_TIME = 1;
	public static final int MODE_VS = 2;
	public static final int MODE_LEVEL = 3;
	public static final int MODE_TUTORIAL = 4;
	
	/**
	 * Capacity of reward_container. New reward sprites are skipped, not queued, while the
	 * container holds this many.
	 */
	public static final int MAX_REWARD_CONTAINER_CAPACITY = 30;
	
	/**
	 * Reward sprite types. RewardSprite.setType maps them to lifetimes of 800 ms (slow), 600 ms
	 * (fast) and 3000 ms (long).
	 */
	public static final int REWARD_SLOW = 0;
	public static final int REWARD_FAST = 1;
	public static final int REWARD_LONG = 2;
	
	private static final float time_delay = 1.6f;
	/**
	 * Tint multiplier that timeCountDown applies to the icon and board of the player who is not on
	 * turn.
	 */
	private static final float color_dark = 0.7f;
	
	Main main;
	private ImageSprite bg;
	private ImageSprite strengthBarBg;
	private ImageSprite btAimLeft;
	private ImageSprite btAimRight;
	private ImageSprite spritePBall;
	
	// resources
	public static final int TEXTURE_FOUL = 0;
	/**
	 * Indices follow on from TEXTURE_FOUL = 0: CUE 1, NICE 2, GREAT 3, EXCELLETN 4, COMBO 5, BALL
	 * 6, LOSE 7, CAMP_SOLIDS 8, CAMP_STRIPES 9.
	 */
	public static final int TEXTURE_CUE = TEXTURE_FOUL+1;
	public static final int TEXTURE_NICE = TEXTURE_CUE+1;
	public static final int TEXTURE_GREAT = TEXTURE_NICE+1;
	public static final int TEXTURE_EXCELLETN = TEXTURE_GREAT+1;
	public static final int TEXTURE_COMBO = TEXTURE_EXCELLETN+1;
	public static final int TEXTURE_BALL = TEXTURE_COMBO+1;
	public static final int TEXTURE_LOSE = TEXTURE_BALL+1;
	public static final int TEXTURE_CAMP_SOLIDS=TEXTURE_LOSE+1;
	public static final int TEXTURE_CAMP_STRIPES=TEXTURE_CAMP_SOLIDS+1;
	
	/**
	 * Ten regions indexed by the TEXTURE_* constants. tick's reward cases 7, 8 and 9 index this
	 * array with the reward code itself, so those codes show the lose, solids and stripes banners.
	 */
	public TextureRegion[] reward_texture;
	
	// fonts
	TileTextureFont reward_font;
	TileTextureFont score_font;
	/**
	 * Time-attack board with the minute, second and score counters. Only MODE_TIME makes it
	 * visible.
	 */
	SimpleContainer score_board;
	IntegerSprite timeMinute;
	IntegerSprite timeSecond;
	IntegerSprite score;
	
	/**
	 * Level-mode board with the remaining-cue counter and the running level score.
	 */
	SimpleContainer level_board;
	IntegerSprite level_cue_count;
	IntegerSprite level_score;
	
	/**
	 * Versus board with both player panels, turn timers, chat bubbles and potted-ball rows.
	 * setRule shows it for VsaiRuleBase rules.
	 */
	SimpleContainer vs_board;
	ImageSprite player_bg_right;
	ImageSprite player_bg_left;
	
	/**
	 * Index 0 is the left human icon, 1 the right human icon and 2 the icon setRule uses for any
	 * seat whose player type is not PLAYER_TYPE_PLAYER.
	 */
	public TextureRegion[] playericons;
	ButtonSprite player_icon_left;
	ButtonSprite player_icon_right;
	ButtonSprite button_chat;
	private ImageSprite progress_bg_left;
	private ImageSprite progress_bg_right;
	private ProgressCircleSprite progress_left;
	private ProgressCircleSprite progress_right;
	ImageSprite flashleft;
	ImageSprite flashright;
	
	/**
	 * Rows of BallSprite icons beside each player panel. resetPotBallList rebuilds them, and
	 * onPotBall(int,int) appends to them.
	 */
	SimpleContainer potballleft;
	SimpleContainer potballright;
	
	/**
	 * Index 0 is the local player's bubble on the left and index 1 the opponent's on the right,
	 * matching pending_chat and pending_chat_top.
	 */
	private NinePatchSprite[] chat_bg = new NinePatchSprite[2];
	private BitmapFontSprite[] chat_text = new BitmapFontSprite[2];
	/**
	 * Shown while a PVP shot is waiting for its server answer. tick counts time_shoot_response
	 * only while it is visible, and setTouchable(true) hides it.
	 */
	private ImageSprite image_connection_is_slow;
	
	private ImageSprite coin_center_bg;
	private ImageSprite coin_center;
	private BitmapFontSprite text_coin_center;
	private SimpleContainer container_center;
	
	ButtonSprite button_pause;

	/**
	 * Holds the table, hole effects, stick, strength bar and aim sprites. tick only advances it
	 * during play when neither the guide screen nor pause is showing, and pause, the guide and the
	 * game-end screen hide it.
	 */
	public SimpleContainer gameAll;
	public PoolTable table;
	StrengthBar strengthbar;
	PoolStick stickShadow;
	PoolStick stick;
	AimLine aimLine;
	AimLine outLine;
	ImageSprite aimBall;
	public ImageSprite freeball;
	public ImageSprite freeball_na;
	ImageSprite aimPosition;
	public ImageSprite bigPBall;
	public ImageSprite bigPPosition;

	public TextureRegion honorsTexture;
	public ImageSprite honor;
	
	/**
	 * Ids of the balls added to the left potted row by onPotBall(int,int). start clears it.
	 */
	private List<Integer> ballsPotList = new ArrayList<Integer>();
	
	/**
	 * PVP win banner. The stored source size lets showGameEnd zoom it in as size / alpha while
	 * alpha rises to 1.
	 */
	private ImageSprite result_win;
	private float result_win_width;
	private float result_win_height;
	
	// logic sprites
	private SimpleContainer reward_container;
	/**
	 * Scrollable list of preset chat messages, opened by the chat button and closed by picking a
	 * message or touching outside it.
	 */
	private ScrollVContainer chat_container;

	// pause menu
	public SimpleContainer pauseMenu;
	/**
	 * Set only by pause and cleared only by resume. While set, tick freezes gameAll and
	 * onTouchDown only checks the pause menu buttons.
	 */
	private boolean paused = false;
	ButtonSprite button_game_pause[];
	
	// game end menu
	public SimpleContainer gameEndMenu;
	ImageSprite time_up_title;
	ImageSprite you_win_title;
	ImageSprite you_lose_title;
	ImageSprite player_1_win_title;
	ImageSprite player_2_win_title;
	ImageSprite level_complete_title;
	ImageSprite level_failed_title;
	
	ImageSprite level_score_bg;
	/**
	 * Three level-result stars, revealed one after another by tick when star_count > 0.
	 */
	ImageSprite star_got[] = new ImageSprite[3];
	/**
	 * Seven strength-level bars used by the tutorial hint; tick shows the first n of them for the
	 * demonstrated strength.
	 */
	ImageSprite pouler[]=new ImageSprite[7];
	private SaleButton[] button_sale = new SaleButton[6];
	/**
	 * Copied from the menu scene in setRule and forced on in PVP. Besides the object-ball
	 * direction line, it also decides whether a potted ball throws particles in onBallIntoHole.
	 */
	public boolean show_aim_out_line = false;
	IntegerSprite game_over_score;
	/**
	 * Source size of the new-best badge, used by resetNewBestIcon and the tick animation that
	 * shrinks it as width / alpha.
	 */
	private float width_newbest, height_newbest;
	public ImageSprite newbest;
	/**
	 * Screen-shake state. The shake code writes centerx and centery from shakeTime and lowers
	 * shakeStrength by 0.02 per millisecond until it reaches zero.
	 */
	float shakeTime = 0.0f;
	float shakeStrength = 5.0f;
	/**
	 * Number of stars to reveal after a level; -1 until resetStars runs, and 0 or less disables
	 * the reveal.
	 */
	private int star_count=-1;
	
	// tutorial guide
	ImageSprite upper_words;
	public ImageSprite guideback;
	public ButtonSprite button_guide;
	private ImageSprite sprite_hand;
	TextureRegion region_a;
	TextureRegion region_b;
	TextureRegion region_c;
	
	public PoolRule rule;
	/**
	 * Blink state of the active player's highlight. Alpha moves by dalpha * 0.002 per millisecond
	 * and reverses at 0 and 1, so one sweep takes 500 ms.
	 */
	float lastAlpha = 0.0f;
	float dalpha = 1.0f;
	/**
	 * Final star positions inside gameEndMenu. The reveal animation scales each star's position
	 * from 0 up to these values.
	 */
	private float[] star_got_x = { 77.5f, 106.5f, 135.0f };
	private float[] star_got_y = { -51.0f, -51.0f, -51.0f };
	
	/**
	 * Milliseconds since the last reward was taken off the queue; tick takes at most one reward
	 * per 500 ms.
	 */
	private long pending_time = 0;
	private float timeFadeIn = 0.3f;
	private float timeFadeOut = 0.3f;
	private int mode = 0;

	TextureRegion continue_a;
	TextureRegion continue_b;
	/**
	 * Each turn lasts TIME_OUT ms. TIME_UPLOAD is the smallest gap in ms between two uploads of
	 * aim angle or of strength.
	 */
	private static final long TIME_OUT=25000;
	private static final long TIME_UPLOAD=50;
	/**
	 * Chat list layout: item i is centred at i * 50 - 150 + 25, so item 0 sits at -125 and item 5
	 * at 125.
	 */
	private static final int WINDOW_HEIGHT=300;
	private static final int ITEM_HEIGHT=50;
	private static final int ITEM_WIDTH=250;
    /**
     * Milliseconds left in the current turn. timeCountDown lowers it and clamps it at 0, and it is
     * set back to TIME_OUT on each turn change, shot and start.
     */
    private long timeCountingDown=0;
    private long timeCountingDownTotal=TIME_OUT;
    
    ButtonSprite[] button_game_end;
    
    /**
     * Milliseconds the slow-connection icon has been visible; after 60000 tick abandons the PVP
     * match.
     */
    private long time_shoot_response=0;
    /**
     * Shared millisecond timer used by the honor animation, the level star reveal and the tutorial
     * pause at the left end of the cue sweep.
     */
    long honortime;
    /**
     * Honor type to score once the honor animation passes 2000 ms, and -1 once it has been
     * applied. In level mode resetStars sets it to 0 and it then indexes the next star to reveal.
     */
    int honortype;
 
    /*======FreeVideoADs*/
    private float freeVideoScale=1.0f;
    private float freeVideoScaleAccel=0.01f;
    private TextureRegion freeVideoAdsReady,freeVideoAdsReadyNo;
    ButtonSprite buttonFreeVideo;
    StaticImageParticle particle;

    /**
     * Tutorial flag that becomes true on the first touch of the strength bar or the table area;
     * until then tick sweeps the cue automatically.
     */
    private boolean touch_screened = false;
    /**
     * Turn received from the server while balls were still rolling; roundOverAndMyTurn applies it
     * and resets it to -1, which means nothing is pending.
     */
    private int turn = -1;
    private int camp;
    /**
     * Ball positions that arrived with a deferred turn change, applied by roundOverAndMyTurn.
     */
    private List<PoolProto.CCBall> ballPos;
    /**
     * Index of the stick in use in PVP, or -1 before changeStick runs. calcAimTarget reads the
     * Var.stick_aim entry at this index.
     */
    private int stick_current_index=-1;
    /**
     * Set when the turn timer expires in a PVP8Ball game. The next setTurn turns it into a
     * free-ball state, unless the state is already STATE_FREEBALL.
     */
    private boolean isOppoOverTime=false;
	
	/**
	 * In the tutorial this marks the pause at the left end of the automatic sweep; later it tells
	 * whether the strength bar is being held, which stops the strength hint animation.
	 */
	private boolean aim_stable_for_time = false;
	/**
	 * Tutorial sweep speed in angle units per tick. Its sign flips at the sweep limits -15.5 and
	 * 10.
	 */
	private float aim_angle_accel = -0.2f;

	private SimpleContainer panel_shop;
	ImageSprite poulerbg;

	// turns on lighting and the ball vertex arrays before the potted ball icons are drawn
	private DrawableObject enableLight = new DrawableObject() {
		@Override
		public void commit(Engine engine, RenderQueueManager manager) {
			manager.add(this, null);
		}

		@Override
		public void render(GL10 gl, Object data) {
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glCullFace(GL10.GL_FRONT);
			gl.glFrontFace(GL10.GL_CW);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_LIGHTING);
			gl.glEnable(GL10.GL_LIGHT0);
			gl.glLightf4(GL10.GL_LIGHT0, GL10.GL_AMBIENT, 0.5f, 0.5f, 0.5f, 1.0f);
			gl.glLightf4(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, 1.0f, 1.0f, 1.0f, 1.0f);
			gl.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, BallSprite.texcoordBuffer);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, BallSprite.vertexBuffer);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BallSprite.vertexBuffer);
		}

		@Override
		public void releaseData(Object data) {
		}

		@Override
		public void render(GL20 gl, Object data) {
		}

		@Override
		public void tick(long delta) {
		}
	};

	// turns lighting back off after the potted ball icons
	private DrawableObject disableLight = new DrawableObject() {
		@Override
		public void commit(Engine engine, RenderQueueManager manager) {
			manager.add(this, null);
		}

		@Override
		public void render(GL10 gl, Object data) {
			gl.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glDisable(GL10.GL_CULL_FACE);
		}

		@Override
		public void releaseData(Object data) {
		}

		@Override
		public void render(GL20 gl, Object data) {
		}

		@Override
		public void tick(long delta) {
		}
	};

	/**
	 * One effect sprite per pocket. resetHoles positions them with the per-pocket offsets below on
	 * its first call, then picks a texture from each hole's effect_type.
	 */
	private HoleEffectSprite[] hole_effect = new HoleEffectSprite[6];
	private TextureRegion[] hole_effect_texture = new TextureRegion[3];
	private float[] effect_x_offset = new float[] { -1, -1, 0, 2, 0, 0 };
	private float[] effect_y_offset = new float[] { 4, 1, 1, -1, 0, 0 };

	/**
	 * Loads the two texture atlases and fonts and builds every sprite. Most containers start
	 * hidden until setRule or start decides what to show. The scene registers itself as a network
	 * listener at the end, so socketCallBack can fire from then on.
	 */
	public GameScene(Main main) {
		super(32);
		this.main = main;
		
		TextureAtlas pack = PoolHelper.loadTextureAtlas("gameendbutton.pack");
		// -1 never equals skind % 4 for a stored table choice in 0..3, so the first setTables call
		// always loads a table background.
		lastTable = -1;
		// background
		bg = new ImageSprite();
		addChild(bg);	
		strengthBarBg = new ImageSprite(pack.findRegion("bgstrength"));
		strengthBarBg.setPosition(333.6f, 1.0f);
		addChild(strengthBarBg);
		btAimLeft = new ImageSprite(pack.findRegion("btaimleft"));
		btAimRight = new ImageSprite(pack.findRegion("btaimright"));
		spritePBall = new ImageSprite(pack.findRegion("btpball"));
		btAimLeft.setPosition(-146.0f, 215.0f);
		btAimRight.setPosition(95.0f, 215.0f);
		spritePBall.setPosition(-26.0f, 214.0f);
		addChild(btAimLeft);
		addChild(btAimRight);
		addChild(spritePBall);

		// reward icons
		reward_texture = new TextureRegion[10];
		reward_texture[TEXTURE_FOUL] = pack.findRegion("rdfoulpre");
		reward_texture[TEXTURE_CUE] = pack.findRegion("rdcuepre");
		reward_texture[TEXTURE_NICE] = pack.findRegion("rdnice");
		reward_texture[TEXTURE_GREAT] = pack.findRegion("rdgreat");
		reward_texture[TEXTURE_EXCELLETN] = pack.findRegion("rdexcellent");
		reward_texture[TEXTURE_COMBO] = pack.findRegion("rdcombopre");
		reward_texture[TEXTURE_BALL] = pack.findRegion("rdballpre");
		reward_texture[TEXTURE_LOSE] = pack.findRegion("result_youlose");
		
		reward_texture[TEXTURE_CAMP_SOLIDS]=pack.findRegion("rdsolid");
		reward_texture[TEXTURE_CAMP_STRIPES]=pack.findRegion("rdstripe");
		reward_font = new TileTextureFont(PoolHelper.loadTexture(R.drawable.font_reward), 24, 40, 40, 30, 1, 12, "1234567890+-");
		score_font = new TileTextureFont(PoolHelper.loadTexture(R.drawable.font_big_letter), 16, 34, 34, 18, 1, 11, "0123456789-");
		
		// time attact board
		score_board = new SimpleContainer(5);
		addChild(score_board);
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("board_bg_scores"));
			sprite.setPosition(184, -208);
			score_board.addChild(sprite);
		}
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("board_bg_timeleft"));
			sprite.setPosition(-222, -204);
			score_board.addChild(sprite);
		}
		
		// Two-digit minute and second counters of the time-attack clock, filled from restTime in
		// tick.
		timeMinute = new IntegerSprite("", score_font, 2);
		timeMinute.x = -190;
		timeMinute.y = -224;
		timeMinute.scalex = timeMinute.scaley = 0.9f;
		score_board.addChild(timeMinute);
		
		timeSecond =  new IntegerSprite("", score_font, 2);
		timeSecond.x = -138;
		timeSecond.y = -224;
		timeSecond.scalex = timeSecond.scaley = 0.9f;
		score_board.addChild(timeSecond);
		
		score = new IntegerSprite("", score_font, 6);
		score.setFillZero(false);
		score.anchor = 2;
		score.x = 174;
		score.y = -224;
		score.scalex = score.scaley = 0.9f;
		score_board.addChild(score);
		
		
		level_board = new SimpleContainer(5);
		addChild(level_board);
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("board_bg_scores"));
			sprite.setPosition(184, -208);
			level_board.addChild(sprite);
		}
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("board_bg_cue_left"));
			sprite.setPosition(-222, -204);
			level_board.addChild(sprite);
		}
		
		// Each setValue starts a pulse: scale grows by 0.1 per tick up to 2.5 and then shrinks by
		// 0.1 per tick back to 0.8, so growing from rest takes 17 ticks.
		level_cue_count = new IntegerSprite("", score_font, 3){
			private boolean is_scaling = false;
			@Override
			public void setValue(int value) {
				super.setValue(value);
				is_scaling = true;
			}
			@Override
			public void setValue(CharSequence value) {
				super.setValue(value);
				is_scaling = true;
			}
			@Override
			public void tick(long delta) {
				super.tick(delta);
				if(is_scaling) {
					this.scalex += 0.1f;
					if(this.scalex > 2.5f) {
						this.scalex = 2.5f;
						is_scaling = false;
					}
					this.scaley = this.scalex;
				}else {
					this.scalex -= 0.1f;
					if(this.scalex < 0.8f) {
						this.scalex = 0.8f;
					}
					this.scaley = this.scalex;
				}
				
				
				// The scale changes on every tick, so the sprite asks to be recommitted each time.
				this.setNeedRecommit();
			}
		};
		level_cue_count.setFillZero(false);
		level_cue_count.anchor = 5;
		level_cue_count.x = -154;
		level_cue_count.y = -205;
		level_cue_count.alpha = 1.3f;
		level_board.addChild(level_cue_count);
		
		level_score = new IntegerSprite("", score_font, 6);
		level_score.setFillZero(false);
		level_score.anchor = 2;
		level_score.x = 174;
		level_score.y = -226;
		level_board.addChild(level_score);
		BitmapFont yahei22 = PoolHelper.loadBitmapFont("yahei22.fnt", pack.findRegion("yahei22"));
		// vs board
		vs_board = new SimpleContainer(20);
		addChild(vs_board);
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("board_bg_player_right"));
			sprite.setPosition(169, -208);
			vs_board.addChild(sprite);
			player_bg_right = sprite;
		}
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("board_bg_player_left"));
			sprite.setPosition(-222, -208);
			vs_board.addChild(sprite);
			player_bg_left = sprite;
		}
		
		playericons = new TextureRegion[] {
				pack.findRegion("player1"),
				pack.findRegion("player2"),
				pack.findRegion("player0")};
		// Both player icons are buttons that open the profile dialog; setRule and PVP setup later
		// replace their textures.
		player_icon_left = Utils.bt(playericons[0], BUTTON_ID_ICON_LEFT, this);
		player_icon_left.captureScale=1.2f;
		player_icon_right = Utils.bt(playericons[1], BUTTON_ID_ICON_RIGHT, this);
		player_icon_right.captureScale=1.2f;
		button_chat=Utils.bt(pack.findRegion("btchat"), BUTTON_ID_CHATGAME, this);
		button_chat.insideScale=1.2f;
		button_chat.captureScale=2.0f;
		
		// Each timer is a ring image behind a ProgressCircleSprite at the same spot as the player
		// icon; timeCountDown fills the ring of the player on turn.
		progress_bg_left = new ImageSprite(pack.findRegion("iconbg1"));
		progress_bg_right = new ImageSprite(pack.findRegion("iconbg1"));
		progress_left = new ProgressCircleSprite(pack.findRegion("iconbg2"));
		progress_right = new ProgressCircleSprite(pack.findRegion("iconbg2"));
		progress_left.setProgress(0);
		progress_right.setProgress(0);
		flashleft=new ImageSprite(pack.findRegion("brightly_player_left"));
		flashleft.setPosition(-222.5f, -208);
		flashright=new ImageSprite(pack.findRegion("brightly_player_right"));
		flashright.setPosition(170.5f, -208);
		
		
		button_chat.setPosition(-200.0f, -227.0f);
		player_icon_left.setPosition(-335.0f, -208.0f);
		progress_bg_left.setPosition(-335.0f,-208.0f);
		progress_left.setPosition(-335.0f, -208.0f);
		
		player_icon_right.setPosition(282.0f, -208.0f);
		progress_bg_right.setPosition(282.0f, -208.0f);
		progress_right.setPosition(282.0f, -208.0f);
		vs_board.addChild(progress_bg_left);
		vs_board.addChild(progress_bg_right);
		vs_board.addChild(button_chat);
		vs_board.addChild(progress_left);
		vs_board.addChild(progress_right);
		vs_board.addChild(player_icon_left);
		vs_board.addChild(player_icon_right);
		vs_board.addChild(flashleft);
		vs_board.addChild(flashright);
		// Order matters here: enableLight, both potted rows, then disableLight, so the GL state
		// changes wrap exactly the ball icons.
		vs_board.addChild(enableLight);
		potballleft = new SimpleContainer(20);
		potballleft.x=-300;
		potballleft.y=-208;
		vs_board.addChild(potballleft);
		potballright = new SimpleContainer(20);
		potballright.x=246;
		potballright.y=-208;
		vs_board.addChild(potballright);
		vs_board.addChild(disableLight);
		
		// Left bubble at x -185 and right bubble at 175. The placeholder text is replaced by
		// _showChatX before a bubble is shown.
		for(int i=0;i<2;i++) {
			chat_text[i] = new BitmapFontSprite(yahei22);
			chat_text[i].setPosition(-185+i*360, -176.0f);
			chat_text[i].setText("mayadk!!");
			chat_text[i].setColor(0, 0, 0, 1.0f);
			chat_text[i].anchor=5;
			chat_bg[i]=new NinePatchSprite(pack.createPatch("bgchat"),-185+i*360,-180,100,40);
			vs_board.addChild(chat_bg[i]);
			vs_board.addChild(chat_text[i]);
		}
		
		image_connection_is_slow=new ImageSprite(pack.findRegion("textcon"));
		image_connection_is_slow.setPosition(200, 215);
		addChild(image_connection_is_slow);
		
		TextureAtlas pack_matching = PoolHelper.loadTextureAtlas("matching.pack");
		BitmapFont mistral22 = PoolHelper.loadBitmapFont("mistral22.fnt", pack_matching.findRegion("mistral22"));
		
		coin_center_bg=new ImageSprite(pack.findRegion("bgrect0"));
		coin_center=new ImageSprite(pack.findRegion("iconcoinb"));
		text_coin_center=new BitmapFontSprite(mistral22);
		text_coin_center.anchor=5;
		text_coin_center.setText("200");
		text_coin_center.setPosition(0, 27);
		coin_center.setPosition(0, -8);
		// Coin stake shown between the player panels in PVP; setRule sets its number from
		// Main.app.contest_type.
		container_center=new SimpleContainer(3);
		container_center.setPosition(-23, -210);
		container_center.scalex = container_center.scaley = 0.6f;
		addChild(container_center);
		container_center.addChild(coin_center_bg);
		container_center.addChild(coin_center);
		container_center.addChild(text_coin_center);
		
		button_pause = new ButtonSprite(pack.findRegion("pause2"));
		button_pause.setPosition(-27, -212);
		button_pause.id = BUTTON_ID_PAUSE;
		button_pause.handler = this;

		addChild(button_pause);
		
		gameAll = new SimpleContainer(40);
		addChild(gameAll);

		// hole effect
		{
			hole_effect_texture[0] = pack.findRegion("effect_hole_not_available");
			hole_effect_texture[1] = pack.findRegion("effect_minus_ball");
			hole_effect_texture[2] = pack.findRegion("effect_add_cue");
			// The hole effects are added to gameAll before the table.
			for(int i=0;i<6;i++) {
				hole_effect[i] = new HoleEffectSprite(hole_effect_texture[0]);
				gameAll.addChild(hole_effect[i]);
			}
		}
		
		// The scene is passed in twice; the table's calls back into it include resetHoles,
		// onBallIntoHole and onRoundOver.
		table = new PoolTable(this, this);
		table.x = -27;
		table.y = 1;
		table.windoww = 669;
		table.windowh = 369;
		gameAll.addChild(table);
		
		strengthbar = new StrengthBar(PoolHelper.loadTexture(R.drawable.power), this);
		strengthbar.setPosition(335.5f, 10.5f);
		gameAll.addChild(strengthbar);

		stickShadow = new PoolStick(pack.findRegion("stickshadow"), this);
		gameAll.addChild(stickShadow);
		
		stick = new PoolStick(pack.findRegion("stick1"), this);
		gameAll.addChild(stick);
		
		aimLine = new AimLine(PoolHelper.loadTexture(R.drawable.brokenline));
		aimLine.setVisible(false);
		gameAll.addChild(aimLine);
		
		outLine = new AimLine(PoolHelper.loadTexture(R.drawable.brokenline));
		outLine.setVisible(false);
		gameAll.addChild(outLine);
		
		aimBall = new ImageSprite(pack.findRegion("brokenlineball"));
		aimBall.setVisible(false);
		gameAll.addChild(aimBall);
		
		freeball = new ImageSprite(pack.findRegion("freeball"));
		freeball.setVisible(false);
		gameAll.addChild(freeball);
		
		freeball_na = new ImageSprite(pack.findRegion("fobbidden"));
		freeball_na.setVisible(false);
		gameAll.addChild(freeball_na);
		
		aimPosition = new ImageSprite(pack.findRegion("contactpoint_small"));
		aimPosition.setVisible(true);
		gameAll.addChild(aimPosition);
		
		bigPBall = new ImageSprite(pack.findRegion("whitepool"));
		bigPBall.setVisible(false);
		gameAll.addChild(bigPBall);
		
		bigPPosition = new ImageSprite(pack.findRegion("contactpoint_big"));
		bigPPosition.setVisible(false);
		gameAll.addChild(bigPPosition);

		honorsTexture = pack_matching.findRegion("honor_gold");
		honor = new ImageSprite(honorsTexture);
		honor.setVisible(false);
		addChild(honor);
		
		TextureRegion tr = pack.findRegion("result_youwin");
		result_win = new ImageSprite(tr);
		addChild(result_win);
		result_win_width = tr.getRegionSrcWidth();
		result_win_height = tr.getRegionSrcHeight();

		reward_container = new SimpleContainer(MAX_REWARD_CONTAINER_CAPACITY);
		addChild(reward_container);
		
		chat_container=new ScrollVContainer(70, this);
		chat_container.y=-40;
		chat_container.x=-200;
		chat_container.windowh=WINDOW_HEIGHT;
		chat_container.windoww=ITEM_WIDTH;
		{
			NinePatchSprite ninepatch=new NinePatchSprite(pack.createPatch("test"),252, 304);
			ninepatch.setPosition(-1, -1);
			chat_container.setBackground(ninepatch);
		}
		TextureRegion bgchatitem= pack.findRegion("bgchatitem");
			
		// Each chat item is an invisible button (normalAlpha 0, black tint) that only appears
		// while pressed, with id BUTTON_ID_CHAT + i.
		for(int i=0;i<Var.chat.length;i++){
			ButtonSprite bg=new ButtonSprite(bgchatitem);
			bg.insideAlpha = 1.0f;
			bg.insideScale=1.2f;
			bg.normalAlpha=0.0f;
			bg.captureScale=1.3f;
			bg.setColor(0.0f, 0.0f, 0.0f, 0.0f);
			bg.handler=this;
			bg.id=BUTTON_ID_CHAT+i;
			// Centres item i in the 300-pixel window, e.g. item 2 at 2 * 50 - 150 + 25 = -25.
			bg.setPosition(0, i*ITEM_HEIGHT-WINDOW_HEIGHT/2+ITEM_HEIGHT/2);
			chat_container.addChild(bg,ITEM_HEIGHT);
		}
		for(int i=0;i<Var.chat.length;i++) {
			BitmapFontSprite text=new BitmapFontSprite(yahei22);
			text.anchor = 5;
			text.setText(Var.chat[i]);
			// The label sits 3 pixels above its button's centre.
			text.setPosition(0, i*ITEM_HEIGHT-WINDOW_HEIGHT/2+ITEM_HEIGHT/2-3);
			chat_container.addChild(text,ITEM_HEIGHT);
		}
		addChild(chat_container);
		

		// create the pause menu
		pauseMenu = new SimpleContainer(10);
		pauseMenu.setVisible(false);
		addChild(pauseMenu);
		
		{
			ImageSprite sprite = new ImageSprite(pack.findRegion("pause"));
			sprite.setPosition(-26, -82);
			pauseMenu.addChild(sprite);
		}
		{
			button_game_pause = new ButtonSprite[3];
			button_game_pause[0] = new ButtonSprite(pack.findRegion("button_end_continue"));
			button_game_pause[0].id = BUTTON_ID_CONTINUE;

			button_game_pause[1] = new ButtonSprite(pack.findRegion("button_end_backtomenu"));
			button_game_pause[1].id = BUTTON_ID_BACKTOMENU;

			button_game_pause[2] = new ButtonSprite(pack.findRegion("button_end_playagain"));
			button_game_pause[2].id = BUTTON_ID_REPLAY;
			
			// Continue, back to menu and play again are stacked 60 pixels apart from y -14.
			for(int i=0;i<3;i++) {
				button_game_pause[i].setPosition(-32, -14 + i * 60);
				button_game_pause[i].handler = this;
				button_game_pause[i].insideAlpha = 1.2f;
				button_game_pause[i].captureScale = 1.5f;
				pauseMenu.addChild(button_game_pause[i]);
			}
		}
		
		// create game end menu
		gameEndMenu = new SimpleContainer(21);
		gameEndMenu.setVisible(false);
		addChild(gameEndMenu);
		{
			time_up_title = new ImageSprite(pack.findRegion("result_timesup"));
			time_up_title.setPosition(-32, -95);
			gameEndMenu.addChild(time_up_title);
			
			you_win_title = new ImageSprite(pack.findRegion("result_youwin"));
			you_win_title.setPosition(-32, -100);
			gameEndMenu.addChild(you_win_title);
			you_win_title.setVisible(false);
			
			you_lose_title = new ImageSprite(pack.findRegion("result_youlose"));
			you_lose_title.setPosition(-32, -100);
			gameEndMenu.addChild(you_lose_title);
			you_lose_title.setVisible(false);
			
			player_1_win_title = new ImageSprite(pack.findRegion("result_player1_win"));
			player_1_win_title.setPosition(-32, -100);
			gameEndMenu.addChild(player_1_win_title);
			player_1_win_title.setVisible(false);
			
			player_2_win_title = new ImageSprite(pack.findRegion("result_player2_win"));
			player_2_win_title.setPosition(-32, -100);
			gameEndMenu.addChild(player_2_win_title);
			player_2_win_title.setVisible(false);
			
			level_complete_title = new ImageSprite(pack.findRegion("result_level_completed"));
			level_complete_title.setPosition(-32, -110);
			gameEndMenu.addChild(level_complete_title);
			level_complete_title.setVisible(false);
			
			level_failed_title = new ImageSprite(pack.findRegion("result_level_failed"));
			level_failed_title.setPosition(-32, -100);
			gameEndMenu.addChild(level_failed_title);
			
			level_score_bg = new ImageSprite(pack.findRegion("result_bg_score"));
			level_score_bg.setPosition(-32, -51);
			gameEndMenu.addChild(level_score_bg);
			level_score_bg.setVisible(false);
			
			game_over_score = new IntegerSprite("", score_font, 6);
			game_over_score.setFillZero(false);
			game_over_score.anchor = 0;
			game_over_score.x = -38;
			game_over_score.y = -68;
			gameEndMenu.addChild(game_over_score);
			
			for(int i=0;i<3;i++) {
				star_got[i] = new ImageSprite(pack_matching.findRegion("star_big"));
				gameEndMenu.addChild(star_got[i]);
			
				star_got[i].setVisible(true);
			}
			
			star_got[0].setPosition(star_got_x[0], star_got_y[0]);
			star_got[1].setPosition(star_got_x[1], star_got_y[1]);
			star_got[2].setPosition(star_got_x[2], star_got_y[2]);
			
			TextureRegion td = pack.findRegion("result_newbest");
			width_newbest = td.getRegionSrcWidth();
			height_newbest = td.getRegionSrcHeight();
			
			newbest = new ImageSprite(td);
			newbest.setPosition(198, -110);
			gameEndMenu.addChild(newbest);

			continue_a = pack.findRegion("button_end_continue");
			continue_b = pack.findRegion("button_end_continuex");
			
			// Index 0 replay, 1 back to menu, 2 continue, 3 play again (the same REPLAY id as 0).
			// setGameEndButton decides which are shown and where.
			button_game_end = new ButtonSprite[4];
			button_game_end[0] = new ButtonSprite(pack.findRegion("button_end_replay"));
			button_game_end[0].id = BUTTON_ID_REPLAY;

			button_game_end[1] = new ButtonSprite(pack.findRegion("button_end_backtomenu"));
			button_game_end[1].id = BUTTON_ID_BACKTOMENU1;

			button_game_end[2] = new ButtonSprite(pack.findRegion("button_end_continue"));
			button_game_end[2].id = BUTTON_ID_END_CONTINUE;

			button_game_end[3] = new ButtonSprite(pack.findRegion("button_end_playagain"));
			button_game_end[3].id = BUTTON_ID_REPLAY;
			
		   freeVideoAdsReady = pack_matching.findRegion("freevideo20");
		   freeVideoAdsReadyNo = pack_matching.findRegion("freevideo21");
		   buttonFreeVideo=new ButtonSprite(freeVideoAdsReady);
		   buttonFreeVideo.handler=this;
		   buttonFreeVideo.captureScale=1.5f;
		   buttonFreeVideo.insideAlpha=1.2f;
		   buttonFreeVideo.id=BUTTON_ID_FreeVideo;
			for(int i=0;i<4;i++) {
				button_game_end[i].handler = this;
				button_game_end[i].insideAlpha = 1.2f;
				button_game_end[i].captureScale = 1.5f;
				gameEndMenu.addChild(button_game_end[i]);
			
			}
			gameEndMenu.addChild(buttonFreeVideo);
		}
		
		particle = new StaticImageParticle(50, PoolHelper.loadTexture(R.drawable.spark));
		particle.update = true;
		addChild(particle);
		
		{
			// Region order matches the character string "()0123456789" given to setRegion below.
			TextureRegion[] trs_time = new TextureRegion[] {
				pack.findRegion("("),
				pack.findRegion(")"),
				pack.findRegion("0"),
				pack.findRegion("1"),
				pack.findRegion("2"),
				pack.findRegion("3"),
				pack.findRegion("4"),
				pack.findRegion("5"),
				pack.findRegion("6"),
				pack.findRegion("7"),
				pack.findRegion("8"),
				pack.findRegion("9")
			};
			
			free_count = new TextRegionFontSprite(null);
			free_count.setRegion(trs_time, "()0123456789");
			free_count.x=70;
			free_count.y=96;
			gameEndMenu.addChild(free_count);
		}
		{
			TextureAtlas.AtlasRegion bg = pack.findRegion("bg");
			TextureRegion[] trs_gems = new TextureRegion[] {
				pack.findRegion("pc"),
				pack.findRegion("p1"),
				pack.findRegion("p4"),
				pack.findRegion("p9"),
			};
			
			
			panel_shop = new SimpleContainer(13);
			
			
			{
				ImageSprite sprite = new ImageSprite(pack.findRegion("title"));
				sprite.setPosition(-25, -110);
				panel_shop.addChild(sprite);
				
				
			}
			
			// Six sale buttons in a 3-by-2 grid; each is placed 25 pixels left of its grid x.
			float[] positionXs = new float[] {
					-200,	0,	200,
					-200,	0,	200
			};
			float[] positionYs = new float[] {
					-20,	-20,	-20,
					90,	90,	90,
			};
			String[] texts = new String[] {
					"c1", "c4", "c9",
					"c19","c49","c99"
			};
			
			for(int i=0;i<6;i++) {
				this.button_sale[i] = new SaleButton(bg, pack.findRegion("s" + i), trs_gems, "c149");
				this.button_sale[i].id = BUTTON_SALE_0 + i;
				this.button_sale[i].setText(texts[i]);
				this.button_sale[i].insideScale=1.1f;
				this.button_sale[i].handler = this;
				this.button_sale[i].setPosition(positionXs[i] - 25, positionYs[i]);
				panel_shop.addChild(button_sale[i]);
			}
			
			TextureAtlas.AtlasRegion tr_extra = pack.findRegion("ttadfree");
			{
				// Index 0 is skipped, so the extra tag appears on the five grid slots after the
				// first.
				for(int i=0;i<6;i++) {
					if(i == 0) {
						continue;
					}
					ImageSprite sprite = new ImageSprite(tr_extra);
					sprite.setPosition(positionXs[i] + 10, positionYs[i] - 36);
					panel_shop.addChild(sprite);
					
				}
			}
			addChild(panel_shop);
		}
		{
			// Seven bars stacked 30 pixels apart from y -70 beside the strength bar.
			for(int i=0;i<7;i++){
				pouler[i]=new ImageSprite(pack_matching.findRegion("pouler2"));
				pouler[i].setPosition(335.5f,-70+30*i);
				pouler[i].setVisible(false);
				addChild(pouler[i]);
			}
			poulerbg=new ImageSprite(pack_matching.findRegion("pouler1"));
			poulerbg.setPosition(335.5f,10.5f);
			poulerbg.setVisible(false);
			addChild(poulerbg);
		}
		{
			sprite_hand=new ImageSprite(pack_matching.findRegion("finger"));
			sprite_hand.setVisible(false);
			addChild(sprite_hand);
		}
		
		region_a=pack_matching.findRegion("text1");
		region_b=pack_matching.findRegion("text2");
		region_c=pack_matching.findRegion("text3");
		upper_words=new ImageSprite(region_a);
		upper_words.setPosition(0, -130);
		upper_words.setVisible(false);
		addChild(upper_words);
		
		guideback=new ImageSprite(pack_matching.findRegion("guideback"));
		guideback.setPosition(-39, 58);
		guideback.setVisible(false);
		addChild(guideback);
		
		button_guide=new ButtonSprite(pack.findRegion("button_guide"));
		button_guide.id=BUTTON_ID_GUIDE;
		button_guide.handler=this;
		button_guide.insideAlpha=0.6f;
		button_guide.captureScale=1.3f;
		button_guide.setPosition(332, -100-112);
		addChild(button_guide);

	
		// After this call socketCallBack receives every message whose api passes accept.
		NetManager.getInstance().addRecvMsgListener(this);
	}
	
	/**
	 * -1 means no shot is waiting for the server. Otherwise it holds the transaction id returned
	 * by NetManager.shoot, and while it is set, setAimStrength is refused and shoot sends no new
	 * request.
	 */
	private long last_shoot_request_id = -1;
	
	/**
	 * Offset from the cue ball to the aim point in table units, computed by calcAimTarget.
	 */
	public float aimTargetX=0.0f,aimTargetY=0.0f;
	/**
	 * Spin contact point on the cue ball, kept inside the unit disc; 0,0 is the centre.
	 */
	private float aimPx=0.0f, aimPy=0.0f;
	private float aimStrength=0.0f;
	private float aimAngle;

	/**
	 * Drag handler for the enlarged cue-ball view. onMotionBegin stores the offset between the
	 * current spin point and the finger, so the point moves by the drag distance, at 100 pixels
	 * per unit, instead of jumping to the finger.
	 */
	public Motionable pBallHandler = new Motionable(){
		@Override
		public boolean isInside(float px, float py) {
			return false;
		}
	
		float baseX, baseY;
		@Override
		public void onMotionBegin(int nMotionID, float px, float py) {
			currentBallMotionId=nMotionID;
			baseX = aimPx-px/100f;
			baseY = aimPy-py/100f;
		}
	
		@Override
		public void onMotionMove(int nMotionID, float px, float py) {
			if(!isTouchable()) {
				bigPBall.setVisible(false);
				bigPPosition.setVisible(false);
				return;
			}
			aimPx = baseX+px/100f;
			aimPy = baseY+py/100f;
			// Keeps the point in the unit disc: y is clamped to [-1, 1], then x to ±sqrt(1 - y²).
			// For example aimPy 0.6 allows aimPx only within ±0.8.
			if(aimPy>1){aimPy=1;};
			if(aimPy<-1){aimPy=-1;};
			float l,r;
			r = MathUtil.sqrt(1-aimPy*aimPy);
			l = -r;
			if(aimPx>r){aimPx=r;};
			if(aimPx<l){aimPx=l;};
			bigPPosition.setPosition(aimPx*100f, aimPy*100f);
			// In PVP every move is sent as pvp type 2 and the release as type 7; socketCallBack's
			// types 2 and 7 mirror them on the other side.
			if(rule.isPVPMode()){
				NetManager.getInstance().pvp(2, -1, aimPx, aimPy, 0, 0, null);
			}
		}
		
		
		@Override
		public void onMotionOver(int nMotionID, float px, float py) {
			currentBallMotionId=-1;
			if(!isTouchable()) {
				bigPBall.setVisible(false);
				bigPPosition.setVisible(false);
				return;
			}
			bigPBall.setVisible(false);
			bigPPosition.setVisible(false);
			if(rule.isPVPMode()){
				NetManager.getInstance().pvp(7, -1, aimPx, aimPy, 0, 0, null);
			}
		}
	
		@Override
		public void onMotionCancel(int nMotionID) {
			this.onMotionOver(nMotionID, 0, 0);
		}
	
	};
	private long lastAdjustAngleTime = 0;
	private long lastAdjustStrengthTime = 0;
	public int currentBallMotionId = -1;
	
	public float dAngle = 0.0f;
	/**
	 * Held on the aim arrows. Each move event rotates the aim by dAngle, which isInAdjust sets to
	 * ±0.01. The step grows 10% per move while its size stays below 0.1, so holding speeds up the
	 * turn: from 0.01 it takes 25 moves to pass 0.1.
	 */
	public Motionable adjustHandler = new Motionable(){

		@Override
		public boolean isInside(float px, float py) {
			return false;
		}

		

		@Override
		public void onMotionBegin(int nMotionID, float px, float py) {
			
		}

		@Override
		public void onMotionMove(int nMotionID, float px, float py) {
			if(!isTouchable()) {
				return;
			}
			setAimAngle(aimAngle + dAngle);
			if(dAngle > -0.1 && dAngle < 0.1) {
				dAngle *= 1.1;
			}
		}

		@Override
		public void onMotionOver(int nMotionID, float px, float py) {
			
		}

		@Override
		public void onMotionCancel(int nMotionID) {
			
		}
		
	};
	public boolean freeballconfirming = false;
	/**
	 * Drag handler for placing the free ball. A finger within 2.5 ball radii of the ball (r*r*6.25
	 * is that radius squared) leaves the ball still and resets the speed to 5. A finger farther
	 * away pulls the ball toward it by dv, which grows 10% per move until it passes 20.
	 */
	Motionable freeBallMotionHandler = new Motionable() {

		@Override
		public boolean isInside(float px, float py) {
			return false;
		}

		@Override
		public void onMotionBegin(int nMotionID, float px, float py) {
			
		}

		@Override
		public void onMotionMove(int nMotionID, float px, float py) {
			if(!isTouchable()) {
				return;
			}
			PoolBall ball = freeballtarget;
			
			float x = table.x + ball.x * table.scalex;
			float y = table.y + ball.y * table.scaley;
			float r = ball.scale * table.scalex;
			float dx = px - x;
			float dy = py - y;
			// Compares in the same centred scene coordinates that onTouchDown uses for the free
			// ball.
			if(dx * dx + dy * dy < r*r*6.25f) {
				dv=5.0f;
			}else {
				// Dragging away from the ball cancels placement; only a touch that begins on the
				// ball and stays near it can place it on release.
				freeballconfirming=false;
				// Converts the finger to table units. This branch is only reached when the finger
				// is outside 2.5 radii, so the distance l below is never zero.
				px = (px - table.x) / table.scalex;
				py = (py - table.y) / table.scaley;
				float dx2 = px - ball.x;
				float dy2 = py - ball.y;
				float l = MathUtil.sqrt(dx2 * dx2 + dy2 * dy2);
				
				ball.x += dx2 / l * dv;
				ball.y += dy2 / l * dv;
				
				// Lets the rule clamp or adjust the ball to the allowed free-ball area after each
				// step.
				rule.checkFreeballArea(table.roundstate, ball);
				if(dv < 20) {
					dv *= 1.1;
				}
				
				// Shadow and highlight are taken from the table pools the first time the ball is
				// dragged, then kept in step with the ball.
				if(ball.shadow == null) {
					ball.shadow = table.shadows.alloc();
					ball.shadow.radiusx = ball.shadow.radiusy = ball.scale * 1.25f;
				}
				if(ball.highlight == null) {
					ball.highlight = table.highlights.alloc();
					ball.highlight.radiusx = ball.highlight.radiusy = ball.scale;
					ball.highlight.alpha = 0.8f;
				}
				ball.shadow.x = ball.x + ball.scale * 0.2f;
				ball.shadow.y = ball.y + ball.scale * 0.25f;
				
				ball.highlight.x = ball.x;
				ball.highlight.y = ball.y;
				// In PVP, positions are sent as pvp type 3 while dragging and type 8 after a
				// placement; socketCallBack mirrors both.
				if(rule.isPVPMode()){
					NetManager.getInstance().pvp(3, -1, 0, 0, 0, 0, table.balls);
				}
			}
		}

		@Override
		public void onMotionOver(int nMotionID, float px, float py) {
			// Placement needs the press to have started on the ball, touch to be allowed and the
			// rule's canPut to accept the spot; otherwise the ball just stays where it was
			// dragged.
			if(freeballconfirming && isTouchable()) {
				if(rule.canPut(table.balls,freeballtarget.id, freeballtarget.x, freeballtarget.y)) {
					table.putFreeball();
					if(rule.isPVPMode()){
						NetManager.getInstance().pvp(8, -1, 0, 0, 0, 0, table.balls);
					}
				}
			}
			freeballconfirming=false;
			
		}

		@Override
		public void onMotionCancel(int nMotionID) {
			
		}
		
	};

	/**
	 * Ball being dragged in free-ball state, set by onTouchDown; dv is its current step size in
	 * table units per move event.
	 */
	public PoolBall freeballtarget;
	public float dv;

	private int lastTable=0;

	/**
	 * -1 reads the stored table choice. The value is reduced to 0..3, and when it differs from the
	 * loaded table, the old bg_table_N texture is released and the new one loaded. The stick is
	 * refreshed afterwards: from the player's stick index in PVP, or from the stored stick choice
	 * otherwise.
	 */
	public void setTables(int skind) {
		if(skind == -1){
			skind=_getTableChoosed();
		}
		// For example a stored choice of 5 selects bg_table_1.
		skind = skind % 4;
		if(skind != lastTable) {
			// lastTable starts at -1 from the constructor, so it is clamped to 0 before its resource
			// id is built.
			if (lastTable > 3 || lastTable < 0) {
				lastTable = 0;
			}
			Log.w("tag","-==- "+lastTable);
			int oldBgId = ResourceFileManager.getResourceId(null, "drawable", "bg_table_"+lastTable);
			Log.w("tag111","-id- "+oldBgId);
			Texture oldTexture = PoolHelper.loadTexture(oldBgId);
			PoolHelper.unLoadTexture(oldBgId);
			main.engine.unLoadTexture(oldTexture);
			int bgId = ResourceFileManager.getResourceId("-id- ", "drawable","bg_table_"+skind);
			bg.setTexture(PoolHelper.loadTexture(bgId));
			lastTable = skind;
		}
		
		stick_current_index=-1;
		if(rule.isPVPMode()){
			// The strength bar is only visible on the local player's turn, so this picks the stick
			// of whoever is on turn.
			changeStick(strengthbar.isVisible()?0:1);
		}else{
			TextureAtlas pack = PoolHelper.loadTextureAtlas("gameendbutton.pack");
			stick.setTextureRegion(pack.findRegion("stickx" + _getStickChoosed()));
		}
	}

	private TextRegionFontSprite free_count;

	/**
	 * Hides the level and time-attack result parts so another mode's result screen starts clean.
	 */
	private void hideArcadeGameEndSprites()
	{
		level_complete_title.setVisible(false);
		level_failed_title.setVisible(false);
		level_score_bg.setVisible(false);
		game_over_score.setVisible(false);
		for(int i=0;i<3;i++) {
			star_got[i].setVisible(false);
		}
	}

	private void hideVsPlayerGameEndSprites()
	{
		player_1_win_title.setVisible(false);
		player_2_win_title.setVisible(false);
	}

	private void hideVsComputerGameEndSprites()
	{
		you_win_title.setVisible(false);
		you_lose_title.setVisible(false);
	}

	/**
	 * Starts the new-best badge at four times its size and alpha 0.25; tick then raises alpha and
	 * sets size to source / alpha, so it shrinks to normal size as it becomes opaque.
	 */
	private void resetNewBestIcon() {
		newbest.setWidth(width_newbest * 4);
		newbest.setHeight(height_newbest * 4);
		newbest.setAlpha(0.25f);
	}
	
	/**
	 * Starts the honor animation from the table centre with honortime 0. While the badge is
	 * visible, tick moves it to the score, adds the honor score and racks a new set.
	 */
	private void resetHonor(int type) {
		this.honortype = type;
		honor.setTextureRegion(honorsTexture);
		honor.setX(table.x);
		honor.setY(table.y);
		honor.setVisible(true);
		honor.setAlpha(1.0f);
		honortime = 0;
		SoundManager.getInstance().playSound(Main.SOUND_ID_HONOR);
		CheckAndShowFeatureScreen(1);
	}

	/**
	 * Records how many stars tick should reveal and restarts the reveal at star 0. With at least
	 * one star, every end button is hidden; tick shows them once the last star has landed.
	 */
	private void resetStars(int star) {
		star_count=star;
		for(int i=0;i<3;i++) {
			star_got[i].setVisible(false);
		}
		this.honortype = 0;
		if(star<=0){
			return;
		}
		this.button_game_end[1].setVisible(false);
		this.button_game_end[2].setVisible(false);
		this.button_game_end[3].setVisible(false);
		this.button_game_end[0].setVisible(false);
		this.buttonFreeVideo.setVisible(false);
	}
	

	/**
	 * Mode 2 without a cue shortage shows replay and back. Mode 2 with a shortage adds the
	 * continue button (continue_b texture), the free-video button and the free-continue count
	 * clamped to 0..999. Any other mode shows back, continue (continue_a) and play again.
	 */
	private void setGameEndButton(int mode, boolean not_enough_cue_count){
		free_count.setVisible(false);
		buttonFreeVideo.setVisible(false);
		if(mode == 2) {
			if(!not_enough_cue_count){
				button_game_end[2].setVisible(false);
				button_game_end[3].setVisible(false);
				button_game_end[0].setVisible(true);
				button_game_end[1].setVisible(true);
				button_game_end[0].setPosition(-32, -10);
				button_game_end[1].setPosition(-32, 52);
			}else{
				free_count.setVisible(true);
				long cc = main.free_count;
				if(cc < 0){
					cc = 0;
				}
				if(cc > 999){
					cc = 999;
				}
				free_count.setText(""+"("+cc+")");
				button_game_end[3].setVisible(false);
				button_game_end[0].setVisible(true);
				button_game_end[1].setVisible(true);
				button_game_end[2].setVisible(true);
				buttonFreeVideo.setVisible(true);
				button_game_end[2].setTextureRegion(continue_b);
				button_game_end[0].setPosition(-32, -14);
				button_game_end[1].setPosition(-32, 46);
				button_game_end[2].setPosition(-32, 106);
				buttonFreeVideo.setPosition(200, 106);
			}
		}else {
			button_game_end[0].setVisible(false);
			button_game_end[1].setVisible(true);
			button_game_end[2].setVisible(true);
			button_game_end[3].setVisible(true);
			button_game_end[2].setTextureRegion(continue_a);
			button_game_end[2].setPosition(-32, 5);
			button_game_end[1].setPosition(-32, 65);
			button_game_end[3].setPosition(-32, 125);
		}
	}
	
	private boolean touchable = true;
	
	/**
	 * Read by onTouchDown and the drag handlers. False blocks all aiming, shooting and free-ball
	 * input.
	 */
	public boolean isTouchable() {
		return touchable;
	}
	
	/**
	 * A true value hides the slow-connection icon even when touchable is already true. Turning
	 * touch off also fades out the strength bar and its arrows.
	 */
	private void setTouchable(boolean value) {
		if(value){
			image_connection_is_slow.setVisible(false);
		}
		if(this.touchable == value) {
			return;
		}
		new RuntimeException("set touchable="+value).printStackTrace();
		this.touchable = value;
		if(value == false) {
			showStrengthBar(false);
		}
	}
	
	/**
	 * Clears the running fades first so a new fade does not compete with one still in progress.
	 * The bar itself changes visibility at once, while its background and arrows fade.
	 */
	public void showStrengthBar(boolean value){
		strengthBarBg.clearActions();
		btAimLeft.clearActions();
		btAimRight.clearActions();
		strengthbar.setVisible(value);
		if(value){
			strengthBarBg.action(FadeIn.$(timeFadeIn));
			btAimLeft.action(FadeIn.$(timeFadeIn));
			btAimRight.action(FadeIn.$(timeFadeIn));
		}else{
			strengthBarBg.action(FadeOut.$(timeFadeOut));
			btAimLeft.action(FadeOut.$(timeFadeOut));
			btAimRight.action(FadeOut.$(timeFadeOut));
		}
	}
	/**
	 * Called each tick in PVP while the table is neither running nor ended. When time runs out the
	 * count stays at 0, touch is disabled, a PVP8Ball game marks the opponent overtime, and
	 * against a robot the turn passes to the other player. Ring progress is 100 - remaining * 100
	 * / total, so 10000 ms left of 25000 shows 60.
	 */
	public void timeCountDown(long delta){


		timeCountingDown-=delta;
		if(timeCountingDown<0){
			timeCountingDown=0;
			setTouchable(false);
			if(rule instanceof PVP8Ball){
				isOppoOverTime=true;
			}
			if(ItemManager.is_oppo_robot && rule instanceof PVP8Ball){
				setTurn(1-table.roundstate.currentPlayer);
			}
		}
		float tt=100-(timeCountingDown)*100f/timeCountingDownTotal;
		if(tt>100){
			tt=100;
		}
		if(tt<0){
			tt=0;
		}
		// Only the player on turn shows a running ring and full brightness; the other ring is full
		// and darkened by color_dark.
		if(table.roundstate.currentPlayer==0){
			progress_left.setProgress(tt);
			progress_right.setProgress(100);
			player_icon_left.setColor(1 , 1 , 1, 1);
			player_icon_right.setColor(color_dark, color_dark, color_dark, 1);
			player_bg_left.setColor(1 , 1 , 1, 1);
			player_bg_right.setColor(color_dark, color_dark, color_dark, 1);
		}else{
			progress_right.setProgress(tt);
			progress_left.setProgress(100);
			player_icon_right.setColor(1 , 1 , 1, 1);
			player_icon_left.setColor(color_dark, color_dark, color_dark, 1);
			player_bg_right.setColor(1 , 1 , 1, 1);
			player_bg_left.setColor(color_dark, color_dark, color_dark, 1);
		}

		
	}

	/**
	 * Frame driver. It ticks the overlays, the PVP connection watchdog and the reward queue, then
	 * either the honor or star animations, the end-of-game screen, or live play, then the level
	 * score, any deferred dialog button and any foul message.
	 */
	@Override
	public void tick(long delta) {
		// A hidden scene does no work, so timers and animations pause with it.
		if(!isVisible()) {
			return;
		}
		if(chat_container != null && chat_container.isVisible()) {
			chat_container.tick(delta);
		}
		if(vs_board != null && vs_board.isVisible()) {
			vs_board.tick(delta);
		}
		strengthBarBg.tick(delta);
		btAimRight.tick(delta);
		btAimLeft.tick(delta);
		// The watchdog only counts while a shot is waiting for the server, and resets to 0 as soon
		// as the icon hides.
		if(rule instanceof PVP8Ball) {
			if(image_connection_is_slow.isVisible()) {
				time_shoot_response += delta;
				// no shoot answer for a minute: drop the match and reconnect
				if(time_shoot_response > 60000) {
					Main.app.gotoScene(0);
					Main.app.showToast(17, null);
					NetManager.getInstance().Close_Connection(true);
					Main.app.connect(true);
				}
			}else {
				time_shoot_response = 0;
			}
		}
		particle.tick(delta);
		reward_container.tick(delta);
		if(level_board.isVisible()) {
			level_board.tick(delta);
		}
		// Rewards queued by onRoundOver and showGameEnd are shown one at a time, at most one per
		// 500 ms, by shifting the array down one slot.
		pending_time += delta;
		if(pending_reward_count > 0 && pending_time > 500) {
			pending_time = 0;
			int reward = pending_reward_array[0];
			pending_reward_count--;
			for(int i=0;i<pending_reward_count;i++) {
				pending_reward_array[i] = pending_reward_array[i+1];
			}
			// A dequeued reward is dropped when the container is full.
			if(reward_container.getCount() < MAX_REWARD_CONTAINER_CAPACITY) {
				RewardSprite rs = null;
				// Codes: 0 cue -1, 1 foul with cue -2, 2 nice, 3 great, 4 excellent with ball -1,
				// 5 great with cue +1, 7 to 9 long banners taken straight from reward_texture.
				// Code 6 and any other value add nothing.
				switch(reward) {
				case 0: {
					TextSprite ts = new TextSprite(reward_font);
					ts.setText("-1");
					ts.scaley = 0.9f;
					ts.scalex = 0.9f;
					ts.anchor = 5;
					rs = new RewardSprite(reward_texture[TEXTURE_CUE], ts, 50, 0, null, 0, 0);
					rs.setPosition(-45, 0);
					break;
				}
				case 1: {
					TextSprite ts = new TextSprite(reward_font);
					ts.setText("-2");
					ts.anchor = 5;
					ImageSprite pre = new ImageSprite(reward_texture[TEXTURE_CUE]);
					rs = new RewardSprite(reward_texture[TEXTURE_FOUL], ts, 35, 40, pre, -20, 40);
					rs.setPosition(table.x, -20);
					break;
				}
				case 2:
					rs = new RewardSprite(reward_texture[TEXTURE_NICE], null, 0, 0, null, 0, 0);
					rs.setPosition(table.x, table.y);
					break;
				case 3:
					rs = new RewardSprite(reward_texture[TEXTURE_GREAT], null, 0, 0, null, 0, 0);
					rs.setPosition(table.x, table.y);
					break;
				case 4: {
					TextSprite ts = new TextSprite(reward_font);
					ts.setText("-1");
					ts.anchor = 5;
					ImageSprite pre = new ImageSprite(reward_texture[TEXTURE_BALL]);
					rs = new RewardSprite(reward_texture[TEXTURE_EXCELLETN], ts, 35, 60, pre, -20, 60);
					rs.setPosition(table.x, -30);
					break;
				}
				case 5: {
					TextSprite ts = new TextSprite(reward_font);
					ts.setText("+1");
					ts.anchor = 5;
					ImageSprite pre = new ImageSprite(reward_texture[TEXTURE_CUE]);
					rs = new RewardSprite(reward_texture[TEXTURE_GREAT], ts, 32, 60, pre, -23, 60);
					rs.setPosition(table.x, -30);
					break;
				}
				case 7:
				case 8:
				case 9:
					rs = new RewardSprite(reward_texture[reward], null, 0, 0, null, 0, 0);
					rs.setType(REWARD_LONG);
					rs.setPosition(table.x, table.y);
					break;
				default:
					break;
				}
				if(rs != null) {
					reward_container.addChild(rs);
				}
			}
		}
		// While the honor badge is visible the rest of the game is frozen: this branch returns
		// before the table, aim or end logic runs.
		if(honor.isVisible()) {
			honortime += delta;
			// For the first 1000 ms t stays 0, so the badge sits on the table at 1.2 times its
			// size. Over the next 1000 ms it moves to the score board and shrinks to 0.2. At
			// honortime 1500: t 500, f 0.5, size 0.7.
			if(honortime < 2000) {
				long t = honortime - 1000;
				if(t < 0) {
					t = 0;
				}
				float f = t * 0.001f;
				float f1 = 1.0f - f;
				honor.setX(table.x * f1 + score.x * f);
				honor.setY(table.y * f1 + (score.y + 17.0f) * f);
				float size = (1200 - t) * 0.001f;
				honor.setWidth(honorsTexture.getRegionSrcWidth() * size);
				honor.setHeight(honorsTexture.getRegionSrcHeight() * size);
			}else {
				// Once past 2000 ms, the honor score is added a single time (honortype then
				// becomes -1), a new rack is set up and the aim goes back to the rule's default
				// with no spin.
				if(honortype >= 0) {
					if(rule instanceof TimeRuleBase) {
						((TimeRuleBase)rule).addHonorScore(table.roundstate, honortype);
					}
					honortype = -1;
					table.newMatch();
					outLine.setVisible(false);
					aimAngle = rule.getDefaultAimAngle();
					aimPy = aimPx = 0.0f;
					calcAimTarget();
				}
				// Fades from alpha 1 at 2000 ms to 0 at 3000 ms, then hides the badge.
				float a = (3000 - honortime) * 0.001f;
				if(a <= 0.0f) {
					honor.setVisible(false);
				}else {
					honor.setAlpha(a);
				}
			}
			// Counts the displayed score toward the real one: by delta + 7 while more than 200
			// behind, else by delta / 20 + 1, and it snaps down if above. With delta 16 that is
			// +23 per tick, then +1.
			int target = table.roundstate.playerScore[0];
			if(score.getValue() + 200 < target) {
				score.setValue(score.getValue() + (int)delta + 7);
			}else if(score.getValue() < target) {
				score.setValue(score.getValue() + (int)delta / 20 + 1);
			}else if(score.getValue() > target) {
				score.setValue(target);
			}
			return;
		}
		// Star reveal. Each star appears at the scene origin very large, waits 200 ms, then for
		// about 300 ms moves to its slot while its size falls from (333 - t) * 0.69: about 230 at
		// t 0 and 23 at t 300. At 500 ms it snaps to its slot at 23 pixels, throws 10 particles,
		// and the next star begins.
		if(mode == MODE_LEVEL && star_count > 0) {
			if(honortype < star_count) {
				if(!star_got[honortype].isVisible()) {
					star_got[honortype].setVisible(true);
					honortime = 0;
				}
				honortime += delta;
				if(honortime >= 500) {
					star_got[honortype].setPosition(star_got_x[honortype], star_got_y[honortype]);
					star_got[honortype].setWidth(23);
					star_got[honortype].setHeight(23);
					for(int i=0;i<10;i++) {
						StaticImageParticle.ParticleSprite ps = particle.alloc();
						if(ps == null) {
							break;
						}
						ps.x = star_got_x[honortype] + (random.nextFloat() - 0.5f) * 20;
						ps.y = star_got_y[honortype];
						ps.vx = (random.nextFloat() - 0.5f) * 4;
						ps.vy = (random.nextFloat() - 0.5f) * 8;
						ps.angle = random.nextFloat() * 360;
						ps.radiusx = ps.radiusy = 10 + random.nextFloat() * 5;
						ps.dismiss = 0.2f + random.nextFloat() * 1;
						ps.alpha = 0.9f + random.nextFloat() * 0.5f;
						ps.red = 0.4f + random.nextFloat() * 0.8f;
						ps.blue = 0.4f + random.nextFloat() * 0.8f;
						ps.green = 0.4f + random.nextFloat() * 0.8f;
					}
					honortype++;
				}else {
					long t = honortime - 200;
					if(t < 0) {
						t = 0;
					}
					float f = t * 0.00333f;
					star_got[honortype].setX(star_got_x[honortype] * f);
					star_got[honortype].setY(star_got_y[honortype] * f);
					float size = (333 - t) * 0.03f * 23.0f;
					star_got[honortype].setWidth(size);
					star_got[honortype].setHeight(size);
				}
			}else if(!button_game_end[1].isVisible()) {
				setGameEndButton(3, false);
				main.showFeatureGame();
				CheckAndShowFeatureScreen(3);
			}
		}
		// The end screen waits until every reward sprite has finished. showGameEnd is then called
		// on every tick until gameEndMenu or the shop becomes visible, which lets its PVP branch
		// run animations across ticks.
		if(table.roundstate.state == PoolRule.STATE_END) {
			if(reward_container.getCount() == 0) {
				if(!gameEndMenu.isVisible() && !panel_shop.isVisible()) {
					showGameEnd(delta);
				}else if(newbest.isVisible()) {
					float alpha = newbest.getAlpha();
					if(alpha < 1.0f) {
						alpha += delta * 0.002f;
						if(alpha >= 0.95f) {
							SoundManager.getInstance().playSound(Main.SOUND_ID_SHAKE);
							alpha = 1.0f;
						}
						newbest.setAlpha(alpha);
						newbest.setWidth(width_newbest / alpha);
						newbest.setHeight(height_newbest / alpha);
						shakeTime = 0.0f;
						shakeStrength = 20;
					}else if(shakeStrength > 0.0f) {
						shakeTime += delta * 2.5f;
						// The x shake runs at π/2 times the y frequency, so the two axes do not
						// move in step.
						centerx = MathUtil.sin(shakeTime * 1.5707964f) * shakeStrength;
						centery = MathUtil.sin(shakeTime) * shakeStrength;
						shakeStrength -= delta * 0.02f;
						SpriteBase.forceNeedRecommit = true;
					}else {
						centerx = centery = 0.0f;
					}
				}
			}
			// The free-video button pulses and accepts touches only while a reward video is ready;
			// otherwise it shows the unavailable texture at scale 1.
			if(buttonFreeVideo.isVisible()) {
				if(Main.app.isRewardVideoReady()) {
					// pulse the button while a video is available
					freeVideoScale += freeVideoScaleAccel;
					if(freeVideoScale > 1.05f && freeVideoScaleAccel > 0.0f) {
						freeVideoScale = 1.05f;
						freeVideoScaleAccel = -0.005f;
					}else if(freeVideoScale < 0.95f && freeVideoScaleAccel < 0.0f) {
						freeVideoScale = 0.95f;
						freeVideoScaleAccel = 0.005f;
					}
					buttonFreeVideo.setTextureRegion(freeVideoAdsReady);
					buttonFreeVideo.setTouchable(true);
					buttonFreeVideo.SetScale(freeVideoScale);
				}else {
					buttonFreeVideo.setTextureRegion(freeVideoAdsReadyNo);
					buttonFreeVideo.setTouchable(false);
					buttonFreeVideo.SetScale(1.0f);
				}
			}
		}else if(!guideback.isVisible() && !paused) {
			gameAll.tick(delta);
			if(table.roundstate.currentPlayer == 0) {
				flashleft.setVisible(true);
				flashright.setVisible(false);
			}else {
				flashleft.setVisible(false);
				flashright.setVisible(true);
			}
			if(timeCountingDown >= 0) {
				// The active side's highlight blinks between alpha 0 and 1.
				float a = lastAlpha + dalpha * delta * 0.002f;
				if(a < 0.0f) {
					dalpha = 1.0f;
					a = 0.0f;
				}
				if(a > 1.0f) {
					dalpha = -1.0f;
					a = 1.0f;
				}
				flashleft.setAlpha(a);
				flashright.setAlpha(a);
				lastAlpha = a;
			}
			// Free-ball state: the AI may move the ball. The marker is drawn at five radii around
			// the click target, the forbidden mark shows where canPut refuses the spot, and all
			// aiming visuals are hidden.
			if(table.roundstate.state == PoolRule.STATE_FREEBALL) {
				if(rule.getPlayerType(table.roundstate.currentPlayer) == PoolRule.PLAYER_TYPE_AI) {
					if(!table.bAIActived) {
						table.aiangle = aimAngle;
					}
					table.tickAI(delta);
				}
				int clickTarget = rule.getClickTarget(table.roundstate);
				PoolBall ball = table.balls[clickTarget];
				float x = table.x + ball.x * table.scalex;
				float y = table.y + ball.y * table.scaley;
				float r = ball.scale * table.scalex;
				freeball.setVisible(true);
				freeball.setPosition(x, y);
				freeball.setSize(r * 5, r * 5);
				freeball_na.setVisible(!rule.canPut(table.balls, clickTarget, ball.x, ball.y));
				freeball_na.setPosition(x, y);
				stick.setVisible(false);
				stickShadow.setVisible(false);
				aimLine.setVisible(false);
				aimBall.setVisible(false);
				outLine.setVisible(false);
			}else if(table.roundstate.state == PoolRule.STATE_WAITING) {
				freeball.setVisible(false);
				freeball_na.setVisible(false);
				int playerCount = rule.getPlayerCount();
				boolean show_stick;
				// Before the first touch, the tutorial sweeps the cue between -15.5 and 10,
				// pausing 2000 ms at the left end, with the hand sprite following the cue tip.
				if(playerCount == 4) {
					if(!touch_screened) {
						// tutorial: swing the cue back and forth until the player touches the screen
						aimAngle += aim_angle_accel;
						if(aim_angle_accel < 0.0f && aimAngle < -15.5f) {
							aimAngle = -15.5f;
							if(!aim_stable_for_time) {
								aim_stable_for_time = true;
								honortime = 2000;
							}else {
								honortime -= delta;
								if(honortime < 0) {
									aim_stable_for_time = false;
									aim_angle_accel = 0.2f;
								}
							}
						}else if(aim_angle_accel > 0.0f && aimAngle > 10.0f) {
							aimAngle = 10.0f;
							aim_angle_accel = -0.2f;
						}
						calcAimTarget();
						sprite_hand.setVisible(true);
						sprite_hand.setPosition((MathUtil.cos(aimAngle) * 300 + table.x + table.balls[0].x * table.scalex) * 0.8f + 50,
								(MathUtil.sin(aimAngle) * 300 + table.y + table.balls[0].y * table.scaley) * 0.8f + 20);
						poulerbg.setVisible(false);
						for(int i=0;i<7;i++) {
							pouler[i].setVisible(false);
						}
						upper_words.setVisible(true);
						upper_words.setPosition(0, region_a.getRegionSrcHeight() / 2 - 230);
						upper_words.setTextureRegion(region_a);
					}else {
						sprite_hand.setVisible(false);
						poulerbg.setVisible(false);
						for(int i=0;i<7;i++) {
							pouler[i].setVisible(false);
						}
						// Once a ball is in line, the hint raises strength by 20 per tick,
						// wrapping at the rule maximum, and lights strengthScale / 0.14 bars
						// clamped to 0..7; half strength lights 3.
						if(table.getLastAimBallIndex() != -1) {
							if(!aim_stable_for_time) {
								sprite_hand.setVisible(true);
								poulerbg.setVisible(true);
								aimStrength += 20;
								if(aimStrength >= rule.getMaxStrength()) {
									aimStrength = 0;
								}
								float strengthScale = aimStrength / rule.getMaxStrength();
								sprite_hand.setPosition(strengthbar.getX() + 50, strengthbar.getY() - 50 + strengthbar.getHeight() * strengthScale);
								int n = (int)(strengthScale / 0.14f);
								if(n < 0) {
									n = 0;
								}
								if(n > 7) {
									n = 7;
								}
								for(int i=0;i<n;i++) {
									pouler[i].setVisible(true);
								}
							}
							upper_words.setVisible(true);
							upper_words.setPosition(0, region_c.getRegionSrcHeight() / 2 - 230);
							upper_words.setTextureRegion(region_c);
						}else {
							upper_words.setVisible(true);
							upper_words.setPosition(0, region_b.getRegionSrcHeight() / 2 - 230);
							upper_words.setTextureRegion(region_b);
							if(!aim_stable_for_time) {
								aimStrength = 0;
							}
						}
					}
					show_stick = true;
				}else if(playerCount == 1) {
					// Finds the first available object ball from index 1. When none is left and no
					// honor is showing, the rack is cleared and an honor starts.
					int i;
					for(i=1;i<table.balls.length && !table.balls[i].isAvailable;i++) {
					}
					if(i == table.balls.length && !honor.isVisible()) {
						resetHonor(((TimeRuleBase)rule).getHonorType(table.roundstate));
					}
					show_stick = true;
				}else if(playerCount == 3) {
					int i;
					for(i=1;i<table.balls.length && !table.balls[i].isAvailable && !table.balls[i].isVisible();i++) {
					}
					if(i == table.balls.length) {
						table.roundstate.winner = 0;
						table.roundstate.state = PoolRule.STATE_END;
						show_stick = false;
					}else {
						show_stick = true;
					}
					int j;
					for(j=1;j<table.balls.length;j++) {
						if(table.balls[j].isAvailable) {
							show_stick = true;
							break;
						}
					}
					if(j == table.balls.length) {
						show_stick = false;
					}
				}else {
					show_stick = true;
				}
				if(!show_stick) {
					stick.setVisible(false);
					stickShadow.setVisible(false);
					aimLine.setVisible(false);
					aimBall.setVisible(false);
					outLine.setVisible(false);
				}else {
					// The aim target is recalculated only when the aim ball is hidden.
					if(!aimBall.isVisible()) {
						calcAimTarget();
					}
					stick.setVisible(true);
					// The cue is pulled back from the ball by one radius plus a tenth of the
					// strength, in scene units.
					stickShadow.distance = stick.distance = (rule.getBallRadius() + aimStrength * 0.1f) * table.scalex;
					// On an AI turn the table's AI supplies angle and strength; once its shot has
					// the table running, the local shot state is reset for the next turn.
					if(rule.getPlayerType(table.roundstate.currentPlayer) == PoolRule.PLAYER_TYPE_AI) {
						if(!table.bAIActived) {
							table.aiangle = aimAngle;
						}
						table.tickAI(delta);
						if(aimAngle != table.aiangle) {
							aimAngle = table.aiangle;
							calcAimTarget();
						}
						aimStrength = table.aistrength;
						aimPy = aimPx = 0.0f;
						if(table.roundstate.state == PoolRule.STATE_RUNNING) {
							timeCountingDown = TIME_OUT;
							aimStrength = 0.0f;
							last_shoot_request_id = -1;
							image_connection_is_slow.setVisible(false);
							time_shoot_response = 0;
							aimPx = 0.0f;
							aimPy = 0.0f;
						}
					}
				}
			}
			// The PVP turn timer only counts while the table is idle. Running or ended states hide
			// every aiming sprite.
			if(table.roundstate.state != PoolRule.STATE_END && table.roundstate.state != PoolRule.STATE_RUNNING) {
				if(rule.isPVPMode()) {
					timeCountDown(delta);
				}
			}else {
				stick.setVisible(false);
				stickShadow.setVisible(false);
				aimLine.setVisible(false);
				aimBall.setVisible(false);
				outLine.setVisible(false);
			}
			// Small spin marker: aimPx and aimPy in [-1, 1] are spread 16 pixels around the
			// cue-ball icon at -26.5, 214.5.
			aimPosition.setPosition(aimPx * 16 + -26.5f, aimPy * 16 + 214.5f);
			// restTime is in milliseconds; 125000 shows 2 and 05. Practice games show dashes
			// instead.
			if(mode == MODE_TIME) {
				int rest = table.roundstate.restTime / 1000;
				if(TimeRuleBase.isPractice) {
					timeMinute.setValue("--");
					timeSecond.setValue("--");
				}else {
					timeMinute.setValue(rest / 60);
					timeSecond.setValue(rest % 60);
				}
				int target = table.roundstate.playerScore[0];
				if(score.getValue() + 200 < target) {
					score.setValue(score.getValue() + (int)delta + 7);
				}else if(score.getValue() < target) {
					score.setValue(score.getValue() + (int)delta / 20 + 1);
				}else if(score.getValue() > target) {
					score.setValue(target);
				}
			}
		}
		// Level score catch-up in three speeds: +delta + 5001 when more than 10000 behind, +delta
		// + 501 when more than 2000 behind, else +delta / 20 + 31, snapping down if above.
		if(mode == MODE_LEVEL) {
			int target = table.roundstate.playerScore[0];
			int value = level_score.getValue();
			if(value + 10000 < target) {
				level_score.setValue(value + (int)delta + 5001);
			}else if(value + 2000 < target) {
				level_score.setValue(value + (int)delta + 501);
			}else if(value < target) {
				level_score.setValue(value + (int)delta / 20 + 31);
			}else if(value > target) {
				level_score.setValue(target);
			}
		}
		// Button results from Android dialogs are stored in lastButtonId on the UI thread and
		// handled here on the next tick.
		if(lastButtonId >= 0) {
			onButtonClick(lastButtonId);
			lastButtonId = -1;
		}
		// A foul is reported once and then cleared. PVP names the fouler in a toast. Otherwise,
		// with two humans the message is Player 1 or Player 2, and with one human it is Computer
		// or You, depending on the fouler's player type.
		if(table.roundstate.state != PoolRule.STATE_END && table.roundstate.lastFouledPlayer != -1 && rule.getPlayerCount() == 2) {
			if(rule.isPVPMode()) {
				int fouled = table.roundstate.lastFouledPlayer;
				table.roundstate.lastFouledPlayer = -1;
				String who = fouled == 0 ? "You" : ItemManager.getInstance().getOppoUserName();
				main.showToast(7, who + " fouled, " + Utils.getFouledReason(table.roundstate.lastFouledReason));
			}else {
				int fouled = table.roundstate.lastFouledPlayer;
				table.roundstate.lastFouledPlayer = -1;
				int msg = 2;
				if(VsaiRuleBase.not_ai_player_count == 2) {
					if(fouled != 0) {
						msg = 3;
					}
				}else {
					msg = rule.getPlayerType(fouled) == PoolRule.PLAYER_TYPE_AI ? 0 : 1;
				}
				final int msgid = msg;
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String text;
						switch(msgid) {
						case 1:
							text = "You fouled!";
							break;
						case 2:
							text = "Player 1 fouled!";
							break;
						case 3:
							text = "Player 2 fouled!";
							break;
						default:
							text = "Computer fouled!";
							break;
						}
						Toast.makeText(main.getBaseContext(), text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}


	int lastButtonId = -1;
	/**
	 * Central dispatcher for every button id, including those replayed from lastButtonId by tick.
	 */
	@Override
	public void onButtonClick(int buttonId) {
		if(buttonId>=BUTTON_ID_CHAT){
			int id=buttonId-BUTTON_ID_CHAT;
			LogUtils.out("chat with id:"+id);
			NetManager.getInstance().chat(id);
			showChat(id, true);
			chat_container.setVisible(false);
			return;
		}
		switch(buttonId) {
		case BUTTON_SALE_0:
		case BUTTON_SALE_1:
		case BUTTON_SALE_2:
		case BUTTON_SALE_3:
		case BUTTON_SALE_4:
		case BUTTON_SALE_5:{
			// Maps sale ids 100..105 to shop items 100001..100006.
			main.shopping(buttonId - 100 + 100001);
			break;
		}
		case BUTTON_ID_FreeVideo:
		{
			// The callback only runs once the ad finishes; it grants one free continue, saves it
			// and refreshes the count label clamped to 0..999.
			Main.app.SetUnityAdsPlayFinishCallBack(new Main.UnityAdsPlayFinishCallBack() {
				@Override
				public void OnUnityAdsFinish() {
					GameScene.this.main.free_count += 1;
					GameScene.this.main.saveCount(GameScene.this.main.free_count);
					long cc = GameScene.this.main.free_count;
					if(cc < 0) {
						cc = 0;
					}
					if(cc > 999) {
						cc = 999;
					}
					free_count.setText("("+cc+")");
				}
			});
			Main.app.ShowRewardVideoUnityAds();
			break;
		}
		case BUTTON_ID_PAUSE:
			pause();
			break;

		case BUTTON_ID_CONTINUE:
			resume();
			break;
		// Starts a fresh game with the current rule and hides the feature overlay.
		case BUTTON_ID_REPLAY:
			this.main.startGame(this.rule);
			main.hideFeatureGame();
			break;

		// Only acts in level mode. A win moves to the next level. A loss spends one free continue,
		// resets the round state, restarts the scene and sets the cue count back to 6; with no
		// continues left the shop opens instead.
		case BUTTON_ID_END_CONTINUE:
		{
			if(mode == MODE_LEVEL){
				boolean win = table.roundstate.winner==0;
				if(win){
					main.nextLevel();
					break;
				}else if(mode == MODE_LEVEL){
					if(main.free_count > 0){
						main.free_count --;
						main.saveCount(main.free_count);
						PoolRule.RoundState roundstate = table.roundstate;
						rule.resetRoundStateData(roundstate);
						roundstate.state = PoolRule.STATE_RUNNING;
						this.start();
						table.tick(0);
						rule.resetRoundStateData(roundstate);
						level_cue_count.setValue(6);
					}else{

						gameEndMenu.setVisible(false);
						panel_shop.setVisible(true);
						break;
					}
				}
				break;
			}
			break;
		}
		// The confirm dialog has to be built on the UI thread; its Yes or No comes back through
		// lastButtonId.
		case BUTTON_ID_BACKTOMENU:
			{
				main.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showConfirmDialog();
					}
				});
			}
			break;
		case BUTTON_ID_BACKTOMENU1:
			if(rule instanceof LevelRule){
				main.backToLevelLayer();
			}else{
				main.gotoScene(0);
			}
			break;

		case BUTTON_ID_GUIDE:{
			gameAll.setVisible(false);
			guideback.setVisible(true);
			break;
		}

		case BUTTON_ID_CHATGAME:{
			chat_container.setVisible(true);
			break;
		}
		case BUTTON_ID_NO:
			break;
		// Level games return to the level list. Other games save the score unless in practice,
		// then go to scene 0.
		case BUTTON_ID_YES:
			if(rule instanceof LevelRule){
				main.backToLevelLayer();
			}else{
				if(!TimeRuleBase.isPractice)
					main.menu_scene.saveScore(table.roundstate.playerScore[0]);
				main.gotoScene(0);
			}
			break;
		// Both icons open profile dialog 3, with the local player for the left icon and the
		// opponent for the right.
		case BUTTON_ID_ICON_LEFT:{
			DialogProfile dialog = (DialogProfile)Main.app.getDialog(3);
			dialog.init(ItemManager.getInstance().getSelf(), true);
			Main.app.showDialogX(3, true);
			break;
		}
		case BUTTON_ID_ICON_RIGHT:{
			DialogProfile d=(DialogProfile)Main.app.getDialog(3);
			d.init(ItemManager.getInstance().getOppo(), false);
			Main.app.showDialogX(3, true);
			break;
		}
		
		}
	}
	
	/**
	 * Resets the table, stars and aim for the new rule, then picks the mode by checking
	 * TimeRuleBase, VsaiRuleBase and TutorialRule in that order, with level mode as the fallback.
	 * PVP8Ball rules also get chat, timers, network icons, the stake label and a first-turn toast.
	 * The pending reward queue is emptied at the end.
	 */
	public void setRule(PoolRule rule) {
		this.rule = rule;
		setTouchable(true);
		table.setRule(rule);
		table.reset();
		outLine.setVisible(false);
		resetStars(0);
		aimAngle = rule.getDefaultAimAngle();
		aimPy = aimPx = 0.0f;
		show_aim_out_line = main.menu_scene.show_aim_out_line;
		upper_words.setVisible(false);
		button_guide.setVisible(true);
		isOppoOverTime=false;
		if(rule instanceof TimeRuleBase) {
			score_board.setVisible(true);
			vs_board.setVisible(false);
			level_board.setVisible(false);
			mode = MODE_TIME;
			for(int i=0;i<6;i++) {
				hole_effect[i].setVisible(false);
			}
		}else if(rule instanceof VsaiRuleBase){
			// Seats whose player type is not PLAYER_TYPE_PLAYER get the shared third icon.
			player_icon_left.setTextureRegion(rule.getPlayerType(0) == PoolRule.PLAYER_TYPE_PLAYER ? playericons[0]:playericons[2]);
			player_icon_right.setTextureRegion(rule.getPlayerType(1) == PoolRule.PLAYER_TYPE_PLAYER ? playericons[1]:playericons[2]);
			score_board.setVisible(false);
			vs_board.setVisible(true);
			level_board.setVisible(false);
			mode = MODE_VS;
			for(int i=0;i<6;i++) {
				hole_effect[i].setVisible(false);
			}
		}else if(rule instanceof TutorialRule){
			button_guide.setVisible(false);
			score_board.setVisible(false);
			vs_board.setVisible(false);
			level_board.setVisible(false);
			mode = MODE_TUTORIAL;
			for(int i=0;i<6;i++) {
				hole_effect[i].setVisible(false);
			}
			touch_screened = false;
		}else {
			score_board.setVisible(false);
			vs_board.setVisible(false);
			level_board.setVisible(true);
			mode = MODE_LEVEL;
			level_cue_count.setValue(6);
		}
		sprite_hand.setVisible(false);
		button_chat.setVisible(false);
		if(rule instanceof PVP8Ball){
			button_chat.setVisible(true);
			TextureAtlas pack = PoolHelper.loadTextureAtlas("gameendbutton.pack");
			player_icon_left.setTextureRegion(pack.findRegion("icon"+ItemManager.getInstance().getIconIndex(0)));
			player_icon_right.setTextureRegion(pack.findRegion("icon"+ItemManager.getInstance().getIconIndex(1)));
			image_connection_is_slow.setVisible(false);
			time_shoot_response=0;
			progress_left.setVisible(true);
			progress_right.setVisible(true);
			progress_bg_left.setVisible(true);
			progress_bg_right.setVisible(true);
			PVP8Ball pr = (PVP8Ball)rule;
			pr.setEventListener(this);
			showStrengthBar(pr.isFirst());
			button_pause.setVisible(false);
			container_center.setVisible(true);
			player_icon_right.setTouchable(true, 1.0f);
			// Contest types 1, 2 and 3 set the stake to 180, 1800 or 9000; any other type leaves
			// the previous text.
			if(Main.app.contest_type==1){
				text_coin_center.setText("180");
			}else if(Main.app.contest_type==2){
				text_coin_center.setText("1800");
			}else if(Main.app.contest_type==3){
				text_coin_center.setText("9000");
			}
			// All 16 balls on the table means the match has just begun, so announce who breaks.
			if(table.getAvailableBallCount() == 16) {
				if(pr.isFirst()) {
					main.showToast(4, null);
				}else {
					main.showToast(5, ItemManager.getInstance().getOppoUserName());	
				}
			}
			show_aim_out_line = true;
		}else{
			progress_left.setVisible(false);
			progress_right.setVisible(false);
			progress_bg_left.setVisible(false);
			progress_bg_right.setVisible(false);
			showStrengthBar(true);
			button_pause.setVisible(mode == MODE_TUTORIAL? false : true);
			container_center.setVisible(false);
		}
		image_connection_is_slow.setVisible(false);
		time_shoot_response=0;
		last_shoot_request_id = -1;
		pending_reward_count = 0;
	}
	
	/**
	 * The table's scale depends on the scene size, so it is recomputed after every resize.
	 */
	@Override
	public void setSize(float width, float height) {
		super.setSize(width, height);
		table.resetScale();
	}
	
	/**
	 * Loads the stick of seat 0 or 1 from ItemManager, falling back to stick 0 when the index is
	 * out of range. Max strength becomes force / 10 * 2000 + 4000, so force 5 gives 5000.
	 */
	private void changeStick(int player){
		stick_current_index=ItemManager.getInstance().getStickIndex(player==0?0:1);
		if(stick_current_index<0||stick_current_index>=Var.stick_aim.length){
			stick_current_index=0;
		}
		((PVP8Ball)rule).setMaxStrength((Var.stick_force[stick_current_index]*1.0f/10.0f)*2000f+4000);
		TextureAtlas pack = PoolHelper.loadTextureAtlas("gameendbutton.pack");
		stick.setTextureRegion(pack.findRegion("stick" + stick_current_index));
	}
	
	/**
	 * Switches the rule's current player, allows touch and the strength bar only for player 0,
	 * loads that player's stick and restarts the turn timer. In PVP, an opponent overtime grants a
	 * free ball unless one is already in effect, and a toast names whose turn it is.
	 */
	@Override
	public void setTurn(int player){
		rule.setCurrentPlayer(table.roundstate, player);
		setTouchable(player==0);
		showStrengthBar(player==0);
		changeStick(player);
		timeCountingDown=TIME_OUT;
		aimStrength=0;
		if(rule.isPVPMode()){
			String hint = player==0? "Your":ItemManager.getInstance().getOppoUserName()+"'s" ;
			if(isOppoOverTime && table.roundstate.state != PoolRule.STATE_FREEBALL ){
				table.roundstate.state = PoolRule.STATE_FREEBALL;
				isOppoOverTime=false;
			}
			final String name = hint;
			Main.app.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(Main.app, name+" turn", Toast.LENGTH_SHORT).show();
				}
			});
		}
		isOppoOverTime=false;
	}
	
	/**
	 * Applies a turn change that socketCallBack deferred while balls were rolling: the turn, the
	 * ball positions and, when it names a player colour, the camp. Then clears what was pending.
	 */
	@Override
	public void roundOverAndMyTurn(){
		LogUtils.out("======= on round over! and my turn: "+turn);
		if(turn == -1){
			return;
		}
		setTurn(turn);
		timeCountingDown=TIME_OUT;
		aimStrength=0;
		setTouchable(true);
		if(ballPos != null){
			table.setBallPos(ballPos);
		}
		
		try{
			// Only the two player-colour camp states are copied; other values leave the current
			// camp unchanged.
			if(camp==PoolRule.CAMP_STATE_PLAYER1_COLOR || camp==PoolRule.CAMP_STATE_PLAYER2_COLOR){
				((PVP8Ball.GameRoundState) table.roundstate).campstate = camp;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		turn=-1;
		ballPos=null;
	}

	/**
	 * Recomputes the aim at once, but in PVP sends pvp type 1 no more than once per TIME_UPLOAD
	 * ms.
	 */
	public void setAimAngle(float aimAngle) {
		this.aimAngle = aimAngle;
		calcAimTarget();
		if(rule.isPVPMode()){
			long time=System.currentTimeMillis();
			if(time - lastAdjustAngleTime>TIME_UPLOAD){
				lastAdjustAngleTime=time;
				NetManager.getInstance().pvp(1, -1, 0, 0, 0, this.aimAngle, null);
			}
		}
	}

	public float getAimStrength() {
		return aimStrength;
	}

	public float getAimAngle() {
		return aimAngle;
	}
	
	/**
	 * While a shot is waiting for the server the change is refused with a toast. In PVP, values
	 * above 0.00001 are sent as pvp type 4 no more than once per TIME_UPLOAD ms.
	 */
	public void setAimStrength(float aimStrength) {
		if(last_shoot_request_id != -1){
			main.showToast(6, null);
			return;
		}
		this.aimStrength = aimStrength;
		
		if(this.aimStrength > 0.00001f){
			if(rule.isPVPMode()){
				long time=System.currentTimeMillis();
				if(time - lastAdjustStrengthTime>TIME_UPLOAD){
					lastAdjustStrengthTime=time;
					NetManager.getInstance().pvp(4, -1, 0, 0, this.aimStrength, 0, null);
				}
			}
		}
	}
	
	/**
	 * Only acts in STATE_WAITING. The table returns the travel distance d along aimAngle; the aim
	 * ball is drawn there, the stick and its shadow are placed on the click target, and the dashed
	 * aim line runs between them.
	 */
	public void calcAimTarget(){
		bigPBall.setVisible(false);
		bigPPosition.setVisible(false);
		if(table.roundstate.state != PoolRule.STATE_WAITING){
			return ;
		}
		float d = table.calcAimTarget(aimAngle);
		aimTargetX=MathUtil.cos(aimAngle)*d;
		aimTargetY=MathUtil.sin(aimAngle)*d;
		
		PoolBall clickBall = table.balls[rule.getClickTarget(table.roundstate)];
		float clickBallX = table.x + clickBall.x * table.scalex;
		float clickBallY = table.y + clickBall.y * table.scaley;
		float r = rule.getBallRadius() * table.scalex;
		stick.setPosition(clickBallX, clickBallY);
		stick.setAngle(aimAngle);
		stickShadow.setVisible(true);
		stickShadow.setPosition(clickBallX + 5, clickBallY + 7);
		stickShadow.setAngle(aimAngle);
		Log.w("tag", "show aim line:" + show_aim_out_line );
		
		aimBall.setVisible(true);
		float aimpointsize = 2;
		// Works out to a square of side 2r, the ball's diameter on screen.
		aimBall.setSize(2 * r*aimpointsize/2, 2 * r*aimpointsize/2);
		float aimBallX=aimTargetX * table.scalex +clickBallX;
		float aimBallY=aimTargetY * table.scaley +clickBallY;
		aimBall.setPosition(aimBallX, aimBallY);
		
		// Offset of 1.2 radii along the aim, so the line starts outside the cue ball and stops
		// short of the aim ball.
		float dx = MathUtil.cos(aimAngle) * r * 1.2f;
		float dy = MathUtil.sin(aimAngle) * r * 1.2f;
		
		float dl = aimBall.getX() - clickBallX;
		// Hides the line when the aim point lies behind the cue ball in x, or closer than 2.4
		// radii in x. With r 10 at angle 0, dx is 12, so an aim point 20 away is hidden because
		// (20 - 24) * 12 < 0.
		if(dl * dx < 0 || (dl -2.0f*dx)*dx<0){
			aimLine.setVisible(false);
			outLine.setVisible(false);
		}else{
			aimLine.setVisible(true);
			aimLine.setLinePosition(clickBallX + dx, clickBallY + dy, aimBall.getX() - dx, aimBall.getY() - dy);
		}
		
		// Shows the object ball's direction after contact. In PVP this needs a stick with a
		// positive aim value, and the line length grows with it: factor is stick_aim * 0.5, so aim
		// 6 gives 3 times 1.3 radii instead of the default 2.
		if(show_aim_out_line){
			int index = table.getLastAimBallIndex();
			if(rule.isPVPMode() && (
				stick_current_index==-1 ||
				Var.stick_aim[stick_current_index]<=0)){
				index=-1;
			}
			if(index != -1){
				PoolBall b = table.balls[index];
				// the object ball after the hit; draw its outgoing direction
				float x = table.x + b.x * table.scalex;
				float y = table.y + b.y * table.scaley;
				float dx1 = x - aimBall.getX() ;
				float dy1 = y - aimBall.getY();
				float d1 = MathUtil.sqrt(dx1 * dx1 + dy1 * dy1);
				// Unit direction from the aim point through the object ball, scaled to 1.3 radii
				// so the line starts just outside that ball.
				dx1 = dx1 / d1 * r *1.3f;
				dy1 = dy1 / d1 * r *1.3f;
				
				float factor=2.0f;
				if(rule.isPVPMode()){
					factor=Var.stick_aim[stick_current_index]*4.0f/8.0f;
				}
				outLine.setVisible(true);
				outLine.setLinePosition(x + dx1, y + dy1, x + dx1 +dx1*factor, y + dy1+dy1*factor);
				
			}else{
				outLine.setVisible(false);
			}
		}
	}
	
	/**
	 * Touch coordinates are shifted 28 right to centre on the aim arrows. A hit lies below y 190
	 * with |x| between 64 and 204, and as a side effect sets dAngle to +0.01 on the right arrow
	 * and -0.01 on the left.
	 */
	private boolean isInAdjust(float x,float y){
		if(!btAimLeft.isVisible()){
			return false;
		}
		x+=28;
		float xx=Math.abs(x);
		if((y>190)&&xx>64&&xx<204){
			if(x>0){
				dAngle=0.01f;
			}else{
				dAngle=-0.01f;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * A 64-pixel square centred at -28, 214, around the small cue-ball spin icon.
	 */
	public boolean isInPBall(float x,float y){
		if((Math.abs(x+28)<32) && (Math.abs(y-214)<32)){
			return true;
		}
		return false;
	}

	/**
	 * Coordinates are relative to the scene centre. The checks run in priority order: an honor
	 * animation swallows the touch, then the guide closes, then the chat list, the shop, the end
	 * menu, live play and the pause menu. Every touch is reported as handled.
	 */
	@Override
	public boolean onTouchDown(int nPointerID) {
		float px = MotionService.getPoint(nPointerID).x-this.hwidth;
		float py = MotionService.getPoint(nPointerID).y-this.hheight;

		if(honor.isVisible()){
			return true;
		}
		
		if(guideback.isVisible()){
			guideback.setVisible(false);
			gameAll.setVisible(true);
			return true;
		}
		
		if(chat_container.isVisible()){
			if(chat_container.isInside(px, py)){
				MotionService.startMotion(nPointerID, chat_container, hwidth, hheight);
			}else{
				chat_container.setVisible(false);
			}
			return true;
		}
		
		if(this.panel_shop.isVisible()) {
			for(int i=0;i<6;i++) {
				if(this.button_sale[i].isInside(px, py)) {
					MotionService.startMotion(nPointerID, this.button_sale[i], hwidth, hheight);
				}
			}
			return true;
		}else if(this.gameEndMenu.isVisible()) {
			Log.w("tag", "buttonFreeVideo "+buttonFreeVideo.isVisible()+"  "+buttonFreeVideo.isInside(px, py));
			if(buttonFreeVideo.isVisible() && buttonFreeVideo.isInside(px,py)){
				MotionService.startMotion(nPointerID, buttonFreeVideo, hwidth, hheight);
			}else {
				for(int i=0;i<this.button_game_end.length;i++) {
					if(this.button_game_end[i].isVisible() && this.button_game_end[i].isInside(px, py)) {
						MotionService.startMotion(nPointerID, this.button_game_end[i], hwidth, hheight);
					}
				}
			}
			return true;
		}else if(!paused){
			if(button_guide.isInside(px,py)){
				MotionService.startMotion(nPointerID, button_guide, hwidth, hheight);
				return true;
			}
			if(rule!=null){
				if(rule.isPVPMode()){
					if(button_chat.isInside(px,py)){
						MotionService.startMotion(nPointerID, button_chat, hwidth, hheight);
						return true;
					}else if(player_icon_right.isInside(px, py)){
						MotionService.startMotion(nPointerID, player_icon_right, hwidth, hheight);
						return true;
					}else if(player_icon_left.isInside(px, py)){
						MotionService.startMotion(nPointerID, player_icon_left, hwidth, hheight);
						return true;
					}
				}
			}
			
			LogUtils.out("touchable: "+touchable);
			if(!touchable) {
				return true;
			}
			if(button_pause.isInside(px, py)) {
				MotionService.startMotion(nPointerID, button_pause, hwidth, hheight);
				return true;
			}
			// A human free-ball turn starts a placement drag. Placement on release is armed only
			// when the press lands within 2.5 radii of the ball.
			if(table.roundstate.state == PoolRule.STATE_FREEBALL && 
					rule.getPlayerType(table.roundstate.currentPlayer) == PoolRule.PLAYER_TYPE_PLAYER) {
				PoolBall freeball = table.balls[rule.getClickTarget(table.roundstate)];
				freeballtarget = freeball;
				
				float x = table.x + freeball.x * table.scalex;
				float y = table.y + freeball.y * table.scaley;
				float r = freeball.scale * table.scalex;
				float dx = px - x;
				float dy = py - y;
				if(dx * dx + dy * dy < r*r*6.25f) {
					freeballconfirming=true;
				}else {
					freeballconfirming=false;
				}
				dv=5.0f;
				MotionService.startMotion(nPointerID, freeBallMotionHandler, hwidth, hheight);
			}
			// Waiting to shoot: with the big spin view open, a single drag moves the spin point;
			// otherwise the spin icon opens that view, the arrows rotate the aim, the strength bar
			// charges, and anywhere left of the table window's right edge drags the stick around
			// the click target.
			if(table.roundstate.state == PoolRule.STATE_WAITING &&
					rule.getPlayerType(table.roundstate.currentPlayer) == PoolRule.PLAYER_TYPE_PLAYER) {

				if(bigPBall.isVisible()){
					if(currentBallMotionId==-1){
						MotionService.startMotion(nPointerID,pBallHandler);
					}
				}else if(isInPBall(px,py)){
					bigPBall.setVisible(true);
					bigPPosition.setVisible(true);
					bigPPosition.setPosition(aimPx*100f, aimPy*100f);
				}else if(isInAdjust(px,py)){
					MotionService.startMotion(nPointerID,adjustHandler);
				}else if(strengthbar.isInside(px,py)){
					LogUtils.out("strengthbar is visible: "+strengthbar.isVisible());
					if(!strengthbar.isVisible()){
						return true;
					}
					// The strength bar motion is anchored at the bar's top-left corner.
					MotionService.startMotion(nPointerID, strengthbar, strengthbar.getLeft()+hwidth, strengthbar.getTop()+hheight);
					aim_stable_for_time = true;
					touch_screened = true;
				}else if(px < table.windoww + table.windowx && 
						!stick.isMotioning()) {
					aim_stable_for_time = false;
					touch_screened = true;
					
					PoolBall clickBall = table.balls[rule.getClickTarget(table.roundstate)];
					
					MotionService.startMotion(nPointerID, stick, 
							clickBall.x * table.scalex + table.x + hwidth,
							clickBall.y * table.scaley + table.y + hheight
							);
				}
			}
		}else{
			for(int i=0,len=button_game_pause.length;i<len;i++){
				ButtonSprite bs = button_game_pause[i];
				if(bs.isInside(px, py)){
					MotionService.startMotion(nPointerID, bs, hwidth, hheight);
				}
			}
		}

		return true;
	}
	
	/**
	 * Local games and shots replayed from the server strike at once. A local PVP shot resends the
	 * angle, strikes locally, asks the server to confirm and locks touch while a request id is
	 * pending; a second call while one is pending does nothing. Paused games ignore the shot.
	 */
	public void shoot(boolean is_from_server) {
		bigPBall.setVisible(false);
		bigPPosition.setVisible(false);
		if(!paused){
			timeCountingDown=TIME_OUT;
			if(is_from_server || !rule.isPVPMode()){
				table.click(aimStrength, aimPx, aimPy, aimAngle);
				last_shoot_request_id=-1;
				aimStrength = 0.0f;
				aimPy = aimPx = 0.0f;
			}else{
				NetManager.getInstance().pvp(1, -1, 0, 0, 0, this.aimAngle, null);
				if(last_shoot_request_id == -1){
					table.click(aimStrength, aimPx, aimPy, aimAngle);
					last_shoot_request_id = NetManager.getInstance().shoot(-1, aimPx, aimPy, aimStrength, aimAngle, table.balls);
					if(last_shoot_request_id!=-1){
						setTouchable(false);
					}
					aimStrength = 0.0f;
					aimPy = aimPx = 0.0f;
				}
			}
		}
	}

	/**
	 * Per-side queues of chat ids waiting to be shown, ten slots each; pending_chat_top holds each
	 * queue's length.
	 */
	private int[][] pending_chat=new int[2][10];// 0: own messages, 1: opponent's
	private int[] pending_chat_top=new int[2];
	
	/**
	 * Out-of-range ids are queued as -1 and shown as "...". Repeating the last queued id or
	 * overflowing ten entries drops the message, and display starts only when that side's bubble
	 * is idle.
	 */
	private void showChat(int chat_id,boolean isMine){
		if(chat_id<0 || chat_id>=Var.chat.length){
			chat_id=-1;
		}
		int pos=isMine?0:1;
		if(pending_chat_top[pos]>0&&pending_chat[pos][pending_chat_top[pos]-1]==chat_id){
			return;
		}
		if(pending_chat_top[pos]>=10){
			return;
		}
		if(pending_chat_top[pos]<0){
			pending_chat_top[pos]=0;
		}
		pending_chat[pos][pending_chat_top[pos]++]=chat_id;
		if(!chat_bg[pos].isVisible()){
			_showChatX(pos);
		}	
	}
		
	/**
	 * Takes the head of the queue, or hides the bubble when the queue is empty. The bubble is
	 * sized to the text width + 34, at least 100, fades in over 0.2 s, stays 1.6 s and fades out
	 * over 0.1 s; the bubble's final action calls this again for the next message.
	 */
	private void _showChatX(final int pos){
		LogUtils.out("=============show chat: "+pending_chat_top[pos]+"  "+pos);
		if(pending_chat_top[pos]<=0){
			chat_text[pos].setVisible(false);
			chat_bg[pos].setVisible(false);
			return;
		}
		
		int id=pending_chat[pos][0];
		pending_chat_top[pos]--;
		for(int i=0;i<pending_chat_top[pos];i++){
			pending_chat[pos][i]=pending_chat[pos][i+1];
		}
		
		chat_text[pos].setVisible(true);
		chat_bg[pos].setVisible(true);
		chat_text[pos].clearActions();
		chat_bg[pos].clearActions();
		if(id==-1){
			chat_text[pos].setText("...");
		}else{
			chat_text[pos].setText(Var.chat[id]);
		}
		float wd=chat_text[pos].getWidth()+34;
		if(wd<100){
			wd=100;
		}
		chat_bg[pos].setWidthAndHeight(wd, 42);
		chat_text[pos].setAlpha(0.0f);
		chat_bg[pos].setAlpha(0.0f);
		chat_text[pos].action(
				Sequence.$(
						FadeIn.$(0.2f),
						Delay.$(1.6f),
						FadeOut.$(0.1f)
						));
		chat_bg[pos].action(
				Sequence.$(
						FadeIn.$(0.2f),
						Delay.$(1.6f),
						FadeOut.$(0.1f),
						RunnableAction.$(new Runnable(){

							@Override
							public void run() {
								_showChatX(pos);
								
							}
							
						})
						));
	}
	
	/**
	 * Clears the UI left over from the previous game (menus, shop, badges, particles, shake
	 * offsets, potted rows, chat queues) and restarts the turn timer. It reads rule, so setRule
	 * must have run.
	 */
	public void start() {
		resume();
		setTouchable(true);
		last_shoot_request_id = -1;
		timeCountingDown=TIME_OUT;
		free_count.setVisible(false);
		gameEndMenu.setVisible(false);
		panel_shop.setVisible(false);
		newbest.setVisible(false);
		result_win.setVisible(false);
		gameAll.setVisible(true);
		aimBall.setVisible(false);
		particle.clearAll();
		centery=0;
		centerx=0;
		SpriteBase.forceNeedRecommit=false;
		potballleft.clear();
		potballright.clear();
		ballsPotList.clear();
		chat_container.setVisible(false);
		for(int i=0;i<2;i++){
			chat_text[i].clearActions();
			chat_bg[i].clearActions();
			chat_text[i].setVisible(false);
			chat_bg[i].setVisible(false);
			pending_chat_top[i]=0;	
		}
		if(rule.isPVPMode()){
			resetPotBallList(table.balls);
		}
	}
	
	/**
	 * Back key: closes the guide first. During play it toggles pause; from the shop it returns to
	 * the cue-shortage end menu; from the end menu it leaves the game.
	 */
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		LogUtils.out("game scene on key back");
		if(guideback.isVisible()){
			guideback.setVisible(false);
			gameAll.setVisible(true);
			return true;
		}
		if((panel_shop.isVisible() || gameEndMenu.isVisible()) == false) {
			if(paused == false){
				pause();
			}else{
				resume();
			}
		}else {
			if(panel_shop.isVisible()) {
				panel_shop.setVisible(false);
				gameEndMenu.setVisible(true);
				setGameEndButton(2,true);
			}else {
				if(rule instanceof LevelRule){
					main.backToLevelLayer();
				}else{
					main.gotoScene(0);
				}
			}
		}
		return true;
	}
	
	private Dialog dialogLeaveInGame;
	/**
	 * The id is not used. The leave dialog is built once and reused; Yes posts the switch to scene
	 * 4 to the game thread and sends leave(1).
	 */
	public void showDialog(int dialogId){
		main.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(dialogLeaveInGame==null){
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setTitle("Leave?");
					builder.setMessage("Leave will result in lose.");
					builder.setCancelable(true);
					builder.setPositiveButton("YES", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Main.app.flurryLogEvent(5);
							Main.app.postRunnable(new Runnable(){
								@Override
								public void run() {
									Main.app.gotoScene(4);
								}});
							NetManager.getInstance().leave(1);
							arg0.dismiss();
						}
						
					});
					builder.setNegativeButton("NO", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
						
					});
					dialogLeaveInGame=builder.create();
				}
				if(!dialogLeaveInGame.isShowing()){
					dialogLeaveInGame.show();
				}
				
				
				
			}
			
		});
	}
	
	/**
	 * In PVP there is no pause menu; the leave dialog is shown instead. Otherwise pausing needs a
	 * running, non-tutorial game that is not already paused.
	 */
	public void pause() {
		if(rule!=null&&rule.isPVPMode()){
			showDialog(DIALOG_LEAVE_GAME);
			return;
		}
		if(paused == false && table.roundstate != null && table.roundstate.state != PoolRule.STATE_END && mode != MODE_TUTORIAL) {
			paused = true;
			gameAll.setVisible(false);
			pauseMenu.setVisible(true);
			main.showFeatureGame();
		}
	}
	
	/**
	 * Hides the feature overlay even when the game was not paused.
	 */
	public void resume() {
		if(paused) {
			paused = false;
			gameAll.setVisible(true);
			pauseMenu.setVisible(false);
		}
		main.hideFeatureGame();
	}
	
	
	/**
	 * Called through runOnUiThread. The buttons only record their id; the action happens in tick.
	 */
	public void showConfirmDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(main);
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				lastButtonId = BUTTON_ID_YES;
			}
		});
		b.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				lastButtonId = BUTTON_ID_NO;
			}
		});
		b.setMessage(R.string.confirm_backtomenu);
		b.setTitle(R.string.confirm_title);
		b.show();
	}
	
	public boolean paused(){
		return paused;
	}

	/**
	 * In PVP against a robot, each pot has a 20% chance of a random opponent chat message, id
	 * 0..9. Outside PVP the ball is added to the left potted row.
	 */
	public void onPotBall(int pos, PoolBall ball) {
		if( rule.isPVPMode()){
			if(ItemManager.is_oppo_robot){
				float r = random.nextFloat();
				if(r < 0.2f) {
					showChat(random.nextInt(10), false);
				}
			}
		}else{
			onPotBall(pos, ball.id);
		}
	}
	
	private Random random = new Random();
	
	/**
	 * PVP only. Each side lists the balls of its group still on the table (1–7 or 9–15, by camp);
	 * a side with none left shows the 8 ball. With any other camp state both rows stay empty.
	 */
	public void resetPotBallList(PoolBall[] balls){
		if(!rule.isPVPMode()){
			return;
		}
		int state=((PVP8Ball.GameRoundState)table.roundstate).campstate;
		potballleft.clear();
		potballright.clear();
		if(state==PoolRule.CAMP_STATE_PLAYER1_COLOR){
			boolean any_shown=false;
			for(int j=1;j<=7;j++){
				boolean in=false;
				for(int i=0;i<balls.length;i++){
					if(balls[i].id==j){
						in=balls[i].isAvailable;
						break;
					}
				}
				if(in){
					onPotBall(0,j);
					any_shown=true;
				}
			}
			if(any_shown==false){
				onPotBall(0, 8);
			}
			any_shown=false;
			for(int j=9;j<=15;j++){
				boolean in=false;
				for(int i=0;i<balls.length;i++){
					if(balls[i].id==j){
						in=balls[i].isAvailable;
						break;
					}
				}
				if(in){
					onPotBall(1,j);
					any_shown=true;
				}
			}
			if(any_shown==false){
				onPotBall(1, 8);
			}
			
		}else if(state==PoolRule.CAMP_STATE_PLAYER2_COLOR){
			boolean any_shown=false;
			for(int j=9;j<=15;j++){
				boolean in=false;
				for(int i=0;i<balls.length;i++){
					if(balls[i].id==j){
						in=balls[i].isAvailable;
						break;
					}
				}
				if(in){
					onPotBall(0,j);
					any_shown=true;
				}
			}
			if(any_shown==false){
				onPotBall(0, 8);
			}
			any_shown=false;
			for(int j=1;j<=7;j++){
				boolean in=false;
				for(int i=0;i<balls.length;i++){
					if(balls[i].id==j){
						in=balls[i].isAvailable;
						break;
					}
				}
				if(in){
					onPotBall(1,j);
					any_shown=true;
				}
			}
			if(any_shown==false){
				onPotBall(1, 8);
			}
		}
	}
	
	/**
	 * Each new icon is placed 100 * scale times the row's current count from the row origin,
	 * leftward for the right row; with scale 0.2, the third icon sits 40 pixels out.
	 */
	public void onPotBall(int pos,int ballId){
		float xx = table.scalex * 100;
		SimpleContainer potball=null;
		if(pos==0){
			potball=potballleft;
			ballsPotList.add(ballId);
		}else{
			potball=potballright;
			xx*=-1;
		}
		xx*=potball.getCount();
		BallSprite pBall = new BallSprite(rule.getBallTexture(ballId));
		pBall.id=ballId;
		pBall.scale = rule.getBallRadius() * table.scalex;
		pBall.setNeedRecommit();
		pBall.x = xx;
		potball.addChild(pBall);
	}

	/**
	 * Converts the pocket to scene coordinates. Particles appear only when show_aim_out_line is
	 * on. Level mode shows +1000 times the pot counter and, above 1, a combo label with the count.
	 */
	public void onBallIntoHole(int counter, float x, float y) {
		x = table.x + table.scalex * x;
		y = table.y + table.scaley * y;
		
		if(show_aim_out_line){
			for(int i=0;i<16;i++) {
				StaticImageParticle.ParticleSprite ps = particle.alloc();
				if(ps == null) {
					break;
				}
				ps.x = x;
				ps.y = y;
				ps.vx = (random.nextFloat() - 0.5f) * 6;
				ps.vy = (random.nextFloat() - 0.5f) * 6;
				ps.angle = random.nextFloat() * 360;
				ps.radiusx = ps.radiusy = 10 + random.nextFloat() * 5;
				ps.dismiss = 0.2f + random.nextFloat() * 1;
				ps.alpha = 1.0f;
				ps.red = 0.4f + random.nextFloat() * 0.8f;
				ps.blue = 0.4f + random.nextFloat() * 0.8f;
				ps.green = 0.4f + random.nextFloat() * 0.8f;
			}
		}
		if(mode == MODE_LEVEL) {
			if(reward_container.getCount() < MAX_REWARD_CONTAINER_CAPACITY) {
				TextSprite ts = new TextSprite(reward_font);
				ts.anchor = 5;
				ts.scaley = 0.6f;
				ts.scalex = 0.6f;
				ts.setText("+" + counter * 1000);
				
				RewardSprite rs = new RewardSprite(null, ts, 0, 0, null, 0, 0);
				rs.setPosition(x, y);
				rs.setType(REWARD_FAST);
				reward_container.addChild(rs);
				if(counter > 1) {
					TextSprite ts2 = new TextSprite(reward_font);
					ts2.anchor = 5;
					ts2.scaley = 0.6f;
					ts2.scalex = 0.6f;
					ts2.setText(""+counter);
					
					rs = new RewardSprite(reward_texture[TEXTURE_COMBO], ts2, -45, 0, null, 0, 0);
					rs.setPosition(x + 15, y + 25);
					rs.setType(REWARD_FAST);
					reward_container.addChild(rs);
				}
			}
		}
	}

	/**
	 * Both read the "Highscore" preferences, with 0 when no choice is stored.
	 */
	private int _getTableChoosed() {
		return main.getSharedPreferences("Highscore", 0).getInt("TABLE", 0);
	}

	private int _getStickChoosed() {
		return main.getSharedPreferences("Highscore", 0).getInt("STICK", 0);
	}
	
	/**
	 * Floating reward label with an optional number (count) and small icon (pre_count), drawn at
	 * fixed offsets from it. Below 500 ms of life it rises 1 pixel per tick (slow type) or 1.5
	 * otherwise. Below 100 ms it fades by 0.02 per tick and removes itself from reward_container
	 * once alpha drops below 0.
	 */
	private final class RewardSprite extends ImageSprite {
		
		private long dur_time = 800;
		private int type = REWARD_SLOW;
		private ImageSprite pre_count;
		private TextSprite count;
		private float x_offset;
		private float y_offset;
		private float xx;
		private float yy;
		
		public RewardSprite(TextureRegion texture, TextSprite count, float x_offset, float y_offset, ImageSprite pre_count, float xx, float yy) {
			super(texture);
			this.count = count;
			this.pre_count = pre_count;
			this.x_offset = x_offset;
			this.y_offset = y_offset;
			this.xx = xx;
			this.yy = yy;
		}
		
		public void setType(int type) {
			this.type = type;
			if(type == REWARD_SLOW) {
				this.dur_time = 800;
			}else if(type == REWARD_LONG) {
				this.dur_time = 3000;
			}else {
				this.dur_time = 600;
			}
		}
		
		@Override
		public void tick(long delta) {
			dur_time -= delta;
			if(dur_time < 100) {
				alpha -= 0.02f;
				if(alpha < 0.0f) {
					reward_container.removeChild(this);
					return;
				}
			}
			if(dur_time < 500) {
				if(type == REWARD_SLOW) {
					setY(y - 1.0f);
				}else {
					setY(y - 1.5f);
				}
			}
		}
		
		/**
		 * The number and icon are not children; they are committed here with the label's alpha so
		 * they move and fade together.
		 */
		@Override
		public void commit(Engine engine, RenderQueueManager manager) {
			super.commit(engine, manager);
			if(count != null) {
				count.x = x + x_offset;
				count.y = y + y_offset;
				count.alpha = alpha;
				count.commit(engine, manager);
			}
			if(pre_count != null) {
				pre_count.setPosition(x + xx, y + yy);
				pre_count.setAlpha(alpha);
				pre_count.commit(engine, manager);
			}
		}
	}

	/**
	 * Ignored in the tutorial. In PVP, player 0 gets touch back unless a shot is still waiting, in
	 * which case the slow-connection icon appears; result 0 starts the win banner and results 1 or
	 * 2 queue the reward. Other modes always queue the reward, and a result of 0 or more is the
	 * new cue count.
	 */
	@Override
	public void onRoundOver(int result, int reward) {
		if(mode == MODE_TUTORIAL){
			return;
		}
		if(rule.isPVPMode()){
			LogUtils.out("on round over "+table.roundstate.currentPlayer+"  "+last_shoot_request_id);
			if(table.roundstate.currentPlayer == 0){
				if(last_shoot_request_id==-1){
					setTouchable(true);
					showStrengthBar(true);
				}else{
					image_connection_is_slow.setVisible(true);
					time_shoot_response=0;
				}
			}
			if(result == 0) {
				result_win.setVisible(true);
				result_win.setWidth(result_win_width * 4);
				result_win.setHeight(result_win_height * 4);
				result_win.setAlpha(0.0f);
			}else if(result == 1 || result == 2){
				if(pending_reward_count < 10) {
					pending_reward_array[pending_reward_count++] = reward;
				}
			}
			return;
		}
		{
			if(pending_reward_count < 10) {
				pending_reward_array[pending_reward_count++] = reward;
			}
			if(result >= 0 && result != level_cue_count.getValue()) {
				level_cue_count.setValue(result);
			}
		}
	}
	
	/**
	 * Fixed queue of ten reward codes; anything queued while it is full is dropped.
	 */
	private int pending_reward_count = 0;
	private int[] pending_reward_array = new int[10];


	/**
	 * Runs each tick once the game has ended. The tutorial switches to the saved rule, or to a new
	 * practice Vsai8Ball game with one human, and queues a "great" reward. Versus, level and time
	 * modes fill and show the end menu, apart from the PVP branch, which animates and then changes
	 * scene.
	 */
	private void showGameEnd(long delta) {
		if(mode == MODE_TUTORIAL){
			main.guideShowed = true;
			main.savePreference();
			if(last_rule == null){
				RuleImplBase.isPractice = true;
				Vsai8Ball rule = new Vsai8Ball();
				rule.difficulty=main.menu_scene.difficulty;
				VsaiRuleBase.not_ai_player_count=1;
				setRule(rule);
				table.getRoundState().currentPlayer=0;
			}else{
				setRule(last_rule);
			}
			if(pending_reward_count < 10) {
				pending_reward_array[pending_reward_count++] = 3;
			}
			return;
		}else if(mode == MODE_VS) {
			// PVP: while a shot is still waiting, input is locked and the end is put off. A winner
			// sees the banner zoom in, a shake of strength 8 lasting 400 ms, then scene 2 once
			// shakeTime passes 3000; a loser goes to scene 2 at once.
			int player_id=rule.getPlayerType(table.roundstate.winner);
			if(rule.isPVPMode()){
				if(table.roundstate.currentPlayer==0 && last_shoot_request_id!=-1){
					setTouchable(false);
					return ;
				}
				if(player_id==PoolRule.PLAYER_TYPE_PLAYER){
					float alpha = result_win.getAlpha();
					if(alpha < 1.0f) {
						alpha += 0.003f * delta;
						if(alpha >= 0.95f) {
							alpha = 1.0f;
							SoundManager.getInstance().playSound(Main.SOUND_ID_SHAKE);
						}
						result_win.setAlpha(alpha);
						result_win.setWidth(result_win_width / alpha);
						result_win.setHeight(result_win_height / alpha);
						shakeTime = 0.0f;
						shakeStrength = 8;
					}else {
						if(shakeStrength > 0.0f) {
							shakeTime += delta * 2.5f;
							centerx = MathUtil.sin(shakeTime * 1.5707964f) * shakeStrength;
							centery = MathUtil.sin(shakeTime) * shakeStrength;
							shakeStrength -= delta * 0.02f;
							SpriteBase.forceNeedRecommit = true;
						}else{
							centerx = centery = 0.0f;
							shakeTime += delta;
							if(shakeTime>3000){
								ItemManager.getInstance().is_win=true;
								MatchingScene.scene_current=MatchingScene.SCENE_GAMERESULT;
								main.gotoScene(2);
							}
						}
					}
				}else{
					ItemManager.getInstance().is_win=false;
					MatchingScene.scene_current=MatchingScene.SCENE_GAMERESULT;
					main.gotoScene(2);
				}
				return;
			}
			main.showFeatureGame();
        	CheckAndShowFeatureScreen(2);
			time_up_title.setVisible(false);
			newbest.setVisible(false);
			hideArcadeGameEndSprites();
			if(VsaiRuleBase.not_ai_player_count == 2) {
				hideVsComputerGameEndSprites();
				player_1_win_title.setVisible(table.roundstate.winner == 0);
				player_2_win_title.setVisible(table.roundstate.winner == 1);
			}else {
				// 16-ball games count as result mode 0 and others as 1 when recording the win or
				// loss against the AI.
				int mode = rule.getBallCount() == 16 ? 0:1;
				int level = ((VsaiRuleBase)rule).difficulty;
				if(player_id == PoolRule.PLAYER_TYPE_PLAYER) {
					main.menu_scene.onWin(mode, level);
				}else {
					main.menu_scene.onLose(mode, level);
				}
				hideVsPlayerGameEndSprites();
				you_win_title.setVisible(player_id == PoolRule.PLAYER_TYPE_PLAYER);
				you_lose_title.setVisible(player_id == PoolRule.PLAYER_TYPE_AI);
			}
			setGameEndButton(2,false);
		}else if(mode == MODE_LEVEL) {
			hideVsComputerGameEndSprites();
			hideVsPlayerGameEndSprites();
			time_up_title.setVisible(false);
			boolean win = table.roundstate.winner==0;
			if(win) {
				SoundManager.getInstance().playSound(Main.SOUND_ID_HONOR);
				level_complete_title.setVisible(true);
				level_failed_title.setVisible(false);
				level_score_bg.setVisible(true);
				game_over_score.setVisible(true);
				game_over_score.alpha = 1.5f;
				// Remaining time earns 10000 points per unit of restTime on a level win.
				// saveScore's return sets how many stars are revealed.
				if(table.roundstate.restTime > 0) {
					table.roundstate.playerScore[0] += table.roundstate.restTime * 10000;
				}
				game_over_score.setValue(table.roundstate.playerScore[0]);
				resetStars(main.saveScore(table.roundstate.playerScore[0]));
				
			}else{
				level_complete_title.setVisible(false);
				level_failed_title.setVisible(true);
				game_over_score.setVisible(false);
				level_score_bg.setVisible(false);
				resetStars(0);
				setGameEndButton(2,true);
				main.showFeatureGame();
        		CheckAndShowFeatureScreen(3);
			} 
		}else {
			// Time mode: the score counter is nudged once, and the new-best badge only appears
			// when saveScore reports a new high score.
			main.showFeatureGame();
        	CheckAndShowFeatureScreen(1);
			hideVsComputerGameEndSprites();
			hideVsPlayerGameEndSprites();
			hideArcadeGameEndSprites();
			time_up_title.setVisible(true);
			if(!RuleImplBase.isPractice){
				int highscore=table.roundstate.playerScore[0];
				if(score.getValue()+200 < highscore) {
					score.setValue(score.getValue() + (int)delta + 7);
				}else if(score.getValue() < highscore) {
					score.setValue(score.getValue() + (int)delta / 20 + 1);
				}else if(score.getValue() > highscore) {
					score.setValue(highscore);
				}
				boolean is_highscore = main.menu_scene.saveScore(highscore);
				newbest.setVisible(is_highscore);
				if(is_highscore) {
					resetNewBestIcon();
				}
				
			}
			setGameEndButton(2,false);
		}
		// The rating dialog is shown once per install and then remembered through Main.rated.
		if(!Main.rated) {
			Main.rated=true;
			Main.app.savePreference();
			Main.app.showDialogX(7, true);
		}
		gameAll.setVisible(false);
		
		gameEndMenu.setVisible(true);
	}
	
	/**
	 * Adds 1 to Main.gameTimes for type 3 or PVP games and 2 otherwise. Each time the total
	 * reaches 2 it drops by 2 and, if already rated, the feature screen opens; so a non-PVP time
	 * game shows it at once.
	 */
	private void CheckAndShowFeatureScreen(int SHOW_TYPE) {
		if(SHOW_TYPE==3){
			Main.gameTimes++;
		}else if(rule.isPVPMode()){
			Main.gameTimes++;
		}else{
			Main.gameTimes += 2;
		}
		Log.w("tag", "--------check"+ Main.gameTimes+"  "+Main.rated);
		if(Main.gameTimes >= 2){
			Main.gameTimes -= 2;
			if(Main.rated){
				main.showFeatureScreen();
			}
		}
	}

	private boolean hole_effect_pos_setted = false;
	
	public PoolRule last_rule;
	
	/**
	 * Positions are computed on the first call only, from the table transform and the per-pocket
	 * offsets. Effect types 1, 4 and 5 pick textures 0, 1 and 2, and any other type dismisses that
	 * pocket's effect.
	 */
	@Override
	public void resetHoles(PoolHole[] holes) {
		if(!hole_effect_pos_setted) {
			for(int i=0;i<6;i++) {
				hole_effect[i].setPosition(table.x + holes[i].getX() * table.scalex + effect_x_offset[i],
						table.y + holes[i].getY() * table.scalex + effect_y_offset[i]);
			}
			hole_effect_pos_setted = true;
		}
		for(int i=0;i<6;i++) {
			PoolHole hole = holes[i];
			if(hole.effect_type == 1) {
				hole_effect[i].setEffect(hole.effect_type, hole_effect_texture[0]);
				hole_effect[i].show();
			}else if(hole.effect_type == 4) {
				hole_effect[i].setEffect(hole.effect_type, hole_effect_texture[1]);
				hole_effect[i].show();
			}else if(hole.effect_type == 5) {
				hole_effect[i].setEffect(hole.effect_type, hole_effect_texture[2]);
				hole_effect[i].show();
			}else {
				hole_effect[i].dismiss();
			}
		}
	}

	/**
	 * Message api codes that socketCallBack handles.
	 */
	@Override
	public boolean accept(int nApi) {
		return nApi == 103 || 
			   nApi == 109 || 
			   nApi == 118 ||
			   nApi == 105 ||
			   nApi == 110 ||
			   nApi == 104 ||
			   nApi == 106;
	}

	@Override
	public void socketCallBack(NetConnect.RequestMessage request, NetConnect.ResponseMessage response)
			throws Exception {
		switch(response.api){
		// Opponent chat. An error of "err_playerPid_not_exist" reports a failed connection; other
		// errors are dropped.
		case 118: {
			PoolProto.CCUpdatePlayerResponse r=PoolProto.CCUpdatePlayerResponse.parseFrom(response.content);
			PoolProto.CCStatus status=r.getStatus();
			if(status.getStatus()==0){
				String err=status.getErrorReason();
				LogUtils.out("chat reponse error:"+err);
				if(err!=null&&err.equals("err_playerPid_not_exist")){
					try {
						Main.app.connectFailed();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				return;
			}
			
			showChat(r.getType(), false);
			break;
		}
		// Turn exchange. It clears any pending shot and is ignored against a robot opponent. While
		// balls are rolling the new turn and positions are stored for roundOverAndMyTurn;
		// otherwise camp, turn, timer and positions apply at once.
		case 106:{
			
			last_shoot_request_id = -1;
			image_connection_is_slow.setVisible(false);
			time_shoot_response=0;
			PoolProto.CCExchangeTurnResponse response_exchange = PoolProto.CCExchangeTurnResponse.parseFrom(response.content);
			PoolProto.CCStatus s=response_exchange.getStatus();
			int st=s.getStatus();
			LogUtils.out(" game scene exchange turn: "+st+"  "+ItemManager.is_oppo_robot);
			if(st==0){
				LogUtils.out("===GameScene exchangeturn error reason:"+s.getErrorReason());
				return;
			}
			if(ItemManager.is_oppo_robot){
				return;
			}
			
			if(rule.isPVPMode()){
				boolean isMyTurn = response_exchange.getIsTurn();
				LogUtils.out("socket call back : exchange turn "+table.roundstate.state+"  "+isMyTurn);
				if(table.roundstate.state == PoolRule.STATE_RUNNING){
					// balls are still rolling: apply the turn change once the round is over
					turn = (isMyTurn ? 0 : 1);
					if(response_exchange.hasData()){
						camp=response_exchange.getData().getCamp();
						ballPos = response_exchange.getData().getBallPosList();
					}else{
						camp=0;
						ballPos=null;
					}
				}else{
					try{
						int tcamp=response_exchange.getData().getCamp();
						if(tcamp==PoolRule.CAMP_STATE_PLAYER1_COLOR || tcamp==PoolRule.CAMP_STATE_PLAYER2_COLOR){
							((PVP8Ball.GameRoundState)table.roundstate).campstate = tcamp;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					setTurn(isMyTurn ? 0 : 1);
					timeCountingDown = TIME_OUT;
					aimStrength=0;
					setTouchable(true);
					if(response_exchange.hasData()){
						table.setBallPos(response_exchange.getData().getBallPosList());
						calcAimTarget();
					}
					turn = -1;
					ballPos = null;
				}
				LogUtils.out("==========who's turn: "+turn);
			}	
			break;
		}
		// Shoot answer. Only the answer whose transaction id matches the pending shot counts; a
		// rejection locks input with a toast, and an acceptance gives control back if it is still
		// player 0's turn and the table is not running.
		case 110:
			PoolProto.CCShootResponse r2=PoolProto.CCShootResponse.parseFrom(response.content);
			PoolProto.CCStatus s2=r2.getStatus();
			int st2=s2.getStatus();
			LogUtils.out("============shoot_response "+st2+"  "+last_shoot_request_id);
			if(st2==0){
				LogUtils.out("===GameScene exchangeturn error reason:"+s2.getErrorReason());
				return;
			}
			long shoot_transaction_id = r2.getTransactionId();
			boolean is_accept = r2.getIsAccept();
			
			LogUtils.out("============shoot_response "+is_accept+"  "+shoot_transaction_id);
			if(shoot_transaction_id == last_shoot_request_id){
				LogUtils.out("shoot responsed"+table.roundstate.currentPlayer+"  "+table.roundstate.state);
				last_shoot_request_id = -1;
				image_connection_is_slow.setVisible(false);
				time_shoot_response=0;
				if(is_accept == false){
					main.showToast(3, null);
					setTouchable(false);
				}else{
					if(table.roundstate.currentPlayer == 0){
						if(table.roundstate.state != PoolRule.STATE_RUNNING){
							setTouchable(true);
							showStrengthBar(true);
						}
					}
				}
			}
			break;
			
		// Camp and ball sync. Non-empty positions replace the table's balls, and a camp value
		// other than the two player colours resets the camp to open.
		case 109:{
			PoolProto.CCPVPResponse r1=PoolProto.CCPVPResponse.parseFrom(response.content);
			PoolProto.CCStatus s1=r1.getStatus();
			if(s1.getStatus()==0){
				LogUtils.out("===GameScene camp response error reason:"+s1.getErrorReason());
			}else{
				if(r1.hasData()){
					List<PoolProto.CCBall> ln=r1.getData().getBallPosList();
					if(ln!=null&&ln.size()>0){
						table.setBallPos(ln);
					}
					int _camp=r1.getData().getCamp();
					LogUtils.out("========camp response : "+_camp);
					try {
						if(_camp==PoolRule.CAMP_STATE_PLAYER1_COLOR || _camp == PoolRule.CAMP_STATE_PLAYER2_COLOR){
							((PVP8Ball.GameRoundState)table.roundstate).campstate = _camp;
						}else{
							((PVP8Ball.GameRoundState)table.roundstate).campstate = PoolRule.CAMP_STATE_OPEN;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		// Opponent left. Types 1 and 3 make player 0 the winner and set touchable directly, so
		// setTouchable's icon and strength-bar side effects do not run. Type 2 shows a delayed
		// toast.
		case 104:{
			PoolProto.CCLeaveRoomResponse r1=PoolProto.CCLeaveRoomResponse.parseFrom(response.content);
			PoolProto.CCStatus s=r1.getStatus();
			int st=s.getStatus();
			ItemManager.is_oppo_left=true;
			if(r1.hasPlayer()){
				ItemManager.getInstance().updatePlayerInfo(5, r1.getPlayer(),-1);
			}
			if(st==0){
				LogUtils.out("===GameScene leaveRoom response error reason:"+s.getErrorReason());
			}else{
				if(r1.hasType()){
					int leaveType=r1.getType();
					switch(leaveType){
					case 1:
					case 3:
						table.roundstate.currentPlayer = 0;
						touchable = true;
						rule.setWin(table.roundstate);
						main.showToast(12, null);
						break;
					case 2:
						main.showToastDelay(11, null, 2500L);
						break;
					}
				}
			}
			break;
		}
		// Win result. When the current scene id is 3 and the table is idle, the winner is applied
		// now through setWin; otherwise it is stored on the rule.
		case 105:
			PoolProto.CCWinResponse r3=PoolProto.CCWinResponse.parseFrom(response.content);
			PoolProto.CCStatus s3=r3.getStatus();
			if(s3.getStatus()==0){
				LogUtils.out("buy item error:"+s3.getErrorReason());
			}else{
				ItemManager.getInstance().setReward(r3.getRewardCoin(),r3.getRewardExp());
				ItemManager.getInstance().updatePlayerInfo(5, r3.getPlayer(),-1);
				int state=table.roundstate.state;
				LogUtils.out("win response received!  current table:"+state);
				if(main.getCurrentSceneId() == 3){
					if(state==PoolRule.STATE_FREEBALL || state == PoolRule.STATE_WAITING){
						final boolean iswin=r3.getIsWin();
						PVP8Ball pr = (PVP8Ball)this.rule;
						this.table.roundstate.currentPlayer = (!iswin ? 1 : 0);
						pr.setWin(this.table.roundstate);
					}else{
						((PVP8Ball)this.rule).winner=r3.getIsWin()?0:1;
					}
				}
			}
			break;
		// Opponent actions, ignored against a robot: type 1 angle, 2 spin point, 7 spin view
		// closed, 3 free-ball drag, 8 free-ball placement, 4 strength, and 5 a full shot replayed
		// through shoot(true). It first marks player 1 as current and clears any pending local
		// shot.
		case 103: {
			PoolProto.CCPVPResponse r=PoolProto.CCPVPResponse.parseFrom(response.content);
			if(ItemManager.is_oppo_robot){
				return;
			}
			PoolProto.CCStatus status2 = r.getStatus();
			last_shoot_request_id = -1;
			image_connection_is_slow.setVisible(false);
			time_shoot_response=0;
			if (status2.getStatus() == 0) {
				LogUtils.out("===GameScene pvp response error reason:"
						+ status2.getErrorReason());
			} else {
				if (r.hasType()) {
					int type =r.getType();
					try{
						int tcamp=r.getData().getCamp();
						if(tcamp==PoolRule.CAMP_STATE_PLAYER1_COLOR || tcamp==PoolRule.CAMP_STATE_PLAYER2_COLOR){
							((PVP8Ball.GameRoundState)table.roundstate).campstate = tcamp;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					rule.setCurrentPlayer(table.roundstate, 1);
					if(type == 1){
						aimAngle=r.getData().getAimAngle();
						table.roundstate.state = PoolRule.STATE_WAITING;
						this.calcAimTarget();
					}else if(type == 2){
						PoolProto.CCGameData data = r.getData();
						aimPx = data.getAimPx();
						aimPy = data.getAimPy();
						bigPBall.setVisible(true);
						bigPPosition.setVisible(true);
						bigPPosition.setPosition(aimPx*100f, aimPy*100f);
					}else if(type == 7){
						bigPBall.setVisible(false);
						bigPPosition.setVisible(false);
					}else if(type==3){
						PoolProto.CCGameData data = r.getData();
						table.setBallPos(data.getBallPosList());
						this.calcAimTarget();						
					}else if(type==8){
						PoolProto.CCGameData data = r.getData();
						table.setBallPos(data.getBallPosList());
						this.calcAimTarget();
						this.table.putFreeball();						
					}else if(type == 4){
						aimStrength=r.getData().getStrength();
					}else if(type == 5){
						timeCountingDown = TIME_OUT;
						PoolProto.CCGameData data = r.getData();
						aimStrength=data.getStrength();
						aimPx=data.getAimPx();
						aimPy=data.getAimPy();
						aimAngle=data.getAimAngle();
						table.roundstate.state = PoolRule.STATE_WAITING;
						table.setBallPos(data.getBallPosList());
						this.calcAimTarget();
						this.shoot(true);
					}
				}
			}
			break;
		}
		}
	}
	
	/**
	 * Forwards the runnable to Main's queue.
	 */
	public void postRunnable(Runnable runnable) {
		main.postRunnable(runnable);
	}
}
