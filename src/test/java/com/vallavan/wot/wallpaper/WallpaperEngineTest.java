/*
 * Robolectric tests start the real service through WallpaperHost on a 1080x1920 bitmap surface,
 * then play turns by letting the main looper's clock run to each pending tick. Each test checks
 * the frame's pixels against the placeholder colours and reads the battle state from the service's
 * fields. Helpers swap in fleets, a transparent map or a two-coloured background to set up a
 * scene. The last tests pin movement, line of sight, hits and end conditions.
 */
package com.vallavan.wot.wallpaper;

import static com.vallavan.wot.wallpaper.WallpaperHost.nextTickIn;
import static com.vallavan.wot.wallpaper.WallpaperHost.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.vallavan.wot.rr.vehicle.VehicleClass;
import com.vallavan.wot.rr.vehicle.VehicleInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each job of the wallpaper on a 1080x1920 surface, where the 400 px map is drawn at scale 2 from
 * (140, 560), then the rules the battle rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class WallpaperEngineTest
{
	// The placeholder drawables' colours.
	static final int MAP = 0xff1d3b5c;
	static final int BACK = 0xff4a4a4a;
	static final int FRIEND = 0xff3fbf3f;
	static final int DEAD = 0xff8c8c8c;
	/**
	 * Not drawable colours: they paint the two halves of the test background.
	 */
	static final int LEFT = Color.BLUE;
	static final int RIGHT = Color.YELLOW;

	/**
	 * JUnit builds a new test instance per test, so each test gets a fresh host and surface.
	 */
	final WallpaperHost host = new WallpaperHost();
	RealRandomLWallpaper wallpaper;

	/**
	 * The preview flag is what the shadow engine's isPreview returns.
	 */
	void start(final boolean preview)
	{
		wallpaper = host.start(1080, 1920, preview).wallpaper;
	}

	int frame(final int x, final int y)
	{
		return host.surface.bitmap.getPixel(x, y);
	}

	/** Colour of the frame at a point of the map. */
	int onMap(final int x, final int y)
	{
		// Map points are in the 800 px scaled map, which is centred: (1080-800)/2 = 140 and
		// (1920-800)/2 = 560.
		return frame(140+x, 560+y);
	}

	/**
	 * Scans every pixel for an exact ARGB match, so anti-aliased edges of another shade don't
	 * count.
	 */
	boolean frameShows(final int colour)
	{
		final Bitmap bitmap = host.surface.bitmap;
		final int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return Arrays.stream(pixels).anyMatch(pixel -> pixel==colour);
	}

	/** A background whose left half and right half differ, so its shift shows. */
	void halvedBackground()
	{
		// Unfiltered scaling of a 2x1 bitmap keeps a sharp edge: columns 0 to 767 are LEFT and 768
		// to 1535 RIGHT, at the 1536 px width the engine gives the background.
		final Bitmap halves = Bitmap.createBitmap(new int[] {LEFT, RIGHT}, 2, 1, Bitmap.Config.ARGB_8888);
		wallpaper.backgroundBitmap = Bitmap.createScaledBitmap(halves, 1536, 1920, false);
	}

	/**
	 * Only reach, firepower and health vary; class, speed and mobility are fixed, so tests differ
	 * only in combat values.
	 */
	VehicleInfo ship(final Bitmap icon, final int x, final int y, final int reach, final int firepower, final int health)
	{
		final VehicleInfo ship = new VehicleInfo();
		ship.setVehicleClass(VehicleClass.HEAVY);
		ship.setIcon(icon);
		ship.setX(x);
		ship.setY(y);
		ship.setSpeed(1);
		ship.setMobility(50);
		ship.setReach(reach);
		ship.setFirepower(firepower);
		ship.setHealth(health);
		return ship;
	}

	/**
	 * Clears and refills the service's own lists, as they are final fields the engine keeps using.
	 */
	void fleets(final VehicleInfo friend, final VehicleInfo... enemies)
	{
		wallpaper.friends.clear();
		wallpaper.friends.add(friend);
		wallpaper.enemies.clear();
		wallpaper.enemies.addAll(Arrays.asList(enemies));
	}

	Bitmap transparentMap()
	{
		// A new ARGB bitmap starts fully transparent, and transparent pixels block both movement
		// and sight.
		return wallpaper.mapBitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void startDeclaresLiveWallpaperAndHandsOutItsEngine()
	{
		final Context context = RuntimeEnvironment.getApplication();
		// Looks in the merged manifest for services of this package that answer the wallpaper
		// interface; exactly one must match.
		final List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		final ServiceInfo service = found.get(0).serviceInfo;
		assertEquals(RealRandomLWallpaper.class.getName(), service.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
		assertTrue(service.metaData.containsKey(WallpaperService.SERVICE_META_DATA));
		start(false);
		// The engine must work on the service that created it.
		assertSame(wallpaper, host.engine.wallpaper);
	}

	@Test
	public void surfaceCreatedLoadsResourcesScalesAndLinesUpFleets()
	{
		start(false);
		// The 400 px map resource drawn at scale 2.
		assertEquals(800, wallpaper.mapBitmap.getWidth());
		assertEquals(64, wallpaper.deadMediumIcon.getWidth());
		assertEquals(15, wallpaper.friends.size());
		assertEquals(15, wallpaper.enemies.size());
		final VehicleInfo friend = wallpaper.friends.get(0);
		assertEquals(VehicleClass.LIGHT, friend.getVehicleClass());
		assertSame(wallpaper.friendLightIcon, friend.getIcon());
		// Ship positions are in map coordinates, as the tick test reads them back with onMap.
		assertEquals(140, friend.getX());
		assertEquals(664, friend.getY());
		final VehicleInfo enemy = wallpaper.enemies.get(14);
		assertEquals(VehicleClass.HEAVY, enemy.getVehicleClass());
		assertSame(wallpaper.enemyHeavyIcon, enemy.getIcon());
		assertEquals(200, enemy.getX());
		assertEquals(72, enemy.getY());
	}

	@Test
	public void surfaceChangedCentresMapOnBackgroundThatCoversSurface()
	{
		start(false);
		// The height matches the surface while the width exceeds it by 456 px, leaving room to
		// scroll.
		assertEquals(1536, wallpaper.backgroundBitmap.getWidth());
		assertEquals(1920, wallpaper.backgroundBitmap.getHeight());
		// At least one frame was posted during start.
		assertTrue(host.surface.posts>0);
		assertEquals(MAP, onMap(0, 0));
		assertEquals(MAP, onMap(799, 799));
		// One pixel outside each corner already shows the background.
		assertEquals(BACK, onMap(-1, -1));
		assertEquals(BACK, onMap(800, 800));
	}

	@Test
	public void tickDrawsShipsAndPlaysOneTurn()
	{
		start(false);
		final VehicleInfo first = wallpaper.friends.get(0);
		final int x = first.getX();
		final int y = first.getY();
		// Deep in the enemy half and out of everyone's reach, it only builds pressure.
		wallpaper.friends.add(ship(wallpaper.friendHeavyIcon, 700, 30, 1, 0, 1));
		final int[] before = wallpaper.friends.stream().mapToInt(VehicleInfo::getY).toArray();
		tick();
		assertEquals(1, wallpaper.turnCount);
		assertEquals(FRIEND, onMap(x, y));
		// At least one friend moved vertically in that single turn.
		assertFalse(Arrays.equals(before, wallpaper.friends.stream().mapToInt(VehicleInfo::getY).toArray()));
		// A normal turn schedules the next one TICK = 142 ms ahead.
		assertEquals(WallpaperHost.TICK, nextTickIn());
		// A ship skips its turn on 9 draws of 100, so pressure is looked at after a few turns.
		for (int i = 0; i<7; i++) tick();
		assertTrue(wallpaper.friendPressure>0);
		// Holds only if pressure changes in even steps.
		assertEquals(0, wallpaper.friendPressure%2);
	}

	@Test
	public void gameEndShowsResultPausesAndStartsNewBattle()
	{
		start(false);
		// With no enemies the next tick ends the battle as a friendly win, shown in green.
		wallpaper.enemies.clear();
		tick();
		assertTrue(frameShows(Color.GREEN));
		// The result stays up for a 5000 ms pause, while a new battle is already lined up with 15
		// enemies at turn 0.
		assertEquals(5000, nextTickIn());
		assertEquals(15, wallpaper.enemies.size());
		assertEquals(0, wallpaper.turnCount);
		tick();
		assertEquals(1, wallpaper.turnCount);
		// The first turn of the new battle redraws without the result.
		assertFalse(frameShows(Color.GREEN));
	}

	@Test
	public void scrollShiftsBackgroundWithoutPlayingTurn()
	{
		start(false);
		halvedBackground();
		// The background overflows the surface by 456 px: its halves meet at 768 - 456 x offset.
		host.engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		// At offset 1 the halves meet at 768 - 456 = 312, so x = 400 is already right of the seam.
		assertEquals(RIGHT, frame(400, 100));
		host.engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
		// At offset 0 the seam is at 768, so x = 400 is in the left half.
		assertEquals(LEFT, frame(400, 100));
		assertEquals(0, wallpaper.turnCount);
	}

	@Test
	public void releaseInCentralHalfOfMapRestartsBattle()
	{
		start(false);
		tick();
		// Surface point (150, 570) is map point (10, 10): on the map but outside its central half,
		// map 200 to 600, so nothing restarts.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 570, 0));
		assertEquals(1, wallpaper.turnCount);
		assertEquals(WallpaperHost.TICK, nextTickIn());
		// Map point (400, 400), the map's centre, resets the battle to turn 0 and schedules its
		// first tick 500 ms ahead rather than after the usual 142 ms.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 960, 0));
		assertEquals(0, wallpaper.turnCount);
		assertEquals(500, nextTickIn());
	}

	@Test
	public void hiddenOrGoneLeavesNoTickPending()
	{
		start(false);
		// Hiding removes the pending tick, leaving no work while unseen.
		host.engine.onVisibilityChanged(false);
		assertEquals(-1, nextTickIn());
		final int posts = host.surface.posts;
		host.engine.onVisibilityChanged(true);
		// Showing again draws at once, before any tick runs.
		assertTrue(host.surface.posts>posts);
		assertEquals(WallpaperHost.TICK, nextTickIn());
		host.engine.onSurfaceDestroyed(host.surface);
		// Losing the surface also cancels the tick.
		assertEquals(-1, nextTickIn());
		host.engine.onVisibilityChanged(true);
		host.engine.onDestroy();
		// After destroy no tick stays pending.
		assertEquals(-1, nextTickIn());
	}

	@Test
	public void lockScreenShowsBackgroundOnlyAndHoldsBattle()
	{
		start(false);
		final KeyguardManager keyguard = (KeyguardManager)wallpaper.getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode stands for the lock screen: ticks then draw only the background,
		// and the turn count stays put.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		tick();
		assertEquals(0, wallpaper.turnCount);
		assertEquals(BACK, frame(540, 960));
		shadowOf(keyguard).setinRestrictedInputMode(false);
		tick();
		assertEquals(1, wallpaper.turnCount);
		assertEquals(MAP, frame(540, 960));
	}

	@Test
	public void previewShowsMapWithoutShipsAtMiddleOffset()
	{
		start(true);
		// A preview never schedules a tick.
		assertEquals(-1, nextTickIn());
		halvedBackground();
		host.engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		// The offset of 1 is ignored and the middle offset 0.5 used: the seam sits at 768 - 228 =
		// 540, between x = 530 and x = 550.
		assertEquals(LEFT, frame(530, 100));
		assertEquals(RIGHT, frame(550, 100));
		final VehicleInfo friend = wallpaper.friends.get(0);
		// The map pixel under the first friend shows no ship.
		assertEquals(MAP, onMap(friend.getX(), friend.getY()));
		assertEquals(-1, nextTickIn());
	}

	@Test
	public void shipsMoveOnlyOverOpaquePixelsFallingBackToLowerDirections()
	{
		start(false);
		final Bitmap map = transparentMap();
		// Only row y = 400 of the map is opaque.
		for (int x = 0; x<800; x++) map.setPixel(x, 400, MAP);
		final VehicleInfo friend = ship(wallpaper.friendHeavyIcon, 200, 400, 1, 0, 1);
		fleets(friend, ship(wallpaper.enemyHeavyIcon, 600, 100, 1, 0, 1));
		// Only the row is opaque, so the diagonal step fails and the ship moves along x alone.
		for (int i = 0; i<20; i++)
		{
			tick();
			assertEquals(400, friend.getY());
		}
		assertNotEquals(200, friend.getX());
		// With no opaque pixel left, every step fails and the ship must stay put.
		map.eraseColor(Color.TRANSPARENT);
		final int x = friend.getX();
		tick();
		tick();
		assertEquals(x, friend.getX());
		assertEquals(400, friend.getY());
	}

	@Test
	public void transparentPixelsBlockLineOfSight()
	{
		start(false);
		// Two opaque pixels, so neither ship can move, well within each other's reach.
		final Bitmap map = transparentMap();
		map.setPixel(300, 400, MAP);
		map.setPixel(500, 400, MAP);
		final VehicleInfo friend = ship(wallpaper.friendHeavyIcon, 300, 400, 100, 100, 10);
		final VehicleInfo enemy = ship(wallpaper.enemyHeavyIcon, 500, 400, 100, 100, 10);
		fleets(friend, enemy);
		for (int i = 0; i<20; i++) tick();
		// Unchanged health means neither shot landed, as transparent pixels lie between them.
		assertEquals(10, friend.getHealth());
		assertEquals(10, enemy.getHealth());
	}

	@Test
	public void sinkingHitShowsWreckForOneFrame()
	{
		start(false);
		// Both enemies sit in the friends' last 5% of the map, where ships no longer move.
		final VehicleInfo friend = ship(wallpaper.friendHeavyIcon, 300, 780, 100, 100, 100);
		final VehicleInfo target = ship(wallpaper.enemyHeavyIcon, 400, 780, 1, 0, 60);
		fleets(friend, target, ship(wallpaper.enemyHeavyIcon, 700, 790, 1, 0, 10));
		// A hit takes half the attacker's firepower, so the first leaves 10 and the second sinks.
		for (int i = 0; i<20&&target.getHealth()==60; i++) tick();
		assertEquals(10, target.getHealth());
		assertTrue(wallpaper.enemies.contains(target));
		for (int i = 0; i<20&&wallpaper.enemies.contains(target); i++) tick();
		// Only the far enemy at (700, 790) remains.
		assertEquals(1, wallpaper.enemies.size());
		assertTrue(wallpaper.wrecks.contains(target));
		// A sunk ship moves to the wrecks and gets its class's dead icon.
		assertSame(wallpaper.deadHeavyIcon, target.getIcon());
		tick();
		assertEquals(DEAD, onMap(400, 780));
		// The wreck is drawn on the next tick, which also empties the wreck list.
		assertTrue(wallpaper.wrecks.isEmpty());
		tick();
		// A tick later the spot shows bare map again.
		assertEquals(MAP, onMap(400, 780));
	}

	@Test
	public void eachEndConditionShowsItsResult()
	{
		start(false);
		// Friend pressure above 100 wins for the friends.
		wallpaper.friendPressure = 101;
		assertResult(Color.GREEN);
		// Each setup acts on the battle that the previous result started.
		wallpaper.enemyPressure = 101;
		assertResult(Color.RED);
		wallpaper.friends.clear();
		// Losing every friend is a defeat.
		assertResult(Color.RED);
		wallpaper.friendPressure = wallpaper.enemyPressure = 101;
		// Both pressures above 100 give a draw in white.
		assertResult(Color.WHITE);
		// Reaching turn 375 also ends in a draw.
		wallpaper.turnCount = 375;
		assertResult(Color.WHITE);
	}

	/** One tick ends the battle with the result in the given colour alone. */
	void assertResult(final int colour)
	{
		tick();
		assertEquals(5000, nextTickIn());
		for (int shown : new int[] {Color.GREEN, Color.RED, Color.WHITE})
		{
			// Exactly one of the three result colours may appear.
			assertEquals(shown==colour, frameShows(shown));
		}
	}
}
