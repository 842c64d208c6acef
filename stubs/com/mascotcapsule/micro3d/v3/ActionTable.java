// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Reads no file: it only remembers the name. */
public class ActionTable {
    public String name;

    public ActionTable(String name) {
        this.name = name;
    }

    /**
     * Frame count in 16.16 fixed point. With no action data to read, every action lasts one
     * second: 30 frames (the callers advance 30 frames per second), 30 << 16.
     */
    public int getNumFrames(int action) {
        return 30 << 16;
    }

    public void dispose() {
    }
}
