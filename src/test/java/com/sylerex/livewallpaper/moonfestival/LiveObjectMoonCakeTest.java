/*
 * Runs one moon cake on a 400 by 1000 screen for up to 2000 frames, recording each draw. It checks
 * that the cake stays opaque down to y 650, fades somewhere below that, and restarts above the top
 * at full alpha.
 */
package com.sylerex.livewallpaper.moonfestival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveObjectMoonCakeTest {

	@Test
	public void fallsFadesAndComesBackOpaqueAboveTheTop() {
		LiveObjectMoonCake cake = new LiveObjectMoonCake(400, 1000,
				Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		RecordingCanvas canvas = new RecordingCanvas(400, 1000);

		// lastY starts at the most negative float, so the first frame can never count as a
		// restart.
		float lastY = -Float.MAX_VALUE;
		boolean faded = false;
		for (int frame = 0; frame < 2000; frame++) {
			cake.updataParameters();
			canvas.save();
			cake.draw(canvas);
			canvas.restore();
			// Each frame adds exactly one record, so the frame index picks that frame's draw.
			RecordingCanvas.Draw draw = canvas.draws.get(frame);
			if (draw.y < lastY) {
				// back above the top, opaque again, after fading past 65% of the height
				assertTrue(faded);
				assertTrue(draw.y < 0);
				assertEquals(255, draw.alpha);
				return;
			}
			if (draw.y <= 650) {
				assertEquals(255, draw.alpha);
			} else if (draw.alpha < 255) {
				faded = true;
			}
			lastY = draw.y;
		}
		throw new AssertionError("the moon cake never came back to the top");
	}
}
