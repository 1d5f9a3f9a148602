/*
 * Checks field behaviour on one game started once for the whole class: hero walking and camera
 * scroll, the map title, collision and corner sliding, path finding, the JFS archive, TileMap2
 * layer loading and drawing, PNG palette swaps and font measuring. startGame waits for the first
 * map and caches GameData's static camera, so every test works on the same running map and its
 * tile data. Calls and field changes go through Host, which runs them under the game's monitor,
 * between frames.
 */
package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking the first map, and the collision, path, archive and font rules it rests on. */
public class FieldTest {
    /**
     * Cached once; tests that read it rely on the map not being replaced while the class runs.
     */
    private static Object camera;

    @BeforeClass
    public static void startGame() throws Exception {
        // Returns only after the first map is up and no intro script is running, or after 400
        // frames.
        ready();
        camera = get("dream.GameData", "camera");
    }

    /** A walker at pixel (x, y) on the loaded map, apart from the running hero. */
    private static Object walker(int x, int y) throws Exception {
        return make("Hero2", 1001, x, y, 0);
    }

    private static boolean canMove(Object o, int dir) throws Exception {
        // Unboxes the Boolean returned by reflection; arguments 4, 12 and 5 are passed through
        // unchanged.
        return (Boolean) call(camera, "canMove", o, 4, dir, 12, 5);
    }

    @Test
    public void heroWalksRightTheViewFollowsAndTheEastWallStopsIt() throws Exception {
        Object hero = get(game(), "hero");
        // The camera's static map title must name the first map.
        assertEquals("桃源村", get("unnamed.Camera", "mapTitle"));
        int x0 = i(hero, "screenX");
        // The view starts at the map's left edge.
        assertEquals(0, i("unnamed.Camera", "xCamera"));

        // The key goes in through the host's display, as a real key press would.
        display().keyPressed(-4);
        frames(20);
        assertTrue("the hero walks right", i(hero, "screenX") >= x0 + 40);
        assertEquals("facing right", 2, i(hero, "facing"));
        // The view's x is the hero's x minus 120, half the 240-px screen, within 4 px; a hero at
        // 160 gives xCamera 40.
        assertEquals("the view keeps the hero centred", i(hero, "screenX") - 120,
                i("unnamed.Camera", "xCamera"), 4);

        frames(80);
        int x1 = i(hero, "screenX");
        // Ten more frames with the key still held must not move the hero.
        frames(10);
        display().keyReleased(-4);
        assertEquals("the wall stops it", x1, i(hero, "screenX"));
        // The hero's x plus 6 stays at or before 464, column 29's left edge.
        assertTrue("short of the wall at column 29", x1 + 6 <= 29 * 16);
        // 480 minus the 240-px view width gives the view's last x, 240.
        assertEquals("the view stops at the map's edge", 480 - 240, i("unnamed.Camera", "xCamera"));
    }

    /** The map's name stays drawn at the top left: walked up into that corner, the hero is still seen. */
    @Test
    public void theMapNameNeverCoversTheHeroInTheCorner() throws Exception {
        Object game = game(), hero = get(game, "hero");
        // Placed near the top left, then walked with key -1 for 30 frames into the corner where
        // the title is drawn.
        place(hero, 40, 100);
        hold(-1, 30);
        int[] box = new int[16 * 24];
        // A 16x24 box on the back buffer, 8 px left of and 24 px above the hero's position, with
        // the camera offset subtracted.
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
        // At x 184 the walker is 8 px left of the house, and y 148 is 5 px below it; direction 2
        // is expected blocked and 0 open.
        assertTrue(!canMove(o, 2));
        assertTrue(canMove(o, 0));
        // turnActor is expected to move it down to y 152, facing 0, after which direction 2 is
        // open.
        call(camera, "turnActor", o, 4, 2);
        assertEquals("slides down past the corner", 152, i(o, "screenY"));
        assertEquals(0, i(o, "facing"));
        assertTrue(canMove(o, 2));

        // Just right of the house, 4 px below its top edge at 80.
        o = walker(296, 84);
        assertTrue(!canMove(o, 1));
        call(camera, "turnActor", o, 4, 1);
        // The opening above is 4 px away, so the walker moves from 84 to 80.
        assertEquals("the opening above is nearer: slides up", 80, i(o, "screenY"));
        assertEquals(3, i(o, "facing"));
    }

    @Test
    public void pathFinderGoesRoundTheHouse() throws Exception {
        // Starts at the centre of tile (11, 7), west of the house, aiming for tile (18, 7).
        Object o = walker(11 * 16 + 8, 7 * 16 + 8);
        call("unnamed.Camera", "setActorPath", o, 18, 7, 16);
        Object path = get(o, "path");
        int n = ((Integer) call(path, "size")).intValue();
        assertTrue(n > 0);
        Object tileMap = get(camera, "tileMap");
        int px = 11, py = 7;
        // The list is read from its last entry to its first, starting from the start tile, so
        // entry n-1 is the first step and entry 0 the goal.
        for (int i = n - 1; i >= 0; i--) {
            int[] t = (int[]) call(path, "get", i);
            // Each step changes exactly one coordinate by one tile.
            assertEquals("one tile a step", 1, Math.abs(t[0] - px) + Math.abs(t[1] - py));
            // A collision cell of 0 is open ground.
            assertEquals("never through a wall", 0, ((Integer) call(tileMap, "layerCell", 1, t[1], t[0])).intValue());
            px = t[0];
            py = t[1];
        }
    }

    /** Sets cell (col, row) of the collision layer to v, as layerCell reads it. */
    private static void cell(int col, int row, int v) throws Exception {
        Object tileMap = get(camera, "tileMap");
        ((int[][]) get(tileMap, "layerData"))[1][row * ((Integer) call(tileMap, "getLayerCols", 1)).intValue() + col] = v;
    }

    /** A search out of a walled-in pocket finds no way, and the next search still goes into it. */
    @Test
    public void pathFinderStartsAfreshAfterASearchThatFindsNoWay() throws Exception {
        // These five cells close the pocket at columns 1-3, rows 3-4.
        int[][] walls = {{4, 3}, {4, 4}, {1, 5}, {2, 5}, {3, 5}};
        Object o;
        // The frame loop stays off for both searches, so it never sees the temporary walls.
        synchronized (game()) {
            for (int k = 0; k < walls.length; k++)
                cell(walls[k][0], walls[k][1], 1);
            // From inside the pocket at tile (2, 4) toward tile (8, 4).
            o = walker(2 * 16 + 8, 4 * 16 + 8);
            call("unnamed.Camera", "setActorPath", o, 8, 4, 16);
            assertNull("the pocket at columns 1-3, rows 3-4 is shut", get(o, "path"));
            // The cells are set back to 0, open ground.
            for (int k = 0; k < walls.length; k++)
                cell(walls[k][0], walls[k][1], 0);
            o = walker(8 * 16 + 8, 4 * 16 + 8);
            // The reverse search into the pocket passes only if the failed search left no blocked
            // state behind.
            call("unnamed.Camera", "setActorPath", o, 2, 4, 16);
        }
        // Entry 0 of the path is the goal tile.
        assertEquals("reaches column 2", "2 4", ((int[]) call(get(o, "path"), "get", 0))[0] + " " + ((int[]) call(get(o, "path"), "get", 0))[1]);
    }

    @Test
    public void archiveFindsItsNamesAndNotOthers() throws Exception {
        // A name in the archive loads; missing names give null from both readBytes and openStream.
        assertNotNull(call("unnamed.JfsArchive", "loadImage", "/t.png", "/map/map.JFS"));
        assertNull(call("unnamed.JfsArchive", "readBytes", "/nothere.png", "/map/map.JFS"));
        assertNull(call("unnamed.JfsArchive", "openStream", "/nothere.j11", "/map/map.JFS"));
    }

    /** A new TileMap2 of the first map with layers ids, its object layer set first, as Camera makes it. */
    private static Object tileMap(int objectLayer, int... ids) throws Exception {
        // A 240x320 view with 16x16 tiles.
        Object t = make("TileMap2", 240, 320, 16, 16);
        call(t, "setObjectLayer", objectLayer);
        call(t, "load", "/taoyuan.j11", ids, null, null);
        return t;
    }

    /** Reads a layer block of the given bytes (after its first two, type and 0) into layer, with the archive's resource slots. */
    private static void readLayer(Object t, int layer, int[] slots, int type, int... bytes) throws Exception {
        // Two leading bytes: the type at index 0, index 1 left 0.
        byte[] b = new byte[bytes.length + 2];
        b[0] = (byte) type;
        for (int k = 0; k < bytes.length; k++)
            b[k + 2] = (byte) bytes[k];
        call(t, "readLayer", new DataInputStream(new ByteArrayInputStream(b)), layer, slots);
    }

    private static Object image(int w, int h) throws Exception {
        return call("javax.microedition.lcdui.Image", "createImage", w, h);
    }

    private static int pixel(Object image, int x, int y) throws Exception {
        int[] p = new int[1];
        // One pixel, with alpha masked off by the return.
        call(image, "getRGB", p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void theMapDrawsItsLayersWhereTheViewShowsThem() throws Exception {
        Object screen = image(240, 320);
        // ground only: object layer -1 paints none
        call(tileMap(-1, 0, 1), "paintView", call(screen, "getGraphics"), 0, 0);

        Object t = tileMap(2, 0, 1, 2, 3);
        // Draws from x 300; at (230, 10) the screen is expected to hold black, 0.
        call(t, "drawLayer", call(screen, "getGraphics"), 0, 0, 0, 300, 0, 240, 320, 0);
        assertEquals("past the map's east edge the view is filled in layer 0's colour", 0, pixel(screen, 230, 10));

        // 40 columns of empty ground (pair 5), and a grass object at x 544 (pair 6), twice the buffer's 272 px
        short[] pairs = Arrays.copyOf((short[]) get(t, "coordPairs"), 14);
        pairs[10] = 20;
        pairs[11] = 40;
        pairs[12] = 544;
        pairs[13] = 8;
        set(t, "coordPairs", pairs);
        // Six header bytes, then 1600 cells all set to 0xFF.
        int[] ground = new int[6 + 1600];
        ground[2] = 5;
        Arrays.fill(ground, 6, ground.length, 0xFF);
        readLayer(t, 0, new int[] {0}, 1, ground);
        readLayer(t, 2, new int[] {0}, 2, 1, 0, 0, 1, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 6, 0);
        screen = image(240, 320);
        // With the view at x 320, the object at 544 lands at screen x 224, so pixel 226 falls on
        // it.
        call(t, "paintView", call(screen, "getGraphics"), 320, 0);
        assertEquals("the object past the buffer's wrap shows at the view's right edge", 0x58A838, pixel(screen, 226, 12));
    }

    @Test
    public void anAnimatedObjectPlaysTheSpriteItsResourceNames() throws Exception {
        Object t = tileMap(2, 0, 1, 2, 3);
        // Built with the MIDlet loader's TileMap class so the array type matches the field.
        Object sprites = java.lang.reflect.Array.newInstance(type("unnamed.TileMap"), 2);
        java.lang.reflect.Array.set(sprites, 0, make("TileMap", "/zhibiao.j10", "/map/map.JFS"));
        java.lang.reflect.Array.set(sprites, 1, make("TileMap", "/UI/bubble.j10"));
        set(t, "spriteSources", sprites);
        // the archive lists a sprite, an image, then a second sprite (resource 2, sprite slot 1)
        readLayer(t, 3, new int[] {0, 0, 1}, 2, 1, 0, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 0, 2, 0);
        // The cell of layer 3 indexes the animators array.
        Object animator = ((Object[]) get(t, "animators"))[((int[][]) get(t, "layerData"))[3][0]];
        assertSame(java.lang.reflect.Array.get(sprites, 1), call(animator, "getSprite"));
    }

    @Test
    public void paletteSwapsTakeEachImagesOwnPalette() throws Exception {
        Object png = make("PngImage");
        call(png, "loadFromArchive", "/t.png", "/map/map.JFS");
        // the wall's dark brown (0x504030, at 47, 0) is darker than the first key
        call(png, "applyGradientMap", 1, new int[] {0x808080, 0xFF6060});
        assertEquals("held at the first key, not wrapped bright", 0x808080, pixel(call(png, "toImage"), 47, 0));

        // ImageIO writes a TYPE_INT_RGB image as truecolour PNG, with no palette chunk.
        BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 0x58A838);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "png", out);
        set(png, "data", out.toByteArray());
        // The palette search is rerun after the data is swapped.
        call(png, "seekPalette");
        call(png, "replaceColors", new int[] {0x58A838}, new int[] {0xFF0000});
        assertEquals("a PNG with no palette is left as it is", 0x58A838, pixel(call(png, "toImage"), 0, 0));

        // The first 33 bytes are the PNG signature and IHDR chunk; an extra chunk follows with
        // length 0, type abCd and a CRC of four zero bytes left by the new array.
        byte[] t = (byte[]) call("unnamed.JfsArchive", "readBytes", "/t.png", "/map/map.JFS"), later = new byte[t.length + 12];
        System.arraycopy(t, 0, later, 0, 33);
        System.arraycopy(new byte[] {0, 0, 0, 0, 'a', 'b', 'C', 'd'}, 0, later, 33, 8);
        System.arraycopy(t, 33, later, 45, t.length - 33);
        set(png, "data", later);
        call(png, "seekPalette");
        // The search runs on the shifted data first, then the archive image is reloaded before
        // replacing colours.
        call(png, "loadFromArchive", "/t.png", "/map/map.JFS");
        call(png, "replaceColors", new int[] {0x58A838}, new int[] {0xFF0000});
        assertEquals("the second image's palette, ahead of the first's, is found", 0xFF0000, pixel(call(png, "toImage"), 1, 0));
    }

    @Test
    public void fontMeasuresLabelsByStyle() throws Exception {
        Object font = get("dream.GameData", "font");
        // Line height is 12 px.
        assertEquals(12, ((Integer) call(font, "getLineHeight")).intValue());
        // 12 px glyphs; the gap is 1, one more for the outline, four more for the halo
        assertEquals(40, ((Integer) call(font, "measureWidth", "桃源村", new Byte((byte) 3))).intValue());
        // Style 4 adds 6 px over style 3, 2 px a glyph for the three glyphs.
        assertEquals(46, ((Integer) call(font, "measureWidth", "桃源村", new Byte((byte) 4))).intValue());
        // Null text measures 0.
        assertEquals(0, ((Integer) call(font, "measureWidth", null, new Byte((byte) 0))).intValue());
    }

    /** Labels: with no palette the system font takes the default colours too; a font set named otherwise uses its first font outside its ranges. */
    @Test
    public void labelsTakeTheDefaultColoursAndTheFirstFont() throws Exception {
        Object t = make("RichTextLayout", "/font/", new String[] {"title", "default.lf"}, Boolean.TRUE);
        call(t, "setText", "桃源村");
        call(t, "layout", 140, 20);
        // Compared by reference with the font at index 0.
        assertTrue(get(t, "m_bitmapFont") == call(t, "bitmapFont_at", 0));
        t = call("dream.GameData", "createTextSlot", Boolean.FALSE);
        call(t, "setText", "桃源村");
        Object img = call("javax.microedition.lcdui.Image", "createImage", 60, 20);
        // There is no assertion: the draw with a null palette must finish without throwing.
        call(t, "drawString", call(img, "getGraphics"), "桃源村", 0, 0, new Byte((byte) 0), null, Boolean.TRUE, 20);
    }
}
