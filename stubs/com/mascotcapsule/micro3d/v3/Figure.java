// Plain stand-in for the MascotCapsule V3 API, not the real renderer; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/** Reads no file: it only remembers the name, the texture and the posture set on it. */
public class Figure {
    public String name;
    public Texture texture;
    public Texture[] textures;
    public ActionTable actionTable;
    public int action, frame;

    public Figure(String name) {
        this.name = name;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        textures = null;
    }

    public void setTexture(Texture[] textures) {
        this.textures = textures;
        texture = null;
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
        this.actionTable = actionTable;
        this.action = action;
        this.frame = frame;
    }

    public void dispose() {
    }
}
