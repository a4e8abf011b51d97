/*
 * Decodes a drawable and applies a matrix to it in one step, recycling the decoded bitmap once the
 * transformed copy exists.
 */
package com.sylerex.livewallpaper.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public final class Utils {

	private Utils() {
	}

	/**
	 * Decodes the drawable and returns it transformed by the matrix.
	 */
	public static Bitmap scaleBitmap(Resources res, int resId, Matrix matrix) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can hand back the same bitmap when the matrix leaves it unchanged;
		// recycling it then would free the result.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
