import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public final class GloftASP6 extends MoMIDlet
{
	private static MScreen screen = null;
	private static boolean firstStart = true;

	static GloftASP6       instance   = null;
	static GameCanvas      gameCanvas = null;
	private static Display display    = null;

		
	public GloftASP6()
	{
		screen = new MScreen(this);
		instance = this;

		// XPlayer
		GameCanvas.scoreBoard = new XPlayerClient(this);
	}

	/**
	 * Called when the MIDlet is started. Only the first call shows the first
	 * screen; later calls do nothing.
	 */
	public final void startApp()
	{
		// firstStart is static, so the first screen is shown once per run even when startApp is
		// called again after a pause.
		if (firstStart)
		{
			firstStart = false;
			
			GameCanvas.hidden = true;
			screen.showFirstScreen();
		}
	}

	/**
	 * Called when the application manager pauses this MIDlet. Nothing is done
	 * here.
	 */
	public final void pauseApp()
	{
	}

	/**
	 * Called when the application manager ends the MIDlet. Cleans up the game
	 * canvas if it was created and notifies the application manager.
	 * 
	 * @param unconditional
	 *            True when the MIDlet must be stopped immediately
	 */
	public final void destroyApp(boolean unconditional)
	{
		if (gameCanvas != null)
			GameCanvas.cleanup();
		
		notifyDestroyed();
	}


	// SCREENS
	public static void showScreen(int screenId)
	{
		// gameCanvas is only created in resumeToMIDlet, so this needs a prior resumeToMIDlet call.
		// The canvas is marked hidden before the screen takes over the display.
		GameCanvas.hidden = true;
		gameCanvas.hideNotify();
		
		screen.show(screenId);
	}

	public static void restartScreen()
	{
		GameCanvas.hidden = true;
		gameCanvas.hideNotify();
		
		screen.start();
	}

	public final void resumeToMIDlet()
	{
		if (display == null) display = Display.getDisplay(instance);
		
		// The canvas and its thread are created once. Later calls only make it current again, so a
		// single game thread runs.
		if (gameCanvas == null)
		{
			gameCanvas = new GameCanvas();
			
			display.setCurrent(gameCanvas);
			
			new Thread(gameCanvas).start();
		}
		else
		{
			display.setCurrent(gameCanvas);
		}
		
		GameCanvas.hidden = false;
	}
	
	// EVENTS
	public final void eventAction(int menuId, String eventType)
	{
		screen.eventAction(menuId, eventType);
	}

	public final void commandAction(Command command)
	{
		screen.commandAction(command);
	}
}
