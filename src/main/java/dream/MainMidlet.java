package dream;

import javax.microedition.midlet.MIDlet;

/**
 * The constructor sets both statics before the platform calls startApp, so theGame and instance are
 * never null once the lifecycle begins.
 */
public class MainMidlet extends MIDlet {
    public static GameData theGame;
    public static MainMidlet instance;

    public MainMidlet() {
        instance = this;
        theGame = new GameData();
    }

    public void startApp() {
        theGame.start();
    }

    public void pauseApp() {
        theGame.pause();
    }

    public void destroyApp(boolean unconditional) {
        GameData.shutdown();
        notifyDestroyed();
    }
}
