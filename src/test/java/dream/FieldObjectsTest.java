/*
 * Drives the running game through Host's reflection helpers to check objects on the field:
 * talkable NPCs, pushable blocks, chests, wandering monsters and clipped sprite drawing. Most
 * tests call startOn to reload a map, move objects with place, advance the frame loop with frames
 * or hold, and read fields back. Groups of changes that must land within one gap between frames
 * are wrapped in synchronized (game), the monitor the frame loop runs under.
 */
package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NPCs, pushed blocks, chests and monsters on the field, and the rules they rest on. */
public class FieldObjectsTest {
    /**
     * Reassigned from startOn by each test that loads a map, then used as the monitor for grouped
     * changes in that test only.
     */
    private static Object game;

    /**
     * Reads the list's size field, as item reads its items field, instead of calling a method
     * through reflection.
     */
    private static int size(Object list) throws Exception {
        return i(list, "size");
    }

    /** The first object of list whose boolean property flag is set. */
    private static Object having(Object list, String flag) throws Exception {
        // The first matching index wins; size is read again on each pass.
        for (int k = 0; k < size(list); k++)
            if (b(item(list, k), flag))
                return item(list, k);
        // Reached when no item has the flag set, for example a map with no pushable block.
        throw new AssertionError("none is " + flag);
    }

    @Test
    public void theNearestTalkableNpcIsMarkedAndTurnsToTheHeroAndTheChestShows() throws Exception {
        game = startOn("/map/taoyuan.j11");
        Object npc = having(get(game, "npcs"), "talkable"), hero = get(game, "hero");
        assertTrue("the NPC has its cursor", b(npc, "showsCursor"));
        assertTrue(!b(npc, "selected"));
        // Twenty pixels to the NPC's right on the same row; after three frames the NPC is expected
        // to be marked, with facing 2 and state 12.
        place(hero, i(npc, "screenX") + 20, i(npc, "screenY"));
        frames(3);
        assertTrue("marked", b(npc, "selected"));
        assertEquals("faces the hero on its right", 2, i(npc, "facing"));
        assertEquals("stops to talk", 12, i(npc, "state"));
        // A hundred pixels away, two frames are expected to clear the mark.
        place(hero, i(npc, "screenX") + 100, i(npc, "screenY"));
        frames(2);
        assertTrue("not marked out of reach", !b(npc, "selected"));

        // Each entry of the camera's treasures list is an int array.
        Object chests = get(get("dream.GameData", "camera"), "treasures");
        assertEquals(1, size(chests));
        int[] chest = (int[]) item(chests, 0);
        // Elements 0, 2 and 3 are joined so a mismatch shows all three; element 1 is not checked.
        // 72 and 168 equal 4*16+8 and 10*16+8.
        assertEquals("cell 10 at row 10, column 4 is chest kind 3", "3 72 168", chest[0] + " " + chest[2] + " " + chest[3]);
    }

    /** Facing left just below an NPC's feet, a walker passes, whatever other solid objects stand on the map. */
    @Test
    public void aSolidObjectBlocksTheSameWhateverOtherSolidObjectsStand() throws Exception {
        game = startOn("/map/taoyuan.j11");
        Object block = having(get(game, "npcs"), "pushable"), npc = having(get(game, "npcs"), "talkable");
        // A separate walker at (100, 294), so the running hero is left alone.
        Object camera = get("dream.GameData", "camera"), walker = make("Hero2", 1001, 100, 294, 1);
        // Holds the frame loop off so nothing moves the NPC or the block between placing them and
        // both checks.
        synchronized (game) {
            place(npc, 88, 292);
            set(block, "solid", false);
            // Same arguments as FieldTest's canMove helper, with direction 1.
            assertTrue("the NPC alone lets it pass", (Boolean) call(camera, "canMove", walker, 4, 1, 12, 5));
            set(block, "solid", true);
            // The answer must not change when the block is solid too.
            assertTrue("the block, checked first, moves nothing", (Boolean) call(camera, "canMove", walker, 4, 1, 12, 5));
        }
    }

    @Test
    public void aBlockIsPushedAndStopsAtTheWall() throws Exception {
        game = startOn("/map/taoyuan.j11");
        Object block = having(get(game, "npcs"), "pushable"), hero = get(game, "hero");
        // The hero starts 14 px left of the block, on the same row.
        place(block, 400, 224);
        place(hero, 386, 224);
        hold(-4, 6);
        // More than 4 px moved in six frames counts as a push.
        assertTrue("pushed right", i(block, "screenX") > 404);
        // Sixty more frames are enough to bring the block up against the wall.
        hold(-4, 60);
        int x = i(block, "screenX");
        // The block's x plus 8 must be at most 464, and x above 440 shows it got close.
        assertTrue("against the east wall at x 464", x + 8 <= 464 && x > 440);
        hold(-4, 5);
        assertEquals("pushed into the wall it stays put", x, i(block, "screenX"));
        assertEquals(224, i(block, "screenY"));

        // The same push leftwards: the hero starts 14 px to the right and holds key -3.
        place(block, 300, 224);
        place(hero, 314, 224);
        hold(-3, 6);
        assertTrue("pushed left: the block does not stop itself", i(block, "screenX") < 296);
    }

    @Test
    public void monstersWanderInTheirBoxChaseTheHeroAndRespawnAfterRemoval() throws Exception {
        game = startOn("/map/yewai.j11");
        Object monsters = get(game, "actors"), camera = get("dream.GameData", "camera");
        assertEquals(3, size(monsters));
        // The spawn list is expected to have as many entries as monsters.
        assertEquals("one drop entry a spawn", 3, size(get(camera, "spawnList")));
        // Start positions, so a move by any monster can be seen.
        int[] x0 = new int[3], y0 = new int[3];
        for (int k = 0; k < 3; k++) {
            x0[k] = i(item(monsters, k), "screenX");
            y0[k] = i(item(monsters, k), "screenY");
        }
        boolean moved = false;
        for (int f = 0; f < 60; f++) {
            frames(1);
            for (int k = 0; k < 3; k++) {
                Object m = item(monsters, k);
                // Position and box bounds are both turned into 16-px tiles, so the box is checked
                // tile by tile.
                int tx = i(m, "screenX") / 16, ty = i(m, "screenY") / 16;
                assertTrue("in its box", tx >= i(m, "wanderMinX") / 16 && tx <= i(m, "wanderMaxX") / 16
                        && ty >= i(m, "wanderMinY") / 16 && ty <= i(m, "wanderMaxY") / 16);
                // A single monster moving in any of the 60 frames is enough.
                moved |= i(m, "screenX") != x0[k] || i(m, "screenY") != y0[k];
            }
        }
        assertTrue("they wander", moved);

        Object m = item(monsters, 0), hero = get(game, "hero");
        // Centre of the box, e.g. wanderMinX 100 and wanderMaxX 200 give cx 150; the hero goes 40
        // px right and 8 px down from there.
        int cx = (i(m, "wanderMinX") + i(m, "wanderMaxX")) / 2, cy = (i(m, "wanderMinY") + i(m, "wanderMaxY")) / 2;
        synchronized (game) {
            place(m, cx, cy);
            place(hero, cx + 40, cy + 8);
        }
        frames(2);
        assertEquals("chases", 15, i(m, "state"));
        // Up to six frames, stopping as soon as the horizontal gap drops below 34 px.
        for (int f = 0; f < 6 && Math.abs(i(m, "screenX") - i(hero, "screenX")) >= 34; f++)
            frames(1);
        // Moving the hero away and calling update(7) happen in one gap between frames.
        synchronized (game) {
            assertTrue("closes in (short of contact, which starts a battle)", Math.abs(i(m, "screenX") - i(hero, "screenX")) < 34);
            place(hero, cx + 200, cy + 8);
            call(m, "update", 7);
        }
        frames(10);
        assertTrue("dissolved, it waits hidden", b(m, "hidden"));
        assertTrue(i(m, "countdown") > 200);
        set(m, "countdown", 10);
        frames(60);
        assertTrue("back on the field", !b(m, "hidden") && !b(m, "blinking"));
        assertTrue("as a respawned monster", i(m, "scriptId") == -1 || i(m, "scriptId") == -2);
    }

    /** A monster dissolves in slices drawn by drawClipped from a row; the slice is clipHeight rows high. */
    @Test
    public void anAnchoredDrawShowsAsManyRowsAsAsked() throws Exception {
        start();
        Object sprite = make("Animator", make("TileMap", "/npc/02.j10"));
        Object image = call("javax.microedition.lcdui.Image", "createImage", 64, 64);
        // Anchored at (32, 48), full sprite width from getWidth(0), clip height 3.
        call(sprite, "drawClipped", call(image, "getGraphics"), 32, 48, 0, 0, 0, 8, call(sprite, "getWidth", 0), 3);
        int[] row = new int[64];
        int rows = 0;
        // A mutable MIDP image starts all white, so a row counts once it holds any pixel that is
        // not white.
        for (int y = 0; y < 64; y++) {
            call(image, "getRGB", row, 0, 64, 0, y, 64, 1);
            for (int x = 0; x < 64; x++)
                if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                    rows++;
                    break;
                }
        }
        assertEquals(3, rows);
    }
}
