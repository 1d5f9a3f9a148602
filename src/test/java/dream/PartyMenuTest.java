/*
 * Plays the party menu and the stake's script through key presses against one game that every test
 * shares. It also calls the item and equipment tables directly on a separate hero to check their
 * rules. open and close walk the menu's tabs and rows, and row finds an id's index in a bag list.
 * stake starts the script by setting GameData.arrival, and fresh builds a hero outside the running
 * game. Tests change the shared hero and bag, so the menu tests close the menu before they finish.
 */
package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The party menu on the left soft key, the screens the stake's script opens, and the rules under them. */
public class PartyMenuTest {
    /**
     * Set once by startGame and shared by every test, so HP, exp or bag contents changed by one
     * test carry into the tests after it.
     */
    private static Object game, hero;

    @BeforeClass
    public static void startGame() throws Exception {
        game = ready();
        hero = get(game, "hero");
    }

    /** Opens the party menu on tab (0 items, 1 equipment, 2 skills) and chooses its list's row. */
    private static void open(int tab, int row) throws Exception {
        idle();
        key(-6);
        // With tab 2 and row 0 the presses are the left soft key, -4 twice, then fire, with no -2.
        for (int k = 0; k < tab; k++)
            key(-4);
        key(-5);
        for (int k = 0; k < row; k++)
            key(-2);
    }

    private static void close() throws Exception {
        // Presses the right soft key at most twice and stops as soon as partyPage is 0, so a menu
        // already one level up takes a single press.
        for (int k = 0; k < 2 && i(game, "partyPage") != 0; k++)
            key(-7);
        assertEquals(0, i(game, "partyPage"));
    }

    /**
     * Scans the named GameData list for a row whose first element is id and returns its index, or
     * -1. A -1 passed to open gives no DOWN presses, so the first row stays chosen.
     */
    private static int row(String bag, int id) throws Exception {
        Object list = get("dream.GameData", bag);
        for (int k = 0; k < i(list, "size"); k++)
            if (((int[]) call(list, "get", k))[0] == id)
                return k;
        return -1;
    }

    /** Runs the stake's script, as stepping on its trigger does, until its choice panel takes keys (step 2). */
    private static void stake() throws Exception {
        idle();
        set("dream.GameData", "arrival", "/gut/01_5.gut");
        // Polls up to 40 frames for the controller's step to reach 2. If it never gets there the
        // loop simply ends.
        for (int k = 0; k < 40 && i(get("dream.GameData", "controller"), "step") != 2; k++)
            frames(1);
    }

    private static Object fresh() throws Exception {
        Object h = make("Hero2", 1001, 0, 0, 0);
        call(h, "recalcStats");
        return h;
    }

    @Test
    public void aPotionHealsAHurtHero() throws Exception {
        call("dream.GameData", "addToBag", 1, 1);
        set(hero, "hp", 10);
        open(0, row("itemList", 1));
        key(-5);
        // Example: maxHp 40 gives 10 + 40 / 2 = 30 HP after the potion.
        assertEquals("half of max HP back", 10 + i(hero, "maxHp") / 2, i(hero, "hp"));
        close();
    }

    @Test
    public void aWeaponIsWornItsChangeShownFirst() throws Exception {
        call("dream.GameData", "addToBag", 101, 1);
        call("dream.GameData", "addToBag", 102, 1);
        int atk = i(hero, "attackStat"), worn = ((int[]) get(hero, "equipment"))[0];
        open(1, row("equipmentList", 101));
        assertEquals("not worn before the choice", atk, i(hero, "attackStat"));
        key(-5);
        assertEquals(101, ((int[]) get(hero, "equipment"))[0]);
        // The +2 attack of weapon 101 is expected only when slot 0 was empty before. If a weapon
        // was already worn, attack must equal its old value.
        assertEquals(worn < 0 ? atk + 2 : atk, i(hero, "attackStat"));
        // Presses DOWN as many times as weapon 102's index in the list.
        for (int k = row("equipmentList", 102); k > 0; k--)
            key(-2);
        key(-5);
        // Wearing 102 puts 101 back in the bag. Its row must lie between 0 and
        // partyRows.lastShown.
        assertTrue("the sword taken off is in the list's window", row("equipmentList", 101) >= 0 && row("equipmentList", 101) <= i(get(game, "partyRows"), "lastShown"));
        close();
    }

    @Test
    public void aSkillIsTrainedForExp() throws Exception {
        set(hero, "exp", 1000);
        open(2, 0);
        int[] r = (int[]) call(get(game, "partyRows"), "get", 0);
        // A level-0 skill is learned by the first fire press at no cost. r is the list's own row
        // array, so its fields are read again after each press.
        if (r[1] == 0) {
            key(-5);
            assertEquals("learned at no cost", 1, r[1]);
        }
        int level = r[1], exp = i(hero, "exp");
        // The cost is calcExpCost for the skill's id and level, less r[2]. For example, a cost of
        // 300 with 120 already held takes 180 exp from the hero.
        int cost = ((Integer) call(get("dream.GameData", "skillTable"), "calcExpCost", 0, r[0], level)).intValue() - r[2];
        key(-5);
        assertEquals(level + 1, r[1]);
        assertEquals("calcExpCost less what the skill holds", exp - cost, i(hero, "exp"));
        close();
    }

    @Test
    public void theStakeOpensTheChoiceThenTheGoodsListEveryRowMarked() throws Exception {
        stake();
        key(-5);
        assertTrue("the tabbed list is open", b(game, "menuOpen"));
        // On each tab, presses DOWN once per goods row to mark every row, then moves right, until
        // the tabs wrap back to tab 0.
        do {
            for (int k = 0; k < i(get(game, "goodsList"), "size"); k++)
                key(-2);
            key(-4);
        } while (i(game, "selectedTab") != 0);
        int before = count(1);
        key(-5);
        idle();
        assertFalse(b(game, "menuOpen"));
        assertEquals("goods row 1: two potions", before + 2, count(1));
    }

    @Test
    public void theSecondChoiceIsTheSubGameAndFireEndsIt() throws Exception {
        stake();
        key(-2);
        key(-5);
        // The second choice gives eventId 2 and mode 4. One fire press returns to mode 0, and
        // twenty more let the script run to its end.
        assertEquals(2, i(game, "eventId"));
        assertEquals(4, mode());
        key(-5);
        assertEquals(0, mode());
        for (int k = 0; k < 20; k++)
            key(-5);
        idle();
        assertFalse(b(game, "scriptRunning"));
    }

    @Test
    public void equipmentRules() throws Exception {
        Object table = get("dream.GameData", "equipmentTable"), h = fresh();
        int hp = i(h, "maxHp"), atk = i(h, "attackStat"), def = i(h, "defenseStat");
        // Item 101 on an empty slot adds its full change (+5 HP, +2 attack). Item 102 over it adds
        // only the difference, so the totals become +8 HP, +1 attack and +3 defense.
        call(table, "applyTo", 101, h);
        assertEquals("empty slot: the full change", hp + 5, i(h, "maxHp"));
        assertEquals(atk + 2, i(h, "attackStat"));
        call(table, "applyTo", 102, h);
        assertEquals("over sword 101: the difference", hp + 8, i(h, "maxHp"));
        assertEquals(atk + 1, i(h, "attackStat"));
        assertEquals(def + 3, i(h, "defenseStat"));
        assertEquals(102, ((int[]) get(h, "equipment"))[0]);
        call("dream.GameData", "addToBag", 103, 1);
        open(1, row("equipmentList", 103));
        key(-5);
        // Hero 1001 can't wear robe 103, so the menu shows this note. Once frameId is 1002,
        // isAvailable accepts the robe.
        assertEquals("robe 103 is for hero 1002", "\u4e0d\u80fd\u88c5\u5907", get(game, "partyNote"));
        close();
        set(h, "frameId", 1002);
        assertTrue(((Boolean) call(table, "isAvailable", h, 103, true)).booleanValue());
    }

    @Test
    public void itemRules() throws Exception {
        Object items = get("dream.GameData", "itemTable"), h = fresh();
        // Item 250 gives exactly one level, and item 260 one skill level. Item 220 leaves status 3
        // in place, and item 1 changes it to 7.
        call(items, "runEvent", 250, h);
        assertEquals("3000 exp: a level", 2, i(h, "level"));
        call(h, "addSkill", 1, 0, 0);
        int[] skill = (int[]) call(get(h, "skillList"), "get", 0);
        int level = skill[1];
        call(items, "runEvent", 260, h);
        assertEquals("300 training: a skill level", level + 1, skill[1]);
        set(h, "status", 3);
        call(items, "runEvent", 220, h);
        assertEquals("cure group 0 leaves ailment 3", 3, i(h, "status"));
        call(items, "runEvent", 1, h);
        assertEquals("cure group 6 cures any", 7, i(h, "status"));
    }
}
