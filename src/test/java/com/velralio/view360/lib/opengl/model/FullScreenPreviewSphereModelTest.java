package com.velralio.view360.lib.opengl.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.stubs.GLES20StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPreviewSphereModelTest {

    @Test
    public void drawsTheSphereWithTheSightsMatrices() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        FullScreenPreviewSphereModel model = new FullScreenPreviewSphereModel(bmp, 0, 0);
        SightPosition sight = new SightPosition();
        sight.setYaw(30f);
        sight.updateCameraAngleAndPosition();

        int draws = GLES20StandIn.drawCount;
        model.updateMatrix(sight, 1920, 1920, 1080);
        model.draw(1920, 1080);

        assertEquals(draws + 1, GLES20StandIn.drawCount);
        assertEquals(19200, GLES20StandIn.lastIndexCount);
        float[] expected = new float[16];
        sight.fillSight(expected);
        assertArrayEquals(expected, GLES20StandIn.lastMatrix("u_MMatrix"), 0f);
        sight.fillPerspective(expected, 1920, 1920, 1080, 0.1f, 100f);
        assertArrayEquals(expected, GLES20StandIn.lastMatrix("u_PMatrix"), 0f);
    }
}
