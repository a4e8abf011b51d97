/*
 * Drives a LiveEngine by hand against a 320 by 470 bitmap-backed surface holder. shownEngine
 * creates the service and engine and makes them visible, which checks the licence and draws a
 * first frame. The tests cover four cases: the blank theme and notification without the store
 * client, the licence manager launch with it, the theme picked from the settings, and frames
 * stopping once the wallpaper is hidden.
 */
package com.sylerex.livewallpaper.moonfestival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;

import net.smart.appstore.client.provider.SdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(320, 470);

	/**
	 * Calls follow the framework's order, with onSurfaceCreated before onVisibilityChanged so the
	 * holder is set before the first frame is drawn.
	 */
	private LiveWallpaperService.LiveEngine shownEngine() {
		LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
		LiveWallpaperService.LiveEngine engine = (LiveWallpaperService.LiveEngine) service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/**
	 * Advances the paused main looper, running the delayed frame posts that fall within the time.
	 */
	private void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void withoutClientDrawsBlankAndPostsNotification() {
		holder.bitmap.eraseColor(Color.RED);
		LiveWallpaperService.LiveEngine engine = shownEngine();

		assertTrue(engine.mTheme instanceof LiveThemeBlank);
		// This is the centre of the surface; black replacing the red fill shows the blank theme
		// drew the frame.
		assertEquals(Color.BLACK, holder.bitmap.getPixel(160, 235));
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(2147482647));
	}

	@Test
	public void withClientStartsLicenceManager() {
		SdkProvider.install(160);
		LiveWallpaperService.LiveEngine engine = shownEngine();

		// Even with the client installed, the licence does not pass, so the theme stays blank
		// while the licence manager is started.
		assertTrue(engine.mTheme instanceof LiveThemeBlank);
		assertEquals("net.smart.appstore.client.LICENSE", shadowOf(application).getNextStartedActivity().getAction());
	}

	@Test
	public void settingsChoicePicksTheThemeBehindTheLicence() {
		LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		ListPreference theme = (ListPreference) settings.findPreference(LiveWallpaperService.KEY_THEME);
		LiveWallpaperService.LiveEngine engine = shownEngine();

		theme.setValue("leaves");
		// createTheme is called directly, since showTheme only builds the chosen theme after the
		// licence passes.
		assertTrue(engine.createTheme() instanceof LiveThemeLeaves);
		theme.setValue("default");
		assertTrue(engine.createTheme() instanceof LiveThemeDefault);
	}

	@Test
	public void hidingStopsTheFrames() {
		LiveWallpaperService.LiveEngine engine = shownEngine();
		runFor(400);
		int shown = holder.frames;
		// At one frame per 40 ms, 400 ms gives about ten frames.
		assertTrue(shown >= 10);

		engine.onVisibilityChanged(false);
		runFor(1000);

		assertEquals(shown, holder.frames);
	}
}
