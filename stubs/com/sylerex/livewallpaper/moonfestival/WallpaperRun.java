/*
 * The wallpaper's start on the Robolectric device, doing the device's part: the stand-in store
 * client is installed, the service and its engine are made and handed a display-sized surface, the
 * wallpaper is shown and swiped across the home screens for a second, and the last frame is written
 * to target/wallpaper.png. Run by the README's start command; the plain test run leaves it out.
 */
package com.sylerex.livewallpaper.moonfestival;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;

import net.peltarel.android.license.sdk.LicenseToolkit;
import net.smart.appstore.client.provider.SdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRun {

	@Test
	public void run() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		SdkProvider.install(160);
		LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class).create().get();
		LiveWallpaperService.LiveEngine engine = (LiveWallpaperService.LiveEngine) service.onCreateEngine();
		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		BitmapSurfaceHolder holder = new BitmapSurfaceHolder(metrics.widthPixels, metrics.heightPixels);

		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
		engine.onVisibilityChanged(true);
		for (int step = 0; step <= 10; step++) {
			engine.onOffsetsChanged(step / 10f, 0, 0.25f, 0, 0, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		engine.onVisibilityChanged(false);

		try (OutputStream out = new FileOutputStream("target/wallpaper.png")) {
			holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("licence status: " + LicenseToolkit.acquireClientAndLicenseForService(service));
		System.out.println("theme: " + engine.mTheme.getClass().getSimpleName());
		System.out.println("frames drawn: " + holder.frames + ", last one in target/wallpaper.png");
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + notification.tickerText);
		}
		for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null;) {
			System.out.println("activity started: " + started);
		}
		engine.onDestroy();
	}
}
