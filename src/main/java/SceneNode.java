import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * A transformable scene element whose position, rotation and scale are written straight into
 * worldTransform as they are set, with the translation shifted by the renderer's shift and the
 * rotation-scale part shifted right by 4. It records its owning NodeGroup and a removed flag, and
 * each setter clears dirty.
 */
public class SceneNode {
	public Matrix3 rotation = new Matrix3();
	public Vec3 position = new Vec3();
	public Vec3 scale = new Vec3(65536, 65536, 65536);
	public boolean dirty = true;
	public boolean removed;
	public int flags;
	public NodeGroup owner;
	public AffineTrans worldTransform = new AffineTrans();
	public AffineTrans localTransform = new AffineTrans();
	public Scene scene;
	public int layer = -1;
	public int depth = -65536;

	public SceneNode(Scene scene) {
		if (this.scene == null) this.scene = scene;
		this.worldTransform.setIdentity();
	}

	public final boolean hasFlag(int flag_) {
		// True when any bit of the mask is set in flags.
		return (this.flags & flag_) > 0;
	}

	public void detach() {
		// The removed mark is set even when the node had no owner.
		if (this.owner != null) this.owner.removeChild(this);
		this.removed = true;
	}

    public void setOwner(final SceneNode child, NodeGroup owner) {
		// Calls for any other child are ignored, so only this node's own owner is recorded.
		if (child == this) this.owner = owner;
	}

	public void setPosition(Vec3 position) {
		this.position.copyFrom(position);
		// Position is kept in full precision and only the matrix copy is shifted; e.g. with shift
		// 4 an x of 160 gives m03 10.
		final int shift = this.scene.renderer.shift;
		this.worldTransform.m03 = this.position.x >> shift;
		this.worldTransform.m13 = this.position.y >> shift;
		this.worldTransform.m23 = this.position.z >> shift;
		this.dirty = false;
	}

	public void setPositionXYZ(int posX, int posY, int posZ) {
		this.position.set(posX, posY, posZ);
		final int shift = this.scene.renderer.shift;
		this.worldTransform.m03 = this.position.x >> shift;
		this.worldTransform.m13 = this.position.y >> shift;
		this.worldTransform.m23 = this.position.z >> shift;
		this.dirty = false;
	}

	public final void setRotation(Matrix3 rotation) {
		this.rotation.copyFrom(rotation);
		// Column j of the rotation is multiplied by the scale along axis j and shifted right 4; a
		// unit entry of 65536 with unit scale 65536, multiplied in 16.16, gives 65536 >> 4 = 4096.
		this.worldTransform.m00 = FixedMath.multiply(this.rotation.getAt(0, 0), this.scale.x) >> 4;
		this.worldTransform.m10 = FixedMath.multiply(this.rotation.getAt(1, 0), this.scale.x) >> 4;
		this.worldTransform.m20 = FixedMath.multiply(this.rotation.getAt(2, 0), this.scale.x) >> 4;
		this.worldTransform.m01 = FixedMath.multiply(this.rotation.getAt(0, 1), this.scale.y) >> 4;
		this.worldTransform.m11 = FixedMath.multiply(this.rotation.getAt(1, 1), this.scale.y) >> 4;
		this.worldTransform.m21 = FixedMath.multiply(this.rotation.getAt(2, 1), this.scale.y) >> 4;
		this.worldTransform.m02 = FixedMath.multiply(this.rotation.getAt(0, 2), this.scale.z) >> 4;
		this.worldTransform.m12 = FixedMath.multiply(this.rotation.getAt(1, 2), this.scale.z) >> 4;
		this.worldTransform.m22 = FixedMath.multiply(this.rotation.getAt(2, 2), this.scale.z) >> 4;
		this.dirty = false;
	}

	public final void setScale(int scaleX, int scaleY, int scaleZ) {
		// Rebuilds the same matrix as setRotation, so rotation and scale may be set in either
		// order.
		this.scale.set(scaleX, scaleY, scaleZ);
		this.worldTransform.m00 = FixedMath.multiply(this.rotation.getAt(0, 0), this.scale.x) >> 4;
		this.worldTransform.m10 = FixedMath.multiply(this.rotation.getAt(1, 0), this.scale.x) >> 4;
		this.worldTransform.m20 = FixedMath.multiply(this.rotation.getAt(2, 0), this.scale.x) >> 4;
		this.worldTransform.m01 = FixedMath.multiply(this.rotation.getAt(0, 1), this.scale.y) >> 4;
		this.worldTransform.m11 = FixedMath.multiply(this.rotation.getAt(1, 1), this.scale.y) >> 4;
		this.worldTransform.m21 = FixedMath.multiply(this.rotation.getAt(2, 1), this.scale.y) >> 4;
		this.worldTransform.m02 = FixedMath.multiply(this.rotation.getAt(0, 2), this.scale.z) >> 4;
		this.worldTransform.m12 = FixedMath.multiply(this.rotation.getAt(1, 2), this.scale.z) >> 4;
		this.worldTransform.m22 = FixedMath.multiply(this.rotation.getAt(2, 2), this.scale.z) >> 4;
		this.dirty = false;
	}
}
