// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Keeps what is set on it. */
public class Effect3D {
    public Light light;
    public boolean transparency;

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
