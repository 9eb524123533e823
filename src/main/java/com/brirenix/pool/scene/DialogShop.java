/*
 * Runs the cue shop screen, with one tab that lists cues the player can still buy and one that
 * lists cues the player already owns. The static arrays `stick_names`, `stick_unlock_level` and
 * `stick_price` are parallel tables indexed by cue number. `show` rebuilds the visible tab's rows
 * through `getItemSprite`, and gives each row button an id of a base constant plus the cue number.
 * `onButtonClick` turns those ids back into cue numbers to buy or equip a cue. `tick` pulses the
 * free-video button and counts the coin label toward the value last passed to `addCoin`.
 */
package com.brirenix.pool.scene;

import android.view.KeyEvent;

import com.brirenix.pool.Main;
import com.brirenix.pool.PoolHelper;
import com.brirenix.pool.R;
import com.brirenix.pool.sprite.BitmapFont;
import com.brirenix.pool.sprite.BitmapFontSprite;
import com.brirenix.pool.sprite.ButtonSprite;
import com.brirenix.pool.sprite.ItemSprite;
import com.brirenix.pool.sprite.StickProSprite;
import com.privalor.basket.Layer;
import com.privalor.basket.resources.TextureAtlas;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetManager;
import com.zentelio.utils.LogUtils;
import com.zentelio.utils.Utils;
import com.zentelio.utils.Var;

public class DialogShop extends IDialog implements ButtonSprite.Handler,ItemManager.ChangeListener {

	/**
	 * Ids 1 and 2 equal the tab loop index plus one, so the two tab buttons built in the
	 * constructor fire `BUTTON_ID_STICK` and `BUTTON_ID_SELF`.
	 */
	private static final int BUTTON_ID_STICK=1;
	private static final int BUTTON_ID_SELF=2;
	private static final int BUTTON_ID_BACK=3;
	private static final int BUTTON_ID_COIN=4;

	private static final int BUTTON_ID_NEXT=5;
	
	/**
	 * Row buttons use these bases plus a cue number from 0 to 34, which gives the id ranges 20–54
	 * for buy, 55–89 for use and 100–134 for self use. `onButtonClick` checks these ranges, so the
	 * bases must stay at least 35 apart.
	 */
	private static final int BUTTON_ID_STICK_BUY=20;
	private static final int BUTTON_ID_STICK_SELF_USE=100;
	private static final int BUTTON_ID_STICK_USE=55;
	private static final int BUTTON_ID_FreeVideo=8;
	
	
	/**
	 * Has 35 entries, the same count as `stick_unlock_level` and `stick_price`; its length bounds
	 * both loops in `show`.
	 */
	public static String[] stick_names={"Beginner Cue","Black Cue","White Cue","Blue Cue",
	"Standard Cue","Camouflage Cue","Candy Cue","High-tech Cue",
	"Jewellery Cue","Carbon Fiber Cue","Blade Cue","Candy Cane Cue",
	"Mechine Gun Cue","Alloy Cue","Pinky Cue","Zebra Cue",
	"Sky Blue Cue","Cow Cue","Gray Cue",	"Green Cue",
	"Light Cue","Wand Cue","Golden Cue","Fashion Cue",
	"Marshmallow Cue","Posh Cue","Scepter Cue","Royal Cue",
	"Sword Cue","Marble Cue","Laser Cue","Master Cue",
	"Magic Cue","Devil Cue","Exorcist Cue"};

	private static final float ITEM_WIDTH = 710;
	private static final float ITEM_HEIGHT = 77;
	private static final float WINDOW_HEIGHT = 304;

	/**
	 * From index 1 the required level is 2·index−1, so cue 3 needs level 5; `show` and `isLocked`
	 * compare the player level against it.
	 */
	public static int[] stick_unlock_level={0,1,3,5,7,9,11,13,15,17,19,21,23,25,27,29,31,33,35,37,39,41,43,45,47,49,51,53,55,57,59,61,63,65,67};
	public static int[] stick_price={0,200,300,500,700,1000, 1500,3000,4500,6000,10000,12000, 15000,18000,20000,22000,25000,28000,30000,32000,35000,38000,40000,42000,45000,48000,50000,55000,60000,65000,70000,75000,80000,90000,100000};

	/**
	 * Index 0 is the buy tab and index 1 is the owned tab; `onButtonClick` marks exactly one of
	 * them as pressed through `setInside`.
	 */
	private ButtonSprite buttons[]=new ButtonSprite[2];
	private TextureRegion itembg;

	private TextureRegion buy_region,use_region,lock_region;
	private TextureRegion pa_region,pb_region;

	private BitmapFont bitmap_font;
	/**
	 * Scale of the free-video button while an ad is ready; `tick` adds the signed step each frame.
	 */
	private float freeVideoScale = 1;
	private float freeVideoScaleAccel = 0.005f;
	
 
	private ScrollVContainer stick_container;
	private ScrollVContainer stick_self_container;
	private ButtonSprite button_back;
	private ButtonSprite button_next;
	private ButtonSprite button_coin;
	private TextureRegion freeVideoAdsReady;
	private TextureRegion freeVideoAdsReadyNo;
	private ButtonSprite buttonFreeVideo;
	private BitmapFontSprite text_coin;
	
	
	public DialogShop(Layer layer) {
		super(30);
		ImageSprite sprite;

		sprite=new ImageSprite(PoolHelper.loadTexture(R.drawable.bg_carpet));
		addChild(sprite);
		
		sprite=new ImageSprite(PoolHelper.loadTexture(R.drawable.bgshop));
		sprite.setSize(700, 370);
		sprite.setPosition(2, 34);
		addChild(sprite);

		TextureAtlas atlas=PoolHelper.loadTextureAtlas("gameendbutton.pack");

		// Loads regions `btstick0` and `btstick1` and places the tabs at x −200 and 0.
		for(int i=0;i<2;i++)
		{
			TextureRegion bt_normal=atlas.findRegion("btstick"+i);
			buttons[i]=Utils.bt(bt_normal, i+1, 0.5F, 1F, 1F, this);
			buttons[i].setPosition(-200+i*200, -120);
			addChild(buttons[i]);
		}

		sprite=new ImageSprite(atlas.findRegion("titlestick"));
			sprite.setPosition(0, -190);
			addChild(sprite);
		
		button_back=Utils.bt(atlas.findRegion("btback"),BUTTON_ID_BACK, 0.66F, 1.4F, 2, this);
		addChild(button_back);

		itembg=atlas.findRegion("bgitem");

		buy_region=atlas.findRegion("btbuy");
		use_region=atlas.findRegion("btuse");
		lock_region=atlas.findRegion("btlock");

		pa_region=atlas.findRegion("pa");
		pb_region=atlas.findRegion("pb");

		TextureAtlas atlas2=PoolHelper.loadTextureAtlas("matching.pack");
		
		bitmap_font=PoolHelper.loadBitmapFont("mistral22.fnt", atlas2.findRegion("mistral22"));
		
		// Both containers share the same position and window size; `show` makes exactly one
		// visible, and `BUTTON_ID_NEXT` scrolls whichever one is visible.
		stick_container=new ScrollVContainer(35,layer);
		stick_container.y=52;
		stick_container.windowh=WINDOW_HEIGHT;
		stick_container.windoww=ITEM_WIDTH;

		stick_self_container=new ScrollVContainer(35,layer);
		stick_self_container.y=52;
		stick_self_container.windowh=WINDOW_HEIGHT;
		stick_self_container.windoww=ITEM_WIDTH;


		// bobs up and down to hint that the list can be scrolled
		button_next=new ButtonSprite(atlas.findRegion("btnext")){
			
			private static final float max_offset=6;
			
			private float y_offset=0;
			private float y_offset_accel=0.6f;
			
			private float base_y=180;
			@Override
			public void tick(long interval) {
				super.tick(interval);
				
				
				// Rises at 0.6 per tick until the offset passes 6, is clamped to 6, then falls at
				// 0.15 per tick. Once below 0 it resets to 0 and rises at 0.3 from then on, so
				// only the first rise uses the faster step.
				y_offset+=y_offset_accel;
				
				if(y_offset_accel<0.0f&&y_offset<0)
				{
					y_offset=0;
					y_offset_accel=0.3f;
				}
				else if(y_offset_accel>0.0f)
				{
					if(y_offset>max_offset)
					{
						y_offset=max_offset;
						y_offset_accel=-0.15f;
					}
				}
				setY(base_y+y_offset);
				
			}			
		};
		
		button_next.setPosition(0, 180);
		button_next.id=BUTTON_ID_NEXT;
		button_next.insideScale=1.2F;
		button_next.handler=this;

		// The coin and free-video buttons get their positions in `setSize`, since those positions
		// depend on the dialog size.
		button_coin=Utils.bt(atlas.findRegion("btcoin"), BUTTON_ID_COIN, 1.2F, this);
		button_coin.insideScale=1.2F;
		
		freeVideoAdsReady = atlas2.findRegion("freevideo00");
		freeVideoAdsReadyNo = atlas2.findRegion("freevideo01");
		buttonFreeVideo = Utils.bt(freeVideoAdsReady, BUTTON_ID_FreeVideo, 1.2f, this); 
		buttonFreeVideo.insideScale=1.2F;
		
		text_coin=new BitmapFontSprite(bitmap_font);
		text_coin.anchor=5;
		
		addChild(button_coin);
		addChild(buttonFreeVideo);
		addChild(stick_container);
		addChild(stick_self_container);
		addChild(button_next);
		addChild(text_coin);
		// Registers with the shared `ItemManager` instance as a change listener.
		ItemManager.getInstance().registerChangeListener(this);
		
	}

	// Builds one row of the stick list
	private ItemSprite getItemSprite(
			int index,
			TextureAtlas atlas,
			int id,
			final TextureRegion background,
			ButtonSprite button_buy,
			ButtonSprite button_use,
			StickProSprite progressbar_force,
			StickProSprite progressbar_aim,
			BitmapFontSprite text_item,
			String name,
			BitmapFontSprite price_text,
			String price_value,
			BitmapFontSprite unlock_text)
	{
		// Any of `button_buy`, `button_use`, `price_text` or `unlock_text` may be null; each setup
		// block checks for null, but the children are added unconditionally.
		ItemSprite sprite=new ItemSprite(10,ITEM_WIDTH,ITEM_HEIGHT);
		
		ImageSprite item_background=new ImageSprite(background);

		ImageSprite image_stick=new ImageSprite(atlas.findRegion("stick"+id));

		text_item.setText(name);
		text_item.anchor=0;
		
		text_item.setPosition(-ITEM_WIDTH/2.0f+45,-26);

		progressbar_force.setPosition(100, -10);
		progressbar_aim.setPosition(100, 10);
		
		if(price_text!=null)
		{
			price_text.setText(price_value);
			price_text.anchor=5;
			price_text.setPosition(-50,-15);
		}
		
		if(button_buy!=null)
		{
			button_buy.insideAlpha=1.4f;
			button_buy.handler=this;
			// Uses the cue number `id`, not the row index, so the handler can recover which cue
			// was pressed even when owned cues are skipped.
			button_buy.id=BUTTON_ID_STICK_BUY+id;
			button_buy.setPosition(250, 0);
		}
		
		if(button_use!=null)
		{
			button_use.insideAlpha=1.4f;
			button_use.handler=this;
			button_use.id=BUTTON_ID_STICK_USE+id;
			
			button_use.setPosition(250, 0);
		}
		
		if(unlock_text!=null)
		{
			unlock_text.anchor=5;
			unlock_text.setPosition(260, 0);
		}
		
		image_stick.setPosition(-160, 10);
	
		sprite.addChild(item_background);
		sprite.addChild(image_stick);
		sprite.addChild(button_buy);
		sprite.addChild(button_use);
		
		sprite.addChild(progressbar_force);
		sprite.addChild(progressbar_aim);

		sprite.addChild(text_item);
		sprite.addChild(price_text);
		sprite.addChild(unlock_text);
		
		// Stacks rows down from the window top: y = index·77 − 152 + 38.5, so row 0 is centred at
		// −113.5 and row 1 at −36.5.
		sprite.setPosition(9, index*ITEM_HEIGHT-WINDOW_HEIGHT/2.0f+ITEM_HEIGHT/2.0f);
		
		return sprite;
		
	}
	
	@Override
	public void setIconIndex(int index) {
		
	}
	
	@Override
	public void setUserName(String name) {
		
	}
	
	@Override
	public void setSize(float w, float h) {
		super.setSize(w, h);
		
		// Anchors the bottom controls to the dialog half-size; with w=800 and h=480 the coin
		// button lands at (300, −190) and the coin text at (310, −193).
		buttonFreeVideo.setPosition(w/2.0f-260, -h/2.0f+50);
		button_coin.setPosition(w/2.0f-100, -h/2.0f+50);
		
		
		text_coin.setPosition(w/2.0f-90, -h/2.0f+97-50);
		
		button_back.setPosition(-w/2.0f+67, -h/2.0f+50);
	}
	


	@Override
	public void init() {
		// Opening the dialog always starts on the buy tab through the same path as a tab press.
		onButtonClick(BUTTON_ID_STICK);
		LogUtils.out("============on buttonclick");
	}
	
	@Override
	public void tick(long interval) {
		super.tick(interval);
		
		// While an ad is ready the button is touchable and pulses between 0.95 and 1.05 in steps
		// of 0.005, or 20 ticks per half swing. Otherwise it shows the other region, takes no
		// touch and returns to scale 1.
		if (Main.app.isRewardVideoReady())
		{
			buttonFreeVideo.setTextureRegion (freeVideoAdsReady);
			buttonFreeVideo.setTouchable(true);
			//animation
			freeVideoScale += freeVideoScaleAccel;
			if(freeVideoScale>1.05f )
			{
				if (freeVideoScaleAccel >0)
				{
					freeVideoScale = 1.05f;
					freeVideoScaleAccel = -0.005f;
				}
			}
			if(freeVideoScale<0.95f )
			{
				if (freeVideoScaleAccel < 0)
				{
					freeVideoScale = 0.95f;
					freeVideoScaleAccel = 0.005f;
				}
			}
			buttonFreeVideo.SetScale(freeVideoScale);
		} else 
		{
			buttonFreeVideo.setTextureRegion (freeVideoAdsReadyNo);
			buttonFreeVideo.setTouchable(false);
			buttonFreeVideo.SetScale(1);
		}
		if(current_coin!=target_coin)
		{
			// Differences over 100 close by half each tick, then by 1. Counting from 0 to 1000
			// goes 500, 750, 875, 937, and the last 63 take 63 ticks.
			long count1=target_coin-current_coin;
			long count2;
			
			if(Math.abs(count1)>100)
			{
				count2=count1/2;
			}
			else
			{
				if(count1>0)
					count2=1;
				else
				{
					count2=-1;
				}
			}
			
			current_coin+=count2;
			
			text_coin.setText(""+current_coin);
		}
		
	}
	
	public void show(int pos)
	{
		Main.app.flurryLogEvent(7);
		TextureAtlas atlas=PoolHelper.loadTextureAtlas("gameendbutton.pack");
		// `pos` 1 builds the buy tab; any other value builds the owned tab.
		if(pos==1)
		{
			int level=ItemManager.getInstance().getLevel();
			
			// The scroll offset is read before `clear` and restored after the rows are re-added,
			// so a rebuild after a purchase or equip keeps the list where it was.
			float current_y=stick_container.getRelativeY();
			
			stick_container.setVisible(true);
			stick_self_container.setVisible(false);
			
			stick_container.clear();
			
			int itemIndex = 0;

			// Starts at 1, so cue 0 is never offered for sale; owned cues are skipped, and
			// `itemIndex` counts only the rows actually added.
			for(int i=1;i<stick_names.length;i++)
			{
				if(ItemManager.getInstance().hasStick(i))
				{
					continue;
				}
				
				ButtonSprite button_buy;
				BitmapFontSprite unlock_text=null;
				
				// A cue above the player's level gets the lock image, a button that takes no touch
				// and a level label instead of a buy button.
				if(level<stick_unlock_level[i])
				{
					button_buy=new ButtonSprite(lock_region);	
					button_buy.setTouchable(false, 1.0f);
					unlock_text=new BitmapFontSprite(bitmap_font);
					unlock_text.setText("Lv."+stick_unlock_level[i]);
				}
				else
				{
					button_buy=new ButtonSprite(buy_region);
				}
				
				StickProSprite progressbar_force=new StickProSprite(
						pa_region,pb_region,10);
				
				StickProSprite progressbar_aim=new StickProSprite(
						pa_region,pb_region,10);
				
				progressbar_force.setProgress(Var.stick_force[i]);
				progressbar_aim.setProgress(Var.stick_aim[i]);

				ItemSprite sprite=getItemSprite(itemIndex, atlas, i,
						itembg,
						button_buy, null,
						progressbar_force, progressbar_aim,
						new BitmapFontSprite(bitmap_font),stick_names[i], 
						new BitmapFontSprite(bitmap_font), ""+stick_price[i],
						unlock_text
						);

				
				stick_container.addChild(sprite, ITEM_HEIGHT);
				
				button_buy.id=BUTTON_ID_STICK_BUY+i;
				
				itemIndex++;
			}
			stick_container.setRelativeY(current_y);
		}
		else
		{
			float current_y=stick_self_container.getRelativeY();
			
			stick_container.setVisible(false);
			stick_self_container.setVisible(true);
			
			stick_self_container.clear();
	
			int itemIndex = 0;

			// Starts at 0, unlike the buy loop, so cue 0 appears here when `hasStick(0)` is true.
			for(int i=0;i<stick_names.length;i++)
			{
				if(!ItemManager.getInstance().hasStick(i))
				{
					continue;
				}
				
				ButtonSprite button_use;
	
				button_use=new ButtonSprite(use_region);

				
				StickProSprite progressbar_force=new StickProSprite(
						pa_region,pb_region,10);
				
				StickProSprite progressbar_aim=new StickProSprite(
						pa_region,pb_region,10);
				
				progressbar_force.setProgress(Var.stick_force[i]);
				progressbar_aim.setProgress(Var.stick_aim[i]);

				
				ItemSprite sprite=getItemSprite(itemIndex, atlas, i,
						itembg,
						null, button_use,
						progressbar_force, progressbar_aim,
						new BitmapFontSprite(bitmap_font),stick_names[i], 
						new BitmapFontSprite(bitmap_font), ""+stick_price[i],
						null
						);

				
				stick_self_container.addChild(sprite, ITEM_HEIGHT);
						
						button_use.id=BUTTON_ID_STICK_SELF_USE+i;
						
				itemIndex++;
				
				// the stick currently in use has no "use" button
				if(ItemManager.getInstance().getStickIndex(0)==i)
				{
					button_use.setVisible(false);
				}
			}
			stick_self_container.setRelativeY(current_y);
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode,
			android.view.KeyEvent event) {
		// Back acts like the back button, and every key is reported as handled.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			onButtonClick(BUTTON_ID_BACK);
		}
		return true;
	}

	@Override
	public void onButtonClick(int button_id) {
		LogUtils.out("on button click : "+button_id);
		
		if(button_id==BUTTON_ID_BACK)
		{
			// Scene id 4 gets `showFeatureGame` called before the shop closes.
			if(Main.app.getCurrentSceneId()==4)
			{
				Main.app.showFeatureGame();
			}
			dismiss();
		}
		else if(button_id==BUTTON_ID_COIN)
		{
			Main.app.showDialogX(4, true);
		}
		else if(button_id==BUTTON_ID_FreeVideo)
		{
			// The coin reward is sent only from the ad-finished callback, which is set before the
			// ad is requested.
			Main.app.SetUnityAdsPlayFinishCallBack( () -> {
				NetManager.getInstance().collectFreeMoney(100);
			});
			Main.app.ShowRewardVideoUnityAds();	
		}
		else if(button_id==BUTTON_ID_NEXT)
		{
			if(stick_container.isVisible())
				stick_container.scrollDown();
			else if(stick_self_container.isVisible())
				stick_self_container.scrollDown();
		}
		else if(button_id==BUTTON_ID_STICK)
		{
			show(1);

			buttons[0].setInside(true);
			buttons[1].setInside(false);
		}
		else if(button_id==BUTTON_ID_SELF)
		{
			show(2);
			
			buttons[0].setInside(false);
			buttons[1].setInside(true);
		}
		else
		{
			// Cue number = id − 20, so id 23 buys cue 3 at price 500.
			if(button_id>=BUTTON_ID_STICK_BUY&&button_id<BUTTON_ID_STICK_USE)
			{
				LogUtils.out("on button click: stick buy:"+button_id);
				int stick_index = button_id - BUTTON_ID_STICK_BUY;
				int coinCost = stick_price[stick_index];
				
				// Without network access a different dialog is shown, and no coin check is made.
				if (Main.app.isNetworkAccess())
				{
					// The local coin count is checked before the server request; if it is short,
					// the same dialog as the coin button opens.
					if (ItemManager.getInstance().getCoin() >= coinCost)
					{
						NetManager.getInstance().buyStick(stick_index);
						// Turns off touch on the whole dialog once the buy request is sent.
						this.touchable = false;
					} else
					{
						Main.app.showDialogX(4, true);
					}
				}
				else
				{
					Main.app.showDialogX(5, true);
				}
			}
			else if(button_id>=BUTTON_ID_STICK_USE&&button_id<(BUTTON_ID_STICK_USE+35))
			{
				LogUtils.out("on button click: stick use:"+button_id);
				int stick_index = button_id - BUTTON_ID_STICK_USE;
				changeStick(stick_index);
				show(1);
			}
			else if(button_id>=BUTTON_ID_STICK_SELF_USE&&button_id<(BUTTON_ID_STICK_SELF_USE+35))
			{
				LogUtils.out("on buttonclick : stick use self: "+button_id);
				
				int stick_index = button_id - BUTTON_ID_STICK_SELF_USE;
				changeStick(stick_index);
				show(2);
			}
		}
		
	}
	
	/**
	 * Updates the local selection first, then reports it through `NetManager`.
	 */
	private void changeStick(int _index)
	{
		ItemManager.getInstance().setStickIndex(_index);
		NetManager.getInstance().changeStickIndex(_index);
	}

	/**
	 * −1 marks that no coin value has arrived yet; see `addCoin`.
	 */
	private long target_coin = -1;

	private long current_coin=0;
	
	
	@Override
	public void addCoin(long coins) {
		// first value is shown at once, later ones are counted up in tick()
		if (target_coin == -1 || target_coin == 0 )
		{
			target_coin = coins;
			current_coin = coins;
			this.target_coin = coins;
			
			if (text_coin!=null)
				text_coin.setText(""+coins);
		} else 
		{
			this.target_coin = coins;
		}

	}
	
	/**
	 * Returns true for indices outside the table; for example, cue 3 at level 4 needs level 5, so
	 * it is locked.
	 */
	public static boolean isLocked(int stick_index,int level)
	{
		boolean locked=true;
		
		if(stick_index>=0&&stick_index<stick_unlock_level.length)
		{
			int need_level=stick_unlock_level[stick_index];
			
			if(need_level>level)
			{
				return locked;
			}
			else
			{
				locked=false;
				return locked;
			}

		}
		else
		{
			return locked;
		}
		
	}

	@Override
	public void addExp(int addexp, long currentexp,
			long currentexp_maxvalue,
			float percent) {
		
	}
}
