/*
 * Checks that a press and a release arriving before one logic frame still give a child both the
 * begin and the over of a motion, in order. processMotionEvent queues the raw events, then
 * onLogicFrame hands them to a Handler whose onTouchDown starts the motion on the child. The seen
 * list records every callback as a string, so the assertion checks both which callbacks ran and
 * their order.
 */
package com.privalor.basket;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.privalor.basket.interfaces.Motionable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionServiceTest {
	@Test
	public void aTapWithinOneLogicFrameStartsAndEndsAMotion() {
		final List<String> seen = new ArrayList<String>();
		final Motionable child = new Motionable() {
			public boolean isInside(float x, float y) { return true; }
			public void onMotionBegin(int id, float x, float y) { seen.add("begin " + x + "," + y); }
			public void onMotionMove(int id, float x, float y) { seen.add("move"); }
			public void onMotionOver(int id, float x, float y) { seen.add("over " + x + "," + y); }
			public void onMotionCancel(int id) { seen.add("cancel"); }
		};
		// Both events use time 10 and position (30, 40), so the begin and over entries both carry
		// 30.0,40.0.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, 10, action, 30, 40, 0);
			MotionService.processMotionEvent(e);
			e.recycle();
		}
		// As a layer does: the press starts a motion on the child under it.
		MotionService.onLogicFrame(new MotionService.Handler() {
			public void onTouchDown(int pointerId) { MotionService.startMotion(pointerId, child); }
			public void onTouchUp(int pointerId) { seen.add("up"); }
		});
		// The list holds exactly three entries, so neither move nor cancel reached the child, and
		// the handler's up comes before the child's over.
		assertEquals(Arrays.asList("begin 30.0,40.0", "up", "over 30.0,40.0"), seen);
	}
}
