/*
 * Surface creation loads the map, background and ship icons, picks a half-step scale and places
 * two fleets of fifteen ships. drawFrame then paints the panned background and the centred map.
 * When the page offset did not change, it advances one turn. It reposts itself through the
 * wallpaper's handler every 142 ms, or after 5 s with a fresh game once a result is shown. In a
 * turn, each ship fires at the first enemy in reach, idles, or steers toward the far side. Fleets,
 * wrecks, pressure, turn count and bitmaps live on the wallpaper object, and onSurfaceCreated must
 * run before a frame can draw ships.
 */
package com.vallavan.wot.wallpaper;

import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.vallavan.wot.rr.vehicle.VehicleClass;
import com.vallavan.wot.rr.vehicle.VehicleInfo;

import java.util.List;

/**
 * Drives a turn-based fleet battle drawn over a map bitmap. Ship x and y are in map-bitmap
 * pixels.
 */
class WallpaperEngine extends WallpaperService.Engine
{
	/**
	 * Holds the shared game state, bitmaps, random source and handler that this engine reads and
	 * writes.
	 */
	final RealRandomLWallpaper wallpaper;
	/**
	 * One instance, so removeCallbacks can cancel exactly the pending tick before another is
	 * posted.
	 */
	private final Runnable frameRunnable = new FrameTicker(this);
	private final Paint paint = new Paint();
	/**
	 * Surface centre in pixels; -1 until onSurfaceChanged sets it from the surface size.
	 */
	private float centerX = -1;
	private float centerY = -1;
	/**
	 * Set by onOffsetsChanged so the frame drawn for a page swipe redraws without advancing a
	 * turn; cleared after each drawn frame.
	 */
	private boolean offsetChanged;
	/**
	 * Horizontal launcher offset from 0 to 1; stays -1 until the first offset callback, and
	 * drawFrame draws nothing while it is negative.
	 */
	private float pageOffset = -1;
	private float pageOffsetStep = -1;
	private boolean visible;
	/**
	 * Screen position of the map's top-left corner, recorded by drawScene and used by onTouchEvent
	 * to hit-test the map centre.
	 */
	private float mapLeft = -1;
	private float mapTop = -1;
	/**
	 * Keyguard state from the previous frame, so the background is drawn at once on the change
	 * into locked.
	 */
	private boolean keyguardLocked;
	/**
	 * Set when drawScene shows a result; drawFrame then resets the game and waits 5 s.
	 */
	private boolean gameEnded;
	private float touchX = -1;
	private float touchY = -1;
	/**
	 * Half-step multiplier chosen in onSurfaceCreated; map and icon size, strides, reach and start
	 * positions all scale with it.
	 */
	private float scale;
	

	WallpaperEngine(final RealRandomLWallpaper wallpaper)
	{
		// Engine is an inner class of WallpaperService, so it is constructed against the owning
		// service instance.
		wallpaper.super();
		this.wallpaper = wallpaper;
		// Paint used only for the result text; drawScene changes its colour, size and alignment
		// per result.
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
	}

	private Bitmap scaleBitmap(final Bitmap src)
	{
		// Icons use half the map scale, e.g. a 40 px icon stays 40 px at scale 2 and becomes 60 px
		// at scale 3.
		final float scaleIcon=scale/2f;
		return Bitmap.createScaledBitmap(src, (int)(src.getWidth()*scaleIcon), (int)(src.getHeight()*scaleIcon), true);
	}

	private VehicleInfo createShip(final int index, final boolean friend)
	{
		final VehicleInfo ship = new VehicleInfo();
		// Speed is a horizontal sign: 1 for draws 0–49, 0 for 50, and -1 for 51–99.
		ship.setSpeed(Integer.signum(50-wallpaper.random.nextInt(100)));
		ship.setCrew(wallpaper.random.nextInt(70));
		// resetGame passes 15 down to 1, giving heavies for 1–4, mediums for 5–8, destroyers for
		// 9–13 and lights for 14–15.
		if (index<5) ship.setVehicleClass(VehicleClass.HEAVY);
		else if (index>13) ship.setVehicleClass(VehicleClass.LIGHT);
		else if (index<9) ship.setVehicleClass(VehicleClass.MEDIUM);
		else ship.setVehicleClass(VehicleClass.DESTROER);
		// nextInt(n) adds 0 to n-1, so for example a heavy's health falls in 75–99.
		switch (ship.getVehicleClass())
		{
			case DESTROER:
				ship.setIcon(friend?wallpaper.friendDestroyerIcon:wallpaper.enemyDestroyerIcon);
				ship.setMobility(20+wallpaper.random.nextInt(30));
				ship.setReach(30+wallpaper.random.nextInt(30));
				// attackNearest lowers health and sinks the ship at zero or below.
				ship.setHealth(50+wallpaper.random.nextInt(15));
				ship.setFirepower(75+wallpaper.random.nextInt(25));
				break;
			case HEAVY:
				ship.setIcon(friend?wallpaper.friendHeavyIcon:wallpaper.enemyHeavyIcon);
				ship.setMobility(30+wallpaper.random.nextInt(10));
				ship.setReach(30+wallpaper.random.nextInt(15));
				ship.setHealth(75+wallpaper.random.nextInt(25));
				ship.setFirepower(50+wallpaper.random.nextInt(10));
				break;
			case LIGHT:
				ship.setIcon(friend?wallpaper.friendLightIcon:wallpaper.enemyLightIcon);
				ship.setMobility(45+wallpaper.random.nextInt(15));
				ship.setReach(10+wallpaper.random.nextInt(10));
				ship.setHealth(15+wallpaper.random.nextInt(25));
				ship.setFirepower(15+wallpaper.random.nextInt(15));
				break;
			case MEDIUM:
				ship.setIcon(friend?wallpaper.friendMediumIcon:wallpaper.enemyMediumIcon);
				ship.setMobility(30+wallpaper.random.nextInt(20));
				ship.setReach(30+wallpaper.random.nextInt(20));
				ship.setHealth(30+wallpaper.random.nextInt(30));
				ship.setFirepower(15+wallpaper.random.nextInt(30));
				break;
		}
		return ship;
	}
	
	private void drawShip(final Canvas canvas, final VehicleInfo ship)
	{
		// Centres the icon on the ship point, offsetting both axes by half the icon width.
		canvas.drawBitmap(ship.getIcon(), ship.getX()-ship.getIcon().getWidth()/2, ship.getY()-ship.getIcon().getWidth()/2, null);
	}

	// Tries the given direction; if the target point is off the map or not opaque, falls back to the next lower one.
	private void moveShip(final VehicleInfo ship, final int stepX, final int stepY, final int direction)
	{
		// Opaque map pixels (alpha 255) are passable. Recursion runs at most eight levels, and
		// direction 0 leaves the ship in place.
		boolean passable = false;
		if (direction==0) return;
		int newX = ship.getX();
		int newY = ship.getY();
		// Diagonals 1, 4 and 5 use the smaller step on both axes, e.g. steps 9 and 4 move 4 each
		// way; direction 8 uses both full steps.
		int diff = Math.min(Math.abs(stepX), Math.abs(stepY));
		// Direction 8 is tried first, then 7, 6, 5, 4, 3, 2 and 1 in turn as each fails.
		switch (direction)
		{
			case 3:
				newY-=stepY;
				break;
			case 6:
				newY+=stepY;
				break;
			case 2:
				newX-=stepX;
				break;
			case 7:
				newX+=stepX;
				break;
			case 1:
				newY-=diff;
				newX-=diff;
				break;
			case 5:
				newY-=diff;
				newX+=diff;
				break;
			case 4:
				newY+=diff;
				newX-=diff;
				break;
			case 8:
				newY+=stepY;
				newX+=stepX;
				break;
		}
		// The strict comparisons exclude row and column 0 and anything past the right or bottom
		// edge, so getPixel stays in range.
		if (newX>0&&newY>0&&newX<wallpaper.mapBitmap.getWidth()&&newY<wallpaper.mapBitmap.getHeight())
		{
			passable = Color.alpha(wallpaper.mapBitmap.getPixel(newX, newY))==255;
		}
		if (passable)
		{
			ship.setX(newX);
			ship.setY(newY);
		}
		else
		{
			moveShip(ship, stepX, stepY, direction-1);
		}
	}
	
	private void steerShip(final VehicleInfo ship, final boolean friend)
	{
		// Base stride in map pixels, e.g. 20 at scale 2.
		final int speed = (int)(scale*10);
		int stepX = 0;
		int posX = ship.getX();
		int posY = ship.getY();
		int directionX = 0;
		int stepY = 0;
		// Percent of map height travelled: enemies count down from the top, friends up from the
		// bottom, so a friend at y 100 on a 400 px map has 75.
		int progress = (int)(posY*100f/wallpaper.mapBitmap.getHeight());
		if (friend) progress = (int)((wallpaper.mapBitmap.getHeight()-posY)*100f/wallpaper.mapBitmap.getHeight());
		// Past 90 % each steer adds 2 pressure; drawScene ends the game once a side's pressure
		// passes 100.
		if (progress>90)
		{
			if (friend) wallpaper.friendPressure+=2;
			else wallpaper.enemyPressure+=2;
		}
		// Past 95 % the ship stops moving but keeps adding pressure above.
		if (progress>95) return;
		directionX = ship.getSpeed();
		if (ship.getSpeed()>0)
		{
			// steerStage runs 0–3 so each direction change happens once per ship. The roll is
			// true for draws 51–99, 49 of 100.
			if (progress>30&&ship.getSteerStage()<1)
			{
				if (wallpaper.random.nextInt(100)/51>0) ship.setSpeed(-directionX);
				ship.setSteerStage(1);
			}
		}
		else
		{
			if (progress>(friend?36:32)&&ship.getSteerStage()<1)
			{
				if (wallpaper.random.nextInt(100)/51>0) ship.setSpeed(-directionX);
				ship.setSteerStage(1);
			}
		}
		// At 45 % each ship reverses its speed sign once more, as steer stage 2.
		if (progress>45&&ship.getSteerStage()<2)
		{
			ship.setSpeed(-directionX);
			ship.setSteerStage(2);
		}
		// One-turn random flip for draws of at least 140-progress: none at progress 40 or below,
		// 50 of 100 at progress 90.
		if (wallpaper.random.nextInt(100)/(140-progress)>0) directionX = -directionX;
		// At scale 2 with mobility 50: speed 20, stepX 7 + (0..12)*50/100, giving 7–13.
		stepX = speed/3+1 + wallpaper.random.nextInt(speed*2/3)*ship.getMobility()/100;
		// At scale 2 with mobility 50: 1 + (0..19)*50/100, giving 1–10.
		stepY = 1 + wallpaper.random.nextInt(speed)*ship.getMobility()/100;
		// Narrow progress bands slow the ship: moving right to 20 % and 40 % of the steps, moving
		// left to 60 % of both.
		if (directionX>0&&progress>(friend?17:18)&&progress<(friend?22:23))
		{
			stepX=stepX*20/100;
			stepY=stepY*40/100;
		}
		if (directionX<0&&progress>15&&progress<20)
		{
			stepX=stepX*60/100;
			stepY=stepY*60/100;
		}
		// Near the goal the steps halve and the ship turns left when more than 4 px right of x
		// 82·scale (friends) or 76·scale (enemies), otherwise right.
		if (progress>90)
		{
			stepX=stepX*50/100;
			stepY=stepY*50/100;
			if (friend)
			{
				if (posX-82*scale>4) directionX = -1;
				else directionX = 1;
			}
			else
			{
				if (posX-76*scale>4) directionX = -1;
				else directionX = 1;
			}
		}
		else if (progress>65)
		{
			if (friend)
			{
				if (posX-82*scale>4)
				{
					if (ship.getSteerStage()<3)
					{
						ship.setSpeed(-1);
						ship.setSteerStage(3);
					}
				}
				else
				{
					if (ship.getSteerStage()<3)
					{
						ship.setSpeed(1);
						ship.setSteerStage(3);
					}
				}
			}
			else
			{
				if (posX-76*scale>4)
				{
					if (ship.getSteerStage()<3)
					{
						ship.setSpeed(-1);
						ship.setSteerStage(3);
					}
				}
				else
				{
					if (ship.getSteerStage()<3)
					{
						ship.setSpeed(1);
						ship.setSteerStage(3);
					}
				}
			}
		}
		// Friends get a negative vertical step, so they move up the map and enemies down.
		moveShip(ship, directionX*stepX, (friend?-1:1)*stepY, 8);
	}

	private boolean canEngage(final VehicleInfo ship, final VehicleInfo target)
	{
		boolean inReach = false;
		// Half-width of the square reach box; at scale 2 with reach 40 it is 280*40/100 = 112 px.
		int engagement = (int)(140*scale)*ship.getReach()/100;
		int posX = ship.getX();
		int posY = ship.getY();
		int enX = target.getX();
		int enY = target.getY();
		// Strict bounds, so a target exactly engagement pixels away on either axis is out of
		// reach.
		inReach = enX>posX-engagement&&enX<posX+engagement&&enY>posY-engagement&&enY<posY+engagement;
		if (inReach)
		{
			final int startX = Math.min(posX, enX);
			final int startY = Math.min(posY, enY);
			final int spanX = Math.max(posX, enX)-Math.min(posX, enX);
			final int spanY = Math.max(posY, enY)-Math.min(posY, enY);
			inReach = Color.alpha(wallpaper.mapBitmap.getPixel(startX+spanX/2,startY+spanY/2))==255;
			if (inReach) inReach = Color.alpha(wallpaper.mapBitmap.getPixel(startX+spanX*2/3,startY+spanY*2/3))==255;
			if (inReach) inReach = Color.alpha(wallpaper.mapBitmap.getPixel(startX+spanX/3,startY+spanY/3))==255;
		}
		return inReach;
	}

	// Returns false only when no target is in reach, so the ship moves instead.
	private boolean attackNearest(final VehicleInfo ship, final List<VehicleInfo> enemies)
	{
		boolean attacking = true;
		// Draws 0–90 (91 of 100) look for a target; draws 91–99 leave attacking true, so the ship
		// neither fires nor moves this turn.
		if (Integer.signum(90-wallpaper.random.nextInt(100))>=0)
		{
			final VehicleInfo target = findTarget(ship, enemies);
			if (target!=null)
			{
				// A found target is hit for draws 0–60, 61 of 100; a miss still counts as
				// attacking.
				if (Integer.signum(60-wallpaper.random.nextInt(100))>=0)
				{
					// A hit lowers health by half the attacker's firepower.
					target.setHealth((target.getHealth()*2000-ship.getFirepower()*1000)/2000);
					// With health 50 and firepower 30 the result is (100000-30000)/2000 = 35; at
					// zero or below the ship turns into a wreck with its dead icon.
					if (target.getHealth()<=0)
					{
						// Leaves its fleet at once, so later ships this turn cannot pick it, and
						// sunk enemies do not act.
						enemies.remove(target);
						wallpaper.wrecks.add(target);
						switch (target.getVehicleClass())
						{
							case DESTROER:
								target.setIcon(wallpaper.deadDestroyerIcon);
								break;
							case HEAVY:
								target.setIcon(wallpaper.deadHeavyIcon);
								break;
							case LIGHT:
								target.setIcon(wallpaper.deadLightIcon);
								break;
							case MEDIUM:
								target.setIcon(wallpaper.deadMediumIcon);
								break;
						}
					}
				}
			}
			else
			{
				attacking = false;
			}
		}
		return attacking;
	}
	
	private VehicleInfo findTarget(final VehicleInfo ship, final List<VehicleInfo> enemies)
	{
		// Returns the first enemy in list order that canEngage accepts, not the closest; null when
		// none does.
		for (VehicleInfo target : enemies)
		{
			if (canEngage(ship, target))
			{
				return target;
			}
		}
		return null;
	}

	private void resetGame()
	{
		gameEnded = false;
		wallpaper.turnCount = 0;
		wallpaper.friends.clear();
		wallpaper.enemies.clear();
		// List position p holds index 15-p, so positions 0–1 are lights and 11–14 are heavies.
		for (int i = 15; i>0; i--)
		{
			wallpaper.friends.add(createShip(i,true));
			wallpaper.enemies.add(createShip(i,false));
		}
		wallpaper.friendPressure = wallpaper.enemyPressure = 0;
		// At scale 2: spacing 12, friends' row at y 640, base x 152.
		int spacing = (int)(6*scale);
		int rowY = (int)(320*scale);
		int baseX = (int)(76*scale);
		for (int i = 0; i<wallpaper.friends.size(); i++)
		{
			final VehicleInfo vehicle = wallpaper.friends.get(i);
			if (i<3)
			{
				// Offsets -1, 0 and +2 spacings, two spacings below the row.
				vehicle.setX(baseX+(i-1)*spacing+i/2*spacing);
				vehicle.setY(rowY+2*spacing);
			}
			else if (i>10)
			{
				// Positions 11–14 land at -2, -1, +1 and +2 spacings, two spacings above the row.
				vehicle.setX(baseX+(i-11)/2*spacing+(i-11-2)*spacing);
				vehicle.setY(rowY-2*spacing);
			}
			else
			{
				// Positions 3–10 run from -2.5 to +4.5 spacings; only position 10 sits one spacing
				// higher.
				vehicle.setX(baseX+spacing/2+(i-3-3)*spacing);
				vehicle.setY(rowY-i/10*spacing);
			}
		}
		// Enemies form near the top; at scale 2 the row is y 48 and the base x 164.
		baseX = (int)(82*scale);
		rowY = (int)(24*scale);
		for (int i = 0; i<wallpaper.enemies.size(); i++)
		{
			final VehicleInfo vehicle = wallpaper.enemies.get(i);
			if (i<3)
			{
				vehicle.setX(baseX+(i-1)*spacing+i/2*spacing);
				vehicle.setY(rowY-2*spacing);
			}
			else if (i>9)
			{
				// Positions 10–14 land at -4, -2, 0, +1 and +3 spacings, two spacings below the
				// row.
				vehicle.setX(baseX+(i-10)/2*spacing+(i-10-4)*spacing+i/11*spacing);
				vehicle.setY(rowY+2*spacing);
			}
			else
			{
				vehicle.setX(baseX+spacing/2+(i-3-3)*spacing);
				vehicle.setY(rowY);
			}
		}
	}
	
	void drawFrame()
	{
		// Nothing is drawn or reposted until visible with an offset known, so onVisibilityChanged
		// or onOffsetsChanged has to restart the loop.
		if (!visible||pageOffset<0) return;
		// Preview fixes the pan at the middle, skips ships and never reposts, giving one still
		// map.
		if (isPreview()) pageOffset = 0.5f;
		final KeyguardManager km = (KeyguardManager)wallpaper.getSystemService(RealRandomLWallpaper.KEYGUARD_SERVICE);
		final boolean keyguard = km.inKeyguardRestrictedInputMode();
		// Entering the keyguard draws the background immediately; while locked each frame draws
		// only the background, so no turn advances.
		if (!keyguardLocked && keyguard)
			drawBackground();
		keyguardLocked = keyguard;
		if (!keyguardLocked) {
			Canvas canvas = null;
			try {
				canvas = getSurfaceHolder().lockCanvas();
				if (canvas != null) {
					drawParallaxBackground(canvas);
					drawScene(canvas);
					// Cleared here so the next scheduled frame advances a turn again.
					offsetChanged = false;
				}
			} finally {
				if (canvas != null) {
					getSurfaceHolder().unlockCanvasAndPost(canvas);
				}
			}
		} else {
			drawBackground();
		}
		// Drops any pending tick before posting, so redraws from callbacks never leave two loops
		// running.
		wallpaper.handler.removeCallbacks(frameRunnable);
		if (!isPreview())
		{
			if (gameEnded)
			{
				resetGame();
				// A finished game restarts and shows its first frame after 5 s; otherwise frames
				// come every 142 ms, about 7 per second.
				wallpaper.handler.postDelayed(frameRunnable, 5000);
			}
			else
			{
				wallpaper.handler.postDelayed(frameRunnable, 142);
			}
		}
	}
	
	void drawParallaxBackground(final Canvas canvas)
	{
        // Horizontal overflow pans with the offset, e.g. a 1600 px image on an 800 px surface
        // shifts from 0 to -800 as the offset goes 0 to 1; vertical overflow is centred.
        final float xOffset =
                Math.abs(centerX * 2 - wallpaper.backgroundBitmap.getWidth());
        final float yOffset =
                Math.abs(centerY * 2 - wallpaper.backgroundBitmap.getHeight());
        canvas.drawBitmap(wallpaper.backgroundBitmap,
                -xOffset * pageOffset, -yOffset / 2, null);
	}
	
	void drawBackground()
	{
		Canvas c = null;
		try
		{
			c = getSurfaceHolder().lockCanvas();
			if (c!=null) drawParallaxBackground(c);
		}
		finally
		{
			if (c!=null) getSurfaceHolder().unlockCanvasAndPost(c);
		}
	}
	
	void drawScene(final Canvas canvas)
	{
		canvas.save();
		// Centres the map on the surface; after the translate, ship coordinates are map pixels.
		mapLeft = centerX-wallpaper.mapBitmap.getWidth()/2;
		mapTop = centerY-wallpaper.mapBitmap.getHeight()/2;
		canvas.translate(mapLeft, mapTop);
		canvas.drawBitmap(wallpaper.mapBitmap, 0, 0, null);
		if (isPreview())
		{
			canvas.restore();
			return;
		}
		drawShips(canvas);
		// Wrecks now hold only ships sunk this turn, so a result waits for a turn without
		// sinkings, after the last wreck has been drawn.
		if (wallpaper.wrecks.isEmpty())
		{
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(wallpaper.mapBitmap.getHeight()/8);
			// Text is centred near the map's upper right and rotated 38 degrees.
			canvas.translate(wallpaper.mapBitmap.getWidth()*79/100, wallpaper.mapBitmap.getHeight()*21/100);
			canvas.rotate(38);
			// A draw (both pressures over 100 or more than 375 turns) is tested before defeat, and
			// defeat before victory.
			if ((wallpaper.enemyPressure>100&&wallpaper.friendPressure>100)||wallpaper.turnCount>375)
			{
				paint.setColor(Color.WHITE);
				paint.setShadowLayer(5f, 5f, 5f, Color.WHITE);
				canvas.drawText(wallpaper.getResources().getString(R.string.game_draw), 0, 0, paint);
				gameEnded = true;
			}
			else if (wallpaper.friends.isEmpty()||wallpaper.enemyPressure>100)
			{
				paint.setColor(Color.RED);
				paint.setShadowLayer(5f, 5f, 5f, Color.RED);
				canvas.drawText(wallpaper.getResources().getString(R.string.game_defeat), 0, 0, paint);
				gameEnded = true;
			}
			else if (wallpaper.enemies.isEmpty()||wallpaper.friendPressure>100)
			{
				paint.setColor(Color.GREEN);
				paint.setShadowLayer(5f, 5f, 5f, Color.GREEN);
				canvas.drawText(wallpaper.getResources().getString(R.string.game_victory), 0, 0, paint);
				gameEnded = true;
			}
		}
		canvas.restore();
	}

	void drawShips(final Canvas canvas)
	{
		for (VehicleInfo ship : wallpaper.friends)
		{
			drawShip(canvas, ship);
		}
		for (VehicleInfo ship : wallpaper.enemies)
		{
			drawShip(canvas, ship);
		}
		for (VehicleInfo ship : wallpaper.wrecks)
		{
			drawShip(canvas, ship);
		}
		// Each wreck is drawn for one frame, then cleared before this turn may add new ones.
		wallpaper.wrecks.clear();
		// A frame caused by a page swipe redraws without moving anything.
		if (!offsetChanged)
		{
			wallpaper.turnCount++;
			for (VehicleInfo ship : wallpaper.friends)
			{
				if (!attackNearest(ship, wallpaper.enemies))
				{
					steerShip(ship, true);
				}
			}
			for (VehicleInfo ship : wallpaper.enemies)
			{
				if (!attackNearest(ship, wallpaper.friends))
				{
					steerShip(ship, false);
				}
			}
		}
	}
	
	@Override
	public void onCreate(final SurfaceHolder surfaceHolder)
	{
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		wallpaper.handler.removeCallbacks(frameRunnable);
	}

	@Override
	public void onOffsetsChanged(final float xOffset, final float yOffset,
			final float xOffsetStep, final float yOffsetStep,
			final int xPixelOffset, final int yPixelOffset)
	{
		// Only a changed horizontal offset redraws, and the frame skips the turn; drawFrame
		// reposts the tick, so the timing restarts from here.
		if (pageOffset!=xOffset)
		{
			pageOffset = xOffset;
			pageOffsetStep = xOffsetStep;
			offsetChanged = true;
			drawFrame();
		}
	}

	@Override
	public void onSurfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height)
	{
		super.onSurfaceChanged(holder, format, width, height);
		centerX = width/2.0f;
		centerY = height/2.0f;
		int backWidth = wallpaper.backgroundBitmap.getWidth();
		int backHeight = wallpaper.backgroundBitmap.getHeight();
		// The larger ratio covers the surface, e.g. 1080×1920 over a 1000×1000 image gives 1.92
		// and a 1920×1920 background.
		float coeff = Math.max((float)width/backWidth,(float)height/backHeight);
		wallpaper.backgroundBitmap = Bitmap.createScaledBitmap(wallpaper.backgroundBitmap, (int)(backWidth*coeff), (int)(backHeight*coeff), true);
		drawFrame();
	}

	@Override
	public void onSurfaceCreated(final SurfaceHolder holder)
	{
		super.onSurfaceCreated(holder);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps resource pixel sizes independent of screen density, so scale alone sizes
		// everything.
		options.inScaled = false;
		wallpaper.mapBitmap = BitmapFactory.decodeResource(wallpaper.getResources(),
				R.drawable.cliff_map, options);
		wallpaper.backgroundBitmap = BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.cliff_back, options);
		int width = holder.getSurfaceFrame().right;
		int height = holder.getSurfaceFrame().bottom;
		int mapWidth = wallpaper.mapBitmap.getWidth();
		int mapHeight = wallpaper.mapBitmap.getHeight();
		// Example: a 1080×1920 surface with a 200×400 map starts at 4.8 and reaches 1.6 at scale
		// 3, where the loop stops.
		float coeff = Math.min((float)width/mapWidth,(float)height/mapHeight);
		scale = 1;
		while (coeff>1.6f)
		{
			scale+=.5f;
			coeff = Math.min(width/(mapWidth*scale),height/(mapHeight*scale));
		}
		wallpaper.mapBitmap = Bitmap.createScaledBitmap(wallpaper.mapBitmap, (int)(mapWidth*scale), (int)(mapHeight*scale), true);
		wallpaper.friendDestroyerIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.friend_destroyer, options));
		wallpaper.friendHeavyIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.friend_heavy, options));
		wallpaper.friendLightIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.friend_light, options));
		wallpaper.friendMediumIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.friend_medium, options));
		wallpaper.enemyDestroyerIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.enemy_destroyer, options));
		wallpaper.enemyHeavyIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.enemy_heavy, options));
		wallpaper.enemyLightIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.enemy_light, options));
		wallpaper.enemyMediumIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.enemy_medium, options));
		wallpaper.deadDestroyerIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.dead_destroyer, options));
		wallpaper.deadHeavyIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.dead_heavy, options));
		wallpaper.deadLightIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.dead_light, options));
		wallpaper.deadMediumIcon = scaleBitmap(BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.dead_medium, options));
		// Comes last because ship icons and start positions need the scale and icons set above.
		resetGame();
	}

	@Override
	public void onSurfaceDestroyed(final SurfaceHolder holder)
	{
		super.onSurfaceDestroyed(holder);
		// Marking invisible makes any stray tick return early until onVisibilityChanged draws
		// again.
		visible = false;
		wallpaper.handler.removeCallbacks(frameRunnable);
	}

	@Override
	public void onTouchEvent(MotionEvent event)
	{
		if (event.getAction()==MotionEvent.ACTION_MOVE)
		{
			touchX = event.getX();
			touchY = event.getY();
		}
		else
		{
			touchX = touchY = -1;
		}
		// A tap released inside the central half of the map in both directions restarts the game
		// and resumes frames after 500 ms.
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (x>mapLeft+wallpaper.mapBitmap.getWidth()/4
					&&x<mapLeft+wallpaper.mapBitmap.getWidth()*3/4  
					&&y>mapTop+wallpaper.mapBitmap.getHeight()/4
					&&y<mapTop+wallpaper.mapBitmap.getHeight()*3/4)
			{
				wallpaper.handler.removeCallbacks(frameRunnable);
				resetGame();
				wallpaper.handler.postDelayed(frameRunnable, 500);
			}
		}
		super.onTouchEvent(event);
	}
	
	@Override
	public void onVisibilityChanged(final boolean visible)
	{
		// Becoming visible draws at once, which reposts the tick; hiding only cancels the pending
		// one.
		if (this.visible!=visible)
		{
			this.visible = visible;
			if (visible)
			{
				drawFrame();
			}
			else
			{
				wallpaper.handler.removeCallbacks(frameRunnable);
			}
		}
	}
}
