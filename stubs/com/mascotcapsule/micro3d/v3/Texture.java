// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Reads no file: it only remembers the name. */
public class Texture {
    public String name;
    public boolean forModel;

    public Texture(String name, boolean forModel) {
        this.name = name;
        this.forModel = forModel;
    }

    public void dispose() {
    }
}
