/**
 * A scene node carrying a simulated state (startPos, velocity, offset, mass, local and world
 * bounds) apart from its drawn position, registered with a SceneGraph that must be the scene's
 * renderer. Setters for startPos, velocity, offset and mass raise dirty2 and zero dirtyTicks, but
 * isDirty reports it only while the SceneGraph owns the entity. resetValid snapshots startPos and
 * velocity into startOffset and endOffset, and update blends from those snapshots to the current
 * values.
 */
public class HopEntity extends NodeGroup {
    public HopEntity next;
    public HopEntity prev;
    public Dart dart;
    public Vec3 startOffset = new Vec3();
    public Vec3 endOffset = new Vec3();
    public Vec3 finalOffset = new Vec3();

    public int mass;
    public Bounds bounds = new Bounds();
    public Bounds boundsWorld = new Bounds();
    public Vec3 startPos = new Vec3();
    public Vec3 velocity = new Vec3();
    public Vec3 offset = new Vec3();
    public int alpha;

    public int motionSign;

    public boolean dirty2;
    public int dirtyTicks;

    public Vec3 scratch = new Vec3();
    public byte state;
    public int speed;
    public int yaw;
    public boolean hidden;
    public boolean transformValid = true;
    public int timer;
    public int countdown;

    public SceneGraph sceneGraph;

    public HopEntity(final Scene scene) {
        super(scene);
        this.reset();
        // A renderer that is not a SceneGraph fails the cast and leaves sceneGraph null, as does a
        // null renderer, and both end in the exception below.
        try {
            this.sceneGraph = (SceneGraph)this.scene.renderer;
        }
        catch (ClassCastException ex) {
            this.sceneGraph = null;
        }

        if (this.sceneGraph == null) {
            throw new RuntimeException("HopEntity: Invalid scene manager");
        }

        // Registration is undone by detach, which removes the entity from the scene graph before
        // the base detach runs.
        this.sceneGraph.addEntity(this);
    }

    public void detach() {
        this.sceneGraph.removeEntity(this);
        super.detach();
    }

    public final void setOwner(final SceneNode ent, final NodeGroup sm) {
        // Only calls naming this entity trigger a callback: attaching to its own scene graph
        // reports attached, and any other owner, null included, reports detached.
        if (ent == this) {
            if (sm == this.sceneGraph) {
                this.sceneGraph.onEntityAttached(this);
            }
            else {
                this.sceneGraph.onEntityDetached(this);
            }
        }
        super.setOwner(ent, sm);
    }

    public final void setPosition(final Vec3 pos) {
        // Setting startPos and startOffset to the same point makes the next update blend end to
        // end on it, so the entity does not glide from its old place.
        super.setPosition(pos);
        this.setStartPos(pos);
        this.startOffset.copyFrom(pos);
    }

    public final void setPositionXYZ(final int x, final int y, final int z) {
        super.setPositionXYZ(x, y, z);
        this.setStartPos(this.position);
        this.startOffset.copyFrom(this.position);
    }

    public void onTick() {
    }

    public final void updateValid() {
        // Capturing isDirty here lets update and applyTransform run one more time after isDirty
        // turns false, since they accept either flag.
        this.transformValid = this.isDirty();
    }

    public final void applyTransform() {
        if (this.isDirty() || this.transformValid) {
            super.setPosition(this.startPos);
            this.finalOffset.copyFrom(this.velocity);
        }
    }

    public final void resetValid() {
        this.startOffset.copyFrom(this.startPos);
        this.endOffset.copyFrom(this.velocity);
        this.transformValid = this.isDirty();
    }

    // Interpolates between the previous and current positions by blend (16.16 fixed point)
    public final void update(int blend) {
        if ((this.isDirty() || this.transformValid) && this.sceneGraph != null) {
            // The extra update after dirty has cleared snaps fully to startPos and velocity.
            if (!this.isDirty() && this.transformValid) {
                blend = 65536;
            }
            // With blend 16384 (a quarter), inv is 49152, so a startOffset x of 0 and a startPos x
            // of 262144 give 65536, a quarter of the way; tempA and tempB are scene-graph scratch
            // vectors reused for both blends.
            final int inv = 65536 - blend;
            FixedMath.scale(this.sceneGraph.tempA, this.startOffset, inv);
            FixedMath.scale(this.sceneGraph.tempB, this.startPos, blend);
            FixedMath.accumulate(this.sceneGraph.tempA, this.sceneGraph.tempB);
            super.setPosition(this.sceneGraph.tempA);
            FixedMath.scale(this.sceneGraph.tempA, this.endOffset, inv);
            FixedMath.scale(this.sceneGraph.tempB, this.velocity, blend);
            FixedMath.accumulate(this.sceneGraph.tempA, this.sceneGraph.tempB);
            this.finalOffset.copyFrom(this.sceneGraph.tempA);
        }
    }

    public final void tickCountdown(final int dt) {
        // Only a positive countdown runs; crossing zero clamps it to 0 and calls onTick once, e.g.
        // 5 minus dt 8 gives -3, stored as 0.
        if (this.countdown > 0) {
            this.countdown -= dt;
            if (this.countdown <= 0) {
                this.countdown = 0;
                this.onTick();
            }
        }
    }

    public final void reset() {
        // Restores defaults in 16.16 terms: motionSign and mass 1.0, alpha, speed and yaw 0.5;
        // links, dart and timer are cleared, while positions and bounds keep their values.
        this.motionSign = 65536;
        this.state = 0;
        this.alpha = 32768;
        this.hidden = false;
        this.speed = 32768;
        this.yaw = 32768;
        this.mass = 65536;
        this.timer = 0;
        this.prev = null;
        this.next = null;
        this.dart = null;
        this.dirty2 = true;
        this.dirtyTicks = 0;
    }

    public final void freeze() {
        // Only sets -65536; isFrozen compares exactly against that value.
        this.motionSign = -65536;
    }

    public final boolean isFrozen() {
        return this.motionSign == -65536;
    }

    public final void setStartPos(final Vec3 pos) {
        this.startPos.copyFrom(pos);
        // boundsWorld is the local box moved to startPos; setPos does the same placement without
        // raising dirty2.
        FixedMath.moveBox(this.boundsWorld, this.bounds, this.startPos);
        this.dirty2 = true;
        this.dirtyTicks = 0;
    }

    public final void setVelocity(final Vec3 vel) {
        this.velocity.copyFrom(vel);
        this.dirty2 = true;
        this.dirtyTicks = 0;
        this.endOffset.copyFrom(vel);
        this.finalOffset.copyFrom(vel);
    }

    public final void addOffset(final Vec3 off) {
        FixedMath.add(this.offset, this.offset, off);
        this.dirty2 = true;
        this.dirtyTicks = 0;
    }

    public final void clearOffset() {
        this.offset.copyFrom(FixedMath.ZERO);
    }

    public final void setMass(final int mass) {
        this.mass = mass;
        this.dirty2 = true;
        this.dirtyTicks = 0;
    }

    public final void setBox(final Bounds box) {
        this.bounds.copyFrom(box);
        this.updateBounds();
    }

    public final boolean isDirty() {
        // Dirty state counts only while the scene graph is the owner, so a detached entity neither
        // blends nor snaps.
        return this.dirty2 && this.owner == this.sceneGraph;
    }

    public final void setPos(final Vec3 pos) {
        this.startPos.copyFrom(pos);
        FixedMath.moveBox(this.boundsWorld, this.bounds, this.startPos);
    }

    public final void updateBounds() {
        FixedMath.moveBox(this.boundsWorld, this.bounds, this.startPos);
    }
}
