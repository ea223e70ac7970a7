/*
 * Tests OpenGLRenderer through its public lifecycle. start sets up a photo and a 1920x1080
 * surface, frame reports whether an onDrawFrame reached a draw by watching
 * GLES20StandIn.drawCount, and modelMatrix takes a snapshot of the last u_MMatrix. Each test
 * checks one behaviour: pose tilt, refused files, failed model builds, the choice of model by
 * texture limit, gestures, auto-rotation, photo changes, thumbnails and downscaling. The texture
 * limit and the shader switch are static, so setUp restores them before every test.
 */
package com.velralio.view360.lib.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.velralio.view360.lib.util.JpegFiles;
import com.velralio.view360.stubs.GLES20StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;

/** Drives OpenGLRenderer as GLSurfaceView and an app's gesture handlers do. */
@RunWith(RobolectricTestRunner.class)
public class OpenGLRendererTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final OpenGLRenderer renderer = new OpenGLRenderer();
    private Boolean heardMultiTexture;

    @Before
    public void setUp() {
        // Some tests lower these values, and without the reset a lower limit or failing shaders
        // would carry over into the next test.
        GLES20StandIn.maxTextureSize = 8192;
        GLES20StandIn.shadersCompile = true;
        renderer.setOnCreateListener(isMultiTexture -> heardMultiTexture = isMultiTexture);
    }

    private File image(String name) throws IOException {
        // 800x400 is the 2:1 shape the renderer accepts.
        return JpegFiles.jpeg(dir.getRoot(), name, 800, 400);
    }

    private void start(File image) throws Exception {
        renderer.setupForView(image, 2f);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
    }

    /** @return whether the frame drew */
    private boolean frame() {
        int before = GLES20StandIn.drawCount;
        renderer.onDrawFrame(null);
        // A frame counts as drawn only if drawCount moved, so a frame that returns early reads
        // false.
        return GLES20StandIn.drawCount != before;
    }

    private static float[] modelMatrix() {
        // Cloned so the snapshot keeps its values even if the same array is reused on later
        // frames.
        return GLES20StandIn.lastMatrix("u_MMatrix").clone();
    }

    @Test
    public void openingTakesThePoseTiltIntoTheFramesModelMatrix() throws Exception {
        // A pose pitch of 20 and roll of 10 become an X rotation of -20 and a Z rotation of 10
        // after the sight's view.
        start(JpegFiles.jpegWithPose(dir.getRoot(), "tilted.jpg", 800, 400, 20.0, 10.0));
        assertTrue(frame());

        float[] expected = new float[16];
        renderer.getSight().fillSight(expected);
        Matrix.rotateM(expected, 0, -20f, 1f, 0f, 0f);
        Matrix.rotateM(expected, 0, 10f, 0f, 0f, 1f);
        assertArrayEquals(expected, modelMatrix(), 1e-5f);
    }

    @Test
    public void openingRefusesAnImageThatIsNot2to1OrCanNotBeRead() throws Exception {
        try {
            // 600x400 is not 2:1 and raises DataFormatException, while a missing file raises
            // IOException.
            renderer.setupForView(JpegFiles.jpeg(dir.getRoot(), "photo.jpg", 600, 400), 2f);
            fail();
        } catch (DataFormatException expected) {
        }
        try {
            renderer.setupForView(new File(dir.getRoot(), "missing.jpg"), 2f);
            fail();
        } catch (IOException expected) {
        }
        // Nothing was opened, so frames draw nothing.
        assertFalse(frame());
    }

    @Test
    public void aModelThatFailsToBuildLeavesFramesUndrawn() throws Exception {
        GLES20StandIn.maxTextureSize = 2048;
        // The renderer absorbs the shader failure: start completes, yet no frame draws.
        GLES20StandIn.shadersCompile = false;
        start(image("pano.jpg"));
        assertFalse(frame());
    }

    @Test
    public void aLargeTextureLimitRendersTheMultiTextureModel() throws Exception {
        // With the 8192 limit the listener hears multi-texture, and a frame draws 18720 indices.
        start(image("pano.jpg"));
        assertTrue(heardMultiTexture);
        assertTrue(renderer.isMultiTexture());
        assertTrue(frame());
        assertEquals(18720, GLES20StandIn.lastIndexCount);
    }

    @Test
    public void aSmallTextureLimitRendersTheSingleTextureSphere() throws Exception {
        // Lowering the limit to 2048 switches to the single-texture sphere, with the same 19200
        // indices as FullScreenPreviewSphereModelTest.
        GLES20StandIn.maxTextureSize = 2048;
        start(image("pano.jpg"));
        assertFalse(heardMultiTexture);
        assertTrue(frame());
        assertEquals(19200, GLES20StandIn.lastIndexCount);
    }

    @Test
    public void dragAndFlingMoveTheNextFramesCamera() throws Exception {
        start(image("pano.jpg"));
        frame();
        float[] still = modelMatrix();

        // Drag values take effect on the next frame and change both the yaw and the model matrix.
        renderer.setCameraX(0.1f);
        renderer.setCameraY(0.1f);
        frame();
        assertNotEquals(0f, renderer.getSight().getYaw(), 0f);
        assertFalse(Arrays.equals(still, modelMatrix()));

        // A fling turns the yaw on every frame until stopFling; after that a frame leaves the yaw
        // exactly unchanged.
        renderer.setFlingX(20f);
        frame();
        float yaw = renderer.getSight().getYaw();
        frame();
        assertNotEquals(yaw, renderer.getSight().getYaw(), 0f);
        renderer.stopFling();
        yaw = renderer.getSight().getYaw();
        frame();
        assertEquals(yaw, renderer.getSight().getYaw(), 0f);
    }

    @Test
    public void autoRotationAdvancesTheYawWithTimeUntilStopped() throws Exception {
        start(image("pano.jpg"));
        // π rad/s is 180°/s. The first frame only records its time, so the yaw covers just the gap
        // to the second frame: at least 100 ms, which is 18°, with 1% slack, and at most the time
        // elapsed since begin, plus 0.01.
        renderer.startAutoRotationByRadian((float) Math.PI);   // 180°/s
        long begin = System.currentTimeMillis();
        frame();
        Thread.sleep(100);
        frame();
        long elapsed = System.currentTimeMillis() - begin;
        float yaw = renderer.getSight().getYaw();
        assertTrue("yaw " + yaw, yaw >= 18f * 0.99f && yaw <= 180f * elapsed / 1000f + 0.01f);

        // After stopping, a 50 ms gap between frames adds no yaw.
        renderer.stopAutoRotation();
        frame();
        Thread.sleep(50);
        frame();
        assertEquals(yaw, renderer.getSight().getYaw(), 0f);
    }

    @Test
    public void aChangedPhotoLoadsOnTheNextFrameAndABadOneKeepsTheOld() throws Exception {
        start(image("pano.jpg"));
        frame();
        renderer.setFlingX(20f);
        // The loading frame draws nothing and the next one draws the new photo; the fling set
        // before the change moves the yaw on neither frame.
        renderer.changeTexture(image("next.jpg"));
        float yaw = renderer.getSight().getYaw();
        assertFalse(frame());
        assertTrue(frame());
        assertEquals(yaw, renderer.getSight().getYaw(), 0f);

        try {
            // A refused photo throws, and the current photo keeps drawing.
            renderer.changeTexture(JpegFiles.jpeg(dir.getRoot(), "photo.jpg", 600, 400));
            fail();
        } catch (DataFormatException expected) {
        }
        assertTrue(frame());

        // After stopContent every frame draws nothing.
        renderer.stopContent();
        assertFalse(frame());
        assertFalse(frame());
    }

    @Test
    public void aThumbnailRequestSkipsExactlyOneFrame() throws Exception {
        start(image("pano.jpg"));
        // The thumbnail request costs exactly one undrawn frame, and the following frame draws
        // again.
        renderer.startCreateThumbForPost();
        assertFalse(frame());
        assertTrue(frame());
    }

    @Test
    public void photosAreDownscaledToTheTextureLimit() throws Exception {
        File pano = image("pano.jpg");
        // An 800x400 photo comes back as 300x150 from both the path call with 800 and 600 and the
        // file call with 300, keeping 2:1.
        Bitmap half = renderer.getResizedImage(pano.getPath(), 800, 600);
        assertEquals(300, half.getWidth());
        assertEquals(150, half.getHeight());
        Bitmap exact = renderer.getResizedImage(pano, 300);
        assertEquals(300, exact.getWidth());
        assertEquals(150, exact.getHeight());

        // A 512 limit, below the 800-pixel width, marks the texture as reduced. A new
        // onSurfaceCreated with the limit back at 8192 clears the mark, so the limit is read again
        // each time the surface is created.
        GLES20StandIn.maxTextureSize = 512;
        start(pano);
        assertTrue(renderer.isTextureReduction());
        GLES20StandIn.maxTextureSize = 8192;
        renderer.onSurfaceCreated(null, null);
        assertFalse(renderer.isTextureReduction());
    }
}
