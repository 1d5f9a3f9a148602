/*
 * Declares a callback contract of boolean queries and void commands over ints, strings and int
 * arrays. It holds no state or code of its own, so every behaviour, and any order of calls, is set
 * by whatever class implements it.
 */
package unnamed;

/**
 * With no default methods, an implementer must supply all forty-one methods, and adding one here
 * breaks every existing implementation.
 */
public interface GameEventSink {
   boolean hasVariable(String mapName);

   boolean hasItem(int item, int amount);

   boolean checkCounter(String name, int min, int max);

   boolean inRect(int id, int x, int y, int width, int height);

   boolean isFlagSet(int count);

   boolean isSwitchOn(int heroType);

   boolean canMoveTo(int itemId, int count);

   boolean isKeyHeld(int id);

   void resetState();

   boolean hasEvent(int id);

   void nextTurn();

   boolean testRange(int id, int sequence, int frame);

   void showMessage(String mapName);

   void playSound(String mapName);

   void loadScript(String musicPath);

   void setPosition(int x, int y);

   void drawSprite(int id, int x1, int y1, int x2, int y2);

   void loadMap(int mapOffset, int[][][] placements);

   void removeEntity(String saveName);

   boolean isBusy();

   void fillRect(int x, int y, int w, int h);

   void flush();

   boolean isPaused();

   void setTitle(String listNumber);

   boolean isRunning();

   void applyItems(int[] script);

   boolean hasSaveData();

   void setVolume(int track);

   boolean isUnlocked(int id);

   boolean isGameOver();

   void setLevel(int trigger);

   void setSpeed(int speed);

   void startBattle();

   void endBattle();

   void removeItem(int value);

   void logError(String setting);

   void saveGame(String saveName);

   void addScript(String setting);

   void moveCursor(int index, int value);

   void setPalette(int[] event);

   /**
    * text and label replace those of every NPC with that frame id; text names its sprite.
    */
   void addText(int frameId, String text, String label);
}
