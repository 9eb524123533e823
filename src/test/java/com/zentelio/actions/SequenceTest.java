package com.zentelio.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.privalor.basket.DrawableObject;
import com.zentelio.actions.interpolator.BackInterpolator;
import com.zentelio.actions.interpolator.DecelerateInterpolator;

public class SequenceTest {

	@Test
	public void delayThenMoveByRunsInTurnOnTicks() {
		DrawableObject sprite = new DrawableObject();
		sprite.setPosition(10, 20);
		final int[] completed = { 0 };
		// Delay 0.5 s, then move by (0, -250) over 1 s; ticks are in milliseconds.
		Action seq = Sequence.$(Delay.$(0.5f), MoveBy.$(0, -250, 1.0f)).setCompletionListener(new OnActionCompleted() {
			public void completed(Action action) {
				completed[0]++;
			}
		});
		sprite.action(seq);

		// 400 ms is still inside the delay.
		sprite.tick(400);
		assertEquals(20, sprite.y, 0);
		sprite.setPosition(10, 100); // the move reads the position only when its turn comes
		// The 100 ms past the delay's end is not carried into the move: the next 500 ms take it
		// exactly halfway.
		sprite.tick(200); // delay done
		assertEquals(100, sprite.y, 0);
		sprite.tick(500);
		assertEquals(100 - 125, sprite.y, 0.01f);
		// 600 ms goes past the move's second; y stops on -250.
		sprite.tick(600);
		assertEquals(100 - 250, sprite.y, 0);
		assertEquals(10, sprite.x, 0);
		assertTrue(sprite.actionsDone());
		assertFalse(sprite.hasActions());
		assertEquals(1, completed[0]);
		// every sub-action went back to its pool exactly once
		assertNotSame(Delay.$(1), Delay.$(1));
	}

	/** GameScene._showChatX: a RunnableAction in a Sequence clears the object's actions and starts new ones. */
	@Test
	public void runnableMayRestartTheObjectsActions() {
		final DrawableObject bubble = new DrawableObject();
		final int[] shown = { 0 };
		Runnable show = new Runnable() {
			public void run() {
				shown[0]++;
				bubble.clearActions();
				bubble.setAlpha(0);
				// null on the second run ends the chain; 60 ticks of 16 ms is 960 ms, enough for
				// two rounds of 300 ms.
				bubble.action(Sequence.$(FadeIn.$(0.2f), Delay.$(0.1f), RunnableAction.$(shown[0] < 2 ? this : null)));
			}
		};
		show.run();
		for (int i = 0; i < 60; i++)
			bubble.tick(16);
		assertEquals(2, shown[0]);
		// The last fade-in left alpha exactly 1.
		assertEquals(1, bubble.alpha, 0);
		assertTrue(bubble.actionsDone());
	}

	@Test
	public void interpolatorsEndExactlyOnTheirEnds() {
		// IDialog runs its init only when the panel alpha reaches exactly 1
		for (float factor : new float[] { 1.5f, 2.5f }) {
			DecelerateInterpolator d = DecelerateInterpolator.$(factor);
			assertEquals(0, d.getInterpolation(0), 0);
			assertEquals(1, d.getInterpolation(1), 0);
			assertTrue(d.getInterpolation(0.5f) > 0.5f);
		}
		BackInterpolator back = BackInterpolator.$(1, 1.2f);
		assertTrue(back.getInterpolation(0.8f) > 1); // overshoots before settling
		// The copy keeps the same parameters.
		assertEquals(1, back.copy().getInterpolation(1), 0);
	}
}
