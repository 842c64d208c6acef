// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Keeps what is set on it. Intensities are 12-bit fractions (4096 = 1.0). */
public class Light {
    public Vector3D direction;
    public int directionIntensity;
    public int ambientIntensity;

    public void setParallelLightDirection(Vector3D direction) {
        this.direction = direction;
    }

    public void setParallelLightIntensity(int intensity) {
        directionIntensity = intensity;
    }

    public void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }
}
