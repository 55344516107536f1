/*
 * Models one particle as a block of shorts: life, position, velocity, acceleration, drag, a state
 * code and animation playback counters. Setters fill the slots. step adds acceleration minus drag
 * to velocity, moves the position by velocity in sixteenths of a pixel, and advances the animation
 * frame clock. draw renders a filled square of the stored size when no Animation is attached, and
 * otherwise the current frame image through the Animation. Life only drops through decayLife or
 * stop, and isFinished reports true once life reaches zero or the particle is not running.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 粒子类. 粒子可以是图像精灵, 也可以是色块
 */
public final class Particle {
    public boolean running = false;
    public int color;
    public static byte stateSize = 14;
    /**
     * Slots: 0 life, 1-2 position, 3-4 velocity, 5-6 acceleration, 7 state code, 8 range read as
     * maximum life, 9 animation number, 10 frame image, 11 frame index or square size, 12 ticks
     * spent in the current frame, 13 drag.
     */
    private short[] state = new short[Particle.stateSize];
    public Animation animation = null;
    public boolean finished = false;
    public Actor skin;

    public final void setPosition(int x, int y) {
        state[1] = (short) x;
        state[2] = (short) y;
    }

    public final void movePosition(int dx, int dy) {
        state[1] += dx;
        state[2] += dy;
    }

    public final int getX() {
        return state[1];
    }

    public final int getY() {
        return state[2];
    }

    /**
     * Splits a speed into x and y parts using percent cosine and sine; y is negated so that angle
     * 90 points toward smaller y. For example, velocity 240 at angle 90 gives x 0 and y -240.
     */
    public final void setVelocityAngle(int velocity, int angle) {
        state[3] = (short) (velocity * DrawUtil.cosPercent(angle) / 100);
        state[4] = (short) (-velocity * DrawUtil.sinPercent(angle) / 100);
    }

    public final void setAccelAngle(int accelation, int angle) {
        state[5] = (short) (accelation * DrawUtil.cosPercent(angle) / 100);
        state[6] = (short) (-accelation * DrawUtil.sinPercent(angle) / 100);
    }

    public final int getAccelX() {
        return state[5];
    }

    public final int getAccelY() {
        return state[6];
    }

    public final void setDrag(int drag) {
        state[13] = (short) drag;
    }

    /**
     * The range goes to slot 8, which getMaxLife and isGrowing use as the life ceiling.
     */
    public final void setRangeAndLife(int range, int life) {
        state[8] = (short) range;
        state[0] = (short) life;
    }

    public final int getMaxLife() {
        return state[8];
    }

    public final int getLife() {
        return state[0];
    }

    public final int getVelX() {
        return state[3];
    }

    public final int getVelY() {
        return state[4];
    }

    public final void addVelX(int velX) {
        state[3] += velX;
    }

    public final void addVelY(int velY) {
        state[4] += velY;
    }

    public final void setStateCode(int state) {
        this.state[7] = (short) state;
    }

    public final int getState() {
        return state[7];
    }

    /**
     * 粒子特效
     *
     * @param color 粒子颜色, 为 RGB888 码
     * @param size  粒子尺寸
     */
    public final void setColorAndSize(int color, int size) {
        this.color = color;
        // The size shares slot 11 with the animation frame index and matters only while animation
        // is null. playAnimation returns early in that case, so the size survives.
        state[11] = (short) size;
    }

    public final int getFrameValue() {
        return state[10];
    }

    /**
     * 关联粒子动画
     *
     * @param animNo 动画编号
     * @param reset  是否重新开始播放动画
     */
    public final void playAnimation(int animNo, boolean reset) {
        if (animation == null) return;

        // Playback restarts only when forced or when the animation number changes, so calling this
        // every frame with the same number keeps the running frame.
        if (reset || state[9] != animNo) {
            state[9] = (short) animNo;
            state[11] = 0;
            state[10] = (short) animation.getFrameImage(state[9], 0);
            state[12] = 0;
            finished = false;
        } else return;
    }

    public final boolean isFinished() {
        // A particle that is no longer running counts as finished even if it has life left.
        if (state[0] <= 0 || !running) return true;

        return false;
    }

    /**
     * 判断粒子是否处于增长状态.
     *
     * @return 粒子是否处于增长状态
     */
    public final boolean isGrowing() {
        // With range 3, for example, the particle is growing while its life is 2 or less.
        if (state[0] < state[8]) return true;

        return false;
    }

    /**
     * 消灭粒子
     */
    public final void stop() {
        state[0] = 0;
        running = false;
    }

    /**
     * Nothing in step lowers life, so the caller must count it down here.
     */
    public final void decayLife() {
        state[0]--;
    }

    /**
     * 单步循环粒子动画. 粒子等同于一个普通的人物动画, 需要从 Animation 当中获取动作组
     */
    private void advanceFrame() {
        if (animation == null) return;

        // The method counts ticks in the current frame. When the count reaches that frame's
        // duration, it moves to the next frame, wraps to 0 and sets finished after the last frame,
        // and caches the new frame image.
        state[12]++;
        if (state[12] < animation.getFrameDuration(state[9], state[11])) return;

        // 开始下一个帧画面
        state[11]++;
        if (state[11] >= animation.getFrameTotal(state[9])) {
            state[11] = 0;
            finished = true;
        }

        state[10] = (short) animation.getFrameImage(state[9], state[11]);
        state[12] = 0;
    }

    public final int getAnimFrame() {
        return state[11];
    }

    /**
     * 单步循环粒子, 调用该函数更改粒子状态至下一变化. 通常由单步特效更新执行
     */
    public final void step() {
        // 将粒子视为运动
        if (state[3] != 0 || state[5] != 0) {
            // Each axis adds acceleration minus drag only while that axis has velocity or
            // acceleration, so an axis at rest stays at rest whatever the drag.
            state[3] = (short) (state[3] + (state[5] - state[13]));
        }
        if (state[4] != 0 || state[6] != 0) {
            state[4] = (short) (state[4] + (state[6] - state[13]));
        }

        // 位移单位
        state[1] = (short) (state[1] + (state[3] >> 4));
        // Velocity is held in sixteenths of a pixel, so 40 moves 2 pixels. -40 moves -3, because
        // >> rounds toward negative infinity.
        state[2] = (short) (state[2] + (state[4] >> 4));

        // The frame clock advances once per step, after the movement.
        advanceFrame();
    }

    /**
     * 绘制粒子, 这个函数将会绘制粒子到目标
     *
     * @param g     粒子绘制目标
     * @param x     粒子绘制原点, 左上角坐标
     * @param y     粒子绘制原点, 左上角坐标
     * @param loop  是否自动循环播放动画
     * @param plays 启用本地模式
     */
    public final void draw(Graphics g, int x, int y, boolean loop, boolean plays) {
        // 绘制粒子
        if (animation == null) {
            // Without an animation, the particle is a square whose side is slot 11, drawn relative
            // to the origin x, y.
            g.setColor(color);
            g.fillRect(state[1] - x + 0, state[2] - y + 0, state[11], state[11]);
            return;
        }
        // The frame image number cached in slot 10 selects what Animation.draw renders.
        animation.draw(
                g, state[1] - x + 0, state[2] - y + 0, loop, plays, state[10], 0, true);
    }
}
