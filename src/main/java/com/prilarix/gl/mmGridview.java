/*
 * Shows a full-screen grid of entries from DownPhoto.CanDown, each cell an icon with a "new" badge
 * and a caption. Tapping a cell records its package in SaveHasClickDBService, hides the badge and
 * opens the market details page for that package. onCreate builds the whole layout in code: a
 * close image that finishes the activity sits above the grid, on an asset background. The column
 * count from GridClus.getCls() sets both the grid columns and every cell size in the adapter,
 * which reads the mData list loaded once in onCreate.
 */
package com.prilarix.gl;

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

import com.prilarix.RateJar.DownPhoto;
import com.prilarix.RateJar.SaveHasClickDBService;
import com.prilarix.RateJar.untill;

import isTop.GridClus;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("NewApi")
public class mmGridview extends Activity {

	GridView gView;
	/**
	 * Entries loaded once in onCreate; each map is read by the keys "PackageName", "img" (a byte
	 * array), "imgdes" and "imgdesEN".
	 */
	private List<Map<String, Object>> mData;
	MainListViewAdapter adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, which comes at the end of onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// act must be set before the adapter's getView uses it to create views and read display
		// metrics.
		act = this;
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LinearLayout lLayout = new LinearLayout(this);

		gView = new GridView(this);

		ViewGroup.LayoutParams gViewLayoutParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// 设置GridView的布局参数，这里直接使用了AbsListView.LayoutParams父类中的属性
		gView.setLayoutParams(gViewLayoutParam);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Converts 5 density-independent pixels to pixels; for example, density 2.0 gives 10 px of
		// spacing.
		int space = (int) (5 * dm.density);
		gView.setVerticalSpacing(space);
		gView.setHorizontalSpacing(space);
		gView.setNumColumns(GridClus.getCls());

		gView.setGravity(Gravity.CENTER);
		gView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		// mData is assigned before setAdapter so that getCount sees the loaded size on the first
		// layout.
		mData = getData();
		adapter = new MainListViewAdapter();
		gView.setAdapter(adapter);

		DisplayMetrics dm2 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm2);

		// The close button's minimum size is a twelfth of the shorter screen side; for example,
		// 1080x1920 gives 90 px.
		int toshowbtsize = Math.min(dm2.widthPixels, dm2.heightPixels);
		ImageView bt_clear = new ImageView(this);
		bt_clear.setBackgroundDrawable(untill
				.getImageFromAssetsFile("bt_gvclear.png"));
		bt_clear.setAdjustViewBounds(true);
		bt_clear.setMinimumWidth(toshowbtsize / 12);
		bt_clear.setMinimumHeight(toshowbtsize / 12);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// In the vertical LinearLayout this gravity puts the button at the right edge, above the
		// grid.
		params.gravity = Gravity.RIGHT;
		bt_clear.setLayoutParams(params);
		bt_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		lLayout.setOrientation(LinearLayout.VERTICAL);
		lLayout.addView(bt_clear);
		lLayout.addView(gView);

		lLayout.setBackgroundDrawable(untill.getImageFromAssetsFile("morebg.jpg"));

		setContentView(lLayout);
	}

	/**
	 * Delegates to DownPhoto.CanDown with this activity; a null result is tolerated, because
	 * getCount then reports zero cells.
	 */
	private List<Map<String, Object>> getData() {
		return DownPhoto.CanDown(this);
	}

	/**
	 * The same object as this; the inner adapter uses it to create views and read metrics.
	 */
	Activity act;

	/**
	 * Reads mData directly, so list positions double as item ids.
	 */
	class MainListViewAdapter extends BaseAdapter {

		public int getCount() {

			return (mData != null) ? mData.size() : 0;
		}

		public Object getItem(int position) {
			// Has no bounds or null check and relies on the grid asking only for positions below
			// getCount.
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ListviewItemView listitemView;

			// Every call builds the cell and binds its click handler: a recycled view still shows
			// the item it was built for, so it is not reused.
			if (convertView == null) {
				convertView = new LinearLayout(act);
				listitemView = new ListviewItemView();

				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				((LinearLayout) convertView)
						.setOrientation(LinearLayout.VERTICAL);

				DisplayMetrics dm = new DisplayMetrics();
				act.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int canvasWidth = dm.widthPixels;
				int canvasHeight = dm.heightPixels;
				// Cell sizes come from the shorter screen side m and the column count n: container
				// m/(n+2), icon m/(n+3), badge m/(n+10) wide and m/(n+20) tall. For example,
				// m=1080 and n=4 give 180, 154 and 77x45.
				int min = Math.min(canvasWidth, canvasHeight);

				RelativeLayout rLyout = new RelativeLayout(act);
				RelativeLayout.LayoutParams con_param = new RelativeLayout.LayoutParams(
						min / (GridClus.getCls() + 2),
						min / (GridClus.getCls() + 2));
				rLyout.setLayoutParams(con_param);

				listitemView.TextV_new = new TextView(act);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						min / (GridClus.getCls() + 10),
						min / (GridClus.getCls() + 20));
				// Pins the badge to the container's top-right corner, over the icon.
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				listitemView.TextV_new.setLayoutParams(lp);
				listitemView.TextV_new.setBackground(untill
						.getImageFromAssetsFile("grid_new_image.png"));

				// The badge stays visible only for packages the store has not recorded as clicked.
				if (new SaveHasClickDBService(act.getApplicationContext())
						.hasExist(
								(String) mData.get(position).get("PackageName"),
								act.getApplicationContext())) {
					listitemView.TextV_new.setVisibility(View.GONE);
				}

				listitemView.imageView = new ImageView(act);

				// An entry without "img" bytes, or with bytes that do not decode, gets no icon
				// background; the cell is still laid out.
				if (mData.get(position).get("img") != null) {
					Drawable da = Drawable
							.createFromStream(new ByteArrayInputStream(
									(byte[]) mData.get(position).get("img")),
									"photo");
					// Bounds are set only on a decoded drawable; a failed decode passes null as
					// the background.
					if (da != null)
						da.setBounds(0, 0, 0, 0);
					listitemView.imageView.setBackgroundDrawable(da);
				}

				listitemView.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				con_param = new RelativeLayout.LayoutParams(min
						/ (GridClus.getCls() + 3),
						min / (GridClus.getCls() + 3));

				con_param.addRule(RelativeLayout.CENTER_IN_PARENT);
				listitemView.imageView.setLayoutParams(con_param);
				rLyout.addView(listitemView.imageView);
				// Added after the icon, so the badge is drawn on top of it.
				rLyout.addView(listitemView.TextV_new);

				listitemView.TextV = new TextView(act);
				LinearLayout.LayoutParams txt_param = new LinearLayout.LayoutParams(
						min / (GridClus.getCls() + 2),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listitemView.TextV.setGravity(Gravity.CENTER);
				listitemView.TextV.setLayoutParams(txt_param);
				listitemView.TextV.setTextColor(Color.parseColor("#ffffff"));

				// A Chinese default locale uses "imgdes" and any other locale uses "imgdesEN".
				if ("zh".equals(Locale.getDefault().getLanguage())) {
					listitemView.TextV.setText((String) mData.get(position).get(
							"imgdes"));
				} else
					listitemView.TextV.setText((String) mData.get(position)
							.get("imgdesEN"));

				((ViewGroup) convertView).addView(rLyout);

				((ViewGroup) convertView).addView(listitemView.TextV);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The badge is hidden at once, and the save below makes later builds of
						// this cell hide it too.
						listitemView.TextV_new.setVisibility(View.GONE);

						SaveHasClickDBService db = new SaveHasClickDBService(
								act.getApplicationContext());
						db.saveAppnameTxt((String) mData.get(position).get(
								"PackageName"), act.getApplicationContext());
						db.close();

						Uri uri = Uri.parse("market://details?id="
								+ mData.get(position).get(
										"PackageName"));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// With no activity to handle the market URI nothing opens, but the click
						// is already recorded.
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				});

				// The holder is stored on the view as its tag.
				convertView.setTag(listitemView);

			} else {
				// Drops the recycled view; calling with null takes the build branch above.
				convertView = getView(position, null, parent);
			}

			return convertView;
		}
	}

	/**
	 * Holds one cell's views; the click handler captures it to hide the badge.
	 */
	class ListviewItemView {

		ImageView imageView;
		TextView TextV;
		TextView TextV_new;
	}

}
