/*
 * Answers the condition queries and carries out the commands of an event script against the shared
 * GameData state. Queries test object positions, items, flags and animation frames. Commands move
 * objects, change maps and music, and open menus or scenes. Lookups that fall back search
 * game.npcs first and game.actors second. Two methods are polled once per frame until they return
 * true: isRunning steps the goods menu opened by setTitle through menuPhase 0, 1 and 2, and
 * hasSaveData steps the scene started by applyItems through step 0 to 4. Finishing a scene sets a
 * flag that hasEvent reports and nextTurn clears.
 */
package unnamed;

import dream.GameData;

public final class GameController implements GameEventSink {
    /**
     * The int array stored by applyItems and handed to startScene in step 0 of hasSaveData.
     */
    private int[] script;
    private int delay;
    /**
     * Current phase of hasSaveData, from 0 to 4; reset to 0 by applyItems and when a scene
     * finishes.
     */
    public int step;
    /**
     * Number of polls spent in step 2 of hasSaveData; zeroed on entering it.
     */
    public int stepCount;
    private GameData game;
    /**
     * Set when hasSaveData reaches step 4; it stays true, so hasEvent can report it, until
     * nextTurn clears it.
     */
    private boolean finished;
    /**
     * Renderer readiness on this poll of isRunning; wasReady keeps the previous poll's value so
     * the two can be compared.
     */
    private boolean ready;
    private boolean wasReady;
    /**
     * Phase of the goods menu driven by isRunning: 0 starts the list, 1 draws and updates it, 2
     * closes it.
     */
    public int menuPhase;
    /**
     * The goods loaded by setTitle and split into tabs 0 to 3 through goodsOfTab.
     */
    public ObjectList goods;

    public GameController(GameData game) {
        this.delay = 60;
        this.game = game;
    }

    public final boolean hasItem(int id, int count) {
        return GameData.hasItem(id, count);
    }

    /**
     * True when the object or actor with the given id lies inside the rectangle from (x, y) with
     * the given width and height; both edges count as inside.
     */
    public final boolean inRect(int id, int x, int y, int width, int height) {
        // Game mode 34 reports false before any lookup is done.
        if (GameData.gameMode == 34) {
            return false;
        }
        int index;
        // An id found among npcs is never looked up among actors.
        if ((index = GameData.indexOf(this.game.npcs, id)) < 0) {
            if ((index = GameData.indexOf(this.game.actors, id)) < 0) {
                return false;
            }
            GameObject actor = (GameObject) this.game.actors.get(index);
            // An actor with frameId 1001 in party mode must also be able to act, on top of lying
            // inside.
            if (actor.frameId == 1001
                    && GameData.partyMode) {
                if (actor.screenX < x || actor.screenX > x + width
                        || actor.screenY < y || actor.screenY > y + height
                        || !this.game.canAct()) {
                    return false;
                }
                return true;
            }
            if (actor.screenX < x || actor.screenX > x + width
                    || actor.screenY < y || actor.screenY > y + height) {
                return false;
            }
            return true;
        } else {
            GameObject npc = (GameObject) this.game.npcs.get(index);
            // For x 10 and width 20, any screenX from 10 to 30 counts as inside.
            if (npc.screenX < x || npc.screenX > x + width
                    || npc.screenY < y || npc.screenY > y + height) {
                return false;
            }
            // An object whose state is 17 counts as inside only while the game can act.
            if (npc.state == 17 && !this.game.canAct()) {
                return false;
            }
            return true;
        }
    }

    /**
     * True when the actor list holds at least count entries, so a count of zero or less is always
     * true.
     */
    public final boolean isFlagSet(int count)
    {if(this.game.actors.size() >= count){
    return true;
}
return false;
}

/**
 * True when any actor has the given frameId; an empty actor list gives false.
 */
public final boolean isSwitchOn(int heroType) {
        for (int i = 0; i < this.game.actors.size(); ++i) {
            if (((GameObject) this.game.actors.get(i)).frameId == heroType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids 100 to 199 and -1 count the equipment bag plus matching equipped pieces against the threshold
     * count; ids 0 to 99 look only at entries; any other id is false.
     */
    public final boolean canMoveTo(int itemId, int count) {
        int owned = 0;
        if ((itemId >= 100 && itemId <= 199) || itemId == -1) {
            for (int i = 0; i < GameData.equipmentList.size(); ++i) {
                if (((int[]) GameData.equipmentList.get(i))[0] == itemId) {
                    if (((int[]) GameData.equipmentList.get(i))[1] >= count) {
                        return true;
                    }
                    // A bag count below the threshold keeps its value as the starting count, so a
                    // count of 2 plus one matching equipped piece meets a threshold of 3.
                    owned = ((int[]) GameData.equipmentList.get(i))[1];
                }
            }
            // Each actor is cast to Hero2, and every equipment slot holding the id adds one to
            // owned.
            for (int j = 0; j < this.game.actors.size(); ++j) {
                for (int k = 0; k < ((Hero2) this.game.actors.get(j)).equipment.length; ++k) {
                    if (((Hero2) this.game.actors.get(j)).getEquipped(k) == itemId) {
                        ++owned;
                    }
                }
            }
            if (owned >= count) {
                return true;
            }
        } else if (itemId >= 0 && itemId <= 99) {
            for (int l = 0; l < GameData.itemList.size(); ++l) {
                if (((int[]) GameData.itemList.get(l))[0] == itemId) {
                    if (((int[]) GameData.itemList.get(l))[1] >= count) {
                        return true;
                    }
                    // Only the first entry with the id is checked; a lower count ends the search
                    // with false.
                    break;
                }
            }
        }
        return false;
    }

    public final boolean isKeyHeld(int id) {
        // The id must be present, since the index from indexOfId is used without a check.
        return ((GameObject) this.game.npcs.get(this.game.indexOfId(id))).paused;
    }

    public final void resetState() {
        this.game.setMode(-1);
    }

    public final boolean hasEvent(int id) {
        // True only after a scene run by hasSaveData has finished and the game's eventId equals
        // id; applyItems sets eventId to 1 when a scene is set up.
        if (this.game.eventId == id && this.finished) {
            return true;
        }
        return false;
    }

    public final void nextTurn() {
        // Clearing finished makes hasEvent false until the next scene finishes.
        this.finished = false;
        this.game.clearEventId();
    }

    public final void showMessage(String mapName) {
        this.game.mapChanged = true;
        // The outgoing map name is kept in prevMapName, which hasVariable compares against.
        this.game.prevMapName = this.game.mapName;
        this.game.mapName = mapName;
        this.game.startTransition(0, 0, 0, false);
        this.game.transitionTime = 0;
        this.game.fadeIn = true;
        this.game.beginTransition(10);
        if (GameData.partyMode) {
            GameData.stopMusic();
            GameData.partyMode = false;
        }
    }

    public final void playSound(String mapName) {
        this.game.tempList = new ObjectList();
        // debugLog becomes true only when the map's index is 2, and false otherwise.
        GameData.debugLog = GameData.worldState.indexOfMap(mapName) == 2;
        GameData.worldState.load(mapName, 240, 320);
        GameData.currentMap = mapName;
        GameData.camera = GameData.buildCamera();
        // The state-table index is taken after load and then switched to, so it belongs to the map
        // just loaded.
        GameData.worldState.currentMapId = GameData.worldState.stateTableIndex();
        GameData.worldState.switchTo(GameData.worldState.currentMapId);
        // Both scene caches are dropped before System.gc() is requested.
        GameData.sceneCacheA = null;
        GameData.sceneCacheB = null;
        System.gc();
    }

    public final void loadScript(String musicPath) {
        // stopMusic runs once per queued renderer entry and once more after musicPath is set; a
        // queued count of 0 skips the loop.
        for (int i = 0; i < GameData.renderer.queued; ++i) {
            GameData.stopMusic();
        }
        GameData.musicPath = musicPath;
        GameData.stopMusic();
        this.game.playMusic(musicPath, true);
    }

    public final void setPosition(int x, int y) {
        this.game.setPosition(x, y);
    }

    public final void drawSprite(int id, int x1, int y1, int x2, int y2) {
        ObjectList list = this.game.npcs;
        int index;
        if ((index = this.game.indexOfId(id)) < 0) {
            // If the id is not an object, actors are matched by scriptId; the last match wins.
            for (int i = 0; i < this.game.actors.size(); ++i) {
                if (((GameObject) this.game.actors.get(i)).scriptId == id) {
                    list = this.game.actors;
                    index = i;
                }
            }
            if (index < 0) {
                return;
            }
        }
        final GameObject gameObject = (GameObject) list.get(index);
        // Min and max make the wander box independent of corner order: x1 50 and x2 20 give minX
        // 20 and maxX 50, while the object is placed at x1, that is 50.
        gameObject.wanderMinX = ((x1 < x2) ? x1 : x2);
        gameObject.wanderMinY = ((y1 < y2) ? y1 : y2);
        gameObject.wanderMaxX = ((x1 > x2) ? x1 : x2);
        gameObject.wanderMaxY = ((y1 > y2) ? y1 : y2);
        gameObject.screenX = x1;
        gameObject.screenY = y1;
        // Identical corners give speed 0, so the object stays put; any other box gives speed 3.
        if (x1 == x2 && y1 == y2) {
            gameObject.moveSpeed = 0;
            return;
        }
        gameObject.moveSpeed = 3;
    }

    public final void loadMap(int map, int[][][] placements) {
        this.game.placeNpcs(map, GameData.musicPath, placements);
    }

    public final void fillRect(int x, int y, int w, int h) {
        GameData.renderer.fillRect(x, y, w, h);
    }

    public final void removeEntity(String saveName) {
        GameData.input.poll();
        this.game.loadGameSave(saveName);
    }

    public final boolean isBusy() {
        // Returns true once loading is complete and drops the loading image; until then each call
        // pumps the loader one step and returns false, so callers poll it.
        if (GameData.loader.isLoaded()) {
            this.game.loadingImage = null;
            return true;
        }
        GameData.loader.pump();
        return false;
    }

    public final void flush() {
        GameData.renderer.present();
    }

    public final boolean isPaused() {
        return GameData.renderer.isDone();
    }

    /**
     * Loads the goods list numbered by listNumber, which must parse as an integer, and opens the menu
     * on the first of tabs 0 to 3 that has entries.
     */
    public final void setTitle(final String listNumber) {
        this.menuPhase = 0;
        this.goods = GameData.loadGoods(Integer.parseInt(listNumber));
        this.game.beginTransition(GameData.gameMode);
        this.game.menuOpen = true;
        GameData.loading = true;
        this.game.resetGoodsList();
        this.game.goodsList = null;
        // Each of tabs 0 to 3 is enabled when it has goods; the first non-empty one becomes the
        // selected tab and its list is shown.
        for (int i = 0; i <= 3; ++i) {
            if (GameData.goodsOfTab(i, this.goods).size() > 0) {
                this.game.tabEnabled[i] = true;
                if (this.game.goodsList == null) {
                    this.game.goodsList = GameData.goodsOfTab(i, this.goods);
                    this.game.selectedTab = i;
                }
            } else {
                this.game.tabEnabled[i] = false;
            }
        }
        // If all four tabs are empty, goodsList is still null here.
        this.game.goodsList.firstShown = 0;
        this.game.goodsList.selected = 0;
        this.game.goodsList.pageSize = 6;
        // The window shows six rows, so lastShown is 5 unless the list is shorter.
        this.game.goodsList.lastShown = this.game.goodsList.firstShown + this.game.goodsList.pageSize - 1;
        // For a list of 4 goods, lastShown is clamped from 5 down to 3.
        if (this.game.goodsList.lastShown >= this.game.goodsList.size()) {
            this.game.goodsList.lastShown = this.game.goodsList.size() - 1;
        }
    }

    public final boolean isRunning() {
        // With no menu open there is nothing to wait for, so the call reports done at once.
        if (!this.game.menuOpen) {
            return true;
        }
        switch (this.menuPhase) {
            case 0:
                ++this.menuPhase;
                GameData.beginGoodsList();
                // Both readiness flags start false, so the first ready poll counts as a new press.
                this.ready = (this.wasReady = false);
                break;
            case 2:
                GameData.endGoodsList();
                this.game.menuOpen = false;
                GameData.loading = false;
                return true;
            case 1:
                if (GameData.canPartyUseMarked()) {
                    this.game.showHint = true;
                } else {
                    this.game.showHint = false;
                }
                // The panel is redrawn only while blinkPhase is 0 or on a press poll; the list
                // itself is drawn on every poll.
                if (this.game.blinkPhase == 0 || GameData.justPressed) {
                    this.game.drawPanel(GameData.panelImage, 33, 37, 173, 245);
                }
                this.game.drawGoodsList(GameData.panelImage, 33, 37, 173, 245, this.game.goodsList, 5, 0, 320);
                this.ready = GameData.renderer.isReady();
                // justPressed is true only on the poll where the renderer turns ready after not
                // being ready.
                if (this.ready && !this.wasReady) {
                    GameData.justPressed = true;
                } else {
                    GameData.justPressed = false;
                }
                this.wasReady = this.ready;
                break;
        }
        // Menu updates run only in phase 1, including the poll that has just moved from 0 to 1.
        if (this.menuPhase == 1) {
            this.game.updateMenu();
        }
        return false;
    }

    public final void applyItems(final int[] script) {
        // Resets the scene stepper, so the next hasSaveData call starts this script from step 0.
        this.script = script;
        this.step = 0;
        this.stepCount = 0;
        this.game.eventId = 1;
        this.game.itemCursor = 0;
    }

    public final boolean hasSaveData() {
        // Step 0 starts the scene, 1 draws the panel, 2 repeats until updateChoices returns true,
        // 3 passes one poll, and 4 sets finished and returns to 0.
        switch (this.step) {
            case 0:
                ++this.step;
                this.game.startScene(this.script);
                break;
            case 1:
                ++this.step;
                this.stepCount = 0;
                this.game.drawPanel(GameData.panelImage, 33, 37, 173, 245);
                break;
            case 3:
                ++this.step;
                break;
            case 2:
                this.game.drawPanel(GameData.panelImage, 33, 37, 173, 245);
                if (this.game.updateChoices(GameData.panelImage, 53, 62, 133, 205)) {
                    ++this.step;
                }
                // The count includes the poll on which updateChoices succeeds.
                ++this.stepCount;
                break;
            case 4:
                this.finished = true;
                this.step = 0;
                break;
        }
        // Input is polled on every call, whatever the step.
        GameData.input.poll();
        // Once set, finished stays true on later calls until nextTurn clears it.
        return this.finished;
    }

    public final boolean hasVariable(final String mapName) {
        // prevMapName, which showMessage sets, must be non-null here.
        if (this.game.prevMapName.equals(mapName)) {
            return true;
        }
        return false;
    }

    public final boolean checkCounter(final String name, final int min, final int max) {
        return GameData.variableInRange(name, min, max);
    }

    public final boolean testRange(final int id, final int sequence, final int frame) {
        final int indexOfId = this.game.indexOfId(id);
        GameObject gameObject = null;
        if (indexOfId < 0) {
            // As in drawSprite, the last actor whose scriptId matches wins; an object must be
            // found for the frame test below.
            for (int i = 0; i < this.game.actors.size(); ++i) {
                if (((GameObject) this.game.actors.get(i)).scriptId == id) {
                    gameObject = (GameObject) this.game.actors.get(i);
                }
            }
        } else {
            gameObject = (GameObject) this.game.npcs.get(indexOfId);
        }
        // The script's frame number counts from 1, while the animator's count from 0.
        if (gameObject.animation.getSequence() == sequence && gameObject.animation.getFrame() == frame - 1) {
            return true;
        }
        return false;
    }

    public final void setVolume(int track) {
        // For example track 3 gives the track path /music/sg3.mid.
        this.game.playMusic(new StringBuffer().append("/music/sg").append(track).append(".mid").toString(), true);
        this.game.refreshMusic();
    }

    public final void setLevel(final int trigger) {
        // Trigger 9 also sets skipIntro before the event id is stored.
        if (trigger == 9) {
            this.game.skipIntro = true;
        }
        this.game.setEventId(trigger);
    }

    public final boolean isGameOver() {
        return this.game.checkButton(GameData.panelImage, GameData.buttonMask);
    }

    public final boolean isUnlocked(final int id) {
        return GameData.isUnlocked(id);
    }

    public final void setSpeed(final int speedValue) {
        this.game.speedValue = speedValue;
        this.game.speedChanged = true;
    }

    public final void addScript(final String setting) {
        // Only the exact text "true" turns sound on; "TRUE" or any other value turns it off.
        GameData.soundOn = setting.equals("true");
    }

    public final void saveGame(final String saveName) {
        GameData.saveName = saveName;
        this.game.saveGame(saveName);
    }

    /**
     * Any nonzero value enables the entry and 0 disables it; index 1 sets enabled[0].
     */
    public final void moveCursor(final int index, final int value) {
        // The index counts from 1, so it must be at least 1.
        this.game.enabled[index - 1] = (value != 0);
    }

    /**
     * event[0] is the hero id and event[1] the mode; the hero's choice comes from the current
     * map's state table, which is created when missing.
     */
    public final void setPalette(final int[] event) {
        // Without an Npc2 for the id, nothing changes.
        final Npc2 npc2 = (Npc2) this.game.getNpc(event[0]);
        if (npc2 == null) {
            return;
        }
        int found = 0;
        // Every table named after the current map is read, and each match sets found.
        for (int i = 0; i < GameData.worldState.stateTables.size(); ++i) {
            final StateTable stateTable = (StateTable) GameData.worldState.stateTables.get(i);
            if (stateTable.name.equals(GameData.worldState.currentMap)) {
                found = 1;
                // getState gives 0 for a stored true, 1 for false and -1 when absent; an absent
                // entry becomes choice 0 and is stored as true, so later calls read 0.
                npc2.choice = stateTable.getState(npc2.scriptId);
                if (npc2.choice == -1) {
                    npc2.choice = 0;
                    stateTable.setEntry(npc2.scriptId, true);
                }
            }
        }
        // With no table for the map, a new one seeded with true for the scriptId is added; choice
        // keeps its earlier value in that case.
        if (found == 0) {
            final StateTable newTable = new StateTable(GameData.worldState.currentMap);
            newTable.setEntry(npc2.scriptId, true);
            GameData.worldState.stateTables.add(newTable);
        }
        npc2.animation.init(npc2.choice, 1, (byte) 0);
        // Choice 1 also resets waitTimer and puts the npc into state 14.
        if (npc2.choice == 1) {
            npc2.waitTimer = 0;
            npc2.state = 14;
        }
        npc2.ready = true;
        // Mode 0 records the event only when choice is 0, replacing any earlier event for the same
        // id. Mode 1 always records it, stores false for the id in the current map's tables and
        // forces choice 1. Other modes record nothing.
        if (event[1] == 0) {
            if (npc2.choice == 0) {
                final int slot = GameData.worldState.findSlot(event[0]);
                if (slot >= 0) {
                    GameData.worldState.events.removeAt(slot);
                }
                GameData.worldState.events.add(event);
            }
        } else if (event[1] == 1) {
            final int slot = GameData.worldState.findSlot(event[0]);
            if (slot >= 0) {
                GameData.worldState.events.removeAt(slot);
            }
            GameData.worldState.events.add(event);
            for (int j = 0; j < GameData.worldState.stateTables.size(); ++j) {
                final StateTable stateTable = (StateTable) GameData.worldState.stateTables.get(j);
                if (stateTable.name.equals(GameData.worldState.currentMap)) {
                    stateTable.setEntry(event[0], false);
                }
            }
            npc2.choice = 1;
            if (npc2.animation != null) {
                npc2.animation.init(1, 1, (byte) 0);
            }
        }
    }

    public final void startBattle() {
        GameData.inBattle = true;
    }

    public final void endBattle() {
        GameData.inBattle = false;
    }

    public final void addText(int frameId, final String text, final String label) {
        setNames(frameId, text, label, this.game.npcs);
        setNames(frameId, text, label, this.game.npcs);
    }

    /**
     * Every object in the list whose frameId matches gets both names and a new Animator: frameId
     * 1000 or above loads from /hero/, below that from /npc/, so frameId 1001 with text "h1" loads
     * /hero/h1.j10.
     */
    private static void setNames(int frameId, final String text, final String label, final ObjectList list) {
        for (int i = 0; i < list.size(); ++i) {
            if (((GameObject) list.get(i)).frameId == frameId) {
                ((GameObject) list.get(i)).spriteName = text;
                ((GameObject) list.get(i)).altSpriteName = label;
                if (frameId >= 1000) {
                    ((GameObject) list.get(i)).animation = new Animator(new TileMap(new StringBuffer().append("/hero/").append(text).append(".j10").toString()));
                } else {
                    ((GameObject) list.get(i)).animation = new Animator(new TileMap(new StringBuffer().append("/npc/").append(text).append(".j10").toString()));
                }
            }
        }
    }

    public final void removeItem(final int value) {
        // A value of 1 makes the event active; any other value makes it inactive.
        this.game.setEventActive(value == 1);
    }

    public final void logError(final String setting) {
        // As in addScript, only the exact text "true" sets the flag.
        GameData.scriptFlag = setting.equals("true");
    }
}
