/*
 * Plays level 1 after play has frozen game time and cleared the actors. It checks crosshair
 * movement, pistol and grenade damage, enemy fire, bonus pickups and their caps, the timed weapon
 * bonus, and how vehicles are drawn. Each test spawns what it needs at fixed screen points, moves
 * the clock by hand, then reads actor and pickup records as raw int arrays. In an actor slot,
 * element 2 is read as its state: 0 alive, 2 firing, 3 killed. Element 4 is a hit count for
 * infantry and remaining health for vehicles.
 */
package norbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Playing a level: the crosshair, the pistol, grenades, enemy fire and bonuses. */
public class PlayTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.play();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    @Test
    public void theCrosshairMovesWhileAKeyIsHeld() throws Exception {
        phone.aim(10, 50);
        phone.display().keyPressed(Phone.RIGHT);
        phone.sync();
        phone.advance(1000);
        Phone.await("moved", () -> phone.canvas.playerX != 10 << 8);
        phone.display().keyReleased(Phone.RIGHT);
        // 22000 over 1000 ms is 22 units per ms with 8 fractional bits, about 86 pixels in all. y
        // stays unchanged.
        assertEquals((10 << 8) + 22000, phone.canvas.playerX);
        assertEquals(50 << 8, phone.canvas.playerY);
    }

    @Test
    public void infantryAndTheMapsVehicleSpawnAndWalk() throws Exception {
        phone.advance(1001);
        // The first spawn after 1001 ms lands in slot 0 with type 1 or 2.
        Phone.await("infantry", () -> phone.actors()[0] == 1 || phone.actors()[0] == 2);
        int x = phone.actors()[5];
        phone.advance(500);
        Phone.await("walking", () -> phone.actors()[5] != x);
        phone.advance(40000); // level 1's vehicle comes 30 s into the level, a minute into the game
        Phone.await("vehicle", phone::vehicleLeft);
    }

    @Test
    public void twoPistolShotsKillInfantryForFivePoints() throws Exception {
        int actor = phone.spawn(1, 80, 2, 0);
        phone.aim(88, 140);
        phone.press('#');
        // One pistol shot leaves state 0, and the second sets 3.
        assertEquals(0, phone.actors()[actor + 2]);
        phone.press('#');
        assertEquals(3, phone.actors()[actor + 2]);
        // The 5 points are awaited 1501 ms after the kill.
        phone.advance(1501);
        Phone.await("score", () -> phone.get("score") == 5);
    }

    @Test
    public void aGrenadeKillsTheInfantryInsideItsBlast() throws Exception {
        int near = phone.spawn(2, 80, 2, 0);
        int beside = phone.spawn(2, 100, 2, 0);
        int far = phone.spawn(2, 150, 2, 0);
        // A grenade at (96, 139) catches the actors spawned at x 80 and 100, but not the one at
        // 150.
        phone.aim(96, 139);
        phone.press('*');
        // One throw leaves four grenades.
        assertEquals(4, phone.get("grenades"));
        assertEquals(3, phone.actors()[near + 2]);
        assertEquals(3, phone.actors()[beside + 2]);
        assertEquals(0, phone.actors()[far + 2]);
    }

    @Test
    public void anArmedActorsVolleyLowersHealth() throws Exception {
        // Last argument 1 gives the actor a shot. 7001 ms later it is firing, and health drops by
        // 10 after another 1501 ms.
        int actor = phone.spawn(1, 80, 2, 1);
        phone.advance(7001);
        Phone.await("firing", () -> phone.actors()[actor + 2] == 2);
        assertEquals(100, phone.get("health"));
        phone.advance(1501);
        Phone.await("hit", () -> phone.get("health") == 90);
    }

    @Test
    public void aDroppedBonusIsPickedUpByAShotAfter700Ms() throws Exception {
        phone.spawn(1, 80, 2, 0);
        phone.aim(88, 140);
        phone.press('#', '#');
        // 751 ms let the killed actor drop its bonus, seen as a nonzero element 24.
        phone.advance(751);
        int[] pickups = (int[]) phone.field("pickups");
        Phone.await("bonus dropped", () -> pickups[24] != 0);
        long dropped = GameCanvas.gameTime;
        phone.advance(650);
        // once it has bounced into place, its box is centred on the drop point
        Phone.await("bonus landed", () -> pickups[29] == pickups[27] - (pickups[31] >> 1) && pickups[30] != 0);
        // Elements 28 to 31 are read as the box's x, y, width and height, and 27 as the drop y.
        // The aim is the box's centre column at the drop height.
        phone.aim(pickups[28] + (pickups[30] >> 1), pickups[27]);
        phone.press('#');
        // A shot before 700 ms leaves the bonus in place.
        assertTrue(pickups[24] != 0);
        // Brings the clock to exactly 700 ms after the drop, where the shot takes the bonus and
        // its pick time is stored.
        phone.advance(dropped + 700 - GameCanvas.gameTime);
        phone.press('#');
        assertEquals(0, pickups[24]);
        assertEquals(GameCanvas.gameTime, ((Long) phone.field("bonusPickTime")).longValue());
    }

    @Test
    public void grenadesStopAtNineAndHealthAtAHundred() throws Exception {
        phone.set("grenades", 9);
        // At 9 grenades a grenade bonus adds none, and 90 health plus a health bonus stops at 100.
        assertEquals(9, pickUp(2, "grenades"));
        phone.set("health", 90);
        assertEquals(100, pickUp(1, "health"));
    }

    @Test
    public void theWeaponBonusFiresBurstsThatKillInFourHitsAndEndsAfter20s() throws Exception {
        // Type 3 sets weaponMode 2, which hits with no key pressed: two hits after 101 ms, the
        // fourth and killing hit after 202.
        assertEquals(2, pickUp(3, "weaponMode"));
        int actor = phone.spawn(1, 80, 2, 0);
        phone.aim(88, 139);
        phone.advance(101);
        Phone.await("two hits", () -> phone.actors()[actor + 4] == 2);
        phone.advance(101);
        Phone.await("killed", () -> phone.actors()[actor + 2] == 3);
        // Brings the time since the pickup past 20 seconds, counting the 202 ms already spent.
        phone.advance(20001 - 202);
        Phone.await("bonus over", () -> phone.get("weaponMode") == 0);
    }

    /** Drops a bonus of the given type at (60, 120), shoots it once it can be taken, and reads a field. */
    private int pickUp(int type, String field) throws Exception {
        phone.call("spawnPickup", (phone.get("cameraX") + 60) << 8, 120, type);
        int[] pickups = (int[]) phone.field("pickups");
        phone.advance(700);
        // A landed box top of 114 lies 6 px above the drop y of 120, so half the box height is 6.
        Phone.await("bonus landed", () -> pickups[29] == 114);
        phone.aim(60, 120);
        phone.press('#');
        assertEquals(0, pickups[24]);
        return phone.get(field);
    }

    @Test
    public void vehiclesTakeOnePointAPistolShotAndFiftyAGrenade() throws Exception {
        int slot = phone.spawn(1, 60, 2, 0);
        synchronized (phone.canvas) {
            phone.canvas.clearSlots();
        }
        // Clearing frees the infantry slot, so the vehicle takes the same index.
        assertEquals(slot, phone.spawn(5, 40, 4, 0)); // in the freed infantry slot
        // A vehicle starts at 80. A pistol shot costs 1 and a grenade 50, which leaves 29 and
        // state 0 until the second grenade sets 3.
        assertEquals(80, phone.actors()[slot + 4]);
        phone.aim(60, 70);
        phone.press('#');
        assertEquals(79, phone.actors()[slot + 4]);
        phone.press('*');
        assertEquals(29, phone.actors()[slot + 4]);
        assertEquals(0, phone.actors()[slot + 2]);
        phone.press('*');
        assertEquals(3, phone.actors()[slot + 2]);
    }

    @Test
    public void vehiclesAreDrawnFromTheMapsTileSheet() throws Exception {
        SpriteSheet map = (SpriteSheet) phone.field("atlas");
        // The atlas field holds the loaded map, and frame 19 is read as the vehicle body.
        Frame body = map.frames[19];
        // a sheet whose vehicle body frame is red and the rest blue
        Image sheet = Image.createImage(map.atlas.getWidth(), map.atlas.getHeight());
        Graphics g = sheet.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        g.setColor(0xff0000);
        g.fillRect(body.x, body.y, body.width, body.height);
        synchronized (phone.canvas) {
            map.atlas = sheet;
        }
        int slot = phone.spawn(5, 40, 4, 0);
        Image screen = Image.createImage(phone.canvas.getWidth(), phone.canvas.getHeight());
        phone.canvas.paint(screen.getGraphics());
        int[] pixel = new int[1]; // clear of the level number box at the screen's centre
        // Samples a point a quarter into the body from screen x 40 and the vehicle's screen y,
        // element 8. Red there means the body came from the map's sheet.
        screen.getRGB(pixel, 0, 1, 40 + body.width / 4, phone.actors()[slot + 8] + body.height / 4, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }
}
