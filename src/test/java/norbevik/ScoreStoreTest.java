/*
 * Checks that an unused in-memory store reads as eight default name and score pairs, sixteen flat
 * elements in all, with a level flag of 0.
 */
package norbevik;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ScoreStoreTest {
    @Test
    public void aFreshStoreHoldsEightDefaultEntriesAndLevelFlagZero() throws Exception {
        // The Phone is started so that its in-memory record store backs the static ScoreStore
        // calls.
        Phone phone = new Phone();
        try {
            Vector<?> scores = ScoreStore.loadScores();
            assertEquals(16, scores.size());
            for (int i = 0; i < 8; i++) {
                assertEquals(new ScoreEntry().name, scores.elementAt(i * 2));
                assertEquals(0, scores.elementAt(i * 2 + 1));
            }
            assertEquals(0, ScoreStore.loadFlag());
        } finally {
            phone.close();
        }
    }
}
