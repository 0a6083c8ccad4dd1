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
            Emu.firstStart("qwe");
        }
        finally
        {
            System.setErr(err);
            err.print(log);
        }
        assertEquals("", log.toString());
    }
}
