/*
 * Renders a scene graph through the Mascot Capsule micro3d API. renderFrameAt first computes the
 * camera transform. It recomputes projection values only when a camera or clip input has changed,
 * then walks the node tree with renderNode to fill four layer queues of models, which flushQueues
 * draws and empties. The renderer also keeps a list of models that receive projection and light
 * updates, plus sprite tracks and figure effects that advance() steps over time. Only one light is
 * supported, and the ambient level is stored so that a light added later still receives it. The
 * caller's Graphics clip and translation are put back after each frame.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * Scene root for rendering, whose first child is an inner root group that follows the camera when
 * it has children.
 */
public class SceneRenderer extends NodeGroup
{
    /**
     * Registered models, of which only the first nodeCount are live. Each one gets the current
     * perspective when it is added and again on every updateProjection.
     */
    public Model[] nodes;
    public int nodeCount;
    /**
     * Sprite entities stepped by advance, of which only the first trackCount are live.
     */
    public SpriteEntity[] tracks;
    public int trackCount;
    /**
     * Figure effects stepped by advance, of which only the first effectCount are live.
     */
    public FigureSprite[] effects;
    public int effectCount;
    /**
     * Copied from the camera's mode. updateProjection accepts only 0 and 1 and throws for anything
     * else.
     */
    public byte projectionType;
    /**
     * Cached copies of the camera's viewX, viewY, viewZ and viewSize. updateProjection halves
     * viewportLeft before taking its tangent, uses viewportTop as a scale factor, and shifts
     * viewportWidth and viewportHeight into the near and far planes.
     */
    public int viewportLeft;
    public int viewportTop;
    public int viewportWidth;
    public int viewportHeight;
    /**
     * Clip rectangle taken from the Graphics or from the camera's viewport, cached so changes can
     * be detected. When scene.absoluteClip is set, clipWidth and clipHeight act as right and
     * bottom edges.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int originX;
    public int originY;
    /**
     * Perspective values handed to each registered model's FigureLayout. The constructor default
     * is the scene size shifted left 12 bits, so a 240-wide scene gives 983040.
     */
    public int nearPlane;
    public int farPlane;
    public int frustumWidth;
    public int frustumHeight;
    public LightNode light;
    /**
     * Ambient brightness from 0 to 65536, written by setAmbientLight.
     */
    public int ambientLevel;
    /**
     * Camera layer bits for the current frame. Nodes whose layer shares no bit with it are
     * skipped.
     */
    public int layerMask;
    /**
     * Bit shift between scene units and micro3d values: camera translations are shifted left by it
     * and projection values shifted right.
     */
    public int shift;
    public NodeGroup root;
    /**
     * One fill count per queue. Each count goes back to zero after flushing, or after a failed
     * frame.
     */
    public int[] queueCount;
    /**
     * Four draw queues, indexed by a model's layer2 (0 to 3), each with 32 slots.
     */
    public Model[][] renderQueue;
    /**
     * Set only while renderFrameAt runs, and null otherwise.
     */
    public Graphics3D renderer;
    public Camera viewport;
    /**
     * Centre of the clip area, passed to each model's render call.
     */
    public int screenCenterX;
    public int screenCenterY;
    /**
     * Scratch vector reused by the distance cull in renderNode.
     */
    public Vec3 tempVector;
    public int time;
    
    public SceneRenderer(final Scene scene) {
        super(scene);
        this.nodes = new Model[0];
        this.tracks = new SpriteEntity[0];
        this.effects = new FigureSprite[0];
        this.tempVector = new Vec3();
        this.time = 0;
        // The inner root group is added as a child before any other node.
        this.root = new NodeGroup(scene);
        this.addChild(this.root);
        (this.renderQueue = new Model[4][])[0] = new Model[32];
        this.renderQueue[1] = new Model[32];
        this.renderQueue[2] = new Model[32];
        this.renderQueue[3] = new Model[32];
        this.queueCount = new int[4];
        this.nearPlane = 256;
        this.farPlane = 4096;
        // Default frustum built from the scene size in 12-bit fixed point. It applies until
        // updateProjection first runs.
        this.frustumWidth = scene.width << 12;
        this.frustumHeight = scene.height << 12;
    }
    
    /**
     * Appends the model only if it is not already present (compared by identity), then gives it
     * the current perspective. When the array is full it grows by exactly one slot, so each such
     * add copies the whole array.
     */
    public final void addPart(final Model part) {
        int nodeCount = 0;
        while (nodeCount < this.nodeCount && this.nodes[nodeCount] != part) {
            ++nodeCount;
        }
        if (nodeCount == this.nodeCount) {
            if (this.nodes.length < this.nodeCount + 1) {
                final Model[] nodes = new Model[this.nodeCount + 1];
                System.arraycopy(this.nodes, 0, nodes, 0, this.nodes.length);
                this.nodes = nodes;
            }
            this.nodes[this.nodeCount] = part;
            ++this.nodeCount;
            part.layout.setPerspective(this.nearPlane, this.farPlane, this.frustumWidth, this.frustumHeight);
        }
    }
    
    /**
     * Removes the model at its first match, shifting later entries down so order is kept. A model
     * that isn't present is ignored.
     */
    public final void removePart(final Model part) {
        int nodeCount = 0;
        while (nodeCount < this.nodeCount && this.nodes[nodeCount] != part) {
            ++nodeCount;
        }
        if (nodeCount != this.nodeCount) {
            this.nodes[nodeCount] = null;
            // Moves the nodeCount - index - 1 entries that follow. For example, removing index 1
            // of 4 moves entries 2 and 3 down to 1 and 2, and slot 3 is then cleared.
            System.arraycopy(this.nodes, nodeCount + 1, this.nodes, nodeCount, this.nodeCount - (nodeCount + 1));
            --this.nodeCount;
            this.nodes[this.nodeCount] = null;
        }
    }
    
    /**
     * Derives the near and far planes and the frustum extents from the cached camera and clip
     * values, then pushes them to every registered model.
     */
    public final void updateProjection() {
        int n2;
        int n3;
        int n4;
        // n2 is a horizontal ratio and divide a vertical one. With absolute clip, each full size
        // is divided by the size left past the clip origin. Otherwise the origin is divided by the
        // clip size: origin 120 over width 240 gives one half.
        if (this.scene.absoluteClip) {
            n2 = FixedMath.divide(FixedMath.fromInt(this.clipWidth), FixedMath.fromInt(this.clipWidth - this.clipX));
            n3 = FixedMath.fromInt(this.clipHeight);
            n4 = this.clipHeight - this.clipY;
        }
        else {
            n2 = FixedMath.divide(FixedMath.fromInt(this.originX), FixedMath.fromInt(this.clipWidth));
            n3 = FixedMath.fromInt(this.originY);
            n4 = this.clipHeight;
        }
        final int divide = FixedMath.divide(n3, FixedMath.fromInt(n4));
        // viewportWidth scaled by the tangent of half of viewportLeft. Both projection modes below
        // build on this value.
        final int multiply = FixedMath.multiply(this.viewportWidth, FixedMath.tan(this.viewportLeft >> 1));
        int n8;
        int n9;
        // Both modes double the ratio-scaled extent. Mode 0 applies viewportTop to the vertical
        // extent, mode 1 to the horizontal one.
        if (this.projectionType == 0) {
            n8 = FixedMath.multiply(n2, multiply) << 1;
            n9 = FixedMath.multiply(FixedMath.multiply(divide, multiply) << 1, this.viewportTop);
        }
        else {
            if (this.projectionType != 1) {
                throw new RuntimeException("Unknown projection type");
            }
            n8 = FixedMath.multiply(FixedMath.multiply(n2, multiply) << 1, this.viewportTop);
            n9 = FixedMath.multiply(divide, multiply) << 1;
        }
        // Values are shifted down by shift, and the frustum extents are then moved into 12-bit
        // fixed point to match the constructor defaults.
        this.nearPlane = this.viewportWidth >> this.shift;
        this.farPlane = this.viewportHeight >> this.shift;
        this.frustumWidth = n8 >> this.shift << 12;
        this.frustumHeight = n9 >> this.shift << 12;
        for (int i = 0; i < this.nodeCount; ++i) {
            this.nodes[i].layout.setPerspective(this.nearPlane, this.farPlane, this.frustumWidth, this.frustumHeight);
        }
    }
    
    public final void setAmbientLight(final int n) {
        // Average of the RGB channels, scaled to 16.16 fixed point
        this.ambientLevel = (((n & 0xFF0000) >> 16) + ((n & 0xFF00) >> 8) + ((n & 0xFF) >> 0)) / 3;
        // For 0x808080 the average is 128, which gives 128*65536/255 = 32896, and the light then
        // receives 32896 >> 4 = 2056.
        this.ambientLevel = this.ambientLevel * 65536 / 255;
        // With no light the level is only stored, and addLight applies it later.
        if (this.light != null) {
            this.light.light.setAmbientIntensity(this.ambientLevel >> 4);
        }
    }
    
    /**
     * Adds n to time and steps sprite tracks and figure effects. A track with frame 0 is frozen.
     */
    public void advance(final int n) {
        this.time += n;
        for (int i = 0; i < this.trackCount; ++i) {
            final SpriteEntity spriteEntity = this.tracks[i];
            if (spriteEntity.frame != 0) {
                spriteEntity.elapsed += n;
                // At most one frame step happens per call, and the excess is carried over. For
                // example, with frame 100, elapsed 90 and n 150, elapsed reaches 240 and keeps
                // 140.
                if (spriteEntity.elapsed > spriteEntity.frame) {
                    spriteEntity.elapsed -= spriteEntity.frame;
                    // A frameOffset of -1 loops forward through all sprite frames, wrapping to 0,
                    // or detaching if finished is set. Any other frameOffset is a target that the
                    // index moves toward one step per tick, and a finished entity detaches once it
                    // gets there.
                    if (spriteEntity.frameOffset == -1) {
                        final SpriteEntity spriteEntity2 = spriteEntity;
                        ++spriteEntity2.frameIndex;
                        if (spriteEntity.frameIndex >= spriteEntity.sprite.frameCount) {
                            if (spriteEntity.finished) {
                                spriteEntity.detach();
                                // continue skips updateUV for the detached entity.
                                continue;
                            }
                            spriteEntity.frameIndex = 0;
                        }
                    }
                    else if (spriteEntity.frameOffset < spriteEntity.frameIndex) {
                        final SpriteEntity spriteEntity3 = spriteEntity;
                        --spriteEntity3.frameIndex;
                    }
                    else if (spriteEntity.frameOffset > spriteEntity.frameIndex) {
                        final SpriteEntity spriteEntity4 = spriteEntity;
                        ++spriteEntity4.frameIndex;
                    }
                    else if (spriteEntity.finished) {
                        spriteEntity.detach();
                        continue;
                    }
                    spriteEntity.updateUV();
                }
            }
        }
        // Each effect advances by n times its speed, converted at 30 frames per 1000 time units
        // into 16-bit fractional frames. A product of 100 adds 100*30*65536/1000 = 196608.
        final int fromInt = FixedMath.fromInt(n);
        for (int j = 0; j < this.effectCount; ++j) {
            final FigureSprite figureSprite = this.effects[j];
            if (!figureSprite.finished) {
                final FigureSprite figureSprite2 = figureSprite;
                figureSprite2.frame += FixedMath.integerPart(FixedMath.multiply(fromInt, figureSprite.speed)) * 30 * 65536 / 1000;
                // Past the end, loop wraps the frame to 0, paused holds the last frame and sets
                // finished, and otherwise releasePosture is called.
                if (figureSprite.frame >= figureSprite.frameCount) {
                    if (figureSprite.loop) {
                        figureSprite.frame = 0;
                    }
                    else if (figureSprite.paused) {
                        figureSprite.frame = figureSprite.frameCount - 1;
                        figureSprite.finished = true;
                    }
                    else {
                        figureSprite.releasePosture();
                    }
                }
                // A posture is applied only when an action table is set.
                if (figureSprite.actionTable != null) {
                    figureSprite.figure.setPosture(figureSprite.actionTable, figureSprite.currentAction, figureSprite.frame);
                }
            }
        }
    }
    
    /**
     * Draws using the scene's default origin.
     */
    public final void renderFrame(final Graphics graphics, final Camera camera) {
        this.renderFrameAt(graphics, this.scene.defaultOriginX, this.scene.defaultOriginY, camera);
    }
    
    /**
     * Draws one frame into graphics as seen by camera. The camera transform is updated before the
     * root is positioned and before the projection inputs are compared. The caller's clip and
     * translation are saved here and restored at the end.
     */
    public final void renderFrameAt(final Graphics graphics, final int originX, final int originY, final Camera camera) {
        this.renderer = this.scene.graphics3D;
        int x = graphics.getClipX();
        int y = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        int clipX = x;
        int clipY = y;
        int n = width;
        int n2 = height;
        // The Graphics clip serves as the viewport unless the camera defines its own.
        if (camera.hasViewport) {
            clipX = camera.viewportX;
            clipY = camera.viewportY;
            n = camera.viewportWidth;
            n2 = camera.viewportHeight;
        }
        this.viewport = camera;
        this.updateTransform(this.viewport);
        this.viewport.applyTransform();
        // The root group is moved to the camera translation, scaled up by shift.
        if (this.root.childCount > 0) {
            this.root.setPositionXYZ(this.viewport.transform.m03 << this.shift, this.viewport.transform.m13 << this.shift, this.viewport.transform.m23 << this.shift);
        }
        // Projection is recomputed only when one of its eleven inputs differs from the cached
        // copy, so an unchanged camera causes no perspective updates.
        if (this.projectionType != this.viewport.mode || this.viewportLeft != this.viewport.viewX || this.viewportTop != this.viewport.viewY || this.viewportWidth != this.viewport.viewZ || this.viewportHeight != this.viewport.viewSize || this.clipX != clipX || this.clipY != clipY || this.clipWidth != n || this.clipHeight != n2 || this.originX != originX || this.originY != originY) {
            this.projectionType = this.viewport.mode;
            this.viewportLeft = this.viewport.viewX;
            this.viewportTop = this.viewport.viewY;
            this.viewportWidth = this.viewport.viewZ;
            this.viewportHeight = this.viewport.viewSize;
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipWidth = n;
            this.clipHeight = n2;
            this.originX = originX;
            this.originY = originY;
            this.updateProjection();
        }
        // Translation is removed so the clip coordinates are absolute. It is restored after
        // drawing.
        graphics.translate(-translateX, -translateY);
        if (this.scene.absoluteClip) {
            // Clip size is given as right/bottom edge here, and only applied when it fits
            if (height - clipY >= clipY + n2 && width - clipX >= clipX + n) {
                graphics.setClip(clipX, clipY, n - clipX + 1, n2 - clipY + 1);
            }
        }
        else {
            graphics.setClip(clipX, clipY, n, n2);
        }
        // For example, a clip of 0, 0, 240, 320 gives a centre of 120, 160.
        this.screenCenterX = clipX + n / 2;
        this.screenCenterY = clipY + n2 / 2;
        this.layerMask = this.viewport.layer;
        if (this.light != null) {
            // Subtracting the camera translation after transforming leaves only the rotated light
            // direction.
            final Vector3D transform = camera.transform.transform(this.light.lightDirection);
            transform.x -= camera.transform.m03;
            transform.y -= camera.transform.m13;
            transform.z -= camera.transform.m23;
            this.light.light.setParallelLightDirection(transform);
        }
        // release runs in finally, after both success and failure.
        try {
            this.renderer.bind(graphics);
            this.renderNode(this);
            this.flushQueues();
        }
        catch (Exception ex) {
            // Counts are reset so the next frame starts with empty queues even if queueing or
            // drawing failed partway.
            for (int i = 0; i < 4; ++i) {
                final boolean b = false;
                this.queueCount[i] = (b ? 1 : 0);
            }
        }
        finally {
            this.renderer.release(graphics);
        }
        // Per-frame fields are cleared, and the caller's translation and clip are restored.
        this.viewport = null;
        graphics.translate(translateX, translateY);
        graphics.setClip(x, y, width, height);
        this.renderer = null;
    }
    
    /**
     * Recomputes localTransform down the owner chain, starting from the top. A node with no owner
     * gets identity, and each descendant combines its owner's localTransform with its own
     * worldTransform. Recursion depth equals the length of the chain.
     */
    public final void updateTransform(final SceneNode sceneNode) {
        if (sceneNode.owner == null) {
            sceneNode.localTransform.setIdentity();
        }
        else {
            this.updateTransform(sceneNode.owner);
            sceneNode.localTransform.mul(sceneNode.owner.localTransform, sceneNode.worldTransform);
        }
    }
    
    /**
     * Visits a node and its descendants, culling by layer and by distance, composing transforms,
     * and queuing each visible model by its layer2.
     */
    public final void renderNode(final SceneNode sceneNode) {
        if ((sceneNode.layer & this.layerMask) == 0x0) {
            return;
        }
        if (sceneNode.owner == this && sceneNode.depth >= 0) {
            // Skip top-level nodes farther from the camera than the combined radius
            this.tempVector.x = this.viewport.translation.x - sceneNode.position.x;
            this.tempVector.y = this.viewport.translation.y - sceneNode.position.y;
            this.tempVector.z = this.viewport.translation.z - sceneNode.position.z;
            final int n = this.viewport.depth + sceneNode.depth;
            // Squared distances are compared after a 16-bit downshift. With tempVector (3,4,0) and
            // a combined radius of 4, all shifted left 16 bits, 25 exceeds 16 and the node is
            // skipped.
            if ((int)((long)this.tempVector.x * this.tempVector.x >> 16) + (int)((long)this.tempVector.y * this.tempVector.y >> 16) + (int)((long)this.tempVector.z * this.tempVector.z >> 16) > (int)((long)n * n >> 16)) {
                return;
            }
        }
        // Flag bit 1 marks a group and bit 2 a model. A group with no owner composes from the
        // camera transform.
        if ((sceneNode.flags & 0x1) > 0) {
            final NodeGroup nodeGroup = (NodeGroup)sceneNode;
            if (nodeGroup.owner == null) {
                nodeGroup.localTransform.mul(this.viewport.transform, nodeGroup.worldTransform);
            }
            else {
                nodeGroup.localTransform.mul(nodeGroup.owner.localTransform, nodeGroup.worldTransform);
            }
            // Children are visited from last to first.
            for (int i = nodeGroup.childCount - 1; i >= 0; --i) {
                this.renderNode(nodeGroup.children[i]);
            }
        }
        else if ((sceneNode.flags & 0x2) > 0) {
            final Model model = (Model)sceneNode;
            if (model.visible) {
                // worldSpace uses the camera transform alone. dirty uses the owner's combined transform.
                // Otherwise the model's own transform is combined first.
                if (model.worldSpace) {
                    model.layout.setAffineTrans(this.viewport.transform);
                }
                else if (model.dirty) {
                    model.layout.setAffineTrans(sceneNode.owner.localTransform);
                }
                else {
                    sceneNode.localTransform.mul(sceneNode.owner.localTransform, sceneNode.worldTransform);
                    model.layout.setAffineTrans(sceneNode.localTransform);
                }
                // Each queue holds at most 32 models per frame.
                this.renderQueue[model.layer2][this.queueCount[model.layer2]++] = model;
            }
        }
    }
    
    /**
     * Draws queues 0 to 3 in order, each from the last model queued to the first, clearing slots
     * as it goes. flush is called only for non-empty queues, and every count is reset to zero.
     */
    public final void flushQueues() {
        Model model = null;
        for (int i = 0; i < 4; ++i) {
            for (int j = this.queueCount[i] - 1; j >= 0; --j) {
                model = this.renderQueue[i][j];
                this.renderQueue[i][j] = null;
                model.render(this.renderer, this.screenCenterX, this.screenCenterY);
            }
            if (this.queueCount[i] > 0) {
                this.renderer.flush();
            }
            this.queueCount[i] = 0;
        }
    }
    
    /**
     * Same identity-checked append as addPart, but with no perspective update.
     */
    public final void addTrack(final SpriteEntity spriteEntity) {
        int trackCount = 0;
        while (trackCount < this.trackCount && this.tracks[trackCount] != spriteEntity) {
            ++trackCount;
        }
        if (trackCount == this.trackCount) {
            if (this.tracks.length < this.trackCount + 1) {
                final SpriteEntity[] tracks = new SpriteEntity[this.trackCount + 1];
                System.arraycopy(this.tracks, 0, tracks, 0, this.tracks.length);
                this.tracks = tracks;
            }
            this.tracks[this.trackCount] = spriteEntity;
            ++this.trackCount;
        }
    }
    
    /**
     * Order-preserving removal like removePart. An entity that isn't present is ignored.
     */
    public final void removeTrack(final SpriteEntity spriteEntity) {
        int trackCount = 0;
        while (trackCount < this.trackCount && this.tracks[trackCount] != spriteEntity) {
            ++trackCount;
        }
        if (trackCount != this.trackCount) {
            this.tracks[trackCount] = null;
            System.arraycopy(this.tracks, trackCount + 1, this.tracks, trackCount, this.trackCount - (trackCount + 1));
            --this.trackCount;
            this.tracks[this.trackCount] = null;
        }
    }
    
    /**
     * Same identity-checked append as addTrack.
     */
    public final void addEffect(final FigureSprite figureSprite) {
        int effectCount = 0;
        while (effectCount < this.effectCount && this.effects[effectCount] != figureSprite) {
            ++effectCount;
        }
        if (effectCount == this.effectCount) {
            if (this.effects.length < this.effectCount + 1) {
                final FigureSprite[] effects = new FigureSprite[this.effectCount + 1];
                System.arraycopy(this.effects, 0, effects, 0, this.effects.length);
                this.effects = effects;
            }
            this.effects[this.effectCount] = figureSprite;
            ++this.effectCount;
        }
    }
    
    /**
     * Same order-preserving removal as removeTrack.
     */
    public final void removeEffect(final FigureSprite figureSprite) {
        int effectCount = 0;
        while (effectCount < this.effectCount && this.effects[effectCount] != figureSprite) {
            ++effectCount;
        }
        if (effectCount != this.effectCount) {
            this.effects[effectCount] = null;
            System.arraycopy(this.effects, effectCount + 1, this.effects, effectCount, this.effectCount - (effectCount + 1));
            --this.effectCount;
            this.effects[this.effectCount] = null;
        }
    }
    
    /**
     * Installs the single light, throwing if one is already set. It gives the light the stored
     * ambient level and attaches it to each lit model in nodes.
     */
    public final void addLight(final LightNode light) {
        if (this.light != null) {
            throw new RuntimeException("Currently limited to one light!");
        }
        this.light = light;
        this.light.light.setAmbientIntensity(this.ambientLevel >> 4);
        for (int i = 0; i < this.nodeCount; ++i) {
            final Model model = this.nodes[i];
            if ((model.flags & 0x2) > 0) {
                final Model model2 = model;
                if (model2.lit) {
                    model2.effect.setLight(this.light.light);
                }
            }
        }
    }
    
    /**
     * Acts only when passed the current light, and then clears the light on every lit model.
     */
    public final void removeLight(final LightNode lightNode) {
        if (this.light == lightNode) {
            this.light = null;
            for (int i = 0; i < this.nodeCount; ++i) {
                final Model model = this.nodes[i];
                if ((model.flags & 0x2) > 0) {
                    final Model model2 = model;
                    if (model2.lit) {
                        model2.effect.setLight(null);
                    }
                }
            }
        }
    }
}
