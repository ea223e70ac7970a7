/*
 * Checks SightPosition's arithmetic without a renderer: yaw wrapping and pitch clamping under a
 * gesture modifier, fling decay, angle limits, and that the camera computed for an angle puts the
 * sphere point at half that angle on the frame's long edge.
 */
package com.velralio.view360.lib.opengl;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SightPositionTest {

    @Test
    public void aDragWrapsTheYawAndClampsThePitch() {
        SightPosition sight = new SightPosition();
        sight.setGestureModifier(2f);
        // The yaw wraps into 0..360, so -60 reads 300. The pitch is clamped, so +120 stops at 90
        // and a further -240 stops at -90.
        sight.addYaw(-1f);   // -60°
        sight.addPitch(2f);  // +120°
        assertEquals(300f, sight.getYaw(), 1e-4f);
        assertEquals(90f, sight.getPitch(), 0f);
        sight.addPitch(-4f);
        assertEquals(-90f, sight.getPitch(), 0f);
    }

    @Test
    public void aFlingDecaysToZeroOverFrames() {
        SightPosition sight = new SightPosition();
        sight.setFlingX(10f);
        sight.applyFling();
        float first = sight.getYaw();
        // One step of a fling of 10 moves the yaw by 9.8; after 300 more steps the fling has died
        // out and a further step moves nothing.
        assertEquals(9.8f, first, 1e-4f);
        for (int frame = 0; frame < 300; frame++) {
            sight.applyFling();
        }
        float stopped = sight.getYaw();
        sight.applyFling();
        assertEquals(stopped, sight.getYaw(), 0f);
    }

    @Test
    public void theAngleIsKeptAboveSixtyAndAtMost286() {
        SightPosition sight = new SightPosition();
        sight.setAngle(60f);
        // 60 is raised to 60.1 and 300 is lowered to 286, while 120 is kept.
        assertEquals(60.1f, sight.getAngle(), 0f);
        sight.setAngle(300f);
        assertEquals(286f, sight.getAngle(), 0f);
        sight.setAngle(120f);
        assertEquals(120f, sight.getAngle(), 0f);
    }

    @Test
    public void theCameraFollowsTheAngleAndItsEdgePointLandsOnTheScreenEdge() {
        SightPosition sight = new SightPosition();
        sight.setAngle(200f);
        // The expected values follow from t = 100°: z = -0.9 × (1 − cos t) / 2 = -0.5281, and FOV
        // = 2·atan2(0.9 sin t, 0.9 cos t − z) = 2·atan2(0.8863, 0.3719) = 134.48°.
        sight.updateCameraAngleAndPosition();
        assertEquals(-0.5281f, sight.getCameraZ(), 1e-4f);
        assertEquals(134.48f, sight.getCameraAngle(), 0.01f);

        float[] p = new float[16];
        float[] m = new float[16];
        float[] pm = new float[16];
        // The frame size 1920 is the long side, as SphereModel.doDraw passes it.
        sight.fillPerspective(p, 1920, 1920, 1080, 0.1f, 100f);
        sight.fillSight(m);
        Matrix.multiplyMM(pm, 0, p, 0, m, 0);
        // The sphere point 100° (half of 200°) to the side of straight ahead (+Z), radius 0.9.
        double t = Math.toRadians(100);
        float[] edge = {(float) (0.9 * Math.sin(t)), 0f, (float) (0.9 * Math.cos(t)), 1f};
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, pm, 0, edge, 0);
        // After the perspective divide the edge point's x is ±1, the left or right edge of the
        // frame.
        assertEquals(1f, Math.abs(clip[0] / clip[3]), 1e-3f);
        // Straight ahead lands in the centre.
        Matrix.multiplyMV(clip, 0, pm, 0, new float[]{0f, 0f, 0.9f, 1f}, 0);
        assertEquals(0f, clip[0] / clip[3], 1e-5f);
    }
}
