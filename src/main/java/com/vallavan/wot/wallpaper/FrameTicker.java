/*
 * Handler callback that draws one wallpaper frame each time it runs.
 */
package com.vallavan.wot.wallpaper;

class FrameTicker implements Runnable
{
	final WallpaperEngine engine;
	
	FrameTicker (final WallpaperEngine engine)
	{
		this.engine = engine;
	}
	
	@Override
	public void run()
	{
		engine.drawFrame();
	}
}
