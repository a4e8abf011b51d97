package com.sylerex.livewallpaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A moving object of a live theme, sized to the screen it is drawn on. The theme calls
 * updataParameters and then draw once per frame.
 */
public abstract class AbLiveObject {

	protected int mWidth;
	protected int mHeight;
	private Bitmap mBitmap;

	public AbLiveObject(int width, int height, Bitmap bitmap) {
		mWidth = width;
		mHeight = height;
		mBitmap = bitmap;
	}

	public abstract void updataParameters();

	public abstract void draw(Canvas canvas);

	/**
	 * Releases the bitmap, so the object must not be drawn afterwards.
	 */
	public void destory() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
