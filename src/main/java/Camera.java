/*
 * Holds a camera node's projection settings, optional viewport and orientation, and turns its pose
 * into a view transform of the micro3d AffineTrans type. lookAt builds a right/up/forward basis
 * from a direction and an up hint. It writes that basis into the node's 16.16 rotation and into
 * worldTransform, where 4096 stands for 1.0 and the eye position is divided by the renderer's
 * shift. applyTransform goes the other way: it reads localTransform, undoes those scalings, and
 * writes an inverted rotation and translation into transform and a pulled-back eye point into
 * translation. The pull-back distance is the depth set by the perspective setters.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

public final class Camera extends SceneNode {
   /**
    * 0 after setPerspectiveFitWidth, 1 after setPerspectiveFitHeight; the two setters differ only in this value.
    */
   public byte mode = 0;

   /**
    * Filled from the first three perspective arguments in order (size, clipNear, clipFar); nothing
    * in this class reads them again.
    */
   public int viewX;
   public int viewY;
   public int viewZ;
   public int viewSize;
   /**
    * Set true by setViewport and never cleared in this class.
    */
   public boolean hasViewport = false;
   public int viewportX;
   public int viewportY;
   public int viewportWidth;
   public int viewportHeight;

   /**
    * Written by applyTransform: the position moved by depth along the third matrix column, at full
    * scale rather than divided by shift.
    */
   public Vec3 translation = new Vec3();
   /**
    * Rebuilt on every applyTransform call; its rotation part uses 4096 for 1.0.
    */
   public AffineTrans transform = new AffineTrans();
   /**
    * Unit basis vectors from lookAt; up is rebuilt from right and forward, so all three end up
    * mutually perpendicular.
    */
   public Vec3 right = new Vec3();
   public Vec3 forward = new Vec3();
   public Vec3 up = new Vec3();

   public Camera(Scene scene) {
      super(scene);
      this.flags |= 32;
   }

   /**
    * Of the four arguments, only viewSize is used further in this class: it is halved into depth.
    */
   public final void setPerspectiveFitWidth(int size, int clipNear, int clipFar, int viewSize) {
      this.mode = 0;
      this.viewX = size;
      this.viewY = clipNear;
      this.viewZ = clipFar;
      this.viewSize = viewSize;
      // For example, viewSize 400 gives depth 200, the distance applyTransform moves the eye back
      // along the third matrix column.
      this.depth = this.viewSize >> 1;
   }

   public final void setPerspectiveFitHeight(int size, int clipNear, int clipFar, int viewSize) {
      this.mode = 1;
      this.viewX = size;
      this.viewY = clipNear;
      this.viewZ = clipFar;
      this.viewSize = viewSize;
      this.depth = this.viewSize >> 1;
   }

   /**
    * The eye goes into position and, divided by the renderer's shift, into worldTransform; up is
    * overwritten, so upHint only steers the result.
    */
   public final void lookAt(Vec3 eye, Vec3 direction, Vec3 upHint) {
      // A maxLen of 0 makes normalizeIfLonger normalize every input, since length never returns less
      // than 128, even for a zero vector.
      FixedMath.normalizeIfLonger(this.forward, direction, 0);
      FixedMath.normalizeIfLonger(this.up, upHint, 0);
      // forward x up is shorter than 1.0 when the hint is not perpendicular to forward, so right
      // is normalized again.
      FixedMath.crossOf(this.right, this.forward, this.up);
      FixedMath.normalizeIfLongerInPlace(this.right, 0);
      // The cross product of two perpendicular unit vectors is itself unit length and
      // perpendicular to both, whatever the hint was.
      FixedMath.crossOf(this.up, this.right, this.forward);
      this.dirty = false;
      this.position.copyFrom(eye);
      // Columns 0, 1 and 2 of rotation become right, up and negated forward.
      this.rotation.setAt(0, 0, this.right.x);
      this.rotation.setAt(1, 0, this.right.y);
      this.rotation.setAt(2, 0, this.right.z);
      this.rotation.setAt(0, 1, this.up.x);
      this.rotation.setAt(1, 1, this.up.y);
      this.rotation.setAt(2, 1, this.up.z);
      this.rotation.setAt(0, 2, -this.forward.x);
      this.rotation.setAt(1, 2, -this.forward.y);
      this.rotation.setAt(2, 2, -this.forward.z);
      int shift = this.scene.renderer.shift;
      // The same basis, shifted right by 4 so that 65536 (1.0) becomes 4096.
      this.worldTransform.m00 = this.right.x >> 4;
      this.worldTransform.m10 = this.right.y >> 4;
      this.worldTransform.m20 = this.right.z >> 4;
      this.worldTransform.m01 = this.up.x >> 4;
      this.worldTransform.m11 = this.up.y >> 4;
      this.worldTransform.m21 = this.up.z >> 4;
      this.worldTransform.m02 = -this.forward.x >> 4;
      this.worldTransform.m12 = -this.forward.y >> 4;
      this.worldTransform.m22 = -this.forward.z >> 4;
      // The position is scaled down by the renderer's shift; applyTransform shifts it back
      // up.
      this.worldTransform.m03 = eye.x >> shift;
      this.worldTransform.m13 = eye.y >> shift;
      this.worldTransform.m23 = eye.z >> shift;
   }

   public final void setViewport(int x, int y, int width, int height) {
      this.hasViewport = true;
      this.viewportX = x;
      this.viewportY = y;
      this.viewportWidth = width;
      this.viewportHeight = height;
   }

   // Builds the view transform as the inverse of the node's local transform.
   public final void applyTransform() {
      int shift = this.scene.renderer.shift;
      // Shifting left by 4, and by shift for the position, undoes the scaling that lookAt applies
      // and returns to 16.16 rotation and a full-scale position.
      int m00 = this.localTransform.m00 << 4;
      int m01 = this.localTransform.m01 << 4;
      int m02 = this.localTransform.m02 << 4;
      int m10 = this.localTransform.m10 << 4;
      int m11 = this.localTransform.m11 << 4;
      int m12 = this.localTransform.m12 << 4;
      int m20 = this.localTransform.m20 << 4;
      int m21 = this.localTransform.m21 << 4;
      int m22 = this.localTransform.m22 << 4;
      int px = this.localTransform.m03 << shift;
      int py = this.localTransform.m13 << shift;
      int pz = this.localTransform.m23 << shift;
      // For example, a third column of (0, 0, 65536) and depth 200 lowers pz by 200. The long
      // casts stop the product from overflowing before the shift.
      this.translation.set(px - (int)((long)m02 * this.depth >> 16), py - (int)((long)m12 * this.depth >> 16), pz - (int)((long)m22 * this.depth >> 16));
      // Negating columns 1 and 2 before the transpose flips the y and z rows of the view rotation.
      m01 = -m01;
      m11 = -m11;
      m21 = -m21;
      m02 = -m02;
      m12 = -m12;
      m22 = -m22;
      // Transposing gives the inverse because the columns are orthonormal.
      this.transform.m00 = m00 >> 4;
      this.transform.m01 = m10 >> 4;
      this.transform.m02 = m20 >> 4;
      this.transform.m10 = m01 >> 4;
      this.transform.m11 = m11 >> 4;
      this.transform.m12 = m21 >> 4;
      this.transform.m20 = m02 >> 4;
      this.transform.m21 = m12 >> 4;
      this.transform.m22 = m22 >> 4;
      // The inverse translation is minus the transposed rotation times the position, scaled back
      // down by shift.
      this.transform.m03 = -((int)((long)m00 * px >> 16) + (int)((long)m10 * py >> 16) + (int)((long)m20 * pz >> 16)) >> shift;
      this.transform.m13 = -((int)((long)m01 * px >> 16) + (int)((long)m11 * py >> 16) + (int)((long)m21 * pz >> 16)) >> shift;
      this.transform.m23 = -((int)((long)m02 * px >> 16) + (int)((long)m12 * py >> 16) + (int)((long)m22 * pz >> 16)) >> shift;
   }
}
