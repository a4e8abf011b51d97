package com.sylerex.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * A scene that the wallpaper engine draws: a background that pans with the home-screen offset and
 * whatever the theme puts over it.
 */
public abstract class AbLiveTheme {

	protected Context mContext;
	protected int mWidth;
	protected int mHeight;
	protected Bitmap mBackground;
	/** How far the background reaches past the right edge of the screen. */
	protected float mDiffx;

	public AbLiveTheme(Context context) {
		mContext = context;
	}

	/**
	 * Loads the background scaled to the screen height, keeping its aspect ratio, and replaces an
	 * earlier one. filter smooths the scaling.
	 */
	protected void initBG(int resId, int width, int height, boolean filter) {
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
		int scaledWidth = Math.max(width, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
		Bitmap background = Bitmap.createScaledBitmap(bitmap, scaledWidth, height, filter);
		if (background != bitmap) {
			bitmap.recycle();
		}
		if (mBackground != null) {
			mBackground.recycle();
		}
		mBackground = background;
		mDiffx = scaledWidth - width;
	}

	protected void drawCanvas(Canvas canvas, Bitmap bitmap, float x, float y, float scale, float degrees) {
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(degrees);
		m.postTranslate(x, y);
		canvas.drawBitmap(bitmap, m, null);
	}

	public void destory() {
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
	}

	public abstract void onConfigurationChanged(boolean isLand);

	/**
	 * offset runs from 0 (leftmost home screen) to 1 (rightmost).
	 */
	public abstract void draw(Canvas canvas, float offset);

	public abstract void onTouchEvent(MotionEvent event);
}
