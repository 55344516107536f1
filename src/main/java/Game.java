import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主体. 唯一实例, 帧循环, 按键状态和游戏时钟.
 */
public final class Game implements Runnable {
    /** 每帧毫秒数 */
    public static final int FRAME_MS = 60;

    private static Game instance;
    private static final Random rand = new Random();

    /** 当前时间 (毫秒), 每帧更新 */
    public static long now;
    public static int frameCount;
    public static int gameState;

    /** 按住的键, 本帧新按下的键, 以及上一帧之后按下的键 */
    private static int keysHeld, keysNew, keysLatched;

    public final Canvas canvas = new View();
    private volatile boolean running;

    public static Game getInstance() {
        if (instance == null) instance = new Game();
        return instance;
    }

    public void start() {
        if (running) return;
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            canvas.repaint();
            canvas.serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** 单步循环游戏一帧 */
    public void tick() {
        now = System.currentTimeMillis();
        frameCount++;
        synchronized (rand) {
            keysNew = keysLatched;
            keysLatched = 0;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    /** 本帧是否按下了 mask 中的键 */
    public static boolean keyPressed(int mask) {
        return (keysNew & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return keyPressed(mask);
    }

    /** mask 中的键是否被按住 */
    public static boolean keyHeld(int mask) {
        return ((keysHeld | keysNew) & mask) != 0;
    }

    public static void clearKeys() {
        keysNew = 0;
        keysHeld = 0;
    }

    /** 两端都包含的随机整数 */
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) return lo;
        return lo + (rand.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** 键码转换为按键位: 位 n 为数字键 n, 方向键和确定键在高位 */
    static int keyMask(Canvas c, int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 1 << (keyCode - Canvas.KEY_NUM0);
        if (keyCode == -6) return 0x20000;
        if (keyCode == -7) return 0x40000;
        int action = 0;
        try {
            action = c.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP: return 0x4000;
            case Canvas.DOWN: return 0x8000;
            case Canvas.LEFT: return 0x1000;
            case Canvas.RIGHT: return 0x2000;
            case Canvas.FIRE: return 0x10000;
        }
        return 0;
    }

    static void onKey(int mask, boolean down) {
        synchronized (rand) {
            if (down) {
                keysHeld |= mask;
                keysLatched |= mask;
            } else {
                keysHeld &= ~mask;
            }
        }
    }

    // ==== members added for the other files (one block per part) ====

    /** 游戏画布 */
    private final class View extends Canvas {
        protected void paint(Graphics g) {
            Game.this.paint(g);
        }

        protected void keyPressed(int keyCode) {
            onKey(keyMask(this, keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            onKey(keyMask(this, keyCode), false);
        }
    }
}
