/*
 * Runs the game loop on its own thread, which drains queued key codes, steps the title-to-menu
 * curtain, updates the menu and repaints synchronously on each frame. Key events arrive on the UI
 * thread and go into a small synchronized queue, which the loop thread empties in arrival order.
 * In mode 2 only the level number is drawn on black, and any key returns to main menu state -4
 * with the menu images and track 0 restored. The curtain is two black bands that grow from the top
 * and bottom edges over five steps and then shrink over five more.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable
{
    protected static byte mode;             // 0 menu, 2 play
    protected static byte transition;       // 0 none, 2 title to main menu
    protected static byte transitionStep;
    /**
     * With a value of 5 a transition lasts ten loop frames, and step 5 is the fully closed frame
     * where the menu content is swapped.
     */
    private static final byte TRANSITION_MIDDLE=5;

    private static Midlet midlet;
    /**
     * stop() and exit() can run on threads other than the loop, and volatile lets the loop see the
     * cleared flag at its next check.
     */
    private static volatile boolean running;
    /**
     * Holds at most 16 pending key codes, and presses that arrive while it is full are dropped; it
     * also serves as the queue's lock.
     */
    private final int [] keys=new int[16];
    private int keyCount;

    protected MainCanvas(Midlet owner)
    {
        // Kept statically so the static exit() can call notifyDestroyed.
        midlet=owner;
        setFullScreenMode(true);
        Resources.init(getWidth(), getHeight());
    }

    protected void start()
    {
        // Set before the thread starts so the loop's first check passes.
        running=true;
        new Thread(this).start();
    }

    protected static void exit()
    {
        // Cleared first so the loop ends at its next check before the MIDlet is destroyed.
        running=false;
        Resources.stopMusic();
        midlet.notifyDestroyed();
    }

    protected static void stop()
    {
        running=false;
    }

    // One frame: keys, transition, state update (MenuScreen sleeps inside update), then a synchronous repaint,
    // so images are only loaded and freed between two paints.
    public void run()
    {
        while (running)
        {
            // Empties the whole queue before the frame's update and stops early once running is
            // cleared; keys taken during a transition are discarded rather than handled.
            for (int key; running && (key=nextKey())!=0; )
            {
                // After endPlay sets mode to 0, any keys still queued in the same drain go to
                // MenuScreen.handleKey.
                if (mode==2) endPlay();
                else if (transition==0) MenuScreen.handleKey(key);
            }
            if (!running) break;
            if (mode==2) Resources.delay((short)50);
            else
            {
                // The transition is stepped before MenuScreen.update, so the menu shown at the
                // middle step is updated in that same frame.
                if (transition!=0) advanceTransition();
                MenuScreen.update();
            }
            repaint();
            serviceRepaints();
        }
    }

    // The screen closes to black, the main menu is put in at the middle, then the screen opens again.
    private static void advanceTransition()
    {
        transitionStep++;
        // Only transition 2 swaps content; the frame is fully black at this step.
        if (transitionStep==TRANSITION_MIDDLE && transition==2) MenuScreen.showMainMenu();
        if (transitionStep>=TRANSITION_MIDDLE*2)
        {
            transition=0;
            transitionStep=0;
        }
    }

    // The level game is absent: play mode shows the level number and any key returns to the main menu.
    private static void endPlay()
    {
        // loadMenuImages returns early if the menu images are already held.
        Resources.loadMenuImages();
        Resources.playMusic((byte)0);
        MenuScreen.state=-4;
        mode=0;
    }

    protected void paint(Graphics graphics)
    {
        // Subtracting the current translation gives an absolute origin at the canvas offset, so
        // 240x320 coordinates land centred whatever translation the graphics context had before.
        graphics.translate(Resources.canvasOffsetX-graphics.getTranslateX(), Resources.canvasOffsetY-graphics.getTranslateY());
        // The clip covers the whole real canvas in translated coordinates, so fills can reach the
        // borders outside the 240x320 area.
        graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
        if (mode==2)
        {
            Resources.fillScreen(graphics, 0x000000);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString(String.valueOf(Game.level), Resources.centerX, Resources.centerY, Graphics.HCENTER|Graphics.BASELINE);
            return;
        }
        MenuScreen.paint(graphics);
        if (transition!=0)
        {
            // Distance rises and then falls: steps 3 and 7 both give 3, and step 5 gives 5.
            int distance=transitionStep<TRANSITION_MIDDLE ? transitionStep : TRANSITION_MIDDLE*2-transitionStep;
            // For a 320-high canvas the band is 161*distance/5, so step 1 gives 32 and step 5
            // gives 161; the +1 makes the two bands meet even on an odd height.
            int band=(Resources.canvasHeight/2+1)*distance/TRANSITION_MIDDLE;
            // The clip is set again because MenuScreen.paint may have narrowed it.
            graphics.setClip(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, Resources.canvasHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(-Resources.canvasOffsetX, -Resources.canvasOffsetY, Resources.canvasWidth, band);
            graphics.fillRect(-Resources.canvasOffsetX, Resources.canvasHeight-Resources.canvasOffsetY-band, Resources.canvasWidth, band);
        }
    }

    protected void sizeChanged(int width, int height)
    {
        Resources.setCanvasSize(width, height);
    }

    // Keys are queued here and handled on the loop thread; game actions become the key codes of Resources.
    protected void keyPressed(int keyCode)
    {
        int key=keyCode;
        int action=0;
        try
        {
            // getGameAction throws for codes that are not valid keys; action then stays 0 and the
            // raw code is queued.
            action=getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
        }
        if (action==UP) key=Resources.keyUp;
        else if (action==DOWN) key=Resources.keyDown;
        else if (action==LEFT) key=Resources.keyLeft;
        else if (action==RIGHT) key=Resources.keyRight;
        else if (action==FIRE) key=Resources.keyFire;
        // Digit keys keep their own code even when the device also maps them to a game action.
        if (keyCode>='0' && keyCode<='9') key=keyCode;
        synchronized (keys)
        {
            // A code of 0 is never queued because nextKey returns 0 to mean the queue is empty.
            if (key!=0 && keyCount<keys.length) keys[keyCount++]=key;
        }
    }

    private int nextKey()
    {
        synchronized (keys)
        {
            if (keyCount==0) return 0;
            int key=keys[0];
            // Shifts the remaining keys down one slot, keeping the queue first-in first-out.
            System.arraycopy(keys, 1, keys, 0, --keyCount);
            return key;
        }
    }
}
