/*
 * A fixed star that twinkles. Its screen position comes from its index and the current orientation
 * and is chosen once at construction. Each updataParameters call moves its opacity up or down by
 * 10, reversing at 0 and 255. Stars never move, so after a rotation the owning theme must build
 * new objects to pick up the other layout; draw moves the canvas origin and needs a save and
 * restore around it.
 */
package com.sylerex.livewallpaper.moonfestival;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectStar extends AbLiveObject {

	private static final String TAG = "LiveObjectStar";

	private Bitmap mStar;
	private Paint mPaint;
	private Random mRandom;
	private float mTranslationX;
	private float mTranslationY;
	private float mScale;
	private int mAlpha;
	private final float mScaleMin = 0.3f;
	private final float mScaleMax = 0.4f;
	private float mAmplitydeX, mAmplitydeY;
	private int mAlphaStep = 10;
	private float mAmpXThreshold = 2;
	private float mAmpYThreshold = 4;
	private float mAmpXBounds = 100;
	private float mAmpYBounds = 100;
	private float mAmpXRightThreshold, mAmpXLeftThreshold, mAmpYUpThreshold,
			mAmpYDownThreshold;
	private boolean mDirectionRight;
	/**
	 * Selects one of six hard-coded positions, 0 to 5; any other value leaves the position at 0,0.
	 */
	private int mStarIndex = 0;

	public LiveObjectStar(int index, int width, int height, Bitmap bitmap) {
		super(width, height, bitmap);
		mScale = 0.35f;
		mStar = bitmap;
		mPaint = new Paint();
		mRandom = new Random();
		mStarIndex = index;

		resetParameter();
	}

	private void resetParameter() {
		
		// Landscape is chosen only when the width is strictly greater than the height; a square
		// screen uses the portrait layout.
		if (mWidth > mHeight) 
			setLandScapeStarPosition();
		else
			setPortraitStarPosition();
			
		
		mScale = mScaleMin + (mScaleMax - mScaleMin) * mRandom.nextFloat();
		// A random start alpha in [0, 255) puts the stars out of phase, so they do not all
		// brighten together.
		mAlpha = (int) (255 * mRandom.nextFloat());
	}


	private void setLandScapeStarPosition() {
		switch (mStarIndex) {
		case 0:
			mTranslationX = mWidth * 0.3f;
			mTranslationY = -10;
			break;
		case 1:
			mTranslationX = mWidth * 0.5f;
			mTranslationY = mHeight * 0.37f;
			break;
		case 2:
			mTranslationX = mWidth * 0.6f;
			mTranslationY = mHeight * 0.05f;
			break;
		case 3:
			mTranslationX = mWidth * 0.8f;
			mTranslationY = mHeight * 0.45f;
			break;
		case 4:
			mTranslationX = mWidth * 0.65f;
			mTranslationY = mHeight * 0.40f;
			break;
		case 5:
			mTranslationX = mWidth * 0.18f;
			mTranslationY = mHeight * 0.57f;
			break;
		default:
			break;
		}
	}
	
	private void setPortraitStarPosition() {
		switch (mStarIndex) {
		case 0:
			mTranslationX = mWidth * 0.15f;
			mTranslationY = mHeight * 0.2f;
			break;
		case 1:
			mTranslationX = mWidth * 0.5f;
			mTranslationY = mHeight * 0.6f;
			break;
		case 2:
			mTranslationX = mWidth * 0.7f;
			mTranslationY = mHeight * 0.3f;
			break;
		case 3:
			mTranslationX = mWidth * 0.3f;
			mTranslationY = mHeight * 0.02f;
			break;
		case 4:
			mTranslationX = mWidth * 0.8f;
			mTranslationY = mHeight * 0.65f;
			break;
		case 5:
			mTranslationX = mWidth * 0.11f;
			mTranslationY = mHeight * 0.68f;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void updataParameters() {

		// twinkle: bounce alpha between its limits
		mAlpha += mAlphaStep;
		// Past 0..255 the step reverses and alpha is held at the limit it passed.
		if ((mAlpha > 255) || (mAlpha < 0)) {
			// Example: 250 plus 10 gives 260, so the step becomes -10 and alpha is held at 255 for
			// this frame.
			mAlphaStep *= -1;
			mAlpha = Math.max(0, Math.min(255, mAlpha));
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Matrix m = new Matrix();
		mPaint.setAlpha(mAlpha);
		m.postScale(mScale, mScale);
		canvas.translate(mTranslationX, mTranslationY);
		canvas.drawBitmap(mStar, m, mPaint);
	}

}
