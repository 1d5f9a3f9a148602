package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: walking the first map, and the collision, path, archive and font rules it rests on. */
public class FieldTest {
    private static Object camera;

    @BeforeClass
    public static void startGame() throws Exception {
        ready();
        camera = get("dream.GameData", "camera");
    }

    /** A walker at pixel (x, y) on the loaded map, apart from the running hero. */
    private static Object walker(int x, int y) throws Exception {
        return make("Hero2", 1001, x, y, 0);
    }

    private static boolean canMove(Object o, int dir) throws Exception {
        return (Boolean) call(camera, "canMove", o, 4, dir, 12, 5);
    }

    @Test
    public void heroWalksRightTheViewFollowsAndTheEastWallStopsIt() throws Exception {
        Object hero = get(game(), "hero");
        assertEquals("桃源村", get("unnamed.Camera", "mapTitle"));
        int x0 = i(hero, "screenX");
        assertEquals(0, i("unnamed.Camera", "xCamera"));

        display().keyPressed(-4);
        frames(20);
        assertTrue("the hero walks right", i(hero, "screenX") >= x0 + 40);
        assertEquals("facing right", 2, i(hero, "height"));
        assertEquals("the view keeps the hero centred", i(hero, "screenX") - 120,
                i("unnamed.Camera", "xCamera"), 4);

        frames(80);
        int x1 = i(hero, "screenX");
        frames(10);
        display().keyReleased(-4);
        assertEquals("the wall stops it", x1, i(hero, "screenX"));
        assertTrue("short of the wall at column 29", x1 + 6 <= 29 * 16);
        assertEquals("the view stops at the map's edge", 480 - 240, i("unnamed.Camera", "xCamera"));
    }

    /** The map's name stays drawn at the top left: walked up into that corner, the hero is still seen. */
    @Test
    public void theMapNameNeverCoversTheHeroInTheCorner() throws Exception {
        Object game = game(), hero = get(game, "hero");
        place(hero, 40, 100);
        hold(-1, 30);
        int[] box = new int[16 * 24];
        call(get(game, "buffer"), "getRGB", box, 0, 16, i(hero, "screenX") - 8 - i("unnamed.Camera", "xCamera"), i(hero, "screenY") - 24 - i("unnamed.Camera", "yCamera"), 16, 24);
        int seen = 0;
        for (int k = 0; k < box.length; k++)
            seen += (box[k] & 0xFFFFFF) == 0x2050C0 ? 1 : 0;
        assertTrue("his blue coat is drawn", seen > 20);
    }

    @Test
    public void wallCornersBlockAndTurnActorSlidesRoundThem() throws Exception {
        // the house is wall from column 12 to 17 and row 5 to 8 (pixels 192-287, 80-143)
        Object o = walker(184, 148);
        assertTrue(!canMove(o, 2));
        assertTrue(canMove(o, 0));
        call(camera, "turnActor", o, 4, 2);
        assertEquals("slides down past the corner", 152, i(o, "screenY"));
        assertEquals(0, i(o, "height"));
        assertTrue(canMove(o, 2));

        o = walker(296, 84);
        assertTrue(!canMove(o, 1));
        call(camera, "turnActor", o, 4, 1);
        assertEquals("the opening above is nearer: slides up", 80, i(o, "screenY"));
        assertEquals(3, i(o, "height"));
    }

    @Test
    public void pathFinderGoesRoundTheHouse() throws Exception {
        Object o = walker(11 * 16 + 8, 7 * 16 + 8);
        call("unnamed.Camera", "setActorPath", o, 18, 7, 16);
        Object path = get(o, "properties");
        int n = ((Integer) call(path, "size")).intValue();
        assertTrue(n > 0);
        Object tileMap = get(camera, "tileMap");
        int px = 11, py = 7;
        for (int i = n - 1; i >= 0; i--) {
            int[] t = (int[]) call(path, "get", i);
            assertEquals("one tile a step", 1, Math.abs(t[0] - px) + Math.abs(t[1] - py));
            assertEquals("never through a wall", 0, ((Integer) call(tileMap, "layerCell", 1, t[1], t[0])).intValue());
            px = t[0];
            py = t[1];
        }
    }

    @Test
    public void archiveFindsItsNamesAndNotOthers() throws Exception {
        assertNotNull(call("unnamed.JfsArchive", "loadImage", "/t.png", "/map/map.JFS"));
        assertNull(call("unnamed.JfsArchive", "readBytes", "/nothere.png", "/map/map.JFS"));
        assertNull(call("unnamed.JfsArchive", "openStream", "/nothere.j11", "/map/map.JFS"));
    }

    @Test
    public void fontMeasuresLabelsByStyle() throws Exception {
        Object font = get("dream.GameData", "font");
        assertEquals(12, ((Integer) call(font, "getLineHeight")).intValue());
        // 12 px glyphs; the gap is 1, one more for the outline, four more for the halo
        assertEquals(40, ((Integer) call(font, "measureWidth", "桃源村", new Byte((byte) 3))).intValue());
        assertEquals(46, ((Integer) call(font, "measureWidth", "桃源村", new Byte((byte) 4))).intValue());
        assertEquals(0, ((Integer) call(font, "measureWidth", null, new Byte((byte) 0))).intValue());
    }

    /** Labels: with no palette the system font takes the default colours too; a font set named otherwise uses its first font outside its ranges. */
    @Test
    public void labelsTakeTheDefaultColoursAndTheFirstFont() throws Exception {
        Object t = make("RichTextLayout", "/font/", new String[] {"title", "default.lf"}, Boolean.TRUE);
        call(t, "setText", "桃源村");
        call(t, "layout", 140, 20);
        assertTrue(get(t, "m_bitmapFont") == call(t, "bitmapFont_at", 0));
        t = call("dream.GameData", "createPlayer", Boolean.FALSE);
        call(t, "setText", "桃源村");
        Object img = call("javax.microedition.lcdui.Image", "createImage", 60, 20);
        call(t, "drawString", call(img, "getGraphics"), "桃源村", 0, 0, new Byte((byte) 0), null, Boolean.TRUE, 20);
    }
}
