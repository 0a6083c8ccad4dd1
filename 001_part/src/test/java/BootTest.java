import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

// First start: boot (1), loading (4), name entry (12) on the on-screen keyboard, welcome gift (40), main menu (5);
// nothing thrown.
public class BootTest
{
    @Test
    public void firstStartReachesMainMenu()
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try
        {
            Emu.start();
            Emu.until("loading", () -> GameScreen.selectedIndex == 4);
            Emu.sleep(1000);
            Emu.tap(0, 0);
            Emu.until("name entry", () -> GameScreen.selectedIndex == 12);
            Emu.sleep(500);
            String prompt = ScreenBase.getItemText(61, 12);
            Emu.tap(61, 4);
            Emu.sleep(500);
            for (int i = 0; i < prompt.length(); i++) Emu.tap(56, 72);
            for (int key : new int[] {4, 5, 6}) Emu.tap(56, key);
            Emu.tap(56, 74);
            Emu.sleep(300);
            assertEquals("qwe", ScreenBase.getItemText(61, 12));
            Emu.tap(61, 6);
            Emu.until("welcome gift", () -> GameScreen.selectedIndex == 40);
            Emu.sleep(500);
            Emu.tap(77, 2);
            Emu.until("main menu", () -> GameScreen.selectedIndex == 5);
        }
        finally
        {
            System.setErr(err);
            err.print(log);
        }
        assertEquals("", log.toString());
    }
}
