// Stand-in for the outside multiplayer and sign-in library's BaseActivity (com.doodle.realmultiplayer):
// only what Main uses of it, the device's SDK level, on top of the engine's GameActivity.
package com.doodle.realmultiplayer;

import android.os.Build;

import com.privalor.basket.GameActivity;

public class BaseActivity extends GameActivity {
	public static final int API_LEVEL = Build.VERSION.SDK_INT;
}
