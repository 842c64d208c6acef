/**
 * The game world: a SceneRenderer that also moves its HopEntities in fixed steps of stepMillis.
 * Positions are 16.16 world units, velocities (HopEntity.velocity) 16.16 units per second, gravity
 * 16.16 units per second squared. Each step's move is tested against the level through
 * collisionHandler, and a Dart that hits it lands there.
 */
public class SceneGraph extends SceneRenderer {
    public Vec3 tempA = new Vec3();
    public Vec3 tempB = new Vec3();
    public Vec3 gravity = new Vec3();
    public Vec3 wind = new Vec3();
    /** Velocity lost per step, 16.16 (0 = none). */
    public int damping;
    public int maxSteps;
    /** A step moving an entity less than this on every axis counts as standing still. */
    public int restThreshold;
    public int stepMillis;
    public DartGameScreen collisionHandler;
    /** Steps an entity must stand still before it is no longer stepped or interpolated. */
    public int restTicks;

    /** Every registered entity, linked through HopEntity.next and prev; the newest first. */
    private HopEntity first;
    /** The entity the countdown loop visits next; removeEntity moves it past a removed entity. */
    private HopEntity cursor;
    /** Time not yet stepped, in ms. */
    private int pending;
    private Vec3 accel = new Vec3();
    private Vec3 move = new Vec3();
    private BoundsBox ray = new BoundsBox();
    private ColorState contact = new ColorState();

    public SceneGraph(final Scene scene) {
        super(scene);
    }

    public final void addEntity(final HopEntity entity) {
        entity.next = this.first;
        if (this.first != null) {
            this.first.prev = entity;
        }
        this.first = entity;
    }

    public final void removeEntity(final HopEntity entity) {
        // A dart can be detached twice (a bomber removes itself in its blast loop and again after
        // it), so an entity already out of the list is left alone.
        if (entity.prev == null && this.first != entity) {
            return;
        }
        if (this.cursor == entity) {
            this.cursor = entity.next;
        }
        if (entity.prev != null) {
            entity.prev.next = entity.next;
        }
        else {
            this.first = entity.next;
        }
        if (entity.next != null) {
            entity.next.prev = entity.prev;
        }
        entity.next = null;
        entity.prev = null;
    }

    public final void onEntityAttached(final HopEntity entity) {
        // An entity joining the world is stepped again, even one that came to rest before it left.
        entity.dirty2 = true;
        entity.dirtyTicks = 0;
    }

    public final void onEntityDetached(final HopEntity entity) {
        // Nothing to do: isDirty() is false once the owner is not the world, so steps skip it.
    }

    public final void setGravity(final Vec3 gravity) {
        this.gravity.copyFrom(gravity);
    }

    public final void setWind(final Vec3 wind) {
        // Copied: TurnController passes its scratch vector.
        this.wind.copyFrom(wind);
    }

    public final void setMaxSteps(final int maxSteps) {
        this.maxSteps = maxSteps;
    }

    /**
     * Casts the laser sight from `from` to `to` as the dart's own flight is cast; hit.first gets
     * the point where it meets the level, or `to` when it meets nothing.
     */
    public final void attachDart(final Vec3 from, final Vec3 to, final Dart dart, final ColorState hit) {
        this.ray.min.copyFrom(from);
        FixedMath.subtract(this.ray.size, to, from);
        this.collisionHandler.raycast(this.ray, dart, hit);
        if (hit.fraction == -65536) {
            hit.first.copyFrom(to);
        }
    }

    public void advance(final int ms) {
        super.advance(ms);
        this.pending += ms;
        for (int i = 0; i < this.maxSteps && this.pending >= this.stepMillis; ++i) {
            this.step();
            this.pending -= this.stepMillis;
        }
        // Time beyond maxSteps steps is dropped, so a long frame does not fast-forward the world.
        if (this.pending > this.stepMillis) {
            this.pending = this.stepMillis;
        }
        final int blend = FixedMath.divide(FixedMath.fromInt(this.pending), FixedMath.fromInt(this.stepMillis));
        for (HopEntity e = this.first; e != null; e = e.next) {
            e.update(blend);
        }
    }

    private void step() {
        // The step in seconds, 16.16: 50 ms gives 3276.
        final int dt = FixedMath.divide(FixedMath.fromInt(this.stepMillis), FixedMath.fromInt(1000));
        for (HopEntity e = this.first; e != null; e = e.next) {
            e.resetValid();
            if (!e.isDirty()) {
                continue;
            }
            boolean still = true;
            if (!e.isFrozen()) {
                // The wind (DartGameScreen.applyWind: mph as whole 16.16 units, 0 to about 13) is
                // taken >> 4 as an acceleration in units per second squared: 4 mph gives 0.25 and
                // drifts a dart about 0.1 to 0.3 units in its 1 to 1.5 second flight, against
                // target rings of 0.15 and 0.3 and a throw of about 2.3 units. Gravity and wind are
                // both scaled by mass, so a mass 0 entity (a laser dart) flies straight.
                this.accel.set(this.gravity.x + (this.wind.x >> 4), this.gravity.y + (this.wind.y >> 4), this.gravity.z + (this.wind.z >> 4));
                FixedMath.scaleBy(this.accel, e.mass);
                FixedMath.scaleBy(this.accel, dt);
                // move = (velocity + gained / 2) * dt, exact for a constant acceleration, so a
                // throw from TurnController.computeArc lands where it was aimed.
                FixedMath.scale(this.move, this.accel, 32768);
                FixedMath.accumulate(this.move, e.velocity);
                FixedMath.scaleBy(this.move, dt);
                FixedMath.accumulate(e.velocity, this.accel);
                FixedMath.scaleBy(e.velocity, 65536 - this.damping);

                this.ray.min.copyFrom(e.startPos);
                this.ray.size.copyFrom(this.move);
                this.collisionHandler.raycast(this.ray, e, this.contact);
                if (this.contact.fraction != -65536) {
                    e.setStartPos(this.contact.first);
                    if (e.dart != null) {
                        e.dart.land(this.contact);
                    }
                    still = false;
                }
                else {
                    still = FixedMath.abs(this.move.x) < this.restThreshold
                            && FixedMath.abs(this.move.y) < this.restThreshold
                            && FixedMath.abs(this.move.z) < this.restThreshold;
                    FixedMath.accumulate(this.move, e.startPos);
                    // setPos moves without restarting the rest count.
                    if (still) {
                        e.setPos(this.move);
                    }
                    else {
                        e.setStartPos(this.move);
                    }
                }
            }
            if (still && ++e.dirtyTicks >= this.restTicks) {
                e.dirty2 = false;
            }
        }
        // Countdowns run for every entity, moving or not. onTick may add darts (splitter) or
        // remove them; the cursor survives both.
        this.cursor = this.first;
        while (this.cursor != null) {
            final HopEntity e = this.cursor;
            this.cursor = e.next;
            e.tickCountdown(this.stepMillis);
        }
    }
}
