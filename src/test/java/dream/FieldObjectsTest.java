package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 3: NPCs, pushed blocks, chests and monsters on the field, and the rules they rest on. */
public class FieldObjectsTest {
    private static Object game;

    /** A new game on map, as if it were the first map: the frame loop is paused, its frame done, while it is set. */
    private static void startOn(String map) throws Exception {
        Host.start();
        Host.frames(1);
        Host.access().pauseApp();
        Thread.sleep(150);
        game = Host.get("dream.MainMidlet", "theGame");
        Host.set("dream.GameData", "FIRST_MAP", map);
        Host.set("dream.GameData", "camera", null);
        setInt(get(game, "npcs"), "size", 0);
        setInt(get(game, "actors"), "size", 0);
        Host.access().startApp();
        Host.frames(3);
    }

    private static Object get(Object o, String name) throws Exception {
        return Host.member(o, name);
    }

    private static int i(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    private static void setInt(Object o, String name, int v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    /** Lists are read through their fields: a method called often through reflection fails in this host. */
    private static Object item(Object list, int k) throws Exception {
        return ((Object[]) get(list, "items"))[k];
    }

    private static int size(Object list) throws Exception {
        return i(list, "size");
    }

    /** The first object of list whose boolean property flag is set. */
    private static Object having(Object list, String flag) throws Exception {
        for (int k = 0; k < size(list); k++)
            if (((Boolean) get(item(list, k), flag)).booleanValue())
                return item(list, k);
        throw new AssertionError("none is " + flag);
    }

    private static void place(Object o, int x, int y) throws Exception {
        Class c = o.getClass().getSuperclass();
        c.getField("screenX").setInt(o, x);
        c.getField("screenY").setInt(o, y);
    }

    private static void hold(int key, int frames) throws Exception {
        Host.display().keyPressed(key);
        Host.frames(frames);
        Host.display().keyReleased(key);
        Host.frames(1);
    }

    @Test
    public void theNearestTalkableNpcIsMarkedAndTurnsToTheHeroAndTheChestShows() throws Exception {
        startOn("/map/taoyuan.j11");
        Object npc = having(get(game, "npcs"), "canWalk"), hero = get(game, "hero");
        assertTrue("the NPC has its cursor", ((Boolean) get(npc, "blocked")).booleanValue());
        assertTrue(!((Boolean) get(npc, "flipped")).booleanValue());
        place(hero, i(npc, "screenX") + 20, i(npc, "screenY"));
        Host.frames(3);
        assertTrue("marked", ((Boolean) get(npc, "flipped")).booleanValue());
        assertEquals("faces the hero on its right", 2, i(npc, "height"));
        assertEquals("stops to talk", 12, i(npc, "speedX"));
        place(hero, i(npc, "screenX") + 100, i(npc, "screenY"));
        Host.frames(2);
        assertTrue("not marked out of reach", !((Boolean) get(npc, "flipped")).booleanValue());

        Object chests = get(Host.get("dream.GameData", "camera"), "treasures");
        assertEquals(1, size(chests));
        int[] chest = (int[]) item(chests, 0);
        assertEquals("cell 10 at row 10, column 4 is chest kind 3", "3 72 168", chest[0] + " " + chest[2] + " " + chest[3]);
    }

    @Test
    public void aBlockIsPushedAndStopsAtTheWall() throws Exception {
        startOn("/map/taoyuan.j11");
        Object block = having(get(game, "npcs"), "canAttack"), hero = get(game, "hero");
        place(block, 400, 224);
        place(hero, 386, 224);
        hold(-4, 6);
        assertTrue("pushed right", i(block, "screenX") > 404);
        hold(-4, 60);
        int x = i(block, "screenX");
        assertTrue("against the east wall at x 464", x + 8 <= 464 && x > 440);
        hold(-4, 5);
        assertEquals("pushed into the wall it stays put", x, i(block, "screenX"));
        assertEquals(224, i(block, "screenY"));

        place(block, 300, 224);
        place(hero, 314, 224);
        hold(-3, 6);
        assertTrue("pushed left: the block does not stop itself", i(block, "screenX") < 296);
    }

    @Test
    public void monstersWanderInTheirBoxChaseTheHeroAndRespawnAfterRemoval() throws Exception {
        startOn("/map/yewai.j11");
        Object monsters = get(game, "actors"), camera = Host.get("dream.GameData", "camera");
        assertEquals(3, size(monsters));
        assertEquals("one drop entry a spawn", 3, size(get(camera, "spawnList")));
        int[] x0 = new int[3], y0 = new int[3];
        for (int k = 0; k < 3; k++) {
            x0[k] = i(item(monsters, k), "screenX");
            y0[k] = i(item(monsters, k), "screenY");
        }
        boolean moved = false;
        for (int f = 0; f < 60; f++) {
            Host.frames(1);
            for (int k = 0; k < 3; k++) {
                Object m = item(monsters, k);
                int tx = i(m, "screenX") / 16, ty = i(m, "screenY") / 16;
                assertTrue("in its box", tx >= i(m, "maxHealth") / 16 && tx <= i(m, "jumpHeight") / 16
                        && ty >= i(m, "maxSpeed") / 16 && ty <= i(m, "gravity") / 16);
                moved |= i(m, "screenX") != x0[k] || i(m, "screenY") != y0[k];
            }
        }
        assertTrue("they wander", moved);

        Object m = item(monsters, 0), hero = get(game, "hero");
        int cx = (i(m, "maxHealth") + i(m, "jumpHeight")) / 2, cy = (i(m, "maxSpeed") + i(m, "gravity")) / 2;
        place(m, cx, cy);
        place(hero, cx + 40, cy + 8);
        Host.frames(2);
        assertEquals("chases", 15, i(m, "speedX"));
        Host.frames(6);
        assertTrue("closes in (short of contact, which starts a battle)", Math.abs(i(m, "screenX") - i(hero, "screenX")) < 34);

        place(hero, cx + 200, cy + 8);
        m.getClass().getMethod("update", int.class).invoke(m, Integer.valueOf(7));
        Host.frames(10);
        assertTrue("dissolved, it waits hidden", ((Boolean) get(m, "active")).booleanValue());
        Field wait = m.getClass().getDeclaredField("countdown");
        wait.setAccessible(true);
        assertTrue(wait.getInt(m) > 200);
        wait.setInt(m, 10);
        Host.frames(60);
        assertTrue("back on the field", !((Boolean) get(m, "active")).booleanValue() && !((Boolean) get(m, "waiting")).booleanValue());
        assertTrue("as a respawned monster", i(m, "posY") == -1 || i(m, "posY") == -2);
    }
}
