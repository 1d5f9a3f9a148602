package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data's /gut/ scripts run by the interpreter on the real SceneController and GameController. */
public class ScriptsTest {
    /**
     * Tests share one game in no fixed order, so each one clears the switches and flags it depends
     * on first.
     */
    private static Object game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = ready();
    }

    /** Runs script path as the frame loop runs a map's script, and waits until it has ended. */
    private static void run(String path) throws Exception {
        set("dream.GameData", "arrival", path);
        frames(2);
        idle();
    }

    private static boolean sw(String array, int n) throws Exception {
        // n is 1-based as the scripts number switches, so switch 2 is index 1. That is why the
        // intro clears indexes 1 and 2 before it runs.
        return ((boolean[]) get(game, array))[n - 1];
    }

    private static Object npc(int id) throws Exception {
        Object list = get(game, "npcs");
        for (int k = 0; k < i(list, "size"); k++)
            if (i(item(list, k), "scriptId") == id)
                return item(list, k);
        throw new AssertionError("no object " + id);
    }

    private static boolean gameFlag(String name) throws Exception {
        return b("dream.GameData", name);
    }

    /** 01.gut's intro (bars, caption, scroll, wait, jump, switches) and 01_4.gut's stone event (actors, tint, shake, music), run once. */
    @Test
    public void theIntroAndTheStoneEventRunOnce() throws Exception {
        Object screen = get("dream.GameData", "screen"), renderer = get("dream.GameData", "renderer");
        ((boolean[]) get(game, "switches"))[1] = false;
        ((boolean[]) get(game, "switches"))[2] = false;
        set("dream.GameData", "altKeyMode", Boolean.TRUE);
        set("dream.GameData", "arrival", "/gut/01.gut");
        // This is a snapshot taken mid-intro, while the bars and caption are still shown.
        frames(8);
        assertTrue("letterbox bars and the caption in its style", i(get(renderer, "shown"), "size") == 2 && i(get(screen, "effectQueue"), "size") == 1 && b(screen, "textStyled"));
        idle();
        assertTrue("setAux 0, switch 2", !gameFlag("altKeyMode") && sw("switches", 2));
        assertEquals("bars gone", 0, i(get(renderer, "shown"), "size"));
        assertEquals("jumped to 120,200", 40, i("unnamed.Camera", "yCamera"));
        assertEquals("桃源村", get("dream.GameData", "saveName"));

        Object block = npc(1), camera = get("dream.GameData", "camera");
        int hp = i(block, "maxHp");
        set("dream.GameData", "arrival", "/gut/01_4.gut");
        String seen = "";
        int views = 0;
        // The test waits for the shake to begin and then one more frame, so the white flash is
        // gone before sampling.
        for (int k = 0; k < 400 && !b(camera, "shaking"); k++)
            frames(1);
        frames(1);
        for (int[] row = new int[40]; b(camera, "shaking"); frames(1)) {
            // Each frame reads one 40-pixel row (x 120 to 159, y 100) and counts how often it
            // differs from the frame before. More than one distinct view means the shake moved the
            // drawing.
            call(get(game, "buffer"), "getRGB", row, 0, 40, 120, 100, 40, 1);
            views += java.util.Arrays.toString(row).equals(seen) ? 0 : 1;
            seen = java.util.Arrays.toString(row);
        }
        assertTrue("the shake moves the view drawn (the white flash gone)", views > 1);
        idle();
        // The block object is still held here but removed from the field's list.
        assertEquals("gone from the field, not left to block unseen", -1, call(game, "indexOfNpc", 1));
        assertEquals("re-skinned", "15", get(block, "spriteName"));
        // Columns are 16 pixels wide, so any screenX from 160 to 175 is column 10.
        assertEquals("teleported, then walked to column 10", 10, i(block, "screenX") / 16);
        assertTrue("dissolving", i(block, "state") == 7 || b(block, "hidden"));
        assertEquals("its max HP +50", hp + 50, i(block, "maxHp"));
        assertTrue("tint and shake over, event flag off", !b(camera, "changeLightSwitch") && !b(camera, "shaking") && !gameFlag("eventActive"));
        assertEquals("/music/sg1.mid", get("dream.GameData", "musicPath"));
        assertNull(get(game, "focusObject"));
        run("/gut/01_4.gut");
        // The second run must not raise max HP again.
        assertEquals("a false condition skips its lines", hp + 50, i(block, "maxHp"));
        run("/gut/02_exit.gut");
        call(game, "setPosition", 120, 200);
        frames(10);
        // The stone stays removed after leaving for 野外 and coming back.
        assertEquals("back from 野外, the stone still gone", -1, call(game, "indexOfNpc", 1));
    }

    /** 02.gut's vision: loadScript and isBusy, overlay and CG shown while isTransparent is polled; the chest's && and !. */
    @Test
    public void aWaitIsPolledUntilTrueAndTheChestOpensOnce() throws Exception {
        Object screen = get("dream.GameData", "screen");
        ((boolean[]) get(game, "enabled"))[0] = false;
        set("dream.GameData", "arrival", "/gut/02.gut");
        frames(15);
        assertTrue("still waiting, the picture over the veil", b(game, "scriptRunning") && b(screen, "overlayActive") && b(screen, "cgActive"));
        idle();
        assertTrue(!b(screen, "overlayActive") && !b(screen, "cgActive") && sw("enabled", 1));
        assertEquals("/music/sg2.mid", get("dream.GameData", "musicPath"));
        assertEquals("野外", get("dream.GameData", "saveName"));

        int n = count(1);
        run("/gut/01_3.gut");
        assertEquals("opened: a potion", n + 1, count(1));
        assertEquals("and only that said", "箱子里有一瓶金疮药。", new String((char[]) get(get("dream.GameData", "font"), "m_Str")));
        run("/gut/01.gut");
        run("/gut/01_3.gut");
        assertEquals("once, and still open after the map's arrival script", n + 1, count(1));
    }

    /** The exit (01_exit.gut) refuses until the village head has spoken (01_2.gut), both reached by walking; three lines on his first page; he walks off after it. */
    @Test
    public void theExitRefusesUntilTheVillageHeadHasSpokenAndHeWalksOff() throws Exception {
        set("dream.GameData", "scriptFlag", Boolean.FALSE);
        ((java.util.Hashtable) get("dream.GameData", "variables")).remove("1");
        // With scriptFlag off and variable "1" removed, the village head counts as not yet spoken,
        // so the exit must refuse.
        Object hero = get(game, "hero"), head = npc(2), screen = get("dream.GameData", "screen");
        // 440,552 is just left of the exit. Holding RIGHT for 8 frames walks the hero onto it.
        place(hero, 440, 552);
        hold(-4, 8);
        idle();
        assertEquals("refused", "/map/taoyuan.j11", get(get("dream.GameData", "camera"), "mapPath"));
        hold(-4, 30);
        idle();
        assertTrue("stepped back from the gap, never off the map", i(hero, "screenX") < 464);

        place(head, 88, 264);
        place(hero, 108, 264);
        frames(3);
        key(-5);
        for (int k = 0; k < 60 && i(screen, "state") != 2; k++)
            frames(1);
        assertEquals("the \\p after line 3 begins page 2, which holds the last two lines", "[0, 3, 5]",
                java.util.Arrays.toString((int[]) get(((Object[]) get(screen, "slots"))[1], "av_pageHeads")));
        int y = 0;
        // y keeps the largest screenY seen, because the head stops once the script ends.
        for (int k = 0; k < 300 && b(game, "scriptRunning"); k++, y = Math.max(y, i(head, "screenY")))
            key(-5);
        // Row 19 covers screenY 304 to 319.
        assertEquals("walked to row 19", 19, y / 16);

        place(hero, 440, 552);
        hold(-4, 8);
        idle();
        assertEquals("野外", "/map/yewai.j11", get(get("dream.GameData", "camera"), "mapPath"));
        // This returns to the village so later tests start there.
        run("/gut/02_exit.gut");
        frames(2);
        idle();
    }

    /**
     * The counter gives every tagged slot a file name no earlier slot used.
     */
    private static int files;

    /** A text slot as the dialogue makes one, holding text as group D1 of a file of its own, set out (direction, alignment) and laid out w x h. */
    private static Object tagged(boolean bitmap, String text, int w, int h, int direction, int align) throws Exception {
        String name = "/text" + (++files) + ".txt";
        call(get("unnamed.RichTextLayout", "av_fileID"), "add", name);
        // The text is stored as UTF-16LE with a byte-order mark, wrapped in D1 tags.
        call(get("unnamed.RichTextLayout", "av_taggedFile"), "add", ("\uFEFF</D1>" + text + "</D1>").getBytes("UTF-16LE"));
        Object t = call("dream.GameData", "createTextSlot", bitmap);
        call(t, "initType", direction, 0, align, 0);
        call("dream.GameData", "layoutPages", name, t, 3, 1, w, h);
        return t;
    }

    /** Page 0 of t drawn whole (mode 0) or typed out (mode 2) on a new 240x320 image, n times; the image. */
    private static Object draw(Object t, int mode, int n) throws Exception {
        Object img = call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        for (int k = 0; k < n; k++)
            call(t, "drawPage", call(img, "getGraphics"), 0, 0, 0, mode);
        return img;
    }

    @Test
    public void latinWordsWrapAtTheirSpacesAndForcedBreaksStayPut() throws Exception {
        assertEquals("[0, 5, 7]", java.util.Arrays.toString((int[]) get(tagged(true, "ab cd\\nef", 140, 60, 0, 3), "av_lineStarts")));
        assertEquals("the long word split, once", "[0, 2, 12, 17]",
                java.util.Arrays.toString((int[]) get(tagged(true, "a bcdefghijklmnop", 140, 60, 0, 3), "av_lineStarts")));
    }

    /** Typed-out text (mode 2) started over on its page types from the page's first character again. */
    @Test
    public void aRestartedRevealTypesFromThePageStart() throws Exception {
        Object t = tagged(true, "林风林风林风", 140, 60, 0, 3);
        draw(t, 2, 10);
        call(t, "resetReveal");
        draw(t, 2, 2);
        // After the reset, two draws leave revealPos at 1, counted from the page start and not
        // from where the ten earlier draws stopped.
        assertEquals(1, i(t, "av_revealPos"));
    }

    /** A colour range ends where its tag closes (the next glyph in the body colour, 0x92725A); the fourth kind (cc) is taken. */
    @Test
    public void aColourRangeEndsWhereItsTagCloses() throws Exception {
        Object img = draw(tagged(true, "<fc=\"FF0000\">林</fc>风<cc=\"FF0000\">林</cc>", 140, 60, 0, 3), 0, 1);
        int[] px = new int[12 * 12];
        // This reads the 12x12 box at x 13, the glyph between the two coloured ranges. It must be
        // in the body colour with no red.
        call(img, "getRGB", px, 0, 12, 13, 0, 12, 12);
        int body = 0, red = 0;
        for (int k = 0; k < px.length; k++) {
            body += (px[k] & 0xFFFFFF) == 0x92725A ? 1 : 0;
            red += (px[k] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertTrue(body > 0 && red == 0);
    }

    /** Images in dialogue text: loaded with or without a region and in either font mode, kept when another slot is made, first in the text; a line or column as big as its biggest piece. */
    @Test
    public void imagesInDialogueTextAreMeasuredAndDrawn() throws Exception {
        String menu = "<i=\"/UI/fightMenu.png,0,0,30,40\">";
        Object t = tagged(true, "AB" + menu, 140, 60, 0, 3);
        // The line takes the height of the image region (0,0,30,40), 40. A vertical column takes
        // its width, 30.
        assertEquals("as tall as the image at its end", 40, ((int[]) get(t, "av_lineHeights"))[0]);
        draw(t, 0, 1);
        t = tagged(true, "<i=\"/UI/cursor.png\">A", 140, 60, 0, 3);
        // A slot made in between must not drop the image loaded for t.
        call("dream.GameData", "createTextSlot", true);
        draw(t, 0, 1);
        draw(tagged(false, "A<i=\"/UI/star.png\">", 140, 60, 0, 3), 0, 1);
        assertEquals("a column as wide as its image", 30, ((int[]) get(tagged(true, menu, 140, 60, 1, 0), "av_lineWidths"))[0]);
    }
}
