// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 matrix: rotation m00..m22 with 12-bit fractions (4096 = 1.0) and translation m03, m13,
 * m23.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public void setIdentity() {
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }

    /** this = a * b, with the fourth row of both taken as (0, 0, 0, 1). */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = (int) (((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20) >> 12);
        int r01 = (int) (((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21) >> 12);
        int r02 = (int) (((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22) >> 12);
        int r03 = (int) (((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) >> 12) + a.m03;
        int r10 = (int) (((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20) >> 12);
        int r11 = (int) (((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21) >> 12);
        int r12 = (int) (((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22) >> 12);
        int r13 = (int) (((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) >> 12) + a.m13;
        int r20 = (int) (((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20) >> 12);
        int r21 = (int) (((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21) >> 12);
        int r22 = (int) (((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22) >> 12);
        int r23 = (int) (((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) >> 12) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /** Returns this * v as a new vector, translation included. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(
                (int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12) + m03,
                (int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12) + m13,
                (int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12) + m23);
    }
}
