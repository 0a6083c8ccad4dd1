/*
 * Creates the canvas and starts its loop thread on the first startApp; later startApp calls show
 * the canvas again and restart the track that pauseApp stopped.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
{
    protected static Display display;
    private MainCanvas canvas;

    protected void startApp()
    {
        if (canvas==null)
        {
            display=Display.getDisplay(this);
            canvas=new MainCanvas(this);
            display.setCurrent(canvas);
            canvas.start();
        }
        else
        {
            display.setCurrent(canvas);
            // currentMusic still holds the last track after stopMusic, so that track restarts from
            // its beginning.
            Resources.playMusic(Resources.currentMusic);
        }
    }

    protected void pauseApp()
    {
        Resources.stopMusic();
    }

    protected void destroyApp(boolean unconditional)
    {
        MainCanvas.stop();
        Resources.stopMusic();
    }
}
