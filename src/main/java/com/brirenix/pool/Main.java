/*
 * Main is the single activity of the pool game, and it holds the app's wiring. onCreate builds the
 * engine, the rules and every scene, then starts a background server connection. The engine's tick
 * drains posted runnables and dispatches server responses on the render thread, keeping a
 * 30-second heartbeat and reconnecting after 60 seconds of silence. A store purchase is first sent
 * to the server. Only after the server's reply does it grant items and consume the purchase. The
 * purchase is parked in a field so that a later login can resend it. Settings, counters and the
 * daily video flag persist in the "Setting" SharedPreferences file.
 */
package com.brirenix.pool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prilarix.gl.glmob;
import com.prilarix.gl.myAd;
import com.prilarix.gl.myAdRateExit;
import com.doodle.realmultiplayer.BaseActivity;
import com.doodlemobile.gamecenter.Platform;
import com.brirenix.pool.rules.LevelRule;
import com.brirenix.pool.rules.PVP8Ball;
import com.brirenix.pool.rules.PoolRule;
import com.brirenix.pool.rules.RuleImplBase;
import com.brirenix.pool.rules.Time8Ball1P;
import com.brirenix.pool.rules.Time9Ball1P;
import com.brirenix.pool.rules.TutorialRule;
import com.brirenix.pool.rules.VsaiRuleBase;
import com.brirenix.pool.scene.DialogBuyCoin;
import com.brirenix.pool.scene.DialogProfile;
import com.brirenix.pool.scene.DialogRating;
import com.brirenix.pool.scene.DialogShop;
import com.brirenix.pool.scene.GameScene;
import com.brirenix.pool.scene.IDialog;
import com.brirenix.pool.scene.LevelScene;
import com.brirenix.pool.scene.MatchingScene;
import com.brirenix.pool.scene.MenuScene;
import com.brirenix.pool.scene.StageScene;
import com.brirenix.pool.util.Purchase;
import com.privalor.basket.GameEngine;
import com.privalor.basket.MotionService;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.audio.SoundManager;
import com.privalor.basket.interfaces.Drawable;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.zentelio.model.ItemManager;
import com.zentelio.net.NetConnect;
import com.zentelio.net.NetManager;
import com.zentelio.proto.PoolProto;
import com.zentelio.utils.LogUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The activity receives socket responses through socketCallBack for the APIs that accept lets
 * through, and ad lifecycle events through the Unity Ads listener methods.
 */
public class Main extends BaseActivity implements NetConnect.SocketCallBack, IUnityAdsListener{
	/**
	 * Display density, captured at the start of onCreate before anything else is built.
	 */
	public static float density;
	
	static public boolean google_logined = false;
	public LevelRule level_rule;
	public TutorialRule tutorial_rule;
	public Time8Ball1P rule8;
	public Time9Ball1P rule9;
	public GameScene game_scene;
	public LevelScene level_scene;	
	public MenuScene menu_scene;	
	private StageScene stage_scene;
	private MatchingScene matching_scene;
	public GameLoading loading;
	private ConnectThread connectThread;
	private DialogProfile dialog_profile;
	private DialogBuyCoin dialog_coins;
	private DialogRating dialog_rating;
	private DialogShop dialog_shop;
	/**
	 * Physical surface size in pixels, set by resize on each surface change.
	 */
	static public int width;
	static public int height;
	static public boolean rated = false;
	/**
	 * Logical drawing size that every scene is sized to; resize derives it from the surface aspect
	 * ratio.
	 */
	static public float rwidth;
	static public float rheight;
	/**
	 * Platform SDK calls are made only when API_LEVEL is above this value, in onCreate, onResume,
	 * onPause, onDestroy, onKeyDown and the hide helpers.
	 */
	static public int PLATFORM_API_LEVEL = 5;
	public static Main app;
	/**
	 * Loaded from GamePreferences in onCreate and set to true once the server confirms a purchase
	 * of an ad-removing sku.
	 */
	private boolean adFree = false;
	private long timeBegin = 0;

	@Override
	public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
	}
	@Override
	public void onUnityAdsReady(String placementId) {
		Log.w("tag","UnityAds onUnityAdsReady" + placementId);
	}
	@Override
	public void onUnityAdsStart(String placementId) {
		Log.w("tag","onUnityAdsStart" + placementId);
	}
	public boolean isRewardVideoReady(){
		return true;
	}
	
	
	/**
	 * Shows the exit ad and then calls the registered finish callback right away, in the same
	 * call. Exceptions thrown by the callback are logged and swallowed.
	 */
	public void ShowRewardVideoUnityAds(){
		myAdRateExit.ShowExitAd();
		Log.w("tag","UnityAds onUnityAdsFinish callback=" + unityAdsPlayFinishCallBack + "  mainApp=" + app);
		try{
			if(unityAdsPlayFinishCallBack != null){
				unityAdsPlayFinishCallBack.OnUnityAdsFinish();
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Holds a single callback; each call to SetUnityAdsPlayFinishCallBack replaces the previous
	 * one, and null means nothing is notified.
	 */
	private UnityAdsPlayFinishCallBack unityAdsPlayFinishCallBack = null;
	public void SetUnityAdsPlayFinishCallBack(UnityAdsPlayFinishCallBack callBack){
		unityAdsPlayFinishCallBack =callBack;
		Log.w("tag","set UnityAds CallBack = " + unityAdsPlayFinishCallBack + "  mainApp=" + app);
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		
	}
	
	public void showMoreGames(){
		glmob.showGridView();
	}
	
	/**
	 * The order of steps matters here. game_scene must exist before the level and tutorial rules
	 * take it as their event listener. loadPreference must run after menu_scene and game_scene are
	 * built, because it writes into both. rule9 must already be set, which onCreate does before
	 * calling this method.
	 */
	private void createScene(boolean auto_rotation){
		timeBegin = System.currentTimeMillis();
		menu_scene = new MenuScene(this);		
		menu_scene.auto_rotation = auto_rotation;
		Log.w("tag", "on create finish2 "+(System.currentTimeMillis() - timeBegin));
		game_scene = new GameScene(this);
		game_scene.setRule(this.rule9);
		Log.w("tag", "on create finish3 "+(System.currentTimeMillis() - timeBegin));
		level_rule = new LevelRule();
		level_rule.setEventListener(game_scene);
		Log.w("tag", "on create finish4 "+(System.currentTimeMillis() - timeBegin));
		tutorial_rule = new TutorialRule();
		tutorial_rule.setEventListener(game_scene);
		Log.w("tag", "on create finish5 "+(System.currentTimeMillis() - timeBegin));
		level_scene = new LevelScene(this);		
		matching_scene = new MatchingScene(this);
		stage_scene = new StageScene();
		Log.w("tag", "on create finish6 "+(System.currentTimeMillis() - timeBegin));
		loadPreference();
		setCurrentDrawable(menu_scene);
	}
	
	/**
	 * Slot numbers under which PrepareSound registers each clip with SoundManager; sound playback
	 * elsewhere refers to these ids.
	 */
	public final static int SOUND_ID_COLLIDE = 0;
	public final static int SOUND_ID_COLLIDEEDGE = 1;
	public final static int SOUND_ID_POT = 2;
	public final static int SOUND_ID_HIT = 3;
	public final static int SOUND_ID_HONOR = 4;
	public final static int SOUND_ID_SHAKE = 5;
	
	/**
	 * Not called directly from onCreate. It runs through HANDLER_PREPARESOUND, posted one second
	 * after creation.
	 */
	public void PrepareSound(){
		SoundManager.setBgMusic(this, R.raw.bgmusic) ;
		SoundManager.setMusicVolume(0.5f);
		SoundManager.prepareSound(SOUND_ID_COLLIDE, this, R.raw.collide);
		SoundManager.prepareSound(SOUND_ID_COLLIDEEDGE, this, R.raw.collideedge);
		SoundManager.prepareSound(SOUND_ID_POT, this, R.raw.pot);
		SoundManager.prepareSound(SOUND_ID_HIT, this, R.raw.hit);
		SoundManager.prepareSound(SOUND_ID_SHAKE, this, R.raw.shake);
		SoundManager.prepareSound(SOUND_ID_HONOR, this, R.raw.honor);
	}
	
	/**
	 * Returns 1 when there is no network or the small full-screen ad is ready. Otherwise it
	 * returns the time since timeStart divided by 3000 ms. For example, 1500 ms elapsed gives 0.5,
	 * and 4500 ms gives 1.5, so the value is not clamped to 1.
	 */
	public float GetLoadingFraction(){
		float value = 1.0f;
		if(CheckNetworkAccess()){
			if(Platform.isFullScreenSmallIsReady()){
				value = 1.0f;
			}else{
				long timeCurrent = System.currentTimeMillis();
				value = 1.0f * (timeCurrent - timeStart) / 3000.0f;
			}
		}
		return value;
	}
	
	/**
	 * Checks Wi-Fi first and then mobile data. If getNetworkInfo returns null for a type the
	 * device lacks, the NullPointerException is caught and the result is false.
	 */
	public boolean CheckNetworkAccess(){
		try{
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo.isConnected()) {
				return true;
			}
			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(networkInfo.isConnected()){
				return true;
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured before super.onCreate so that density is set before the base activity starts.
		density = getResources().getDisplayMetrics().density;
		engine = GameEngine.createLandscapeFullScreen(this);
		loading = new GameLoading();
		engine.setLoading(loading);			
		super.onCreate(savedInstanceState);
		Log.w("tag", "on create start");
		long timeCurrent = System.currentTimeMillis() ; 
		// The stored rotation choice is applied to the window now, and it is also passed into
		// createScene for the menu's toggle.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean autoRotation = settings.getBoolean("rotation", false);
		
		this.setAutoRotation(autoRotation);	
		
    	// The static app reference is set before GamePreferences and the scenes are created, so
    	// code reached from here can use Main.app.
    	app = this;
   	 	GamePreferences.init(this);
    	adFree = GamePreferences.isAdFree();
		ResourceFileManager.package_name = this.getPackageName();
		SoundManager.getInstance();
		purchaseHelper = new PurchaseHelper(this);
		try{
			// Billing is only set up on API level 8 and above; shopping shows toast 13 below that
			// level.
			if(API_LEVEL >= 8){
				purchaseHelper.createBilling();
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Both rules must exist before createScene, which hands rule9 to game_scene as its initial
		// rule.
		rule8 = new Time8Ball1P();
		rule9 = new Time9Ball1P();

		// Registering before connect means login (101) and item update (112) responses reach
		// socketCallBack through tick's dispatch loop.
		NetManager.getInstance().addRecvMsgListener(this);
		createScene(autoRotation);
		mHandler.sendEmptyMessageDelayed(HANDLER_PREPARESOUND, 1000);
		Log.w("tag", "on create finish7 "+(System.currentTimeMillis() - timeCurrent));		
		try{
			// The platform SDK is configured only above PLATFORM_API_LEVEL, and its onCreate is
			// deferred by 50 ms through the handler.
			if(API_LEVEL > PLATFORM_API_LEVEL){
				Platform.setFull_Admob_ID3("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				Platform.setFaceBookADID("YOUR_FACEBOOK_PLACEMENT_ID");
				Log.w("tag", "on create finish8 "+(System.currentTimeMillis() - timeCurrent));
				mHandler.sendEmptyMessageDelayed(HANDLER_PLATFORM_CREATE, 50);
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
		Log.w("tag", "on create finish8 "+(System.currentTimeMillis() - timeCurrent));
		Log.w("tag", "on create finish9 "+(System.currentTimeMillis() - timeCurrent));
		Log.w("tag", "on create finish10 "+(System.currentTimeMillis() - timeCurrent));
		gameTimes=0;
		// This first connection attempt is silent: no progress dialog, and no failure toast if
		// both attempts fail.
		connect(false);
		Log.w("tag", "on create finish "+(System.currentTimeMillis() - timeCurrent));
		Log.w("tag", "==== UnityAds onCreate initialize111: " + API_LEVEL);
		if(API_LEVEL >= 9){
		}
		// This is the reference point for GetLoadingFraction. Until this line runs, timeStart
		// stays at -1.
		timeStart = System.currentTimeMillis();
		Log.w("tag", "on create finish "+(System.currentTimeMillis() - timeCurrent));
		Log.w("tag", "==== UnityAds onCreate initialize222: " + API_LEVEL);
		myAd.InitCount(this);
		myAd.InitAd(this);
	}
	
	public boolean isFirstTime = true;
	@Override
    public void onTouchDown(int id){
    	myAd.ShowAd();
		if(dialogStage != null){
			if(dialogStage.onTouchDown(id)){
				return;
			}
		}		
		
		if(currentDrawable != null){
			currentDrawable.onTouchDown(id);
		}
    	
    }
	@Override
	public void onResume(){
		myAdRateExit.InitAd(this);
		// Sound resumes only if the window already has focus; otherwise onWindowFocusChanged
		// resumes it later.
		if(focus){
			SoundManager.onResume();
		}
		if(API_LEVEL > PLATFORM_API_LEVEL){
			Platform.onResume();
		}
		super.onResume();
	}
	public long timeStart = -1;
	
	@Override
	public IDialog getDialog(int dialog_id){
		switch(dialog_id){
		case 3:
			if(dialog_profile == null){
				dialog_profile = new DialogProfile();
				dialog_profile.setDialogId(dialog_id);
			}
			return dialog_profile;
		case 4:
			if(dialog_coins == null){
				dialog_coins = new DialogBuyCoin();
				dialog_coins.setDialogId(dialog_id);
			}
			return dialog_coins;
		case 7:
			if(dialog_rating == null){
				dialog_rating = new DialogRating();
				dialog_rating.setDialogId(dialog_id);
			}
			return dialog_rating;
		case 6:
			if(dialog_shop == null){
				dialog_shop = new DialogShop(dialogStage);
				dialog_shop.setDialogId(dialog_id);
			}
			return dialog_shop;
		default:
			return null;
		}
	}

	/**
	 * The id is a MyHandler message code. Codes 1 to 17 show toasts; other codes trigger dialogs,
	 * billing or platform actions. obj is passed along as the message object.
	 */
	public void showToast(int id, Object obj){
		LogUtils.out("shot toast " + id);
		mHandler.sendMessage(mHandler.obtainMessage(id, obj));
	}
	public void showToastDelay(int id, Object obj, long delay){
		mHandler.sendMessageDelayed(mHandler.obtainMessage(id, obj), delay);
	}
	private ProgressDialog dialog_progress = null;
	private boolean show_dialog = false;
	/**
	 * show_dialog is recorded even when a connection thread is already running, and in that case
	 * the call returns without starting another. The progress dialog is created once and reused.
	 * ConnectThread and the login handler later read show_dialog to decide whether to report
	 * failure and whether to leave the menu.
	 */
	public void  connect(final boolean show_dialog){
		this.show_dialog = show_dialog;
		LogUtils.out(" try to connect to server: "+connectThread);
		if(connectThread != null) return;
		if(show_dialog){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(dialog_progress == null){
						dialog_progress = new ProgressDialog(Main.this);
						dialog_progress.setMessage(getText(R.string.connecting));
					}
					dialog_progress.show();
				}
			});
		}
		connectThread = new ConnectThread();
		connectThread.start();
	}

	@Override
	public void socketCallBack(NetConnect.RequestMessage request, NetConnect.ResponseMessage response) throws Exception {
		if(response.api == 101){
			PoolProto.CCLoginResponse loginResponse = PoolProto.CCLoginResponse.parseFrom(response.content);
			PoolProto.CCStatus status = loginResponse.getStatus();
			// Status 0 means the server rejected the login, and nothing else happens for this
			// response.
			if(status.getStatus() == 0){
				LogUtils.out("main login error:" + status.getErrorReason());
			}else{
				ItemManager.getInstance().updatePlayerInfo(1, loginResponse.getPlayer(), loginResponse.getCurrTimestamp());
				// A purchase parked while offline is resent now that the session is logged in.
				if(purchase != null){
					sendPurchaseInfoToServerToVerifyAndConsume(purchase);
				}
				if(!loginResponse.getOldUser() && getCurrentSceneId() == 3 && game_scene.rule instanceof PVP8Ball){
					showToast(16, null);
					gotoScene(4);
				}
				if(getCurrentSceneId() == 0 && show_dialog){
					hideProgressDialog();
					gotoScene(4);
				}
			}
		}else if(response.api == 112 && purchase != null){
			PoolProto.CCStatus status = PoolProto.CCUpdatePlayerResponse.parseFrom(response.content).getStatus();
			if(status.getStatus() == 0){
				LogUtils.out("main login error:" + status.getErrorReason());
			}else if(status.getStatus() == 1 && purchase != null){
				try{
					LogUtils.out("purchase MainActivity socket callback!");
					try{
						new HashMap<String, String>().put("purchase", purchase.getSku());
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String sku = purchase.getSku();
						// every sku except the first and the seventh also removes the ads
						if(!sku.equals(PurchaseHelper.sku_ids[0]) && !sku.equals(PurchaseHelper.sku_ids[6])){
							adFree = true;
							GamePreferences.setAdFree(true);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String sku = purchase.getSku();
						// Only the first six skus add play count. For example, sku_ids[2] adds
						// COUNT[2] to the stored free count.
						for(int i = 0; i < 6; i++){
							if(sku.equals(PurchaseHelper.sku_ids[i])){
								saveCount(loadCount() + PurchaseHelper.COUNT[i]);
								break;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// Consumption happens only after the server reports status 1, and it runs on
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								LogUtils.out("MainActivity start consume purchase!");
								purchaseHelper.consumeAsync(purchase);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity. All of its cases are wrapped in one try so that a failing action does not
	 * crash the handler.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				Log.w("tag","handleMessage" + msg.what);
				switch(msg.what){
				case 1:
					Toast.makeText(Main.this, "server error!", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(Main.this, "match failed!", Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(Main.this, "data lost", Toast.LENGTH_LONG).show();
					break;
				case 4:
					Toast.makeText(Main.this, "Lucky, you are breaking!", Toast.LENGTH_LONG).show();
					break;
				case 5:
					Toast.makeText(Main.this, msg.obj + " is breaking", Toast.LENGTH_LONG).show();
					break;
				case 6://slow response to server
					Toast.makeText(Main.this, "connection is slow, please wait...", Toast.LENGTH_SHORT).show();
					break;
				case 7:
					Toast.makeText(Main.this, (String)msg.obj, Toast.LENGTH_LONG).show();
					break;
				case 8:
					showDialog(DIALOG_INPUT_NAME);
					break;
				case 9:
					Toast.makeText(Main.this, "no network access!", Toast.LENGTH_LONG).show();
					break;
				case 10:
					Toast.makeText(Main.this, "opponent has left this room", Toast.LENGTH_LONG).show();
					break;
				case 11:
					Toast.makeText(Main.this, ItemManager.getInstance().getOppoUserName()+" left room", Toast.LENGTH_SHORT).show();
					break;
				case 12:
					Toast.makeText(Main.this, ItemManager.getInstance().getOppoUserName()+" left room, you win!", Toast.LENGTH_LONG).show();
					break;
				case 13://not support!
					Toast.makeText(Main.this, "purchase is not supported.", Toast.LENGTH_LONG).show();
					break;
				case 14:
					Toast.makeText(Main.this, "Bonus is not ready!", Toast.LENGTH_LONG).show();
					break;
				case 16://disconnect from server
					Toast.makeText(Main.this, "You have disconnected for 30 seconds, the match is over.", Toast.LENGTH_SHORT).show();
					break;
				case 17:
					Toast.makeText(Main.this, "connection lost, trying to reconnect!", Toast.LENGTH_SHORT).show();
					break;
				case HANDLER_RATING:
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
					try{
						startActivity(intent);
					}catch(Exception e){
						Toast.makeText(Main.this, "Market Not Work", Toast.LENGTH_LONG).show();
					}
					break;
				// Codes 100001 to 100012 map to sku_ids[0] to sku_ids[11]. For example, 100003
				// starts billing for sku_ids[2].
				case 100001:
				case 100002:
				case 100003:
				case 100004:
				case 100005:
				case 100006:
				case 100007:
				case 100008:
				case 100009:
				case 100010:
				case 100011:
				case 100012:
					purchaseHelper.callBilling(PurchaseHelper.sku_ids[msg.what - 100001]);
					break;
				// These platform cases forward a message code to the platform SDK's handler. Most
				// are sent only when the platform has an activity attached.
				case HANDLER_FEATURE_VIEW_SHOW:
						LogUtils.out("show feature view!");
						try{
							if(Platform.getActivity() != null){
								Platform.getHandler(Main.this).sendMessage(Message.obtain(Platform.getHandler(Main.this), 5, FEATURE_VIEW_RECT_BOTTOM));
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					
					break;
				case HANDLER_MOREGAMES:
					
						try{
							if(Platform.getActivity() != null){
								Platform.getHandler(Main.this).sendEmptyMessage(2);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					break;
				case HANDLER_FEATRUE_VIEW_HIDE:
						try{
							if(Platform.getActivity() != null){
								Platform.getHandler(Main.this).sendEmptyMessage(6);								
							}
						}catch(Exception e){
							e.printStackTrace();
						}	
					
					break;
				case HANDLER_FULL_SCREEN_SMALL_SHOW:
					try{
						Platform.getHandler(Main.this).sendEmptyMessage(9);
					}catch(Exception e){
						e.printStackTrace();
					}				
					break;
				case HANDLER_FULL_SCREEN_SMALLEXIT_SHOW:
					try{
						LogUtils.out("show full screen small exit!");
						if(Platform.getActivity() != null){
							Message msg2 = Platform.getHandler(Main.this).obtainMessage(17, Boolean.valueOf(true));
							Platform.getHandler(Main.this).sendMessage(msg2);
						}
					}catch(Exception e){
						e.printStackTrace();
					}				
					break;
				case HANDLER_FULL_SCREEN_SMALL_HIDE:
						LogUtils.out("hide full screen small");
						try{
							if(Platform.getActivity() != null){
								Platform.getHandler(Main.this).sendEmptyMessage(16);
							}
						}catch(Exception e){
							e.printStackTrace();
						}	
					break;
				case HANDLER_PREPARESOUND:
					PrepareSound();
					break;
				case HANDLER_PLATFORM_CREATE:
					Platform.onCreate(Main.this, true);
					break;
				default:
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Makes at most two failed connection attempts, 100 ms apart, and closes any old connection
	 * before each attempt. It stops as soon as the manager reports connected. The finally block
	 * clears connectThread so that a later connect call can start a new thread.
	 */
	private class ConnectThread extends Thread{
		@Override
		public void run(){
			try{
				int connect_count = 0;
				while(!NetManager.getInstance().getStatus()&&connect_count<2){
					try{
						NetManager.getInstance().Close_Connection(true);
					}catch(Exception e){
						e.printStackTrace();
					}
					if(!NetManager.getInstance().Connect()){
						connect_count++;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e){
							e.printStackTrace();
						}
					}else{
						break;
					}
				}		
				LogUtils.out("login scene connect count:"+connect_count);
				// A failure is reported only for connections started with show_dialog set to true.
				if(connect_count>=2 && show_dialog){
					connectFailed();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					connectThread = null;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	
    /**
     * Posts to the UI thread so that it is safe to call from the render or connection thread.
     */
    public void hideProgressDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
				if(dialog_progress != null&&dialog_progress.isShowing()){
					dialog_progress.dismiss();
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
    }
   
    public void connectFailed(){
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Main.this, "network error!", Toast.LENGTH_LONG).show();
			}
		});
    }
  
    /**
     * A thread-safe queue. Any thread may add to it, and tick drains it on the render thread.
     */
    private ConcurrentLinkedQueue<Runnable> runnableList = new ConcurrentLinkedQueue<Runnable>();
    
    public void postRunnable(Runnable runnable){
    	runnableList.add(runnable);
    }
    
	@Override
	public void tick(long elapsedTime) {
		super.tick(elapsedTime);		
		while(true){
			Runnable runnable = runnableList.poll();
			if(runnable == null) break;
			if(runnable != null){
				try{
					runnable.run();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		Map<NetConnect.SocketCallBack, NetConnect.SocketCallBack> map = NetManager.getInstance().getRecvListeners();
		
		//to see if there any response
		while(true){
			NetConnect.ResponseMessage responseMessage = NetManager.getInstance().On_Message();
			if(responseMessage == null) break;
			LogUtils.out("====thread(render) proccess response:"+responseMessage.api);
			// API 401 closes the connection and calls kickOff; the message is not passed on to any
			// listener.
			if(responseMessage.api == 401){//force the user to exit
				try{
					throw new RuntimeException();
				}catch(Exception e){
					e.printStackTrace();
				}
				NetManager.getInstance().Close_Connection(true);
				kickOff();
				continue;
			}
			// API 123 is the heartbeat reply. It only resets the silence timer and is not passed
			// on to any listener.
			if(responseMessage.api == 123){//heart beat
				time_heart_beat_response_last = 0;
				continue;
			}
			// Every registered listener whose accept returns true gets the message. An exception
			// in one listener is logged and does not stop the others.
			for(NetConnect.SocketCallBack callBack : map.values()){
				try{
					if(callBack.accept(responseMessage.api)){
						callBack.socketCallBack(null, responseMessage);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		//if long time no heart beat response
		if(is_heart_beating){
			time_heart_beat_response_last += elapsedTime;
			if(time_heart_beat_response_last > 60000){
				LogUtils.out("heart beat long time no reponse!!");
				time_heart_beat_response_last = 0;
				is_heart_beating = false;//reconnect
				NetManager.getInstance().Close_Connection(true);
				connect(false);
			}
		}
		 // Heartbeats go out only while connected and after the player has a unique id. The
		 // countdown starts at 30000 ms; for example, frames of 16 ms reach zero after about 1875
		 // frames.
		 if(NetManager.getInstance() != null&&NetManager.getInstance().getStatus()&&ItemManager.getInstance()!= null&&ItemManager.getInstance().getUniqueId()!= null){
			time_heart_beat -= elapsedTime;
			if(time_heart_beat < 0){
				try {
					NetManager.getInstance().heartBeatRequest(null);
				} catch (Exception e) {
					e.printStackTrace();
					connectFailed();
				}
				time_heart_beat = 30*1000;
				is_heart_beating = true;//heart beat posted
			}
		 }
	}
	/**
	 * Countdown in milliseconds until the next heartbeat request.
	 */
	private long time_heart_beat = 30*1000;
	private boolean is_heart_beating = false;
	private long time_heart_beat_response_last = 0;
	
	public void kickOff(){
		LogUtils.out(">>>>>>>>>>>>>>>>>>>>>>>> kick off <<<<<<<<<<<<<<<<<<<<<<<<<<");
	}
	
	/**
	 * Scene ids: menu 0, level 1, matching 2, game 3, stage 4, and -1 for no scene or another
	 * drawable. gotoScene and socketCallBack use the same numbers.
	 */
	public int getCurrentSceneId(){
		if(currentDrawable == null) return -1;
		if(currentDrawable instanceof MenuScene){
			return 0;
		}else if(currentDrawable instanceof GameScene){
			return 3;
		}else if(currentDrawable instanceof MatchingScene){
			return 2;
		}else if(currentDrawable instanceof LevelScene){
			return 1;
		}else if(currentDrawable instanceof StageScene){
			return 4;
		}
		return -1;
	}
	
	@Override
	public void setCurrentDrawable(Drawable drawable){
		super.setCurrentDrawable(drawable);
		if(drawable instanceof MenuScene){
			hideFeatureGame();
			menu_scene.show();
		}else if(drawable instanceof StageScene){
			stage_scene.show();
		}else if(drawable instanceof MatchingScene){
			matching_scene.show(ItemManager.getInstance().is_win);
		}
	}	
	
	/**
	 * True when touch coordinates need rescaling from physical to logical size.
	 */
	boolean needScale = false;
	
	/**
	 * Fixes the logical height at 480 and derives the width from the aspect ratio, with a minimum
	 * width of 720. For 1280x720, rwidth is 480*1280/720 ≈ 853, so it is kept and the x scale is
	 * about 0.667. For 1024x768, rwidth would be 640, so the height becomes 720/640*480 = 540 and
	 * the width 720. Every scene and dialogStage must already exist.
	 */
	void resize(int w, int h) {   
		width = w;
		height = h;
		needScale = (height != 480);
		rheight = 480;
		rwidth = 1.0f * rheight * width / height;
		if(rwidth < 720){//force fixed resolution
			needScale = true;
			rheight = 1.0f * 720 / rwidth * rheight; //for custom resolution
			rwidth  = 720;
		}
		dialogStage.setSize(rwidth, rheight);
		loading.setSize(rwidth, rheight);
		menu_scene.setSize(rwidth, rheight);
		game_scene.setSize(rwidth, rheight);
		level_scene.setSize(rwidth, rheight);
		stage_scene.setSize(rwidth, rheight);
		matching_scene.setSize(rwidth, rheight);
		// MotionService scales map touch points into logical coordinates. They are 1 only when the
		// surface is already 480 high and wide enough.
		if(needScale){
			MotionService.xScale =  1.0f * rwidth  / width;
			MotionService.yScale =  1.0f * rheight / height;
		}else{
			MotionService.yScale = 1;
			MotionService.xScale = 1;
		}
		// Sprites are flagged to recommit after any size change.
		SpriteBase.forceNeedRecommit = true;
	};
	
    
	@Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        super.onSurfaceChanged(gl, w, h);
        resize(w, h);
        Log.w("tag", "on surface changed!!!!!");
    }
	
	@Override
	public void onSurfaceChanged(GL20 gl, int w, int h) {
		super.onSurfaceChanged(gl, w, h);
		resize(w, h);
		Log.w("tag", "on surface changed!!!!!");
	}
	
	@Override
    public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0, 0, 0, 0);		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
    
	@Override
    public void onDrawFrame(GL20 gl) {
		gl.glClearColor(0, 0, 0, 0);		
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

	/**
	 * Builds a fresh PVP rule each match from the server's ball layout, turn state and camp.
	 * contest_type is used as its difficulty.
	 */
	public void startPVPGame(boolean isFirst, List<PoolProto.CCBall> ballList, int state, int camp) {
		// Practice is always set to true here.
		RuleImplBase.isPractice = true;
		PVP8Ball rule = new PVP8Ball();
		rule.winner = -1;
		rule.difficulty = contest_type;
		rule.init_state = state;
		rule.init_camp = camp;
		rule.initBallPos(ballList, isFirst);
		VsaiRuleBase.not_ai_player_count = 2;//only 2 player from server
		LogUtils.out("init state: " + state + "  init_camp:" + camp);
		startGame(rule);
	}
	/**
	 * The level rule gets the table chosen in the level scene, and every other rule gets -1. The
	 * game is started before it becomes the current drawable.
	 */
	public void startGame(PoolRule rule){
		game_scene.setRule(rule);
		if(rule == level_rule){
			game_scene.setTables(level_scene.getTableIndex());
		}else{
			game_scene.setTables(-1);
		}
		game_scene.start();
		setCurrentDrawable(game_scene);
	}
	
	/**
	 * Only ids 0, 2 and 4 switch scenes; any other id is logged and ignored. Going to the menu
	 * also hides the platform feature view.
	 */
	public void gotoScene(int sceneId){
		LogUtils.out("goto scene: " + sceneId);
		switch(sceneId){
		case 2:
			setCurrentDrawable(matching_scene);
			break;
		case 0:
			hideFeatureGame();
			setCurrentDrawable(menu_scene);
			break;
		case 4:
			setCurrentDrawable(stage_scene);
			break;
		default:
			break;
		}
	}
	
	public static int gameTimes = 0;
	
	public static final int EVENT_STAGE_BASE = 0;
	public static final int EVENT_STAGE_ALL = 4;
	public static final int EVENT_LEAVE_IN_GAME = 5;
	public static final int EVENT_BONUS = 6;
	public static final int EVENT_BUTTON_SHOP = 7;
	
	static final String PREFS_NAME = "Setting";
	/**
	 * arcade_stage and arcade_level are updated only when the level data loads. nextLevel and
	 * saveScore depend on these values, so after a failed load they still describe the previous
	 * level.
	 */
	public void startGameInArcadeMode(int stage, int level){
		String data = LevelManager.getInstance().loadData(this, level, stage);
		if(level_rule.init(stage, level, data)){
			arcade_stage = stage;
			arcade_level = level;
			startGame(level_rule);
		}else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Main.this, "load data error..", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	private int arcade_level, arcade_stage;
	/**
	 * Turns a score into 1 to 3 stars. Stage 0 levels under 11 use limits of 25000 and 50000.
	 * Other levels with fewer than 11 balls use 35000 and 70000, and the rest use 50000 and 90000.
	 * For example, 60000 with 12 balls gives 2 stars. The level scene is given arcade_level-1 as
	 * the level index.
	 */
	public int saveScore(int score){
		int star_count = 0;
		if(arcade_stage == 0 && arcade_level < 11){
			if(score < 50000){
				if(score < 25000){
					star_count = 1;
				}else{
					star_count = 2;
				}
			}else{
				star_count = 3;
			}
		}else{
			if(level_rule.getBallCount() < 11){
				if(score < 70000){
					if(score < 35000){
						star_count = 1;
					}else{
						star_count = 2;
					}
				}else{
					star_count = 3;
				}
			}else{
				if(score < 90000){
					if(score < 50000){
						star_count = 1;
					}else{
						star_count = 2;
					}
				}else{
					star_count = 3;
				}
			}
		}
		if(level_scene != null){
			level_scene.saveScore(arcade_stage, arcade_level-1, score, star_count);
		}
		return star_count;
	}
	
	/**
	 * Stage levels stop at 30. Asking for level 31 only shows a toast and starts nothing.
	 */
	public void nextLevel(){
		if(arcade_level + 1 > 30){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Main.this, "You reached the max level of this stage.", Toast.LENGTH_LONG).show();
				}
			});
		}else startGameInArcadeMode(arcade_stage, arcade_level+1);
	}
	private boolean focus = false;
	/**
	 * Rebuilds the table and level panel for the current table index before showing the level
	 * scene.
	 */
	public void backToLevelLayer(){		
		level_scene.initTable();
		level_scene.initLevelPanel(level_scene.getTableIndex());
		setCurrentDrawable(level_scene);
	}
	
	public boolean guideShowed = false;
	public boolean guideVSOnlineShowed = false;
	public long free_count = 0;
	private PurchaseHelper purchaseHelper;
	
	/**
	 * Window focus alone decides whether sound plays. The stored flag is also read by onResume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.focus = hasFocus;
		if(focus){
			SoundManager.onResume();
		}else{
			SoundManager.onPause();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		savePreference();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(API_LEVEL > PLATFORM_API_LEVEL){
			Platform.onPause();
		}
		if(game_scene != null && game_scene == this.currentDrawable){
			game_scene.pause();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.out("on destroy");
		GamePreferences.dispose();
		SoundManager.dispose();
		if(API_LEVEL > PLATFORM_API_LEVEL){
			Platform.onDestroy();
		}
		NetManager.dispose();
		ItemManager.dispose();
		purchaseHelper.onDestroy();
		PoolHelper.onDestory();
		if(game_scene != null && game_scene == this.currentDrawable){
			if(game_scene.table.roundstate.state != PoolRule.STATE_END){
				menu_scene.saveScore(game_scene.table.roundstate.playerScore[0]);
			}
		}
		System.gc();
	}
	
	public void setAimOutLineVisible(boolean visible){
		if(game_scene != null){
			game_scene.show_aim_out_line = visible;
		}
	}
	
    /**
     * Sensor landscape, which allows both landscape directions, is used only when rotation is
     * enabled and the API level is 9 or higher. Every other case locks to plain landscape.
     */
    public  void setAutoRotation(boolean enable){
      try{
		if(enable){
			if(API_LEVEL >= 9){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}	
      }catch(Exception e){
    	  e.printStackTrace();
      }	
	}
    
    /**
     * The key includes today's date, so the flag is new each calendar day. A stored 1 means
     * today's free video was collected, and a missing key reads as 0.
     */
    public boolean IsTodayFreeVideoCollected(){
    	String key = "freeVideo" + GetCurrentDateString();
	    SharedPreferences setting = this.getSharedPreferences("Setting", MODE_PRIVATE);
	    int value = setting.getInt(key, 0);
    	return value == 1 ? true : false;
    }
    public void SetTodayFreeVideoCollected(){
    	String key = "freeVideo" + GetCurrentDateString();
	    SharedPreferences setting = this.getSharedPreferences("Setting", MODE_PRIVATE);
	    setting.edit().putInt(key, 1).commit();
    }
    
    // Returns today's date formatted as yyyy-MM-dd
    private String GetCurrentDateString() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDate =  sdf.format(Calendar.getInstance().getTime()); // Today
        Log.w("tag","taday is " + curDate);
        return curDate;
    }
    
	/**
	 * Reads every saved setting with its default, such as free count 3, sound on and music off. On
	 * the very first open, it writes isFirstOpen as false. The stored rated flag is then
	 * overridden: false on first open and true afterwards. Any exception is logged and leaves the
	 * remaining fields at their defaults.
	 */
	public void loadPreference(){
		LogUtils.out("=pool master load preference");
		try{
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SoundManager.setMusicOn(settings.getBoolean("Music", false));
			SoundManager.setSoundOn(settings.getBoolean("Sound", true));
			rated              = settings.getBoolean("rated", false);
			menu_scene.difficulty = settings.getInt("Difficulty", 0);
			menu_scene.show_aim_out_line = settings.getBoolean("ShowAimLine", false);
			game_scene.show_aim_out_line = menu_scene.show_aim_out_line;
			guideShowed= settings.getBoolean("Guided", false);
			guideVSOnlineShowed = settings.getBoolean("GuideVS", false);
			free_count = settings.getLong("FREEC",3);
			menu_scene.resetPitchons();
			menu_scene.isFirstOpen = settings.getBoolean("isFirstOpen", true);
			google_logined = settings.getBoolean("GoogleGames", false);
			if(menu_scene.isFirstOpen){
				settings.edit().putBoolean("isFirstOpen", false).commit();
				rated = false;
			}else rated = true;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Free count and isFirstOpen are not written here; saveCount and loadPreference store those.
	 */
	public void savePreference(){
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rated", rated);
		editor.putBoolean("Sound", SoundManager.isSoundOn());
		editor.putBoolean("Music", SoundManager.isMusicOn());
		editor.putBoolean("Guided", guideShowed);
		editor.putBoolean("GuideVS", guideVSOnlineShowed);
		editor.putInt("Difficulty", menu_scene.difficulty);
		editor.putBoolean("ShowAimLine", menu_scene.show_aim_out_line);
		editor.putBoolean("rotation", menu_scene.auto_rotation);
		editor.putBoolean("GoogleGames", google_logined);
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Chips are stored XORed with "chip".hashCode(), and a stored 0 means none. A decoded value
	 * below 0 or at 10000000 or above reads as 0.
	 */
	static final String CHIP_KEY = "XP";
	public int getChipCount(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int result = 0;
		int value = settings.getInt(CHIP_KEY, 0);
		if(value != 0){
			result = value^("chip".hashCode());
			if(result < 0 || result >= 10000000){
				result = 0;
			}
		}
		return result;
	}
	
	public void setChipCount(int chips){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(chips == 0){
			settings.edit().putInt(CHIP_KEY, 0).commit();
		}else{
			settings.edit().putInt(CHIP_KEY, chips^("chip".hashCode())).commit();
		}
	}
	
	static final String FREE_COUNT = "FREEC";
	/**
	 * Re-reads the stored count into free_count, with a default of 3, so the field and storage
	 * agree.
	 */
	public long loadCount(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		free_count = settings.getLong(FREE_COUNT, 3);
		return free_count;
	}
	
	public void saveCount(long count){
		free_count = count;
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(FREE_COUNT, free_count);
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Same value as handler code 8, so showToast(8, ...) opens the name dialog.
	 */
	protected static final int DIALOG_INPUT_NAME = 8;
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
		case DIALOG_INPUT_NAME:
			dialog = new DialogEditName(this);
			break;
		default:break;
		}
		return dialog;
	}
	
	public void flurryLogEvent(int type){
		try{
			if(type >= 1 && type <= 3){
				String eventName = "enterstage"+type;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Unlike CheckNetworkAccess, this asks for the active network of any type. A null active
	 * network gives false.
	 */
	public boolean isNetworkAccess(){
		try{
			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net_info = conn.getActiveNetworkInfo();
			if(net_info != null){
				return net_info.isConnected();
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The purchase waiting for server confirmation. It is kept so that a later login can resend it
	 * and the 112 reply can consume it.
	 */
	private Purchase purchase = null;
    /**
     * Returns false only for a null purchase or sku. Offline, it keeps the purchase and returns
     * true so that the next login resends it. Online, it looks up the sku's count and posts the
     * buy request to run on the next tick. An unknown sku sends nothing but still returns true.
     */
    public boolean sendPurchaseInfoToServerToVerifyAndConsume(Purchase purchase){

    	if(purchase == null) return false;
    	final String purchaseSku = purchase.getSku();
    	if(purchaseSku == null) return false;
    	Main.this.purchase = purchase;//must be set first!
    	if(!NetManager.getInstance().getStatus()){//wait see
    		return true;
    	}
    	for(int i=0;i<PurchaseHelper.sku_ids.length;i++){
    		if(purchaseSku.equals(PurchaseHelper.sku_ids[i])){
    			int purchase_type = PurchaseHelper.COUNT[i];
    			final  int count = purchase_type;
    		    final String order_id = purchase.getOrderId();
    		    final String package_name = purchase.getPackageName();
    		    final String token = purchase.getToken();
    		    final String developer_payload = purchase.getDeveloperPayload();
    		    LogUtils.out("<<<<<purchase detail:>>>>>" + "\norder_id: " + order_id + "\npackage_name: " + package_name +
    		                    "\nsku: " + 	  purchaseSku + 
    		                    "\ndeveloper payload: " + developer_payload);
    			try{
					postRunnable(new Runnable() {						
						@Override
						public void run() {
							try{
		    				NetManager.getInstance().buyItemRequest(count, order_id, package_name, purchaseSku, token, developer_payload , null);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
    			break;
    		}
    	}
    	return true;
    }
	
	public interface UnityAdsPlayFinishCallBack{
		public void OnUnityAdsFinish();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!purchaseHelper.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * itemId is expected to be a billing code from 100001 to 100012. Below API 8, toast 13 is
	 * shown instead.
	 */
	public void shopping(int itemId){
		if(API_LEVEL < 8){
			showToast(13, null);
		}else{
			mHandler.sendEmptyMessage(itemId);
		}
	}
	
	/**
	 * dialog_id is a MyHandler code. For example, 8 opens the name-entry dialog.
	 */
	public void popOriginalDialog(int dialog_id){
		mHandler.sendEmptyMessage(dialog_id);
	}

	/**
	 * Bottom banner area passed to the platform SDK with its show-feature-view message.
	 */
	private static final Rect FEATURE_VIEW_RECT_BOTTOM = new Rect(200, 400, 600, 480);
	
	/**
	 * Handler codes from 100 upward, kept apart from the toast codes 1 to 17 and the billing codes
	 * 100001 to 100012.
	 */
	private final int HANDLER_RATING                    = 100;
	private final int HANDLER_FEATURE_VIEW_SHOW         = 101;
	private final int HANDLER_FEATRUE_VIEW_HIDE         = 102;
	private final int HANDLER_MOREGAMES                 = 103;
	private final int HANDLER_FULL_SCREEN_SMALL_SHOW    = 105;
	private final int HANDLER_FULL_SCREEN_SMALLEXIT_SHOW= 106;
	private final int HANDLER_FULL_SCREEN_SMALL_HIDE = 107;
	private final int HANDLER_PREPARESOUND = 111;
	private final int HANDLER_PLATFORM_CREATE = 112;
	
	public Handler mHandler = new MyHandler();
	
	public void showFeatureGame(){
	}
	
	public void showFeatureScreen(long delayMilliSeconds){
	}
	
	/**
	 * Does nothing at or below PLATFORM_API_LEVEL; otherwise the hide runs through the handler.
	 */
	public void hideFeatureGame(){
		if(API_LEVEL <= PLATFORM_API_LEVEL) return;
			mHandler.sendEmptyMessage(HANDLER_FEATRUE_VIEW_HIDE);
	}
	
	public void hideFeatureScreen(){
		if(API_LEVEL <= PLATFORM_API_LEVEL) return;
		mHandler.sendEmptyMessage(HANDLER_FULL_SCREEN_SMALL_HIDE);
	}
	
	public void showFeatureScreenExit(){
	}
	
	public void ratingGame(){
		mHandler.sendEmptyMessage(HANDLER_RATING);
	}

	@Override
	public boolean accept(int api) {
		return api == 101 || api == 112;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(API_LEVEL > PLATFORM_API_LEVEL){
			if(Platform.isFullScreenSmallShowing() || Platform.isFullScreenShowing()){
				mHandler.sendEmptyMessage(HANDLER_FULL_SCREEN_SMALL_HIDE);
				return true;
			}
		}

		LogUtils.out("on key up: " + keyCode + "  " + KeyEvent.KEYCODE_BACK);

		if(KeyEvent.KEYCODE_BACK == keyCode){
			if(dialogStage != null)
				if(dialogStage.onKeyEvent(keyCode, event)){
					return true;
				}
			if(currentDrawable != null)
				if(currentDrawable.onKeyEvent(keyCode, event)){
					return true;
				}
		}
		LogUtils.out("on key up2");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Passed as the difficulty of PVP matches; -1 until set elsewhere.
	 */
	public int contest_type = -1;

	public void showFeatureScreen() {
	}
}
