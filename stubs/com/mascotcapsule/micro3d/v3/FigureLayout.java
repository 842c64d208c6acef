// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Keeps what is set on it. */
public class FigureLayout {
    public AffineTrans affineTrans;
    public int zNear, zFar, width, height;

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    public void setPerspective(int zNear, int zFar, int width, int height) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.width = width;
        this.height = height;
    }
}
