package com.sylerex.livewallpaper.moonfestival;

import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sylerex.livewallpaper.util.AbLiveTheme;

import net.peltarel.android.license.sdk.LicenseToolkit;

/**
 * The live wallpaper. Its engine makes the theme chosen in LiveWallpaperSettings once the licence
 * passes, or a blank one while it does not, and draws it while the wallpaper is visible.
 */
public class LiveWallpaperService extends WallpaperService {

	static final String KEY_THEME = "theme";
	static final String THEME_LEAVES = "leaves";
	/** 25 frames a second */
	private static final long FRAME_DELAY = 40;

	@Override
	public Engine onCreateEngine() {
		return new LiveEngine();
	}

	class LiveEngine extends Engine {

		private final Handler mHandler = new Handler();
		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private SurfaceHolder mHolder;
		AbLiveTheme mTheme;
		/** The settings choice that mTheme was made for, null while the licence fails. */
		private String mThemeName;
		private float mOffset;
		private boolean mVisible;
		private boolean mLand;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mHolder = holder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			boolean isLand = width > height;
			if (mTheme != null && isLand != mLand) {
				mTheme.onConfigurationChanged(isLand);
			}
			mLand = isLand;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				showTheme();
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawFrame);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			mOffset = xOffset;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (mTheme != null) {
				mTheme.onTouchEvent(event);
			}
		}

		@Override
		public void onDestroy() {
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
			if (mTheme != null) {
				mTheme.destory();
				mTheme = null;
			}
			super.onDestroy();
		}

		private String chosenTheme() {
			return PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this).getString(KEY_THEME, "");
		}

		/**
		 * Keeps the theme while the settings choice is the one it was made for; otherwise checks the
		 * licence and makes a new one.
		 */
		private void showTheme() {
			if (mTheme != null && chosenTheme().equals(mThemeName)) {
				return;
			}
			if (mTheme != null) {
				mTheme.destory();
			}
			if (LicenseToolkit.acquireClientAndLicenseForService(LiveWallpaperService.this) == LicenseToolkit.ALL_PASS) {
				mTheme = createTheme();
			} else {
				mThemeName = null;
				mTheme = new LiveThemeBlank(LiveWallpaperService.this);
				LicenseToolkit.doAction(LiveWallpaperService.this);
			}
		}

		/** Makes the theme chosen in the settings; the licence has passed. */
		AbLiveTheme createTheme() {
			mThemeName = chosenTheme();
			if (THEME_LEAVES.equals(mThemeName)) {
				return new LiveThemeLeaves(LiveWallpaperService.this);
			}
			return new LiveThemeDefault(LiveWallpaperService.this);
		}

		private void drawFrame() {
			Canvas canvas = mHolder == null ? null : mHolder.lockCanvas();
			if (canvas != null) {
				try {
					mTheme.draw(canvas, mOffset);
				} finally {
					mHolder.unlockCanvasAndPost(canvas);
				}
			}
			mHandler.removeCallbacks(mDrawFrame);
			if (mVisible) {
				mHandler.postDelayed(mDrawFrame, FRAME_DELAY);
			}
		}
	}
}
