public final class Game
{
    protected static byte level=1;
    protected static byte levelStage;

    // Starts the level from its first stage; the level's own play state belongs to the absent game.
    protected static void reset(boolean newGame)
    {
        levelStage=0;
    }
}
