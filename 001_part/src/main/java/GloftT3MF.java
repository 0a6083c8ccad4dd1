import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. instance and midlet are the same object under the two names the code uses; its
 * application properties come from the JAD or manifest (null when started by class name).
 */
public class GloftT3MF extends MIDlet
{
	static Object instance;
	static Object midlet;
	/** Size of the game canvas, 320x240 landscape unless the device's canvas says otherwise. */
	static int screenWidth = 320;
	static int screenHeight = 240;

	private GameScreen screen;

	/** The first start creates the game screen; the ScreenBase frame loop starts when it is first shown. */
	protected void startApp()
	{
		Display display = Display.getDisplay(this);
		if (screen == null)
		{
			instance = midlet = this;
			screen = new GameScreen(this, display);
			if (screen.getWidth() > 0 && screen.getHeight() > 0)
			{
				screenWidth = screen.getWidth();
				screenHeight = screen.getHeight();
			}
			display.setCurrent(screen);
		}
		else
		{
			// Resumed after pauseApp.
			display.setCurrent(screen);
			screen.showNotify();
		}
	}

	/** Paused by the platform: the frame loop idles and the music pauses, as when the screen is hidden. */
	protected void pauseApp()
	{
		if (screen != null)
		{
			screen.hideNotify();
		}
	}

	/** Ended by the platform: stops the frame loop and ends the MIDlet the same way the game's own quit path does. */
	protected void destroyApp(boolean unconditional)
	{
		if (screen != null)
		{
			screen = null;
			ScreenBase.closeAll();
		}
	}
}
