/**
 * Backlight control for the "ext:bs_backlight" setting (AppHost.writeSettings lists the levels,
 * AppHost.initResources applies the chosen one). MIDP offers a phone only Display.flashBacklight,
 * so a level is the number of seconds the light is asked to stay on; -1 leaves it to the phone.
 */
public final class Backlight extends Thread
{
	/** The levels offered; the last one is the default */
	public static final int[] backlightLevels = {15, 30, 60, 120, -1};

	/**
	 * Milliseconds for flashBacklight, 0 for the phone's own timing; index 1 gives 30 × 1000 =
	 * 30000.
	 */
	private final int duration;

	private Backlight(int duration)
	{
		this.duration = duration;
	}

	/**
	 * Applies the level at the given index. An index outside the levels takes the default.
	 */
	public static void apply(int level)
	{
		if(level < 0 || level >= backlightLevels.length)
		{
			level = backlightLevels.length - 1;
		}
		int seconds = backlightLevels[level];
		// 0 ends an earlier request, so the phone's own timing applies again
		new Backlight(seconds == -1 ? 0 : seconds * 1000).start();
	}

	/**
	 * Waits for the browser screen, since the first call comes from its constructor, then passes
	 * the request to its Display.
	 */
	public final void run()
	{
		try{
			// Waits at most 100 × 200 ms = 20 seconds; if the screen is still null, the call below
			// throws and the request is dropped.
			for(int i = 0; WebClient.browserScreen == null && i < 100; i++)
			{
				sleep(200);
			}
			WebClient.browserScreen.display.flashBacklight(duration);
		}catch(Exception ex){
		}
	}
}
