/*
 * Abstract scene component: ready check, hide hook, touch input and drawing at a position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 可绘制的场景组件.
 */
public abstract class Component {
    public abstract boolean isReady();

    public abstract void onHide();

    public abstract void onTouch(int x, int y);

    public abstract void render(Graphics g, int x, int y);
}
