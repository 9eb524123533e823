/*
 * Counts listed apps the user has not yet tapped and shows that number on the given badge. Rows
 * load from DBService, opened with the version stored under "VERSIONCount" in the "CountSave"
 * preferences (default "8"). Any row whose PackageName SaveHasClickDBService already holds is then
 * subtracted. A null badge skips all of this, and 0 is returned.
 */
package com.prilarix.RateJar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class setshareCount {
	private static List<Map<String, Object>> mData;
	public static int getsharecount(Activity act, TextView btNoLook) 
	{

		SharedPreferences prefs = act.getApplicationContext().getSharedPreferences("CountSave", Context.MODE_PRIVATE);
		String VCount = prefs.getString("VERSIONCount", "8");
		int fCount = 0;
		if(btNoLook!=null)
		{
			// Hidden first, so every early return below leaves the badge hidden.
			btNoLook.setVisibility(View.GONE);

			SaveHasClickDBService mdb = new SaveHasClickDBService(act.getApplicationContext());
			DBService dbService = null;
			int clicked =0; 
			try{
				// Integer.valueOf throws on a non-numeric stored value, and the catch turns that,
				// like any load failure, into 0.
				dbService = new DBService(act.getApplicationContext(), Integer.valueOf(VCount));
				mData = dbService.getRes(act.getApplicationContext(), false);
				if (mData == null) {
					return 0;
				}
				fCount =mData.size();
			}
			catch (Exception e){
				return 0;
			}
			try{
				for(int i=0;i<mData.size();i++)
				{
					if (mdb.hasExist((String) mData.get(i).get("PackageName"), act.getApplicationContext()))
					{
						clicked ++;
					}
				}
				// For example, 8 rows with 3 tapped show "5"; a result of 0 or less hides the
				// badge.
				fCount -= clicked;
				mdb.close();
				if (fCount<=0)
				{
					btNoLook.setVisibility(View.GONE);
				}
				else
				{
					btNoLook.setVisibility(View.VISIBLE);
					btNoLook.setText(String.valueOf(fCount));
				}
			}
			catch (Exception e){
			}
			


		}
		// If the tap loop throws, the full row count is returned while the badge stays hidden.
		return fCount;
	}
}
