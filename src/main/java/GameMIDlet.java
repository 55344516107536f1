/*
 * Runs the single Game through the MIDlet lifecycle: starting shows its canvas full-screen and
 * starts it, while pausing or destroying the application stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口. 创建唯一的 Game 并开始帧循环.
 */
public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        Game game = Game.getInstance();
        game.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(game.canvas);
        game.start();
    }

    protected void pauseApp() {
        Game.getInstance().stop();
    }

    protected void destroyApp(boolean unconditional) {
        Game.getInstance().stop();
    }
}
