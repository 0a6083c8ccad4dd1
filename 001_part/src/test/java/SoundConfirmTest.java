import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

// The installer's option EnableSoundConfirmation: 1 makes the boot ask dialog 9 (screen 28, form 50) before the
// loader; its answer sets sound and music, which the loader then leaves alone.
public class SoundConfirmTest
{
    @Test
    public void yesTurnsSoundAndMusicOn() throws Exception
    {
        Path dir = Path.of(System.getProperty("basedir", "."));
        Files.writeString(dir.resolve("target/sound.jad"),
            Files.readString(dir.resolve("GloftT3MF.jad")) + "EnableSoundConfirmation: 1\n");
        Emu.start("target/sound.jad");
        Emu.until("sound question", () -> GameScreen.activeScreen == 28);
        Emu.sleep(500);
        Emu.tap(50, 2);
        Emu.passLoader();
        Emu.until("name entry", () -> GameScreen.activeScreen == 12);
        assertEquals(true, Emu.call(GameScreen.class, "soundEnabled"));
        assertEquals(true, Emu.call(GameScreen.class, "musicEnabled"));
    }
}
