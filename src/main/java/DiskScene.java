/*
 * Shows a ring of disc groups that the user turns between, with a title bar, labels and arrow
 * markers drawn over the 3D view. The constructor adds a root group, an optional light, an owned
 * or borrowed camera and a disk model to scene.renderer, and dispose removes them again, putting
 * back a borrowed camera's saved viewport, layer and perspective. Callers build the discs with
 * createDiscs, fill the label arrays and disc children, place them with arrangeDiscs, then drive
 * the scene with advance for time, paint for drawing and spinBy or selectDisc for input. spinBy
 * starts a 1000 ms spin that advance eases the root group through, while the highlight (layer2 and
 * renderMode on flagged children) follows currentIndex.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DiskScene {
	public Scene scene;
	public NodeGroup rootGroup;
	public LightNode light;
	public Camera camera;
    public FigureSprite model;
	public boolean ownsCamera;

	/**
	 * The borrowed camera's mode, viewX, viewY, viewZ, viewSize, layer and viewport, recorded only
	 * when a camera is passed in, so dispose can restore them.
	 */
	public int savedMode, savedX0, savedY0, savedX1, savedY1, savedFlags, savedX2, savedY2, savedX3, savedY3;
	
	public String title;
	public NodeGroup[] discs;
	public String[] labels;
	public String[] altLabels;
	public boolean landscape;

	public Matrix3 orientation = new Matrix3();
	/**
	 * settledIndex is the disc the root group last came to rest on and currentIndex the one it is
	 * turning to; they differ only while a spin runs.
	 */
	public int settledIndex, currentIndex;

	/**
	 * spinTimer counts down from 1000 ms during a spin; the sign of spinDirection picks the arrow
	 * to light and which way a wrap through disc 0 goes.
	 */
	public int spinDirection, spinTimer;
	public boolean autoRotate;
	public int autoRotateTime;

	public int highlightColor = 0x00FF0000;
	public int labelColor = 0x00000000;
	public int shade;
	/**
	 * pendingRedraw makes the next advance recompute the group rotation with no spin pending;
	 * needsRepaint makes paint redraw the bars, title, labels and arrows.
	 */
	public boolean pendingRedraw;
	public boolean needsRepaint = true;

	public DiskScene(Scene paramGameScene, Camera paramCamera, boolean paramBoolean)
    {
        scene = paramGameScene;
        rootGroup = new NodeGroup(scene);
        rootGroup.layer = 32;
        scene.renderer.addChild(rootGroup);
        if(paramBoolean)
        {
            light = new LightNode(scene);
            light.setLightColor(0x00FFFFFF);
            light.updateLightDirection(new Vec3(0, -1<<16, -1<<16));
            light.layer = 32;
            scene.renderer.addChild((SceneNode) light);
        }
        // Without a camera passed in, one is made here and detached on dispose; otherwise the
        // borrowed camera's state is recorded before its layer is overwritten below.
        if(paramCamera == null)
        {
            ownsCamera = true;
            camera = new Camera(scene);
            camera.setPerspectiveFitWidth(FixedMath.toRadians(FixedMath.fromInt(45)), 0x10000, FixedMath.decimalWeight(150), FixedMath.decimalWeight(5000));
            scene.renderer.addChild(camera);
        } else
        {
            ownsCamera = false;
            camera = paramCamera;
            savedMode = camera.mode;
            savedX0 = camera.viewX;
            savedY0 = camera.viewY;
            savedX1 = camera.viewZ;
            savedY1 = camera.viewSize;
            savedFlags = camera.layer;
            savedX2 = camera.viewportX;
            savedY2 = camera.viewportY;
            savedX3 = camera.viewportWidth;
            savedY3 = camera.viewportHeight;
        }

        camera.layer = 32;
        model = new FigureSprite(scene);
        model.loadFigure("/models/disk");
        model.setTexture("/textures/textures2");
        model.layer = 32;
        // 0x80000 is 8.0 in 16.16 fixed point; setView later multiplies this scale by its shade
        // factor.
        model.setScale(0x80000, 0x80000, 0x80000);
        model.setPositionXYZ(0, 0, FixedMath.decimalWeight(-100));
        model.layer2 = 0;
        rootGroup.addChild(model);

	}

	public final void dispose()
    {
        if(model != null)
        {
            model.detach();
            model = null;
        }
        if(camera != null)
        {
            // An owned camera is detached; a borrowed one gets its viewport and layer back, and
            // its perspective only when the saved mode was 0 or 1.
            if(ownsCamera)
                camera.detach();
            else
            {
                camera.setViewport(savedX2, savedY2, savedX3, savedY3);
                camera.layer = savedFlags;
                if(savedMode == 0)
                    camera.setPerspectiveFitWidth(savedX0, savedY0, savedX1, savedY1);
                else
                if(savedMode == 1)
                    camera.setPerspectiveFitHeight(savedX0, savedY0, savedX1, savedY1);
            }
            camera = null;
        }
        if(light != null)
        {
            light.detach();
            light = null;
        }
        if(rootGroup != null)
        {
            rootGroup.detach();
            rootGroup = null;
        }
        scene = null;
	}

	public final void setAutoRotate(boolean flag)
    {
        autoRotate = flag;
        autoRotateTime = 0;
	}

	public final void createDiscs(int count)
    {
        // Old discs are detached from the scene before new arrays replace them, so repeated calls
        // leave no stale groups under rootGroup.
        if(discs != null)
        {
            for(int j = 0; j < discs.length; j++)
                discs[j].detach();

            discs = null;
            labels = null;
            altLabels = null;
        }
        settledIndex = currentIndex = 0;
        discs = new NodeGroup[count];
        labels = new String[count];
        altLabels = new String[count];
        for(int k = 0; k < count; k++)
        {
            discs[k] = new NodeGroup(scene);
            rootGroup.addChild(discs[k]);
        }

        // The group rotation and spin timer are reset so a spin left half done does not carry over
        // to the new discs.
        rootGroup.setRotation(FixedMath.IDENTITY);
        spinTimer = 0;
	}

	public final void arrangeDiscs()
    {
        for(int i = 0; i < discs.length; i++)
        {
            discs[i].layer = 32;
            // Children of the current disc get layer2 2 on flag 4 nodes and renderMode 3 on flag 8
            // nodes; all others get 0 and 1, the same values spinBy sets when the highlight moves.
            for(int j = 0; j < discs[i].childCount; j++)
            {
                SceneNode sceneentity;
                (sceneentity = discs[i].getChild(j)).layer = 32;
                if(i == currentIndex)
                {
                    if(sceneentity.hasFlag(4))
                        ((FigureSprite)sceneentity).layer2 = 2;
                    if(sceneentity.hasFlag(8))
                        ((SpriteEntity)sceneentity).renderMode = 3;
                } else
                {
                    if(sceneentity.hasFlag(4))
                        ((FigureSprite)sceneentity).layer2 = 0;
                    if(sceneentity.hasFlag(8))
                        ((SpriteEntity)sceneentity).renderMode = 1;
                }
            }

            // angles are 16.16 fixed point: 411774 = 2*pi, 102943 = pi/2
            int k;
            // Disc i of n sits at angle k = i/n of 2π on a circle a third of a unit across in
            // radius, turned by 2π − k + π/2. With n = 4 and i = 1, k = 102943, sin gives 65536
            // and cos 0, so the disc sits at (21845, 0, 0) with a Z rotation of 411774.
            int l = FixedMath.sin(k = FixedMath.multiply(FixedMath.divide(FixedMath.fromInt(i), FixedMath.fromInt(discs.length)), 411774));
            int j1 = FixedMath.cos(k);
            discs[i].setPositionXYZ(l / 3, j1 / 3, 0);
            FixedMath.rotationZ(orientation, 411774 - k + 102943);
            discs[i].setRotation(orientation);
        }

        needsRepaint = true;
	}

    public final void paint(Graphics g)
    {
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        g.setColor(0);
        // The area between the top bar and the bottom bar is cleared each frame before the 3D
        // render; landscape leaves two bar heights at the bottom for the extra label line.
        if(landscape)
            g.fillRect(0, ScreenLayout.barHeight, w, h - ScreenLayout.barHeight * 3);
        else
            g.fillRect(0, ScreenLayout.barHeight, w, h - ScreenLayout.barHeight * 2);
        scene.renderer.renderFrame(g, camera);
        // Bars and text are drawn only when needsRepaint is set; other frames redraw just the 3D
        // area.
        if(needsRepaint)
        {
            int x = w / 2;
            int y = h - ScreenLayout.barHeight / 2;
            // Arrows are inset 15 px, or 22 px on screens wider than 130 px; anchor 17 is HCENTER
            // plus TOP.
            int offset = 15;
            if(w>130)
                offset+=7;
            g.setColor(highlightColor);
            g.fillRect(0, 0, w, ScreenLayout.barHeight);
            g.setColor(0);
            if(landscape)
                g.fillRect(0, h - ScreenLayout.barHeight * 2, w, ScreenLayout.barHeight * 2);
            else
                g.fillRect(0, h - ScreenLayout.barHeight, w, ScreenLayout.barHeight);
            g.setColor(labelColor);
            Font f = LawnDarts.instance.fontBoldSmall;
            g.setFont(f);
            g.drawString(title, x, ScreenLayout.barHeight / 2 - f.getHeight() / 2, 17);
            g.setColor(0xffffff);
            if(landscape)
            {
                g.drawString(labels[currentIndex], x, h - ScreenLayout.barHeight * 3 / 2 - f.getHeight() / 2, 17);
                f = LawnDarts.instance.fontPlain;
                g.setFont(f);
                g.drawString(altLabels[currentIndex], x, h - ScreenLayout.barHeight / 2 - f.getHeight() / 2, 17);
            } else
            {
                g.drawString(labels[currentIndex], x, h - ScreenLayout.barHeight / 2 - f.getHeight() / 2, 17);
            }
            // An arrow turns white only in the first 250 ms of a spin in its own direction, while
            // spinTimer is above 750; otherwise it is green.
            g.setColor(spinTimer <= 750 || spinDirection <= 0 ? 0x009F00 : 0xffffff);
            g.fillTriangle(offset - 15, y, offset, y - 7, offset, y + 7);
            g.setColor(spinTimer <= 750 || spinDirection >= 0 ? 0x009F00 : 0xffffff);
            g.fillTriangle((w - offset) + 15, y, w - offset, y - 7, w - offset, y + 7);
            needsRepaint = false;
        }
    }

    public final void advance(int millis)
    {
        scene.renderer.advance(millis);
        if(autoRotate)
        {
            // Auto-rotation time wraps every 4000 ms.
            if((autoRotateTime += millis) > 4000)
                autoRotateTime -= 4000;
            int i;
            // The spinning disc's angle is its rest angle from arrangeDiscs plus a quarter turn
            // scaled by decimalWeight(autoRotateTime), taken modulo 2π so it stays within 0 to
            // 411774.
            i = (411774 - FixedMath.multiply(FixedMath.divide(FixedMath.fromInt(currentIndex), FixedMath.fromInt(discs.length)), 411774) + 102943 + FixedMath.multiply(FixedMath.decimalWeight(autoRotateTime), 102943)) % 411774;
            FixedMath.rotationZ(orientation, i);
            discs[currentIndex].setRotation(orientation);
        }
        if(settledIndex != currentIndex || pendingRedraw)
        {
            pendingRedraw = false;
            int j;
            // Index 0 maps to 0 or 2π by direction, so a forward spin from the last disc to disc 0
            // ends at 2π and keeps turning the same way. With n = 4, settled 3 and direction +1, j
            // = 308830 and k = 411774, a quarter turn apart.
            j = settledIndex != 0 ? FixedMath.multiply(FixedMath.divide(FixedMath.fromInt(settledIndex), FixedMath.fromInt(discs.length)), 411774) : spinDirection >= 0 ? 0 : 411774;
            int k;
            k = currentIndex != 0 ? FixedMath.multiply(FixedMath.divide(FixedMath.fromInt(currentIndex), FixedMath.fromInt(discs.length)), 411774) : spinDirection <= 0 ? 0 : 411774;
            int l = k;
            // One repaint when the timer drops past 750 ms, so a white arrow returns to green.
            if(spinTimer > 750 && spinTimer - millis <= 750)
                needsRepaint = true;
            if((spinTimer -= millis) <= 0)
            {
                spinTimer = 0;
                settledIndex = currentIndex;
            } else
            {
                // take the shorter way round, then ease between the two angles
                int i1;
                // 205887 is π; the ease factor runs from cos(π)/2 plus decimalWeight(500) upward
                // as spinTimer falls, scaling the angle difference i1 added to j.
                if((i1 = k - j) > 205887)
                    i1 -= 411774;
                else
                if(i1 < -205887)
                    i1 += 411774;
                l = j + FixedMath.multiply(FixedMath.cos(205887 + FixedMath.multiply(FixedMath.decimalWeight(1000 - spinTimer), 205887)) / 2 + FixedMath.decimalWeight(500), i1);
            }
            FixedMath.rotationZ(orientation, l);
            rootGroup.setRotation(orientation);
        }
	}

    public final void spinBy(int direction)
    {
        // A repaint is requested even when no spin can start.
        needsRepaint = true;
        if(discs.length<=1)
        {
            return;
        }
        // While a spin runs (timer nonzero), further requests are ignored.
        if(spinTimer==0)
        {
            if(autoRotate)
            {
                // The auto-rotated disc is put back at its rest angle before the highlight leaves
                // it.
                autoRotateTime = 0;
                int i;
                i = FixedMath.multiply(
                        FixedMath.divide(FixedMath.fromInt(currentIndex),
                                FixedMath.fromInt(discs.length)), 411774);
                FixedMath.rotationZ(orientation, 411774 - i + 102943);
                discs[currentIndex].setRotation(orientation);
            }
            spinDirection = direction;

            NodeGroup disk=discs[currentIndex];
            for(int j = 0; j < disk.childCount; j++)
            {
                SceneNode sceneentity;
                (sceneentity = disk.getChild(j)).layer = 32;
                if(sceneentity.hasFlag(4))
                    ((FigureSprite)sceneentity).layer2 = 0;
                if(sceneentity.hasFlag(8))
                    ((SpriteEntity)sceneentity).renderMode = 1;
            }

            // Only one wrap is applied, so currentIndex plus direction must lie within −n to 2n−1;
            // selectDisc always passes a difference inside that range.
            currentIndex += direction;
            if(currentIndex >= discs.length)
                currentIndex -= discs.length;
            if(currentIndex < 0)
                currentIndex += discs.length;

            disk=discs[currentIndex];
            for(int j = 0; j < disk.childCount; j++)
            {
                SceneNode sceneentity;
                (sceneentity = disk.getChild(j)).layer = 32;
                if(sceneentity.hasFlag(4))
                    ((FigureSprite)sceneentity).layer2 = 2;
                if(sceneentity.hasFlag(8))
                    ((SpriteEntity)sceneentity).renderMode = 3;
            }
            spinTimer = 1000;
        }
    }

    /**
     * The timer is cleared first so spinBy gets past its guard. spinBy then moves the highlight
     * from the current disc to this one but starts a 1000 ms spin, so the timer is cleared again.
     * advance(0) then snaps the group straight to the disc's angle.
     */
    public final void selectDisc(int index)
    {
        settledIndex = index;
        spinTimer = 0;
        spinBy(index - currentIndex);
        spinTimer = 0;
        pendingRedraw = true;
        advance(0);
    }

    public final void setLandscape(boolean flag)
    {
        landscape = flag;
        // The camera's current viewZ and viewSize and the last shade are passed back in, so only
        // the viewport height and the matching perspective change.
        setView(camera.viewZ, camera.viewSize, shade);
    }

	public final void setView(int zoom, int frustum, int shadeFactor)
    {
        int i,j,k,l;
        if(landscape)
        {
            i=0;
            j=ScreenLayout.barHeight;
            // The viewport is 240 px wide on a 320 px tall screen, less two bar heights, or three
            // in landscape.
            k=240;
            l=320-ScreenLayout.barHeight*3;
        }
        else
        {
            i=0;
            j=ScreenLayout.barHeight;
            k=240;
            l=320-ScreenLayout.barHeight*2;
        }
        camera.setViewport(i,j,k, l);

        // Tall viewports use setPerspectiveFitWidth with height/width, and wide ones use setPerspectiveFitHeight
        // with width/height. For 240x280 the ratio is 280/240, about 76458.
        if(camera.viewportWidth < camera.viewportHeight)
            camera.setPerspectiveFitWidth(FixedMath.toRadians(FixedMath.fromInt(45)), 
                FixedMath.divide(FixedMath.fromInt(camera.viewportHeight), FixedMath.fromInt(camera.viewportWidth)), 
                zoom, frustum);
        else
            camera.setPerspectiveFitHeight(FixedMath.toRadians(FixedMath.fromInt(45)), 
                FixedMath.divide(FixedMath.fromInt(camera.viewportWidth), FixedMath.fromInt(camera.viewportHeight)), 
                zoom, frustum);
        shade = shadeFactor;
        // The model scale is 8.0 times shadeFactor on each axis, and the camera sits at (0, s,
        // s/3) looking at its mirror through the origin with Z up, so the view distance grows with
        // shadeFactor too.
        model.setScale(FixedMath.multiply(0x80000, shadeFactor), FixedMath.multiply(0x80000, shadeFactor), 
                              FixedMath.multiply(0x80000, shadeFactor));
        Vec3 vec3 = new Vec3(0, shadeFactor, shadeFactor / 3);
        Vec3 vec4 = new Vec3(0, -shadeFactor, -shadeFactor / 3);
        camera.lookAt(vec3, vec4, FixedMath.UNIT_Z);
	}

	public static void preload()
    throws IOException
    {
        // Passes the model and texture paths the constructor loads to LawnDarts; any IOException
        // from these calls goes to the caller.
        LawnDarts.showDialog("/models/disk", false);
        LawnDarts.playSound("/textures/textures2");
	}
}
