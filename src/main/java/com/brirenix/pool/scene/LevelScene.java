/*
 * Builds the arcade selection screen. It has a horizontal pager of eight table cards and a second
 * pager of thirty level buttons split over two pages, and only one pager is visible at a time.
 * Best results are kept per table and level in SharedPreferences, and each value packs the star
 * count with the points. initTable loads them on first use and fills the cards, and initLevelPanel
 * reads the same array to set stars and locks, so stored results appear only after a load. Touches
 * are routed by onTouchDown to MotionService. Buttons report back through onButtonClick by numeric
 * id, and pager page changes toggle the arrow buttons.
 */
package com.brirenix.pool.scene;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.LevelButton;
import com.brirenix.pool.sprite.TableSelectButton;
import com.brirenix.pool.sprite.TileTextureFont;
import com.privalor.basket.Layer;
import com.privalor.basket.MotionService;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.utils.Utils;

public class LevelScene extends Layer implements ScrollHContainer.PageIndexChangeListener, ButtonSprite.Handler {
	public static final int MAX_TABLE = 7;
	public static final int BUTTON_BACK = 2;
	private static final int BUTTON_PAGE_NEXT = 1;
	private static final int BUTTON_PAGE_PRE = 0;
	private static final String FILE_NAME = "LEVEL_DATA";
	
	
	/**
	 * -1 marks a level with no stored result; other values are points plus stars times 100000000.
	 */
	private int[][] score = new int[MAX_TABLE][30];
	private ButtonSprite button_pre, button_next;
	private ButtonSprite button_back;
	private ScrollHContainer table_selector; 
	private ScrollHContainer level_selector;
	
	private boolean score_loaded = false;
	
	private Main main;
	public LevelScene(Main main) {
		super(30); 
		this.main = main;
		
		ImageSprite bgbg = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_carpet));
		
		addChild(bgbg);
		
		TextureAtlas atlas = PoolHelper.loadTextureAtlas("menu_button.pack");
		
		button_pre = Utils.bt(atlas.findRegion("btpre"), 0, 1.2f, 1.3f, 3f, this);
		button_pre.id = BUTTON_PAGE_PRE;
		button_pre.setPosition(-321.5f, 24);
		
		button_next = Utils.bt(atlas.findRegion("btnext"), 0, 1.2f, 1.3f, 3f, this);
		button_next.id = BUTTON_PAGE_NEXT;
		button_next.setPosition(321.5f, 24);
		
		table_selector = new ScrollHContainer(8);
		// Pages sit 800 units apart at ideal positions 0 to 5600, and the bound width of 800 times
		// 7.5 spans the eight cards.
		table_selector.setBound(-400, -240, 800 * 7.5f , 240);
		
		
		float ideal_poses[] = new float[8];
		for (int i = 0; i < 8; i++) {
			ideal_poses[i] = 800 * i; 
		}
		table_selector.setIdealPos(ideal_poses);
		table_selector.setPageIndexChangeListener(this);
		addChild(table_selector);
		
		TileTextureFont smallFont = new TileTextureFont(PoolHelper.loadTexture(R.drawable.font_small_letter), 15, 22, 1, 1 * 12, "0123456789-/");
		
		float titlex []  = new float[]{-25.3f, 125f, -113f, 66f, -70f, 90f};
		float titley []  = new float[]{-9.5f, -9.5f, 67.5f, 67.5f, 56.5f, 56.5f};
		
		TextureAtlas.AtlasRegion stage_title_level = atlas.findRegion("stage_title_level");
		TextureAtlas.AtlasRegion stage_title_stage = atlas.findRegion("stage_title_stage");
		
		// Cards 0 to 6 cycle through four artworks by i % 4, card 7 uses its own art, and card ids
		// run from 10 to 17.
		for (int i = 0; i < 8; i++) {
			String key = "tableb"; 
			if(i == 7){
				key = "tablebx";
			}else {
				key += (i % 4); 
			}
			
			TableSelectButton tsb = new TableSelectButton(
					atlas.findRegion(key),
					stage_title_stage, 
					atlas.findRegion("stagetitle" + i), 
					stage_title_level, 
					atlas.findRegion("star_b"), 
					i, titlex, titley, smallFont);
			
			tsb.setPosition(800 * i, 23);
			tsb.insideAlpha = 1.4f;
			tsb.id = i + 10;
			tsb.handler = this;
			table_selector.addChild(tsb);
		}
		
		
		/************** add select panel of level  *******************/
		
		
		level_selector = new ScrollHContainer(30);
		// Two pages, at x 0 and 800, each holding 15 level buttons.
		level_selector.setBound(-400, -240, 800 * 1.5f , 240);
		float ideal_poses2[] = new float[]{0, 800};
		level_selector.setIdealPos(ideal_poses2);
		level_selector.setVisible(false);
		level_selector.setPageIndexChangeListener(this);
		
		addChild(level_selector);
		
		TextureAtlas.AtlasRegion lock = atlas.findRegion("select_lock");
		TextureAtlas.AtlasRegion bg = atlas.findRegion("select_bg");
		TextureAtlas.AtlasRegion stara = atlas.findRegion("star_a");
		TextureAtlas.AtlasRegion starb = atlas.findRegion("star_b");
		
		TileTextureFont bigfont = new TileTextureFont(PoolHelper.loadTexture(R. drawable.font_big_letter), 16, 34, 34, 16 + 2, 1, 11, "0123456789-");
		
		float itemx [] = new float[]{-17f, -22f, 0f, 22f};
		float itemy[] = new float[]{-18f, 22f, 22f, 22f};
		
		for (int i = 0; i < 15; i++) {
			LevelButton lb = new LevelButton(bg, stara, starb, lock, itemx, itemy, bigfont);
			// Lays out a 5-by-3 grid; for example i = 7 lands at x 0, y 20, and the rows sit at y
			// -70, 20 and 110.
			lb.setPosition(100 * (i % 5) - 200, 90 * (i / 5) - 70);
			lb.captureScale = 1.2f;
			lb.insideAlpha = 1.2f;
			lb.id  = i + 100;
			lb.setLevel(i + 1);
			lb.handler = this;
			level_selector.addChild(lb);
		}
		
		for (int i = 0; i < 15; i++) {
			LevelButton lb = new LevelButton(bg, stara, starb, lock, itemx, itemy, bigfont);
			// The second page is the same grid shifted 800 to the right, holding ids 115 to 129
			// for levels 16 to 30.
			lb.setPosition(100 * (i % 5) - 200 + 800, 90 * (i / 5) - 70);
			lb.captureScale = 1.2f;
			lb.insideAlpha = 1.2f;
			lb.id  = i + 115;
			lb.setLevel(i + 16);
			lb.handler = this;
			level_selector.addChild(lb);
		}
		
		
		ImageSprite border = new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_select));
		border.setSize(608, 416);
		border.setPosition(0, -8);
		addChild(border);

		ImageSprite title = new ImageSprite(atlas.findRegion("titlearcade"));
		title.setPosition(15, -130);
		addChild(title);
		
		addChild(button_pre);
		addChild(button_next);
		
		button_back = new ButtonSprite(atlas.findRegion("button_back"));
		button_back.id = BUTTON_BACK;
		button_back.handler = this;
		button_back.setPosition(-325, 206);
		button_back.captureScale = 2;
		addChild(button_back);
		
	}
	
	
	
	

	public void loadPreference(){
		// Mode 0 is Context.MODE_PRIVATE; keys are "SCORE_" plus table times 100 plus level, so
		// table 2 level 5 reads "SCORE_205".
		SharedPreferences preference = main.getSharedPreferences(FILE_NAME, 0);
		
		for (int i = 0; i < MAX_TABLE; i++) {
			for (int j = 0; j < 30; j++) {
				score[i][j] = preference.getInt("SCORE_" + (i * 100 + j), -1);
			}
		}
		
		score_loaded = true;
	}
	
	public void saveScore(int table, int level, int point, int stars){
		// For example, 12345 points with 3 stars is stored as 300012345, and dividing by 100000000
		// gives back 3 stars.
		int score_t = point + stars * 100000000;
		try {
			// A result replaces the stored one only if it is larger, so while points stay below
			// 100000000 more stars win and points break ties.
			if(score_t > score[table][level]){
				score[table][level] = score_t;
				main.getSharedPreferences(FILE_NAME, 0).edit().putInt("SCORE_" + (table * 100 + level), score_t).commit();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void initTable(){
		// Loads preferences lazily, only on the first call.
		if(!score_loaded) loadPreference();
		
		for (int i = 0; i < MAX_TABLE; i++) {
			int max = 0;
			int star_num = 0;
			for (int j = 0; j < 30; j++) {
				// For each table, counts the levels with any result and sums their stars.
				if(score[i][j] != -1){
					star_num += (score[i][j] / 100000000);
					max += 1;
				}
			}
			
			// Only the first MAX_TABLE cards are updated; the card at index 7 keeps its default
			// state.
			TableSelectButton tsb = (TableSelectButton) table_selector.getChild(i);
			tsb.setLevelUnLocked(max, star_num);
			
			
		}
	}
	
	
	public void initLevelPanel(int table){
		if(table < 0 || table >= MAX_TABLE) return;
		int unlock_next_index = 0;
		// A level is open if it has a result, or if its index exceeds the number of played levels
		// by at most 2. With levels 0 and 1 played, levels 2 to 4 open and level 5 stays locked.
		for (int i = 0; i < 30; i++) {
			LevelButton lb = (LevelButton)level_selector.getChild(i);
			
			if(score[table][i] != -1){
				lb.setStarCount(score[table][i] / 100000000);
				
				lb.setUnlock(true);
				unlock_next_index ++;
			}else {
				lb.setStarCount(0);
				if(i - unlock_next_index > 2){
					lb.setUnlock(false);
				}else{
					lb.setUnlock(true);
				}
			}
		}	
	}
	
	
	public void tick(long aDeltaT) {
		super.tick(aDeltaT);
		
		// Only the pager that is shown gets this extra tick.
		if(table_selector.isVisible()){
			table_selector.tick(aDeltaT);
		}else {
			if(level_selector.isVisible()){
				level_selector.tick(aDeltaT);
			}
		}
		
	}
	
	
	

	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// The hardware back key acts like the on-screen back button, and every key is reported as
		// consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onButtonClick(BUTTON_BACK);
		}
		
		return true;
	}




	@Override
	public void pageIndexChange(ScrollHContainer container, int newPageIndex) {
		// Table pages run from 0 to 7, and an arrow is hidden at each end.
		if(container == table_selector){
			if(newPageIndex == 0){
				button_pre.setVisible(false);
				button_next.setVisible(true);
				
			}else if(newPageIndex == 7){
				button_next.setVisible(false);
				button_pre.setVisible(true);
				
			}else {
				button_next.setVisible(true);
				button_pre.setVisible(true);
			}
		}else{
			// The level pager has only pages 0 and 1.
			if(newPageIndex == 0){
				button_pre.setVisible(false);
				button_next.setVisible(true);
			}else if(newPageIndex == 1){
				button_pre.setVisible(true);
				button_next.setVisible(false);
			}
		}
	}




	@Override
	public void onButtonClick(int id) {
		if(id == BUTTON_PAGE_NEXT){
			
			if(table_selector.isVisible()){
				table_selector.gotoNextPage();
			}else{
				
				level_selector.gotoNextPage();
				
			}
		}else if(id == BUTTON_PAGE_PRE){
			if(table_selector.isVisible()){
				table_selector.gotoPrePage();
			}else{
				
				level_selector.gotoPrePage();
			}
		}else if(id == BUTTON_BACK) {
			// Back first returns from the level panel to the table pager, and only from the table
			// pager does it leave the screen through gotoScene(0).
			if(level_selector.isVisible()){
				level_selector.setVisible(false);
				
				table_selector.setVisible(true);
				table_selector.setPageIndexChangeListener(this);
				
			}else if(table_selector.isVisible()){
				main.gotoScene(0);
			}
			
		}else if(id > 9 && id < 17){
			
			table_selector.setVisible(false);
			
			initLevelPanel(id - 10);
			level_selector.setVisible(true);
			level_selector.init();
			level_selector.setPageIndexChangeListener(this);

		}else if (id >= 100){
			main.startGameInArcadeMode(table_selector.getPageIndex(), id - 99);
			
			
		}
		
	}
	
	
	
	public int getTableIndex(){
		return table_selector.getPageIndex();
	}




	public boolean onTouchDown(int id){
		MotionService.MotionPoint mp = MotionService.getPoint(id);
		// Shifts the touch by hwidth and hheight into the centered space the children are
		// positioned in.
		float touchx = mp.x - hwidth;
		float touchy = mp.y - hheight;
		
		// The arrows and back button are tested before the pagers, so a button drawn over a pager
		// takes the touch.
		if(button_pre.isVisible() && button_pre.isInside(touchx, touchy)){			
			MotionService.startMotion(id, button_pre, hwidth, hheight); 
			return true;
		}else if(button_next.isVisible() && button_next.isInside(touchx, touchy)){
			MotionService.startMotion(id, button_next, hwidth, hheight);
			return true;
		}else if(button_back.isVisible() && button_back.isInside(touchx, touchy)){
			MotionService.startMotion(id, button_back, hwidth, hheight);
			return true;
		}else if(table_selector.isVisible() && table_selector.isInside(touchx, touchy)){
			MotionService.startMotion(id, table_selector, hwidth, hheight);
		}else if(level_selector.isVisible() && level_selector.isInside(touchx, touchy)){
			MotionService.startMotion(id, level_selector, hwidth, hheight);
		}
		
		// Returns true whether or not anything was hit, so the touch never falls through this
		// scene.
		return true;
	}

	
}
