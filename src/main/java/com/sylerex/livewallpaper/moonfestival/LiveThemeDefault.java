/*
 * A wallpaper theme that draws an orientation-matched background and animates eight falling leaves
 * and six twinkling stars over it. The constructor and onConfigurationChanged both read the
 * display size, load the landscape or portrait background and call initBitmap, which destroys and
 * rebuilds every sprite for the new size. Each draw call paints black, then the background, then
 * advances and paints each sprite in list order, so stars appear above leaves. Sprite motion
 * advances only inside draw, one step per frame.
 */
package com.sylerex.livewallpaper.moonfestival;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.sylerex.livewallpaper.util.AbLiveObject;
import com.sylerex.livewallpaper.util.AbLiveTheme;
import com.sylerex.livewallpaper.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LiveThemeDefault extends AbLiveTheme {

	private static final String TAG = "LiveThemeDefault";
	
	private static final int STAR_AMOUNT = 6;
	private static final int LEAF_AMOUNT = 4;
	
	/**
	 * Index i of mLeafs and mStars is used directly in the creation loops, so their lengths must
	 * be at least LEAF_AMOUNT and STAR_AMOUNT; the star index also selects that star's fixed
	 * position.
	 */
	private int[] mLeafs = { R.drawable.leaf1, R.drawable.leaf2, R.drawable.leaf3, R.drawable.leaf4 };
	private int[] mStars = { R.drawable.star1, R.drawable.star2, R.drawable.star3, R.drawable.star4, R.drawable.star5, R.drawable.star6};
	
	private List<AbLiveObject> mLiveObjectList = new ArrayList<AbLiveObject>();
	
	
	public LiveThemeDefault(Context context) {
		super(context);
		
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		
		if (mWidth > mHeight) 
			initBG(R.drawable.background_l, mWidth, mHeight, false);
		else
			initBG(R.drawable.background_p, mWidth, mHeight, false);
		
		initBitmap();
	}
	

	@Override
	public void destory() {
		// destory leaves the list null, so no method that touches the list may run afterwards.
		if (mLiveObjectList != null) {
			for (AbLiveObject abObj : mLiveObjectList) {
				abObj.destory();
			}
			mLiveObjectList.clear();
			mLiveObjectList = null;
		}
		
		super.destory();	
	}
	
	private void initBitmap() {
        Log.i(TAG, "initBitmap");
        if(mLiveObjectList!=null){
            for(AbLiveObject abObj : mLiveObjectList){
                abObj.destory();
            }
            mLiveObjectList.clear();
        }
	
        initLeafBitmap();
        initStarBitmap();
	}
	
	private void initLeafBitmap() {
		
		// The first drawable is decoded only to measure it and is recycled at once; all four
		// leaves share the scale it yields. For example, a 1080x1920 screen and a 400x300 leaf
		// give ratios 2.7 and 6.4, so each leaf is scaled by 1.35.
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mLeafs[0]);
		float widthRatio = (float) mWidth / bitmap.getWidth();
		float heightRatio = (float) mHeight / bitmap.getHeight();
		bitmap.recycle();
		float minRatio = 0;
        if (widthRatio <= heightRatio)
            minRatio = widthRatio;
        else
            minRatio = heightRatio;

        // half of the smaller screen-to-bitmap ratio
		float scaleRatio = minRatio / 2;
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(scaleRatio, scaleRatio);
		
		// Two passes over the four drawables give eight leaves, each with its own random state.
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < LEAF_AMOUNT; i++) {
				Bitmap scaleBitmap = Utils.scaleBitmap(mContext.getResources(), mLeafs[i], scaleMatrix);
				LiveObjectLeaf leaf = new LiveObjectLeaf(mWidth, mHeight, scaleBitmap);
				mLiveObjectList.add(leaf);
			}
	}
	
	private void initStarBitmap() {
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mStars[0]);
		float widthRatio = (float) mWidth / bitmap.getWidth();
		float heightRatio = (float) mHeight / bitmap.getHeight();
		bitmap.recycle();
		float minRatio = 0;
        if (widthRatio <= heightRatio)
            minRatio = widthRatio;
        else
            minRatio = heightRatio;

        // half of the smaller screen-to-bitmap ratio
		float scaleRatio = minRatio / 2;
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(scaleRatio, scaleRatio);
		
		
		for (int i = 0; i < STAR_AMOUNT; i++) {
			
			Bitmap scaleBitmap = Utils.scaleBitmap(mContext.getResources(), mStars[i], scaleMatrix);
			LiveObjectStar star = new LiveObjectStar(i, mWidth, mHeight, scaleBitmap);
			mLiveObjectList.add(star);
		}
		
	}
	

	@Override
	public void onConfigurationChanged(boolean isLand) {

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;
		
		if (mWidth > mHeight) 
			initBG(R.drawable.background_l, mWidth, mHeight, false);
		else
			initBG(R.drawable.background_p, mWidth, mHeight, false);
		
		initBitmap();
	}

	@Override
	public void draw(Canvas canvas, float offset) {
		// The background is reloaded here if it is missing, using the same orientation test as the
		// constructor.
		if (mBackground == null) {
			if (mWidth > mHeight) 
				initBG(R.drawable.background_l, mWidth, mHeight, false);
			else
				initBG(R.drawable.background_p, mWidth, mHeight, false);
		}
		canvas.drawColor(Color.BLACK);
		// A background failure is logged rather than thrown, so the sprites are still drawn for
		// this frame.
		try {
			drawCanvas(canvas, mBackground, -offset * mDiffx, 0, 1.0f, 0);
		} catch (Exception e) {
			Log.e(TAG, "Draw background error ");
			e.printStackTrace();
		}
		
		if (!mLiveObjectList.isEmpty()) {
			for (AbLiveObject liveobj : mLiveObjectList) {
				liveobj.updataParameters();
				// Each sprite's draw translates the canvas, so save and restore keep one sprite's
				// offset from moving the next.
				canvas.save();
				liveobj.draw(canvas);
				canvas.restore();
			}
		}
	}


	@Override
	public void onTouchEvent(MotionEvent event) {

	}

}
