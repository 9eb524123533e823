/*
 * Builds a floating button added straight to the WindowManager: a RelativeLayout holding an image
 * button and a count badge, wrapped in the caller's LinearLayout. It is placed at the left edge,
 * halfway down the screen. The window manager and outer layout are kept in static fields so
 * floatService can remove the same view later. returnFlag records whether a click has already
 * removed it. Touches drag the window by rewriting wmParams and calling updateViewLayout, while a
 * click sets returnFlag to "Y", removes the overlay and opens mysildeListview; the badge number
 * comes from setshareCount.
 */
package com.prilarix.RateJar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class myFloatwind {

	/**
	 * Static and overwritten by each createFloatView call, so floatService.onDestroy works on the
	 * most recent overlay.
	 */
	static WindowManager mWindowManager = null;
	static LinearLayout mFloatLayout = null;
	WindowManager.LayoutParams wmParams = null;
	/**
	 * Both click listeners set "Y" before removing the layout, and floatService.onDestroy removes
	 * it only while this is "N".
	 */
	public static String returnFlag = "N";
	
	public void createFloatView(final Activity act, WindowManager w,
			LinearLayout lay) {

		mFloatLayout = lay;
		mWindowManager = w;

		wmParams = new WindowManager.LayoutParams();
		// Apps targeting API 26 and later must use TYPE_APPLICATION_OVERLAY for such windows;
		// older versions take TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= 26) {
			wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		wmParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE lets key input, and touches outside the button, reach the app
		// underneath.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;

		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sizes derive from the shorter side so they match in portrait and landscape; on a
		// 1080x1920 screen the container is 1080/7 = 154 px and the image 0.9 * 135 = 121 px.
		int sc = Math.min(dm.widthPixels, dm.heightPixels);
		wmParams.x = 0;
		wmParams.y = dm.heightPixels / 2;
		wmParams.width = 200;
		wmParams.height = 80;
		// The fixed 200x80 above is overwritten, so the window wraps its content.
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// 先新建一个悬浮的RelativeLayout
		mFloatView = new RelativeLayout(act);
		mFloatView.setClickable(true);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(sc
				/ 7, sc / 7);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mFloatView.setLayoutParams(lp2);

		// 添加Base translucent view for BT.底色透明的View
		ImageButton ib = new ImageButton(act);
		mFloatView.addView(ib);
		ib.setBackgroundColor(Color.parseColor("#00000000"));
		// The asset drawable replaces the transparent color set on the line before.
		ib.setBackgroundDrawable(untill.getImageFromAssetsFile("mySidebarbt.png"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (0.9 * (sc / 8)), (int) (0.9 * (sc / 8)));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		ib.setLayoutParams(lp);

		ib.setClickable(true);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnFlag = "Y";
				mWindowManager.removeView(mFloatLayout);
				Intent intent = new Intent();
				intent.setClass(act, mysildeListview.class);
				act.startActivity(intent);
			}
		});
		ib.setOnTouchListener(new ImageButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press feedback: a translucent white background while held, cleared on release or
				// cancel.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mFloatView.setBackgroundColor(Color
							.parseColor("#70ffffff"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mFloatView.setBackgroundColor(Color
							.parseColor("#00000000"));
					break;
				}
				// The clickable image takes the touch from the drag listener below, so it moves
				// the button the same way; returning false keeps its click.
				wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth() / 2;
				wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight() / 2 - 25;
				mWindowManager.updateViewLayout(mFloatLayout, wmParams);
				return false;
			}
		});

		// 添加提示按钮
		badge = new TextView(act);
		// Sits in the top-right corner, about half the image's size, over the button.
		mFloatView.addView(badge);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				(int) (0.5 * (sc / 8)), (int) (0.5 * (sc / 8)));
		lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		badge.setGravity(Gravity.CENTER);
		badge.setLayoutParams(lp3);
		badge.setTextColor(Color.parseColor("#ffffff"));
		badge.setBackgroundDrawable(untill.getImageFromAssetsFile("circle.png"));
		
		// The download runs with untill.act rather than act. The badge is counted right away from
		// stored data and counted again once DownPhoto reports it has finished.
		DownPhoto pht=new DownPhoto();
		pht.DownloadPng(untill.act);
		pht.setOnDownLoadFinishLitener(new DownPhoto.OnDownLoadFinishLitener() {
			@Override
			public void onFinish(boolean isOk) {
				setshareCount.getsharecount(untill.act, badge);
			}
		});
		setshareCount.getsharecount(untill.act, badge);

		// 添加动画提醒
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// Pulses from 80% to full size around the centre, 1 s per run, three runs in all (one plus
		// two repeats).
		scaleAnimation.setDuration(1000);
		scaleAnimation.setRepeatCount(2);
		mFloatView.setAnimation(scaleAnimation);
		scaleAnimation.startNow();
		
		// 按钮放入浮动图层
		mFloatLayout.addView(mFloatView);
		// The layout must be in the window before the touch listeners can call updateViewLayout on
		// it.
		mWindowManager.addView(mFloatLayout, wmParams);
		// Measuring with UNSPECIFIED gives the container a measured size at once, which the drag
		// maths reads before any layout pass.
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED));
		// 浮动按钮移动的效果
		mFloatView.setOnTouchListener(new RelativeLayout.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Centres the button under the finger and 25 px above it; a touch at (500, 800) on
				// a 154 px button gives x = 423, y = 698.
				wmParams.x = (int) event.getRawX()
						- mFloatView.getMeasuredWidth() / 2;
				wmParams.y = (int) event.getRawY()
						- mFloatView.getMeasuredHeight() / 2 - 25;

				mWindowManager.updateViewLayout(mFloatLayout, wmParams);
				return false;
			}
		});
		mFloatView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null layout makes the click do nothing; otherwise the overlay is removed and
				// the grid opens from the act captured at creation.
				if (mFloatLayout != null) {
					returnFlag = "Y";
					mWindowManager.removeView(mFloatLayout);

					Intent intent = new Intent();
					intent.setClass(act, mysildeListview.class);
					act.startActivity(intent);
				}
			}
		});

	}

	/**
	 * On IOException the bitmap stays null, and a BitmapDrawable with no bitmap is returned.
	 */
	private Drawable getImageFromAssetsFile(Context context, String fileName) {
		Bitmap bitmap = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmapToDrawble(bitmap, context);
	}

	@SuppressLint("NewApi")
	public static Drawable bitmapToDrawble(Bitmap pBitmap, Context context) {
		Resources res = context.getResources();
		return new BitmapDrawable(res, pBitmap);
	}

	// 浮动图标
	RelativeLayout mFloatView;
	TextView badge;
	
}
