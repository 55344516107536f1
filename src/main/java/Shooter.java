/*
 * Emitter whose main particle is launched along the heading and which spawns child particles from
 * that particle's current position. reset empties the children, restores the spin and timing
 * settings and relaunches the main particle. spawnParticle takes a particle from obtainParticle,
 * sends it in a random direction and adds it to children. updateParticle bends the main particle's
 * velocity by the spin term, and paintSelf draws and steps it only while its life is below its
 * range.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Shooter extends ParticleEmitter {
    public int ammoLife;
    public int ammoRange;

    public Shooter() {
        initFields();
    }

    private void initFields() {
        children = new Vector<>();
        particle = new Particle();
        // children and particle must exist before reset runs, because reset empties one and
        // configures the other.
        reset();
    }

    private void initAmmo() {
        ammoLife = 7;
        ammoRange = 3;
    }

    public final int getLifetime() {
        return ammoLife;
    }

    public final void reset() {
        children.removeAllElements();
        // The heading is read once and used for both the launch velocity and the acceleration.
        int h = this.heading;

        spin = 0;
        spinAngle = -120;
        configureTiming(15, 25, 3, 1, 0, 0);
        setOrigin(32, 16, 90);
        initAmmo();

        childAnimation = particle.animation;
        spawnCount = 1;
        particle.running = true;

        // Values are in sixteenths of a pixel per step because Particle.step shifts by 4, so speed
        // 240 moves 15 pixels per step.
        particle.setVelocityAngle(240, h);
        particle.setAccelAngle(16, h);
        particle.setDrag(0);
        particle.setColorAndSize(0xFF00, 4);
        // Without an animation this returns at once, which leaves the size 4 set above in place.
        particle.playAnimation(frameIndex, true);
    }

    public final void spawnParticle() {
        Particle p = obtainParticle();
        advancePool();

        // Each child gets a random angle and a speed spread around originX by up to originY either
        // way.
        int angle = Game.randomInt(0, 360);
        int velocity = originX + Game.randomInt(-originY, originY);

        int xx = particle.getX();
        int yy = particle.getY();

        p.animation = childAnimation;
        p.setColorAndSize(0xFF0000, 1);
        p.playAnimation(frameIndex, true);

        // Without an animation, a child is a 1-pixel red square that stays where it spawned. With
        // an animation, it flies outward at the random speed.
        if (childAnimation == null) {
            p.setPosition(xx, yy);
            p.setVelocityAngle(0, angle);
            p.setAccelAngle(0, angle);
        } else {
            p.setPosition(xx, yy);
            p.setVelocityAngle(velocity, angle);
            p.setAccelAngle(0, angle);
        }

        p.setDrag(0);
        // After initAmmo, children get life 7 and range 3, so isGrowing stays false until their
        // life falls below 3.
        p.setRangeAndLife(ammoRange, ammoLife);
        p.setStateCode(2);
        children.addElement(p);
    }

    // 粒子特效
    public final void start() {
        // The emitter does not start while the main particle is missing, out of life or not
        // running.
        if (particle == null || particle.isFinished()) {
            return;
        }

        // 粒子发射器运行
        super.start();
    }

    /**
     * 根据螺旋的角度和离心力更新粒子的方向.
     */
    public final void updateParticle() {
        // 不自旋
        if (spin == 0) {
            return;
        }

        // Spin is added only on axes that are already moving or accelerating. The position then
        // moves by the new velocity, in addition to the move that step applies later.
        if (particle.getVelX() != 0 || particle.getAccelX() != 0) {
            particle.addVelX(spin * DrawUtil.cosPercent(spinAngle) / 100);
        }

        if (particle.getVelY() != 0 || particle.getAccelY() != 0) {
            particle.addVelY((-spin) * DrawUtil.sinPercent(spinAngle) / 100);
        }

        particle.movePosition(particle.getVelX() >> 4, particle.getVelY() >> 4);
    }

    public final void paintSelf(Graphics g, int xx, int yy) {
        // Drawing and stepping happen only while life is below the range value.
        if (particle.getLife() < particle.getMaxLife()) {
            Animation.resetClip(g);
            particle.playAnimation(frameIndex, false);
            particle.draw(g, xx, yy, looping, active);

            particle.step();
        }
    }

    public final void paintParticle(Graphics g, Particle p, int xx, int yy) {
        if (p.animation != null) {
            p.playAnimation(16, false);
        }
    }
}
