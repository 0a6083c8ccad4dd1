import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// First start: boot (1), loading (4), name entry (12) on the on-screen keyboard, welcome gift (40), main menu (5);
// nothing thrown. Then a second start on the same record store.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
            Emu.firstStart("qwe");
        }
        finally
        {
            System.setErr(err);
            err.print(log);
        }
        assertEquals("", log.toString());
    }

    // Second start on the first start's records: the loader goes to the main menu, whose top bar (76) shows the
    // saved name (item 14) and balance (item 10) from its first frame.
    @Test
    public void secondStartShowsSavedGameInTopBar() throws Exception
    {
        assertEquals("5 qwe $5,000", Emu.restart(BootTest.class));
    }

    static String afterRestart()
    {
        Emu.passLoader();
        Emu.until("loader target", () -> GameScreen.activeScreen != 4);
        return GameScreen.activeScreen + " " + ScreenBase.getItemText(76, 14) + " " + ScreenBase.getItemText(76, 10);
    }
}
