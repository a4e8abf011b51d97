/*
 * A theme that paints the whole canvas black on every frame and ignores orientation changes and
 * touches, keeping only what the base theme does on construction and destory.
 */
package com.sylerex.livewallpaper.moonfestival;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.sylerex.livewallpaper.util.AbLiveTheme;

public class LiveThemeBlank extends AbLiveTheme {

	private static final String TAG = "LiveThemeBlank";
	
	public LiveThemeBlank(Context context) {
		super(context);			
	}


	@Override
	public void destory() {
		super.destory();	
	}
	
	private void initBitmap() {

	}
	

	@Override
	public void onConfigurationChanged(boolean isLand) {

	}

	@Override
	public void draw(Canvas canvas, float offset) {

		canvas.drawColor(Color.BLACK);
	}


	@Override
	public void onTouchEvent(MotionEvent event) {

	}

}
