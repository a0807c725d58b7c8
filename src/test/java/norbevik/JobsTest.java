/*
 * Drives the whole MIDlet in the emulator through Phone, with one test for each job: menu,
 * briefings, level end, pause, mission failure, the epilogue, high-score entry, the info screens,
 * continue and exit. Each test boots a new Phone and closes it after. A test presses keys and then
 * reads private GameCanvas fields by reflection. Timed rules, such as the one-second key lock, are
 * reached by moving game time with advance or timeUp rather than by sleeping.
 */
package norbevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    @Test
    public void startShowsTheMenuWithItsCover() throws Exception {
        // State 2 is the one reached right after start. The cover counts as drawn once its image
        // sits in the image cache under its path.
        assertEquals(2, phone.get("state"));
        Phone.await("cover drawn", () -> ((Hashtable<?, ?>) phone.field("imageCache")).containsKey("/cover.png"));
    }

    @Test
    public void menuCyclesItsItemsAndWraps() throws Exception {
        // Five item codes. LEFT from index 0 wraps to the last index, 4, and RIGHT from 4 wraps
        // back to 0. Two more RIGHTs then give 2.
        assertArrayEquals(new byte[] {0, 2, 1, 3, 4}, (byte[]) phone.field("menuItems"));
        phone.press(Phone.LEFT);
        assertEquals(4, phone.get("menuSelection"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.get("menuSelection"));
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.get("menuSelection"));
    }

    @Test
    public void newGameShowsTheBriefingThatScrollsWithinItsLines() throws Exception {
        phone.press(Phone.SELECT);
        phone.awaitState(15);
        assertEquals(0, phone.get("levelIndex"));
        // Pausing stops game time, so the page's first second lasts until the advance below moves
        // the clock on.
        phone.canvas.setPaused(true);
        phone.press(Phone.DOWN, Phone.SELECT); // in its first second the page takes no key
        assertEquals(15, phone.get("state"));
        assertEquals(0, phone.get("briefScroll"));
        phone.advance(1001);
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.get("briefScroll"));
        for (int i = 0; i < 30; i++)
            phone.press(Phone.DOWN);
        // level 1's page has 29 lines and shows 9
        Phone.await("scroll clamped", () -> phone.get("briefScroll") == 20);
        phone.press(Phone.UP);
        // The page has 29 lines and shows 9, so scrolling stops at 29 - 9 = 20. One UP from there
        // gives 19.
        assertEquals(19, phone.get("briefScroll"));
        phone.press(Phone.SELECT);
        phone.awaitState(0);
    }

    @Test
    public void levelDoneLeadsToTheNextBriefingAndSavesTheLevel() throws Exception {
        phone.play();
        // Jumping past the level's time limit ends it, and the game moves to state 14.
        phone.timeUp();
        phone.awaitState(14);
        phone.press(Phone.SELECT);
        phone.awaitState(15);
        assertEquals(1, phone.get("levelIndex"));
        phone.advance(1001);
        phone.press(Phone.SELECT);
        phone.awaitState(0);
        // The stored flag then matches the new levelIndex, 1.
        assertEquals(1, ScoreStore.loadFlag());
    }

    @Test
    public void pauseStopsTimeAndItsMenuResumesOrExits() throws Exception {
        phone.play();
        // play leaves the canvas paused. Unpausing lets game time run, so the test can see that
        // the '7' menu, state 13, stops it.
        phone.canvas.setPaused(false);
        phone.press('7');
        assertEquals(13, phone.get("state"));
        long paused = GameCanvas.gameTime;
        Thread.sleep(200);
        assertEquals(paused, GameCanvas.gameTime);
        // SELECT on that menu's first item resumes play in state 0.
        phone.press(Phone.SELECT);
        assertEquals(0, phone.get("state"));
        Phone.await("time runs again", () -> GameCanvas.gameTime > paused);
        // DOWN then SELECT picks the second item and returns to state 2. With score 0, no name box
        // appears and the canvas stays current.
        phone.press('7', Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.get("state"));
        assertSame(phone.canvas, phone.current());
    }

    @Test
    public void missionFailedRestartsTheLevelAfterThreeSecondsOrExits() throws Exception {
        phone.play();
        phone.spawn(5, 40, 4, 0);
        phone.set("score", 35);
        // Zeroing health fails the mission on a later frame, giving state 1. A SELECT within the
        // first three seconds is ignored.
        phone.set("health", 0);
        phone.awaitState(1);
        phone.press(Phone.SELECT);
        assertEquals(1, phone.get("state"));
        phone.advance(3001);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.get("state"));
        // A restart resets score to 0 and health to 100, keeps level 0 and removes the spawned
        // type-5 vehicle.
        assertEquals(0, phone.get("score"));
        assertEquals(100, phone.get("health"));
        assertEquals(0, phone.get("levelIndex"));
        assertFalse("the vehicle is gone", phone.vehicleLeft());
        phone.spawn(5, 40, 4, 0);
        phone.set("health", 0);
        phone.awaitState(1);
        phone.advance(3001);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.get("state"));
        phone.press(Phone.SELECT);
        phone.awaitState(15);
        phone.advance(1001);
        phone.press(Phone.SELECT);
        phone.awaitState(0);
        assertFalse("a new game starts with no vehicle", phone.vehicleLeft());
    }

    @Test
    public void lastLevelDoneShowsTheEpilogueThenTheMenu() throws Exception {
        phone.play();
        // From index 7, the end of the level leads to state 17 instead of a briefing.
        phone.set("levelIndex", 7);
        phone.timeUp();
        phone.awaitState(14);
        phone.press(Phone.SELECT);
        assertEquals(17, phone.get("state"));
        phone.advance(1001);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.get("state"));
    }

    @Test
    public void aHighScoreIsNamedAndStoredInItsPlace() throws Exception {
        leaveWithScore(50);
        TextBox box = (TextBox) phone.current();
        // An empty name is stored as noname, as the checks below show.
        enter(box, "");
        leaveWithScore(30);
        enter((TextBox) phone.current(), "Рид");
        Vector<?> scores = ScoreStore.loadScores();
        // A flat list of 16 elements, holding eight name and score pairs. 50 ranks above 30, and
        // the eighth score is still the default 0.
        assertEquals(16, scores.size());
        assertEquals("noname", scores.elementAt(0));
        assertEquals(50, scores.elementAt(1));
        assertEquals("Рид", scores.elementAt(2));
        assertEquals(30, scores.elementAt(3));
        assertEquals(0, scores.elementAt(15));
        // A score of 0 makes no entry: the canvas stays current and state 2 returns at once.
        leaveWithScore(0);
        assertSame(phone.canvas, phone.current());
        assertEquals(2, phone.get("state"));
    }

    private void leaveWithScore(int score) throws Exception {
        phone.play();
        phone.set("score", score);
        phone.press('7', Phone.DOWN, Phone.SELECT);
        Phone.await("back to the menu", () -> phone.get("state") == 2);
        // This sync lets any screen change queued after the state change be handled before the
        // caller reads the current displayable.
        phone.sync();
    }

    private void enter(TextBox box, String name) throws Exception {
        box.setString(name);
        // The command is fired on the box directly, as the host would do on a soft key.
        phone.display().commandAction((Command) phone.field("enterCommand"), box);
        phone.sync();
        Phone.await("back to the game", () -> phone.current() == phone.canvas);
    }

    @Test
    public void recordsHelpAndAboutOpenAndReturn() throws Exception {
        // RIGHT and SELECT open state 8. After each return, one more RIGHT and SELECT open 7 and
        // then 3.
        phone.press(Phone.RIGHT, Phone.SELECT);
        assertEquals(8, phone.get("state"));
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals(7, phone.get("state"));
        phone.press(Phone.DOWN);
        // DOWN leaves helpScroll at 0 here.
        assertEquals(0, phone.get("helpScroll"));
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals(3, phone.get("state"));
        phone.press(Phone.SELECT);
        assertEquals(2, phone.get("state"));
    }

    @Test
    public void continueComesFirstAndStartsFromTheSavedLevel() throws Exception {
        ScoreStore.saveFlag((byte) 3);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.SELECT, Phone.SELECT); // About and back
        // Once a level is saved and the menu is shown again, its first item code is 11.
        assertEquals(11, ((byte[]) phone.field("menuItems"))[0]);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        phone.awaitState(15);
        assertEquals(3, phone.get("levelIndex"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        phone.press(Phone.LEFT);
        // Only the press is sent and no sync follows. The test waits instead until the bridge
        // reports another current MIDlet.
        phone.display().keyPressed(Phone.SELECT);
        Phone.await("destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
