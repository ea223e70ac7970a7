/*
 * Runs an image through the renderer's lifecycle in the order a host calls it: setupForView,
 * onSurfaceCreated, onSurfaceChanged, and then frames after each gesture or command. After each
 * step it prints the sight's yaw, pitch, angle and camera values, and how many frames
 * GLES20StandIn counted as drawn. Without -Dimage it prints the usage and passes. A failed
 * setupForView ends the run early, and a second image, when given, exercises changeTexture before
 * stopContent.
 */
package com.velralio.view360.example;

import com.velralio.view360.lib.entity.Xmp;
import com.velralio.view360.lib.opengl.OpenGLRenderer;
import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.util.XMPUtil;
import com.velralio.view360.stubs.GLES20StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The viewer example: plays the host's part (GLSurfaceView's callbacks and an app's gesture
 * handlers) on OpenGLRenderer, on the GPU stand-in, and prints what each step did.
 * <p>
 * mvn -q test -Dtest=ViewerExample -Dimage=PATH [-Dimage2=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample {

    private final OpenGLRenderer renderer = new OpenGLRenderer();

    @Test
    public void run() throws Exception {
        String image = System.getProperty("image");
        String image2 = System.getProperty("image2");
        if (image == null) {
            System.out.println("usage: mvn -q test -Dtest=ViewerExample -Dimage=PATH [-Dimage2=PATH]");
            return;
        }
        File file = new File(image);
        // Reports which model the renderer built, single-texture or multi-texture.
        renderer.setOnCreateListener(isMultiTexture ->
                System.out.println("onCreate: " + (isMultiTexture ? "multi-texture" : "single-texture") + " mode"));
        try {
            renderer.setupForView(file, 2f);
        } catch (Exception e) {
            System.out.println("setupForView(" + image + ") threw " + e);
            return;
        }
        // Used only for the printout; the renderer reads the file itself in setupForView.
        Xmp xmp = null;
        try {
            xmp = new XMPUtil(file).getXmp();
        } catch (IOException e) {
            // As the library does: an XMP read that fails (a PNG, say) means no tilt correction.
        }
        System.out.println(xmp == null ? "no GPano XMP: no tilt correction"
                : "GPano pose: pitch " + xmp.getPitchDegrees() + "°, roll " + xmp.getRollDegrees() + "°");

        // The order matches OpenGLRendererTest.start: the photo is set up first, then the surface
        // is created and sized before any frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        frames("surface 1920x1080, first frame", 1);

        // Drags and flings only change what the next onDrawFrame shows, so each is followed by
        // frames.
        renderer.setCameraX(0.2f);
        renderer.setCameraY(-0.1f);
        frames("drag (setCameraX 0.2, setCameraY -0.1)", 1);

        renderer.setFlingX(8f);
        renderer.setFlingY(2f);
        // Thirty frames show the fling still turning the view after it was set.
        frames("fling (8, 2) over 30 frames", 30);
        renderer.stopFling();
        frames("stopFling", 1);

        renderer.setAngle(120f);
        frames("zoom (setAngle 120)", 1);

        // The unprinted first frame records the frame time, and the 0.5 s sleep is the gap the
        // next frame turns by: π/4 rad/s is 45°/s, so about 22.5° of yaw.
        renderer.startAutoRotationByRadian((float) (Math.PI / 4));
        renderer.onDrawFrame(null);
        Thread.sleep(500);
        frames("auto-rotation at pi/4 rad/s for 0.5 s", 1);
        renderer.stopAutoRotation();
        frames("stopAutoRotation", 1);

        if (image2 != null) {
            try {
                // The new photo loads on the following frame, which draws nothing, as
                // OpenGLRendererTest shows; the frame after it draws the new photo.
                renderer.changeTexture(new File(image2));
                frames("changeTexture(" + image2 + "), loaded on this frame", 1);
                frames("next frame", 1);
            } catch (Exception e) {
                System.out.println("changeTexture(" + image2 + ") threw " + e);
            }
        }
        // After stopContent frames draw nothing, so the printed count is 0 of 1.
        renderer.stopContent();
        frames("stopContent", 1);
    }

    /**
     * Counts drawn frames as the rise in GLES20StandIn.drawCount over the loop; the sight and the
     * matrix are read after the last frame.
     */
    private void frames(String step, int count) {
        int draws = GLES20StandIn.drawCount;
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(null);
        }
        SightPosition sight = renderer.getSight();
        System.out.printf("%s: yaw %.2f, pitch %.2f, angle %.1f, cameraZ %.4f, cameraAngle %.2f%n", step,
                sight.getYaw(), sight.getPitch(), sight.getAngle(), sight.getCameraZ(), sight.getCameraAngle());
        System.out.println("  GPU stand-in: " + (GLES20StandIn.drawCount - draws) + " of " + count
                + " frames drawn, last " + GLES20StandIn.lastIndexCount + " indices, model matrix "
                + Arrays.toString(GLES20StandIn.lastMatrix("u_MMatrix")));
    }
}
