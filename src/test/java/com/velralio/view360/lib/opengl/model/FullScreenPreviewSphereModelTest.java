/*
 * Tests FullScreenPreviewSphereModel against what GLES20StandIn records: one draw of 19200 indices
 * with the sight's view and perspective as u_MMatrix and u_PMatrix and the flip flag as
 * flip_vertical, and a capture that reorders the rows it reads back. The capture check puts
 * MultiTextureModel through the same expectation.
 */
package com.velralio.view360.lib.opengl.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.opengl.Texture;
import com.velralio.view360.stubs.GLES20StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPreviewSphereModelTest {

    @Test
    public void drawsTheSphereWithTheSightsMatrices() throws Exception {
        // A 2:1 bitmap whose content does not matter here.
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        FullScreenPreviewSphereModel model = new FullScreenPreviewSphereModel(bmp, 0, 0);
        SightPosition sight = new SightPosition();
        // The camera is updated after the yaw so that updateMatrix reads a complete sight.
        sight.setYaw(30f);
        sight.updateCameraAngleAndPosition();

        int draws = GLES20StandIn.drawCount;
        // The arguments follow fillPerspective: frame size 1920, the long side, then width 1920
        // and height 1080.
        model.updateMatrix(sight, 1920, 1920, 1080);
        model.draw(1920, 1080);

        assertEquals(draws + 1, GLES20StandIn.drawCount);
        assertEquals(19200, GLES20StandIn.lastIndexCount);
        float[] expected = new float[16];
        sight.fillSight(expected);
        // With a tilt of 0 and 0 the model matrix equals the sight matrix exactly, hence the zero
        // tolerance.
        assertArrayEquals(expected, GLES20StandIn.lastMatrix("u_MMatrix"), 0f);
        sight.fillPerspective(expected, 1920, 1920, 1080, 0.1f, 100f);
        assertArrayEquals(expected, GLES20StandIn.lastMatrix("u_PMatrix"), 0f);
        // The flip flag is 0 until setFlipVertical(true), after which the next draw sends 1.
        assertEquals(Integer.valueOf(0), GLES20StandIn.lastInt("flip_vertical"));

        model.setFlipVertical(true);
        model.draw(1920, 1080);
        assertEquals(Integer.valueOf(1), GLES20StandIn.lastInt("flip_vertical"));
    }

    @Test
    public void aCaptureHasTheTopRowFirst() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // GL gives the bottom row first.
        GLES20StandIn.framebuffer = new byte[] {1, 2, 3, -1, 5, 6, 7, -1};
        // expected holds the same two four-byte rows as framebuffer in swapped order, read as a
        // 1x2 image.
        Bitmap expected = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        expected.copyPixelsFromBuffer(ByteBuffer.wrap(new byte[] {5, 6, 7, -1, 1, 2, 3, -1}));

        FullScreenPreviewSphereModel model = new FullScreenPreviewSphereModel(bmp, 0, 0);
        // capture(1, 2) reads one pixel wide and two high, which matches the eight bytes set
        // above.
        model.capture(1, 2);
        MultiTextureModel multi = new MultiTextureModel(new Texture[] {
                new Texture(bmp, GLES20.GL_TEXTURE0), new Texture(bmp, GLES20.GL_TEXTURE1)}, 0, 0);
        multi.capture(1, 2);

        // Both models must turn the rows the same way.
        for (Bitmap image : new Bitmap[] {model.getImage(), multi.getImage()}) {
            assertEquals(expected.getPixel(0, 0), image.getPixel(0, 0));
            assertEquals(expected.getPixel(0, 1), image.getPixel(0, 1));
        }
    }
}
