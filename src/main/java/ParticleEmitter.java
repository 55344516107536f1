import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stateful particle emitter that spawns child particles from a parent particle.
 * Children are pooled from a static particle array shared across all emitters.
 */
public abstract class ParticleEmitter extends Component {

    /** Dividend of the spawn interval (frameTicks / spawnPeriod) */
    public int   frameTicks   = 10;
    /** Divisor of the spawn interval */
    public int   spawnPeriod;
    /** Frame counter used to throttle spawn rate */
    public int   frameCounter;
    /** Number of child particles spawned per spawn cycle (burst count) */
    public int   spawnCount;
    /** Origin X set by setOrigin */
    public int   originX;
    /** Origin Y set by setOrigin */
    public int   originY;
    /** Angle set by setPosition */
    public int   heading;
    /** Animation used to render each child particle */
    public Animation childAnimation;
    /** Parent particle whose position is used for spawned children */
    public Particle  particle;
    /** Animation frame index applied to particles */
    public int   frameIndex;
    /** Loop flag set by configure */
    public boolean looping;
    /** Active flag set by configure */
    public boolean active;
    /** Magnitude of the spin force applied to the parent velocity each step */
    public int   spin;
    /** Angle of the spin force */
    public int   spinAngle;

    /** Shared pool of reusable Particle objects across all emitter instances */
    public static Particle  [] particlePool;
    /** Current write index into the pool ring buffer */
    public static int         poolIndex  = 0;
    /** Index captured at the start of obtainParticle() scan */
    public static int         poolStart  = 0;
    /** Live child particles currently active in this emitter */
    public Vector children;
 

    // ── Abstract hooks for subclasses ─────────────────────────────────────

    /** Creates a single new child particle using subclass-specific logic. */
    public abstract void spawnParticle();

    /** Restores this emitter to its default state for reuse. */
    public abstract void reset();

    // ── Parent particle positioning ───────────────────────────────────────

    /** Updates parent particle position and stores the angle. */
    public final void setPosition(int x, int y, int angle) {
        this.particle.setPosition(x, y);
        this.heading = angle;
    }

    /**
     * Sets the animation on the parent particle and stores frame index, loop and active flags.
     */
    public final void configure(Animation anim, int frameIdx, boolean loop, boolean active) {
        this.particle.animation  = anim;
        this.frameIndex = frameIdx;
        this.looping    = loop;
        this.active     = active;
    }

    /**
     * Sets the spawn origin; the angle argument is ignored.
     */
    public final void setOrigin(int x, int y, int angle) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Configures the burst timing parameters.
     */
    public final void configureTiming(int range, int life, int frameTicks, int spawnPeriod, int frameCounter, int spawnCount) {
        this.particle.setRangeAndLife(range, life);
        this.frameTicks   = frameTicks;
        this.spawnPeriod  = spawnPeriod;
        this.frameCounter = frameCounter;
        this.spawnCount   = spawnCount;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /** Advances the emitter by one frame: spawns new particles on interval. */
    public void start() {
        // Integer division, so frameTicks 10 with spawnPeriod 3 gives an interval of 3; a
        // spawnPeriod of 0 throws ArithmeticException before the clamp below can help.
        int spawnInterval = this.frameTicks / this.spawnPeriod;
        // A ratio below 1, such as 5 / 8 = 0, is raised to 1 so the modulo below never divides by
        // zero and the emitter spawns every frame.
        if (spawnInterval <= 0) {
            spawnInterval = 1;
        }
        // With interval 3 and a counter starting at 0, bursts fire on frames 0, 3, 6 and so on,
        // each one calling spawnParticle spawnCount times; no burst fires while the parent reports
        // isGrowing.
        if (this.frameCounter % spawnInterval == 0 && !this.particle.isGrowing()) {
            for (int i = 0; i < this.spawnCount; i++) {
                spawnParticle();
            }
        }
        // The parent's life decays and the counter advances on every call, not only on spawning
        // frames, so the spawn cadence keeps counting between bursts.
        this.particle.decayLife();
        this.frameCounter++;
    }

    /** Marks the parent particle as stopped. */
    public final void deactivate() {
        this.particle.running = false;
    }

    /**
     * Returns the next available pooled particle, initialising a new one if needed.
     * If every slot is in use, the particle at the start index is returned.
     */
    public final Particle obtainParticle() {
        // The pool is created on first use and then shared by every emitter, so its 300 slots cap
        // the live children of all emitters together.
        if (particlePool == null) {
            particlePool = new Particle  [300];
        }
        // The scan start is recorded so that a full lap of the ring can be recognised and the loop
        // ends even when all 300 slots are running.
        poolStart = poolIndex;
        while (true) {
            // An empty slot gets a new Particle and a free slot is reused; both are marked running
            // before return, so the next scan will pass over them.
            if (particlePool[poolIndex] == null) {
                particlePool[poolIndex]         = new Particle  ();
                particlePool[poolIndex].running = true;
            }
            else if (!particlePool[poolIndex].running) {
                particlePool[poolIndex].running = true;
            }
            else {
                advancePool();
                // After a full lap with every slot running, the particle at the start index is
                // returned while still running, so it may also be in use as another emitter's
                // child.
                if (poolIndex == poolStart) {
                    return particlePool[poolIndex];
                }
                continue;
            }
            // poolIndex is left on the returned slot; callers that want the next call to look
            // further on must call advancePool themselves.
            return particlePool[poolIndex];
        }
    }

    /** Advances the pool write index by one, wrapping at 300. */
    public static void advancePool() {
        poolIndex++;
        // Ring wrap: index 299 moves to 0, which keeps every index inside the 300-slot array.
        if (poolIndex >= 300) {
            poolIndex = 0;
        }
    }

    // ── Rendering hooks (override for custom drawing) ─────────────────────

    /** Renders parent-level visuals. */
    public abstract void paintSelf(Graphics g, int screenX, int screenY);

    /** Renders a single child particle. */
    public abstract void paintParticle(Graphics g, Particle p, int screenX, int screenY);

    /** Applies subclass-specific per-frame update logic. */
    public abstract void updateParticle();

    /** Returns the lifetime threshold used for state transitions. */
    public abstract int getLifetime();

    // ── Public API ────────────────────────────────────────────────────────

    /** Renders the emitter; no-op if the parent is missing or finished. */
    public final void paint(Graphics g, int screenX, int screenY) {
        // Neither the parent nor its children are drawn once the parent has finished, so children
        // still alive at that moment stop being drawn or updated.
        if (this.particle == null || this.particle.isFinished()) {
            return;
        }
        paintSelf(g, screenX, screenY);
        paintChildren(g, screenX, screenY);
    }

    /** Iterates child particles and applies state-machine transitions. */
    private void paintChildren(Graphics g, int screenX, int screenY) {
        if (this.children == null) return;

        // size() is read again on every pass because elements are removed in place during the
        // loop.
        for (int i = 0; i < this.children.size(); i++) {
            Particle child = (Particle) this.children.elementAt(i);
            if (child == null || child.isFinished()) {
                // A finished child is stopped as it leaves, so its pool slot can be handed out
                // again. Removing at i moves the next element into slot i; the decrement makes the
                // loop examine it next rather than skip it.
                if (child != null) child.stop();
                this.children.removeElementAt(i);
                i--;
                continue;
            }

            paintParticle(g, child, screenX, screenY);

            // State codes as driven here: 7 waits until life falls below getLifetime and then
            // becomes 2; 2 moves and becomes 6 once life falls below max life; 6 moves and becomes
            // 3 once life goes negative; 3 takes a last step, is stopped and leaves the list. Any
            // other code only steps.
            switch (child.getState()) {
                case 2:
                child.step();
                // updateParticle takes no child argument, so in the moving states it runs once for
                // each child on that frame.
                updateParticle();
                child.decayLife();
                if (child.getLife() < child.getMaxLife()) {
                    child.setStateCode(6);
                }
                break;
                case 3:
                child.step();
                child.setStateCode(0);
                // The child is stopped as well as removed, so its pool slot can be handed out
                // again by obtainParticle.
                child.stop();
                this.children.removeElementAt(i);
                i--;
                break;
                case 6:
                child.step();
                updateParticle();
                child.decayLife();
                if (child.getLife() < 0) {
                    child.setStateCode(3);
                }
                break;
                case 7:
                child.decayLife();
                if (child.getLife() < getLifetime()) {
                    child.setStateCode(2);
                }
                break;
                default:
                child.step();
                break;
            }
        }
    }

    /** Convenience: advances one frame then renders. */
    public final void tickAndPaint(Graphics g, int screenX, int screenY) {
        // State is advanced before drawing, so each frame draws the state after this frame's
        // spawns and decay.
        start();
        paint(g, screenX, screenY);
    }

    /** Returns true if the parent particle is still running. */
    public final boolean isAlive() {
        return this.particle != null && !this.particle.isFinished();
    }

    /** Returns the Y position of the parent particle. */
    public final int getParentY() {
        return this.particle.getY();
    }

    // ── Component stubs (not used by particle emitters) ───────────────────
    @Override public final boolean isReady() { return false; }
    @Override public final void    onHide()  { }
    @Override public final void    onTouch(int x, int y) { }
    /**
     * The component render path advances the emitter as well as drawing it, so each render call is
     * one simulation frame.
     */
    @Override public final void    render(Graphics g, int screenX, int screenY) { tickAndPaint(g, screenX, screenY); }
}
