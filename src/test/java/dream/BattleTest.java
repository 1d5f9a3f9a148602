package dream;

import static dream.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules: item steps, equipment stat change, skill damage from /script/; damage, targets, HP and MP. */
public class BattleTest {
    /**
     * The game and one BattleAssets are built once and shared by every test here, so each test
     * sets the fields it relies on instead of expecting fresh state.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        newBattle();
    }

    /**
     * Returns the int[] at position i of an event-step list.
     */
    private static int[] step(Object list, int i) throws Exception {
        return (int[]) call(list, "get", i);
    }

    /** A step of type 3 carries a fifth value of 100; other types four; the count is the record's. */
    @Test
    public void itemStepsByType() throws Exception {
        Object items = make("EventScript", "item");
        Object two = call(items, "getEventSteps", 2);
        assertEquals(2, ((Integer) call(two, "size")).intValue());
        assertArrayEquals(new int[] {3, 0, 30, 1, 100}, step(two, 0));
        assertArrayEquals(new int[] {2, 1, 10, 1}, step(two, 1));
    }

    /** Skill damage grows with level and range; doubled. */
    @Test
    public void skillDamage() throws Exception {
        Object skills = make("ScriptData", "skill");
        // Same range, level 1 gives 8 and level 2 gives 10, so one level adds 2.
        assertEquals(8, ((Integer) call(skills, "calcDamage", 1, 5)).intValue());
        assertEquals(10, ((Integer) call(skills, "calcDamage", 2, 5)).intValue());
    }

    // The battle's own rules, driven on a BattleAssets with heroes and enemies built as setupBattle builds them.

    private static Object battle;

    /** A hero with hp/max and mp/max, as setupBattle wraps a Hero2. */
    private static Object hero(int hp, int max, int mp, int maxMp) throws Exception {
        Object data = make("Hero2", 1001, 0, 0, 0);
        set(data, "hp", hp, "maxHp", max, "mp", mp, "maxMp", maxMp, "speedStat", 1);
        return make("Hero", make("TileMap", "/hero/hero.j10"), data);
    }

    /** Enemy id from /script/enemy, as setupBattle wraps it. */
    private static Object enemy(int id) throws Exception {
        Object data = make("Enemy");
        set(data, "stats", call("dream.GameData", "enemyRecord", id));
        call(data, "loadStats");
        return make("BattleActor", null, data, battle);
    }

    private static ObjectListView list(Object... items) throws Exception {
        Object l = make("ObjectList");
        for (int k = 0; k < items.length; k++)
            call(l, "add", items[k]);
        return new ObjectListView(l);
    }

    private static final class ObjectListView {
        final Object list;

        ObjectListView(Object list) {
            this.list = list;
        }

        int size() throws Exception {
            return ((Integer) call(list, "size")).intValue();
        }
    }

    /**
     * Reseeding GameUtil's random with a fixed seed before each call means repeated calls in one
     * test roll alike and can be compared exactly.
     */
    private static int damage(Object a, Object b, long seed) throws Exception {
        set("unnamed.GameUtil", "random", new Random(seed));
        return ((Integer) call(battle, "calcDamage", a, b)).intValue();
    }

    private static void newBattle() throws Exception {
        frames(2);
        battle = make("BattleAssets", (Object) null);
        set(battle, "queuedMessages", list().list, "shownMessages", list().list);
    }

    /** A plain attack: attack less defence, halved; element 3 on 4 gives 120%, on 5 85%; a defending target takes half. */
    @Test
    public void damageByElementAndDefence() throws Exception {
        Object h = hero(50, 50, 10, 10), foe = enemy(2001);
        set(h, "actionType", 1, "attackBonus", 24);
        set(get(h, "linkedUnit"), "attackStat", 0, "element", 0, "speedStat", 0);
        int plain = damage(h, foe, 1);
        // Integer division: with a defence of 10, (24 - 10) / 2 = 7.
        assertEquals((24 - i(get(foe, "enemy"), "defenseStat")) / 2, plain);
        set(get(h, "linkedUnit"), "element", 3);
        set(get(foe, "enemy"), "element", 4);
        // Rounded down: a plain hit of 7 becomes 7 * 120 / 100 = 8.
        assertEquals(plain * 120 / 100, damage(h, foe, 1));
        set(get(foe, "enemy"), "element", 5);
        // A plain hit of 7 becomes 7 * 85 / 100 = 5.
        assertEquals(plain * 85 / 100, damage(h, foe, 1));
        set(get(foe, "enemy"), "element", 0);
        set(foe, "defending", true);
        // rollDamageBonus gives a percentage; 50 is the half a defending target takes.
        assertEquals(50, ((Integer) call(battle, "rollDamageBonus", h, foe)).intValue());
    }

    /** Skill 2 (element 2) poisons: five ticks of 3%, 6%, ... of the target's max HP. */
    @Test
    public void skillStatus() throws Exception {
        Object h = hero(50, 50, 10, 10), foe = enemy(2002);
        set(h, "actionType", 0, "actionId", 2, "skillLevel", 1, "defenseBonus", 30);
        assertTrue(damage(h, foe, 3) >= 1);
        assertEquals(1, i(foe, "ailment"));
        // The first ailmentTicks entry holds one damage value per tick.
        int[] ticks = (int[]) ((Object[]) get(foe, "ailmentTicks"))[0];
        assertEquals(5, ticks.length);
        // The test takes enemy 2002's max HP as 90: 90 * 3 / 100 = 2, then 90 * 6 / 100 = 5.
        assertEquals(90 * 3 / 100, ticks[0]);
        assertEquals(90 * 6 / 100, ticks[1]);
    }

    /** A buff's last turn undoes it: slot 3's defence (defenseBonus) and slot 5's bubble end with their turns. */
    @Test
    public void buffsRunOut() throws Exception {
        Object h = hero(50, 50, 10, 10);
        ObjectListView heroes = list(h);
        call(battle, "queueBuff", new int[] {6, 0, 10, 2}, 6, h, 40);
        call(battle, "queueBuff", new int[] {11, 0, 10, 2}, 11, h, 40);
        // The first tick leaves defenseBonus at 4 and the bubble showing; the second tick, the
        // last turn, clears both.
        call(battle, "tickBuffs", heroes.list);
        assertEquals(4, i(h, "defenseBonus"));
        assertTrue(b(h, "showBubble"));
        call(battle, "tickBuffs", heroes.list);
        assertEquals(0, i(h, "defenseBonus"));
        assertFalse(b(h, "showBubble"));
    }

    /** pickHeroTargets keeps count living heroes; rotation moves the marks and the cursor (allyTarget) round, wrapping. */
    @Test
    public void targetsAndRotation() throws Exception {
        Object a = hero(10, 10, 0, 0), b = hero(10, 10, 0, 0), c = hero(10, 10, 0, 0);
        set(b, "currentState", 8);
        ObjectListView heroes = list(a, b, c);
        set(battle, "heroes", heroes.list);
        // Asking for 5 with only a and c living marks just those 2, and the cursor goes back to 0.
        call(battle, "pickHeroTargets", 5);
        assertEquals(2, i(a, "targeted") + i(c, "targeted"));
        assertEquals(0, i(b, "targeted"));
        assertEquals(0, i(heroes.list, "selected"));
        // The sum of 1 shows that the earlier marks are cleared first.
        call(battle, "pickHeroTargets", 1);
        assertEquals(1, i(a, "targeted") + i(c, "targeted"));
        set(a, "targeted", false);
        set(c, "targeted", true);
        // Forward from c, the last entry, wraps round to a.
        call(battle, "rotateForward", heroes.list);
        assertEquals(1, i(a, "targeted"));
        assertEquals(1, i(heroes.list, "allyTarget"));
        // Back from a wraps to c, then to b; rotation does not skip b in state 8.
        call(battle, "rotateBackward", heroes.list);
        call(battle, "rotateBackward", heroes.list);
        assertEquals(1, i(b, "targeted"));
        assertEquals(2, i(heroes.list, "allyTarget"));
    }

    /** removeDead takes out every unit in state 11, neighbours included, and resets the cursor. */
    @Test
    public void removeDead() throws Exception {
        Object a = hero(1, 1, 0, 0), b = hero(1, 1, 0, 0), c = hero(1, 1, 0, 0);
        set(a, "currentState", 11);
        set(b, "currentState", 11);
        ObjectListView l = list(a, b, c);
        set(l.list, "selected", 2);
        // Two neighbours in state 11 both go, so a removal must not skip the unit that moves into
        // the freed slot.
        call(battle, "removeDead", l.list);
        assertEquals(1, l.size());
        // A cursor of 2 would point past the end of a one-unit list, so it is reset to 0.
        assertEquals(0, i(l.list, "selected"));
    }

    /** Hero.draw applies a heal (capped at max HP), an MP regen (capped), and a hit; a fatal hit floors HP at 0 and the hero falls next frame. */
    @Test
    public void heroHpAndMp() throws Exception {
        Object h = hero(30, 50, 2, 10);
        // draw needs a shadowImage set on the battle and a Graphics to paint into; one 240x320
        // image gives both.
        Object img = call("javax.microedition.lcdui.Image", "createImage", 240, 320);
        set(battle, "shadowImage", img);
        Object g = call(img, "getGraphics");
        Object data = get(h, "playerData");
        set(h, "pendingHeal", 40, "pendingRegen", 5);
        // 30 + 40 is capped at 50; 2 + 5 = 7 stays under the MP cap of 10.
        call(h, "draw", g);
        assertEquals(50, i(data, "hp"));
        assertEquals(7, i(data, "mp"));
        set(h, "incomingHitDamage", 80);
        // 50 - 80 is floored at 0, and the hero stays out of state 8 until the next draw.
        call(h, "draw", g);
        assertEquals(0, i(data, "hp"));
        assertFalse(i(h, "currentState") == 8);
        call(h, "draw", g);
        assertEquals(8, i(h, "currentState"));
    }

    /** An enemy's plain attack on a hero far more agile is dodged: the miss text (effect -18) instead of damage. */
    @Test
    public void dodge() throws Exception {
        Object h = hero(50, 50, 0, 0), foe = enemy(2001);
        set(foe, "sprite", make("TileMap", "/enemy/shanzei.j10"));
        set(get(h, "linkedUnit"), "speedStat", 100);
        set(get(foe, "enemy"), "speedStat", 1);
        ObjectListView effects = list();
        set(battle, "heroes", list(h).list, "enemyList", list(foe).list,
            "effectList", effects.list, "actorList", list().list, "battleState", 1);
        // A dodge is a random roll, so up to 20 attacks are tried; speed 100 against 1 makes one
        // likely.
        for (int k = 0; k < 20 && i(h, "dodgeShown") == 0; k++) {
            call(battle, "runPlainAttack", foe);
            call(foe, "update");
        }
        assertEquals(1, i(h, "evading"));
        assertEquals(1, effects.size());
        assertEquals(-18, i(call(effects.list, "get", 0), "kind"));
        // A dodged blow leaves no damage waiting on the hero.
        assertEquals(0, i(h, "incomingDamage"));
    }
}
