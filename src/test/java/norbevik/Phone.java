/*
 * Boots the game headless in MicroEmulator with an in-memory record store, and gives tests a
 * handle on it. The handle offers key presses that return once handled, polling waits, control of
 * the shared static game time, and reflective reads, writes and calls on private GameCanvas
 * members. Writes that touch game state hold the canvas monitor, the lock that play and close also
 * use. Tests that spawn, aim or time a level call play first, since it leaves game time frozen and
 * the actor slots empty.
 */
package norbevik;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator's headless device with a fresh in-memory RecordStore, and
 * presses its keys the way the host does.
 */
final class Phone {
    /**
     * Negative codes for the direction and select keys. Digit and sign keys are passed as their
     * character codes, such as '7' or '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    final NorbeVik midlet;
    final GameCanvas canvas;

    Phone() throws Exception {
        // NoUiDisplayComponent shows nothing, while the J2SE input, display and font classes let
        // the canvas run and measure text. Resources come from the test classpath.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // --rms memory gives each Phone a fresh record store. The last argument names the MIDlet
        // class to start.
        common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "norbevik.NorbeVik")), device, J2SEDevice.class);
        common.initMIDlet(true);
        // The NorbeVik constructor stores itself in a static field, which is read here.
        midlet = (NorbeVik) NorbeVik.getMidlet();
        // Waits until startApp has set a current displayable, which is then taken as the game
        // canvas.
        await("the canvas is shown", () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null && current() != null);
        canvas = (GameCanvas) current();
    }

    /** Stops the game thread, so that it no longer moves the shared game time. */
    void close() throws InterruptedException {
        // Clearing running ends the loop. notifyAll wakes the thread if it waits on the canvas,
        // and the join is repeated until the thread has exited.
        canvas.running = false;
        while (canvas.gameThread.isAlive()) {
            synchronized (canvas) {
                canvas.notifyAll();
            }
            canvas.gameThread.join(50);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases each key, and returns once the host has handled them. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        sync();
    }

    /** Waits until every event queued so far has been handled. */
    void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so an open latch means those key
        // events were handled. 30 seconds bound a stuck queue.
        display().getDisplay().callSerially(done::countDown);
        assertTrue("events handled", done.await(30, TimeUnit.SECONDS));
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 2000 times at 10 ms, about 20 seconds. It then checks once more, so that a
        // failure carries the condition's name.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(what, condition.getAsBoolean());
    }

    void awaitState(int state) throws InterruptedException {
        await("state " + state, () -> get("state") == state);
    }

    /** Moves game time forward; the game thread sees it on its next frame. */
    void advance(long ms) {
        // Changed under the canvas lock, since gameTime is a long shared with the game thread.
        synchronized (canvas) {
            GameCanvas.gameTime += ms;
        }
    }

    /** From the menu, New game and its briefing into level 1, with game time frozen and no actor. */
    void play() throws Exception {
        press(SELECT);
        awaitState(15);
        advance(21000); // past the briefing's second and the opening weapon bonus
        press(SELECT);
        awaitState(0);
        // The game thread clears weaponMode on a frame after the advance, so the test waits for
        // it.
        await("weapon bonus over", () -> get("weaponMode") == 0);
        // frozen between two frames, so that no frame has yet read the time it runs on
        for (boolean frozen = false; !frozen; Thread.sleep(1))
            synchronized (canvas) {
                // This thread holds the canvas lock, so WAITING means the game thread is parked
                // with no timeout, outside a frame. Pausing, setting both tick and spawn times to
                // now and clearing the slots leave the next frame no elapsed time and no actors.
                if (canvas.gameThread.getState() == Thread.State.WAITING) {
                    canvas.setPaused(true);
                    canvas.lastTickTime = GameCanvas.gameTime;
                    set("lastSpawnTime", GameCanvas.gameTime);
                    canvas.clearSlots();
                    frozen = true;
                }
            }
    }

    /** Moves game time past the level's 180 s. */
    void timeUp() {
        synchronized (canvas) {
            GameCanvas.gameTime = (Long) field("levelStartTime") + 180001;
        }
    }

    /** Spawns an actor standing still at screen x, and waits until it has been drawn there. */
    int spawn(int type, int screenX, int lane, int shots) throws InterruptedException {
        int slot = 0;
        synchronized (canvas) {
            // Slots are 18 ints apart, and a type of 0 marks a free one. The search and the spawn
            // share one lock, so the slot cannot be taken in between.
            while (actors()[slot * 18] != 0)
                slot++;
            // World x is the camera offset plus the screen x, with 8 fractional bits: cameraX 100
            // and screenX 40 give 140 << 8 = 35840.
            canvas.spawnActor(type, (get("cameraX") + screenX) << 8, lane, 0, shots);
        }
        int base = slot * 18;
        // Element 7 of the slot is read as its drawn screen x, which the game thread sets.
        await("actor drawn", () -> actors()[base + 7] == screenX);
        return base;
    }

    void aim(int x, int y) {
        synchronized (canvas) {
            // Kept with 8 fractional bits, so pixel 10 is stored as 2560.
            canvas.playerX = x << 8;
            canvas.playerY = y << 8;
        }
    }

    int[] actors() {
        return (int[]) field("actors");
    }

    boolean vehicleLeft() {
        // Looks through the 12 slots for an actor of type 5.
        return IntStream.range(0, 12).anyMatch(i -> actors()[i * 18] == 5);
    }

    int get(String name) {
        Object value = field(name);
        // A null or non-numeric field reads as 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an assertion error, so a renamed field fails the test.
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            synchronized (canvas) {
                f.set(canvas, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // Finds only methods whose parameters are all int.
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        synchronized (canvas) {
            m.invoke(canvas, values);
        }
    }
}
