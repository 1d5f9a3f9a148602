package unnamed;

/**
 * Callback surface the game logic calls for queries and side effects; query methods return
 * booleans and actions return nothing.
 */
public interface GameEventSink {
   boolean hasVariable(String name);

   boolean hasItem(int item, int amount);

   boolean checkCounter(String name, int a, int b);

   boolean inRect(int a, int b, int c, int d, int e);

   boolean isFlagSet(int id);

   boolean isSwitchOn(int id);

   boolean canMoveTo(int x, int y);

   boolean isKeyHeld(int id);

   void resetState();

   boolean hasEvent(int id);

   void nextTurn();

   boolean testRange(int a, int b, int c);

   void showMessage(String msg);

   void playSound(String name);

   void loadScript(String name);

   void setPosition(int x, int y);

   void drawSprite(int id, int x, int y, int frame, int scale);

   /**
    * The placements array is three levels deep, indexed as the implementation defines, and
    * mapOffset is passed alongside it unchanged.
    */
   void loadMap(int mapOffset, int[][][] placements);

   void removeEntity(String name);

   boolean isBusy();

   void fillRect(int x, int y, int w, int h);

   void flush();

   boolean isPaused();

   void setTitle(String newTitle);

   boolean isRunning();

   void applyItems(int[] counts);

   boolean hasSaveData();

   void setVolume(int volume);

   boolean isUnlocked(int id);

   boolean isGameOver();

   void setLevel(int level);

   void setSpeed(int speed);

   void startBattle();

   void endBattle();

   void removeItem(int id);

   void logError(String msg);

   void saveGame(String slot);

   void addScript(String name);

   void moveCursor(int dx, int dy);

   void setPalette(int[] pal);

   /**
    * The two string arguments are named x and y but are passed as text.
    */
   void addText(int id, String x, String y);
}
