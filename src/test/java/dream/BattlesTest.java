package dream;

import static dream.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles, started on the field by a monster that reaches the hero and driven by keys. */
public class BattlesTest {
    private static Object game;

    /** The first monster chases the hero put beside it, and the battle starts on contact. */
    private static Object meetMonster() throws Exception {
        game = startOn("/map/yewai.j11");
        Object m = item(get(game, "actors"), 0), hero = get(game, "hero");
        // Midpoint of the wander box keeps the monster inside its area; a box from 100 to 200
        // gives 150.
        int cx = (i(m, "wanderMinX") + i(m, "wanderMaxX")) / 2, cy = (i(m, "wanderMinY") + i(m, "wanderMaxY")) / 2;
        // Both placements are made under the game's lock, so code that also locks on game sees
        // both moves or neither.
        synchronized (game) {
            place(m, cx, cy);
            place(hero, cx + 30, cy + 4);
        }
        for (int f = 0; f < 60 && mode() != 20; f++)
            frames(1);
        assertEquals("a battle", 20, mode());
        return m;
    }

    private static Object battle() throws Exception {
        return get(game, "battle");
    }

    private static Object hero() throws Exception {
        return get(game, "hero");
    }

    /** The hero's agility (the third stat): at or below the enemy's 5 it never dodges. */
    private static void agility(int v) throws Exception {
        set(hero(), "speedStat", v);
    }

    private static void bag(int id, int count) throws Exception {
        call("dream.GameData", "addToBag", id, count);
    }

    private static boolean ringShown() throws Exception {
        Object b = battle();
        // The ring counts as shown only when the battle is in state 1, active, with cursorMode 0
        // or 5.
        return i(b, "battleState") == 1 && i(b, "active") == 1 && (i(b, "cursorMode") == 0 || i(b, "cursorMode") == 5);
    }

    private static void turn(int n) throws Exception {
        turn(n, 0);
    }

    /** One turn: the hero's command ring turned right to command n (0 attack, 1 skill, 2 item, 3 defend), down times down its list, then fire until the ring shows again or the battle ends. */
    private static void turn(int n, int down) throws Exception {
        for (int f = 0; f < 100 && !ringShown() && mode() == 20; f++)
            frames(1);
        frames(4);
        Object h = item(get(battle(), "heroes"), 0);
        if (i(battle(), "cursorMode") == 5)
            key(-5);
        // The ring has four commands, so five right turns reach any of them; the bound also stops
        // the loop if none matches.
        for (int k = 0; k < 5 && i(h, "command") != n; k++)
            key(-4);
        key(-5);
        for (int k = 0; k < down; k++)
            key(-2);
        // The first three fire presses are always sent, so the ring still showing before the
        // command is taken does not end the turn early.
        for (int f = 0; f < 60 && mode() == 20 && (f < 3 || !ringShown()); f++)
            key(-5);
    }

    /** Skill, item and defend, then attacks until won: exp, level-up, skill learned; the monster dissolves. */
    @Test
    public void eachCommandThenVictory() throws Exception {
        Object m = meetMonster(), h = hero();
        // At the enemy's agility of 5 the hero never dodges, so the defend turn below takes a
        // known blow.
        agility(5);
        bag(1, 1);
        turn(1);
        assertEquals("skill 1 spent its MP", 16, i(h, "mp"));
        turn(2);
        assertEquals("the potion is used", 0, count(1));
        int hp = i(h, "hp");
        turn(3);
        // 40 - 10 = 30, halved to 15, halved again by defending to 7.
        assertEquals("defending halves the blow: (40 - 10) / 2 / 2", hp - 7, i(h, "hp"));
        for (int k = 0; k < 10 && mode() == 20; k++)
            turn(0);
        // Fire through the victory messages until the field returns.
        for (int f = 0; f < 100 && mode() == 20; f++)
            key(-5);
        assertEquals("back on the field", 0, mode());
        assertEquals("level 2 with 20-25 exp", 2, i(h, "level"));
        assertEquals("and skill 2 learned", 2, ((int[]) item(get(h, "skillList"), 1))[0]);
        assertTrue("the monster dissolves", i(m, "state") == 7 || i(m, "hidden") == 1);
    }

    /** Both skills cast in one battle (skill 2 as level 2 teaches it): each one's damage reaches the enemy's HP. */
    @Test
    public void bothSkillsStrike() throws Exception {
        meetMonster();
        // The hero is still level 1 here, so skill 2 is added to the list by hand.
        call(get(hero(), "skillList"), "add", new int[] {2, 1, 0});
        Object foe = get(item(get(battle(), "enemyList"), 0), "enemy");
        int hp = i(foe, "hp");
        turn(1);
        assertTrue("skill 1 struck", i(foe, "hp") < hp);
        hp = i(foe, "hp");
        // One press down picks the second skill in the list.
        turn(1, 1);
        assertTrue("skill 2 struck", i(foe, "hp") < hp);
    }

    /** Skill 2 aimed at both of two enemies (column 7 of its row, its target count, made 2): both are struck in one step, the skill ends and the next turn comes. */
    @Test
    public void aSkillOnTwoEnemiesEnds() throws Exception {
        game = startOn("/map/yewai.j11");
        idle();
        Object enemies = make("ObjectList");
        call(enemies, "add", make("Enemy", 2001));
        call(enemies, "add", make("Enemy", 2001));
        call(game, "beginBattle", enemies);
        call(get(hero(), "skillList"), "add", new int[] {2, 1, 0});
        Object skills = get("dream.GameData", "skillTable");
        short[] data = (short[]) get(skills, "data");
        // Entry = row of skill 2 times the row stride, plus column 7, the target count.
        int targets = ((Integer) call(skills, "indexOf", 2)).intValue() * i(skills, "stride") + 7;
        short one = data[targets];
        data[targets] = 2;
        try {
            turn(1, 1);
        } finally {
            data[targets] = one;
        }
        assertTrue("the next turn", ringShown());
        for (int k = 0; k < 2; k++)
            assertTrue("enemy " + k + " struck", i(get(item(get(battle(), "enemyList"), k), "enemy"), "hp") < 40);
    }

    /** A party that falls sees the game-over screen, then a new game at the start with none of the fallen game's switches, variables, chests or bags. */
    @Test
    public void defeatIsGameOver() throws Exception {
        meetMonster();
        // Entry 3 of taoyuan's state table is chest state that the new game must not keep.
        Object chest = make("StateTable", "/map/taoyuan.j11");
        call(chest, "setEntry", 3, false);
        call(get(get("dream.GameData", "worldState"), "stateTables"), "add", chest);
        ((boolean[]) get(game, "switches"))[2] = true;
        set("dream.GameData", "FIRST_MAP", "/map/taoyuan.j11", "scriptFlag", Boolean.TRUE);
        set(game, "prevMapName", "/map/yewai.j11");
        bag(101, 1);
        set(hero(), "hp", 1);
        // With 1 HP and agility 1 the hero cannot dodge and falls to the first blow.
        agility(1);
        turn(0);
        for (int f = 0; f < 60 && mode() == 20; f++)
            frames(1);
        assertEquals("game over", 21, mode());
        // The game-over screen lasts within 45 frames before a new game starts.
        frames(45);
        assertEquals("a new game", 0, mode());
        assertEquals(100, i(hero(), "hp"));
        idle();
        // screenX / 16 is the tile column; column 7 is the start position on FIRST_MAP.
        assertEquals("at the start, not where the last map was left", 7, i(hero(), "screenX") / 16);
        assertFalse("the stone event to come", ((boolean[]) get(game, "switches"))[2] || b("dream.GameData", "scriptFlag"));
        assertEquals("the chest shut", 0, i(item(get(game, "npcs"), ((Integer) call(game, "indexOfNpc", 3)).intValue()), "choice"));
        assertEquals("no equipment", 0, i(get("dream.GameData", "equipmentList"), "size"));
    }

    /** Item 220 used in battle escapes it. */
    @Test
    public void escapeWithItem220() throws Exception {
        meetMonster();
        bag(220, 1);
        turn(2);
        for (int f = 0; f < 60 && mode() == 20; f++)
            frames(1);
        assertEquals("back on the field", 0, mode());
        assertEquals(0, count(220));
    }
}
