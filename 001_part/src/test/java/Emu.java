import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots MicroEmulator's headless emulator once per JVM with the MIDlet (system class loader, so the test
// sees the game's statics) and drives it through the emulator's display: keys and taps on layout items.
final class Emu
{
    private static boolean started;
    private static Object[] layouts;

    static synchronized void start()
    {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        // The JAD (application properties) lies in the module directory: maven runs the tests there, t.sh passes -Dbasedir.
        java.io.File jad = new java.io.File(System.getProperty("basedir", "."), "GloftT3MF.jad");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240", "GloftT3MF", "--propertiesjad", jad.getPath()});
        layouts = ScreenBase.readPack("/4");
        until("the game screen", () -> display().getCurrent() instanceof GameScreen);
    }

    // First start on a fresh record store: boot (1), loading (4), name entry (12) on the on-screen keyboard,
    // welcome gift (40), main menu (5). Each test class runs in a JVM of its own, so each starts here.
    static void firstStart(String name)
    {
        start();
        until("loading", () -> GameScreen.selectedIndex == 4);
        sleep(1000);
        tap(0, 0);
        until("name entry", () -> GameScreen.selectedIndex == 12);
        sleep(500);
        String prompt = ScreenBase.getItemText(61, 12);
        tap(61, 4);
        sleep(500);
        for (int i = 0; i < prompt.length(); i++) tap(56, 72);
        for (int i = 0; i < name.length(); i++) tap(56, 4 + "qwertyuiop".indexOf(name.charAt(i)));
        tap(56, 74);
        sleep(300);
        if (!name.equals(ScreenBase.getItemText(61, 12))) throw new AssertionError("name field: " + ScreenBase.getItemText(61, 12));
        tap(61, 6);
        until("welcome gift", () -> GameScreen.selectedIndex == 40);
        sleep(500);
        tap(77, 2);
        until("main menu", () -> GameScreen.selectedIndex == 5);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Presses and releases the pointer in the middle of item `item` of layout `layout` (positions of pack /4).
    static void tap(int layout, int item)
    {
        int[] r = ((int[][]) layouts[layout])[item];
        int x = r[1] + r[3] / 2, y = r[2] + r[4] / 2;
        display().pointerPressed(x, y);
        sleep(120);
        display().pointerReleased(x, y);
        sleep(120);
    }

    static void until(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(int ms)
    {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
