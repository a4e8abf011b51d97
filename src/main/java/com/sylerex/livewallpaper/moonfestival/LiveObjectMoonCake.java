/*
 * A moon-cake sprite that drifts down the screen while swaying sideways and fades out near the
 * bottom. The constructor sets a random start through resetParameter. Each updataParameters call
 * advances one frame, and once the sprite passes the bottom it restarts above the top at full
 * opacity. draw paints it at its position and moves the canvas origin, so callers wrap it in save
 * and restore.
 */
package com.sylerex.livewallpaper.moonfestival;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectMoonCake extends AbLiveObject{
	
	private static final String TAG = "LiveObjectMoonCake";
	
	private Bitmap mCake;
	private Paint mPaint;
	private Random mRandom;
	private float mTranslationX;
	private float mTranslationY;
	private float mScale;
	private int mAlpha;
	private final float mScaleMin = 0.2f;
	private final float mScaleMax = 0.3f;
	private float mAmplitydeX, mAmplitydeY;
	private int mAlphaStep = 10;
	private float mAmpXThreshold = 2;
	private float mAmpYThreshold = 6;
	private float mAmpXBounds = 100;
	private float mAmpYBounds = 100;
	private float mAmpXRightThreshold, mAmpXLeftThreshold, mAmpYUpThreshold, mAmpYDownThreshold;
	private boolean mDirectionRight;

	public LiveObjectMoonCake(int width, int height, Bitmap bitmap) {
		super(width, height, bitmap);
		mScale = 0.25f;
		mCake = bitmap;
		mPaint = new Paint();
		mRandom = new Random();

		resetParameter();
	}

	private void resetParameter() {
		resetTranslationX();
		mAmpXBounds = mWidth / 4;
		mAmpXRightThreshold = mTranslationX + mAmpXBounds;
		mAmpXLeftThreshold = mTranslationX - mAmpXBounds;
		mScale = mScaleMin + (mScaleMax - mScaleMin) * mRandom.nextFloat();
		// The sprite starts fully above the top edge: the scaled bitmap height, plus up to 30 more
		// pixels.
		mTranslationY = - mCake.getHeight() * mScale - mRandom.nextFloat() * 30;
		mAlpha = 255;
		mAlphaStep = 0;

		int temp = (int) (10 * mRandom.nextFloat() - 5);
		if (temp > 0) {
			mDirectionRight = true;
		} else {
			mDirectionRight = false;
		}
		mAmplitydeX = 0.1f + mAmpXThreshold * mRandom.nextFloat();
		mAmplitydeY = 0.8f + mAmpYThreshold * mRandom.nextFloat();
	}

	@Override
	public void updataParameters() {

		if (mDirectionRight) {
			mTranslationX += mAmplitydeX;
			if (mTranslationX > mAmpXRightThreshold) {
				mDirectionRight = false;
				mAmplitydeX = 0.1f + mAmpXThreshold * mRandom.nextFloat();
			}
		} else {
			mTranslationX -= mAmplitydeX;
			if (mTranslationX < mAmpXLeftThreshold) {
				mDirectionRight = true;
				mAmplitydeX = 0.1f + mAmpXThreshold * mRandom.nextFloat();
			}
		}
		mTranslationY += mAmplitydeY;
		if (mTranslationY > mHeight) {
			mTranslationY = - mCake.getHeight() * mScale;

			mAmplitydeY = 0.8f + mAmpYThreshold * mRandom.nextFloat();
			resetTranslationX();
			
			mAlpha = 255;
			mAlphaStep = 0;
		}
		
		// The step is applied before it is set, so fading begins one frame after the sprite
		// crosses 65% of the height. With a 1920-pixel screen that is past y 1248. At -5 per frame
		// alpha reaches 0 after 51 frames and is held there until the respawn resets it to 255.
		mAlpha += mAlphaStep;
		// start fading out once past the lower part of the screen
		if (mTranslationY > mHeight * 0.65f)
			mAlphaStep = -5;
		if (mAlpha < 0)
			mAlpha = 0;
	}
	
	/**
	 * Picks X in [0.2, 0.7) of the width; for a 1080-pixel width that is 216 plus up to 540.
	 */
	public void resetTranslationX() {
		mTranslationX = mWidth * 0.2f + mRandom.nextFloat() * mWidth / 2;
	}

	@Override
	public void draw(Canvas canvas) {
		Matrix m = new Matrix();
		mPaint.setAlpha(mAlpha);
		m.postScale(mScale, mScale);
		canvas.translate(mTranslationX, mTranslationY);
		canvas.drawBitmap(mCake, m, mPaint);
	}

}
