import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loading bar of screen 4's second loader (GameScreen.handleLoading): start opens it empty,
 * setMessage gives the text and the step the bar moves per update, isDone moves the bar on and
 * answers once it is full, paint draws the text above the bar.
 */
final class LoadingScreen
{
	/** Percent per update when no step is given, the same slice as the loader's loadStep(5). */
	private static final int DEFAULT_STEP = 5;

	private static String message;
	private static int step = DEFAULT_STEP;
	private static int progress;
	private static long startTime;

	static void start()
	{
		message = null;
		step = DEFAULT_STEP;
		progress = 0;
		startTime = System.currentTimeMillis();
	}

	static void setMessage(String text, int step)
	{
		message = text;
		LoadingScreen.step = step > 0 ? step : DEFAULT_STEP;
	}

	/** True once the bar is full and it has been shown for at least minMillis since start. */
	static boolean isDone(int minMillis)
	{
		if (progress < 100)
		{
			progress = Math.min(100, progress + step);
		}
		return progress >= 100 && System.currentTimeMillis() - startTime >= minMillis;
	}

	static void paint(Graphics g)
	{
		int w = GloftT3MF.screenWidth;
		int h = GloftT3MF.screenHeight;
		int barW = w * 2 / 3;
		int barX = (w - barW) / 2;
		int barY = h * 3 / 4;
		g.setClip(0, 0, w, h);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		if (message != null)
		{
			g.setFont(Font.getDefaultFont());
			g.drawString(message, w / 2, barY - 4, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.drawRect(barX, barY, barW, 8);
		g.fillRect(barX + 2, barY + 2, (barW - 3) * progress / 100, 5);
	}
}
