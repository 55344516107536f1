import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A burst particle emitter that spawns particles at random angles from the
 * parent particle's position.
 */
public final class BurstEmitter extends ParticleEmitter {

    /** Second value passed to setRangeAndLife for children; also the lifetime threshold */
    public int maxFrames;
    /** First value passed to setRangeAndLife for children */
    public int childRange;
    /** Render mode: 1 = per-particle colour, otherwise sprite animation */
    public int renderMode;
    /** Pulse counter used in colour mode, capped at 15 */
    public int pulse;

    public BurstEmitter() {
        initFields();
    }

    /** Allocates the particle vector and applies default configuration. */
    private void initFields() {
        // children and particle must exist before reset runs, because reset clears the list and
        // configures the parent.
        this.children = new Vector  ();
        this.particle = new Particle();
        reset();
    }

    /** Restores child particle range and lifetime to their defaults. */
    private void resetParams() {
        this.maxFrames  = 10;
        this.childRange = 0;
    }

    @Override public final int getLifetime() { return this.maxFrames; }

    @Override
    public final void reset() {
        this.children.removeAllElements();
        // heading is read before any field is reset, so the parent's velocity and acceleration
        // angles keep whatever heading was last set.
        int angle = this.heading;
        this.spin      = 0;
        this.spinAngle = -120;
        // The 45 goes to the parent's setRangeAndLife; spawnPeriod is 1, so the spawn interval
        // equals frameTicks, drawn from 8 to 12, with bursts of 2.
        configureTiming(0, 45, Game.randomInt(8, 12), 1, 0, 2);
        setOrigin(0, 0, 90);
        resetParams();
        // Children are later drawn with the parent's animation as it stands at reset time;
        // assigning a new animation through configure does not update childAnimation.
        this.childAnimation = this.particle.animation;
        // reset brings back a parent that had been stopped, so the emitter can be reused after
        // deactivate.
        this.particle.running = true;
        this.particle.setVelocityAngle(96, angle);
        this.particle.setAccelAngle(4, angle);
        this.particle.setDrag(0);
        this.particle.setColorAndSize(0xFF00, 4);
        this.particle.playAnimation(this.frameIndex, true);
    }

    @Override
    public final void spawnParticle() {
        Particle child = obtainParticle();
        // The pool index is moved past the slot just taken, so the next spawn starts its scan at a
        // new slot.
        advancePool();
        int coneAngle = Game.randomInt(0, 360);
        // The result of this call is discarded.
        Game.randomInt(-this.originY, this.originY);
        int parentX   = this.particle.getX();
        int parentY   = this.particle.getY();
        // Changing frameTicks here shortens the spawn interval for later frames; with spawnPeriod
        // 1 it becomes 5 after the first burst.
        this.frameTicks = 5;
        child.animation = this.childAnimation;
        child.setColorAndSize(0xFF0000, 1);
        child.playAnimation(this.frameIndex, true);
        if (this.renderMode == 1) {
            child.setPosition(parentX, this.particle.getY());
            child.setVelocityAngle(0, coneAngle);
            child.setAccelAngle(0, coneAngle);
        }
        else {
            if (this.childAnimation == null) {
            }
            child.setPosition(parentX, parentY);
            child.setVelocityAngle(0, coneAngle);
            child.setAccelAngle(0, coneAngle);
        }
        child.setDrag(0);
        // Children take range and life from childRange and maxFrames, which default to 0 and 10.
        child.setRangeAndLife(this.childRange, this.maxFrames);
        // A child starts in state 2, so it begins moving and decaying on the next frame it is
        // drawn.
        child.setStateCode(2);
        this.children.addElement(child);
    }

    @Override
    public final void start() {
        // Stops spawning once the parent is missing or finished; the base start would otherwise
        // dereference a null parent.
        if (this.particle == null || this.particle.isFinished()) {
            return;
        }
        super.start();
    }

    @Override
    public final void updateParticle() {
        if (this.spin == 0) {
            return;
        }
        if (this.particle.getVelX() != 0 || this.particle.getAccelX() != 0) {
            // The spin force is a fixed-point percentage: spin 50 at an angle whose cosine is 100
            // percent adds 50 * 100 / 100 = 50 to X velocity. Axes with no velocity and no
            // acceleration are left alone.
            this.particle.addVelX((this.spin * DrawUtil.cosPercent(this.spinAngle)) / 100);
        }
        if (this.particle.getVelY() != 0 || this.particle.getAccelY() != 0) {
            // The sine term is negated because screen Y grows downward.
            this.particle.addVelY(-((this.spin * DrawUtil.sinPercent(this.spinAngle)) / 100));
        }
        // Velocity is in sixteenths of a pixel: a velocity of 48 moves the parent 3 pixels.
        this.particle.movePosition(this.particle.getVelX() >> 4, this.particle.getVelY() >> 4);
    }

    @Override
    public final void paintSelf(Graphics g, int screenX, int screenY) {
        Animation.resetClip(g);
        this.particle.step();
        Animation.resetClip(g);
        if (this.renderMode == 1) {
            if (this.particle.getLife() > this.particle.getMaxLife()) {
                // pulse rises by one per frame while life is above max life, up to 15, and falls
                // by one per frame otherwise, down to -1.
                this.pulse++;
                if (this.pulse > 15) {
                    this.pulse = 15;
                    return;
                }
                return;
            }
            this.pulse--;
            if (this.pulse < 0) {
                this.pulse = -1;
            }
        }
    }

    @Override
    public final void paintParticle(Graphics g, Particle p, int screenX, int screenY) {
        if (this.renderMode == 1) {
            Animation.resetClip(g);
            if (p.getState() == 6) {
                // Children in state 6 are dimmed in proportion to remaining life; the other states
                // use the full colour.
                g.setColor(DrawUtil.dimColor(p.color, p.getLife() * 100));
                return;
            }
            g.setColor(p.color);
            return;
        }
        if (p.animation != null) {
            Animation.resetClip(g);
            // The animation frame is reapplied without a restart on every draw, so the current
            // playback position is kept.
            p.playAnimation(this.frameIndex, false);
            p.draw(g, screenX, screenY, false, false);
        }
    }
}
