/*
 * Draws each theme onto a RecordingCanvas the size of the test display and checks the draw list. A
 * drawable is identified by matching each record's centre pixel against the centre pixel of the
 * decoded drawable. The tests check which bitmaps appear, how often, and where the background
 * lands for a given home-screen offset. The blank theme is checked on a real bitmap instead, and
 * the last test switches the resources to landscape before rebuilding.
 */
package com.sylerex.livewallpaper.moonfestival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveThemeTest {

	private static final int[] LEAVES = { R.drawable.leaf1, R.drawable.leaf2, R.drawable.leaf3, R.drawable.leaf4 };
	private static final int[] STARS = { R.drawable.star1, R.drawable.star2, R.drawable.star3, R.drawable.star4,
			R.drawable.star5, R.drawable.star6 };

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Tells drawables apart by their centre pixel, so the counts below rely on each drawable
	 * having a distinct centre colour.
	 */
	private int colourOf(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private RecordingCanvas screen() {
		return new RecordingCanvas(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}

	/**
	 * Each of the four leaf drawables must be drawn exactly twice, eight leaves in all.
	 */
	private void assertEachTwice(RecordingCanvas canvas) {
		for (int leaf : LEAVES) {
			assertEquals(2, canvas.count(colourOf(leaf)));
		}
	}

	@Test
	public void defaultThemeDrawsBackgroundEightLeavesSixStarsAndPans() {
		LiveThemeDefault theme = new LiveThemeDefault(context);
		RecordingCanvas canvas = screen();

		theme.draw(canvas, 0f);

		// One background record, then eight leaves and six stars; the background being at index 0
		// means it is drawn before the rest.
		assertEquals(1 + 8 + 6, canvas.draws.size());
		RecordingCanvas.Draw background = canvas.draws.get(0);
		assertEquals(colourOf(R.drawable.background_p), background.colour);
		assertEquals(0f, background.x, 0.01f);
		assertEachTwice(canvas);
		for (int star : STARS) {
			assertEquals(1, canvas.count(colourOf(star)));
		}

		// At offset 1 the background slides left by its whole overhang, which is its width less
		// the 320 pixel portrait screen width.
		int pan = background.bitmap.getWidth() - 320;
		assertTrue(pan > 0);
		canvas.draws.clear();
		theme.draw(canvas, 1f);
		assertEquals(-pan, canvas.draws.get(0).x, 0.01f);
	}

	@Test
	public void leavesThemeDrawsBackgroundAndEightLeaves() {
		RecordingCanvas canvas = screen();

		new LiveThemeLeaves(context).draw(canvas, 0.5f);

		assertEquals(1 + 8, canvas.draws.size());
		assertEquals(colourOf(R.drawable.background_p), canvas.draws.get(0).colour);
		assertEachTwice(canvas);
	}

	@Test
	public void blankThemeDrawsBlack() {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);

		new LiveThemeBlank(context).draw(new Canvas(bitmap), 0f);

		assertEquals(Color.BLACK, bitmap.getPixel(16, 16));
	}

	@Test
	public void configurationChangeRebuildsForLandscape() {
		LiveThemeDefault theme = new LiveThemeDefault(context);
		// With the land qualifier the display turns to 470 wide, and the rebuilt landscape
		// background comes out 640 wide, twice 320.
		RuntimeEnvironment.setQualifiers("land");

		theme.onConfigurationChanged(true);
		RecordingCanvas canvas = screen();
		theme.draw(canvas, 0f);

		assertEquals(1 + 8 + 6, canvas.draws.size());
		RecordingCanvas.Draw background = canvas.draws.get(0);
		assertEquals(colourOf(R.drawable.background_l), background.colour);
		assertEquals(470, canvas.getWidth());
		assertEquals(2 * 320, background.bitmap.getWidth());
		// the first star's landscape spot is (0.3 * width, -10)
		assertEquals(1, canvas.count(colourOf(R.drawable.star1)));
		for (RecordingCanvas.Draw draw : canvas.draws) {
			if (draw.colour == colourOf(R.drawable.star1)) {
				assertEquals(0.3f * 470, draw.x, 0.01f);
				assertEquals(-10f, draw.y, 0.01f);
			}
		}
	}
}
