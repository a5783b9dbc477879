/*
 * The service's instance holds the whole battle, from fleets, wrecks and turn and pressure counts
 * to the map, background and icon bitmaps, in package-private fields. Each engine it creates is
 * built on this instance and reads and changes that state directly, so all engines of one service
 * share one battle.
 */
package com.vallavan.wot.wallpaper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.vallavan.wot.rr.vehicle.VehicleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The live wallpaper service the system binds; it holds the battle's state, which its engine
 * draws and advances.
 */
public class RealRandomLWallpaper extends WallpaperService
{
	/**
	 * Bound to the main looper, so ticks posted here run on the thread that calls the engine, and
	 * the tests drive them by idling that looper.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Random random = new Random();
	final List<VehicleInfo> friends = new ArrayList<VehicleInfo>();
	final List<VehicleInfo> enemies = new ArrayList<VehicleInfo>();
	final List<VehicleInfo> wrecks = new ArrayList<VehicleInfo>();
	int turnCount;
	int friendPressure;
	int enemyPressure;
	Bitmap mapBitmap;
	Bitmap backgroundBitmap;
	Bitmap friendDestroyerIcon;
	Bitmap friendHeavyIcon;
	Bitmap friendLightIcon;
	Bitmap friendMediumIcon;
	Bitmap enemyDestroyerIcon;
	Bitmap enemyHeavyIcon;
	Bitmap enemyLightIcon;
	Bitmap enemyMediumIcon;
	Bitmap deadDestroyerIcon;
	Bitmap deadHeavyIcon;
	Bitmap deadLightIcon;
	Bitmap deadMediumIcon;

	@Override
	public Engine onCreateEngine()
	{
		return new WallpaperEngine(this);
	}
}
