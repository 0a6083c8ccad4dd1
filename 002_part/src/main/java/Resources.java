/*
 * Shared statics for the fixed 240x320 screen, key codes, settings, music and the menu's images.
 * Images are loaded in groups for each screen and freed by dropping their references, and a
 * missing image throws a RuntimeException to the caller. A music track is read fully into memory
 * and then played on a loop as MIDI, and only one player exists at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources
{
    // The screen is a fixed 240x320 area, centred on the real canvas by the canvas offset.
    protected static final int screenWidth=240;
    protected static final int screenHeight=320;
    protected static final int centerX=screenWidth/2;
    protected static final int centerY=screenHeight/2;
    protected static int canvasWidth=screenWidth;
    protected static int canvasHeight=screenHeight;
    protected static int canvasOffsetX;
    protected static int canvasOffsetY;

    /**
     * MainCanvas.keyPressed maps game actions to these negative codes, so they never collide with
     * the digit codes '0' to '9' (48 to 57).
     */
    protected static final int keyUp=-1;
    protected static final int keyDown=-2;
    protected static final int keyLeft=-3;
    protected static final int keyRight=-4;
    protected static final int keyFire=-5;
    // Left soft key is Back and right soft key Select, unless the device swaps them.
    protected static boolean softKeysSwapped;
    protected static int keyBack=-6;
    protected static int keySelect=-7;

    protected static boolean soundEnabled=true;
    protected static boolean vibrationEnabled=true;
    protected static byte currentMusic;
    private static Player musicPlayer;

    protected static byte maxLevel=1;
    protected static final byte [] ratingLevels=new byte[10];
    protected static final int [] ratingScores=new int[10];

    protected static Image logoImage, splashImage;
    protected static Image titleImage, pressStartImage;
    protected static Image menuBackground, menuItemsImage, leftArrowImage, rightArrowImage, backLabelImage;
    protected static Image textImage, skipLabelImage, aboutImage;
    protected static Image digitsImage, ratingHeaderImage, settingsImage, levelSelectImage, selectLabelImage;

    protected static void init(int width, int height)
    {
        setCanvasSize(width, height);
        logoImage=load("logo");
        splashImage=load("splash");
    }

    protected static void setCanvasSize(int width, int height)
    {
        canvasWidth=width;
        canvasHeight=height;
        // A 240x360 canvas gives offsetY 20; a canvas smaller than 240x320 gives negative offsets,
        // for example 176x208 gives -32 and -56, and the edges of the screen fall outside it.
        canvasOffsetX=(width-screenWidth)/2;
        canvasOffsetY=(height-screenHeight)/2;
    }

    private static Image load(String name)
    {
        try
        {
            // Loads from the resource root, so "menu" becomes /menu.png.
            return Image.createImage("/"+name+".png");
        }
        catch (IOException e)
        {
            // An unchecked exception, so the loaders need no throws clause; the failure reaches
            // whichever thread called the loader.
            throw new RuntimeException("image "+name+": "+e);
        }
    }

    protected static void fillScreen(Graphics graphics, int rgb)
    {
        graphics.setColor(rgb);
        // Starting at minus the offset covers the whole real canvas, including any border around
        // the 240x320 area.
        graphics.fillRect(-canvasOffsetX, -canvasOffsetY, canvasWidth, canvasHeight);
    }

    // Draws value left-aligned at x with w x h digit cells cut from the digits strip, inside the caller's clip.
    protected static void drawNumber(Graphics graphics, Image digits, int value, short x, short y, short w, short h)
    {
        String text=String.valueOf(value);
        // The caller's clip is saved so each digit can be narrowed to its own cell and the clip
        // restored afterwards.
        int cx=graphics.getClipX(), cy=graphics.getClipY(), cw=graphics.getClipWidth(), ch=graphics.getClipHeight();
        for (int i=0; i<text.length(); i++)
        {
            int digit=text.charAt(i)-'0';
            // A non-digit such as '-' still uses up a cell: -12 draws 1 at x+w and 2 at x+2w,
            // leaving the first cell blank.
            if (digit<0 || digit>9) continue;
            graphics.setClip(cx, cy, cw, ch);
            // clipRect intersects with the caller's clip, so no digit draws outside it.
            graphics.clipRect(x+i*w, y, w, h);
            // The strip is shifted left so the wanted digit falls inside the window: digit 3 with
            // w 10 draws the strip at x+i*10-30.
            graphics.drawImage(digits, x+i*w-digit*w, y, Graphics.LEFT|Graphics.TOP);
        }
        graphics.setClip(cx, cy, cw, ch);
    }

    protected static void delay(short ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    // Tracks are the resources /music<n>.mid; an absent or empty track plays as silence.
    protected static void playMusic(byte track)
    {
        // Stopping first keeps a single player; the track number is recorded even when sound is
        // off.
        stopMusic();
        currentMusic=track;
        if (!soundEnabled) return;
        try
        {
            InputStream in=Resources.class.getResourceAsStream("/music"+track+".mid");
            if (in==null) return;
            ByteArrayOutputStream data=new ByteArrayOutputStream();
            byte [] buffer=new byte[512];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n=in.read(buffer))>0; ) data.write(buffer, 0, n);
            in.close();
            if (data.size()==0) return;
            musicPlayer=Manager.createPlayer(new ByteArrayInputStream(data.toByteArray()), "audio/midi");
            // A loop count of -1 repeats the track without end.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        }
        catch (Exception e)
        {
            // Any failure while loading or starting leaves no player behind.
            stopMusic();
        }
    }

    protected static void stopMusic()
    {
        if (musicPlayer==null) return;
        try
        {
            // A failing stop is ignored so that close still runs and the reference is cleared.
            musicPlayer.stop();
        }
        catch (Exception e)
        {
        }
        musicPlayer.close();
        musicPlayer=null;
    }

    // Confirming a menu item gives a short vibration when vibration is on.
    protected static void onMenuSelect()
    {
        // Vibrates for 50 milliseconds.
        if (vibrationEnabled) Midlet.display.vibrate(50);
    }

    protected static void loadTitleImages()
    {
        titleImage=load("title");
        pressStartImage=load("pressstart");
    }

    protected static void freeTitleImages()
    {
        pressStartImage=null;
        titleImage=null;
    }

    // Does nothing while the menu images are loaded (sub-screens keep them).
    protected static void loadMenuImages()
    {
        // rightArrowImage is loaded last, so a non-null value means an earlier call finished; if
        // that call threw partway, the next call loads everything again.
        if (rightArrowImage!=null) return;
        menuBackground=load("menu");
        menuItemsImage=load("menuitems");
        leftArrowImage=load("arrowleft");
        backLabelImage=load("back");
        rightArrowImage=load("arrowright");
    }

    protected static void freeMenuImages()
    {
        // Clearing rightArrowImage reopens the guard in loadMenuImages.
        rightArrowImage=null;
        menuBackground=null;
        menuItemsImage=null;
        leftArrowImage=null;
        backLabelImage=null;
    }

    protected static void loadTextImage()
    {
        skipLabelImage=load("skip");
        textImage=load("text");
    }

    protected static void freeTextImage()
    {
        textImage=null;
        skipLabelImage=null;
    }

    protected static void loadAboutImage()
    {
        aboutImage=load("about");
    }

    protected static void freeAboutImage()
    {
        aboutImage=null;
    }

    protected static void loadRatingImages()
    {
        ratingHeaderImage=load("ratinghead");
        digitsImage=load("digits");
    }

    protected static void freeRatingImages()
    {
        // digitsImage is shared with the level select group, so freeing either group drops it for
        // both.
        digitsImage=null;
        ratingHeaderImage=null;
    }

    protected static void loadSettingsImages()
    {
        settingsImage=load("settings");
    }

    protected static void freeSettingsImages()
    {
        settingsImage=null;
    }

    protected static void loadLevelSelectImages()
    {
        digitsImage=load("digits");
        selectLabelImage=load("select");
        levelSelectImage=load("levelselect");
    }

    protected static void freeLevelSelectImages()
    {
        levelSelectImage=null;
        selectLabelImage=null;
        digitsImage=null;
    }
}
