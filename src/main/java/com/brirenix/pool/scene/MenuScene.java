/*
 * Builds the pool game's menu layer, with each screen as its own container of sprites, and
 * switches between those screens through a small state machine. It routes touches and the back key
 * to the current screen's buttons, then starts games with the chosen rule, difficulty and player
 * count. changeState only queues a transition. tick then runs the leaving step and, on a later
 * tick, the entering step that shows the new screen, and state stays -1 in between. The settings
 * marks live in fields here. Best scores, win/loss counts and the table and stick choices are kept
 * in a SharedPreferences file, with their labels updated alongside.
 */
package com.brirenix.pool.scene;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.rules.RuleImplBase;
import com.brirenix.pool.rules.Vsai8Ball;
import com.brirenix.pool.rules.Vsai9Ball;
import com.brirenix.pool.rules.VsaiRuleBase;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.IntegerSprite;
import com.brirenix.pool.sprite.TileTextureFont;
import com.privalor.basket.Layer;
import com.privalor.basket.MotionService;
import com.privalor.basket.SimpleContainer;
import com.privalor.basket.audio.SoundManager;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.actions.MoveTo;
import com.zentelio.actions.interpolator.BackInterpolator;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetManager;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;

/**
 * Every ButtonSprite built here gets this scene as its handler, so all the ids below arrive in
 * onButtonClick.
 */
public class MenuScene extends Layer implements ButtonSprite.Handler {

	
	public final static int BUTTON_ID_BACK = 10;
	public final static int BUTTON_ID_RESETALL = 11;
	public final static int BUTTON_ID_SUBMIT = 12;
	public final static int BUTTON_ID_COIN = 13;
	public final static int BUTTON_ID_SHOP = 14;
	public final static int BUTTON_ID_PROFILE = 15;
	
	
	/**
	 * These ids must stay 1 to 6 in this order, because the constructor gives main-menu button i
	 * the id i+1.
	 */
	public final static int BUTTON_ID_SINGLE_PLAY = 1;
	public final static int BUTTON_ID_VSAI = 2;
	public final static int BUTTON_ID_ARCADE_MODE = 3;
	
	public final static int BUTTON_ID_SETTING = 4;
	public final static int BUTTON_ID_MORE_GAMES = 5;
	public final static int BUTTON_ID_PLAY_GOOGLE_FRIENDS =6;
	
	/**
	 * The constructor assigns these ids by offset. The single-screen buttons get 101+i (practice
	 * 8, practice 9, then 103 and 104) and the vs buttons get 105+i (vs AI 8, vs AI 9, then the
	 * two 2-player ids), so the numbers must stay consecutive in that order.
	 */
	public final static int BUTTON_ID_MODE8 = 103;
	public final static int BUTTON_ID_MODE9 = 104;
	public final static int BUTTON_ID_MODE8_PRACTICE = 101;
	public final static int BUTTON_ID_MODE9_PRACTICE = 102;
	public final static int BUTTON_ID_MODE8_VSAI = 105;
	public final static int BUTTON_ID_MODE9_VSAI = 106;
	public final static int BUTTON_ID_MODE8_2PLAYER = 107;
	public final static int BUTTON_ID_MODE9_2PLAYER = 108;
	public final static int BUTTON_ID_SINGLE_PRE = 200;
	public final static int BUTTON_ID_VSAI_NEXT = 201;
	
	/**
	 * The table ids are 120+i and the stick ids 130+i, matching the index that onButtonClick
	 * passes to _setTableChoose and _setStickChoose.
	 */
	public final static int BUTTON_ID_TABLE_ONE = 120;
	public final static int BUTTON_ID_TABLE_TWO = 121;
	public final static int BUTTON_ID_TABLE_THREE = 122;
	public final static int BUTTON_ID_TABLE_FOUR = 123;
	
	public final static int BUTTON_ID_STICK_ONE = 130;
	public final static int BUTTON_ID_STICK_TWO = 131;
	public final static int BUTTON_ID_STICK_THREE = 132;
	public final static int BUTTON_ID_STICK_FOUR = 133;
	public final static int BUTTON_ID_STICK_FIVE = 134;

	/**
	 * These values index the switches in leavingState, finishEntering and onTouchDown; -1 means no
	 * state.
	 */
	public final static int STATE_MAINMENU = 0;
	public final static int STATE_SINGLE_MODE = 1;
	public final static int STATE_VSAI_MODE = 2;
	public final static int STATE_SETTING = 3;
	public final static int STATE_HIGHSCORE = 4;
	public final static int STATE_TABLE_CHOOSE = 5;
	public final static int STATE_STICK_CHOOSE = 6;
	
	/**
	 * leavingstate and enteringstate are -1 when no step is pending. state is -1 from changeState
	 * until finishEntering, so touches, which switch on state, reach no button mid-transition.
	 */
	public int leavingstate = -1;
	public int enteringstate = -1;
	public int state = -1;
	public int laststate = -1;
	
	/**
	 * Hides the parts of the screen being left, then clears leavingstate so the next tick runs the
	 * entering step. The vs container is not hidden here: it is hidden on entering the main menu,
	 * or slid aside by the next-button animation.
	 */
	private void leavingState(int st, long deltatime){
	
		switch(st){
		case STATE_MAINMENU:

			mainmenu.setVisible(false);
			break;
		case STATE_SINGLE_MODE:

			button_back.setVisible(false);
			break;
		case STATE_VSAI_MODE:
		
			button_back.setVisible(false);
			break;
		case STATE_SETTING:

			setting.setVisible(false);
			button_back.setVisible(false);
			break;
		case STATE_HIGHSCORE:

			button_back.setVisible(false);
			highscore.setVisible(false);
			break;
		case STATE_TABLE_CHOOSE:
		
			button_back.setVisible(false);
			table_choose.setVisible(false);
			break;
		case STATE_STICK_CHOOSE:
		
			button_back.setVisible(false);
			stick_choose.setVisible(false);
			break;
		}
		
		finishLeaving();
	}
	
	private void enteringState(int st, long deltatime){
		finishEntering();
	}
	
	/**
	 * Set by the hidden gesture and read when a vs game starts, where it selects zero non-AI
	 * players. It is cleared only when the main menu is entered.
	 */
	boolean bIsEasterEggs = false;
	private void updateState(int st, long deltatime){
	}
	
	// a drag from the title corner to the lower right corner opens the vs mode with no AI player
	private Motionable easterEggs = new Motionable() {
		
		@Override
		public void onMotionOver(int input_id, float x, float y) {
			// True only when the pointer is over a box centred at (159, -143), reaching 30 to each
			// side and 23 up and down. For example, (150, -130) qualifies since |150-159| = 9 and
			// |-130+143| = 13.
			boolean isEegs = Math.abs(x - 159) < 30 && Math.abs(y + 143) <23;
			if(isEegs){
				bIsEasterEggs = true;
				
				// Entering the vs state does not show its container, so the container is made
				// visible and moved back to the origin, which undoes any earlier slide.
				changeState(STATE_VSAI_MODE);
				vsai_mode.setVisible(true);
				vsai_mode.setPosition(0, 0);
			}
		}
		
		@Override
		public void onMotionMove(int input_id, float x, float y) {
			
		}
		
		@Override
		public void onMotionCancel(int input_id) {
			
		}
		
		@Override
		public void onMotionBegin(int input_id, float x, float y) {
			
		}
		
		@Override
		public boolean isInside(float x, float y) {

			return false;
		}
	};
	
	
	@Override
	public boolean onTouchDown(int input_id) {
		MotionService.MotionPoint mp = MotionService.getPoint(input_id);
		// Shifts the point so it is relative to the layer centre, which is what isInside receives
		// here. width and height come from setSize.
		float x = mp.x - width/2;
		float y = mp.y - height/2;
		
		Motionable target = null;
		
		// With state at -1 during a transition no case matches, so the touch is consumed without
		// starting any motion.
		switch (state) {
		case STATE_SETTING:
			if(button_back.isInside(x, y)){
					target = button_back;
			}else{
				processSettingTouch(x, y);
			}
			break;
		case STATE_MAINMENU:
			 
			for(int i=0;i<button_main.length;i++){
				// Hidden main-menu buttons, such as the one show() hides, are not hit-tested.
				if(button_main[i].isVisible())
				if(button_main[i].isInside(x, y)){
					target = button_main[i];
					break;
				}
			}

			// This 48-by-48 hotspot around (-229, -147) is checked after the button loop and
			// returns early, so it wins over a button found at the same point. The motion it
			// starts acts only through onMotionOver.
			boolean isEegs = Math.abs(x + 229) < 24 && Math.abs(y + 147) <24;
			if(isEegs){
				MotionService.startMotion(input_id, easterEggs, width/2, height/2);
				return true;
			}
			break;
		case STATE_SINGLE_MODE:
			if(button_back.isInside(x, y)){
				target = button_back;
			}else if(button_single_pre.isInside(x, y)){
				target = button_single_pre;
			}else{
				for(int i=0;i<button_single.length;i++){
					if(button_single[i].isInside(x, y)){
						target = button_single[i];
						break;
					}
				}
			}
			
			break;
		case STATE_VSAI_MODE:
			if(button_back.isInside(x, y)){
				target = button_back;
			}else if(button_vsai_next.isInside(x, y)){
				target = button_vsai_next;
			}else{
				for(int i=0;i<button_vsai.length;i++){
					if(button_vsai[i].isInside(x, y)){
						target = button_vsai[i];
						break;
					}
				}
			}
			break;
		case STATE_HIGHSCORE:
			if(button_back.isInside(x, y)){
				target = button_back;
			}else if(button_reset.isInside(x, y)){
				target = button_reset;
			}
			break;
		case STATE_TABLE_CHOOSE:
			if(button_back.isInside(x, y)){
				target = button_back;
			}else{
				for(int i=0;i<button_table.length;i++){
					if(button_table[i].isInside(x, y)){
						target = button_table[i];
						break;
					}
				}
			}
			break;
		case STATE_STICK_CHOOSE:
			if(button_back.isInside(x, y)){
				target = button_back;
			}else{
				for(int i=0;i<button_stick.length;i++){
					if(button_stick[i].isInside(x, y)){
						target = button_stick[i];
						break;
					}
				}
			}
			
			break;
		}
		
		if(target != null){
			MotionService.startMotion(input_id, target, width/2, height/2);
		}
		
		
		return true;
	}
	
	Main main;
	SimpleContainer mainmenu;
	ImageSprite title;
	ButtonSprite button_main[];

	
	SimpleContainer single_mode;
	ButtonSprite button_single_pre;
	ButtonSprite button_single[];

	//for vsai
	
	ImageSprite difficultyback;
	
	SimpleContainer vsai_mode;
	ButtonSprite button_vsai_next;
	ButtonSprite button_vsai[];
	
	/**
	 * Marker positions for the setting screen, as x,y pairs. Indices 0–3 are music on/off, 4–7
	 * sound on/off, 8–13 the three difficulties, 14–17 aim outline on/off and 18–21 auto rotation
	 * on/off.
	 */
	static float pitchonsPos[] =
	  {
		32, 42, 
		160, 42,  
		32, -8, 
		160, -8, 
		-75, -56, 
		32, -56, 
		160, -56,
	       32, 87,
	       160, 87,
	       32, -108, 
	       160, -108
      };
	
	
	//for setting
	SimpleContainer setting;
	/**
	 * Five markers, one per setting row, in the order music, sound, difficulty, aim outline, auto
	 * rotation.
	 */
	ImageSprite pitchons[];
	ImageSprite guide_arrow;



	
	SimpleContainer table_choose;
	ButtonSprite button_table[];
	ImageSprite pitchon_on_table;
	
	SimpleContainer stick_choose;
	ImageSprite pitchon_on_stick;
	ButtonSprite button_stick[];
	
	SimpleContainer highscore;
	ButtonSprite button_reset;
	IntegerSprite scores[];
	ButtonSprite button_back;
	
	
	
	// setting hit boxes: left, top, right, bottom
    static float[] touchArea = {
    	12,32,132,69,
    	140,32,235,69,
    	12,-18,132,19,
    	140,-18,235,19,
    	
    	-88,-66,3,-29,
    	12,-66,132,-29,
    	140,-66,235,-29,
    	-279,112,-90,200,
    	
    	-90,112,99,200,
    	99,112,288,200,
    	12,77,132,114,
    	140,77,235,114,
    	
    	12,-118,132,-81,
    	140,-118,235,-81
    	};
    
    // per hit box: setting action and its value
    static int[] touchResult = {
    	0,1,  0,0,
    	1,1,  1,0,
    	2,0,  2,1,
    	2,2,  3,0,
    	
    	6,0,  4,0,
    	5,1,  5,0,
    	7,1,  7,0    	
    };
    
    /**
     * Reads the boxes four values at a time with strict bounds and returns the first match, or -1
     * if none matches. For example, (50, 40) lies in box 0, since 12 < 50 < 132 and 32 < 40 < 69.
     */
    private int getSettingTouchType(float x, float y){
    	for(int i=0;i<touchArea.length/4;i++){
    		if(x > touchArea[i*4] && x <  touchArea[i*4+2] && y > touchArea[i*4+1] && y< touchArea[i*4+3]){
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
    
    private void processSettingTouch(float x, float y) {
    	
    	// Hit index i maps to action touchResult[2i] with value touchResult[2i+1]; box 0 gives
    	// action 0 with value 1, which turns music on. Actions 0, 1, 5 and 7 are on/off choices, 2
    	// sets difficulty 0–2, and 3, 4 and 6 open the table, stick and score screens.
    	int touch_type = getSettingTouchType(x, y); 
    	if(touch_type == -1){
    		return;
    	}
    	boolean selectYes = touchResult[touch_type*2+1] != 0;
		
		switch(touchResult[touch_type*2]){
		case 0:
			SoundManager.setMusicOn(selectYes);
			break;
		case 1:
			SoundManager.setSoundOn(selectYes);
			break;
		case 7:
			selectYes = touchResult[touch_type*2+1] != 0;
			// Rotation is applied and saved only when it actually changes, so repeated taps on the
			// current choice do nothing.
			if(selectYes != auto_rotation){
				auto_rotation = selectYes;
				main.setAutoRotation(auto_rotation);
				main.savePreference();
			}
			break;
		case 2:
			difficulty = touchResult[touch_type*2+1];
			break;
		case 5:
			selectYes = touchResult[touch_type*2+1] != 0;
			show_aim_out_line = selectYes;
			main.setAimOutLineVisible(show_aim_out_line);
			break;
		case 3:

			changeState(STATE_TABLE_CHOOSE);
			break;
		case 4:
	
			changeState(STATE_STICK_CHOOSE);
			break;
		case 6:
	
			changeState(STATE_HIGHSCORE);
			break;
		}
    	
    	// Runs after every handled hit, including the screen-changing ones, so the markers always
    	// match the current values.
    	resetPitchons();
	}
	
    
    /**
     * Puts each marker on its row's on or off spot, using the live sound state and the fields
     * below. It needs pitchons to exist, so the constructor calls it only after building them.
     */
    public void resetPitchons(){
    	
    	if(SoundManager.isMusicOn()){
			pitchons[0].setPosition(pitchonsPos[0], pitchonsPos[1]);
		}else{
			pitchons[0].setPosition(pitchonsPos[2], pitchonsPos[3]);
		}
		
		if(SoundManager.isSoundOn()){
			pitchons[1].setPosition(pitchonsPos[4], pitchonsPos[5]);
		}else{
			pitchons[1].setPosition(pitchonsPos[6], pitchonsPos[7]);
		}
		
		// difficulty selects one of three pairs starting at index 8; for example, 1 reads indices
		// 10 and 11, giving (32, -56). It is meant for 0 to 2, the values touchResult sets.
		pitchons[2].setPosition(pitchonsPos[difficulty*2+8], pitchonsPos[difficulty*2+9]);
		
		
		if(show_aim_out_line){
			pitchons[3].setPosition(pitchonsPos[14], pitchonsPos[15]);
		}else{
			pitchons[3].setPosition(pitchonsPos[16], pitchonsPos[17]);
		}
		
		if(auto_rotation){
			pitchons[4].setPosition(pitchonsPos[18], pitchonsPos[19]);
		}else{
			pitchons[4].setPosition(pitchonsPos[20], pitchonsPos[21]);
		}
    }
    
    /**
     * The current difficulty, 0 to 2. It is copied into each rule when a game starts and also
     * chooses the score slot.
     */
    public int difficulty = 0;
    public boolean show_aim_out_line = false;
    public boolean auto_rotation = false;
    
    /**
     * Lets tick request the feature screen only once, on its first run.
     */
    private boolean isFeatureScreenShowed = false;
	/**
	 * Builds every screen up front, each in its own container added to this layer, and hides them
	 * all. Nothing shows until the first tick enters the main menu.
	 */
	public MenuScene(Main m) {
		super(80);
		main = m;
		
        ImageSprite back = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_carpet));
        addChild(back);

        
		TextureAtlas atlas = PoolHelper.loadTextureAtlas("menu_button.pack");
		mainmenu = new SimpleContainer(8);
		mainmenu.setVisible(false);
		addChild(mainmenu);
		
        
        title = new ImageSprite(atlas.findRegion("title"));
        title.setPosition(0,-300+150);
        mainmenu.addChild(title);
        
        
        button_main = new ButtonSprite[6];
        
        String names[] = {
        	"btsingle", "btvs", "btarcade",
        	"btsetting", "btgame", "btgoogle"
        	};
        
        // Six x,y pairs, one per name. The last pair repeats the fourth, and show() later moves
        // button 3 and hides button 5.
        float pos[] = {-284,47, -71,75,92,54, 147,20, 256,68,   147,20};
        
        for(int i=0;i<button_main.length;i++){
            TextureAtlas.AtlasRegion reg = atlas.findRegion(names[i]);
            // The id given is i+1, which lines up with BUTTON_ID_SINGLE_PLAY through
            // BUTTON_ID_PLAY_GOOGLE_FRIENDS.
            button_main[i] = Utils.bt(reg, i+1, 1.4f, 1.2f, 1, this);
            
            button_main[i].setPosition(pos[i*2],pos[i*2+1]);
            mainmenu.addChild(button_main[i]);
            
        }
       
        
        ImageSprite bg_single = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_single));
        bg_single.setSize(608, 416);
        bg_single.setPosition(0, -340+332);
        
        single_mode = new SimpleContainer(10);
        single_mode.setVisible(false);
        addChild(single_mode);

        single_mode.addChild(bg_single);
       
        ImageSprite explain = new ImageSprite(atlas.findRegion("titlesingle"));
        explain.setPosition(15,-130);
        single_mode.addChild(explain);
        
        button_single_pre = Utils.bt(atlas.findRegion("btpre"), 0, 1.2f, 1.3f, 3, this);
        button_single_pre.id = BUTTON_ID_SINGLE_PRE;
        button_single_pre.setPosition(-321.5f,24);
        single_mode.addChild(button_single_pre);
        
        
        
        button_single = new ButtonSprite[4];
        
        button_single[0] = new ButtonSprite(atlas.findRegion("button_xmode8ball"));
        button_single[1] = new ButtonSprite(atlas.findRegion("button_xmode9ball"));
        
        button_single[2] = new ButtonSprite(atlas.findRegion("button_xmode8ball"));
        button_single[3] = new ButtonSprite(atlas.findRegion("button_xmode9ball"));
        
        
        for(int i=0;i<button_single.length;i++){
        	button_single[i].insideAlpha = 1.2f;
            button_single[i].handler = this;
            // The ids run from 101 to 104. The top row (y -25) holds practice 8 and 9 ball, and
            // the bottom row (y 115) holds the non-practice 8 and 9 ball games.
            button_single[i].id = BUTTON_ID_MODE8_PRACTICE+i;
            single_mode.addChild(button_single[i]);
        }

        button_single[0].setPosition(-126,-25);
        button_single[1].setPosition(113,-25);
        button_single[2].setPosition(-126,115);
        button_single[3].setPosition(113,115);


        vsai_mode = new SimpleContainer(10);
        addChild(vsai_mode);
        

        ImageSprite bg_vsai = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_vsmode));
        bg_vsai.setSize(608, 416);
        bg_vsai.setPosition(0, -340+332);
        vsai_mode.addChild(bg_vsai);
        
        button_vsai_next = Utils.bt(atlas.findRegion("btnext"), 0, 1.2f, 1.3f, 3, this);
        button_vsai_next.id = BUTTON_ID_VSAI_NEXT;
        button_vsai_next.setPosition(321.5f,24);
        vsai_mode.addChild(button_vsai_next);
        
        button_vsai = new ButtonSprite[4];
        
        button_vsai[0] = new ButtonSprite(atlas.findRegion("button_xmode8ball"));
        button_vsai[1] = new ButtonSprite(atlas.findRegion("button_xmode9ball"));
        
        button_vsai[2] = new ButtonSprite(atlas.findRegion("button_xmode8ball"));
        button_vsai[3] = new ButtonSprite(atlas.findRegion("button_xmode9ball"));

        for(int i=0;i<button_vsai.length;i++){
        	button_vsai[i].insideAlpha = 1.2f;
            button_vsai[i].handler = this;
            // The ids run from 105 to 108. The top row holds vs AI 8 and 9 ball, and the bottom
            // row holds two-player 8 and 9 ball.
            button_vsai[i].id = BUTTON_ID_MODE8_VSAI+i;
            vsai_mode.addChild(button_vsai[i]);
        }
        

        button_vsai[0].setPosition(-126,-25);
        button_vsai[1].setPosition(113,-25);
 
        button_vsai[2].setPosition(-126,115);
        button_vsai[3].setPosition(113,115);
        vsai_mode.setVisible(false);
        

        ImageSprite bg_setting = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_setting));
        bg_setting.setSize(608, 417);
        bg_setting.setPosition(0, -340+332);
        setting = new SimpleContainer(6);
        setting.addChild(bg_setting);
        setting.setVisible(false);
        addChild(setting);
        
        
        //setting
        pitchons = new ImageSprite[5];
        TextureAtlas.AtlasRegion reg = atlas.findRegion("pitchon");
       
        for(int i=0;i<pitchons.length;i++){
        	pitchons[i] = new ImageSprite(reg);
        	setting.addChild(pitchons[i]);
        }
        
        
        // Field initialisers have already run, so the markers start on the live music and sound
        // state, difficulty 0, and the off spots for aim outline and rotation.
        resetPitchons();
        
        TextureAtlas.AtlasRegion reg_act = PoolHelper.loadTextureAtlas("matching.pack").findRegion("arrow");
        // An arrow that bobs up and down on its own: setPosition records a base y, and tick moves
        // y by a running offset from it.
        guide_arrow = new ImageSprite(reg_act) {
        	private float last_y = 0;
        	private float offset = 0;
        	private float max_offset = 0;
        	private float offset_speed = 0.2f;
        	@Override
        	public void setPosition(float x, float y) {
        		super.setPosition(x, y);
        		// Each call restarts the bounce from the new base.
        		last_y = y; 
        		offset = 0;
        		offset_speed = 0.2f; 
        	}
        	
        	@Override
        	public void tick(long dt) {
        		// The steps are per tick and are not scaled by dt. Since max_offset is 0, the
        		// first step reaches 0.2, is clamped to 0 and turns downward. The offset then
        		// falls 0.2 per tick to -10 (about 50 ticks), turns, and rises 0.3 per tick back
        		// to 0 (about 34 ticks), so the arrow travels between base-10 and base.
        		offset += offset_speed;
        		if(offset_speed > 0 && offset > max_offset){
        			offset = max_offset;
        			offset_speed = -0.2f;
        		}else if(offset_speed < 0 && offset < -10){
        			offset = -10;
        			offset_speed = 0.3f;
        		}
        		
        		// y is written directly rather than through setPosition, which would reset the
        		// bounce. setNeedRecommit then flags the change.
        		y = last_y + offset;
        		
        		super.tick(dt);
        		setNeedRecommit();
        	}
        } ;
        guide_arrow.setPosition(-100,-60);
        addChild(guide_arrow);
        
        table_choose = new SimpleContainer(7);
        addChild(table_choose);
        table_choose.setVisible(false);

        
        ImageSprite explain_table = new ImageSprite(
        		atlas.findRegion("titletable"));
        explain_table.setPosition(15,-140);
        table_choose.addChild(explain_table);
        
        button_table = new ButtonSprite[4];
        for(int i=0;i<button_table.length;i++){
        	button_table[i] = Utils.bt(atlas.findRegion("table"+i),BUTTON_ID_TABLE_ONE+i, 1.2f, 1.2f, 1, this);
            // The tables sit at x -195, -65, 65 and 195. The marker below uses the same formula
            // with the stored choice, which defaults to 0.
            button_table[i].setPosition(-195+130*i,20);
            table_choose.addChild(button_table[i]);
        }
        pitchon_on_table = new ImageSprite(atlas.findRegion("pitchon"));
        pitchon_on_table.setPosition(-195+130*_getTableChoosed(),20); 
        table_choose.addChild(pitchon_on_table);
        
        
        stick_choose = new SimpleContainer(12);
        addChild(stick_choose);
        stick_choose.setVisible(false);
        ImageSprite explain_stick = new ImageSprite(
        		atlas.findRegion("titlestick"));
        explain_stick.setPosition(15,-140);
        stick_choose.addChild(explain_stick);
        
        TextureAtlas.AtlasRegion pitch_back = atlas.findRegion("pitch_background");
        
        button_stick = new ButtonSprite[10];
        TextureAtlas groupStuff = PoolHelper.loadTextureAtlas("gameendbutton.pack");
        // Each stick row has two buttons with the same id: the stick image at x -85 and a
        // background at x 220, held in slot 5+i. Tapping either one selects stick i.
        for(int i=0;i<5;i++){
        	button_stick[i] = new ButtonSprite(groupStuff.findRegion("stickx"+i));
            button_stick[i].handler = this;
            button_stick[i].id = BUTTON_ID_STICK_ONE+i;
            button_stick[i].setPosition(-85,i*52-100);
            button_stick[i].insideScale = 1.2f;
            stick_choose.addChild(button_stick[i]);
            
            button_stick[5+i] = new ButtonSprite(pitch_back);
            button_stick[5+i].handler = this;
            button_stick[5+i].id = BUTTON_ID_STICK_ONE+i;
            button_stick[5+i].setPosition(220,i*52-100);
            stick_choose.addChild(button_stick[5+i]);
        }
        pitchon_on_stick = new ImageSprite(atlas.findRegion("pitchon"));
        // The marker sits on the background column, 6 above its row; stick 2's row is at y 4 and
        // its marker at -2.
        pitchon_on_stick.setPosition(220,-106+_getStickChoosed()*52);
        stick_choose.addChild(pitchon_on_stick);
        
        
        
        highscore = new SimpleContainer(16);
        addChild(highscore);
        highscore.setVisible(false);

        
        ImageSprite bg_highscore = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_highscore));
        bg_highscore.setSize(608, 430);
        bg_highscore.setPosition(0, -340+331);
        highscore.addChild(bg_highscore);
        
        int x = 120;
        int y = -113;
        button_reset = Utils.bt(atlas.findRegion("btreset"), BUTTON_ID_RESETALL, 1.2f, 1.2f, 2, this);
        button_reset.setPosition(x, y);
        highscore.addChild(button_reset);
        
        
        scores = new IntegerSprite[12];
        // The glyph string holds the ten digits and the slash, which is all that the best-score
        // and wins/losses labels print.
        TileTextureFont font = new TileTextureFont(PoolHelper.loadTexture(R.drawable.font_white_letter), 25,45, 1, 11, "0123456789/");
        
        int index = 0;
        float base_y = -9;
        // Lays out 4 rows of 3 labels so that index = row*3 + column, with x at -25, 73, 171 and y
        // at -9, 42, 93, 144. Rows 0–1 show best scores (slots 0–5) and rows 2–3 show wins/losses
        // (slots 6–11).
        for(int j=0;j<4;j++){
        	float py = base_y + j*51;
            for(int i=0;i<3;i++){
            	IntegerSprite is = new IntegerSprite("", font, 20);
            	 scores[index] = is;
            	 is.x = -25 + i * 98;
            	 is.y = py;
            	 is.anchor = 5;
            	 is.distance = -8;
            	 is.setFillZero(false);

            	 highscore.addChild(is);
            	 
            	 index++;
            } 
        }

        
        
        button_back = Utils.bt(atlas.findRegion("button_back"), BUTTON_ID_BACK, 1, 1.2f, 2.5f, this);
        button_back.setPosition(-325,206);
        button_back.setVisible(false);
        addChild(button_back);
        
        // Must come after guide_arrow is built, because changeState moves or hides it. state is
        // still -1 here, so there is nothing to leave and the first tick enters the main menu.
        changeState(STATE_MAINMENU);

		// Must follow the creation of scores, because it fills their labels.
		_loadScore();
		
	}

	
	/**
	 * Restores the main-menu look: hides button 5, moves button 3 to (-330, 200) with its normal
	 * texture, and sets the guide arrow by the same rules as changeState, based on the screen
	 * being entered.
	 */
	public void show(){
		
		button_main[5].setVisible(false);
		button_main[5].setPosition(147,20);
		
		button_main[3].setVisible(true);
		button_main[3].setPosition(147 - 477, 20 + 180);
		button_main[3].setTextureRegion(PoolHelper.loadTextureAtlas("menu_button.pack").findRegion("btsetting"));
		
		
		int st = enteringstate;
		if(!main.guideShowed && (st == STATE_MAINMENU || st == STATE_VSAI_MODE)){
			guide_arrow.setVisible(true);
			
			if(st == STATE_MAINMENU){
				guide_arrow.setPosition(-253, -93);
			}else{
				guide_arrow.setPosition(-110, -125);
			}
			
		}else if(!main.guideVSOnlineShowed && st == STATE_MAINMENU){
			guide_arrow.setVisible(true);
			guide_arrow.setPosition(85 - 164, 137 - 180);
		}else{
			guide_arrow.setVisible(false);
		}
	
	}
	
	@Override
	public void setSize(float w, float h){
		width = w;
		height = h;
	}
	
	@Override
	public void tick(long dt) {

		if(!isFeatureScreenShowed ){
			isFeatureScreenShowed = true;
			Main.app.showFeatureScreen();
		}
		
		// Only one phase runs per tick, so a transition spends one tick leaving and the next tick
		// entering. Leaving is skipped when there was no state to leave.
		if(leavingstate != -1){
			leavingState(leavingstate, dt);
		}else if(enteringstate != -1){
			enteringState(enteringstate, dt);
		}else if(state != -1){
			updateState(state, dt);
		} 
		
		// The arrow's bounce advances here only while it is visible.
		if(guide_arrow.isVisible())
			guide_arrow.tick(dt);
		
		super.tick(dt);
	}
	
	
	@Override
	public void onButtonClick(int id) {
		LogUtils.out("menu scene onbuttonclick: " + id);
		
		// While the arrow shows, any click other than the two guided buttons (single play and
		// 8-ball vs AI) ends the first guide. Once that guide is done, any click on the main menu
		// ends the second. The arrow is then hidden and the flags saved, and a following
		// changeState may show it again.
		if(guide_arrow.isVisible()){

			if(!main.guideShowed && id != BUTTON_ID_SINGLE_PLAY && id != BUTTON_ID_MODE8_VSAI){
				main.guideShowed = true;
			}else if(main.guideShowed && state == STATE_MAINMENU){
				if(!main.guideVSOnlineShowed){
					main.guideVSOnlineShowed = true;
				}
			}
			guide_arrow.setVisible(false);
			main.savePreference();	
		}
		
		
		switch(id){
		case BUTTON_ID_SETTING:
			changeState(STATE_SETTING);
			break;
		// This button opens the vs screen, not the single screen. The vs container is shown and
		// reset here because entering that state does not do it.
		case BUTTON_ID_SINGLE_PLAY:
			changeState(STATE_VSAI_MODE);
			vsai_mode.setVisible(true);
			vsai_mode.setPosition(0, 0);
			single_mode.setVisible(false);
			break;
		case BUTTON_ID_VSAI:
			if(!main.isNetworkAccess()){
				main.showToast(9, null);
				break;
			}
			
			ItemManager im = ItemManager.getInstance();

			String ouid = im.getUniqueId();
			
			// Calls main.connect when NetManager's status is false or the unique id counts as null
			// to Utils.isNull; otherwise it goes straight to scene 4.
			if(!NetManager.getInstance().getStatus() || Utils.isNull(ouid)){
				main.connect(true);
			}else{
				main.gotoScene(4);
			}
			break;
		case BUTTON_ID_MORE_GAMES:
			main.showMoreGames();
			break;
		case BUTTON_ID_ARCADE_MODE:
			main.backToLevelLayer();
			break;
		case BUTTON_ID_BACK:
			// From the single screen, back plays the same slides as the previous-button: vs back
			// to x 0, and single out to x 800. The table, stick and score screens return to
			// settings, and any other non-main screen returns to the main menu.
			if(this.state == STATE_SINGLE_MODE){
				vsai_mode.clearActions();
				vsai_mode.action(MoveTo.$(0,0,0.6f).setInterpolator(BackInterpolator.$(1, 1.2f)));
				single_mode.clearActions();
				single_mode.action(MoveTo.$(800,0,0.6f).setInterpolator(BackInterpolator.$(1, 0.5f)));
				
				changeState(STATE_VSAI_MODE);
			}else if(state == STATE_TABLE_CHOOSE|| state == STATE_STICK_CHOOSE||state == STATE_HIGHSCORE){
				changeState(STATE_SETTING);
			}else if(state != STATE_MAINMENU){
				changeState(STATE_MAINMENU);
			}
			break;
		case BUTTON_ID_RESETALL:
			// Best-score labels show a plain 0 and win/loss labels show 0/0. All 18 stored values
			// are zeroed and written out.
			for(int i=0;i<6;i++){
				scores[i].setText("0");
			}
			for(int i=6;i<12;i++){
				scores[i].setText("0/0");
			}
			for(int i=0;i<18;i++){
				highscoreValue[i] = 0;
			}
			_saveScore();
			break;
		case BUTTON_ID_TABLE_ONE:
			_setTableChoose(0);
			break;
		case BUTTON_ID_TABLE_TWO:
			_setTableChoose(1);
			break;
		case BUTTON_ID_TABLE_THREE:
			_setTableChoose(2);
			break;
		case BUTTON_ID_TABLE_FOUR:
			_setTableChoose(3);
			break;
		case BUTTON_ID_STICK_ONE:
			_setStickChoose(0);
			break;
		case BUTTON_ID_STICK_TWO:
			_setStickChoose(1);
			break;
		case BUTTON_ID_STICK_THREE:
			_setStickChoose(2);
			break;
		case BUTTON_ID_STICK_FOUR:
			_setStickChoose(3);
			break;
		case BUTTON_ID_STICK_FIVE:
			_setStickChoose(4);
			break;
		case BUTTON_ID_MODE8:
			// rule is 0 for 8-ball and 1 for 9-ball, so saveScore can file the result under the
			// right slot. The main-menu entry is queued before the game starts.
			rule = 0;
			changeState(STATE_MAINMENU);
			RuleImplBase.isPractice = false;
			main.rule8.difficulty = difficulty;
			main.startGame(main.rule8);
			break;
		case BUTTON_ID_MODE9:
			rule = 1;
			changeState(STATE_MAINMENU);
			RuleImplBase.isPractice = false;
			main.rule9.difficulty = difficulty;
			main.startGame(main.rule9);
			break;
		case BUTTON_ID_MODE8_PRACTICE:
			rule = 0;
			changeState(STATE_MAINMENU);
			RuleImplBase.isPractice = true;
			main.rule8.difficulty = difficulty;
			main.startGame(main.rule8);
			break;
		case BUTTON_ID_MODE9_PRACTICE:
			rule = 1;
			changeState(STATE_MAINMENU);
			RuleImplBase.isPractice = true;
			main.rule9.difficulty = difficulty;
			main.startGame(main.rule9);
			break;
		case BUTTON_ID_MODE8_VSAI:
			// Until the first guide is finished, this button starts the tutorial rule instead. The
			// guide logic above leaves guideShowed unchanged for this id, so the tutorial does get
			// reached.
			if(main.guideShowed){
				// rule -1 keeps vs games out of the best-score table in saveScore.
				rule = -1;
				RuleImplBase.isPractice = true;
				changeState(STATE_MAINMENU);
				Vsai8Ball ai8 = new Vsai8Ball();
				ai8.difficulty = difficulty;
				// bIsEasterEggs is still intact here, because changeState only queues the
				// main-menu entry that clears it.
				VsaiRuleBase.not_ai_player_count = bIsEasterEggs ? 0 : 1;
				
				main.startGame(ai8);
			}else{
				rule = -1;
				changeState(STATE_MAINMENU);
				RuleImplBase.isPractice = true;
				main.startGame(main.tutorial_rule);
			}
			break;
		case BUTTON_ID_MODE9_VSAI:
		{
			rule = -1;
			RuleImplBase.isPractice = true;
			changeState(STATE_MAINMENU);
			Vsai9Ball ai9 = new Vsai9Ball();
			ai9.difficulty = difficulty;
			VsaiRuleBase.not_ai_player_count = bIsEasterEggs ? 0 : 1;
			
			main.startGame(ai9);
			break;
		}
		case BUTTON_ID_MODE8_2PLAYER:
		{
			rule = -1;
			RuleImplBase.isPractice = true;
			changeState(STATE_MAINMENU);
			Vsai8Ball ai8 = new Vsai8Ball();
			ai8.difficulty = difficulty;
			// The two-player buttons set two non-AI players.
			VsaiRuleBase.not_ai_player_count = 2;
			
			main.startGame(ai8);
			break;
		}
		case BUTTON_ID_MODE9_2PLAYER:
		{
			rule = -1;
			RuleImplBase.isPractice = true;
			changeState(STATE_MAINMENU);
			Vsai9Ball ai9 = new Vsai9Ball();
			ai9.difficulty = difficulty;
			VsaiRuleBase.not_ai_player_count = 2;
			
			main.startGame(ai9);
			break;
		}
		case BUTTON_ID_VSAI_NEXT:
			// Clearing actions first keeps quick repeated taps from stacking moves. The vs screen
			// slides to x -800 while the single screen comes in from x 800, both over 0.6.
			vsai_mode.clearActions();
			vsai_mode.action(MoveTo.$(-800,0,0.6f).setInterpolator(BackInterpolator.$(1, 0.5f)));
			single_mode.setVisible(true);
			single_mode.clearActions();
			single_mode.setPosition(800, 0);
			single_mode.action(MoveTo.$(0,0,0.6f).setInterpolator(BackInterpolator.$(1, 1.2f)));
			
			changeState(STATE_SINGLE_MODE);
			break;
		case BUTTON_ID_SINGLE_PRE:
			vsai_mode.clearActions();
			vsai_mode.action(MoveTo.$(0,0,0.6f).setInterpolator(BackInterpolator.$(1, 1.2f)));
			single_mode.clearActions();
			single_mode.action(MoveTo.$(800,0,0.6f).setInterpolator(BackInterpolator.$(1, 0.5f)));
			
			changeState(STATE_VSAI_MODE);
			break;
		case BUTTON_ID_COIN:
			main.showDialogX(4, true);

			break;
		case BUTTON_ID_SHOP:
			main.showDialogX(6, true);
			
			break;
		case BUTTON_ID_PROFILE:
			// Dialog 3 is cast to DialogProfile and filled with the player's own profile before it
			// is shown.
			DialogProfile profile =(DialogProfile) Main.app.getDialog(3);
			profile.init(ItemManager.getInstance().getSelf(), true);
			main.showDialogX(3, true);
			break;
		}
	}
	
	public boolean isFirstOpen = false;
	public void finishLeaving(){
		leavingstate = -1;
	}
	
	/**
	 * Commits the pending state and shows its parts. Entering the main menu hides every container
	 * and clears the gesture flag. Other states only turn on their own parts and rely on
	 * leavingState for the screen that was left.
	 */
	public void finishEntering(){
		state = enteringstate;
		enteringstate = -1;
		switch(state){
		case STATE_MAINMENU:
			bIsEasterEggs = false;
			Main.app.hideFeatureGame();
			mainmenu.setVisible(true);
			setting.setVisible(false);
			vsai_mode.setVisible(false);
			single_mode.setVisible(false);
			highscore.setVisible(false);
			table_choose.setVisible(false);
			stick_choose.setVisible(false);
			button_back.setVisible(false);
			break;
		case STATE_SINGLE_MODE:
			button_back.setVisible(true);
			break;
		case STATE_VSAI_MODE:
			Main.app.showFeatureGame();
			button_back.setVisible(true);
			break;
		case STATE_SETTING:
			Main.app.hideFeatureGame();
			setting.setVisible(true);
			button_back.setVisible(true);
			break;
		case STATE_HIGHSCORE:
			button_back.setVisible(true);
			highscore.setVisible(true);
			break;
		case STATE_TABLE_CHOOSE:
			Main.app.showFeatureGame();
			button_back.setVisible(true);
			table_choose.setVisible(true);
			break;
		case STATE_STICK_CHOOSE:
			Main.app.showFeatureGame();
			button_back.setVisible(true);
			stick_choose.setVisible(true);
			break;
		}
	}
	
	/**
	 * Only queues a transition: the current state becomes the one to leave, the argument becomes
	 * the one to enter, and state is -1 until tick finishes. A second call made before the
	 * entering step runs therefore records -1 as the state to leave.
	 */
	public void changeState(int state){
		laststate = leavingstate = this.state;
		enteringstate = state;
		this.state = -1;

		LogUtils.out("==change State: "+state + "  " + main.guideVSOnlineShowed + "  " + main.guideShowed);
		// Before the first guide is done, the arrow points at a spot on the main menu or the vs
		// screen. After that, until the second guide is done, it points at (-79, -43) on the main
		// menu. In every other case it is hidden.
		if(!main.guideShowed && (enteringstate == STATE_MAINMENU || enteringstate == STATE_VSAI_MODE)){
			guide_arrow.setVisible(true);
			
			if(enteringstate == STATE_MAINMENU){
				guide_arrow.setPosition(-253, -93);
			}else{
				guide_arrow.setPosition(-110, -125);
			}
			
		}else if(!main.guideVSOnlineShowed && enteringstate == STATE_MAINMENU){
			guide_arrow.setVisible(true);
			guide_arrow.setPosition(85 - 164, 137 - 180);
		}else{
			guide_arrow.setVisible(false);
		}
		
	}
	
	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// The back key acts as the back button and is consumed everywhere except the main menu,
		// where it is returned unhandled. Mid-transition state is -1, so the key is consumed and
		// leads to the main menu.
		if(keyCode == KeyEvent.KEYCODE_BACK && state != STATE_MAINMENU){
			onButtonClick(BUTTON_ID_BACK);
			return true;
		}
		return false;
	}

	/**
	 * 0 or 1 for a game started from the single screen, and -1 for vs, two-player and tutorial
	 * games; read by saveScore.
	 */
	int rule = 0;
	/**
	 * Slots 0–5 hold best scores, 6–11 wins and 12–17 losses, each indexed by rule or mode times 3
	 * plus difficulty.
	 */
	public int[] highscoreValue = new int[18];
	/**
	 * The same preferences file also stores the TABLE and STICK choices.
	 */
	static final String PREFS_NAME = "Highscore";
	public void onWin(int mode, int difficulty){
		// mode 0–1 and difficulty 0–2 give slots 6–11, and the label shows these wins over the
		// losses stored 6 slots later. For example, mode 1, difficulty 2 counts slot 11 and reads
		// its losses from 17.
		int index = mode * 3 + difficulty + 6;
		highscoreValue[index] +=1;
		scores[index].setText(String.format("%d/%d", highscoreValue[index], highscoreValue[index + 6]));
		
		
		_saveScore();
	}
	
	public void onLose(int mode, int difficulty){
		// Counts the loss in slots 12–17, then steps back 6 to redraw the same wins/losses label
		// as onWin. For example, mode 0, difficulty 1 increments slot 13 and redraws label 7.
		int index = mode * 3 + difficulty + 12;
		highscoreValue[index] +=1;
		
		index -= 6;
		scores[index].setText(String.format("%d/%d", highscoreValue[index], highscoreValue[index + 6]));
		
		_saveScore();
	}
	
	public boolean saveScore(int score) {
		// Vs, two-player and tutorial games, which all use rule -1, never record a best score.
		if(rule < 0){
			return false;
		}
		// Uses the difficulty field as it is now; for example, rule 1 with difficulty 2 gives slot
		// 5. An index outside 0–5 falls back to slot 0.
		int index = rule*3 + difficulty;
		if(index < 0 || index >= 6){
			index = 0;
		}
			
		// Only a strictly higher score is stored, and the method returns true when a new best was
		// written.
		if(score <= highscoreValue[index])
			return false;
		
		highscoreValue[index] = score;
		scores[index].setText(""+score);
		_saveScore();
		return true;
	}

	private void _saveScore(){
		// Writes all 18 values under the keys HS0 to HS17. commit writes synchronously before
		// returning.
		SharedPreferences.Editor editor = main.getSharedPreferences(PREFS_NAME, 0).edit();
		
		for(int i=0;i<18;i++){
			editor.putInt("HS"+i, highscoreValue[i]);
		}
		
		editor.commit();
	}
	
	private void _loadScore(){
		SharedPreferences settings = main.getSharedPreferences(PREFS_NAME, 0);
		
		for(int i=0;i<18;i++){
			// Missing keys read as 0, so a first run shows zeros throughout.
			highscoreValue[i] = settings.getInt("HS"+i, 0);
		}
		
		for(int i=0;i<6;i++){
			// Slots 0–5 show plain best scores, and the loop below shows slots 6–11 as wins over
			// the losses 6 slots later.
			scores[i].setText(""+highscoreValue[i]);
		}
		
		int index = 6;
		for(int i=6;i<12;i++){
			
			scores[i].setText(String.format("%d/%d", highscoreValue[index], highscoreValue[index + 6]));
			index += 1;
		}
   }
	
	
	private int _getTableChoosed(){
		SharedPreferences settings = main.getSharedPreferences(PREFS_NAME, 0);
		
		// Returns the stored table index, or 0 if none was ever chosen.
		return settings.getInt("TABLE", 0);
	}
	
	private void _setTableChoose(int choose){
		// Uses the same x formula as the table buttons, so the marker lands on the chosen table,
		// and then stores the index.
		pitchon_on_table.setPosition(-195+130*choose, 20);
		
		SharedPreferences.Editor editor = main.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt("TABLE", choose);
		editor.commit();
	}
	

	
	
	private int _getStickChoosed(){
		SharedPreferences settings = main.getSharedPreferences(PREFS_NAME, 0);
		
		return settings.getInt("STICK", 0);
	}
	
	private void _setStickChoose(int choose){
		// Matches the constructor's marker formula, then stores the chosen stick index.
		pitchon_on_stick.setPosition(220,-106+choose*52);
		
		SharedPreferences.Editor editor = main.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt("STICK", choose);
		editor.commit();
	}
	
	/**
	 * Returns the highest of the six best-score slots, or 0 when nothing has been recorded.
	 */
	public int getBestScore(){
		int score = highscoreValue[0];
		for(int i=1;i<6;i++){
			if(score < highscoreValue[i])
				score = highscoreValue[i];
		}
		
		return score;
	}
	
}
