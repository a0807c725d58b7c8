package norbevik;

/**
 * One name and score of the high-score table; a new entry is the default of a fresh store.
 */
public final class ScoreEntry
{
    /**
     * This is the name of every entry in a fresh store.
     */
    public String name = "Игрок";

    public int score = 0;
}
