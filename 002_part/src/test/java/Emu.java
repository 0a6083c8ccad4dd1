import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots MicroEmulator's headless emulator once per JVM with one MIDlet class (system class loader, so the
// test sees the MIDlet's own statics) and drives it through the emulator's display.
final class Emu
{
    private static String started;

    static synchronized void start(String midletClass, int width, int height)
    {
        if (started != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "" + width, "" + height, midletClass});
        started = midletClass;
        until("the MIDlet's first screen", () -> display().getCurrent() != null);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code)
    {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static void until(String what, BooleanSupplier condition)
    {
        until(what, condition, 5000);
    }

    static void until(String what, BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // The current screen as the emulator paints it, 0xRRGGBB per pixel.
    static int pixel(int x, int y)
    {
        Image image = Image.createImage(display().getCurrent().getWidth(), display().getCurrent().getHeight());
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
