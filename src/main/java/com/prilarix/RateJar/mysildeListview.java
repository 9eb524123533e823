package com.prilarix.RateJar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import isTop.GridClus;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("NewApi")
public class mysildeListview extends Activity {
	GridView gView;
	MainListViewAdapter adapter;
	private List<Map<String, Object>> mData;
	Activity act;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		act = this;

		LinearLayout layout = new LinearLayout(this);

		gView = new GridView(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 5 dp converted to pixels; a density-3 screen gets 15 px.
		int space = (int) (dm.density * 5f);
		gView.setVerticalSpacing(space);
		gView.setHorizontalSpacing(space);
		gView.setNumColumns(GridClus.getCls());
		gView.setGravity(Gravity.CENTER);
		gView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// mData may be null, in which case getCount returns 0 and the grid stays empty.
		mData = DownPhoto.CanDown(this);
		adapter = new MainListViewAdapter();

		gView.setAdapter(adapter);

		DisplayMetrics dm2 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm2);
		int sc = Math.min(dm2.widthPixels, dm2.heightPixels);
		ImageView btclear = new ImageView(this);
		btclear.setBackgroundDrawable(untill.getImageFromAssetsFile("bt_gvclear.png"));
		
		btclear.setAdjustViewBounds(true);
		// At least a twelfth of the shorter side, e.g. 90 px when that side is 1080.
		btclear.setMinimumWidth(sc/12);
		btclear.setMinimumHeight(sc/12);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		btclear.setLayoutParams(lp);
		btclear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this activity closes.
				finish();
			}
		});
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gView.setLayoutParams(lp2);
		gView.setPadding(0, 0, 0, 0);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(btclear);
		layout.addView(gView);

		layout.setBackgroundDrawable(untill.getImageFromAssetsFile("morebg.jpg"));

		this.setContentView(layout);
	}

	/**
	 * GridView的适配器类
	 * 
	 * 
	 */
	class MainListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mData != null) {
				return mData.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since rows carry no separate key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Every call builds a new cell: a recycled view still shows the item it was built for,
			// so it is not reused.
			if (convertView == null) {
				convertView = new LinearLayout(act);
				final ListviewItemView ListitemView = new ListviewItemView();
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				
				((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
				DisplayMetrics dm = new DisplayMetrics();
				act.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int sc = Math.min(dm.widthPixels, dm.heightPixels);
				RelativeLayout iconLayout = new RelativeLayout(act);
				// With 3 columns and a 1080 px shorter side, the icon box is 1080/5 = 216 px, the
				// image 1080/6 = 180 px and the marker 1080/13 = 83 by 1080/23 = 46 px.
				iconLayout.setLayoutParams(new RelativeLayout.LayoutParams(sc / (GridClus.getCls()+2), sc / (GridClus.getCls()+2)));

				// 未点击过的新标志
				ListitemView.TextV_new = new TextView(act);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(sc / (GridClus.getCls()+10), sc / (GridClus.getCls()+20));
				lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ListitemView.TextV_new.setLayoutParams(lp2);

				ListitemView.TextV_new.setBackground(untill.getImageFromAssetsFile("grid_new_image.png"));
				// Each cell opens its own helper to check whether its package has been tapped
				// before; a tapped package hides the marker.
				boolean clicked = new SaveHasClickDBService(act.getApplicationContext()).hasExist(
						(String) mData.get(position).get("PackageName"),
						act.getApplicationContext());

				if (clicked) {
					ListitemView.TextV_new.setVisibility(View.GONE);
				}

				ListitemView.imageView = new ImageView(act);
				// Image bytes are decoded into the background. Without "img", or with bytes that
				// do not decode, the cell has no image.
				if (mData.get(position).get("img") != null) {
					Drawable d = null;

					ByteArrayInputStream input = new ByteArrayInputStream(
							(byte[]) mData.get(position).get("img"));

					d = Drawable.createFromStream(input, "photo");
					if (d != null)
						d.setBounds(0, 0, 0, 0);

					ListitemView.imageView.setBackgroundDrawable(d);
				}
				ListitemView.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sc / (GridClus.getCls()+3), sc / (GridClus.getCls()+3));
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);

				ListitemView.imageView.setLayoutParams(lp);
				iconLayout.addView(ListitemView.imageView);
				iconLayout.addView(ListitemView.TextV_new);
				// 得到控件
				ListitemView.TextV = new TextView(act);
				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(sc / (GridClus.getCls()+2), LinearLayout.LayoutParams.WRAP_CONTENT);
				
				ListitemView.TextV.setGravity(Gravity.CENTER);
				ListitemView.TextV.setLayoutParams(lp3);
				ListitemView.TextV.setTextColor(Color.parseColor("#ffffff"));

				// 设置控件的数据
				if("zh".equals(Locale.getDefault().getLanguage())){
					ListitemView.TextV.setText((String) mData.get(position).get("imgdes"));
				}else{
					ListitemView.TextV.setText((String) mData.get(position).get("imgdesEN"));
				}

				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
					
						// The marker hides at once, and saving the tap keeps it hidden in later
						// builds and lowers the badge count in setshareCount.
						ListitemView.TextV_new.setVisibility(View.GONE);

						SaveHasClickDBService mDBService = new SaveHasClickDBService(act.getApplicationContext());
						mDBService.saveAppnameTxt((String) mData.get(position).get("PackageName"), act.getApplicationContext());
						mDBService.close();
						Uri uri = Uri.parse("market://details?id=" + mData.get(position).get("PackageName"));
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(it);
						} catch (ActivityNotFoundException e) {
						}
					}
				});

				((LinearLayout) convertView).addView(iconLayout);
				((LinearLayout) convertView).addView(ListitemView.TextV);
				convertView.setTag(ListitemView);

			} else {
				convertView = getView(position, null, parent);
			}

			// 最后返回这个View
			return convertView;
		}
	}

	/**
	 * 自定义控件集合
	 * 
	 * 
	 */
	class ListviewItemView {
		/**
		 * Caption under the icon; TextV_new is the "new" marker and imageView holds the app image.
		 */
		TextView TextV;
		TextView TextV_new;
		ImageView imageView;
	}
}
