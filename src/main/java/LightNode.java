import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class LightNode extends SceneNode
{
    public Vec3 direction = new Vec3();
    public Vector3D lightDirection = new Vector3D();
    public Light light = new Light();

    public LightNode(Scene owner)
    {
        super(owner);
        flags |= 0x40;
        // A light is registered with the scene's renderer from construction until `detach`.
        scene.renderer.addLight(this);
    }

    // Override detach to hook the removal from the light list
    public final void detach()
    {
        if (scene.renderer != null)
            scene.renderer.removeLight(this);

        super.detach();
    }

    // Computes the direction vector of this light
    public final void updateLightDirection(Vec3 vector)
    {
        FixedMath.normalizeIfLonger(direction, vector, 0);
        // Scaled down by 16, so a component of 65536 becomes 4096.
        lightDirection.set(direction.x >> 4, direction.y >> 4, direction.z >> 4);

        // Update the light for draw calls
        light.setParallelLightDirection(lightDirection);
    }

    public final void setLightColor(int rgb)
    {
        int r = (rgb & 0x00FF0000) >> 16;
        int g = (rgb & 0x0000FF00) >> 8;
        int b = (rgb & 0x000000FF) >> 0;
        // Only the average of the three channels is used, so the hue is lost.
        int w = (r + g + b) / 3;

        // Scale the grey level to the light intensity range
        w = (w * 65536 / 0xFF) >> 4;

        // The grey level is scaled to 0..4096. 255 gives 4096, and 128 gives 128*65536/255=32896,
        // which is 2056 after the shift.
        light.setParallelLightIntensity(w);
    }
}
