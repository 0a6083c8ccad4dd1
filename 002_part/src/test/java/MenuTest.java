/*
 * Boots the MIDlet once in the headless emulator at 240x320 and checks the menu flow through
 * MenuScreen.state (-3 title, -4 main menu, 1 to 5 sub-screens, 0 intro) and the colours of
 * painted pixels. The tests run in name order because they share one running MIDlet, and z_ comes
 * last because it destroys it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The MIDlet runs once for the whole class; each test starts from the main menu and returns to it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * The colour of the cursor bar behind the selected main menu item.
     */
    private static final int CURSOR = 0x00A7F7;

    private static void menu()
    {
        // Does nothing after the first boot.
        Emu.start("Midlet", 240, 320);
        Emu.until("title or menu", () -> MenuScreen.state == -3 || MenuScreen.state == -4);
        // Fire at the title starts the curtain; the wait below lasts until it has opened again.
        if (MenuScreen.state == -3) Emu.key(Resources.keyFire);
        Emu.until("main menu", () -> MenuScreen.state == -4 && MainCanvas.transition == 0);
    }

    // Moves the drawn cursor (bars at y=54+24*i) to item i and confirms it.
    private static void open(int item)
    {
        menu();
        // At most seven presses; if the bar never reaches the item, the assertion below fails.
        for (int i = 0; i < 7 && Emu.pixel(120, 54 + item * 24) != CURSOR; i++)
        {
            Emu.key(Resources.keyDown);
            Emu.until("cursor move", () -> MenuScreen.state == -4);
            // Gives the loop time to repaint before the pixel is read again.
            sleep(150);
        }
        assertEquals(CURSOR, Emu.pixel(120, 54 + item * 24));
        Emu.key(Resources.keyFire);
    }

    private static void back()
    {
        Emu.key(Resources.keyBack);
        Emu.until("main menu", () -> MenuScreen.state == -4);
    }

    private static void sleep(int ms)
    {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test
    public void a_titleKeyOpensMainMenu()
    {
        Emu.start("Midlet", 240, 320);
        assertTrue(Emu.display().getCurrent() instanceof MainCanvas);
        Emu.until("title", () -> MenuScreen.state == -3);
        // The title's background colour at a corner pixel; the main menu's colour differs.
        assertEquals(0x203040, Emu.pixel(5, 5));
        // A digit key, which keyPressed keeps as its own code, is enough to leave the title.
        Emu.key('7');
        Emu.until("transition", () -> MainCanvas.transition != 0);
        Emu.until("main menu", () -> MenuScreen.state == -4 && MainCanvas.transition == 0);
        assertEquals(0x102030, Emu.pixel(5, 5));
    }

    @Test
    public void b_menuItemsOpenTheirScreensAndBackReturns()
    {
        for (int item = 1; item <= 5; item++)
        {
            // A final copy so the lambda can capture it.
            final int state = item;
            open(item);
            Emu.until("screen " + item, () -> MenuScreen.state == state);
            sleep(100);
            assertEquals("title strip of screen " + item, 0x8090A0, Emu.pixel(100, 30));
            if (item == 3) assertEquals("rank 1 of the rating", 0xF0F0F0, Emu.pixel(69, 125));
            back();
        }
        open(0);
        Emu.until("intro", () -> MenuScreen.state == 0);
        sleep(300);
        assertEquals(0, MainCanvas.mode);
        // Back during the intro starts play at once.
        Emu.key(Resources.keyBack);
        Emu.until("play", () -> MainCanvas.mode == 2);
        assertEquals(1, Game.level);
        // Any key in play mode returns to the main menu.
        Emu.key(Resources.keyFire);
        Emu.until("menu after play", () -> MainCanvas.mode == 0 && MenuScreen.state == -4);
        // again in the same session, with no key: the intro runs from the top, then the game starts as a skip would
        open(0);
        sleep(1000);
        assertEquals(0, MainCanvas.mode);
        // The long timeout lets the intro run through to the end by itself.
        Emu.until("play after the intro", () -> MainCanvas.mode == 2, 20000);
        // Play uses track 4.
        assertEquals(4, Resources.currentMusic);
        Emu.key(Resources.keyFire);
        Emu.until("menu after play", () -> MainCanvas.mode == 0 && MenuScreen.state == -4);
    }

    @Test
    public void c_settingsToggleSoundAndVibration()
    {
        open(2);
        Emu.until("settings", () -> MenuScreen.state == 2);
        boolean sound = Resources.soundEnabled, vibration = Resources.vibrationEnabled;
        Emu.key(Resources.keyFire);
        Emu.until("sound toggled", () -> Resources.soundEnabled != sound);
        assertEquals(vibration, Resources.vibrationEnabled);
        Emu.key(Resources.keyDown);
        // The Select soft key toggles the item as Fire does.
        Emu.key(Resources.keySelect);
        Emu.until("vibration toggled", () -> Resources.vibrationEnabled != vibration);
        assertEquals(!sound, Resources.soundEnabled);
        // Fire toggles vibration again, then Up and Fire toggle sound back, restoring both
        // settings.
        Emu.key(Resources.keyFire);
        Emu.key(Resources.keyUp);
        Emu.key(Resources.keyFire);
        Emu.until("both restored", () -> Resources.soundEnabled == sound && Resources.vibrationEnabled == vibration);
        back();
    }

    @Test
    public void d_levelSelectStartsChosenLevel()
    {
        // Unlocks levels 1 to 3, so moving right from level 1 selects level 2.
        Resources.maxLevel = 3;
        open(1);
        Emu.until("level select", () -> MenuScreen.state == 1);
        Emu.key(Resources.keyRight);
        // The digit comes between the move and the confirmation, and level 2 is still expected.
        Emu.key('6');
        Emu.key(Resources.keyFire);
        Emu.until("play", () -> MainCanvas.mode == 2);
        assertEquals(2, Game.level);
        assertEquals(0, Game.levelStage);
        assertEquals(4, Resources.currentMusic);
        // A digit key ends play as well.
        Emu.key('1');
        Emu.until("menu after play", () -> MainCanvas.mode == 0 && MenuScreen.state == -4);
    }

    @Test
    public void z_exitItemEndsMidlet()
    {
        open(6);
        // Passes once the emulator's current MIDlet is no longer this Midlet.
        Emu.until("midlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
    }
}
