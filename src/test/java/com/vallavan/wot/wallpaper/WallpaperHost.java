package com.vallavan.wot.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stands in for the Android wallpaper system, which Robolectric can't attach an engine for at sdk
 * 35: it creates the service, takes its engine, hands it a surface over a bitmap through
 * {@link ShadowEngine} and calls the engine in the system's order; the main looper then runs the
 * ticks. Run alone it is the start (README), with -Dwidth, -Dheight and -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class WallpaperHost
{
	static final int TICK = 142;
	RealRandomLWallpaper wallpaper;
	WallpaperEngine engine;
	BitmapSurface surface;

	WallpaperHost start(final int width, final int height, final boolean preview)
	{
		ShadowEngine.surface = surface = new BitmapSurface(width, height);
		ShadowEngine.preview = preview;
		wallpaper = Robolectric.setupService(RealRandomLWallpaper.class);
		engine = (WallpaperEngine)wallpaper.onCreateEngine();
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		return this;
	}

	/** Milliseconds until the pending tick, or -1 when none is pending. */
	static long nextTickIn()
	{
		final Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		return next.isZero() ? -1 : next.toMillis()-SystemClock.uptimeMillis();
	}

	/** Lets the clock run to the pending tick and runs it. */
	static void tick()
	{
		ShadowLooper.idleMainLooper(nextTickIn(), TimeUnit.MILLISECONDS);
	}

	void save(final String name) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(new File("target", name)))
		{
			surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void run() throws IOException
	{
		start(Integer.getInteger("width", 1080), Integer.getInteger("height", 1920), false);
		final long millis = Integer.getInteger("seconds", 60)*1000L;
		int battle = 1;
		for (long elapsed = 0, second = 1; elapsed<millis; )
		{
			elapsed += nextTickIn();
			tick();
			if (nextTickIn()>TICK)
			{
				save("result-"+battle+".png");
				System.out.println("battle "+battle+" over, frame in target/result-"+battle+".png; the next starts in 5 s");
				battle++;
			}
			for (; second*1000<=elapsed; second++)
			{
				System.out.println(second+" s: turn "+wallpaper.turnCount+", friends "+wallpaper.friends.size()
						+" (pressure "+wallpaper.friendPressure+"), enemies "+wallpaper.enemies.size()
						+" (pressure "+wallpaper.enemyPressure+")");
			}
		}
		save("wallpaper.png");
		System.out.println("last frame in target/wallpaper.png");
	}

	/** The engine's link to the system: its surface holder and whether it runs in the picker. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine
	{
		static BitmapSurface surface;
		static boolean preview;

		@Implementation
		protected SurfaceHolder getSurfaceHolder()
		{
			return surface;
		}

		@Implementation
		protected boolean isPreview()
		{
			return preview;
		}
	}

	/** A surface of the given size whose canvas draws into a bitmap; it counts the frames posted. */
	static class BitmapSurface implements SurfaceHolder
	{
		final Bitmap bitmap;
		final Rect frame;
		int posts;

		BitmapSurface(final int width, final int height)
		{
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			frame = new Rect(0, 0, width, height);
		}

		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(final Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(final Canvas canvas) { posts++; }
		@Override public Rect getSurfaceFrame() { return frame; }
		@Override public Surface getSurface() { return null; }
		@Override public void addCallback(final Callback callback) { }
		@Override public void removeCallback(final Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(final int type) { }
		@Override public void setFixedSize(final int width, final int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(final int format) { }
		@Override public void setKeepScreenOn(final boolean screenOn) { }
	}
}
