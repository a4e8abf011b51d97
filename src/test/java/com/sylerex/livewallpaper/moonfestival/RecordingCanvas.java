/*
 * Canvas that records bitmap draws made with a matrix instead of painting them, so tests can count
 * and locate what a theme drew.
 */
package com.sylerex.livewallpaper.moonfestival;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each bitmap drawn with a matrix: its centre colour, where its origin lands and its alpha.
 */
class RecordingCanvas extends Canvas {

	static class Draw {
		Bitmap bitmap;
		int colour;
		float x;
		float y;
		int alpha;
	}

	final List<Draw> draws = new ArrayList<Draw>();

	RecordingCanvas(int width, int height) {
		super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		// Combines the canvas's current matrix with the draw's own, so a save followed by a
		// translate or scale around the draw still yields the on-screen origin.
		Matrix total = new Matrix(getMatrix());
		total.preConcat(matrix);
		float[] values = new float[9];
		total.getValues(values);
		Draw draw = new Draw();
		draw.bitmap = bitmap;
		draw.colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		draw.x = values[Matrix.MTRANS_X];
		draw.y = values[Matrix.MTRANS_Y];
		// A null paint counts as fully opaque.
		draw.alpha = paint == null ? 255 : paint.getAlpha();
		draws.add(draw);
	}

	int count(int colour) {
		int n = 0;
		for (Draw draw : draws) {
			if (draw.colour == colour) {
				n++;
			}
		}
		return n;
	}
}
