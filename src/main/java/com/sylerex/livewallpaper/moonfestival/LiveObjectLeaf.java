/*
 * A single leaf sprite that falls down the screen, sways sideways and spins. The constructor picks
 * a random start, size and spin direction. Each updataParameters call moves it one frame: a
 * sideways sway between fixed bounds, a steady fall and one degree of rotation. draw paints it at
 * the resulting spot and moves the canvas origin, so the owner must wrap draw in canvas save and
 * restore.
 */
package com.sylerex.livewallpaper.moonfestival;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sylerex.livewallpaper.util.AbLiveObject;

import java.util.Random;

public class LiveObjectLeaf extends AbLiveObject {
	
	private static final String TAG = "LiveObjectLeaf";
	
	private Bitmap mLeaf;
	private Paint mPaint;
	private Random mRandom;
	private float mTranslationX;
	private float mTranslationY;
	private float mScale;
	private int mAlpha;
	private int mAngle;
	private final float mScaleMin = 0.25f;
	private final float mScaleMax = 0.45f;
	private float mAmplitydeX, mAmplitydeY;
	private int mAngleStep;
	private int mAlphaStep = 2;
	private float mAmpXThreshold = 2;
	private float mAmpYThreshold = 2;
	private float mAmpXBounds = 100;
	private float mAmpYBounds = 100;
	/**
	 * Sway bounds are set once in resetParameter to the start X plus or minus half the screen
	 * width; a leaf that respawns at the top keeps these same bounds.
	 */
	private float mAmpXRightThreshold, mAmpXLeftThreshold, mAmpYUpThreshold, mAmpYDownThreshold;
	private boolean mDirectionRight;
	
	public LiveObjectLeaf(int width, int height, Bitmap bitmap) {
		super(width, height, bitmap);
		mAngle = 0;
		mAngleStep = 1;
		mScale = 0.3f;
		mLeaf = bitmap;
		mPaint = new Paint();
		mRandom = new Random();
		
		resetParameter();
	}
	
	private void resetParameter() {
		mTranslationX = mRandom.nextFloat() * mWidth;
		mAmpXBounds = mWidth / 2;
		mAmpXRightThreshold = mTranslationX + mAmpXBounds;
		mAmpXLeftThreshold = mTranslationX - mAmpXBounds;
		mScale = mScaleMin + (mScaleMax - mScaleMin) * mRandom.nextFloat();
		mTranslationY = - (mHeight * 0.1f) * mRandom.nextFloat();
		mAlpha = 255;
		
		// The cast truncates toward zero, so temp is positive only when the random value is at
		// least 0.6. For example 0.55 gives 0.5, truncated to 0, so the leaf starts moving left.
		int temp = (int) (10 * mRandom.nextFloat() - 5);
		if (temp > 0) {
			mDirectionRight = true;
		} else {
			mDirectionRight = false;
		}
		mAmplitydeX = 0.1f + mAmpXThreshold * mRandom.nextFloat();
		mAmplitydeY = 0.6f + mAmpYThreshold * mRandom.nextFloat();
		
		mAngle = 0;
		
		float temp2 = 2 * mRandom.nextFloat() - 1;
		if (temp2 < 0) {
			mAngleStep *= -1;
		}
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
		// Once below the screen the leaf reappears up to a tenth of the height above the top, in
		// the left 30% of the width, with a new fall speed.
		if (mTranslationY > mHeight) {
			mTranslationY = - (mHeight * 0.1f) * mRandom.nextFloat();
			mAmplitydeY = 0.6f + mAmpYThreshold * mRandom.nextFloat();
			mTranslationX = mRandom.nextFloat() * mWidth * 0.3f;
		}

		mAngle += mAngleStep;
	}

	@Override
	public void draw(Canvas canvas) {
		Matrix m = new Matrix();
		mPaint.setAlpha(mAlpha);
		// Rotation is about the bitmap's centre and comes before scaling, so the leaf spins in
		// place while the scale shrinks it toward the origin that translate then moves.
		m.postRotate(mAngle, mLeaf.getWidth() / 2, mLeaf.getHeight() / 2);
		m.postScale(mScale, mScale);
		canvas.translate(mTranslationX, mTranslationY);
		canvas.drawBitmap(mLeaf, m, mPaint);
	}

}
