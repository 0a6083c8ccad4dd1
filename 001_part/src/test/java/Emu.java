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

    static void start()
    {
        start("GloftT3MF.jad");
    }

    // Boots with the JAD (application properties) at `jadPath` under the module directory: maven runs the tests
    // there, t.sh passes -Dbasedir.
    static synchronized void start(String jadPath)
    {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        java.io.File jad = new java.io.File(System.getProperty("basedir", "."), jadPath);
        String[] args = {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240", "GloftT3MF", "--propertiesjad", jad.getPath()};
        Headless.main(jad.exists() ? args : java.util.Arrays.copyOf(args, 8));
        layouts = ScreenBase.readPack("/4");
        until("the game screen", () -> display().getCurrent() instanceof GameScreen);
    }

    // First start on a fresh record store: boot (1), loading (4), name entry (12) on the on-screen keyboard,
    // welcome gift (40), main menu (5). Each test class runs in a JVM of its own, so each starts here.
    static void firstStart(String name)
    {
        start();
        passLoader();
        enterName(name);
    }

    // The boot loader (4): waits for it and taps to end it once it has loaded.
    static void passLoader()
    {
        until("loading", () -> GameScreen.activeScreen == 4);
        sleep(1000);
        tap(0, 0);
    }

    // Name entry (12) on the on-screen keyboard, welcome gift (40) when the save has one, main menu (5).
    static void enterName(String name)
    {
        until("name entry", () -> GameScreen.activeScreen == 12);
        sleep(500);
        tap(61, 4);
        sleep(500);
        for (int i = 0; i < name.length(); i++) tap(56, 4 + "qwertyuiop".indexOf(name.charAt(i)));
        tap(56, 74);
        sleep(300);
        if (!name.equals(ScreenBase.getItemText(61, 12))) throw new AssertionError("name field: " + ScreenBase.getItemText(61, 12));
        tap(61, 6);
        until("welcome gift or main menu", () -> GameScreen.activeScreen == 40 || GameScreen.activeScreen == 5);
        sleep(500);
        if (GameScreen.activeScreen == 40) tap(77, 2);
        until("main menu", () -> GameScreen.activeScreen == 5);
    }

    // A restart: a new JVM boots the MIDlet on a record store holding this one's records, runs the static
    // afterRestart() of `probe` there and returns what it returned (as text).
    static String restart(Class<?> probe) throws Exception
    {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dbasedir=" + System.getProperty("basedir", "."), "Emu", probe.getName()));
        for (String n : javax.microedition.rms.RecordStore.listRecordStores())
            cmd.add(n + "=" + java.util.Base64.getEncoder().encodeToString(ScreenBase.readRecord(n)));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        int i = out.indexOf("\nRESULT ");
        if (i < 0) throw new AssertionError("restart: " + out);
        return out.substring(i + 8).trim();
    }

    public static void main(String[] a)
    {
        try
        {
            start();
            for (int i = 1; i < a.length; i++)
            {
                byte[] b = java.util.Base64.getDecoder().decode(a[i].substring(a[i].indexOf('=') + 1));
                ScreenBase.saveRecord(a[i].substring(0, a[i].indexOf('=')), b, b.length);
            }
            System.out.println("\nRESULT " + Class.forName(a[0]).getDeclaredMethod("afterRestart").invoke(null));
        }
        catch (Throwable t) { t.printStackTrace(System.out); }
        finally { System.exit(0); }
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

    // Taps the middle of row r of the open touch list (ScreenBase.openList), where drawCells draws it now.
    static void tapRow(int r)
    {
        int[] v = (int[]) call(ScreenBase.class, "bounds", ScreenBase.listRectGroup, ScreenBase.listRectIndex);
        int[] c = (int[]) call(ScreenBase.class, "bounds", ScreenBase.cellRectGroup, ScreenBase.cellRectIndex);
        int line = r / ScreenBase.columnCount, across = r % ScreenBase.columnCount;
        boolean vert = ScreenBase.verticalScroll;
        int x = v[0] + (vert ? across * c[2] : ScreenBase.scrollPos + line * c[2]) + c[2] / 2;
        int y = v[1] + (vert ? ScreenBase.scrollPos + line * c[3] : across * c[3]) + c[3] / 2;
        display().pointerPressed(x, y);
        sleep(120);
        display().pointerReleased(x, y);
        sleep(200);
    }

    // Reads a (private) static field of cls (no args, name of a field) or calls its static method name(args).
    static Object call(Class<?> cls, String name, Object... args)
    {
        try
        {
            if (args.length == 0)
                for (java.lang.reflect.Field f : cls.getDeclaredFields())
                    if (f.getName().equals(name)) { f.setAccessible(true); return f.get(null); }
            for (java.lang.reflect.Method m : cls.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(null, args); }
        }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no member " + name);
    }

    // Sets a (private) static field of GameScreen: only for setting up a state the test does not check.
    static void set(String name, Object value)
    {
        set(GameScreen.class, name, value);
    }

    // Sets a (private) static field of cls.
    static void set(Class<?> cls, String name, Object value)
    {
        try { java.lang.reflect.Field f = cls.getDeclaredField(name); f.setAccessible(true); f.set(null, value); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    // Holds the frame loop still, as while the MIDlet is hidden (after the frame it is in), or lets it go on.
    static void hold(boolean on)
    {
        set(ScreenBase.class, "hidden", on);
        sleep(300);
    }

    // Waits for `screen`, through the loader (4) when it shows: a tap goes on from its "press a key".
    static void load(int screen)
    {
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.activeScreen != screen)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("screen " + screen + ", at " + GameScreen.activeScreen);
            sleep(300);
            if (GameScreen.activeScreen == 4) tap(0, 0);
        }
        sleep(600);
    }

    // The player's chip balance (save data).
    static int balance()
    {
        return (Integer) call(GameScreen.class, "readInt", 218);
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
