package com.velralio.view360.lib.opengl;

/**
 * Description <br>ズーム補正量の計算
 * <p>
 * angle(度)は球の中心から見て画面の長辺に収まる球面の範囲。カメラはZ軸上で中心を向き、
 * angleが大きいほど -Z 側に下がる。
 */
public class GazingPoint {

    /** モデルの球の半径 */
    private static final double RADIUS = 0.9d;

    private float cameraZ;

    private float cameraAngle;

    /**
     * angleからカメラ位置とFOVを求める。
     *
     * @param angle 画面の長辺に収める範囲(度)
     */
    public void changeAngle(float angle) {
        // t is half the range; the FOV's edge passes through the sphere point t away from ahead.
        double t = Math.toRadians(angle / 2.0d);
        double z = -RADIUS * (1.0d - Math.cos(t)) / 2.0d;
        cameraZ = (float) z;
        cameraAngle = (float) Math.toDegrees(2.0d * Math.atan2(RADIUS * Math.sin(t), RADIUS * Math.cos(t) - z));
    }

    /** @return カメラのZ位置 */
    public float getCameraZ() {
        return cameraZ;
    }

    /** @return カメラのFOV(度) */
    public float getCameraAngle() {
        return cameraAngle;
    }
}
